/*
 * Lets the user pick a departure station, destination, date and time, queries tickets on a
 * background thread and hands the parsed buses to the next activity in the BusActivity group.
 * Station and destination come back from SelectTargetActivity through request codes 1001 and 1002,
 * the date from a DatePickerDialog, and the time from a SelectDialog over Const.GO_TIME. searchGo
 * starts a thread that runs run(), stores the network reply in queryResult and posts GET_BUS_DONE.
 * The handler then parses the reply on the main thread unless the progress dialog was cancelled.
 * parseResult stores the list, title and date in the application under "bus_list", "search_title"
 * and "search_info" before advancing.
 */
package com.taltanex.bus.activity.bus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltanex.bus.BusApplication;
import com.taltanex.bus.R;
import com.taltanex.bus.activity.NavigationActivity;
import com.taltanex.bus.activity.NerveActivityGroup;
import com.taltanex.bus.activity.bus.select.SelectTargetActivity;
import com.taltanex.bus.common.Const;
import com.taltanex.bus.common.FormatUtil;
import com.taltanex.bus.domain.Bus;
import com.taltanex.bus.domain.impl.TicketInfoSimp;
import com.taltanex.bus.domain.service.BusService;
import com.taltanex.bus.net.NetService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.nerve.android.annotation.Acvitity;
import org.nerve.android.annotation.ViewOnId;
import org.nerve.android.ui.dialog.DialogHelper;
import org.nerve.android.ui.dialog.SelectDialog;

@Acvitity(layout = R.layout.bus_search)
@SuppressLint("HandlerLeak")
public class SearchBusActivity extends NavigationActivity implements
		View.OnClickListener, Runnable {

	public static final int DATE_DIALOG = 0;

	@ViewOnId(id = R.id.place_from, clickListener = "this")
	private TextView fromTV;
	@ViewOnId(id = R.id.place_to, clickListener = "this")
	private EditText toET;
	@ViewOnId(id = R.id.go_date, clickListener = "this")
	private EditText dateET;
	@ViewOnId(id = R.id.go_time, clickListener = "this")
	private EditText timeET;
	@ViewOnId(id = R.id.search_btn, clickListener = "this")
	protected LinearLayout searchBtn;

	private Thread thread;
	private Calendar calendar = null;

	private SelectDialog timeSelectDialog;
	/**
	 * Zero-based index into Const.GO_TIME of the last time confirmed in the dialog; the 1003
	 * result path sets the text but not this index.
	 */
	private int timeIndex;
	/**
	 * Sent with the query and stamped on every parsed Bus; a station result without "select_id"
	 * sets it to -1, which searchGo rejects.
	 */
	private int stationCode = 16; // 默认
	/**
	 * Written by the query thread and read on the main thread after GET_BUS_DONE; set back to null
	 * once consumed or dropped.
	 */
	private String queryResult = null;
	/**
	 * Set by a cancel and cleared when a new search starts; while set, GET_BUS_DONE results are
	 * dropped instead of parsed.
	 */
	private boolean queryCannel = false;
	private ProgressDialog progressDialog = null;
	/**
	 * Built in run() for each query; parseResult copies its classDate onto each Bus and into
	 * "search_info".
	 */
	private TicketInfoSimp ticketInfo = null;
	
	public final static int LIST_RESULT = 1;
	public final static int GET_BUS_DONE = 2;
	public final static int CANNEL_SEARCH = 3;

	@Override
	protected void initUI() {
		customNavigateRightButton("快巴查询", true);
		setDefValue();
	}

	private void setDefValue() {
		calendar = Calendar.getInstance();
		// Calendar months are zero-based, hence the +1; no zero padding is added, so month index 2
		// shows as "3".
		dateET.setText(calendar.get(Calendar.YEAR) + "-"
				+ (calendar.get(Calendar.MONTH) + 1) + "-"
				+ calendar.get(Calendar.DATE));
		timeET.setText(Const.GO_TIME[0]);
		fromTV.setText(R.string.station_2);
	}

	private void searchGo() {
		if (stationCode == -1) {
			toast("请选择车站");
		} else if (toET.getText().toString().length() == 0) {
			toast("请选择目的地");
		} else {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setIndeterminate(false);
				// Cancelling with the back key triggers the listener, which posts CANNEL_SEARCH so
				// the handler can mark the query cancelled.
				progressDialog.setCancelable(true);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								handler.sendEmptyMessage(CANNEL_SEARCH);
							}
						});
			}
			progressDialog.setMessage(String.format(
					getString(R.string.search_title), fromTV.getText()
							.toString(), toET.getText().toString()));
			progressDialog.show();
			// Cleared before the new thread starts, so an earlier cancel cannot drop this search's
			// result.
			queryCannel = false;
			// Any previous query thread is interrupted and forgotten; run() still posts
			// GET_BUS_DONE when its network call returns.
			if (thread != null) {
				Thread temp = thread;
				thread = null;
				temp.interrupt();
			}
			thread = new Thread(this);
			thread.start();
		}
	}

	private void parseResult() {
		progressDialog.dismiss();
		if (queryResult != null) {
			// This sentinel reply shows the no-network toast, and the screen stays where it is.
			if (queryResult.equals("--NO_NET--")) {
				toast(getString(R.string.on_no_net));
			} else {
				List<Bus> buss = new ArrayList<Bus>();
				try {

					queryResult = FormatUtil.fixXML(queryResult);
					System.out.println(queryResult);
					// The two station names are the last and second-to-last space-separated tokens
					// of the departure text.
					buss = BusService.parseBus(queryResult,
							getToStationName(0), getToStationName(1));
					for (int i = 0; i < buss.size(); i++) {
						buss.get(i).stationId = stationCode;
						buss.get(i).date = ticketInfo.classDate;
					}
					System.out.println(buss.size() + " 个班次");
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
				String[] names = toET.getText().toString().split(" ");
				BusApplication app = (BusApplication) getApplication();
				app.putData("bus_list", buss);
				// The title uses the last space-separated token of the destination; for example,
				// "广东 深圳" gives "<from>-深圳".
				app.putData("search_title", fromTV.getText().toString() + "-" + 
						(names.length > 0 ? names[names.length - 1] : toET.getText().toString()));
				app.putData("search_info", ticketInfo.classDate);
				queryResult = null;
				NerveActivityGroup group = getActivityGroup(BusActivity.class);
				group.next();
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_BUS_DONE:
				// A reply arriving after a cancel is dropped instead of parsed, so nothing opens.
				if (queryCannel) {
					queryResult = null;
				} else {
					parseResult();
				}
				break;
			case CANNEL_SEARCH:
				queryCannel = true;
				if (thread != null) {
					Thread temp = thread;
					thread = null;
					temp.interrupt();
				}
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.place_from:
			showSendStationDialog();
			break;
		case R.id.place_to:
			showRegionDialog();
			break;
		case R.id.go_date:
			showDialog(DATE_DIALOG);
			break;
		case R.id.go_time:
			selectTime();
			break;
		case R.id.search_btn:
			searchGo();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			switch (requestCode) {
			// These codes match the startActivityForResult calls below; 1003 carries an index into
			// Const.GO_TIME.
			case 1001:
				int index = data.getIntExtra("select_id", -1);
				System.out.println("=-=======------------------------->>>>> "+index);
				stationCode = index;
				fromTV.setText(data.getStringExtra("input_data"));
				break;
			case 1002:
				toET.setText(data.getStringExtra("input_data"));
				break;
			case 1003:
				int i = data.getIntExtra("time", 0);
				timeET.setText(Const.GO_TIME[i]);
				break;
			}
		}
	}

	private void selectTime() {
		if (timeSelectDialog == null) {
			timeSelectDialog = new SelectDialog(this, R.layout.dialog_select_gotime);
			timeSelectDialog.setTag("select");
			timeSelectDialog.setIcon(R.drawable.ico_ok);
			timeSelectDialog
					.setConfirmListener(new DialogHelper.ConfirmListener() {
						@Override
						public void onConfirmClick(int position, Object obj) {
							timeET.setText(Const.GO_TIME[position]);
							timeIndex = position;
						}
					});
		}
		// Reopens with the last confirmed time selected.
		timeSelectDialog.setCurSelect(timeIndex);
		timeSelectDialog.show();
	}

	private void showSendStationDialog() {
		Intent intent = new Intent(SearchBusActivity.this,
				SelectTargetActivity.class);
		intent.putExtra("select_target", SelectTargetActivity.STATION);
		startActivityForResult(intent, 1001);
	}

	private void showRegionDialog() {
		Intent intent = new Intent(SearchBusActivity.this,
				SelectTargetActivity.class);
		intent.putExtra("select_target", SelectTargetActivity.TARGET);
		startActivityForResult(intent, 1002);
	}

	// 日期选择框
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG:
			// Android caches the dialog created for each id, so this runs only on the first
			// showDialog call, and the picker starts on the current date.
			calendar = Calendar.getInstance();
			dialog = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker dp, int year,
								int month, int dayOfMonth) {
							dateET.setText(year + "-" + (month + 1) + "-"
									+ dayOfMonth);
						}
					}, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DATE));
			dialog.setTitle(getString(R.string.go_date_title));
			break;
		}
		return dialog;
	}
	
	/**
	 * Takes the last space-separated token and drops one trailing 市 or 县; for example, "广东 深圳市"
	 * becomes "深圳".
	 */
	private String getToPlaceName(){
		String name = toET.getText().toString();
		String[] names = name.split(" ");
		if (names.length != 0) {
			name = names[names.length - 1].trim();
			if (name.endsWith("市") || name.endsWith("县")) {
				name = name.substring(0, name.length() - 1);
			}
		}
		return name;
	}
	
	/**
	 * j == 0 returns the last space-separated token, and any other j returns the one before it;
	 * for example, "A B" gives "B" for 0 and "A" for 1.
	 */
	private String getToStationName(int j){
		String namestation = fromTV.getText().toString();
		String[] namesstation = namestation.split(" ");
		if (namesstation.length != 0) {
			namestation = namesstation[namesstation.length - 1].trim();
			if(j==0){
				namestation=namesstation[namesstation.length - 1];
			}else{
				namestation=namesstation[namesstation.length - 2];
				
			}
		}
		return namestation;
	}

	@Override
	public void run() {
		
		// Runs on the query thread; the network call blocks here, and its reply is handed to the
		// main thread only through GET_BUS_DONE.
		ticketInfo = new TicketInfoSimp(stationCode, getToPlaceName(),
				dateET.getText().toString(), timeET.getText().toString(), "YOUR_APP_ID");
		Log.i("BUS", "开始查询：----------");
		queryResult = NetService.getTicketInfoOfSimp(ticketInfo);
		handler.sendEmptyMessage(GET_BUS_DONE);
	}

}
