/*
 * Lets the user add one product line to an order: it loads categories with their products, fills
 * two linked spinners, computes the line total and saves it. getListData parses the server list
 * into spinnerEntities and posts SUCCESS_MESSAGE to mHandler, which binds the category spinner.
 * Choosing a category swaps the product spinner's list, and choosing a product fills name, majorId
 * and unit. The save button checks those choices and the two number fields, then sendData posts
 * the line; on success, mHandler returns the saved OrderItem to the caller as the "data" result.
 * Network callbacks only fill data and send messages; all view work happens in mHandler.
 */
package com.android.jcj.breedclient2.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.base.BaseActivity;
import com.android.jcj.breedclient2.https.BaseObserver;
import com.android.jcj.breedclient2.https.MyHttps;
import com.android.jcj.breedclient2.utils.StringUtil;
import com.android.jcj.breedclient2.utils.UIHelper;
import com.entitys.OrderItem;
import com.entitys.SpinnerEntity;
import com.entitys.SpinnerItem;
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
 * 创建订单
 */
public class AddOrderActivity extends BaseActivity {

    private Spinner spName,spType;
    private EditText etSinglePrice,etWeight;
    private TextView etTotalPrice,tvUnit;
    private TipsViews tipsViews;
    private TitleView titleView;

    private MyAdapter adapter;
    private ItemAdapter itemAdapter;
    /**
     * Codes for mHandler messages. Each network callback sends one of them, with the server
     * message as obj.
     */
    private static final int SUCCESS_MESSAGE = 1;
    private static final int FAIL_MESSAGE = 2;
    private static final int ERROR_MESSAGE = 3;
    private static final int SUBMIT_MESSAGE = 4;
    private static final int TOAST_MESSAGE = 5;

    /**
     * Categories from getListData, each holding its own product list. mHandler binds this same
     * list to spType.
     */
    private ArrayList<SpinnerEntity> spinnerEntities = new ArrayList<>();
    /**
     * Products of the selected category. The list is replaced whenever spType changes, and
     * spName's listener reads it by position.
     */
    private ArrayList<SpinnerItem> itemList = new ArrayList<>();
    /**
     * Current selections and inputs. name and type stay null until the spinners report a
     * selection, which the save checks rely on. ordId comes from the launching intent.
     */
    private String name,type,weight,singlePrice,totalPrice,unit,ordId,cateId,majorId;
    /**
     * Filled from the save response and returned to the caller.
     */
    private OrderItem orderEntity = new OrderItem();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_order);

        // The order id arrives as the "data" extra and is sent unchanged as ordId.
        ordId = getIntent().getStringExtra("data");
        // The request starts before the views below are looked up. Its results reach the views
        // only through messages to mHandler.
        getListData();

        spName = findViewById(R.id.sp_name);
        spType = findViewById(R.id.sp_type);
        etSinglePrice = findViewById(R.id.et_singlePrice);
        etWeight = findViewById(R.id.et_weight);
        etTotalPrice = findViewById(R.id.et_totalPrice);
        tvUnit = findViewById(R.id.tv_weight_unit);

        tipsViews = findViewById(R.id.tipsView);
        // Tapping the tips view reloads the list, for example after a failure shown there.
        tipsViews.setTipsClickListener(new TipsViews.TipsOnClickListener() {
            @Override
            public void OnClick() {
                getListData();
            }
        });

        titleView = findViewById(R.id.titleLayout);
        titleView.setLeftImageViewImage(R.mipmap.icon_back);
        titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setRightTextViewName("保存");
        titleView.setRightRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The total field is read here but overwritten below with the computed value
                // before sending.
                singlePrice = etSinglePrice.getText().toString();
                totalPrice = etTotalPrice.getText().toString();
                weight = etWeight.getText().toString();

                // These checks stop the save until both spinners have set a selection and both
                // number fields hold numbers.
                if (StringUtil.isEmpty(name)){
                    UIHelper.showToastAsCenter(AddOrderActivity.this,"请完善信息");
                    return;
                }

                if (StringUtil.isEmpty(type)){
                    UIHelper.showToastAsCenter(AddOrderActivity.this,"请完善信息");
                    return;
                }

                if (StringUtil.isEmpty(singlePrice)){
                    UIHelper.showToastAsCenter(AddOrderActivity.this,"请完善信息");
                    return;
                }

                if (StringUtil.isEmpty(weight)){
                    UIHelper.showToastAsCenter(AddOrderActivity.this,"请完善信息");
                    return;
                }

                // Parsing also rejects non-numeric text that got past the empty checks.
                double price,weightCount;
                try {
                    price = Double.parseDouble(singlePrice);
                    weightCount = Double.parseDouble(weight);
                } catch (NumberFormatException e) {
                    UIHelper.showToastAsCenter(AddOrderActivity.this,"请完善信息");
                    return;
                }
                // Example: price 12.5 and weight 3 give 37.5, which is formatted below as "37.50"
                // and shown in the total field.
                double totalCount = price * weightCount;

                totalPrice = String.format("%.2f",totalCount);
                etTotalPrice.setText(totalPrice);
                // The raw input strings, not the parsed numbers, are sent for price and weight.
                sendData(ordId,majorId,cateId,singlePrice,weight,totalPrice);
            }
        });

        spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (spinnerEntities.isEmpty()){
                    return;
                }
                // position indexes spinnerEntities because spType's adapter is built from that
                // same list.
                itemList = spinnerEntities.get(position).getItemList();
                // The product of the last category is dropped; spName's listener sets the new one
                // (an empty category sets none, so the save asks for one).
                name = null;
                majorId = null;
                itemAdapter = new ItemAdapter(AddOrderActivity.this,itemList);
                spName.setAdapter(itemAdapter);
                type = spinnerEntities.get(position).getName();
                cateId = spinnerEntities.get(position).getId();
            }

            // With no selection, the first category's name and id are used, but itemList keeps
            // whatever list was set last.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (spinnerEntities.isEmpty()){
                    return;
                }
                itemAdapter = new ItemAdapter(AddOrderActivity.this,itemList);
                spName.setAdapter(itemAdapter);
                type = spinnerEntities.get(0).getName();
                cateId = spinnerEntities.get(0).getId();
            }
        });

        // position indexes itemList, which must be the list behind spName's current adapter. The
        // category listener keeps the two in step by replacing both together.
        spName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (itemList.isEmpty()){
                    return;
                }
                tvUnit.setText("单位："+itemList.get(position).getUnit());
                unit = itemList.get(position).getUnit();
                name = itemList.get(position).getName();
                majorId = itemList.get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (itemList.isEmpty()){
                    return;
                }
                tvUnit.setText("单位："+itemList.get(0).getUnit());
                unit = itemList.get(0).getUnit();
                name = itemList.get(0).getName();
                majorId = itemList.get(0).getId();
            }
        });
    }

    /**
     * Adapter for the category spinner. It shows each SpinnerEntity's name and uses the position
     * as the item id.
     */
    private class MyAdapter extends BaseAdapter{

        private Context context;
        private LayoutInflater mInflater;
        private ArrayList<SpinnerEntity> list;

        public MyAdapter(Context context, ArrayList<SpinnerEntity> list) {
            this.context = context;
            this.list = list;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tvName;
            // A row is inflated only when none is recycled. Its TextView is stored as the tag, so
            // recycled rows skip findViewById.
            if (convertView == null){
                convertView = mInflater.inflate(R.layout.view_spinner_item,null,false);
                tvName = convertView.findViewById(R.id.tv_name);
                convertView.setTag(tvName);
            }else{
                tvName = (TextView) convertView.getTag();
            }
            tvName.setText(list.get(position).getName());
            return convertView;
        }
    }

    /**
     * Works the same way as MyAdapter, but for the products of one category.
     */
    private class ItemAdapter extends BaseAdapter{

        private Context context;
        private LayoutInflater mInflater;
        private ArrayList<SpinnerItem> list;

        public ItemAdapter(Context context, ArrayList<SpinnerItem> list) {
            this.context = context;
            this.list = list;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tvName;
            if (convertView == null){
                convertView = mInflater.inflate(R.layout.view_spinner_item,null,false);
                tvName = convertView.findViewById(R.id.tv_name);
                convertView.setTag(tvName);
            }else{
                tvName = (TextView) convertView.getTag();
            }
            tvName.setText(list.get(position).getName());
            return convertView;
        }
    }

    /**
     * Each successful call appends to spinnerEntities, which the spinner listeners then read by
     * position.
     */
    private void getListData(){
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService()
                .recCateMajorList(MyApplication.USER_ID);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object data, String msg) {
                try {
                    // data is expected to be a JSON array of categories, each with cateId,
                    // cateName and a majorlist array of products.
                    JSONArray jsonArray = new JSONArray(data.toString());
                    for (int i = 0;i<jsonArray.length();i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        SpinnerEntity spinnerEntity = new SpinnerEntity();
                        spinnerEntity.setId(jsonObject.optString("cateId"));
                        spinnerEntity.setName(jsonObject.optString("cateName"));

                        JSONArray majorArray = jsonObject.optJSONArray("majorlist");
                        ArrayList<SpinnerItem> pList = new ArrayList<SpinnerItem>();

                        for (int j = 0;j<majorArray.length();j++){
                            SpinnerItem spinnerItem = new SpinnerItem();
                            JSONObject majorObject = majorArray.getJSONObject(j);
                            spinnerItem.setName(majorObject.optString("majorProName"));
                            spinnerItem.setId(majorObject.optString("majorId"));
                            // majorWay 1 maps to the unit 吨 and 2 to 袋. Any other value, including
                            // a missing key that optInt reads as 0, leaves the unit unset.
                            int majorWay = majorObject.optInt("majorWay");
                            if (majorWay == 1){
                                spinnerItem.setUnit("吨");
                            }else if (majorWay == 2){
                                spinnerItem.setUnit("袋");
                            }
                            pList.add(spinnerItem);
                        }
                        spinnerEntity.setItemList(pList);
                        spinnerEntities.add(spinnerEntity);
                    }
                    // Only a fully parsed list reaches the handler. A JSONException is only
                    // printed, so no message is sent and the tips view is not updated.
                    mHandler.sendMessage(mHandler.obtainMessage(SUCCESS_MESSAGE,msg));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void Failure(Object data, String msg) {
                mHandler.sendMessage(mHandler.obtainMessage(FAIL_MESSAGE,msg));
            }

            @Override
            public void Error(String msg) {
                mHandler.sendMessage(mHandler.obtainMessage(ERROR_MESSAGE,msg));
            }
        },MyApplication.getLoadingContent(this),true);
    }

    /**
     * Built with the no-argument constructor, it runs on the looper of the thread that constructs
     * the activity. That is where handleMessage does the view work the network callbacks hand off.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){

                // The spinner adapter is built only here, after parsing has finished filling
                // spinnerEntities.
                case SUCCESS_MESSAGE:
                    tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_SUCCESS);
                    adapter = new MyAdapter(AddOrderActivity.this,spinnerEntities);
                    spType.setAdapter(adapter);
                    break;

                // Errors and failures both show the no-network tips state with the server's
                // message.
                case ERROR_MESSAGE:
                    String error_Msg = (String) msg.obj;
                    tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_NONETWORK, error_Msg);
                    break;

                case FAIL_MESSAGE:
                    String fail_Msg = (String) msg.obj;
                    tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_NONETWORK, fail_Msg);
                    break;

                case TOAST_MESSAGE:
                    String toastMsg = (String) msg.obj;
                    UIHelper.showToastAsCenter(AddOrderActivity.this,toastMsg);
                    break;

                // The server's message is not shown; the fixed text 修改成功 is. The caller receives
                // orderEntity under "data" with RESULT_OK, and this activity closes.
                case SUBMIT_MESSAGE:
                    UIHelper.showToastAsCenter(AddOrderActivity.this,"修改成功");
                    Intent intent = new Intent();
                    intent.putExtra("data",orderEntity);
                    setResult(RESULT_OK,intent);
                    finish();
                    break;

                default:
                    break;

            }
        }
    };

    /**
     * Maps orderId to "ordId", productId to "majorId", price to "majorPrice", count to "majorWeight" and total
     * to "majorAccount".
     */
    private void sendData(String orderId,String productId,String cateId,String price,String count,final String total){
        // userId comes from MyApplication.USER_ID, the same id used to load the list.
        Map<String,String> params = new HashMap<String, String>();
        params.put("userId",MyApplication.USER_ID);
        params.put("ordId",orderId);
        params.put("majorId",productId);
        params.put("cateId",cateId);
        params.put("majorPrice",price);
        params.put("majorWeight",count);
        params.put("majorAccount",total);
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().saveOrderDetail(params);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object data, String msg) {
                try {
                    // orderEntity is filled from the response fields, not from the values entered
                    // on this screen.
                    JSONObject jsonObject = new JSONObject(data.toString());
                    orderEntity.setProductCount(jsonObject.optString("majorWeight"));
                    orderEntity.setShopName(jsonObject.optString("majorCateName"));
                    orderEntity.setProductName(jsonObject.optString("majorProName"));
                    orderEntity.setOrdDetailId(jsonObject.optString("ordDetailId"));
                    orderEntity.setOrdItemId(jsonObject.optString("ordItemId"));
                    orderEntity.setSinglePrice(jsonObject.optString("majorPrice"));
                    orderEntity.setTotalPrice(jsonObject.optString("majorAccount"));

                    // Uses the same unit mapping as getListData: 1 gives 吨, 2 gives 袋, and other
                    // values leave the unit unset.
                    int majorWay = jsonObject.optInt("majorWay");
                    if (majorWay == 1){
                        orderEntity.setUnit("吨");
                    }else if (majorWay == 2){
                        orderEntity.setUnit("袋");
                    }

                    // As in getListData, a JSONException is only printed, so the screen stays open
                    // with no toast.
                    mHandler.sendMessage(mHandler.obtainMessage(SUBMIT_MESSAGE,msg));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void Failure(Object data, String msg) {
                // Failures and errors only show the server message. The activity stays open, so
                // the user can tap save again.
                mHandler.sendMessage(mHandler.obtainMessage(TOAST_MESSAGE,msg));
            }

            @Override
            public void Error(String msg) {
                mHandler.sendMessage(mHandler.obtainMessage(TOAST_MESSAGE,msg));
            }
        },MyApplication.getLoadingContent(this),true);
    }
}
