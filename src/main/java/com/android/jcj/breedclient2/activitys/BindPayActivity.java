/*
 * Lets the user bind a bank card for receiving payments, in two server round trips: first an SMS
 * code request, then a bind request that returns signed parameters for a web page. The bank list
 * arrives through the Intent, and the province and city lists are fetched during onCreate. The
 * spinner and the picker write the chosen ids into bank_id, card_prov and card_area. A successful
 * code request stores order_id and starts a 60-second countdown on the send button, and the
 * confirm click sends that order_id with the typed code. The bind response is unpacked into
 * PayParams and handed to PayWebActivity.
 */
package com.android.jcj.breedclient2.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.base.BaseActivity;
import com.android.jcj.breedclient2.dialog.AlertView;
import com.android.jcj.breedclient2.dialog.OnItemClickListener;
import com.android.jcj.breedclient2.https.BaseObserver;
import com.android.jcj.breedclient2.https.MyHttps;
import com.android.jcj.breedclient2.pay.PayParams;
import com.android.jcj.breedclient2.utils.StringUtil;
import com.android.jcj.breedclient2.utils.UIHelper;
import com.bigkoo.pickerview.OptionsPopupWindow;
import com.entitys.AreaEntitys;
import com.entitys.BankEntity;
import com.views.TipsViews;
import com.views.TitleView;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收款绑卡
 */

public class BindPayActivity extends BaseActivity {
    private TitleView titleView;

    /**
     * Shows the banks passed in, and its position indexes bankList directly.
     */
    private Spinner spBank;
    private TextView tvBankCity;
    /**
     * Also shows the countdown while MyTimer runs.
     */
    private TextView tvSendAuth;
    private TextView tvConfirm;
    private EditText etAuth;
    private EditText etPhone;
    private EditText etBankNum;


    private TipsViews tipsViews;
    private SpAdapter adapter;          //银行
    private OptionsPopupWindow pwOptions;
    /**
     * One timer instance is reused: each successful code request restarts it, and onDestroy
     * cancels it.
     */
    private MyTimer timer;
    /**
     * Holds the selected bank's value field, not its id or name, and stays empty until the spinner
     * reports a selection.
     */
    private String bank_id="";
    /**
     * Province id and city id from the picker. Both stay empty until a choice is made, and only
     * card_prov is checked before either request.
     */
    private String card_prov="";
    private String card_area="";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_pay);

        // The list is the ArrayList<BankEntity> that the card list screen puts under "data". That
        // screen only starts this one when the list is non-empty.
        bankList= (ArrayList<BankEntity>) getIntent().getSerializableExtra("data");
        // The adapter keeps the same list object, so spinner positions and bankList indexes always
        // match.
        adapter=new SpAdapter(bankList,this);

        // A single picker is created here and refilled with setPicker each time it opens.
        pwOptions=new OptionsPopupWindow(this);

        titleView = (TitleView) findViewById(R.id.titleLayout);
        titleView.setLeftImageViewImage(R.mipmap.icon_back);
        titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tipsViews=(TipsViews) findViewById(R.id.tipsView);
        spBank= (Spinner) findViewById(R.id.tv_bank);
        tvBankCity=(TextView)findViewById(R.id.tv_bank_city);
        tvSendAuth=(TextView)findViewById(R.id.tv_send_auth);
        tvConfirm=(TextView)findViewById(R.id.tv_confirm);
        etAuth=(EditText)findViewById(R.id.et_auth);
        etPhone=(EditText)findViewById(R.id.et_phone);
        etBankNum=(EditText)findViewById(R.id.et_bank_number);

        tvSendAuth.setOnClickListener(new OnClickListen());
        tvConfirm.setOnClickListener(new OnClickListen());
        tvBankCity.setOnClickListener(new OnClickListen());

        // Counts 60000 ms down in 1000 ms steps, so the send button changes label about once a
        // second.
        timer=new MyTimer(totalTime,1000);

        // The province and city lists fill in asynchronously. Until the request succeeds, the city
        // picker has empty lists and does not open.
        getCityData();

        spBank.setAdapter(adapter);
        spBank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i is the same index into bankList that SpAdapter rendered for this row.
                bank_id=bankList.get(i).getValue();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                bank_id=bankList.get(0).getValue();
            }
        });

        // Undoes the dimming applied when the picker opens, whichever way the window is closed.
        pwOptions.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });

        pwOptions.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3) {
                //返回的分别是三个级别的选中位置
                String text = provinceArrayList.get(options1).getName() +
                        shiArrayList.get(options1).get(options2).getName();

                // Province and city names are joined with no separator, so "A" and "B" show as
                // "AB".
                tvBankCity.setText(text);
                // options1 picks the province and options2 a city within it. The third level is
                // ignored because no third list is given to the picker.
                card_prov=provinceArrayList.get(options1).getId();
                card_area=shiArrayList.get(options1).get(options2).getId();

            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onTick from writing to the button after the screen is gone.
        if(timer!=null){
            timer.cancel();
            timer=null;
        }
    }

    /**
     * Sets the alpha of the whole window: 0.4 while the picker is shown, and 1 once it closes.
     */
    private void backgroundAlpha(float bgAlpha)
    {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);

    }


     /**
      * Filled from the Intent in onCreate, read by the spinner listener, and shared with
      * SpAdapter.
      */
     ArrayList<BankEntity> bankList;
        //银行列表
        private  class SpAdapter extends BaseAdapter{
            ArrayList<BankEntity> bankList;
            LayoutInflater mInflater;
            public SpAdapter(ArrayList<BankEntity> bankList,Context context){
                this.bankList = bankList;
                mInflater=LayoutInflater.from(context);
            }

            @Override
            public int getCount() {
                return bankList.size();
            }

            @Override
            public Object getItem(int i) {
                return bankList.get(i);
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                TextView textView;
                // Reuses convert views: the row's TextView is kept as its tag, so recycled rows
                // skip findViewById.
                if(view==null){
                    view=mInflater.inflate(R.layout.view_spinner_item,null);
                    textView = (TextView) view.findViewById(R.id.tv_name);
                    view.setTag(textView);
                }else{
                    textView= (TextView) view.getTag();
                }
                textView.setText(bankList.get(i).getName());
                return view;
            }
        }

        /**
         * Countdown length in milliseconds, which is 60 seconds.
         */
        private long totalTime=1000*60;
        /**
         * True from a successful code request until MyTimer finishes. While it is true, a send
         * click still validates the fields but sends nothing.
         */
        private boolean isCountDown=false;
        private String authCode="";


        /**
         * Set by a successful code request and sent with the bind. It stays empty if no code
         * request has succeeded on this screen.
         */
        private String order_id = "";
        private class OnClickListen implements View.OnClickListener{

            @Override
            public void onClick(View view) {
                switch (view.getId()){
                    //选择银行城市
                    case R.id.tv_bank_city:
                        // The picker is rebuilt from the current lists on every open, so data that
                        // arrives late is still picked up. Each open also resets the selection to
                        // the first province and city. With no area data it does not open.
                        if (provinceArrayList.isEmpty()) {
                            break;
                        }
                        // Province index i in provinceArrayList pairs with city list i in
                        // shiArrayList, so the picker depends on both lists having the same order
                        // and length.
                        pwOptions.setPicker(provinceArrayList, shiArrayList, null, true);
                        pwOptions.setSelectOptions(0, 0,0);
                        backgroundAlpha(0.4f);
                        pwOptions.showAtLocation(tvBankCity, Gravity.BOTTOM, 0, 0);
                        break;



                    case R.id.tv_send_auth:

                        // The checks run in order (bank number, province, phone), and the first
                        // one that fails shows its toast and returns.
                        final String bankNum = etBankNum.getText().toString();
                        final String phone = etPhone.getText().toString();

                        if (StringUtil.isEmpty(bankNum)) {
                            UIHelper.showToastAsCenter(BindPayActivity.this, "请填写银行卡号");
                            return;
                        }

                        if (StringUtil.isEmpty(card_prov)) {
                            UIHelper.showToastAsCenter(BindPayActivity.this, "请选择开户行所在地");
                            return;
                        }

                        if (StringUtil.isEmpty(phone)) {
                            UIHelper.showToastAsCenter(BindPayActivity.this, "请填写手机号");
                            return;
                        }

                        // 发送短信验证码
                        if (!isCountDown) {
                            // Sends the current field values. The order_id for the later bind
                            // comes back through the callback.
                            getAuthCode(bankNum, bank_id, card_prov, card_area, phone);
                        }

                        break;

                    case R.id.tv_confirm:
                        final String confirmBankNum = etBankNum.getText().toString();
                        final String confirmPhone = etPhone.getText().toString();
                        final String auth = etAuth.getText().toString();

                        if (StringUtil.isEmpty(confirmBankNum)) {
                            UIHelper.showToastAsCenter(BindPayActivity.this, "请填写银行卡号");
                            return;
                        }

                        if (StringUtil.isEmpty(card_prov)) {
                            UIHelper.showToastAsCenter(BindPayActivity.this, "请选择开户行所在地");
                            return;
                        }

                        if (StringUtil.isEmpty(confirmPhone)) {
                            UIHelper.showToastAsCenter(BindPayActivity.this, "请填写手机号");
                            return;
                        }

                        if (StringUtil.isEmpty(auth)) {
                            UIHelper.showToastAsCenter(BindPayActivity.this, "请填写验证码");
                            return;
                        }

                        // The typed values are captured now. bank_id, card_prov, card_area and
                        // order_id are fields, so they are read only when the dialog button is
                        // pressed.
                        AlertView alertView= new AlertView("确定绑定该银行卡?", null, "取消",
                                new String[]{"确定"},null,BindPayActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                            @Override
                            public void onItemClick(Object o, int position) {
                                   // Only position 0 starts the bind, and any other position does
                                   // nothing here.
                                   if(position==0){   // 确定
                                       sendData(confirmBankNum, bank_id, card_prov, card_area, confirmPhone, auth, order_id);
                                   }
                            }
                        });
                        alertView.setCancelable(true).show();
                        break;
                }
            }
        }

    // 绑定
    private void sendData(String bankNum, String bank_id, String card_prov, String card_area, String phone, String auth, String order_id) {
        // The bind request carries the same card fields as the code request, plus sms_code and
        // order_id.
        Map<String, String> map = new HashMap<>();
        map.put("user_id", MyApplication.USER_ID);
        map.put("card_no", bankNum);
        map.put("bank_id", bank_id);
        map.put("card_prov", card_prov);
        map.put("card_area", card_area);
        map.put("card_mobile", phone);
        map.put("sms_code", auth);
        map.put("order_id", order_id);

        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().bk_personal_user(map);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object data, String msg) {

                JSONObject object = null;
                try {
                    // optString returns an empty string for any missing key, so a partial response
                    // still opens the page, with blank values. A body that is not a JSON object is
                    // only logged.
                    object = new JSONObject(data.toString());
                    String url = object.optString("url");
                    String sign = object.optString("sign");
                    String version = object.optString("version");
                    String merCustId = object.optString("merCustId");
                    String cmdId = object.optString("cmdId");

                    PayParams params = new PayParams();
                    params.setSignParams(sign);
                    params.setVersion(version);
                    params.setUrl(url);
                    params.setMerCustId(merCustId);
                    params.setCmdId(cmdId);

                    // This screen stays in the back stack beneath the payment page.
                    Intent intent = new Intent(BindPayActivity.this, PayWebActivity.class);
                    intent.putExtra("data", params);
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();

                }



            }

            @Override
            public void Failure(Object data, String msg) {
                // Both failure and network error only show the message. order_id, the code field
                // and the countdown are left as they are.
                UIHelper.showToastAsCenter(BindPayActivity.this, msg);
            }

            @Override
            public void Error(String msg) {
                UIHelper.showToastAsCenter(BindPayActivity.this, msg);
            }
        }, MyApplication.getLoadingContent(this), true);
    }

    /**
     * Filled by getCityData, and province i matches city list i in shiArrayList.
     */
    ArrayList<AreaEntitys> provinceArrayList = new ArrayList<>();
    ArrayList<ArrayList<AreaEntitys>> shiArrayList = new ArrayList<>();
        //省市数据
        private void getCityData() {
            Observable<Object> observable = MyHttps.getInstance().getRetrofitService().kh_area_list();
            MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
                @Override
                public void Success(Object data, String msg) {
                   // The success tip is set before parsing, so a malformed body keeps the success
                   // state with empty lists, and the picker then refuses to open.
                   tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_SUCCESS);
                   try {
                       // The expected shape is an array of provinces, each with name, id and a
                       // "pq" array of cities that have name and id.
                       JSONArray array = new JSONArray(data.toString());
                       JSONObject object = null;
                       for(int i = 0;i < array.length(); i ++){
                           object = array.getJSONObject(i);
                           AreaEntitys areaEntitys = new AreaEntitys();
                           areaEntitys.setName(object.optString("name"));
                           areaEntitys.setId(object.optString("id"));
                           ArrayList<AreaEntitys> shiList = new ArrayList<>();
                           // getJSONArray throws when "pq" is missing or not an array, which ends
                           // the whole parse. Provinces already added stay in the lists.
                           JSONArray shiArray = object.getJSONArray("pq");
                           for(int j = 0;j < shiArray.length(); j ++){
                               JSONObject shiObject = shiArray.getJSONObject(j);
                               AreaEntitys shi = new AreaEntitys();
                               shi.setName(shiObject.optString("name"));
                               shi.setId(shiObject.optString("id"));
                               shiList.add(shi);
                           }

                           // Both adds happen only after a province's cities have parsed, so the
                           // two lists keep equal length even when a later entry fails.
                           provinceArrayList.add(areaEntitys);
                           shiArrayList.add(shiList);
                       }
                   } catch (JSONException e) {
                       e.printStackTrace();
                   }

                }

                @Override
                public void Failure(Object data, String msg) {
                    tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_NODATA, msg);
                }

                @Override
                public void Error(String msg) {
                    tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_NONETWORK, msg);
                }
            }, MyApplication.getLoadingContent(this), true);
        }

        //获取快捷短信验证码
       private void getAuthCode(String bankNum, String bank_id, String card_prov, String card_area, String phone){
            Map<String, String> map = new HashMap<>();
            map.put("user_id" , MyApplication.USER_ID);
            map.put("card_no", bankNum);
            map.put("bank_id", bank_id);
            map.put("card_prov", card_prov);
            map.put("card_area", card_area);
            map.put("card_mobile", phone);

           // Success stores order_id and starts the countdown. Failure and error only show a
           // toast, so the user can tap send again.
           Observable<Object> observable = MyHttps.getInstance().getRetrofitService().kjdx_personal_user(map);
           MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
               @Override
               public void Success(Object data, String msg) {

                   try {
                       JSONObject object = new JSONObject(data.toString());
                        // An absent order_id becomes an empty string, yet the countdown still
                        // starts.
                        order_id = object.optString("order_id");
                        isCountDown=true;
                        timer.start();

                   } catch (JSONException e) {
                       e.printStackTrace();
                   }

               }

               @Override
               public void Failure(Object data, String msg) {
                   UIHelper.showToastAsCenter(BindPayActivity.this, msg);
               }

               @Override
               public void Error(String msg) {
                   UIHelper.showToastAsCenter(BindPayActivity.this, msg);
               }
           }, MyApplication.getLoadingContent(this), true);
        }

        /**
         * Created on the main thread in onCreate, so its onTick and onFinish callbacks run there
         * and can change views directly.
         */
        private class MyTimer extends CountDownTimer {

            /**
             * @param millisInFuture    The number of millis in the future from the call to {@link #start()}
             *                          until the countdown is done and {@link #onFinish()} is called.
             * @param countDownInterval The interval along the way to receive
             *                          {@link #onTick(long)} callbacks.
             */
            public MyTimer(long millisInFuture, long countDownInterval) {
                super(millisInFuture, countDownInterval);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the remainder, so 45300 ms left shows as "45s".
                tvSendAuth.setText(millisUntilFinished/1000+"s");
            }

            @Override
            public void onFinish() {
                // Restores the button label and clears isCountDown, so the next send click can
                // request a new code.
                tvSendAuth.setText("发送");
                isCountDown=false;
            }
        }
}
