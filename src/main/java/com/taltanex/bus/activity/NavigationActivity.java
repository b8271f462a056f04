package com.taltanex.bus.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.taltanex.bus.BusApplication;
import com.taltanex.bus.R;

import org.nerve.android.NerveActivity;

/**
 * 导航栏的基类
 * 
 */
public abstract class NavigationActivity extends NerveActivity {

	protected int contentLayout;

	protected RelativeLayout navLayout;

	protected ImageView navBackBtn;

	protected Button navRightBtn;

	/**
	 * The Main view layout for Child Class Content.
	 */
	protected RelativeLayout mainLayout;

	private static final String TAG = "NavigationActivity";

	public static final int WORKER_OK = 10001;

	public static final int WORKER_FAIL = 10002;

	public static final int CODE_LOGIN = 101;

	public static final int CODE_REGISTER = 102;

	public static final int CODE_FIND = 103;

	@Override
	public void onCreate(Bundle bundle) {
		// The frame with the bar is set and the bar built before super.onCreate, so the nav fields
		// are already set when it runs. Subclass content goes into mainLayout through loadView.
		this.setContentView(R.layout.nav_main);
		mainLayout = (RelativeLayout) this.findViewById(R.id.main_view);
		// Constructor of the Bar.
		buildNavigate();
		super.onCreate(bundle);
	}

	/**
	 * rewrite this to build UI of the app;
	 */
	protected void buildUI() {
		loadView();
	}

	/**
	 * if has set the contentLayout's ID, load it.
	 */
	protected void loadView() {
		// Nothing is added while contentLayout is 0 or less. Each call inflates and adds a new
		// child, and earlier content views are not removed.
		if (mainLayout != null && contentLayout > 0) {
			View v = View.inflate(this, contentLayout, null);
			Log.d(TAG, "加载视图ok =" + v);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			// Keeps the content under the bar. Without this rule it would start at the top and lie
			// beneath the bar.
			lp.addRule(RelativeLayout.BELOW, R.id.navigationBar);
			mainLayout.addView(v, lp);
		}
	}

	/**
	 * set content layout-view and reload layout-view.
	 * 
	 * @param layoutid
	 */
	@Override
	protected void loadView(int layoutid) {
		contentLayout = layoutid;
		loadView();
		System.out.println("加载 view——————————————————————————————");
	}

	/**
	 * build default navigationbar
	 */
	protected void buildNavigate() {
		System.out
				.println("===================================================================");
		navLayout = (RelativeLayout) findViewById(R.id.navigationBar);
		navBackBtn = (ImageView) findViewById(R.id.navLeftBtn);
		navRightBtn = (Button) findViewById(R.id.navRightBtn);
		// The right button stays hidden until customNavigateRightButton shows it.
		navRightBtn.setVisibility(View.GONE);
		// 使字体加粗。
		navRightBtn.getPaint().setFakeBoldText(true);
		Typeface tf;
		try {
			tf = Typeface.createFromAsset(getAssets(), "fonts/busfont.ttf");
			System.out.println("------->>>>> " + tf);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		navButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any click that is not from navLeftBtn is treated as the right button.
				if (v.getId() == R.id.navLeftBtn) {
					onNavigateBackButtonClick();
				} else {
					onNavigateRightButtonClick();
				}
			}
		};
		navBackBtn.setOnClickListener(navButtonListener);
		navRightBtn.setOnClickListener(navButtonListener);
		Log.d(TAG, "初始化导航栏ok");
	}

	private View.OnClickListener navButtonListener;

	/**
	 * if press the back button on this nav, execute this method.
	 */
	protected void onNavigateBackButtonClick() {
		// A caller using startActivityForResult gets RESULT_OK from the bar's back button.
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * 控制navigate 的 buttons。
	 * 
	 * @param back
	 * @param right
	 */
	protected void showNavigateButton(boolean back, boolean right) {
		navBackBtn.setVisibility(back ? View.VISIBLE : View.GONE);
		navRightBtn.setVisibility(right ? View.VISIBLE : View.GONE);
	}

	/**
	 * 控制Nav的显示与不显示
	 * 
	 * @param show
	 */
	protected void showNavigate(boolean show) {
		navLayout.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * called by child.
	 * 
	 * @param enable
	 */
	protected void customNavigateRightButton(String text, boolean enable) {
		navRightBtn.setText(text);
		navRightBtn.setEnabled(enable);
		navRightBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * if press the right button on this nav, execute this method.
	 */
	protected void onNavigateRightButtonClick() {
		Log.d(TAG, "左边的导航栏被点击了@");
	}

	/**
	 * 跳转到某一个Activity
	 * 
	 * @param cls
	 * @param isFinish
	 *            true 时清除目标之上的Activity（FLAG_ACTIVITY_CLEAR_TOP）
	 */
	protected void toActivity(Class<?> cls, boolean isFinish) {
		// Reuses this activity's own intent, so its extras go to the target. setFlags replaces any
		// flags the intent already carried.
		Intent intent = getIntent();
		intent.setClass(this, cls);
		if (isFinish) {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		startActivity(intent);
	}


	/**
	 * 如果OK，返回ActivityGroup 若出错了，返回null，
	 * 
	 * @param cls
	 * @return
	 */
	protected NerveActivityGroup getActivityGroup(
			Class<? extends ActivityGroup> cls) {
		NerveActivityGroup obj = null;
		try {
			// Returns null when the parent is not an instance of cls or does not implement
			// NerveActivityGroup. A null parent also gives null.
			obj = (NerveActivityGroup) cls.cast(getParent());
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return obj;
	}

	/**
	 * 向application存储数据
	 */
	protected void putData(String key, Object value) {
		// The application object must be a BusApplication, or this cast throws.
		BusApplication app = (BusApplication) getApplication();
		app.putData(key, value);
	}

	/**
	 * 从Application获得数据
	 * 
	 * @param key
	 * @param remove
	 * @return
	 */
	protected Object getData(String key, boolean remove) {
		BusApplication app = (BusApplication) getApplication();
		return app.getData(key, remove);
	}
}
