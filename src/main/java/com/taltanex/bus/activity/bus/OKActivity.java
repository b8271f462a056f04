/*
 * Shows a summary of the order just paid and offers ways to the main screen or to the ticket list.
 * The order is taken from the application store and removed both on setup and on each resume, so a
 * reused instance shows the newest order.
 */
package com.taltanex.bus.activity.bus;

import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taltanex.bus.R;
import com.taltanex.bus.activity.MainActivity;
import com.taltanex.bus.activity.NavigationActivity;
import com.taltanex.bus.activity.NerveActivityGroup;
import com.taltanex.bus.domain.Order;

import org.nerve.android.annotation.Acvitity;

@Acvitity(layout = R.layout.bus_ok)
public class OKActivity extends NavigationActivity implements View.OnClickListener {

	private Button menuBtn;

	private Button listBtn;

	private TextView resultTV;

	private Order order;

	@Override
	protected void initData() {
		try {
			// A missing order shows a toast, starts OrderActivity and closes this screen.
			order = (Order) getData("order", true);
			if (order == null) {
				throw new RuntimeException("没有订单信息");
			}
			Log.d("=-=-=-=-=-=-=-=-=-=-", "有订单啊：id="+order.getId());
		} catch (Exception e) {
			e.printStackTrace(System.out);
			toast(e.getMessage());
			Intent i = new Intent(this, OrderActivity.class);
			startActivity(i);
			finish();
		}
	}

	@Override
	protected void initUI() {
		// The right button serves as a disabled title.
		customNavigateRightButton("购票成功", false);
		resultTV = (TextView) findViewById(R.id.information);
		// Uses the order that initData set.
		showResult();
		menuBtn = (Button) findViewById(R.id.menu_btn);
		menuBtn.setOnClickListener(this);
		listBtn = (Button) findViewById(R.id.list_btn);
		listBtn.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 组内复用此页面：显示刚支付的订单
		Order paid = (Order) getData("order", true);
		// Only a newly stored order replaces the shown one, since each read removes it.
		if (paid != null) {
			order = paid;
			showResult();
		}
	}

	private void showResult() {
		// bus_result takes passenger name, travel date, start station and end station, in that
		// order.
		resultTV.setText(String.format(getString(R.string.bus_result), order
				.getPerson().name, order.getBus().date, order.getBus().sendStation,order.getBus().endStation));
	}

	@Override
	protected void onNavigateBackButtonClick() {
		// The bar's back button returns to the first step of the group, not to the previous one;
		// outside the group it closes this screen.
		NerveActivityGroup group = getActivityGroup(BusActivity.class);
		if (group != null) {
			group.top();
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		Intent i;
		if (v.getId() == R.id.menu_btn) {
			i = new Intent(this, MainActivity.class);
		} else {
			// MENU is set first so BusActivity opens on the ticket tab; CLEAR_TOP drops the
			// screens above it.
			BusActivity.MENU = BusActivity.TICKET;
			i = new Intent(this, BusActivity.class);
		}
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// BusActivity forwards its back key here while this screen is current, so back opens
			// the ticket list instead of the previous step.
			BusActivity.MENU = BusActivity.TICKET;
			Intent i = new Intent(this, BusActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
