/*
 * Shows the buses found by a search, one row each, and lets the user pick one to buy. Results and
 * header texts come from the application store on every resume. Picking a bus stores it under
 * "bus" and advances the hosting BusActivity, passing through LoginActivity first when nobody is
 * logged in.
 */
package com.taltanex.bus.activity.bus;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltanex.bus.BusApplication;
import com.taltanex.bus.R;
import com.taltanex.bus.activity.NavigationActivity;
import com.taltanex.bus.activity.NerveActivityGroup;
import com.taltanex.bus.activity.member.LoginActivity;
import com.taltanex.bus.domain.Bus;

import java.util.ArrayList;
import java.util.List;

import org.nerve.android.annotation.Acvitity;
import org.nerve.android.annotation.ViewOnId;

@Acvitity(layout = R.layout.bus_list)
public class BusListActivity extends NavigationActivity implements
		View.OnClickListener {

	@ViewOnId(id = R.id.tableLayout)
	private LinearLayout tableLayout;
	@ViewOnId(id = R.id.time)
	private TextView timeTV; // 搜索信息
	private List<Bus> busList;
	private String title = null;
	@ViewOnId(id = R.id.information)
	private TextView infoTV = null;

	@Override
	protected void initUI() {
		// The right button only shows a title and is disabled.
		customNavigateRightButton("快巴查询", false);
	}

	@Override
	protected void initData() {
		busList = new ArrayList<Bus>();
	}

	@Override
	protected void onNavigateBackButtonClick() {
		// Steps the hosting group back one screen.
		busList.clear();
		NerveActivityGroup act = getActivityGroup(BusActivity.class);
		act.back();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read without removing, so the results show again on later resumes; missing or empty data
		// becomes an empty list, giving a count of 0 and no rows.
		busList = (ArrayList<Bus>) getData("bus_list", false);
		if (busList == null || busList.isEmpty()) {
			Log.i("BUS", "没有班次信息！");
			busList = new ArrayList<Bus>();
		}
		buildHeaderData();
		System.out
				.println("-------------------------BUSLIST　IOK -------------------------------");
		buildListData();
	}

	private void buildHeaderData() {
		title = (String) getData("search_title", false);
		String time = (String) getData("search_info", false);
		// search_key takes the search title and the bus count, e.g. 3 for three buses.
		infoTV.setText(String.format(getString(R.string.search_key), title, busList.size()));
		timeTV.setText(time);
	}

	private void buildListData() {
		// Rows are rebuilt on every resume, so earlier rows are dropped first.
		tableLayout.removeAllViews();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		LinearLayout.LayoutParams lp = null;
		// Wider than 700 pixels, the buy button gets a fixed 175 by 72 pixels; otherwise it keeps
		// the size from bus_list_item.
		if(dm.widthPixels>700){
			lp = new LinearLayout.LayoutParams(160 + 15, 60 + 12);
		}
		LinearLayout.LayoutParams lpp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Full-width rows with a 1 pixel gap above each.
		lpp.setMargins(0, 1, 0, 0);
		for (int i = 0; i < busList.size(); i++) {
			Bus bus = busList.get(i);
			LinearLayout itemLayout = (LinearLayout) View.inflate(this,
					R.layout.bus_list_item, null);
			TextView timeTV = (TextView) itemLayout.findViewById(R.id.time);
			timeTV.setText(bus.time);
			TextView hasTV = (TextView) itemLayout.findViewById(R.id.hasTicket);
			hasTV.setText(bus.haveTicket() ? "  有" : "满座");

			TextView rmbTV = (TextView) itemLayout.findViewById(R.id.price);
			rmbTV.setText(bus.price + "元");

			TextView timeDistance = (TextView) itemLayout
					.findViewById(R.id.distance);
			timeDistance.setText(bus.liCheng);

			ImageView iamgeView = (ImageView) itemLayout
					.findViewById(R.id.buyBtn);
			if (lp != null) {
				iamgeView.setLayoutParams(lp);
			}
			System.out.println("iamgeView = "+iamgeView);
			// The list index becomes the view id so onClick finds the bus: the third row's button
			// gets id 2 and maps to busList.get(2).
			iamgeView.setId(i);
			// Sold-out buses get a disabled button with the sold-out icon, so only buses with
			// tickets can be picked.
			if (!bus.haveTicket()) {
				iamgeView.setEnabled(false);
				iamgeView.setImageResource(R.drawable.ico_buy_die);
			}
			iamgeView.setOnClickListener(this);
			tableLayout.addView(itemLayout, lpp);
		}
	}

	@Override
	public void onClick(View v) {
		if (v instanceof ImageView) {
			Bus bus = busList.get(v.getId());
			System.out.println("choose:" + bus);
			putData("bus", bus);
			if (BusApplication.ISLOGIN) {
				// 准备跳转到填写信息界面，在Index 2 的 界面
				goToBuy();
			} else {
				Intent i = new Intent(this, LoginActivity.class);
				// Request code 0 ties the login result to onActivityResult.
				i.putExtra("nouser_show", true);
				startActivityForResult(i, 0);
			}
		}
	}
	

	private void goToBuy() {
		NerveActivityGroup activityGroup = getActivityGroup(BusActivity.class);
		activityGroup.next();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			// Goes on to buying when login succeeded or the login screen returned nouser_buy true;
			// otherwise stays on the list.
			if (BusApplication.ISLOGIN) {
				goToBuy();
			} else {
				if (data != null && data.getBooleanExtra("nouser_buy", false)) {
					goToBuy();
				}
			}
		}
	}
}
