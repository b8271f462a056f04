package com.taltanex.bus.activity;

/**
 * 实现该接口的ActivityGroup 可以在 减少对其 ID号等东西时不在乎其子Activity
 * 
 */
public interface NerveActivityGroup {

	/**
	 * change to next Activity.
	 */
	void next();

	/**
	 * change to previous .
	 */
	void back();

	/**
	 * change to original Activity.
	 */
	void top();

	/**
	 * 添加Activity到当前布局里面
	 * 
	 * @param id
	 * @param cls
	 */
	void changeActivity(String id, Class<?> cls);

	/**
	 * 同上，action 为 true 时 left out / right in，否则 right out / left in
	 */
	void changeActivity(String id, Class<?> cls, boolean action);
}
