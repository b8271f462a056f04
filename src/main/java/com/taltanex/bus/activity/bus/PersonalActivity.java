/*
 * Collects passenger details for the bus chosen earlier in the BusActivity group, validates them
 * and passes an Order to the next step. Each resume rebinds the views, resets the ticket count and
 * creates a fresh Person. Pressing OK shows a progress dialog, fills the Person from the fields
 * and, outside debug mode, runs BusService.checkPerson. It then hands the ID code to
 * CheckIdcodeWorker off the main thread. The worker's integer result comes back through the
 * handler, which either shows an error toast or builds the order and advances the group.
 */
package com.taltanex.bus.activity.bus;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.taltanex.bus.R;
import com.taltanex.bus.activity.NavigationActivity;
import com.taltanex.bus.activity.NerveActivityGroup;
import com.taltanex.bus.common.CheckIDCard;
import com.taltanex.bus.common.Const;
import com.taltanex.bus.domain.Bus;
import com.taltanex.bus.domain.Order;
import com.taltanex.bus.domain.Person;
import com.taltanex.bus.domain.service.BusService;

import org.nerve.android.annotation.Acvitity;
import org.nerve.android.ui.dialog.DialogHelper;
import org.nerve.android.ui.dialog.SelectDialog;

@Acvitity(layout = R.layout.bus_personal)
@SuppressLint("HandlerLeak")
public class PersonalActivity extends NavigationActivity implements
		View.OnClickListener {
	
	private Button okBtn;
	private EditText numberET = null, nameET = null, phoneET = null,
			idcodeET = null;
	private ProgressDialog progressDialog = null;
	private SelectDialog numberSelectDialog;
	
	private Person person;

	@Override
	protected void initUI() {
		customNavigateRightButton("乘客信息", true);
	}

	@Override
	protected void onNavigateBackButtonClick() {
		// Navigation goes through the activity group owned by BusActivity, not through this
		// activity's own back stack.
		NerveActivityGroup group = getActivityGroup(BusActivity.class);
		group.back();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning to this screen discards earlier input held in person
		// and resets the count field.
		buildPersonUI();
		buildData();
	}

	private void buildPersonUI() {
		numberET = (EditText) findViewById(R.id.number);
		numberET.setOnClickListener(this);
		
		nameET = (EditText) findViewById(R.id.name);
		phoneET = (EditText) findViewById(R.id.phone);
		idcodeET = (EditText) findViewById(R.id.idCode);
		
		okBtn = (Button) findViewById(R.id.okBtn);
		okBtn.setOnClickListener(this);
		
		initProgressBar();
	}
	
	private void initProgressBar(){
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
	}

	private void buildData() {
		// 班次信息
		Bus bus = (Bus) getData("bus", false);
		if (bus == null){
			toast("请选择班次");
			onNavigateBackButtonClick();
		}
		System.out.println("选择的班次：" + bus);

		// The count text must start with a single digit, because showNumberDialog and onClick
		// parse only its first character; for example, "1 张" reads as 1.
		numberET.setText("1 张");
		person = new Person();
	}
	
	private void showNumberDialog() {
		if (numberSelectDialog == null) {
			numberSelectDialog = new SelectDialog(this,
					R.layout.dialog_select_number);
			numberSelectDialog.setIcon(R.drawable.ico_ok);
			numberSelectDialog.setTag("select");
			numberSelectDialog
					.setConfirmListener(new DialogHelper.ConfirmListener() {
						@Override
						public void onConfirmClick(int position, Object obj) {
							// The list position is zero-based, so position 2 shows "3张", and
							// setCurSelect(num - 1) maps the number back to that position.
							numberET.setText((position + 1) + "张");
						}
					});
		}
		int num = Integer.valueOf(numberET.getText().toString().substring(0, 1));
		numberSelectDialog.setCurSelect(num - 1);
		numberSelectDialog.show();
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.okBtn) {
			progressDialog.setMessage("正在验证您的信息，请稍等...");
			progressDialog.show();
			try {
				// A first character that is not a digit throws NumberFormatException; the catch
				// below dismisses the dialog, shows the message and resets the field to "1".
				int num = Integer.valueOf(numberET.getText().toString()
						.substring(0, 1));
				if (num <= 0) {
					throw new RuntimeException("购票数量必须为大于0的数值！");
				}
				person.name = nameET.getText().toString();
				person.number = num;
				person.phone = phoneET.getText().toString();
				person.idCode = idcodeET.getText().toString();
				
				if (!Const.debug) {
					String checkResult = BusService.checkPerson(person);
					// A non-null result is an error message, shown as a toast, and it ends this
					// click before the ID check runs.
					if (checkResult != null) {
						progressDialog.dismiss();
						toast(checkResult);
						return;
					}
				}
				
				// The progress dialog stays open until the worker's onPostExecute dismisses it.
				new CheckIdcodeWorker().execute(person.idCode);
			} catch (Exception e) {
				e.printStackTrace(System.out);
				progressDialog.dismiss();
				toast(e.getMessage());
				numberET.setText("1");
			}
			
		} else if (v.getId() == R.id.number) {
			showNumberDialog();
		}
	}
	
	private void toConfirmOrder(){
		Bus bus = (Bus) getData("bus", false);
		// The bus is read again here, and the new Order is stored under "order" for the next
		// activity in the group.
		Order order = new Order(BusService.createOrderId(), bus, person);
		putData("order", order);
		NerveActivityGroup group = getActivityGroup(BusActivity.class);
		group.next();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The message codes are the worker's PASS and NO_PASS values, posted from
			// onPostExecute.
			switch (msg.what) {
			case CheckIdcodeWorker.NO_PASS:
				toast("您输入的身份证号码不正确，请重新输入");
				break;
			case CheckIdcodeWorker.PASS:
				toConfirmOrder();
				break;
			}

		}
	};
	

	/**
	 * Returns PASS or NO_PASS, which the handler uses as the message code.
	 */
	public class CheckIdcodeWorker extends AsyncTask<String, Void,Integer>{
		
		public static final int NO_PASS = 0;
		public static final int PASS = 1;

		@Override
		protected Integer doInBackground(String... params) {
			String idCard=params[0];
			// Starting at NO_PASS means an exception thrown during validation, which the empty
			// catch swallows, still reports failure.
			int flag=NO_PASS;
			CheckIDCard idcards=new CheckIDCard();
			try {
				if (idcards.IDCardValidate(idCard)=="") {
					flag=PASS;//表示验证通过

				}else {
					flag=NO_PASS;//表示验证不通过

				}
			} catch (Exception e) {
			}
			return flag;
		}
        
		@Override
		protected void onPostExecute(Integer result) {
			progressDialog.dismiss();
			// Runs on the main thread; the result integer becomes the message's what value.
			handler.sendEmptyMessage(result);
		}
     
	}
}
