/*
 * An earlier home screen built on BaseActivity: it inflates the main layout itself, wires a
 * bus-ticket button, a discount button and a menu grid, and asks for the bottom menu. The discount
 * button opens a payment dialog. Paying now stores a fixed order id and opens OrderActivity, while
 * the other choice fills an AlixHelper cell with fixed order values and calls fenrun_go, whose
 * outcome comes back to handler.
 */
package com.taltanex.bus.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.taltanex.bus.BaseActivity;
import com.taltanex.bus.R;
import com.taltanex.bus.activity.bus.OrderActivity;
import com.taltanex.bus.activity.bus.BusActivity;
import com.taltanex.bus.alixpay.AlixHelper;
import com.taltanex.bus.view.dialog.ToPayDialog;

import org.nerve.android.ui.dialog.DialogHelper;

@SuppressLint("HandlerLeak")
public class MainActivity_bk  extends BaseActivity implements View.OnClickListener{
	
	private GridView menuGrid;
	
	private ImageView busBtn = null;
	private ImageView discountBtn = null;
	/**
	 * Replaced by a fresh helper each time the dialog's payment branch runs, so each run gets its
	 * own instance.
	 */
	private AlixHelper alixHelper = new AlixHelper(this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.main, null);
		setContentView(view);
		
		initUI();
	}
	
	//界面初始化
	protected void initUI(){
		// isShowButtomMenu is overridden below to return true for this screen.
		showButtomMenu();
		
		busBtn = (ImageView)findViewById(R.id.bus_ticket_btn);
		busBtn.setOnClickListener(this);
		discountBtn = (ImageView)findViewById(R.id.discount_btn);
		discountBtn.setOnClickListener(this);
		menuGrid = (GridView)findViewById(R.id.menu_grid);
		menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			 public void onItemClick(AdapterView<?> parent, View view, int position,
                     long id) {
				 // Only the third grid cell, position 2, reacts, and it opens the bus search in
				 // BusActivity, as the home screen's 汽车票 tile does.
				 if(position == 2){
					 System.out.println("去搜索");
					 BusActivity.setMenu(BusActivity.BUS);
					 Intent intent = new Intent(MainActivity_bk.this,BusActivity.class);
					 MainActivity_bk.this.startActivity(intent);
				 }
			 }
		});
		
	}
	
	@Override
	protected boolean isShowButtomMenu(){
		return true;
	}
	
    /**
     * Created on the main thread, so the FENRUN_OK and FENRUN_FAIL results from fenrun_go arrive
     * on the UI thread. They are only logged.
     */
    private Handler handler = new Handler(){
        
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            
            case AlixHelper.FENRUN_OK: // 分润成功
        		Log.d("---->", "OK，分润成功了！");
        		
                break;
                
            case AlixHelper.FENRUN_FAIL: // 分润失败
            	Log.d("---->", "sorry，分润失败了。。。。。");
        		
                break;
                
            default:
                break;
            }
            
        }

    };

	@Override
	public void onClick(View v) {
		// The bus-ticket button goes straight to OrderActivity, not to BusActivity.
		if(v.getId() == R.id.bus_ticket_btn){
			Intent intent = new Intent(this,OrderActivity.class);
			startActivity(intent);
		}else if(v.getId() == R.id.discount_btn){
			
			ToPayDialog toPayDialog = new ToPayDialog(this);
			toPayDialog.setConfirmListener(new DialogHelper.ConfirmListener(){
				@Override
				public void onConfirmClick(int position, Object obj) {
					// The dialog passes the clicked view id as position; pay_now is matched
					// against it, and any other id takes the payment branch.
					if(position == R.id.pay_now){
						// A fixed order id is stored under order_id before OrderActivity starts.
						putData("order_id", "20130328161036782277");
						Intent intent = new Intent(MainActivity_bk.this, OrderActivity.class);
						startActivity(intent);
					}else{
						// The cell carries a name, a description, a price of 0.02 and an order
						// number, all fixed here.
						AlixHelper.AlixCell cell = new AlixHelper.AlixCell();
					    cell.subject = "ABC"; //订单名称
					    cell.body = "2013-3-20 18：00|琼东站到北流站|2张"; // 订单描述
					    cell.price = 0.02f;//订单金额
					    cell.orderId = "20130427094440567120";//订单流水号
					    alixHelper = new AlixHelper(MainActivity_bk.this);
						alixHelper.setCell(cell);
						alixHelper.fenrun_go(handler);
					}
				}
			});
			toPayDialog.setTitle("订单提交成功");
			toPayDialog.show();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any back press, repeats included, finishes the activity; false is returned after finish
		// has been called.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			finish();
			return false;
		} 
		return super.onKeyDown(keyCode, event);
	}

}
