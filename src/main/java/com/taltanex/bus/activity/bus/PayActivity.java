/*
 * Takes one order through payment and then through ticket issue. initData reads the order from
 * shared data, and initUI shows its id, trip and price. A click on the pay button runs payDo,
 * which refuses paid or expired orders and otherwise gives AlixHelper a payment cell, with the
 * handler as callback. After a successful payment, the handler starts a chain of TicketWorker
 * tasks, each posting a code that starts the next: confirm the order, sell the tickets, update
 * ticket status, then open OKActivity. A failure code at any of those steps dismisses the progress
 * dialog and shows an error toast.
 */
package com.taltanex.bus.activity.bus;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taltanex.bus.R;
import com.taltanex.bus.activity.NavigationActivity;
import com.taltanex.bus.alixpay.AlixHelper;
import com.taltanex.bus.common.Result;
import com.taltanex.bus.domain.Order;
import com.taltanex.bus.domain.Station;
import com.taltanex.bus.domain.service.BusService;
import com.taltanex.bus.view.dialog.ConfirmDialog;

import org.nerve.android.annotation.Acvitity;

@SuppressLint("HandlerLeak")
@Acvitity(layout = R.layout.pay)
public class PayActivity extends NavigationActivity implements View.OnClickListener {
	
	public static final String TAG = "PayActivity";
	private Order order;
	private TextView orderIdTX;
	private TextView subjectTX;
	private TextView priceTX;
	private Button payBtn;
	private TextView allowDateTX;
	/**
	 * Created on the first payDo and reused; the handler needs it to parse the payment result and
	 * to call fenrun_go.
	 */
	private AlixHelper alixHelper;
	
	Station station = null;
	
	@Override
	protected void initData() {
		// A missing order is thrown so that it shares the catch path with a failed cast: the
		// message is toasted, OrderActivity is opened and this screen finishes.
		try {
			order = (Order) getData("order", false);
			if (order == null) {
				throw new RuntimeException("请先选择订单");
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			toast(e.getMessage());
			Intent intent = new Intent(this, OrderActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void initUI() {
		orderIdTX = (TextView) findViewById(R.id.orderId);
		subjectTX = (TextView) findViewById(R.id.subject);
		priceTX = (TextView) findViewById(R.id.price);
		payBtn = (Button) findViewById(R.id.payNow);
		allowDateTX = (TextView) findViewById(R.id.allowDate);

		orderIdTX.setText(order.getId());

		subjectTX.setText(String.format("%1$s %2$s %3$s到%4$s 的快巴车票",
				order.getBus().date, order.getBus().time, order.getBus().sendStation,
				order.getBus().endStation));

		priceTX.setText(order.getTotalPrice() + " 元");

		allowDateTX.setText("");

		payBtn.setOnClickListener(this);
		
		initProgressBar();
	}

	/**
	 * The spinner cannot be cancelled; it stays up from updateOrderState until a failure code or
	 * the final ticket update.
	 */
	private ProgressDialog progressDialog = null; 
	private void initProgressBar() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
	}
	
	private void payDo() {
		if (order.getState() == 1) {
			toast("此订单已经支付，不需要再付款");
			return;
		}
		// Orders expire 30 minutes after creation: 30 * 60 * 1000 = 1,800,000 ms, so an order made
		// at 10:00 is refused from 10:30 on.
		if ((System.currentTimeMillis() - order.getDate().getTime()) >= 30 * 60 * 1000) {
			toast("此订单已经超时了，下次请及时付款");
			return;
		}

		AlixHelper.AlixCell cell = BusService.buildAlixCell(order);
		if (alixHelper == null) {
			alixHelper = new AlixHelper(this);
		}
		alixHelper.pay(cell, handler);
	}

	/**
	 * The state is set to 1 locally before the server chain starts, so a later click reaches the
	 * already-paid dialog even if the chain fails.
	 */
	private void paySuccess() {
		toast("恭喜！支付成功！");
		System.out.println("调用BusService的 payOrder 修改订单的属性");
		order.setState(1);
		BusService.payOrder(order.getId());
		updateOrderState();
	}

	private void updateOrderState() {
		Log.d(TAG, "暂时不分润。。");
		
		progressDialog.setMessage("支付成功。正在作最后的购票处理，请稍等...");
		progressDialog.show();
		/**
		 * 先在服务器上确认订单状态，之后依次出票并修改车票状态
		 */
		new TicketWorker().execute(TicketWorker.UPDATE_ORDER);
	}

	@Override
	public void onClick(View v) {
			if (order.getState() == 1) {
				ConfirmDialog cfd = new ConfirmDialog(this, "提示信息","此订单已经支付成功，无需再次支付");
				cfd.show();
				return;
			}
			payDo();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only the payment result carries a string; TicketWorker codes arrive through
			// sendEmptyMessage, so obj is null for them.
			String result = (String) msg.obj;
			switch (msg.what) {
			case AlixHelper.PAY_RESULT: {
				boolean isPay = alixHelper.parseResult(result);
				if (isPay) {
					paySuccess();
				} else {
					toast("此次支付未成功！");
				}
			}; break;
				
			case TicketWorker.SALE_TICKET_OK: // 获得出票裤的票号,现在改订单的第二条数据表记
				new TicketWorker().execute(TicketWorker.UPDATE_TICKET);
				break;
			case TicketWorker.SALE_TICKET_FAIL:
			case TicketWorker.UPDATE_TICKET_FAIL:
			case TicketWorker.UPDATE_ORDER_FAIL:
				progressDialog.dismiss();
				toast("出错了。。。。。。");
				break;
			case TicketWorker.UPDATE_TICKET_OK: // 支付完结，并且有票，跳转最终票据确定页面
				
				
				// Inside this anonymous class, this is the Handler, so fenrun_go receives the
				// handler.
				alixHelper.fenrun_go(this);
				
				progressDialog.dismiss();
				putData("order", order);
				System.out.println("现在去OKActitity");
				Intent intent = new Intent(PayActivity.this, OKActivity.class);
				startActivity(intent);
				break;
			case TicketWorker.UPDATE_ORDER_OK:
				new TicketWorker().execute(TicketWorker.SALE_TICKET); // 开始出票过程
				break;
			case AlixHelper.FENRUN_OK :
				Log.d("---->","OK，分润成功了！");
				// After a successful fenrun_go, the tickets are updated once more, with FEN_STATUS
				// instead of STATUS.
				new TicketWorker().execute(100);
				break;
			case AlixHelper.FENRUN_FAIL : 
				Log.d("---->","sorry，分润失败了。。。。。");
				break;
			default:
				break;
			}
		}
	};


	/**
	 * doInBackground takes a step code and returns that step's OK or FAIL code, and onPostExecute
	 * posts it to the handler on the main thread.
	 */
	public class TicketWorker extends AsyncTask<Integer, Void, Integer> {
		public static final int SALE_TICKET = 10;
		public static final int SALE_TICKET_OK = 11;
		public static final int SALE_TICKET_FAIL = 12;
		public static final int UPDATE_TICKET = 20;
		public static final int UPDATE_TICKET_OK = 21;
		public static final int UPDATE_TICKET_FAIL = 22;
		
		public static final int UPDATE_ORDER = 30;
		public static final int UPDATE_ORDER_OK = 31;
		public static final int UPDATE_ORDER_FAIL = 32;
		
		private static final String STATUS = "10";
		private static final String FEN_STATUS = "11";
		@Override
		protected Integer doInBackground(Integer... params) {
			int type = params[0];
			Integer handleResult = null ;
			String out = null ;
			Result result = null ;
			switch (type) {
			// Each step calls BusService, prints the raw reply and parses it; result.error alone
			// decides the failure code.
			case SALE_TICKET: {
				out = BusService.OnLineSaleTickets(order);
				System.out.println("在线出票："+out);
				result = BusService.parseOnlineSaleTicketResult(out);
				handleResult = result.error ? SALE_TICKET_FAIL : SALE_TICKET_OK ;
			}; break;
			case UPDATE_TICKET: {
				out = BusService.OnLineUpdateTickets(order , STATUS );
				System.out.println("在线修改订单的出票："+out);
				result = BusService.parseOrderResult(out);
				handleResult = result.error ? UPDATE_TICKET_FAIL : UPDATE_TICKET_OK ;
			}; break;
			case UPDATE_ORDER : {
				out = BusService.confirmOrderToServer(order);
				System.out.println("修改订单状态："+out);
				result = BusService.parseOrderResult(out);
				handleResult = result.error ? UPDATE_ORDER_FAIL : UPDATE_ORDER_OK ;
			}; break;
			
			case 100 : {
				out = BusService.OnLineUpdateTickets(order, FEN_STATUS);
				System.out.println("在线修改订单的出票："+out);
				result = BusService.parseOrderResult(out);
				handleResult = result.error ? AlixHelper.FENRUN_FAIL : 2 ;
			}; break;
			
			}
			return handleResult;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			handler.sendEmptyMessage(result);
		}
	}
	
}
