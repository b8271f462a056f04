/*
 * Base Activity that subclasses extend for shared helpers: a long toast, inflating a layout as
 * content, a bottom menu grid, and a key/value store kept on the application. The menu is built
 * only when a subclass overrides isShowButtomMenu to return true and calls showButtomMenu after
 * setting a layout that holds R.id.menu_grid. A tap then goes through bindMenuListener to
 * changeActivity.
 */
package com.taltanex.bus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.taltanex.bus.activity.bus.BusActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseActivity extends Activity{
	
	/**
	 * Set by showButtomMenu and stays null unless the menu is shown; bindMenuListener relies on it
	 * being non-null.
	 */
	protected GridView menuGrid = null;//底部菜单
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);	
	}
	
	/**
	 * 显示提示消息
	 */
	protected void toast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * 显示视图
	 * @param layoutId
	 */
	protected void loadView(int layoutId){
		View v = View.inflate(this, layoutId, null);
		setContentView(v);
	}
	
	/**
	 * Icons and labels are paired by index; the third entry (position 2) is the only one
	 * changeActivity acts on.
	 */
	protected MenuData buildMenuData() {
		MenuData data = new MenuData();
		// 添加底部按钮
		data.icons = new int[] { R.drawable.ic_menu_message, R.drawable.ic_menu_ticket, R.drawable.ic_menu_search,
				R.drawable.ic_menu_setting, R.drawable.ic_menu_more };
		data.labels = new String[] { "消息", "我的卷", "查询", "设置", "更多" };
		return data;
	}
	
	/**
	 * 获取底部按钮的适配器 
	 * @param menuData
	 * @return
	 */
	@SuppressWarnings("deprecation")
	protected SimpleAdapter getMenuAdapter(MenuData menuData) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		// The loop runs over icons, so labels must be at least as long; the two keys map in order
		// onto item_image and item_text.
		for (int i = 0; i < menuData.icons.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", menuData.icons[i]);
			map.put("itemText", menuData.labels[i]);
			data.add(map);
		}
		SimpleAdapter simperAdapter = new SimpleAdapter(this, data, R.layout.menu_grid_item,
				new String[] { "itemImage", "itemText" }, new int[] { R.id.item_image, R.id.item_text });
		return simperAdapter;
	}
	
	/**
	 * 判断是否显示底部的数据
	 * @return
	 */
	protected boolean isShowButtomMenu(){
		// Returning false here means showButtomMenu does nothing unless a subclass returns true.
		return false;
	}
	
	/**
	 * 显示员首屏底部的按钮
	 */
	protected void showButtomMenu(){
		if(this.isShowButtomMenu()){
			menuGrid = (GridView)findViewById(R.id.menu_grid);
			// A layout without menu_grid gets no menu instead of failing.
			if(menuGrid != null){
				// 构建底部数据
				MenuData menuData = buildMenuData();
				// 直接显示底部数据
				menuGrid.setAdapter(getMenuAdapter(menuData));
				// 绑定事件
				bindMenuListener();
			}
		}		
	}
	
	/**
	 * 绑定底部菜单事件监听器
	 */
	protected void bindMenuListener(){
		menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				System.out.println("menu click: " + position);
				changeActivity(position);
			}
			
		});
	}
	
	/**
	 * This is an inner non-static class, so creating it needs an enclosing activity;
	 * getMenuAdapter reads only icons and labels.
	 */
	public class MenuData {
		public int bgResource = -1;
		public int bgColor = -1;
		public int[] icons = new int[] {};
		public String[] labels;
		public boolean onlyOneTime = true;

		public MenuData() {
		}

		public MenuData(int[] iconList, String[] labelList) {
			this();
			icons = iconList;
			labels = labelList;
		}
	}
	
	/**
	 * 放置数据
	 * @param key
	 * @param data
	 */
	protected void putData(String key, Object data){
		// The cast assumes the app's Application is BusApplication; otherwise it throws
		// ClassCastException.
		BusApplication app = (BusApplication)this.getApplication();
		app.putData(key, data);
	}
	
	/**
	 * 获取数据
	 * @param key
	 * @param isClear
	 */
	protected Object getData(String key, boolean isClear){
		BusApplication app = (BusApplication)this.getApplication();
		return app.getData(key, isClear);
	}
	
	/**
	 * 切换Activity
	 * @param key
	 */
	protected void changeActivity(int key){
		Intent intent;
		// Position 2 selects the bus menu on BusActivity before starting it; every other position
		// is ignored.
		switch(key){
		case 2:
			BusActivity.setMenu(BusActivity.BUS);
			intent = new Intent(this, BusActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
