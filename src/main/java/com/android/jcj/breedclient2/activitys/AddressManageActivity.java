/*
 * Lets the user add a new address (flag true) or edit the one passed as "data" (flag false), then
 * submits it and returns the saved AddressEntity with RESULT_OK. getData loads the region tree
 * once into four index-aligned nested lists (province, city, district, area) and only then makes
 * the two pickers clickable. The address picker fills provinceInt, shiInt and quInt, which the
 * area picker needs to find its list, and it resets the area so a new one must be chosen. The save
 * button checks that every field is filled and an area is picked before sendData posts the form.
 */
package com.android.jcj.breedclient2.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.base.BaseActivity;
import com.android.jcj.breedclient2.https.BaseObserver;
import com.android.jcj.breedclient2.https.MyHttps;
import com.android.jcj.breedclient2.utils.StringUtil;
import com.android.jcj.breedclient2.utils.UIHelper;
import com.bigkoo.pickerview.OptionsPopupWindow;
import com.entitys.AddressEntity;
import com.entitys.AreaEntitys;
import com.views.TitleView;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressManageActivity extends BaseActivity {

    private TitleView titleView;
    private EditText etName, etTel, etContent;
    private TextView tvAddress, tvPianQu;
    private OptionsPopupWindow pwOptions, pwPianQuOptions;
    /**
     * Read from the "flag" extra in onCreate, defaulting to true; false also fills the form from
     * the "data" extra.
     */
    private boolean isAdd = false;//true 添加，false 编辑

    /**
     * 位置
     */
    private int provinceInt = -1;
    /**
     * Together with provinceInt, these are the selected indices into the nested lists below; -1
     * means nothing is chosen yet, which keeps the area picker from opening. In edit mode getData
     * sets them from the matched IDs.
     */
    private int shiInt = -1;
    private int quInt = -1;
    private int pianQuInt = -1;
    /**
     * Index-aligned: province j has its cities at shiArrayList[j], city i's districts at
     * quArrayList[j][i], and district k's areas at pianQuArrayList[j][i][k]. getData appends to
     * them and never clears them.
     */
    ArrayList<AreaEntitys> provinceArrayList = new ArrayList<AreaEntitys>();
    ArrayList<ArrayList<AreaEntitys>> shiArrayList = new ArrayList<ArrayList<AreaEntitys>>();
    ArrayList<ArrayList<ArrayList<AreaEntitys>>> quArrayList = new ArrayList<ArrayList<ArrayList<AreaEntitys>>>();
    ArrayList<ArrayList<ArrayList<ArrayList<AreaEntitys>>>> pianQuArrayList = new ArrayList<ArrayList<ArrayList<ArrayList<AreaEntitys>>>>();
    /**
     * Sent as areaId on save; set by the area picker or, in edit mode, from the passed entity, and
     * set to null whenever a new address is picked.
     */
    private String pianQuID = "";//片区ID
    private String provinceID = "";//省ID
    private String shiID = "";//市ID
    private String quID = "";//区ID
    private String addressID = "";//地址ID

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_manage);
        pwOptions = new OptionsPopupWindow(this);
        pwPianQuOptions = new OptionsPopupWindow(this);

        // The region request starts before the extras are read; the ID matching in its Success
        // compares against provinceID and pianQuID, so it only locates the edited address if those
        // fields are set by the time the response is handled.
        getData();

        Intent intent = getIntent();
        isAdd = intent.getBooleanExtra("flag", true);

        titleView = (TitleView) findViewById(R.id.titleLayout);

        etContent = (EditText) findViewById(R.id.et_detail_addr);
        etName = (EditText) findViewById(R.id.et_name);
        etTel = (EditText) findViewById(R.id.et_tel);
        tvAddress = (TextView) findViewById(R.id.tv_addr);
        tvPianQu = (TextView) findViewById(R.id.tv_addr_pianqu);

        tvAddress.setOnClickListener(new OnClickListen());
        tvPianQu.setOnClickListener(new OnClickListen());
        // setOnClickListener makes a view clickable, so these calls must come after it; getData
        // re-enables both once the region lists are built, so neither picker opens on empty lists.
        tvAddress.setClickable(false);
        tvPianQu.setClickable(false);

        if (isAdd) {
            titleView.setTitleName("添加新地址");
        } else {
            titleView.setTitleName("编辑地址");
            // The "data" extra supplies the text fields plus the province and area IDs that
            // getData uses to find the address in the region lists.
            AddressEntity detail = (AddressEntity) intent.getSerializableExtra("data");
            tvAddress.setText(detail.getAddr());
            etContent.setText(detail.getAddrDetail());
            etTel.setText(detail.getIphone());
            etName.setText(detail.getRecipients());
            tvPianQu.setText(detail.getArea());
            addressID = detail.getId();
            provinceID = detail.getProvinceID();
            pianQuID = detail.getPianQuID();
        }

        titleView.setLeftImageViewImage(R.mipmap.icon_back);
        titleView.setRightTextViewName("保存");

        titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView.setRightRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String recipients = etName.getText().toString();
                String iphone = etTel.getText().toString();
                String addressDetail = etContent.getText().toString();
                String area = tvPianQu.getText().toString();
                if (StringUtil.isEmpty(recipients)) {
                    UIHelper.showToastAsCenter(AddressManageActivity.this, "请完善信息");
                    return;
                }
                if (StringUtil.isEmpty(iphone)) {
                    UIHelper.showToastAsCenter(AddressManageActivity.this, "请完善信息");
                    return;
                }
                if (StringUtil.isEmpty(addressDetail)) {
                    UIHelper.showToastAsCenter(AddressManageActivity.this, "请完善信息");
                    return;
                }
                // tvPianQu reads "请选择" after a new address is picked, so this check forces an area
                // to be chosen again before pianQuID can be sent.
                if (area.equals("请选择") || StringUtil.isEmpty(area)) {
                    UIHelper.showToastAsCenter(AddressManageActivity.this, "请完善信息");
                    return;
                }
                // The server gets pianQuID as the area; the two display strings only go into the
                // returned entity.
                sendData(pianQuID, iphone, recipients, addressDetail, addressID, tvAddress.getText().toString(), tvPianQu.getText().toString());
            }
        });
    }

    private class OnClickListen implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // 地址选择
                case R.id.tv_addr:
                    // setSelectOptions(0, 0, 0) opens each level at its first option rather than
                    // at the current choice.
                    pwOptions.setPicker(provinceArrayList, shiArrayList, quArrayList, true);
                    pwOptions.setSelectOptions(0, 0, 0);
                    pwOptions.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int provinceIndex, int shiIndex, int quIndex) {
                            // The three names are joined without separators, and the indices are
                            // kept so the area picker can find the matching district.
                            String address = provinceArrayList.get(provinceIndex).getName() +
                                    shiArrayList.get(provinceIndex).get(shiIndex).getName() +
                                    quArrayList.get(provinceIndex).get(shiIndex).get(quIndex).getName();
                            tvAddress.setText(address);
                            provinceInt = provinceIndex;
                            shiInt = shiIndex;
                            quInt = quIndex;

                            // Any earlier area belonged to the old district, so it is cleared, and
                            // the save check rejects "请选择" until a new area is chosen.
                            tvPianQu.setText("请选择");
                            pianQuID = null;
                        }
                    });
                    // The window is dimmed while the popup shows and restored in onDismiss.
                    backgroundAlpha(0.4f);
                    pwOptions.showAtLocation(tvAddress, Gravity.BOTTOM, 0, 0);
                    pwOptions.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            backgroundAlpha(1.0f);
                        }
                    });
                    break;
                // 片区选择
                case R.id.tv_addr_pianqu:
                    // No address has been picked and none matched in edit mode, so there is no
                    // area list to show yet.
                    if (provinceInt == -1 || shiInt == -1 || quInt == -1) {
                        return;
                    }
                    // The areas of the chosen district; e.g. provinceInt 1, shiInt 0, quInt 2
                    // selects the third district of the first city of the second province.
                    final ArrayList<AreaEntitys> data = pianQuArrayList.get(provinceInt).get(shiInt).get(quInt);

                    pwPianQuOptions.setPicker(data, true);
                    pwPianQuOptions.setSelectOptions(0, 0, 0);
                    pwPianQuOptions.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int i, int i1, int i2) {
                            //返回的分别是三个级别的选中位置
                            String str = data.get(i).getName();
                            tvPianQu.setText(str);

                            // Only i matters because the picker was given a single list; the
                            // area's id becomes the areaId sent on save.
                            pianQuID = data.get(i).getId();
                            pianQuInt = i;
                        }
                    });
                    backgroundAlpha(0.4f);
                    pwPianQuOptions.showAtLocation(tvPianQu, Gravity.BOTTOM, 0, 0);
                    pwPianQuOptions.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            backgroundAlpha(1.0f);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * 设置添加屏幕的背景透明度
     */
    private void backgroundAlpha(float bgAlpha) {
        // Changes the alpha of the whole activity window: 0.4 while a picker is open, 1.0 after it
        // closes.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    private void getData() {
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().selAreaList(MyApplication.USER_ID);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object responseObject, String message) {
                try {
                    // The response must be a JSON array of provinces, each with a "shi" array of
                    // cities, each city with a "qu" array of districts, and each district with a
                    // "pq" array of areas; getJSONArray throws when one of these is missing.
                    JSONArray jsonArray = new JSONArray(responseObject.toString());
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject provinceObject = jsonArray.getJSONObject(j);
                        AreaEntitys province = new AreaEntitys();
                        province.setName(provinceObject.optString("name"));
                        province.setId(provinceObject.optString("id"));
                        JSONArray shi = provinceObject.getJSONArray("shi");

                        if (province.getId().equals(provinceID)) {
                            provinceID = province.getId();
                            provinceInt = j;
                        }

                        ArrayList<AreaEntitys> shiList = new ArrayList<AreaEntitys>();
                        ArrayList<ArrayList<AreaEntitys>> quList = new ArrayList<ArrayList<AreaEntitys>>();
                        ArrayList<ArrayList<ArrayList<AreaEntitys>>> pq = new ArrayList<>();
                        for (int i = 0; i < shi.length(); i++) {
                            JSONObject jsonObject = shi.getJSONObject(i);
                            AreaEntitys areaEntitys = new AreaEntitys();
                            areaEntitys.setName(jsonObject.optString("name"));
                            areaEntitys.setId(jsonObject.optString("id"));
                            shiList.add(areaEntitys);

                            if (areaEntitys.getId().equals(shiID)) {
                                shiID = areaEntitys.getId();
                                shiInt = i;
                            }

                            JSONArray qu = jsonObject.getJSONArray("qu");
                            ArrayList<AreaEntitys> shiQuList = new ArrayList<AreaEntitys>();
                            ArrayList<ArrayList<AreaEntitys>> pianQu = new ArrayList<ArrayList<AreaEntitys>>();
                            for (int k = 0; k < qu.length(); k++) {
                                JSONObject jobQu = qu.getJSONObject(k);
                                AreaEntitys areaQu = new AreaEntitys();
                                areaQu.setName(jobQu.optString("name"));
                                areaQu.setId(jobQu.optString("id"));
                                shiQuList.add(areaQu);

                                if (areaQu.getId().equals(quID)) {
                                    quID = areaQu.getId();
                                    quInt = k;
                                }

                                JSONArray areaPianqu = jobQu.getJSONArray("pq");
                                ArrayList<AreaEntitys> pianquList = new ArrayList<AreaEntitys>();
                                for (int h = 0; h < areaPianqu.length(); h++) {
                                    JSONObject jobPianqu = areaPianqu.getJSONObject(h);
                                    AreaEntitys pianqu = new AreaEntitys();
                                    pianqu.setName(jobPianqu.optString("name"));
                                    pianqu.setId(jobPianqu.optString("id"));
                                    pianquList.add(pianqu);

                                    // Matching the stored area ID also fixes the city and district
                                    // indices, so the area picker can open on the edited address
                                    // without the address picker being used; e.g. a match at i 2,
                                    // k 0, h 3 sets shiInt 2, quInt 0, pianQuInt 3.
                                    if (pianqu.getId().equals(pianQuID)) {
                                        pianQuID = pianqu.getId();
                                        pianQuInt = h;
                                        shiInt = i;
                                        quInt = k;
                                    }
                                }
                                pianQu.add(pianquList);
                            }
                            pq.add(pianQu);
                            quList.add(shiQuList);
                        }

                        // All four lists grow together, one entry per province, so index j means
                        // the same province in each.
                        provinceArrayList.add(province);
                        shiArrayList.add(shiList);
                        quArrayList.add(quList);
                        pianQuArrayList.add(pq);
                    }

                    // Reached only after the whole tree is parsed; a JSONException leaves both
                    // pickers unclickable, though provinces added before it stay in the lists.
                    tvAddress.setClickable(true);
                    tvPianQu.setClickable(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Failure and Error leave both pickers unclickable, and getData is not called again
            // while this screen is open.
            @Override
            public void Failure(Object responseObject, String message) {

            }

            @Override
            public void Error(String message) {
            }
        }, MyApplication.getLoadingContent(this), true);
    }


    // 创建地址
    private void sendData(String areaId, final String iphone, final String recipients, final String addr, final String addrId
            , final String address_str, final String area_str) {
        // Form fields for createAddress; addrId is "" in add mode and the edited address's id
        // otherwise.
        Map<String, String> map = new HashMap<>();
        map.put("userId", MyApplication.USER_ID); // 用户id
        map.put("areaId", areaId); // 片区id
        map.put("iphone", iphone); // 手机号码
        map.put("recipients", recipients); // 收件人
        map.put("addr", addr); // 详细地址
        map.put("addrId", addrId); // 地址id
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().createAddress(map);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object responseObject, String message) {
                try {
                    // The response is parsed as a JSON object whose "id" becomes the returned
                    // entity's id.
                    JSONObject jsonObject = new JSONObject(responseObject.toString());
                    String sId = jsonObject.optString("id");
                    // Built from the submitted values rather than from the server, without
                    // addrStatus or region IDs.
                    AddressEntity detail = new AddressEntity();
                    detail.setAddrDetail(addr);
                    detail.setId(sId);
                    detail.setIphone(iphone);
                    detail.setRecipients(recipients);
                    detail.setAddr(address_str);
                    detail.setArea(area_str);
                    Intent intent = new Intent();
                    intent.putExtra("data", detail);
                    // Hands the entity back as "data" to a caller that started this screen for a
                    // result, then closes the screen.
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void Failure(Object responseObject, String message) {
                // Failure and Error show the server message and keep the form open so the user can
                // try again.
                UIHelper.showToastAsCenter(AddressManageActivity.this, message);
            }

            @Override
            public void Error(String message) {
                UIHelper.showToastAsCenter(AddressManageActivity.this, message);
            }
        }, MyApplication.getLoadingContent(this), true);

    }

}
