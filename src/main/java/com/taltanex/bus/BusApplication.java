/*
 * Application holding a process-wide map that activities use to pass objects to each other, and
 * publishing itself as a static Context for BusService.
 */
package com.taltanex.bus;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.taltanex.bus.domain.service.BusService;

import java.util.HashMap;

public class BusApplication extends Application {
	
	public static Context context = null;
	public static boolean ISLOGIN = false;
	
	/**
	 * Created in onCreate, so putData or getData calls before that would hit null.
	 */
	private HashMap<String, Object> appData;
	
	/**
	 * 放置数据
	 * @param key
	 * @param object
	 */
	public void putData(String key, Object object){
		appData.put(key, object);
	}
	
	/**
	 * 获取数据
	 * @param key
	 * @param isClear
	 * @return
	 */
	public Object getData(String key, boolean isClear){
		// With isClear the entry is read once and then removed, giving a one-shot handoff; an
		// unknown key returns null.
		Object item =  appData.get(key);
		if(isClear)
			appData.remove(key);
		return item;
	}
	
	/**
	 * 清除数据
	 * @param key
	 */
	public void clearData(String key){
		appData.remove(key);
	}
	
	@Override
    public void onCreate() {
       super.onCreate();
       appData = new HashMap<String, Object>();
       
       /** service **/
       context = this;
       BusService.context = this;
              
       System.out.println("BUSApplication 启动成功！");
       Log.i("CellNote", "CellNoteApp start!");
    }
}
