/*
 * Hosts the home screen: a paged advertisement banner with indicator dots, four entry views, and a
 * left and a right slide-out menu opened by the title buttons or by flings. On each resume it
 * checks connectivity. On the first connected resume in the process it checks for an update and
 * starts a background thread that fetches banner file names and caches station records. That
 * thread hands the banner back through mHandler, so initImageList builds the pages and dots on the
 * UI thread. Login state is read from BusApplication.ISLOGIN and a stored member, and the left
 * menu swaps its login and register items for a log-out item to match.
 */
package com.taltanex.bus.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltanex.bus.BusApplication;
import com.taltanex.bus.R;
import com.taltanex.bus.activity.bus.BusActivity;
import com.taltanex.bus.activity.member.LoginActivity;
import com.taltanex.bus.activity.member.RegisterActivity;
import com.taltanex.bus.checkversion.UpdateManager;
import com.taltanex.bus.domain.Station;
import com.taltanex.bus.domain.member.Member;
import com.taltanex.bus.domain.service.BusService;
import com.taltanex.bus.net.AsynImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.nerve.android.NerveActivity;
import org.nerve.android.annotation.Acvitity;
import org.nerve.android.annotation.ViewOnId;
import org.nerve.android.ui.slidemenu.SlideMenuLayout;

@Acvitity(layout = R.layout.main_new)
@SuppressLint("HandlerLeak")
public class MainActivity extends NerveActivity implements View.OnClickListener{
	/**
	 * Signalled through Message.arg1, not what, because mHandler switches on arg1.
	 */
	protected static final int FINISH = 1;
	/**
	 * Ends in a slash, so each file name returned by the service is appended to it as it stands.
	 */
	protected static final String FILEURLPATH = "http://www.busgo.example/images/ad_img/mobile_ad_android/";//广告图片路径
	
	@ViewOnId(id = R.id.image_slide_page)
	private ViewPager viewPager = null;
	@ViewOnId(id = R.id.point_div)
	private LinearLayout pointLayout;
	
	@ViewOnId(id = R.id.navLeftBtn , clickListener = "this")
	protected ImageView userIV;
	@ViewOnId(id = R.id.navRightBtn , clickListener = "this")
	protected TextView moreIV;
	
	@ViewOnId(id = R.id.menuBus , clickListener = "this")
	protected View menuBus;
	@ViewOnId(id = R.id.menuHotel , clickListener = "this")
	protected View menuHotel;
	@ViewOnId(id = R.id.menuTravel , clickListener = "this")
	protected View menuTravel;
	@ViewOnId(id = R.id.menuMember , clickListener = "this")
	protected View menuMember;
	
	/**
	 * Both menu layouts are handed to slideMenu in initMenuLayout, index 0 for this one and 1 for
	 * the right one, and toggleMenu refers to them by those indexes.
	 */
	@ViewOnId(layout = R.layout.menu_left)
	protected LinearLayout leftMenuLayout;	// 左面菜单
	@ViewOnId(layout = R.layout.menu_right)
	protected LinearLayout rightMenuLayout;	// 右面菜单
	
	@ViewOnId(id = R.id.topDiv , parent = "leftMenuLayout")
	protected RelativeLayout leftTopDiv;
	@ViewOnId(id = R.id.menu_checkupdate , parent="rightMenuLayout" , clickListener = "this")
	protected TextView right_menu_update;
	@ViewOnId(id = R.id.menu_login , parent="leftMenuLayout" , clickListener = "this")
	protected ImageView menuLoginBtn;
	@ViewOnId(id = R.id.menu_register , parent="leftMenuLayout" , clickListener = "this")
	protected ImageView menuRegisterBtn;
	@ViewOnId(id = R.id.menu_returns , parent="leftMenuLayout" , clickListener = "this")
	protected ImageView menuReturnBtn;
	@ViewOnId(id = R.id.menu_myticket , parent="leftMenuLayout" , clickListener = "this")
	protected TextView menu_myTicket;
	@ViewOnId(id = R.id.menu_welcome , parent="leftMenuLayout")
	protected TextView welcomeTV;
	
	
	/**
	 * Index of the dot that currently shows the focus image, kept in step with the selected banner
	 * page by changePoint.
	 */
	private int imageIndex;
	private List<View> imageListV; // 图片组件列表
	private ImageView[] pointImageViews; // 原点列表
	private SlideMenuLayout slideMenu;
	
	private GestureDetector gestureDetector;

	/**
	 * Created with the activity, so it is bound to the main looper and initImageList runs on the
	 * UI thread even though UpdateNewsThread sends the message.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.arg1) {
			case FINISH:
				initImageList();
				break;
			}
		}
	};
	/**
	 * Full banner URLs, written by UpdateNewsThread before it sends FINISH and read by
	 * initImageList afterwards; null until then.
	 */
	private String[] images;

	/**
	 * Builds one ImageView page per URL, installs the adapter and page listener, then adds one dot
	 * per image and highlights the first. The adapter reads imageListV, so the list is filled
	 * before setAdapter.
	 */
	private void initImageList() {
		imageListV = new ArrayList<View>();
		
		for (int i = 0; i < images.length; i++) {
			imageListV.add(getSlideImageLayout(images[i]));
		}
		viewPager.setAdapter(new SlideImagePaperAdapter());// 设置填充ViewPager页面的适配器
		// 设置一个监听器，当ViewPager中的页面改变时调用
		viewPager.setOnPageChangeListener(new ImagePageChangeListener());
		
		// Sized like images, so any page index reported by onPageSelected is also a valid dot
		// index.
		pointImageViews = new ImageView[images.length];
		for (int i = 0; i < images.length; i++) {

			ImageView imgV = new ImageView(this);
			imgV.setImageResource(R.drawable.index_page);
			pointImageViews[i] =imgV;
			pointLayout.addView(imgV);
		}
		// imageIndex is still 0 here, so changePoint unfocuses and then focuses the same first
		// dot.
		changePoint(0);
	}

	@Override
	protected void initUI() {
		// Only the side menus are set up here; the banner is built later, from the network result.
		initMenuLayout();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// 检查网络是否可用
		boolean isconnect = checkNetworkInfo();
		// ISFIRST is static, so within one process only the first resume that finds a network runs
		// the update check and the fetch. A resume without a network shows the settings prompt and
		// leaves ISFIRST at 0, so a later resume tries again.
		if(isconnect && ISFIRST<1){
			IsupdateVersion();
			ISFIRST = ISFIRST + 1;
			new UpdateNewsThread().start();
		}
		System.out.println("ISLOGIN = "+BusApplication.ISLOGIN);
		// Only the logged-in case is handled on resume; the logged-out items are restored by
		// returnLogin.
		if(BusApplication.ISLOGIN)
			hideLoginItem();
	}
	
	private void initMenuLayout(){
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Each side menu is four fifths of the screen width, and the left header is half as tall
		// as it is wide: on a 1080-pixel-wide screen, 864 by 432.
		int width = dm.widthPixels * 4 / 5;
		int height = width / 2;
		// 初始化布局大小
		try{
			// The cast assumes the header's parent is a LinearLayout; any exception is printed and
			// the header keeps its layout size.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) leftTopDiv
					.getLayoutParams();
			lp.width = width;
			lp.height = height;
			leftTopDiv.setLayoutParams(lp);
		}catch(Exception e){
			e.printStackTrace(System.out);
		}
		slideMenu = new SlideMenuLayout(this, true);
		slideMenu.addMenu(leftMenuLayout, 0, width);	// 0：左面菜单
		slideMenu.addMenu(rightMenuLayout, 1, width);	// 1：右面菜单
		// onTouchEvent passes touches that no view consumed to this detector, which drives the
		// fling handling below.
		gestureDetector = new GestureDetector(new MenuTouchListener());
		// The log-out item starts hidden; hideLoginItem shows it once a member is logged in.
		menuReturnBtn.setVisibility(View.GONE);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Does all network calls off the UI thread, then returns the banner through mHandler and fills
	 * the static station list.
	 */
	private class UpdateNewsThread extends Thread {
		@Override
		public void run() {
			// 更新广告图
			String getAdFileNamerReString = BusService.OnlineGetAdFileName();
			String rstrFileNameString = BusService.parseOnlineGetAdFileName(getAdFileNamerReString);
			// split takes a regular expression, so the caret is escaped to be matched literally; a
			// reply parsed to "a.jpg^b.jpg" gives two banner pages.
			String[] imgFileNameArry = rstrFileNameString.split("\\^");
			for (int i = 0; i < imgFileNameArry.length; i++) {
				imgFileNameArry[i] = FILEURLPATH + imgFileNameArry[i];
			}
			images = imgFileNameArry;	// 赋值给公共变量 
			// 通知图片加载任务完成
			Message msg1 = mHandler.obtainMessage();
			msg1.arg1 = FINISH;
			// Sent before the station loop, so the banner can appear without waiting for those
			// requests.
			mHandler.sendMessage(msg1);
			// 保存常用站点
			arrStationList = new ArrayList<HashMap<String, String>>();
			// Queries station ids 15 through 49, one request each, 35 requests in all.
			for (int i = 15; i < 50; i++) {
				Station station = BusService.parseOnlineGetStationAccount(BusService.OnlineGetStationAcount(i)); // 获取站点信息	
				// A parsed station with id 0 is skipped; any other becomes a map under the keys
				// station_id, station_name and station_alixpay.
				if (station.id!=0) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("station_id", station.id+"");
					map.put("station_name", station.name);
					map.put("station_alixpay", station.alixpay);
					arrStationList.add(map);
				}
			}
		}
	}
	
	// 改变图片下面的白色小点的显示
	private void changePoint(int index) {
		// The old dot is reset before imageIndex moves, so only the selected page's dot shows the
		// focus image.
		pointImageViews[imageIndex].setImageResource(R.drawable.index_page);
		imageIndex = index;
		pointImageViews[imageIndex].setImageResource(R.drawable.index_page_focus);
	}
	
	public class MenuTouchListener implements GestureDetector.OnGestureListener{

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if(slideMenu.isOpen()){	//只有当菜单打开时，才有滑动功能
				boolean isLong = false;
				// Start X minus end X: a swipe from x=400 to x=200 gives 200, over the 100-pixel
				// threshold, and toggles menu 0; the same swipe the other way gives -200 and
				// toggles menu 1. Swipes of 100 pixels or less do nothing.
				float distance = e1.getX()-e2.getX();
				System.out.println("滑动距离："+distance);
				if(Math.abs(distance) > 100)
					isLong = true;
				if(distance<0 && isLong){
					System.out.println("负数，是向右边滑动");
					slideMenu.toggleMenu(1);
				}else if(distance>0 && isLong){
					System.out.println("正数，是向左边滑动");
					slideMenu.toggleMenu(0);
				}
			}
			// Reports the fling as not consumed whether or not a menu was toggled.
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
	}
	
	// 指引页面更改事件监听器
	public class ImagePageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int index) {
			changePoint(index);
		}
	}
	
	//填充图片页面的Adapter
	public class SlideImagePaperAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return imageListV.size();		//imageList 是一个存放要显示的View的视图列表
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the ImageView itself, as returned by instantiateItem, so
			// identity is enough to match them.
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// The default keeps every page where it is when the adapter is notified of a change.
			return super.getItemPosition(object);
		}

		/**
		 * Pages are added and removed by position in imageListV, the same list getCount sizes.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(imageListV.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(imageListV.get(position));
			return imageListV.get(position);
		}
	}
	
	/**
	 * Returns the view at once; AsynImageLoader is given the URL and R.drawable.ad and loads the
	 * image into it.
	 */
	public View getSlideImageLayout(String imagUrl){
		ImageView iv = new ImageView(this);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);	//拉伸图片以适应显示框
		iv.setAdjustViewBounds(false);
		iv.setMaxHeight(viewPager.getHeight());	//当使用getHeight方法时，只有onResume方法之后才能得到值。
		iv.setMaxWidth(viewPager.getWidth());
		//异步下载图片并显示
		AsynImageLoader asyn = new AsynImageLoader();
		asyn.showImageAsyn(iv, imagUrl, R.drawable.ad);
		return iv;
	}

	@Override
	public void onClick(View view) {
		// menuHotel and menu_myticket both open the ticket list. menuMember starts login without a
		// request code, so its return does not update the menu; menu_login and menu_register do.
		switch(view.getId()){
		case R.id.menuBus: //进入汽车票界面 预订车票menu
			// setMenu must be called before the start, because BusActivity picks its tab from it:
			// BUS for booking, TICKET for my tickets.
			BusActivity.setMenu(BusActivity.BUS);
			Intent intent = new Intent(this , BusActivity.class);
			startActivity(intent);
			break;
		case R.id.menuHotel:
			showMyTicket();
			break;
		case R.id.menuTravel:
			toast("评论暂未开通");
			break;
		case R.id.menuMember:
			if(BusApplication.ISLOGIN){
				toast("您已经登录！");
			}else{
				Intent itn = new Intent(this , LoginActivity.class);
				startActivity(itn);
			}
			break;
		case R.id.navLeftBtn://打开左面菜单
			slideMenu.toggleMenu(0);
			break;
		case R.id.navRightBtn://打开右面菜单
			slideMenu.toggleMenu(1);
			break;
		case R.id.menu_login:
			slideMenu.toggleMenu(0);
			Intent LoginIntent = new Intent(this,LoginActivity.class);
			// The request codes are matched in onActivityResult. The result code is
			// ignored there, and login state is read from BusApplication.ISLOGIN.
			startActivityForResult(LoginIntent, NavigationActivity.CODE_LOGIN);
			break;
		case R.id.menu_register:
			slideMenu.toggleMenu(0);
			Intent RegIntent = new Intent(this,RegisterActivity.class);
			startActivityForResult(RegIntent, NavigationActivity.CODE_REGISTER);
			break;
		// The left menu is closed before logging out.
		case R.id.menu_returns:
			slideMenu.toggleMenu(0);
			returnLogin();
			break;
		case R.id.menu_myticket:
			showMyTicket();
			break;
		case R.id.menu_checkupdate:
			IsupdateVersionLeft();
			break;
		}
	}
	
	/**
	 * The integer that checkUpdateInfo compares.
	 */
	private int getVersionCode() throws Exception {
		PackageManager packageManager = this.getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
		return packInfo.versionCode;
	}
	
	/**
	 * Used on the first connected resume; the result of checkUpdateInfo is ignored and any
	 * exception, such as a failed package lookup, is dropped.
	 */
	private void IsupdateVersion(){
		UpdateManager mUpdateManager =  new UpdateManager(this);
		try {
			int i = getVersionCode();
			mUpdateManager.checkUpdateInfo(i);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Menu-triggered variant: it adds a toast only when checkUpdateInfo returns 3, and drops
	 * exceptions the same way.
	 */
	private void IsupdateVersionLeft(){
		UpdateManager mUpdateManager =  new UpdateManager(this);
		try {
			int i = getVersionCode();
			if( mUpdateManager.checkUpdateInfo(i) == 3){
				toast("您的版本已经为最新");
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 *	显示我的预订票界面
	 */
	private void showMyTicket(){
		BusActivity.setMenu(BusActivity.TICKET);
		Intent itn = new Intent(this,BusActivity.class);
		startActivity(itn);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes take the same step; a cancelled login or register leaves ISLOGIN
		// false and the menu as it was.
		switch(requestCode){
		case NavigationActivity.CODE_LOGIN: //从登录界面返回
			if(BusApplication.ISLOGIN){
				hideLoginItem();
			}
			break;
		case NavigationActivity.CODE_REGISTER: //从注册界面返回
			if(BusApplication.ISLOGIN){
				hideLoginItem();
			}
			break;
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 stops a held back key from reacting more than once. An open menu is
		// closed first; otherwise the exit dialog decides. Either way the key is consumed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if(slideMenu.isOpen()){	// 先判断是否菜单成打开，若打开则关闭菜单
				slideMenu.onBackKeyDown();
				return true;
			}
			dialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Confirming kills the whole process rather than finishing the activity, so static fields such
	 * as ISFIRST and arrStationList start over at the next launch.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要退出吗?");
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						return;
					}
				});
		builder.create().show();
	}
	
	/**
	 * Shows the settings prompt as a side effect when offline, and returns the flag so onResume
	 * can skip the network work.
	 */
	private boolean checkNetworkInfo(){
		boolean isconnect = isconnect();
		if(!isconnect){
			dialogIshave();
		}
		return isconnect;
	}
	
	protected void dialogIshave() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("网络未连接，是否现在去连接？");
		builder.setTitle("提示");
		builder.setPositiveButton("设置网络",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Returning from settings resumes this activity, which runs the
						// connectivity check again.
						startActivity(new Intent(
								Settings.ACTION_WIRELESS_SETTINGS));
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						return;
					}
				});
		builder.create().show();
	}
	
	private boolean isconnect(){
		boolean connect = false;
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A device without the radio has no info for it, which counts as not connected.
		NetworkInfo.State mobile = mobileInfo == null ? null : mobileInfo.getState();
		NetworkInfo.State wifi = wifiInfo == null ? null : wifiInfo.getState();
		// CONNECTING also counts, so either radio being connected or still connecting gives true.
		if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING)
			connect = true;
		if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING)
			connect = true;
		return connect;
	}
	
	/**
	 * Called whenever ISLOGIN is true, from onResume and onActivityResult; it reads the member
	 * stored under MEMBER and keeps the old greeting when that member has no name.
	 */
	private void hideLoginItem(){
		menuLoginBtn.setVisibility(View.GONE);
		menuRegisterBtn.setVisibility(View.GONE);
		menuReturnBtn.setVisibility(View.VISIBLE);
		BusApplication bus = (BusApplication) getApplication();
		Member m = (Member) bus.getData("MEMBER", false);
		if(welcomeTV == null)
			welcomeTV = (TextView) leftMenuLayout.findViewById(R.id.menu_welcome);
		if(m.name != null){
			welcomeTV.setText("HI,"+m.name+",欢迎来到BusGo");
		}
	}
	
	private void returnLogin(){
		if(BusApplication.ISLOGIN){
			BusApplication bus = (BusApplication) getApplication();
			Member m = (Member) bus.getData("MEMBER", false);
			// A logged-in flag with no stored member leaves the flag, the data and the menu
			// unchanged.
			if(m != null){
				// Undoes what hideLoginItem did: clears the flag and the stored member, then
				// restores the login and register items and the plain greeting.
				BusApplication.ISLOGIN = false;
				bus.clearData("MEMBER");
				menuLoginBtn.setVisibility(View.VISIBLE);
				menuRegisterBtn.setVisibility(View.VISIBLE);
				menuReturnBtn.setVisibility(View.GONE);
				if(welcomeTV == null)
					welcomeTV = (TextView) leftMenuLayout.findViewById(R.id.menu_welcome);
				welcomeTV.setText("HI,欢迎来到BusGo");
				toast("成功退出");
			}
		}
	}
	
	/**
	 * Static, so the count outlives recreation of this activity and covers the whole process.
	 */
	public static int ISFIRST = 0;
	/**
	 * Public and static; null until UpdateNewsThread first runs, then replaced by each run.
	 */
	public static List<HashMap<String, String>> arrStationList;
}
