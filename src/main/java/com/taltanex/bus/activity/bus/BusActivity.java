/*
 * Runs a step-by-step ticket flow inside one ActivityGroup. A bottom bar picks one of two menus,
 * and each menu walks an ordered list of child screens shown in the content area. MENU selects the
 * menu and INDEX holds the current step of each menu; both are static, so they outlive this
 * instance and other screens can set them. next, back and top move the step and call
 * changeActivity, which starts that child under its id and swaps its decor view in with a slide.
 */
package com.taltanex.bus.activity.bus;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltanex.bus.R;
import com.taltanex.bus.activity.NerveActivityGroup;

import org.nerve.android.annotation.Acvitity;
import org.nerve.android.annotation.NerveAnnotation;
import org.nerve.android.annotation.ViewOnId;

/**
 * 购票和我的车票
 */
@Acvitity(layout = R.layout.bus_main)
public class BusActivity extends ActivityGroup implements View.OnClickListener,
		NerveActivityGroup {

	@ViewOnId(id = R.id.BOTTOM_NAV)
	protected LinearLayout navLayout; // 底部导航栏

	@ViewOnId(id = R.id.CONTENT)
	protected ViewGroup contentLayout;// 内容布局

	@ViewOnId(id = R.id.nav_home, clickListener = "this")
	protected TextView navHomeTV; // 导航栏首页

	@ViewOnId(id = R.id.nav_searchbus, clickListener = "this")
	protected TextView navSearchTV; // 购票

	@ViewOnId(id = R.id.nav_myticket, clickListener = "this")
	protected TextView navTicketTV; // 我的车票
	/**
	 * Null until the first changeActivity, which uses that to skip animations for the first
	 * screen.
	 */
	protected View contentView; // 当前view
	/** 每个选择都有的一个subActivity了，在其中，才可以拥有一个Activity后退 **/
	private static final String[][] IDS = {
			{ "search", "busList", "order", "orderConfirm", "OK" },
			{ "mytickets" } };
	/**
	 * Lines up by position with IDS: row 0 is the buying flow and row 1 the ticket list, so
	 * IDS[0][2] "order" starts CLASS[0][2].
	 */
	private static final Class<?>[][] CLASS = {
			{ SearchBusActivity.class, BusListActivity.class,
					PersonalActivity.class, TicketConfirmActivity.class,
					OKActivity.class }, { OrderActivity.class } };
	/**
	 * Public and static so OKActivity can set it to TICKET before restarting this group.
	 */
	public static int MENU = 0;
	public static final int BUS = 0;
	public static final int TICKET = 1;
	/**
	 * One step pointer per menu, shared across instances; onCreate resets only the current menu's
	 * entry.
	 */
	private static int[] INDEX = new int[2];
	private ViewGroup.LayoutParams params = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NerveAnnotation.parseActivity(this);
		params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		// -1 makes the following next() land on step 0, for BUS the "search" screen.
		INDEX[MENU] = -1;
		next(); // 开始
		Log.d("BUSActivity", "on Create!");
	}

	@Override
	public void onClick(View view) {
		System.out.println("ok click。。。。");
		switch (view.getId()) {
		case R.id.nav_home:
			finish();
			break;
		case R.id.nav_searchbus:
			MENU = BUS;
			changeNav();
			break;
		case R.id.nav_myticket:
			MENU = TICKET;
			changeNav();
			break;
		}
	}

	/**
	 * Reshows the step the chosen menu was last on, not its first, and moves the selected
	 * background to its tab; TICKET slides forward, BUS slides back.
	 */
	public void changeNav() {
		if (MENU == BUS) {
			changeActivity(IDS[MENU][INDEX[MENU]], CLASS[MENU][INDEX[MENU]],
					false);
			navTicketTV.setBackgroundResource(R.drawable.shape_bus_nav_bg);
			navSearchTV
					.setBackgroundResource(R.drawable.shape_bus_nav_bg_select);
		} else if (MENU == TICKET) {
			changeActivity(IDS[MENU][INDEX[MENU]], CLASS[MENU][INDEX[MENU]],
					true);
			navSearchTV.setBackgroundResource(R.drawable.shape_bus_nav_bg);
			navTicketTV
					.setBackgroundResource(R.drawable.shape_bus_nav_bg_select);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repaints the tab highlight from MENU, which another screen may have changed meanwhile.
		if (MENU == BUS) {
			navTicketTV.setBackgroundResource(R.drawable.shape_bus_nav_bg);
			navSearchTV
					.setBackgroundResource(R.drawable.shape_bus_nav_bg_select);
		} else if (MENU == TICKET) {
			navSearchTV.setBackgroundResource(R.drawable.shape_bus_nav_bg);
			navTicketTV
					.setBackgroundResource(R.drawable.shape_bus_nav_bg_select);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never reaches super here, so it moves to the previous step instead of the default
		// back handling. At step 0 the group finishes. The done step handles the key itself.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			System.out.println("back key pass！！！！！！！");
			Activity current = getLocalActivityManager().getCurrentActivity();
			if (current instanceof OKActivity) {
				return current.onKeyDown(keyCode, event);
			}
			back();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 添加Activity到当前布局里面，非首次时 left out / right in
	 * 
	 * @param id
	 * @param cls
	 */
	public void changeActivity(String id, Class<?> cls) {
		// Same swap as the three-argument form, always with the forward pair.
		Intent intent;
		boolean first = (contentView == null);
		intent = new Intent(this, cls);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.left_out);
		if (!first) {
			contentView.startAnimation(animation);
		}
		contentView = this.getLocalActivityManager()
				.startActivity(id, intent).getDecorView();
		contentLayout.removeAllViews();
		if (!first) {
			animation = AnimationUtils.loadAnimation(this, R.anim.right_in);
			contentView.startAnimation(animation);
		}
		contentLayout.addView(contentView, params);
	}

	public void changeActivity(String id, Class<?> cls, boolean action) {

		Intent intent;
		boolean first = (contentView == null);
		intent = new Intent(this, cls);
		Animation animation;
		// true plays left out / right in (next, TICKET tab); false plays right out / left in
		// (back, top, BUS tab). Neither plays when nothing was shown yet.
		if (action) {
			animation = AnimationUtils.loadAnimation(this, R.anim.left_out);
		} else {
			animation = AnimationUtils.loadAnimation(this, R.anim.right_out);
		}

		if (!first) {
			contentView.startAnimation(animation);
		}
		contentView = this.getLocalActivityManager()
				.startActivity(id, intent).getDecorView();
		// The content area holds one child view at a time.
		contentLayout.removeAllViews();
		if (action) {
			animation = AnimationUtils.loadAnimation(this, R.anim.right_in);
		} else {
			animation = AnimationUtils.loadAnimation(this, R.anim.left_in);
		}

		if (!first) {
			contentView.startAnimation(animation);
		}
		contentLayout.addView(contentView, params);
	}

	/**
	 * execute next Activity
	 */
	public void next() {
		System.out.println("开始这个 Group：");
		try {
			// Does nothing on the last step: BUS stays at 4 of 0..4, and TICKET's only step is
			// already last.
			if (INDEX[MENU] != IDS[MENU].length - 1) {
				INDEX[MENU]++;
				String id = IDS[MENU][INDEX[MENU]];
				Class<?> cls = CLASS[MENU][INDEX[MENU]];
				System.out.println("开始这个：" + id + ",   " + cls);
				changeActivity(id, cls, true);
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * execute previous Activity
	 */
	public void back() {
		try {
			// Step 0 has nothing behind it, so back closes the group; from "busList" (1) one back
			// shows "search", a second finishes.
			if (INDEX[MENU] == 0) {
				finish();
				return;
			}
			INDEX[MENU]--;
			String id = IDS[MENU][INDEX[MENU]];
			Class<?> cls = CLASS[MENU][INDEX[MENU]];
			changeActivity(id, cls, false);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	public static void setMenu(int menu) {
		// Only 0 or 1 are accepted; other values leave MENU unchanged.
		if (menu >= 0 && menu < IDS.length)
			MENU = menu;
	}

	/**
	 * 回到当前菜单的第一个Activity
	 */
	public void top() {
		try {
			// Jumps straight to step 0, skipping the steps between.
			INDEX[MENU] = 0;
			String id = IDS[MENU][INDEX[MENU]];
			Class<?> cls = CLASS[MENU][INDEX[MENU]];
			changeActivity(id, cls, false);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}
}
