/*
 * Order confirmation screen that lists the cart entries passed in under "data". It totals the
 * checked products, encodes them into one order string and shows a delivery address in the list
 * header. The address comes first from the server's default address and can be replaced by picking
 * or adding one in another screen, returned through onActivityResult. Submitting needs an address
 * and a confirm dialog. The payment mode then picks the path: SHANG posts the order at once, while
 * XIA first shows an agreement popup. sendData posts the order, and its reply again branches on
 * payMethod.
 */
package com.android.jcj.breedclient2.activitys;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.base.BaseActivity;
import com.android.jcj.breedclient2.dialog.AlertView;
import com.android.jcj.breedclient2.https.BaseObserver;
import com.android.jcj.breedclient2.https.MyHttps;
import com.android.jcj.breedclient2.interfaces.CarListener;
import com.android.jcj.breedclient2.utils.StringUtil;
import com.android.jcj.breedclient2.utils.UIHelper;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.entitys.AddressEntity;
import com.entitys.CartEntity;
import com.views.TitleView;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmOrderActivity extends BaseActivity {
    /**
     * Request codes for the three screens started for a result; onActivityResult tells their
     * replies apart by these values.
     */
    private static final int REQUEST_CODE_CHOSE_ADDR = 10010;
    private static final int REQUEST_CODE_ADD_ADDR = 10011;
    private static final int REQUEST_CODE_PAY = 10012;
    private TitleView titleView;
    private MyAdapter adapter;
    private PopupWindow window;
    private LinearLayout llShang, llXia;
    private RadioButton rbShang, rbXia;
    /**
     * payMethod and ordWay are changed together by the radio buttons, SHANG with "3" and XIA with
     * "1", and both start as XIA, so they must stay in step.
     */
    private PayMethod payMethod;
    private int ordStype;
    private TextView mSettlementButton;
    private RecyclerView mRecycleView;
    private TextView mAllCostView;
    /**
     * Replaced in onCreate by the "data" extra. handleAllCost loops over it and the adapter shows
     * it, so the extra must be present.
     */
    private ArrayList<CartEntity> listDatas = new ArrayList<>();
    private View mHeaderRoot;
    private RelativeLayout addrRoot;
    private TextView tvAdd;
    private TextView tvName, tvTel, tvAddress;
    /**
     * Set once by handleAllCost and sent to the server as text, e.g. 24.0.
     */
    private double totalPrice;
    /**
     * handleAllCost only appends to this and never clears it, so that method must run only once
     * per screen.
     */
    private String orderString = "";
    private String ordWay = "1";
    /**
     * Stays null until the default address loads or one is picked, and the submit button refuses
     * to go on while it is null.
     */
    private AddressEntity addressEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_order);
        //得到传递过来的数据：结算商品和订单类型
        Intent intent = getIntent();
        listDatas = (ArrayList<CartEntity>) intent.getSerializableExtra("data");
        ordStype = intent.getIntExtra("ordStype", 0);
        llShang = (LinearLayout) findViewById(R.id.ll_shang);
        llXia = (LinearLayout) findViewById(R.id.ll_xia);
        rbShang = (RadioButton) findViewById(R.id.rb_shang);
        rbXia = (RadioButton) findViewById(R.id.rb_xia);
        // Each listener unchecks the other button, then sets the payment mode and the ordWay code
        // that is sent to the server.
        rbShang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rbXia.setChecked(false);
                rbShang.setChecked(true);
                payMethod = PayMethod.SHANG;
                ordWay = "3";

            }
        });
        rbXia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rbShang.setChecked(false);
                rbXia.setChecked(true);
                payMethod = PayMethod.XIA;
                ordWay = "1";
            }
        });
        // The default mode before any tap is XIA, which matches ordWay's initial "1".
        payMethod = PayMethod.XIA;
        rbXia.setChecked(true);
        mSettlementButton = (TextView) findViewById(R.id.settlement);
        mRecycleView = (RecyclerView) findViewById(R.id.recycleView);
        mAllCostView = (TextView) findViewById(R.id.all_cost);
        //布局管理器
        mRecycleView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MyAdapter(listDatas);
        //添加适配器
        mRecycleView.setAdapter(adapter);

        titleView = (TitleView) findViewById(R.id.titleLayout);
        titleView.setLeftImageViewImage(R.mipmap.icon_back);
        titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Inflated without a parent and added as the adapter header, so the address rows scroll
        // together with the product list.
        mHeaderRoot = LayoutInflater.from(this).inflate(R.layout.view_shop_header, null, false);
        addrRoot = (RelativeLayout) mHeaderRoot.findViewById(R.id.rl_addr_contain);
        tvAdd = (TextView) mHeaderRoot.findViewById(R.id.tv_add_address);
        tvAddress = (TextView) mHeaderRoot.findViewById(R.id.tv_addr);
        tvName = (TextView) mHeaderRoot.findViewById(R.id.tv_name);
        tvTel = (TextView) mHeaderRoot.findViewById(R.id.tv_tel);
        adapter.addHeaderView(mHeaderRoot);
        // This must run after mAllCostView is found. It also fills orderString and totalPrice, which
        // are used later on submit.
        handleAllCost();
        mSettlementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addressEntity == null) {
                    UIHelper.showToastAsCenter(ConfirmOrderActivity.this, "还未选择收货地址");
                    return;
                }
                // Cancel returns without doing anything. Confirm sends at once in SHANG mode but
                // goes through the agreement popup in XIA mode. The arguments are read when the
                // dialog button is tapped, so they use the address and mode current at that
                // moment.
                AlertView aView = new AlertView("确认提交该订单？", null, "取消", new String[]{"确定"}, null, ConfirmOrderActivity.this, AlertView.Style.Alert, new com.android.jcj.breedclient2.dialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        if (position == AlertView.CANCEL_POSITION) {
                            return;
                        }
                        if (payMethod == PayMethod.SHANG) {
                            sendData(orderString, "" + totalPrice, "" + ordStype, addressEntity.getId(), ordWay);
                        } else {
                            showAgreement(orderString, "" + totalPrice, "" + ordStype, addressEntity.getId(), ordWay);
                        }
                    }
                });
                aView.setCancelable(false).show();

            }
        });
        // Runs after the header views are found, because its callbacks fill or hide them.
        getDefAddr();

        // Adding an address and picking one both come back in onActivityResult as an AddressEntity
        // under "data".
        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent1 = new Intent(ConfirmOrderActivity.this, AddressManageActivity.class);
                intent1.putExtra("flag", true);
                startActivityForResult(intent1, REQUEST_CODE_ADD_ADDR);
            }
        });
        addrRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent1 = new Intent(ConfirmOrderActivity.this, AddressListActivity.class);
                startActivityForResult(intent1, REQUEST_CODE_CHOSE_ADDR);

            }
        });
    }

    /**
     * Walks only the group entries (type 0) and their item lists, adding each checked product
     * (type 1) to the total and to the order string. Each group writes sellerId and "_", then a
     * "shopId:" run with "productId,count,price,cartId;" per product, "|" before each later shop,
     * and "@" to close. Example: seller S1 and shop A holding p1 (count 2, price 10.5, cart c1)
     * and p2 (1, 3, c2) give "S1_A:p1,2.0,10.5,c1;p2,1.0,3,c2;@" and a total of 24.0, shown as
     * "￥24.00".
     */
    private void handleAllCost() {
        double allCost = 0;
        for (CartEntity itemEntity : listDatas) {
            if (itemEntity.getItemType() == 0) {
                orderString = orderString + itemEntity.getSellerId() + "_";
                String lastShopId = "";
                ArrayList<CartEntity> children = itemEntity.getItemList();
                for (CartEntity child : children) {

                    // Unchecked products and other children are skipped and add nothing, but the
                    // group's seller prefix and closing "@" are still written.
                    if (child.getItemType() == 1 && child.isChildCheck() == true) {
                        //首先得到每种商品的数量
                        double count = Double.parseDouble(child.getProductCount());
                        //每种商品的数目乘以每种商品的价格,得到每种商品的价格
                        double productTotalPrice = MyApplication.doubleMulti(child.getProductPrice(), count);
                        //计算所有商品的总价格
                        allCost = MyApplication.doubleAdd(allCost, productTotalPrice);
                        String productId = child.getProductId();
                        String sid = child.getShopId();
                        // The group's first checked product opens its shop run with no separator.
                        // Only a change from the previous product's shop adds "|", so a shop that
                        // appears again later opens a second run.
                        if (StringUtil.isEmpty(lastShopId)) {
                            orderString = orderString + sid + ":";
                            lastShopId = sid;
                        } else {
                            if (!lastShopId.equals(sid)) {
                                orderString = orderString + "|" + sid + ":";
                                lastShopId = sid;
                            }
                        }
                        orderString = orderString + productId + "," + count + "," + child.getProductPrice() + "," + child.getCart_id() + ";";
                    }
                }
                orderString = orderString + "@";
            }
        }
        Log.e("lp", "orderString  " + orderString);
        totalPrice = allCost;
        // The text is rounded to two decimals, while totalPrice keeps the unrounded value.
        mAllCostView.setText("￥" + String.format("%.2f", allCost));
    }

    /**
     * Swaps the add button for the filled address box, so addressEntity must already be set.
     */
    private void setAddrData() {
        tvAdd.setVisibility(View.GONE);
        addrRoot.setVisibility(View.VISIBLE);

        tvName.setText(addressEntity.getRecipients());
        tvTel.setText(addressEntity.getIphone());
        tvAddress.setText(addressEntity.getAddrDetail());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picked and newly added addresses are handled alike: the region from getAddr is put in
        // front of the detail before display. The default address from getDefAddr is shown from
        // "addr" alone.
        if (requestCode == REQUEST_CODE_CHOSE_ADDR && resultCode == RESULT_OK && data != null) {
            addressEntity = (AddressEntity) data.getSerializableExtra("data");
            addressEntity.setAddrDetail(addressEntity.getAddr() + addressEntity.getAddrDetail());
            setAddrData();
        }
        if (requestCode == REQUEST_CODE_ADD_ADDR && resultCode == RESULT_OK && data != null) {
            addressEntity = (AddressEntity) data.getSerializableExtra("data");
            addressEntity.setAddrDetail(addressEntity.getAddr() + addressEntity.getAddrDetail());
            setAddrData();
        }
        // A successful payment closes this screen too; other results leave it open.
        if (requestCode == REQUEST_CODE_PAY && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Renders the list by item type: 0 is a seller row with its name, and 1 is a product row with
     * image, name, description, price and count.
     */
    public class MyAdapter extends BaseMultiItemQuickAdapter<CartEntity, BaseViewHolder> {
        private CarListener listener;

        public MyAdapter(List<CartEntity> data) {
            super(data);
            addItemType(0, R.layout.item_confirm_order_group);
            addItemType(1, R.layout.item_confirm_order_child);
        }

        @Override
        protected void convert(BaseViewHolder helper, final CartEntity item) {

            switch (helper.getItemViewType()) {
                case 0://处理商家部分
                    helper.setText(R.id.shop_name, item.getSellerName());
                    break;
                case 1://处理商品部分
                    MyHttps.getInstance().loadBitmap((ImageView) helper.getView(R.id.product_icon), item.getImgUrl());
                    helper.setText(R.id.product_name, item.getProductName());
                    helper.setText(R.id.product_info, item.getContent());
                    // Formatted to two decimals, so a price of 10.5 shows as ￥10.50.
                    helper.setText(R.id.product_price, "￥" + String.format("%.2f", Double.valueOf(item.getProductPrice())));
                    helper.setText(R.id.product_count, item.getProductCount());
                    break;
            }
        }

        public void setListener(CarListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Fetches the user's default address. On success it builds addressEntity from the JSON fields
     * recipients, iphone, addr and id and shows it. On failure or error it leaves addressEntity as
     * it was and shows the add button instead.
     */
    private void getDefAddr() {
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().getDefaultAddr(MyApplication.USER_ID);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object result, String msg) {

                try {
                    addressEntity = new AddressEntity();
                    JSONObject jb = new JSONObject(result.toString());
                    addressEntity.setRecipients(jb.optString("recipients"));
                    addressEntity.setIphone(jb.optString("iphone"));
                    addressEntity.setAddrDetail(jb.optString("addr"));
                    addressEntity.setId(jb.optString("id"));
                    setAddrData();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void Failure(Object result, String msg) {
                tvAdd.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE, so the hidden box still takes up its space in the
                // header.
                addrRoot.setVisibility(View.INVISIBLE);
            }

            @Override
            public void Error(String msg) {
                tvAdd.setVisibility(View.VISIBLE);
                addrRoot.setVisibility(View.INVISIBLE);
            }
        }, MyApplication.getLoadingContent(this), true);
    }

    /**
     * Posts the order under the keys the server reads, with cusId taken from the app-wide user id.
     * The reply branches on payMethod as it stands when the reply arrives.
     */
    private void sendData(String cateProIds, String totalPrice, String ordStype, String addrId, String ordWay) {
        Map<String, String> map = new HashMap<>();
        map.put("cusId", MyApplication.USER_ID);
        map.put("cate_proIds", cateProIds);
        map.put("totalPrice", totalPrice);
        map.put("ordStype", ordStype);
        map.put("addrId", addrId);
        map.put("ordWay", ordWay);
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().findOrdCartToOrder(map);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object result, String msg) {
                try {
                    // XIA: the order is complete, so every open activity is cleared and the order
                    // list opens with "pos" set to 2.
                    if (payMethod == PayMethod.XIA) {
                        UIHelper.showToastAsCenter(ConfirmOrderActivity.this, result.toString());
                        MyApplication.getAppInstance().clearAllActivity();
                        Intent intent = new Intent(ConfirmOrderActivity.this, OrderActivity.class);
                        intent.putExtra("pos", 2);
                        startActivity(intent);
                        finish();
                    } else {
                        // SHANG: the reply holds the new order id and the amount due, which go to
                        // the payment screen. Its RESULT_OK then closes this screen in
                        // onActivityResult.
                        JSONObject jsonObject = new JSONObject(result.toString());
                        String orderId = jsonObject.optString("id");
                        String payment = jsonObject.optString("payment");
                        Intent intent = new Intent(ConfirmOrderActivity.this, PayActivity.class);
                        intent.putExtra("orderId", orderId);
                        intent.putExtra("totalPrice", payment);
                        startActivityForResult(intent, REQUEST_CODE_PAY);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void Failure(Object result, String msg) {
                UIHelper.showToastAsCenter(ConfirmOrderActivity.this, msg);
            }

            @Override
            public void Error(String msg) {
                UIHelper.showToastAsCenter(ConfirmOrderActivity.this, msg);
            }
        }, MyApplication.getLoadingContent(this), true);
    }

    /**
     * Shows the agreement popup at three quarters of the screen width, centred, and dims the
     * screen behind it until it is dismissed. Confirming dismisses it and submits the order.
     */
    private void showAgreement(final String cateProIds, final String totalPrice, final String ordStype, final String addrId, final String ordWay) {
        View view = LayoutInflater.from(this).inflate(R.layout.view_agreement, null, false);
        window = new PopupWindow(view, MyApplication.widthPixels * 3 / 4, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(true);
        window.setTouchable(true);
        // Dimmed before showing and restored to 1 by the dismiss listener. That listener also runs
        // when an outside tap closes the popup.
        backgroundAlpha(0.1f);
        window.showAtLocation(mSettlementButton, Gravity.CENTER, 0, 0);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });

        final TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
        tvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        CheckBox cbBox = (CheckBox) view.findViewById(R.id.cb_box);
        final Button button = (Button) view.findViewById(R.id.btn_confirm);

        // The confirm button follows the checkbox, so the order can only be sent while the
        // agreement is ticked.
        cbBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                Log.e("lp", "check  " + isChecked);
                if (isChecked) {
                    button.setEnabled(true);
                } else {
                    button.setEnabled(false);
                }
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inside this listener totalPrice, ordStype and ordWay are this method's
                // parameters, while orderString and addressEntity are read from the fields.
                window.dismiss();
                sendData(orderString, "" + totalPrice, "" + ordStype, addressEntity.getId(), ordWay);
            }
        });

    }

    /**
     * Sets the activity window's alpha: 0.1f almost hides the screen behind the popup, and 1f
     * restores it.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    /**
     * Payment mode chosen by the radio buttons; it decides both the submit path and how sendData
     * handles the reply.
     */
    private enum PayMethod {
        SHANG, XIA
    }
}
