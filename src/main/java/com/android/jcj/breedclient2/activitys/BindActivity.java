/*
 * Lets the user bind a bank card by loading a province/city list, then the bank list, and then
 * submitting the card number with the chosen bank and area. onCreate wires the views and starts a
 * chain: getCityData parses the areas and on success calls getBankData, which fills the bank
 * spinner. The province and city lists feed the OptionsPopupWindow picker, whose selection sets
 * card_prov and card_area; the spinner sets bank_id. Confirm checks the card number and area, asks
 * for confirmation and then calls sendData, which returns RESULT_OK and closes on success.
 */
package com.android.jcj.breedclient2.activitys;

import android.content.Context;
import android.os.Bundle;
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

public class BindActivity extends BaseActivity {
    /**
     * Provinces in server order; index i here matches index i of shiArrayList.
     */
    ArrayList<AreaEntitys> provinceArrayList = new ArrayList<AreaEntitys>();
    /**
     * shiArrayList.get(i) holds the cities of provinceArrayList.get(i). Both lists grow in the
     * same loop pass of getCityData, so they always have the same length.
     */
    ArrayList<ArrayList<AreaEntitys>> shiArrayList = new ArrayList<ArrayList<AreaEntitys>>();
    /**
     * Banks for the spinner; SpAdapter reads this same list object, so the spinner shows exactly
     * these entries in this order.
     */
    ArrayList<BankEntity> bankList = new ArrayList<BankEntity>();
    private OptionsPopupWindow pwOptions;
    private TitleView titleView;
    private TipsViews tipsViews;
    private Spinner spBank;
    private TextView tvBankCity, tvConfirm;
    private EditText etBankNum;
    private SpAdapter adapter;
    /**
     * Values sent by sendData; they stay empty until the spinner or picker reports a selection.
     * Confirm only checks card_prov, which the picker sets together with card_area.
     */
    private String bank_id = "";
    private String card_prov = "";
    private String card_area = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind);
        // Created before the listeners below are attached to it.
        pwOptions = new OptionsPopupWindow(this);
        titleView = findViewById(R.id.titleLayout);
        titleView.setLeftImageViewImage(R.mipmap.icon_back);
        titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tipsViews = findViewById(R.id.tipsView);
        spBank = findViewById(R.id.tv_bank);
        tvBankCity = findViewById(R.id.tv_bank_city);
        tvConfirm = findViewById(R.id.tv_confirm);
        etBankNum = findViewById(R.id.et_bank_number);
        tvConfirm.setOnClickListener(new OnClickListen());
        tvBankCity.setOnClickListener(new OnClickListen());
        spBank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes bankList because SpAdapter shows that same list in order; the
                // bank's value, not its id, is what gets sent.
                bank_id = bankList.get(i).getValue();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Falls back to the first bank when the spinner reports no selection.
                bank_id = bankList.get(0).getValue();
            }
        });
        pwOptions.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Undoes the 0.4 dimming applied when the picker opens, however the popup is
                // closed.
                backgroundAlpha(1.0f);
            }
        });
        pwOptions.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                //返回的分别是三个级别的选中位置
                String tx = provinceArrayList.get(options1).getName() + shiArrayList.get(options1).get(option2).getName();
                // tx joins province and city names with no separator; for options1 = 2 and option2
                // = 1 it is the name of province 2 followed by the name of the second city in
                // shiArrayList.get(2). options3 is ignored because the picker has no third level.
                tvBankCity.setText(tx);
                // Ids rather than names are kept, since these go into the request.
                card_prov = provinceArrayList.get(options1).getId();
                card_area = shiArrayList.get(options1).get(option2).getId();
            }
        });
        // Starts the load chain; the bank list is requested only after the area list parses.
        getCityData();
    }

    /**
     * 设置添加屏幕的背景透明度
     */
    private void backgroundAlpha(float bgAlpha) {
        // The attributes are read, changed and written back; setAttributes is needed for the new
        // alpha to take effect.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    /**
     * The parameters shadow the fields of the same names; the dialog callback passes the field
     * values current when its button is pressed.
     */
    private void sendData(String card_no, String bank_id, String card_prov, String card_area) {
        Map<String, String> map = new HashMap<>();
        map.put("user_id", MyApplication.USER_ID);
        map.put("card_no", card_no);
        map.put("bank_id", bank_id);
        map.put("card_prov", card_prov);
        map.put("card_area", card_area);
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().bkqx_personal_user(map);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object data, String message) {
                try {
                    // The success payload is parsed as JSON only to show resp_desc; optString
                    // gives an empty string if that key is absent.
                    JSONObject object = new JSONObject(data.toString());
                    String msg = object.optString("resp_desc");
                    UIHelper.showToastAsCenter(BindActivity.this, msg);
                    // RESULT_OK lets BindListActivity, which started this screen with request code
                    // 1001, reload its card list. If parsing throws, neither the result nor finish
                    // happens and the screen stays open.
                    setResult(RESULT_OK);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void Failure(Object data, String message) {
                try {
                    // The failure payload is also read for resp_desc; a payload that is not JSON
                    // only prints the stack trace and shows no toast.
                    JSONObject object = new JSONObject(data.toString());
                    String msg = object.optString("resp_desc");
                    UIHelper.showToastAsCenter(BindActivity.this, msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void Error(String str) {
                UIHelper.showToastAsCenter(BindActivity.this, str);
            }
        }, MyApplication.getLoadingContent(this), true);
    }

    /**
     * 请求省市联动数据
     */
    private void getCityData() {
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().kh_area_list();
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object data, String message) {
                // Set before parsing; a parse error below switches the tips view to the no-data
                // state.
                tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_SUCCESS);
                try {
                    JSONArray array = new JSONArray(data.toString());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        AreaEntitys province = new AreaEntitys();
                        province.setName(object.optString("name"));
                        province.setId(object.optString("id"));
                        ArrayList<AreaEntitys> shiList = new ArrayList<AreaEntitys>();
                        // getJSONArray throws when a province has no pq array, ending the whole
                        // parse. Each province is added only after its cities parse, so entries
                        // added before the failure stay aligned across both lists.
                        JSONArray shiArray = object.getJSONArray("pq");
                        for (int j = 0; j < shiArray.length(); j++) {
                            JSONObject jsonObject = shiArray.getJSONObject(j);
                            AreaEntitys areaEntitys = new AreaEntitys();
                            areaEntitys.setName(jsonObject.optString("name"));
                            areaEntitys.setId(jsonObject.optString("id"));
                            shiList.add(areaEntitys);
                        }
                        provinceArrayList.add(province);
                        shiArrayList.add(shiList);
                    }
                    // Chained here so the bank list loads only after the area data is ready; if
                    // the area parse fails the spinner is never filled.
                    getBankData();
                } catch (JSONException e) {
                    e.printStackTrace();
                    tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_NODATA);
                }
            }

            @Override
            public void Failure(Object data, String message) {
                // Failure shows the server message in the no-data state; Error below shows the
                // network state instead.
                tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_NODATA, message);
            }

            @Override
            public void Error(String str) {
                tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_NONETWORK, str);
            }
        }, MyApplication.getLoadingContent(this), true);
    }

    /**
     * 请求银行卡数据
     */
    private void getBankData() {
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().kj_pay_List();
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object data, String message) {
                tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_SUCCESS);
                try {
                    JSONArray array = new JSONArray(data.toString());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        BankEntity bankEntity = new BankEntity();
                        bankEntity.setId(object.optString("id"));
                        // label is what the spinner displays; value becomes bank_id on selection.
                        String name = object.optString("label");
                        String value = object.optString("value");
                        bankEntity.setName(name);
                        bankEntity.setValue(value);
                        bankList.add(bankEntity);
                    }
                    // The adapter is set once, after the whole list is parsed.
                    adapter = new SpAdapter(bankList, BindActivity.this);
                    spBank.setAdapter(adapter);
                } catch (JSONException e) {
                    // A parse error here leaves the tips view in its success state and the spinner
                    // without an adapter.
                    e.printStackTrace();
                }
            }

            @Override
            public void Failure(Object data, String message) {
                tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_NODATA, message);
            }

            @Override
            public void Error(String str) {
                tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_NONETWORK, str);
            }
        }, MyApplication.getLoadingContent(this), true);
    }

    /**
     * Spinner adapter over the activity's bankList; each row shows the bank's label.
     */
    private class SpAdapter extends BaseAdapter {

        ArrayList<BankEntity> bankList;
        LayoutInflater mInflater;

        public SpAdapter(ArrayList<BankEntity> bankList, Context mContext) {
            this.bankList = bankList;
            mInflater = LayoutInflater.from(mContext);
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
            // Every row reports id 0; the selection listener works by position instead.
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            TextView textView = null;
            // A row is inflated only when none is recycled; its TextView is kept in the tag so
            // recycled rows skip findViewById.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.view_spinner_item, null);
                textView = convertView.findViewById(R.id.tv_name);
                convertView.setTag(textView);
            } else {
                textView = (TextView) convertView.getTag();
            }
            textView.setText(bankList.get(i).getName());
            return convertView;
        }
    }

    /**
     * One listener class serves both the confirm button and the area field, switching on the
     * clicked view's id.
     */
    private class OnClickListen implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_confirm: {
                    // final so the dialog callback below can read it.
                    final String bankNum = etBankNum.getText().toString();
                    if (StringUtil.isEmpty(bankNum)) {
                        UIHelper.showToastAsCenter(BindActivity.this, "请填写银行卡号");
                        return;
                    }

                    // card_prov becomes non-empty only through a picker selection, which also sets
                    // card_area; bank_id is not checked here.
                    if (StringUtil.isEmpty(card_prov)) {
                        UIHelper.showToastAsCenter(BindActivity.this, "请选择开户行所在地");
                        return;
                    }

                    // The dialog has 取消 as its cancel button and one 确定 button; the callback
                    // treats position 0 as 确定.
                    AlertView alertView = new AlertView("确定绑定该银行卡?", null, "取消", new String[]{"确定"}, null, BindActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int position) {
                            if (position == 0) {//确定
                                sendData(bankNum, bank_id, card_prov, card_area);
                            }
                        }
                    });
                    alertView.setCancelable(true).show();
                }
                break;
                case R.id.tv_bank_city: {
                    // The picker is rebuilt on every open. If the area request has not finished
                    // or failed, the lists are empty and the picker does not open.
                    if (provinceArrayList.isEmpty()) {
                        break;
                    }
                    // The null third list and true give a two-level linked picker in which the
                    // city column follows the chosen province; setSelectOptions then resets the
                    // wheels to the first province and city on every open.
                    pwOptions.setPicker(provinceArrayList, shiArrayList, null, true);
                    pwOptions.setSelectOptions(0, 0, 0);
                    //弹出选择器
                    backgroundAlpha(0.4f);
                    // Shown at the bottom of the window; tvBankCity only serves as the parent view
                    // for the popup.
                    pwOptions.showAtLocation(tvBankCity, Gravity.BOTTOM, 0, 0);
                }
                break;
            }
        }
    }
}
