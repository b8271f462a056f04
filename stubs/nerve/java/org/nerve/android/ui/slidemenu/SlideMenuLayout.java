/*
 * Stands in for the outside org.nerve.android library, which no registry serves: only what this app calls.
 */
package org.nerve.android.ui.slidemenu;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Side menus laid over the activity's content: each menu is added to the content frame
 * (android.R.id.content) at the left (index 0) or right (index 1) edge and stays GONE until
 * toggled; opening one closes the other. Call addMenu after setContentView, which would remove
 * them again. Touches on a menu that no child takes go to the activity's onTouchEvent, so its own
 * gestures still work over the menu.
 */
public class SlideMenuLayout {

	private Activity activity;
	/** true: a translucent shade covers the content while a menu is open; a tap on it closes the menu. */
	private boolean shadeContent;
	private FrameLayout frame;
	private View shade;
	private View[] menus = new View[2];
	private GestureDetector tapDetector;

	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			activity.onTouchEvent(event);
			if (v == shade)
				tapDetector.onTouchEvent(event);
			return true;
		}
	};

	public SlideMenuLayout(Activity activity, boolean shadeContent) {
		this.activity = activity;
		this.shadeContent = shadeContent;
		tapDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				closeMenu();
				return true;
			}
		});
	}

	/**
	 * @param index 0 left, 1 right
	 * @param width menu width in pixels
	 */
	public void addMenu(View menu, int index, int width) {
		if (frame == null) {
			frame = (FrameLayout) activity.findViewById(android.R.id.content);
			if (shadeContent) {
				shade = new View(activity);
				shade.setBackgroundColor(0x80000000);
				shade.setVisibility(View.GONE);
				shade.setOnTouchListener(touchListener);
				frame.addView(shade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}
		menu.setVisibility(View.GONE);
		menu.setOnTouchListener(touchListener);
		frame.addView(menu, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT,
				index == 0 ? Gravity.LEFT : Gravity.RIGHT));
		menus[index] = menu;
	}

	/**
	 * Opens the menu at index, or closes it when it is already open.
	 */
	public void toggleMenu(int index) {
		boolean open = menus[index] != null && menus[index].getVisibility() != View.VISIBLE;
		closeMenu();
		if (open) {
			menus[index].setVisibility(View.VISIBLE);
			if (shade != null)
				shade.setVisibility(View.VISIBLE);
		}
	}

	public boolean isOpen() {
		for (View m : menus) {
			if (m != null && m.getVisibility() == View.VISIBLE)
				return true;
		}
		return false;
	}

	/**
	 * Closes the open menu.
	 */
	public void onBackKeyDown() {
		closeMenu();
	}

	private void closeMenu() {
		for (View m : menus) {
			if (m != null)
				m.setVisibility(View.GONE);
		}
		if (shade != null)
			shade.setVisibility(View.GONE);
	}
}
