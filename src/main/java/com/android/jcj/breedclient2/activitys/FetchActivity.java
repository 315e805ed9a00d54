/*
 * Lets the user withdraw money from their account to the bank card passed in the "data" extra.
 * onCreate fills the card fields and calls getCount, which fetches the balance and account status;
 * the stored balance is the ceiling the confirm handler checks. Confirm validates the typed amount
 * and asks for confirmation in an AlertView. On yes it sends the amount and the card's bind ID
 * through sendData(money, bank_id), which shows the server's message and closes the screen on
 * success. Each request reports through the same three callbacks: success, server failure with a
 * JSON body carrying resp_desc, or an error string.
 */
package com.android.jcj.breedclient2.activitys;

import android.app.Activity;
import android.os.Bundle;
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
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchActivity extends BaseActivity {

    private TitleView titleView;

    private TextView tvBank;
    private TextView tvType;
    private TextView tvNumber;
    private TextView tvConfirm;
    private EditText etCount;
    private CardEntity cardEntity;
    private TextView tvCount;
    private TextView tvStatus;
    /**
     * Account balance set by getCount; it stays 0 until that request succeeds, so until then any
     * positive amount is refused as over the balance.
     */
    private double balance;
    /**
     * Raw acct_stat code from the last balance response.
     */
    private String status;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fetch);

        // CardEntity passed as a parcelable; its bank name, type, number and bind ID are used
        // below.
        cardEntity = getIntent().getParcelableExtra("data");

        titleView = (TitleView) findViewById(R.id.titleLayout);
        titleView.setLeftImageViewImage(R.mipmap.icon_back);
        titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvBank = (TextView) findViewById(R.id.tv_bank);
        tvType = (TextView) findViewById(R.id.tv_type);
        tvNumber = (TextView) findViewById(R.id.tv_number);
        tvConfirm = (TextView) findViewById(R.id.tv_confirm);
        tvCount = (TextView) findViewById(R.id.tv_count);
        tvStatus = (TextView) findViewById(R.id.tv_status);
        etCount = (EditText) findViewById(R.id.et_count);

        tvConfirm.setOnClickListener(new OnClickListen());

        // Started before the card fields are filled; the response arrives asynchronously and
        // writes tvCount and tvStatus when it lands.
        getCount();

        tvBank.setText(cardEntity.getBankName());
        tvType.setText(cardEntity.getType());
        tvNumber.setText(cardEntity.getCardNo());
    }

    private void sendData(String bankId)
    {
        Map<String,String> mapBody = new HashMap<>();
        mapBody.put("user_id", MyApplication.USER_ID);
        mapBody.put("bank_id",bankId);

        Observable<Object> request = MyHttps.getInstance().getRetrofitService().jb_personal_user(mapBody);
        MyHttps.getInstance().request(this,request, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object t,String msg){
                try {
                    JSONObject obj = new JSONObject(t.toString());
                    String resp_desc = obj.optString("resp_desc");
                    UIHelper.showToastAsCenter(FetchActivity.this, resp_desc);
                    setResult(Activity.RESULT_OK);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            @Override
            public void Failure(Object t,String msg) {
                try
                {
                    JSONObject obj = new JSONObject(t.toString());
                    String resp_desc = obj.optString("resp_desc");
                    UIHelper.showToastAsCenter(FetchActivity.this, resp_desc);
                }catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void Error(String error) {
                UIHelper.showToastAsCenter(FetchActivity.this, error);
            }
        }, MyApplication.getLoadingContent(this),true);
    }

    /**
     * Loads the balance and account status for the current user. On success the balance is shown
     * as the plain text of the double, e.g. 12.5 shows as "12.5". The status code is mapped to a
     * label: N normal, C closed, F frozen, D account cancelled; any other code, including a
     * missing one, leaves tvStatus unchanged.
     */
    private void getCount()
    {
        Observable<Object> request = MyHttps.getInstance().getRetrofitService().ye_personal_user(MyApplication.USER_ID);
        MyHttps.getInstance().request(this,request, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object t,String msg){
                try {
                    JSONObject obj = new JSONObject(t.toString());
                    balance = obj.optDouble("balance");
                    tvCount.setText(""+balance);

                    status = obj.optString("acct_stat");
                    if(status.equals("N"))
                    {
                        tvStatus.setText("正常");
                    }else if(status.equals("C"))
                    {
                        tvStatus.setText("关闭");
                    }else if(status.equals("F"))
                    {
                        tvStatus.setText("冻结");
                    }else if(status.equals("D"))
                    {
                        tvStatus.setText("销户");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A server-side failure still carries a JSON body, and its resp_desc is shown as the
            // message; a body that is not JSON is only printed as a stack trace.
            @Override
            public void Failure(Object t,String msg) {
                try
                {
                    JSONObject obj = new JSONObject(t.toString());
                    String resp_desc = obj.optString("resp_desc");
                    UIHelper.showToastAsCenter(FetchActivity.this, resp_desc);
                }catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            // Errors arrive as a ready message and are shown as they are.
            @Override
            public void Error(String error) {
                UIHelper.showToastAsCenter(FetchActivity.this, error);
            }
        }, MyApplication.getLoadingContent(this),true);
    }

    /**
     * Submits the withdrawal: trans_amt is the two-decimal string from the confirm handler and
     * cash_bind_card_id is the card's bind ID. Success shows the server's resp_desc and finishes
     * without setting a result; a failure keeps the screen open for another try.
     */
    private void sendData(String money,String bank_id)
    {
        Map<String,String> mapBody = new HashMap<>();
        mapBody.put("trans_amt", money);
        mapBody.put("cash_bind_card_id", bank_id);
        mapBody.put("user_id", MyApplication.USER_ID);


        Observable<Object> request = MyHttps.getInstance().getRetrofitService().qx_personal_user(mapBody);
        MyHttps.getInstance().request(this,request, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object t,String msg){
                try {
                    JSONObject obj = new JSONObject(t.toString());
                    String resp_desc = obj.optString("resp_desc");
                    UIHelper.showToastAsCenter(FetchActivity.this, resp_desc);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            @Override
            public void Failure(Object t,String msg) {
                try
                {
                    JSONObject obj = new JSONObject(t.toString());
                    String resp_desc = obj.optString("resp_desc");
                    UIHelper.showToastAsCenter(FetchActivity.this, resp_desc);
                }catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void Error(String error) {
                UIHelper.showToastAsCenter(FetchActivity.this, error);
            }
        }, MyApplication.getLoadingContent(this),true);
    }

    /**
     * Handles only the confirm button; each failed check returns early, so the dialog appears only
     * for an amount that passed every check.
     */
    private class OnClickListen implements View.OnClickListener
    {

        @Override
        public void onClick(View v) {
            switch (v.getId())
            {
                case R.id.tv_confirm:
                    // The input must be non-empty and must parse as a double; both failures show
                    // the same prompt to enter an amount.
                    String input = etCount.getText().toString();
                    if(StringUtil.isEmpty(input))
                    {
                        UIHelper.showToastAsCenter(FetchActivity.this,"请填写提现金额");
                        return;
                    }
                    double amount;
                    try {
                        amount = Double.parseDouble(input);
                    } catch (NumberFormatException e) {
                        UIHelper.showToastAsCenter(FetchActivity.this,"请填写提现金额");
                        return;
                    }
                    // Locale.US keeps a dot as the decimal separator whatever the device locale,
                    // so the server gets e.g. "5.00" for 5 or "12.30" for 12.3; the checks below
                    // still use the unrounded double.
                    final String val = String.format(Locale.US,"%.2f",amount);
                    if(amount<=0)
                    {
                        UIHelper.showToastAsCenter(FetchActivity.this,"金额不能为零");
                        return;
                    }
                    // Non-positive amounts are refused first, then amounts over the balance; e.g.
                    // with a balance of 100, 100 passes and 100.01 is refused.
                    if(amount>balance)
                    {
                        UIHelper.showToastAsCenter(FetchActivity.this,"余额不足");
                        return;
                    }

                    // Nothing is sent until the user confirms; position 0 is taken as the single
                    // confirm button, and any other position sends nothing.
                    new AlertView("确定提现?", null, "取消",
                            new String[]{"确定"},
                            null,  FetchActivity.this, AlertView.Style.Alert,
                            new OnItemClickListener(){
                                @Override
                                public void onItemClick(Object o, int position) {
                                    if (position == 0)
                                    {
                                        sendData(val,cardEntity.getBindCardId());
                                    }
                                }
                            })
                            .setCancelable(true).show();
                    break;
            }
        }
    }
}
