/*
 * Drives the payment screen for one order, taking orderId, totalPrice and an optional "time"
 * deadline from the starting intent. A countdown built in onCreate asks the server to delete the
 * order when it runs out, or at once if the deadline has already passed; onDestroy cancels it.
 * Radio clicks set payMethod, and a click on the pay row uses it: UNION fetches quick-pay
 * parameters and hands them to PayWebActivity, WEIXIN posts an app_npay request, and ZHIFUBAO
 * fetches an order string and runs PayTask on a worker thread whose result comes back through
 * mHandler. The Alipay handler and onActivityResult both clear the activity stack and open
 * OrderActivity with pos 2 on success or pos 1 on failure or cancel. Leaving by back or the title
 * icon first asks for confirmation.
 */
package com.android.jcj.breedclient2.activitys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.base.BaseActivity;
import com.android.jcj.breedclient2.dialog.AlertView;
import com.android.jcj.breedclient2.dialog.OnItemClickListener;
import com.android.jcj.breedclient2.https.BaseObserver;
import com.android.jcj.breedclient2.https.CustomObserver;
import com.android.jcj.breedclient2.https.MyHttps;
import com.android.jcj.breedclient2.pay.PayParams;
import com.android.jcj.breedclient2.utils.PayResult;
import com.android.jcj.breedclient2.utils.UIHelper;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;
import com.unionpay.UPQuerySEPayInfoCallback;
import com.views.TitleView;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付页面
 */
public class PayActivity extends BaseActivity {
    /**
     * Value of Message.what that tags the Alipay result posted from the worker thread, so
     * handleMessage can tell it apart from other messages.
     */
    private static final int SDK_PAY_FLAG = 1;//alipay

    private final String mMode = "00";//value: 00正式

    /**
     * The three payment choices; the radio listeners set one of them and the pay row switches on
     * it to pick the request path.
     */
    private enum PayMethod {
        UNION, WEIXIN, ZHIFUBAO
    }

    /** 插件未安装 */
    public final static int PLUGIN_NOT_INSTALLED = -1;

    /** 插件版本需要更新 */
    public final static int PLUGIN_NEED_UPGRADE = 2;

    private static final String TN_URL_01 = "http://101.231.204.84:8091/sim/getacptn";

    /** 插件已安装 */
    public final static int PLUGIN_VALID = 0;

    private TitleView titleView;
    private RadioButton rbUnion;//银联
    private RadioButton rbWeiXin;//微信
    private RadioButton rbZhiFuBao;//支付宝
    private TextView tvPayType;//支付方式
    private TextView tvPrice;//价格
    private TextView tvPriceContent;//内容价格
    /**
     * Created and registered in onCreate; the WEIXIN branch asks it whether the app is installed
     * and requestWX sends the prepared request through it.
     */
    private IWXAPI iwxapi;

    //默认银联方式
    private PayMethod payMethod;
    /**
     * Both come from intent extras and are sent unchanged in the request maps; totalPrice is also
     * shown as-is in both price views.
     */
    private String orderId;
    private String totalPrice;
    private LinearLayout llPay;
    /**
     * Filled only in quickPay's success callback and then handed to PayWebActivity.
     */
    private PayParams payParams;
    /**
     * Used only in the text of the leave dialog; the real timeout comes from Total_Count_Time or
     * the "time" extra.
     */
    private String cancleTime = "30分钟";

    private CountDownTimer downTimer; //倒计时计时器
    /**
     * Default countdown when no deadline is passed: 30 * 60 * 1000 = 1,800,000 ms, i.e. 30
     * minutes, with a one-second tick.
     */
    private long Total_Count_Time = 30 * 60 * 1000;
    private long Count_Time_Interval = 1000;

    /**
     * Remaining time in milliseconds before the order is cancelled; it ends up zero or negative
     * when the passed deadline is already in the past.
     */
    private long Time_Data = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        Intent intent = getIntent();
        orderId = intent.getStringExtra("orderId");
        totalPrice = intent.getStringExtra("totalPrice");

        //倒计时
        if (intent.hasExtra("time")) {
            // The "time" extra is read as an absolute deadline in epoch milliseconds, so the
            // current time is subtracted to get what is left. Example: a deadline 600,000 ms after
            // now leaves Time_Data at 600,000, a 10-minute timer.
            Time_Data = intent.getLongExtra("time", Total_Count_Time);
            long currentTime = System.currentTimeMillis();
            Time_Data = Time_Data - currentTime;
        } else {
            Time_Data = Total_Count_Time;
        }

        // onTick does nothing; only onFinish matters, and it requests deletion of the current
        // order.
        downTimer = new CountDownTimer(Time_Data, Count_Time_Interval) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                cancelOrder(orderId);
            }
        };

        // A zero or negative remainder skips the timer and cancels straight away, so an expired
        // order never shows a running payment screen.
        if (Time_Data > 0) {
            downTimer.start();
        } else {
            cancelOrder(orderId);
        }

        titleView = (TitleView) findViewById(R.id.titleLayout);
        titleView.setLeftImageViewImage(R.mipmap.icon_back);
        titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same confirmation as onBackPressed; "继续支付" leaves the user on this screen, and
                // only position 0, the single entry of the button array, navigates away.
                new AlertView(
                        "您的订单在" + cancleTime + "内未支付将被取消，请尽快完成支付。",
                        null, "继续支付", new String[]{"确认离开"}, null,
                        PayActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        switch (position) {
                            case 0:
                                // Clears every tracked activity before opening the order list with
                                // pos 1, the same tab used after a failed or cancelled payment.
                                MyApplication.getAppInstance().clearAllActivity();
                                Intent intent = new Intent(PayActivity.this, OrderActivity.class);
                                intent.putExtra("pos", 1);
                                startActivity(intent);
                                finish();
                                break;
                        }
                    }
                }).setCancelable(false).show();
            }
        });
        // The WeChat API object has to be registered with the app id before isWXAppInstalled and
        // sendReq are used on it.
        iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        iwxapi.registerApp("YOUR_WECHAT_APP_ID");

        tvPayType = (TextView) findViewById(R.id.tv_pay_type);
        tvPrice = (TextView) findViewById(R.id.tv_price);
        tvPriceContent = (TextView) findViewById(R.id.tv_price_content);

        tvPrice.setText(totalPrice);
        tvPriceContent.setText(totalPrice);

        rbUnion = (RadioButton) findViewById(R.id.rb_union);
        rbWeiXin = (RadioButton) findViewById(R.id.rb_weixin);
        rbZhiFuBao = (RadioButton) findViewById(R.id.rb_zhifubao);
        llPay = (LinearLayout) findViewById(R.id.ll_pay);

        // Each view gets its own listener instance, but they all share the outer fields payMethod
        // and the three radio buttons.
        rbUnion.setOnClickListener(new OnClickListen());
        rbWeiXin.setOnClickListener(new OnClickListen());
        rbZhiFuBao.setOnClickListener(new OnClickListen());
        llPay.setOnClickListener(new OnClickListen());

        // Matches the checked radio button to the initial payMethod, so a pay-row click before any
        // selection goes the UNION route.
        payMethod = PayMethod.UNION;
        rbUnion.setChecked(true);
    }

    /**
     * 位置信息的参数设置
     */
    private Criteria getCriteria() {
        Criteria criteria=new Criteria();
        //设置定位精确度 Criteria.ACCURACY_COARSE比较粗略，Criteria.ACCURACY_FINE则比较精细
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        //设置是否要求速度
        criteria.setSpeedRequired(false);
        // 设置是否允许运营商收费
        criteria.setCostAllowed(false);
        //设置是否需要方位信息
        criteria.setBearingRequired(false);
        //设置是否需要海拔信息
        criteria.setAltitudeRequired(false);
        // 设置对电源的需求
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops onFinish from firing cancelOrder after the screen is gone; nulling
        // the field keeps a second onDestroy from touching it.
        if (downTimer != null) {
            downTimer.cancel();
            downTimer = null;
        }
    }

    /**
     * 取消订单
     */
    private void cancelOrder(String orderID) {
        // Called from the timer's onFinish or straight from onCreate when the deadline has passed;
        // the server call deletes the order by id.
        Observable<Object> o = MyHttps.getInstance().getRetrofitService().delOrder(orderID);
        MyHttps.getInstance().request(this, o, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object object, String msg) {
                // On success the server's reply object is shown as the toast text, then every
                // activity is cleared and this one finished; failure and error only toast and
                // leave the screen open.
                UIHelper.showToastAsCenter(PayActivity.this, object.toString());
                MyApplication.getAppInstance().clearAllActivity();
                finish();
            }

            @Override
            public void Failure(Object object, String msg) {
                UIHelper.showToastAsCenter(PayActivity.this, msg);
            }

            @Override
            public void Error(String message) {
                UIHelper.showToastAsCenter(PayActivity.this, message);
            }
        }, MyApplication.getLoadingContent(this), true);
    }

    @Override
    public void onBackPressed() {
        // Intercepts the back key so the user must confirm leaving; the dialog is not cancellable,
        // so one of its buttons has to be chosen.
        new AlertView(
                "您的订单在" + cancleTime + "内未支付将被取消，请尽快完成支付。",
                null, "继续支付", new String[]{"确认离开"}, null,
                PayActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                switch (position) {
                    case 0:
                        MyApplication.getAppInstance().clearAllActivity();
                        Intent intent = new Intent(PayActivity.this, OrderActivity.class);
                        intent.putExtra("pos", 1);
                        startActivity(intent);
                        finish();
                        break;
                }
            }
        }).setCancelable(false).show();
    }

    /**
     * The radio buttons are handled by hand rather than by a group, so each branch checks its own
     * button and unchecks the other two to keep exactly one selected.
     */
    private class OnClickListen implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rb_union:
                    rbUnion.setChecked(true);
                    rbWeiXin.setChecked(false);
                    rbZhiFuBao.setChecked(false);
                    // The label text and payMethod are updated together so the shown method and
                    // the one used at payment always agree.
                    tvPayType.setText("银行卡支付");
                    payMethod = PayMethod.UNION;
                    break;
                case R.id.rb_weixin:
                    rbWeiXin.setChecked(true);
                    rbUnion.setChecked(false);
                    rbZhiFuBao.setChecked(false);
                    tvPayType.setText("微信支付");
                    payMethod = PayMethod.WEIXIN;
                    break;
                case R.id.rb_zhifubao:
                    rbZhiFuBao.setChecked(true);
                    rbUnion.setChecked(false);
                    rbWeiXin.setChecked(false);
                    tvPayType.setText("支付宝支付");
                    payMethod = PayMethod.ZHIFUBAO;
                    break;
                // The pay row starts the flow for whichever method was last selected; the radio
                // branches change state only and never pay.
                case R.id.ll_pay:
                    switch (payMethod) {
                        case UNION:
                            quickPay(orderId);
                            break;
                        case WEIXIN:
                            // Without the WeChat app installed only a toast is shown and no
                            // request is sent.
                            if (iwxapi.isWXAppInstalled()) {
                                weChatPay(orderId);
                            } else {
                                Toast.makeText(PayActivity.this, "没有安装微信,请先安装微信!", Toast.LENGTH_SHORT).show();
                            }

                            break;
                        case ZHIFUBAO:
                            // The Alipay path first needs a signed order string from the server;
                            // the payment itself starts in requestAliPay once that arrives.
                            getAliPayParam();
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * 检查是否安装银联支付插件
     */
    private boolean checkInstallUnion() {
        // Asks the UnionPay SDK whether its payment plugin is present; requestUnionUrl uses this
        // to choose between its two startPay calls.
        return UPPayAssistEx.checkInstalled(this);
    }

    private void checkPayState() {
        // Queries secure-element pay info; both callbacks and the returned code are only written
        // to the log and do not affect the payment flow.
        int ret = UPPayAssistEx.getSEPayInfo(this, new UPQuerySEPayInfoCallback(){

            @Override
            public void onError(String seName, String seType,
                                String errorCode, String errorDesc) {
                Log.e("lp", "  onError SEName  " + seName);
                Log.e("lp", "  onError seType  " + seType);
                Log.e("lp", "  onError errorCode  " + errorCode);
                Log.e("lp", "  onError errorDesc  " + errorDesc);

            }

            @Override
            public void onResult(String SEName, String seType,
                                 int cardNumbers, Bundle extraInfo) {
                Log.e("lp", " onResult SEName  " + SEName);
                Log.e("lp", " onResult seType  " + seType);
                Log.e("lp", " onResult cardNumbers  " + cardNumbers);
                Log.e("lp", " onResult bundle  " + extraInfo);
            }

        });

        Log.e("lp", "  ret  " + ret);

    }

    /**
     * 微信支付
     */
    private void requestWX(JSONObject json) throws JSONException {
        PayReq req = new PayReq();
        // Expects the parameters under response.cont; optJSONObject yields null if either level is
        // absent, and getString throws JSONException for any missing field, which the caller
        // catches and prints.
        JSONObject resp = json.optJSONObject("response");
        JSONObject cont = resp.optJSONObject("cont");

        req.appId = cont.getString("appid");
        req.partnerId = cont.getString("partnerid");
        req.prepayId = cont.getString("prepayid");
        req.nonceStr = cont.getString("noncestr");
        req.timeStamp = cont.getString("timestamp");
        req.packageValue = cont.getString("package");
        req.sign = cont.getString("sign");
        // Each field of the request is copied from the server reply except extData, which is a
        // fixed string; sendReq hands the request to the WeChat app.
        req.extData = "app data";

        iwxapi.sendReq(req);
    }


    /**
     * 处理银联手机支付控件返回的支付结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result intent ends here, so returning with no data shows nothing and stays on
        // this screen.
        if (data == null) {
            return;
        }
        String msg = "";
        // The UnionPay plugin reports success, fail or cancel in the pay_result extra, compared
        // ignoring case; any other value falls through all branches and nothing happens.
        String payResult = data.getExtras().getString("pay_result");
        if (payResult.equalsIgnoreCase("success")) {
            msg = "支付成功！";
            // 结果数据中包含签名及原始数据，此处未做验签
            if (data.hasExtra("result_data")) {
                String result = data.getExtras().getString("result_data");
                try {
                    JSONObject resultJson = new JSONObject(result);
                    resultJson.getString("sign");
                    resultJson.getString("data");
                } catch (JSONException e) {
                }
            }

            UIHelper.showToastAsCenter(PayActivity.this,msg);
            MyApplication.getAppInstance().clearAllActivity();
            // Success opens the order list with pos 2, while fail and cancel below use pos 1,
            // matching the Alipay handler.
            Intent intent_pay = new Intent(PayActivity.this, OrderActivity.class);
            intent_pay.putExtra("pos", 2);
            startActivity(intent_pay);
            finish();
        } else if (payResult.equalsIgnoreCase("fail")) {
            UIHelper.showToastAsCenter(PayActivity.this,"支付失败！");
            MyApplication.getAppInstance().clearAllActivity();
            Intent intent_fail = new Intent(PayActivity.this, OrderActivity.class);
            intent_fail.putExtra("pos", 1);
            startActivity(intent_fail);
            finish();

        } else if (payResult.equalsIgnoreCase("cancel")) {
            UIHelper.showToastAsCenter(PayActivity.this,"用户取消了支付");
            MyApplication.getAppInstance().clearAllActivity();
            Intent intent_fail = new Intent(PayActivity.this, OrderActivity.class);
            intent_fail.putExtra("pos", 1);
            startActivity(intent_fail);
            finish();
        }

    }

    /**
     * Returns true for any arguments without reading them.
     */
    private boolean verify(String msg, String sign64, String mode) {
        return true;
    }

    /**
     * 发起银联请求
     */
    private void requestUnionUrl(String tn) {
        // The secure-element query only logs; the plugin check below decides how payment starts.
        checkPayState();

        if (checkInstallUnion()) {
            // tn is the transaction number taken from the server's cont field and mMode picks the
            // server environment; startPay's return value is compared with the plugin constants
            // declared above.
            int ret = UPPayAssistEx.startPay(PayActivity.this, null, null, tn, mMode);
            // A return of PLUGIN_NEED_UPGRADE (2) or PLUGIN_NOT_INSTALLED (-1) offers to install
            // the plugin; PLUGIN_VALID (0) needs no dialog because the result comes back through
            // onActivityResult.
            if (ret == PLUGIN_NEED_UPGRADE || ret == PLUGIN_NOT_INSTALLED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("提示");
                builder.setMessage("完成购买需要安装银联支付控件，是否安装？");

                // The negative button, labelled "确定", starts the plugin install; the positive
                // button, labelled "取消", only dismisses the dialog.
                builder.setNegativeButton("确定",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                UPPayAssistEx.installUPPayPlugin(PayActivity.this);

                                dialog.dismiss();
                            }
                        });

                builder.setPositiveButton("取消",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });

                builder.create().show();
            }
        } else {
            // When the check reports no plugin, startPay is still called, but its return value is
            // not checked and no install dialog is offered.
            UPPayAssistEx.startPay(PayActivity.this, null, null, tn, mMode);
        }
    }

    /**
     * 支付宝支付
     */
    private void requestAliPay(JSONObject json) throws JSONException {
        JSONObject resp = json.optJSONObject("response");
        JSONObject cont = resp.optJSONObject("cont");
        // orderStr is the signed order string from the server, passed as-is to PayTask; a missing
        // response or cont level gives null and a NullPointerException on the next call.
        final String orderInfo = cont.getString("orderStr");   // 订单信息
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(PayActivity.this);
                // payV2 blocks until the Alipay flow ends, which is why it runs on the new thread;
                // the second argument asks the SDK to show its loading UI.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                // The result map cannot touch views from this thread, so it is posted to mHandler,
                // which handles it on the main thread.
                mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }


    /**
     * 获取微信支付参数
     */
    private void getWXPayParam() {
        // Sends the amount, order id and user id; the success callback passes the whole reply to
        // requestWX, and a JSONException from it is only printed.
        Map<String, String> map = new HashMap<>();
        map.put("cashnum", totalPrice);
        map.put("ordId", orderId);
        map.put("userId", MyApplication.USER_ID);
        Observable<Object> o = MyHttps.getInstance().getRetrofitService().wxPayParams(map);
        MyHttps.getInstance().request(this, o, new CustomObserver.CallBack() {
            @Override
            public void Success(JSONObject object) {
                try {
                    requestWX(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, MyApplication.getLoadingContent(this), true);
    }

    /**
     * 获取支付宝支付参数
     */
    private void getAliPayParam() {
        // Same request shape as getWXPayParam but for Alipay; the reply goes to requestAliPay,
        // which starts the worker thread.
        Map<String, String> map = new HashMap<>();
        map.put("cashnum", totalPrice);
        map.put("ordId", orderId);
        map.put("userId", MyApplication.USER_ID);
        Observable<Object> o = MyHttps.getInstance().getRetrofitService().aliPayParams(map);
        MyHttps.getInstance().request(this, o, new CustomObserver.CallBack() {
            @Override
            public void Success(JSONObject object) {
                try {
                    requestAliPay(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, MyApplication.getLoadingContent(this), true);
    }

    /**
     * 快捷支付
     */
    private void quickPay(String orderId) {
        // Uses order_id and user_id keys, unlike the cashnum/ordId/userId keys of the other
        // parameter requests.
        Map<String, String> map = new HashMap<>();
        map.put("order_id", orderId);
        map.put("user_id", MyApplication.USER_ID);
        Observable<Object> o = MyHttps.getInstance().getRetrofitService().ptzgjx_app_npay(map);
        MyHttps.getInstance().request(this, o, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object object, String msg) {
                try {
                    // The reply text is parsed as JSON and each field read with optString, so a
                    // missing field becomes an empty string rather than an error.
                    JSONObject jsonObject = new JSONObject(object.toString());
                    payParams = new PayParams();
                    payParams.setCmdId(jsonObject.optString("cmdId"));
                    payParams.setMerCustId(jsonObject.optString("merCustId"));
                    payParams.setParams(jsonObject.optString("params"));
                    payParams.setUrl(jsonObject.optString("url"));
                    payParams.setVersion(jsonObject.optString("version"));
                    payParams.setSignParams(jsonObject.optString("sign"));
                    Intent intent = new Intent(PayActivity.this, PayWebActivity.class);
                    // PayParams goes to PayWebActivity as an extra and this activity finishes, so
                    // the result of this path is never seen by onActivityResult or mHandler.
                    intent.putExtra("data", payParams);
                    startActivity(intent);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void Failure(Object object, String msg) {
                // Failure toasts the reply object's text rather than msg, unlike cancelOrder's
                // failure branch.
                UIHelper.showToastAsCenter(PayActivity.this, object.toString());
            }

            @Override
            public void Error(String message) {
                UIHelper.showToastAsCenter(PayActivity.this, message);
            }
        }, MyApplication.getLoadingContent(this), true);
    }

    /**
     * 微信支付
     */
    private void weChatPay(String orderId) {
        Map<String, String> map = new HashMap<>();
        map.put("order_id", orderId);
        // pay_type is sent as the fixed value "10"; on success the reply is only parsed and
        // logged, and nothing is passed to iwxapi.
        map.put("pay_type", "10");
        Observable<Object> o = MyHttps.getInstance().getRetrofitService().app_npay(map);
        MyHttps.getInstance().request(this, o, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object object, String msg) {
                try {
                    JSONObject json = new JSONObject(object.toString());
                    Log.e("lp","object " + json.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void Failure(Object object, String msg) {
                UIHelper.showToastAsCenter(PayActivity.this, object.toString());
            }

            @Override
            public void Error(String message) {
                UIHelper.showToastAsCenter(PayActivity.this, message);
            }
        }, MyApplication.getLoadingContent(this), true);
    }

    /**
     * 获取银联支付参数
     */
    private void getUnionPayParam() {
        Map<String, String> map = new HashMap<>();
        map.put("cashnum", totalPrice);
        map.put("ordId", orderId);
        map.put("userId", MyApplication.USER_ID);
        // Requests a UnionPay transaction number for the order; the amount, order id and user id
        // are the same values as the other parameter requests.
        Observable<Object> o = MyHttps.getInstance().getRetrofitService().AppConsume(map);
        MyHttps.getInstance().request(this, o, new CustomObserver.CallBack() {
            @Override
            public void Success(JSONObject object) {
                // optString yields empty strings for missing code or msg, and an empty code fails
                // both comparisons, so the server msg is toasted.
                String code = object.optString("code");
                String msg = object.optString("msg");
                JSONObject response = object.optJSONObject("response");
                String cont = response.optString("cont");
                response.optJSONArray("list");
                // Only code "00" or "A6" proceeds, with cont used as the transaction number for
                // requestUnionUrl; any other code shows the server's msg.
                if (code.equals("00")||code.equals("A6")) {
                    requestUnionUrl(cont);
                } else {
                    UIHelper.showToastAsCenter(PayActivity.this, msg);
                }

            }
        }, MyApplication.getLoadingContent(this), true);
    }

    /**
     * 确认支付
     */
    private void confirmPay() {
        // Posts an empty map; the success reply is only parsed into a local JSON object, while
        // failure and error toast their message.
        HashMap<String, String> map = new HashMap<>();
        Observable<Object> o = MyHttps.getInstance().getRetrofitService().payBackRcvResponse(map);
        MyHttps.getInstance().request(this, o, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object object, String msg) {
                try {
                    JSONObject jsonObject = new JSONObject(object.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void Failure(Object object, String msg) {
                UIHelper.showToastAsCenter(PayActivity.this, msg);
            }

            @Override
            public void Error(String message) {
                UIHelper.showToastAsCenter(PayActivity.this, message);
            }
        }, MyApplication.getLoadingContent(this), true);
    }

    /**
     * Created during field setup on the main thread, so it is bound to that thread's looper and
     * its callbacks may update views and start activities.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj is the map returned by payV2; PayResult reads the status and result
                    // from it.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    // 支付宝返回此次支付结果及加签
                    String resultInfo = payResult.getResult();
                    Log.e("lp","支付结果"+payResult);
                    String resultStatus = payResult.getResultStatus();
                    // Status "9000" is the branch that toasts success and opens the order list
                    // with pos 2; "4000" and "6001" toast failure or cancel and open it with pos
                    // 1.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        UIHelper.showToastAsCenter(PayActivity.this, "支付成功");
                        MyApplication.getAppInstance().clearAllActivity();
                        Intent intent_pay = new Intent(PayActivity.this, OrderActivity.class);
                        intent_pay.putExtra("pos", 2);
                        startActivity(intent_pay);
                        finish();
                        Log.e("lp","支付成功");

                    } else if(TextUtils.equals(resultStatus, "4000")){
                        UIHelper.showToastAsCenter(PayActivity.this, "支付失败");
                        MyApplication.getAppInstance().clearAllActivity();
                        Intent intent_fail = new Intent(PayActivity.this, OrderActivity.class);
                        intent_fail.putExtra("pos", 1);
                        startActivity(intent_fail);
                        finish();
                        Log.e("lp","支付失败");
                    } else if(TextUtils.equals(resultStatus, "6001")){
                        UIHelper.showToastAsCenter(PayActivity.this, "您已取消支付");
                        MyApplication.getAppInstance().clearAllActivity();
                        Intent intent_fail = new Intent(PayActivity.this, OrderActivity.class);
                        intent_fail.putExtra("pos", 1);
                        startActivity(intent_fail);
                        finish();
                        Log.e("lp","取消支付");
                    } else if(TextUtils.equals(resultStatus, "8000")){
                        UIHelper.showToastAsCenter(PayActivity.this, "支付结果确认中");
                        Log.e("lp","支付结果确认中");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
}
