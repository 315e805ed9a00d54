/*
 * Shows one redeemable product received under the intent extra "data", lets the user choose a
 * quantity that the available points can cover, and submits an exchange request with a delivery
 * address. onCreate binds the views, starts the default-address request and reads the product;
 * onActivityResult replaces the address when either address screen returns; the shared click
 * listener checks quantity, points and address before a confirm dialog calls submit. addressEntity
 * is the state these paths share: the default-address request and the returned results overwrite
 * it, and while it is null confirming is refused. The handler redraws the address header for
 * SUCCESS_MESSAGE and toggles or toasts for the other codes.
 */
package com.android.jcj.breedclient2.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.base.BaseActivity;
import com.android.jcj.breedclient2.dialog.AlertView;
import com.android.jcj.breedclient2.dialog.OnItemClickListener;
import com.android.jcj.breedclient2.https.BaseObserver;
import com.android.jcj.breedclient2.https.MyHttps;
import com.android.jcj.breedclient2.utils.UIHelper;
import com.entitys.AddressEntity;
import com.entitys.JiFenEntity;
import com.views.TitleView;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JiFenDetailActivity extends BaseActivity {


    private ImageView ivBanner;
    private TitleView titleView;
    private TextView tvTitle;
    private TextView tvJiFenContent;
    private ImageView ivMinus;
    private ImageView ivPlus;
    private TextView tvConfirm;
    private TextView tvCount;
    private View mHeaderRoot;
    private RelativeLayout addrRoot;

    private TextView tvAdd;
    private TextView tvAddress;
    private TextView tvName;
    private TextView tvTel;

    /**
     * Quantity to exchange; it starts at 1 and the minus button never takes it below 1.
     */
    private int count = 1;
    /**
     * Points the user holds, from the product entity's getTotalCount; every count*singleJiFen
     * product is compared against it, with the int product promoted to double.
     */
    private double totalJiFen;
    /**
     * Points cost of a single unit, from getProIntegral.
     */
    private int singleJiFen;
    private JiFenEntity jiFenEntity;
    /**
     * Current delivery address; null means no usable address, which makes the confirm button stop
     * with a toast.
     */
    private AddressEntity addressEntity;

    /**
     * Request codes tell onActivityResult which address screen returned.
     */
    private static final int REQUEST_CODE_CHOSE_ADDR = 10010;
    private static final int REQUEST_CODE_ADD_ADDR = 10011;
    /**
     * Message codes handled by mHandler.
     */
    private static final int SUCCESS_MESSAGE = 1;
    private static final int TOAST_MESSAGE = 2;
    private static final int SUBMIT_MESSAGE = 3;
    private static final int FAIL_MESSAGE=4;



    /**
     * Built during field initialisation on the main thread with no Looper argument, so it binds to
     * the main Looper and handleMessage may touch views.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String text;
            switch (msg.what){
                // Reads addressEntity directly, so it must be assigned before this message is
                // sent.
                case SUCCESS_MESSAGE:
                    tvName.setText(addressEntity.getRecipients());
                    tvTel.setText(addressEntity.getIphone());
                    tvAddress.setText(addressEntity.getAddrDetail());
                    tvAdd.setVisibility(View.GONE);
                    addrRoot.setVisibility(View.VISIBLE);
                    break;

                // Shows the "add address" prompt and hides the address block; INVISIBLE keeps its
                // space in the layout.
                case FAIL_MESSAGE:
                    tvAdd.setVisibility(View.VISIBLE);
                    addrRoot.setVisibility(View.INVISIBLE);
                    break;

                case TOAST_MESSAGE:
                    text = (String) msg.obj;
                    UIHelper.showToastAsCenter(JiFenDetailActivity.this, text);
                    break;

                // Toasts msg.obj, which must be a String, then closes the screen.
                case SUBMIT_MESSAGE:
                    text = (String) msg.obj;
                    UIHelper.showToastAsCenter(JiFenDetailActivity.this, text);
                    finish();
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jifen_detail);

        titleView = (TitleView) findViewById(R.id.titleLayout);
        titleView.setLeftImageViewImage(R.mipmap.icon_back);
        // Back icon in the title bar closes the screen.
        titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ivBanner = (ImageView) findViewById(R.id.banner);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvJiFenContent = (TextView) findViewById(R.id.tv_jiFen);
        ivMinus = (ImageView) findViewById(R.id.iv_minue);
        ivPlus = (ImageView) findViewById(R.id.iv_plus);
        tvConfirm = (TextView) findViewById(R.id.tv_duiHuan);
        tvCount = (TextView) findViewById(R.id.tv_count);


        // Address views are looked up under the header root, not the activity root.
        mHeaderRoot = findViewById(R.id.head_root);
        addrRoot = (RelativeLayout) mHeaderRoot.findViewById(R.id.rl_addr_contain);
        tvAdd = (TextView) mHeaderRoot.findViewById(R.id.tv_add_address);
        tvAddress = (TextView) mHeaderRoot.findViewById(R.id.tv_addr);
        tvName = (TextView) mHeaderRoot.findViewById(R.id.tv_name);
        tvTel = (TextView) mHeaderRoot.findViewById(R.id.tv_tel);


        //获取默认地址
        getDefAddr();

        //点击添加收货地址
        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens address management with the boolean extra "flag"; its result comes back
                // under REQUEST_CODE_ADD_ADDR.
                Intent intent = new Intent(JiFenDetailActivity.this,AddressManageActivity.class);
                intent.putExtra("flag", true);
                startActivityForResult(intent,REQUEST_CODE_ADD_ADDR);
            }
        });

        //点击切换收货地址
        addrRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(JiFenDetailActivity.this,AddressListActivity.class);
                startActivityForResult(intent,REQUEST_CODE_CHOSE_ADDR);
            }
        });

        // All three views share the same handling, which branches on the view id.
        tvConfirm.setOnClickListener(new OnClickListen());
        ivMinus.setOnClickListener(new OnClickListen());
        ivPlus.setOnClickListener(new OnClickListen());


        // The launcher must put a JiFenEntity under "data"; it is dereferenced without a null
        // check.
        Intent intent = getIntent();
        if (null!=intent){
            jiFenEntity = (JiFenEntity) intent.getSerializableExtra("data");
            tvJiFenContent.setText(jiFenEntity.getProIntegral()+"积分");
            tvTitle.setText(jiFenEntity.getProName());
            totalJiFen = jiFenEntity.getTotalCount();
            singleJiFen = jiFenEntity.getProIntegral();

            // Banner image is loaded from the product's image URL.
            MyHttps.getInstance().loadBitmap(ivBanner,jiFenEntity.getProImg());
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes run the same steps: the returned entity's addr is prefixed to its
        // addrDetail, e.g. addr "North District " and detail "5 Lake Road" become "North District
        // 5 Lake Road", then the header update is queued.
        if (requestCode==REQUEST_CODE_CHOSE_ADDR){
            if (resultCode==RESULT_OK&&data!=null){
                addressEntity = (AddressEntity) data.getSerializableExtra("data");
                addressEntity.setAddrDetail(addressEntity.getAddr()+addressEntity.getAddrDetail());
                // Posting through the handler runs the header update after onActivityResult
                // returns, on the main thread.
                mHandler.sendMessage(mHandler.obtainMessage(SUCCESS_MESSAGE));
            }
        }

        if (requestCode==REQUEST_CODE_ADD_ADDR){
            if (resultCode==RESULT_OK&&data!=null){
                addressEntity = (AddressEntity) data.getSerializableExtra("data");
                addressEntity.setAddrDetail(addressEntity.getAddr()+addressEntity.getAddrDetail());
                mHandler.sendMessage(mHandler.obtainMessage(SUCCESS_MESSAGE));
            }
        }
    }

    /**
     * 获取默认收货地址
     */
    private void getDefAddr() {

        Map<String, String> map = new HashMap<>();
        map.put("userId", MyApplication.USER_ID);

        // Fetches the default address by user id; BaseObserver routes the outcome to Success,
        // Failure or Error.
        Observable<Object> defaultAddr = MyHttps.getInstance().getRetrofitService().getDefaultAddr(MyApplication.USER_ID);
        MyHttps.getInstance().request(this, defaultAddr, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object object, String message) {

                try {
                    // A fresh entity is made before parsing; on JSONException it is reset to null
                    // so confirming is refused.
                    addressEntity = new AddressEntity();
                    JSONObject json = new JSONObject(object.toString());
                    addressEntity.setRecipients(json.optString("recipients"));
                    addressEntity.setIphone(json.optString("iphone"));
                    // The server's "addr" goes into addrDetail as it is, without the prefixing
                    // done in onActivityResult.
                    addressEntity.setAddrDetail(json.optString("addr"));
                    addressEntity.setId(json.optString("id"));

                    // Only the texts are set here; the visibility of tvAdd and addrRoot is left
                    // unchanged.
                    tvName.setText(addressEntity.getRecipients());
                    tvTel.setText(addressEntity.getIphone());
                    tvAddress.setText(addressEntity.getAddrDetail());
                } catch (JSONException e) {
                    e.printStackTrace();
                    addressEntity = null;
                    tvAdd.setVisibility(View.VISIBLE);
                    addrRoot.setVisibility(View.INVISIBLE);
                }


            }

            // Failure and Error show the add prompt and leave addressEntity unchanged.
            @Override
            public void Failure(Object object, String message) {
                tvAdd.setVisibility(View.VISIBLE);
                addrRoot.setVisibility(View.INVISIBLE);
            }

            @Override
            public void Error(String message) {
                tvAdd.setVisibility(View.VISIBLE);
                addrRoot.setVisibility(View.INVISIBLE);
            }
        }, MyApplication.getLoadingContent(this), true);

    }

    /**
     * Click handler for plus, minus and confirm, dispatched by view id.
     */
    private class OnClickListen implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.iv_plus:
                    // Tests the next count before committing it; e.g. 30 points each with 100
                    // held: going from 3 to 4 needs 120 > 100, so a toast appears and count stays
                    // 3.
                    int tempCount = count+1;
                    if (singleJiFen*tempCount>totalJiFen){
                        UIHelper.showToastAsCenter(JiFenDetailActivity.this,"您的积分不足");
                        return;
                    }
                    count = tempCount;
                    tvCount.setText(count+"");

                    break;

                case R.id.iv_minue:
                    // At 1 the click is ignored, so the quantity never drops below 1.
                    if (count==1){
                        return;
                    }
                    count = count-1;
                    tvCount.setText(count+"");
                    break;

                case R.id.tv_duiHuan:
                    // Rechecks cost against points at confirm time.
                    if (count*singleJiFen>totalJiFen){
                        UIHelper.showToastAsCenter(JiFenDetailActivity.this,"您的积分不足");
                        return;
                    }

                    // Blocks the exchange until an address is known.
                    if (addressEntity==null){
                        UIHelper.showToastAsCenter(JiFenDetailActivity.this,"还未选择收货地址");
                        return;
                    }
                    new AlertView("确定兑换该商品吗?", null, "取消",
                            new String[]{"确定"}, null, JiFenDetailActivity.this, AlertView.Style.Alert,
                            new OnItemClickListener() {
                                @Override
                                public void onItemClick(Object o, int position) {
                                    // Position 0 is the single "确定" button; cancelling does
                                    // nothing.
                                    if (position==0){
                                        // Sends the count and total cost as strings, e.g. count 3
                                        // at 30 each gives "3" and "90", with the current address
                                        // id.
                                        submit(jiFenEntity.getProId(),count+"",count*singleJiFen+"",addressEntity.getId());
                                    }
                                }
                            }).setCancelable(true).show();
                    break;
            }
        }
    }

    /**
     * 提交积分兑换
     */
    private void submit(final String proId, final String num,final String jiFen,String addrId) {

        // Request body: user, product, quantity, total points and address id.
        Map<String, String> map = new HashMap<>();
        map.put("userId", MyApplication.USER_ID);
        map.put("proId", proId);
        map.put("proNum", num);
        map.put("proJiFen", jiFen);
        map.put("addrId", addrId);

        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().changeProduct(map);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object object, String message) {

                // On success the response text is toasted and the screen closes; on failure or
                // error only the message is toasted, so the user stays and may retry.
                UIHelper.showToastAsCenter(JiFenDetailActivity.this,object.toString());
                finish();

            }

            @Override
            public void Failure(Object object, String message) {
                UIHelper.showToastAsCenter(JiFenDetailActivity.this,message);
            }

            @Override
            public void Error(String message) {
                UIHelper.showToastAsCenter(JiFenDetailActivity.this,message);
            }
        }, MyApplication.getLoadingContent(this), true);

    }


}
