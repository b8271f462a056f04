/*
 * Shows two switchable lists on one screen: orders held by BusService (tab 0) and the logged-in
 * member's tickets loaded from MemberService (tab 1). initUI sets up both lists with one adapter
 * class, told apart by an index, and adds their empty placeholders. It then opens tab 0 and, if an
 * order id was handed over, goes straight to confirmation. onResume reloads local orders while tab
 * 0 is shown and, for a logged-in member, starts OrderWorker. OrderWorker's result code returns
 * through the handler, which refreshes the member list or reports failure. curIndex, written only
 * by changeListView, records the visible tab for both refresh paths.
 */
package com.taltanex.bus.activity.bus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltanex.bus.BusApplication;
import com.taltanex.bus.R;
import com.taltanex.bus.activity.MainActivity;
import com.taltanex.bus.activity.NavigationActivity;
import com.taltanex.bus.common.FormatUtil;
import com.taltanex.bus.domain.Order;
import com.taltanex.bus.domain.member.Member;
import com.taltanex.bus.domain.member.MemberTicket;
import com.taltanex.bus.domain.service.BusService;
import com.taltanex.bus.domain.service.MemberService;

import java.util.List;

import org.nerve.android.annotation.Acvitity;
import org.nerve.android.annotation.ViewOnId;

@SuppressLint("HandlerLeak")
@Acvitity(layout=R.layout.bus_order_list)
public class OrderActivity extends NavigationActivity implements View.OnClickListener {

	public final static String TAG = "OrderActivity";
	/*
	 * 已生成的订单列表
	 */
	private List<Order> orderList;
	/**
	 * Order last picked from the list or handed over at start; besides feeding payDo, a non-null
	 * value makes the back key open MainActivity.
	 */
	private Order order;
	private ListView listView ;
	private OrderAdapter ordetAdapter;
	private OrderAdapter privateAdapter;
	/**
	 * Visible tab: 0 for the local order list, 1 for member tickets; read by onResume and the
	 * handler to decide what to redraw.
	 */
	private int curIndex;
	
	/**
	 * Each tab gets its own inflated copy of the empty layout, so the two placeholders can show
	 * different texts and visibilities.
	 */
	@ViewOnId(layout=R.layout.bus_order_empty)
	private View publicEmptyView;
	@ViewOnId(layout=R.layout.bus_order_empty)
	private View privateEmpyView;
	@ViewOnId(id=R.id.publicOrder , clickListener="this")
	protected TextView publicTV;
	@ViewOnId(id=R.id.privateOrder , clickListener="this")
	protected TextView privateTV;
	@ViewOnId(id=R.id.gridView2)
	private ListView privateListView;
	/**
	 * Assigned on a background thread by OrderWorker; while it is null the adapter reports zero
	 * rows.
	 */
	private List<MemberTicket> privateOrderList;

	@Override
	protected void initUI() {
		customNavigateRightButton("我的车票",false);
		// The public list is looked up by id here, while privateListView is injected through its
		// annotation.
		listView = (ListView) findViewById(R.id.gridView1);
		ordetAdapter = new OrderAdapter(this , 0);
		privateAdapter = new OrderAdapter(this, 1);
		listView.setAdapter(ordetAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onOrderClick(position);
			}

		});
		privateListView.setAdapter(privateAdapter);
		privateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		// The empty views must be attached before changeListView toggles them, and
		// checkOrderOnStart runs last because it may leave this screen for TicketConfirmActivity
		// right away.
		buildEmpty();
		changeListView(0);
		checkOrderOnStart();
	}
	
	/**
	 * ListView does not add a view given to setEmptyView to the layout, so each placeholder is
	 * first attached to its list's parent; the private placeholder's text depends on whether a
	 * member is logged in.
	 */
	private void buildEmpty(){
		((ViewGroup)listView.getParent()).addView(publicEmptyView);
		listView.setEmptyView(publicEmptyView);
		
		((TextView)privateEmpyView.findViewById(R.id.textView1)).setText(BusApplication.ISLOGIN ? R.string.order_empty_private : R.string.order_empty_login );
		
		((ViewGroup)privateListView.getParent()).addView(privateEmpyView);
		privateListView.setEmptyView(privateEmpyView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Local orders are re-read only while their tab is visible; switching tabs later does not
		// reload orderList.
		if(curIndex ==0 ){
			orderList = BusService.getOrderList();
			ordetAdapter.notifyDataSetChanged();
		}
		// The placeholder text is reset because an earlier failure may have replaced it, and
		// member tickets are fetched again on every resume.
		if(BusApplication.ISLOGIN) {
			((TextView)privateEmpyView.findViewById(R.id.textView1)).setText(R.string.order_empty_private);
			new OrderWorker().execute(0);
		}
	}

	private void onOrderClick(int index) {
		order = orderList.get(index);
		payDo();
	}
	public void checkOrderOnStart() {
		// If the id handed over resolves to a stored order, the user is sent to confirmation
		// without touching the list.
		String oid = (String) getData("order_id", true);
		if (oid != null) {
			Order o = BusService.getOrder(oid);
			if (o != null) {
				order = o;
				Log.d(TAG, "在开始时，得到了一个订单，id = " + order.getId());
				payDo();
			}
		}
	}

	/**
	 * Passes the order to TicketConfirmActivity through putData rather than Intent extras,
	 * together with a from_order_list value of YES.
	 */
	private void payDo() {
		putData("order", order);
		putData("from_order_list", "YES");
		Intent intent = new Intent(this, TicketConfirmActivity.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Only the two tab labels register this listener, so index ends up 0 or 1; the chosen tab
		// gets the highlight shape and white text, the other tab a plain background and black
		// text.
		int index = -1 ;
		switch (v.getId()) {
			case R.id.publicOrder : {
				privateTV.setBackgroundDrawable(null);
				publicTV.setBackgroundResource(R.drawable.shape_order_nav);
				index = 0 ;
			};break;
			case R.id.privateOrder : {
				publicTV.setBackgroundDrawable(null);
				privateTV.setBackgroundResource(R.drawable.shape_order_nav);
				index = 1 ;
			if(privateListView.getVisibility()==View.GONE) {
				privateListView.setVisibility(View.VISIBLE);
			}
			};break;
		}
		publicTV.setTextColor(getResources().getColor(index == 0? R.color.white : R.color.black ));
		privateTV.setTextColor(getResources().getColor(index == 1? R.color.white : R.color.black ));
		changeListView(index);
	}
	
	/**
	 * Shows one list and hides the other; the inactive tab's placeholder is hidden explicitly, and
	 * the active one is shown only when its data is null or empty.
	 */
	private void changeListView(int index){
		switch (index) {
		case 1: {
			// 会员车票可能在公共列表显示时已加载完
			privateAdapter.notifyDataSetChanged();
			listView.setVisibility(View.GONE);
			privateListView.setVisibility(View.VISIBLE);
			if( privateOrderList==null || privateOrderList.isEmpty() ) {
				privateEmpyView.setVisibility(View.VISIBLE);
			}
			publicEmptyView.setVisibility(View.GONE);
		}break;
			
		default: {
			privateListView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			if( orderList ==null || orderList.isEmpty() ) {
				publicEmptyView.setVisibility(View.VISIBLE);
			}
			privateEmpyView.setVisibility(View.GONE);
		}break;
		}
		curIndex = index;
	}

	private void buildOrderView(View view , int position){
		// This local shadows the field order, so drawing a row never changes which order payDo or
		// the back key use.
		Order order = orderList.get(position);
		
		TextView title = (TextView)view.findViewById(R.id.title);
		TextView title2 = (TextView)view.findViewById(R.id.title2);
		
		// The first line is the bold date and time, then the route as sendStation-endStation; with
		// 2 tickets and a total of 60, the second line reads 2张,一共￥60元, followed by the order time
		// as yyyy-MM-dd HH:mm.
		String html =String.format("<b>%1$s <font color='#176B0F'>%2$s</font></b> <font color='#0F7CFF'>%3$s-%4$s</font>", order.getBus().date 
								, order.getBus().time
								, order.getBus().sendStation
								, order.getBus().endStation
								);
		
		title.setText(Html.fromHtml(html));
		
		html = String.format("<font color='#000'><b>%1$d</b></font>张,一共<font color='#C62522'>￥%2$s</font>元,下单时间 <font color='black'>%3$s</font>",
				order.getPerson().number, order.getTotalPrice() + "" , FormatUtil.showDate(order.getDate(),"yyyy-MM-dd HH:mm")); 
		title2.setText(Html.fromHtml(html));
	}
	private void buildMemberTicketView(View view , int position ) {
		MemberTicket mt = privateOrderList.get(position);
		TextView title = (TextView)view.findViewById(R.id.title);
		TextView title2 = (TextView)view.findViewById(R.id.title2);
		// A ticket without a date shows its addDate instead.
		String html = String.format("<b>%1$s</b> <font color='#0F7CFF'>%2$s</font>", mt.date == null ? mt.addDate : mt.date , mt.range  );
		title.setText(Html.fromHtml(html));
		html = String.format("<font color='#000'><b>%1$s</b></font>张,一共<font color='#C62522'>￥%2$s</font>元,下单时间 <font color='black'>%3$s</font>", mt.number, mt.price, mt.addDate );
		title2.setText(Html.fromHtml(html));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always finishes this screen; when an order was opened here, MainActivity is started
		// with CLEAR_TOP first, and super.onKeyDown is skipped for this key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.order != null) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			this.finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Index 0 reads orderList and any other value reads privateOrderList, both fields of the
	 * activity, so notifyDataSetChanged after a field is reassigned is enough to refresh.
	 */
	private class OrderAdapter extends BaseAdapter {

		private int index;
		protected LayoutInflater layoutInf;
		public OrderAdapter(Context context) {
			layoutInf = LayoutInflater.from(context);
		}
		public OrderAdapter(Context context , int index) {
			this(context);
			this.index = index;
		}
		@Override
		public int getCount() {
			if( index== 0  ){
				return orderList == null ? 0 : orderList.size();
			} else {
				return privateOrderList == null ? 0 : privateOrderList.size();
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are refilled rather than inflated again.
			if (convertView == null) {
				convertView = layoutInf.inflate(R.layout.bus_order_list_item, null);
			}
			if(index==0){
				buildOrderView(convertView, position);
			} else{
				buildMemberTicketView(convertView , position);
			}
			return convertView;
		}
	}
	
	/**
	 * If getMemberOrder throws, privateOrderList keeps its previous value and WORKER_FAIL is
	 * returned; onPostExecute passes either code on to the handler.
	 */
	public class OrderWorker extends AsyncTask<Integer, Void, Integer> {
		@Override
		protected Integer doInBackground(Integer... params) {
			Member m = (Member)getData("MEMBER",false);
			Log.d(TAG, "会员信息："+m.toString());
			int handleResult = 0 ;
			try {
				privateOrderList = MemberService.getMemberOrder(m);
				handleResult = WORKER_OK ;
			} catch (Exception e) {
				handleResult = WORKER_FAIL ;
				e.printStackTrace(System.out);
			}
			return handleResult ;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			handler.sendEmptyMessage(result);
        }
	}
	
	/**
	 * A successful load is drawn at once only if tab 1 is visible; otherwise changeListView(1)
	 * redraws it when that tab is opened.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WORKER_OK:{
				if(curIndex==1) {
					privateAdapter.notifyDataSetChanged();
				}
			};break;
			case WORKER_FAIL : {
				((TextView)privateEmpyView.findViewById(R.id.textView1)).setText("获取我的车票失败，请重试");
			};break;
			}
		}
	};

}
