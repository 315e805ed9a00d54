/*
 * Shows a bank card received as the parcelable "data" extra and unbinds it after SMS verification.
 * Sending a code calls jbdx_personal_user. On success it saves the returned order id and date and
 * starts a 60-second countdown that blocks resending. Confirming asks in an AlertView, then posts
 * the phone, the code, the saved order fields and the card's ids through jb_personal_user. If the
 * unbind succeeds, the screen returns RESULT_OK and finishes.
 */
package com.android.jcj.breedclient2.activitys;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.base.BaseActivity;
import com.android.jcj.breedclient2.dialog.AlertView;
import com.android.jcj.breedclient2.dialog.OnItemClickListener;
import com.android.jcj.breedclient2.https.BaseObserver;
import com.android.jcj.breedclient2.https.MyHttps;
import com.android.jcj.breedclient2.utils.StringUtil;
import com.android.jcj.breedclient2.utils.UIHelper;
import com.entitys.CardEntity;
import com.views.TitleView;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnBindActivity extends BaseActivity{

    private TitleView titleView;
    private TextView tvBank,tvType,tvNumber,tvBind,tvSendAuth,tvConfirm;
    private EditText etAuth,etPhone;
    /**
     * 60000 ms with a 1000 ms tick, so the send button counts down for about sixty seconds.
     */
    private long totalTime = 60 * 1000;
    private MyTimer timer;
    /**
     * Set only when a code request succeeds and cleared in onFinish. While it is true, taps on
     * send are silently ignored.
     */
    private boolean isCountDown = false;
    /**
     * These stay empty until a code request succeeds. Confirming before that sends them as empty
     * strings.
     */
    private String sms_order_id = "", sms_order_date = "";
    private CardEntity cardEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unbind);
        // The activity must be started with a CardEntity under "data", because the setText calls
        // below dereference it.
        cardEntity = getIntent().getParcelableExtra("data");
        titleView = (TitleView) findViewById(R.id.titleLayout);
        titleView.setLeftImageViewImage(R.mipmap.icon_back);
        titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tvBank = (TextView)findViewById(R.id.tv_bank);
        tvType = (TextView)findViewById(R.id.tv_type);
        tvNumber = (TextView)findViewById(R.id.tv_number);
        tvBind = (TextView)findViewById(R.id.tv_bind);
        tvSendAuth = (TextView)findViewById(R.id.tv_send_auth);
        tvConfirm = (TextView)findViewById(R.id.tv_confirm);
        etAuth = (EditText)findViewById(R.id.et_auth);
        etPhone = (EditText)findViewById(R.id.et_phone);
        // One timer is created here and reused; start() runs it again for each successful code
        // request.
        timer = new MyTimer(totalTime, 1000);

        tvBank.setText(cardEntity.getBankName());
        tvType.setText(cardEntity.getType());
        tvNumber.setText(cardEntity.getCardNo());
        // bindType 1 is labelled as a payment card, and any other value as a withdrawal card.
        // sendData's business type uses the same test.
        if(cardEntity.getBindType() == 1){
            tvBind.setText("支付卡");
        }else{
            tvBind.setText("取现卡");
        }

        // Both buttons share one listener class that branches on the view id.
        tvSendAuth.setOnClickListener(new OnClickListen());
        tvConfirm.setOnClickListener(new OnClickListen());

    }

    private class OnClickListen implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_send_auth:
                    String phone = etPhone.getText().toString();
                    if (StringUtil.isEmpty(phone)) {
                        UIHelper.showToastAsCenter(UnBindActivity.this, "请填写手机号");
                        return;
                    }
                    // The phone check comes first, so an empty phone field still shows the toast
                    // during a countdown.
                    if (!isCountDown) {
                        getAuthCode(phone);
                    }
                    break;
                case R.id.tv_confirm:
                    String confirmPhone = etPhone.getText().toString();
                    String authCode = etAuth.getText().toString();
                    if (StringUtil.isEmpty(confirmPhone)) {
                        UIHelper.showToastAsCenter(UnBindActivity.this, "请填写手机号");
                        return;
                    }
                    if (StringUtil.isEmpty(authCode)) {
                        UIHelper.showToastAsCenter(UnBindActivity.this, "请填写验证码");
                        return;
                    }

                    new AlertView("确定解绑该银行卡?", null, "取消", new String[]{"确定"}, null,
                            UnBindActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int position) {
                            // 位置是从0开始的
                            if (position == 0) {
                                // Business type "2" goes with bindType 1 and "0" with every other
                                // bindType, mirroring the label choice in onCreate.
                                String bussType = "0";
                                if(cardEntity.getBindType() == 1){
                                    bussType = "2";
                                }
                                // confirmPhone and authCode hold the values read when confirm was tapped,
                                // not when the dialog button is chosen.
                                sendData(cardEntity.getBankId(),
                                        cardEntity.getCardNo(),
                                        cardEntity.getBindCardId(),
                                        confirmPhone,
                                        authCode,
                                        sms_order_id,
                                        sms_order_date,
                                        bussType);
                            }
                        }
                    }).setCancelable(true).show();
                    break;
            }
        }
    }

    /**
     * 获取验证码
     *
     * @param phoneNo
     */
    private void getAuthCode(String phoneNo) {
        // The countdown starts only when the server reports success and the reply parses as JSON.
        // On failure, on error or on a parse failure, isCountDown stays false, so the user can ask
        // again at once.
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().jbdx_personal_user(MyApplication.USER_ID, phoneNo);
        MyHttps.getInstance().request(UnBindActivity.this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object data, String other) {
                try {
                    JSONObject object = new JSONObject(data.toString());
                    sms_order_id = object.optString("order_id");
                    sms_order_date = object.optString("order_date");
                    isCountDown = true;
                    timer.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void Failure(Object data, String other) {
                try {
                    JSONObject object = new JSONObject(data.toString());
                    String tips = object.optString("resp_desc");
                    UIHelper.showToastAsCenter(UnBindActivity.this, tips);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void Error(String error) {
                UIHelper.showToastAsCenter(UnBindActivity.this, error);
            }
        }, MyApplication.getLoadingContent(UnBindActivity.this), true);
    }

    private class MyTimer extends CountDownTimer {

        public MyTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59400 ms remaining shows "59s".
            tvSendAuth.setText(millisUntilFinished / 1000 + "s");
        }

        @Override
        public void onFinish() {
            // Restores the send label and lets a new code be requested.
            tvSendAuth.setText("发送");
            isCountDown = false;
        }
    }

    private void sendData(String bankId, String cardNo, String cardId, String cardMobile,
                          String code, String sms_id, String sms_date, String cardBussType){
        Map<String, String> d_map = new HashMap<>();
        // The request carries the user id from MyApplication, the card fields, the phone and code
        // typed in, and the SMS order data saved by getAuthCode.
        d_map.put("user_id", MyApplication.USER_ID);
        d_map.put("bank_id", bankId);
        d_map.put("card_no", "");
        d_map.put("card_id", cardId);
        d_map.put("card_mobile", cardMobile);
        d_map.put("sms_code", code);
        d_map.put("sms_order_id", sms_id);
        d_map.put("sms_order_date", sms_date);
        d_map.put("card_buss_type", cardBussType);
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().jb_personal_user(d_map);
        MyHttps.getInstance().request(UnBindActivity.this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object data, String other) {
                try {
                    JSONObject object = new JSONObject(data.toString());
                    String detail = object.optString("resp_desc");
                    UIHelper.showToastAsCenter(UnBindActivity.this, detail);
                    // Only a parsed success reply sets RESULT_OK and closes the screen. A failure
                    // toasts the server's resp_desc and leaves the screen open for another try.
                    setResult(RESULT_OK);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void Failure(Object data, String other) {
                try {
                    JSONObject object = new JSONObject(data.toString());
                    String tips = object.optString("resp_desc");
                    UIHelper.showToastAsCenter(UnBindActivity.this, tips);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void Error(String error) {
                UIHelper.showToastAsCenter(UnBindActivity.this, error);
            }
        }, MyApplication.getLoadingContent(UnBindActivity.this), true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further onTick and onFinish calls from touching the views of a
        // destroyed activity.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
