/*
 * Shows a bus booking for confirmation and drives it from ticket lock through order submission,
 * Alipay payment and online ticket issue. Each onResume reloads the order and refills the views. A
 * tap on okBtn starts a LoadWorker (lock, then submit), whose codes go to handler; that handler
 * saves the order locally and opens payment. Payment results and the TicketWorker steps (confirm
 * order, sell ticket, update ticket) arrive on payHandler, each success starting the next step.
 * The flags payStep and isOver, the shared result field and the shared progress dialog tie these
 * stages together.
 */
package com.taltanex.bus.activity.bus;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taltanex.bus.BusApplication;
import com.taltanex.bus.R;
import com.taltanex.bus.activity.NavigationActivity;
import com.taltanex.bus.activity.NerveActivityGroup;
import com.taltanex.bus.alixpay.AlixHelper;
import com.taltanex.bus.domain.Order;
import com.taltanex.bus.domain.member.Member;
import com.taltanex.bus.domain.service.BusService;
import com.taltanex.bus.domain.service.MemberService;

import org.nerve.android.annotation.Acvitity;

/**
 * The bus_confirm layout named here must hold every view id that initConfirmUI looks up, or the
 * casts and setText calls there fail.
 */
@Acvitity(layout = R.layout.bus_confirm)
@SuppressLint("HandlerLeak")
public class TicketConfirmActivity extends NavigationActivity implements
        View.OnClickListener {

    public static final String TAG = "TicketConfirmActivity";
    private Button okBtn;
    /**
     * Written by LoadWorker on its background thread and read by handler only after onPostExecute
     * posts the code, so each step's parse is seen by the message that follows it.
     */
    private com.taltanex.bus.common.Result result;
    /**
     * Re-read on every onResume; stays null when no order was passed, which is why onResume checks
     * it before building the UI.
     */
    private Order order;
    // 订单是从客户的订单列表来的
    private String isFromOrderList;
    // 订单锁票并提交成功之后才进入支付步骤
    private boolean payStep;
    /**
     * Both flags go back to false in initConfirmData whenever a different order object arrives.
     */
    private boolean isOver; // 锁票成功、开始提交订单后置为true
    private ProgressDialog progressDialog = null;
    // 支付宝支付辅助类
    private AlixHelper alixHelper;
    // 在线修改订单时使用的分润状态
    private static final String FEN_STATUS = "11";
    @Override
    protected void initUI() {
        customNavigateRightButton("确认信息", false);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // On a missing order this navigates away and leaves order null.
        initConfirmData();
        // 没有订单时已经离开此页面
        if (order != null) {
            initConfirmUI();
        }
    }
    @Override
    protected void onNavigateBackButtonClick() {
        // Inside BusActivity's group the page steps back within the group; standalone it just
        // closes.
        NerveActivityGroup group = getActivityGroup(BusActivity.class);
        if (group != null) {
            group.back();
        } else {
            finish();
        }
    }
    private void initConfirmUI() {
        okBtn = (Button) findViewById(R.id.okBtn);
        okBtn.setOnClickListener(this);
        // 已支付的订单不再显示按钮
        if (order.getState() == 1) {
            okBtn.setVisibility(View.GONE);
        }
        // isFromOrderList is non-null here, because initConfirmData always sets it, defaulting to
        // "NO", once order is non-null.
        if (isFromOrderList.equals("YES")) {
            // 从订单列表过来则按钮直接用于支付
            okBtn.setText(getString(R.string.order_toPay));
        }
        ((TextView) findViewById(R.id.textView1)).setText(String.format(
                getString(R.string.bus_confirm), order.getPerson().name));
        ((TextView) findViewById(R.id.time)).setText(order.getBus().date + " "
                + order.getBus().time);
        ((TextView) findViewById(R.id.range)).setText(order.getBus().sendStation
                + " -- " + order.getBus().endStation);
        ((TextView) findViewById(R.id.price)).setText("￥"
                + order.getBus().price + " 元");
        // The service fee is 2 yuan per passenger, e.g. 3 passengers give "￥6元 (2元/人)" with the
        // amount in red.
        String html = String.format("<font color='#C62522'>%1$s</font>%2$s",
                "￥" + (2 * order.getPerson().number) + "元", " (2元/人)");
        ((TextView) findViewById(R.id.tips)).setText(Html.fromHtml(html));
        ((TextView) findViewById(R.id.number)).setText(order.getPerson().number
                + "");
        ((TextView) findViewById(R.id.total)).setText("￥"
                + order.getTotalPrice() + " 元");
        ((TextView) findViewById(R.id.name)).setText(order.getPerson().name);
        ((TextView) findViewById(R.id.phone)).setText(order.getPerson().phone);
        ((TextView) findViewById(R.id.idCode)).setText(order.getPerson().idCode);
        // 重新显示时沿用正在显示的进度框
        if (progressDialog == null) {
            // Created once and reused across resumes, so a dialog still spinning for a running
            // worker is not replaced.
            initProgressBar();
        }
    }
    /**
     * The spinner cannot be cancelled by the user; it stays up until a handler branch that ends or
     * fails the flow dismisses it.
     */
    private void initProgressBar() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
    }
    // 消息处理器
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what is the code returned by LoadWorker.doInBackground.
            switch (msg.what) {
                case LoadWorker.LOCK_OK: // 锁票请求完成
                    if (result == null || result.error) {
                        progressDialog.dismiss();
                        Log.e(TAG, "在线锁票出错了：" + result.message);
                        toast(result.message);
                        return;
                    }
                    // 锁票成功，开始走订单提交程序
                    isOver = true; // 确认开始提交订单了
                    progressDialog.setMessage(getString(R.string.bus_ordering));
                    new LoadWorker().execute(LoadWorker.ORDER_LOAD);
                    break;
                case LoadWorker.ORDER_OK: // 提交订单请求完成
                    // 那么隐藏进度条
                    progressDialog.dismiss();
                    if (result == null || result.error) {
                        Log.e(TAG, "提交订单出错了：" + result.message);
                        toast(result.message);
                        return;
                    }
                    Log.d(TAG, "订单提交成功！");
                    // 先将此订单本地化
                    long rowId = BusService.addOrder(order);
                    if (rowId != -1) {
                        Log.d(TAG, "订单保存在本地成功！");
                        // 执行支付进程
                        toPay();
                    } else {
                        System.out.println("订单保存到数据库时出错了！");
                        toast("订单保存到数据库时出错了！");
                    }
                    break;
                // Either the lock or the submit request can report no network; both end the flow
                // here.
                case LoadWorker.NO_NET:
                    progressDialog.dismiss();
                    toast(getString(R.string.on_no_net));
                    break;
                // Falls through to default, so nothing else is done.
                case LoadWorker.NO_WORK:
                    System.out.println("没有任务工作要去做呢！");
                default:
                    break;
            }
        }
    };

    /**
     * Each instance performs one request step and hands its result code to handler through
     * onPostExecute on the main thread; the parsed reply goes into the activity's result field.
     */
    public class LoadWorker extends AsyncTask<Integer, Void, Integer> {

        // 锁票和提交订单完成的标志
        public static final int LOCK_OK = 1;
        public static final int ORDER_OK = 4;
        public static final int LOCK_LOAD = 0;
        public static final int ORDER_LOAD = 3;
        public static final int NO_NET = 11;
        public static final int NO_WORK = 10;

        @Override
        protected Integer doInBackground(Integer... params) {
            Integer code = null;
            if (params.length == 0) {
                return NO_WORK;
            }
            int work = params[0];
            String result;
            switch (work) {
                case LOCK_LOAD:
                    // 发送锁票请求到服务器
                    result = BusService.lockTicket(order);
                    // The lock reply must equal the no-network marker exactly, whereas the submit
                    // reply below only has to end with it.
                    if (result.equals("--NO_NET--")) {
                        return NO_NET;
                    }
                    System.out.println("lock result = " + result);
                    // 对返回的result进行解析
                    TicketConfirmActivity.this.result = BusService
                            .parseLockResult(result, order);
                    // 锁票请求执行完毕
                    code = LOCK_OK;
                    break;
                case ORDER_LOAD:
                    // 发送提交订单的请求到服务器
                    result = BusService.submitOrder(order);
                    if (result.endsWith("--NO_NET--")) {
                        return NO_NET;
                    }
                    System.out.println("order result = " + result);
                    // 对返回的result进行解析
                    TicketConfirmActivity.this.result = BusService
                            .parseOrderResult(result);
                    // Binding the order to the member happens only after a successful submit, when
                    // logged in and a MEMBER object is stored.
                    if (!TicketConfirmActivity.this.result.error) {
                        // 如果登录过则去绑定订单号到用户
                        if (BusApplication.ISLOGIN) {
                            Member m = (Member) getData("MEMBER", false);
                            if (m != null) {
                                MemberService.contantOrder(m, order.getId());
                                Log.d(TAG, "绑定订单到用户[name= " + m.name + "]");
                            }
                        }
                    }
                    // 出错时也交给处理器提示错误信息
                    code = ORDER_OK;
                    break; 
                default:
                    break;
            }

            return code;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The code becomes the what of an empty message, so handler runs on the main thread.
            handler.sendEmptyMessage(result);
        }
    }

    @Override
    public void onClick(View view) {
        // The checks run in priority order: order-list payment, retry of payment, refusal after
        // locking began, and finally a fresh lock.
        switch (view.getId()) {
            case R.id.okBtn:
                // Orders opened from the order list were already locked and submitted, so the tap
                // goes straight to payment.
                if (isFromOrderList.equals("YES")) {
                    System.out.println("直接付款");
                    payDo();
                } else if (payStep) {
                    payClick();
                } else if (isOver) {
                    toast("此订单已经锁定，不能重复操作。如有需要请返回班次列表重新下单");
                } else {
                    // 能进到这一步说明还没有锁过票
                    progressDialog.setMessage(getString(R.string.bus_locking));
                    progressDialog.show();
                    // 生成一个唯一的订单号
                    order.setId(BusService.createOrderId());
                    System.out.println("开始锁票。。。。");
                    // 开始锁票
                    new LoadWorker().execute(LoadWorker.LOCK_LOAD);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Marks the payment stage first, so that if the user leaves payment, the next tap retries
     * payment rather than locking again.
     */
    private void toPay() {
        payStep = true;
        payClick();
    }
    private void payDo() {
        // 执行支付如果订单没有超过30分钟
        if (order.getState() == 1) {
            toast("此订单已经支付，不需要再付款");
        } else if ((System.currentTimeMillis() - order.getDate().getTime()) >= (30 * 60 * 1000)
                ) {
            toast("此订单已经超时了，下次请及时付款");
        } else {
            AlixHelper.AlixCell cell = BusService.buildAlixCell(order);
            // Created lazily and kept, so TicketWorker can later call fenrun_go on the same helper
            // used for payment.
            if (alixHelper == null) {
                alixHelper = new AlixHelper(this);
            }
            alixHelper.pay(cell, payHandler);
        }
    }
    /**
     * 处理支付、售票、订单更新及分润的结果
     */
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only PAY_RESULT reads the text; TicketWorker posts empty messages whose obj is null.
            String result = (String) msg.obj;
            switch (msg.what) {
                case AlixHelper.PAY_RESULT: // 支付宝返回支付结果
                    boolean isPay = alixHelper.parseResult(result);
                    if (isPay) {
                        paySuccess();
                    } else {
                        toast("此次支付未成功！");
                    }
                    break;
                // The ticket chain runs UPDATE_ORDER, then SALE_TICKET, then UPDATE_TICKET, each
                // started here when the step before it reports OK.
                case TicketWorker.SALE_TICKET_OK:
                    // 在线出票成功，在线修改车票的状态
                    new TicketWorker().execute(TicketWorker.UPDATE_TICKET);
                    break;
                // 失败
                case TicketWorker.SALE_TICKET_FAIL:
                case TicketWorker.UPDATE_TICKET_FAIL:
                case TicketWorker.UPDATE_ORDER_FAIL:
                    progressDialog.dismiss();
                    toast("出错了。。。。。。");
                    break;
                // The last step of the chain moves to the next page of the group, or closes when
                // standalone.
                case TicketWorker.UPDATE_TICKET_OK:
                    // 购票处理完毕，进入下一页
                    progressDialog.dismiss();
                    NerveActivityGroup group = getActivityGroup(BusActivity.class);
                    if (group != null) {
                        group.next();
                    } else {
                        finish();
                    }
                    break;
                case TicketWorker.UPDATE_ORDER_OK:
                    // 订单状态确认成功，执行在线出票
                    new TicketWorker().execute(TicketWorker.SALE_TICKET);
                    break;
                // Posted after fenrun_go, which UPDATE_TICKET calls on success; the network update
                // runs on its own thread and its parsed result is not used.
                case AlixHelper.FENRUN_OK:
                    // 在线修改订单的分润状态（联网，不在主线程）
                    new Thread() {
                        @Override
                        public void run() {
                            String out = BusService.OnLineUpdateTickets(order, FEN_STATUS);
                            System.out.println("在线修改订单的分润状态：" + out);
                            BusService.parseOrderResult(out);
                        }
                    }.start();
                    break;
                case AlixHelper.FENRUN_FAIL:
                    Log.d("---->","sorry，分润失败了。。。。。");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 修改订单的状态
     */
    private void paySuccess() {
        // The state is set to paid first, so payClick and payDo refuse a second payment even if
        // the server steps below fail.
        toast("恭喜！支付成功！");
        System.out.println("调用BusService的 payOrder 修改订单的属性");
        // 首先让订单修改为已经支付的状态
        order.setState(1);
        // Records the payment for this order id before the server confirmation starts.
        BusService.payOrder(order.getId());
        updateOrderState();
    }

    // 如果付款成功了，那么进行订单状态的修改
    private void updateOrderState() {
        Log.d(TAG, "暂时不分润。。");
        // The dialog was dismissed when the order was submitted, so it is shown again for the
        // ticket chain.
        progressDialog.setMessage("支付成功。正在作最后的购票处理，请稍等...");
        progressDialog.show();
        new TicketWorker().execute(TicketWorker.UPDATE_ORDER);
    }

    /**
     * 在线出票、更新在线车票状态、确认订单状态
     */
    public class TicketWorker extends AsyncTask<Integer, Void, Integer> {

        // 售票方式
        private static final String Status = "10"; // 网上售票
        /**
         * Each step code is followed by its OK (+1) and FAIL (+2) codes, e.g. UPDATE_ORDER 30
         * gives 31 and 32; payHandler switches on these together with AlixHelper's codes.
         */
        public static final int UPDATE_TICKET = 20;
        public static final int UPDATE_TICKET_OK = 21;
        public static final int UPDATE_TICKET_FAIL = 22;
        public static final int UPDATE_ORDER = 30;
        public static final int UPDATE_ORDER_OK = 31;
        public static final int UPDATE_ORDER_FAIL = 32;
        public static final int SALE_TICKET = 10;  //售票
        public static final int SALE_TICKET_OK = 11;
        public static final int SALE_TICKET_FAIL = 12;
        @Override
        protected Integer doInBackground(Integer... params) {
            // Callers always pass exactly one step code.
            int type = params[0];
            Integer status = null;
            com.taltanex.bus.common.Result result;
            String resp = null;
            // Every case sets status to that step's OK or FAIL code from the parsed reply.
            switch (type) {
                case SALE_TICKET:
                    resp = BusService.OnLineSaleTickets(order);
                    System.out.println("在线出票：" + resp);
                    result = BusService.parseOnlineSaleTicketResult(resp);
                    if(result.error){ // 出错了
                        status = SALE_TICKET_FAIL;
                    }else{
                        status = SALE_TICKET_OK;
                    }
                    break;
                case UPDATE_TICKET:
                    // 修改在线的出售信息
                    resp = BusService.OnLineUpdateTickets(order, Status);
                    System.out.println("在线修改订单的出票：" + resp);
                    result = BusService.parseOrderResult(resp);
                    if (result.error) {
                        status = UPDATE_TICKET_FAIL;
                    } else {
                        // 修改成功了，去分润吧
                        alixHelper.fenrun_go(payHandler);
                        status = UPDATE_TICKET_OK;
                    }
                    break;
                case UPDATE_ORDER:
                    // 修改订单状态
                    resp = BusService.confirmOrderToServer(order);
                    System.out.println("修改订单状态：" + resp);
                    result = BusService.parseOrderResult(resp);
                    if (result.error) {
                        status = UPDATE_ORDER_FAIL;
                    } else {
                        status = UPDATE_ORDER_OK;
                    }
                    break;
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Delivers the step code to payHandler on the main thread, where the next step is
            // chosen.
            payHandler.sendEmptyMessage(result);
        }

    }
    /**
     * 点击支付按钮之后处理的业务逻辑，只有未支付的订单可以支付
     */
    public void payClick() {
        // Checks the paid state before payDo, which checks it again along with the 30-minute
        // limit.
        if (order.getState() == 1) {
            toast("此订单已经支付成功，无需再次支付");
        } else {
            // 执行支付如果订单没有超过30分钟
            payDo();
        }
    }
    // 获取传过来的订单数据
    private void initConfirmData() {
        try {
            // Keeps the previous reference so a different order can be told apart by identity.
            Order last = order;
            order = (Order) getData("order", false);
            // When the same order object comes back on resume, the flags are kept, so a locked
            // order cannot be locked again.
            if (order != last) {
                // 组内复用此页面：新的订单从锁票开始
                payStep = false;
                isOver = false;
            }
            if (order == null) {
                // Thrown so that the catch below shows this message and leaves the page.
                throw new RuntimeException("请先选择班次");
            }
            isFromOrderList = (String) getData("from_order_list", true);
            if (isFromOrderList == null) {
                isFromOrderList = "NO"; // 表示不是从订单列表来
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            toast(e.getMessage());
            // Leaves the page; onResume then sees a null order and skips the UI.
            onNavigateBackButtonClick();
        }
    }

}
