/*
 * Shows one order passed in by the launching intent. It lists the order's items and fills in the
 * recipient address and points from a server request. It also offers cancel, pay or
 * confirm-receipt buttons chosen by the order's bottom type. onCreate reads the order into the
 * field entity, starts getData, sets up the bottom bar and binds the item list to MyAdapter.
 * Tapping an item opens GoodsDetailActivity, and each button routes through OnClickListen. Cancel
 * and confirm go through a dialog to cancelOrder or confirmOrder, which on success return
 * RESULT_OK to the caller and close the screen.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.base.BaseActivity;
import com.android.jcj.breedclient2.dialog.AlertView;
import com.android.jcj.breedclient2.https.BaseObserver;
import com.android.jcj.breedclient2.https.MyHttps;
import com.android.jcj.breedclient2.utils.MobileUtils;
import com.android.jcj.breedclient2.utils.UIHelper;
import com.entitys.CartEntity;
import com.entitys.OrderEntity;
import com.views.TipsViews;
import com.views.TitleView;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity {

    private static final int SUCCESS_MESSAGE = 1;
    private static final int FAIL_MESSAGE = 2;
    private static final int ERROR_MESSAGE = 3;
    private static final int TOAST_MESSAGE = 4;
    private static final int EDIT_MESSAGE = 5;
    private TitleView titleView;
    private TipsViews tipsViews;
    private ListView listView;
    private TextView tvNumber, tvAddress, tvName, tvTel, tvCompany, tvTotalCount;
    private TextView tvTotalPrice, tvPayPrice, tvJiFen;
    private ImageView ivCancel, ivConfirm, ivPay;
    private MyAdapter adapter;
    private ArrayList<CartEntity> listData = new ArrayList<>();
    /**
     * The order read from the "data" extra in onCreate. It is never reassigned, and the retry tap,
     * the item click and every button handler read the order id, prices and bottom type from it at
     * the moment they run.
     */
    private OrderEntity entity;
    private LinearLayout mBottomLayout;
    /**
     * The address, name and phone views are looked up inside this sub-layout rather than from the
     * activity root. Their IDs only need to be unique within that block.
     */
    private View addrRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        tipsViews = (TipsViews) findViewById(R.id.tipsView);
        tvJiFen = (TextView) findViewById(R.id.tv_jifen);
        // Retrying from the tips view re-runs getData with the same order id. This relies on
        // entity having been set from the intent before the retry can be tapped.
        tipsViews.setTipsClickListener(new TipsViews.TipsOnClickListener() {
            @Override
            public void OnClick() {
                getData(entity.getOrderID());
            }
        });
        titleView = (TitleView) findViewById(R.id.titleLayout);
        titleView.setLeftImageViewImage(R.mipmap.icon_back);
        titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView = (ListView) findViewById(R.id.listview);
        addrRoot = findViewById(R.id.addr_root);
        tvAddress = (TextView) addrRoot.findViewById(R.id.tv_addr);
        tvName = (TextView) addrRoot.findViewById(R.id.tv_name);
        tvTel = (TextView) addrRoot.findViewById(R.id.tv_tel);
        tvNumber = (TextView) findViewById(R.id.tv_order_num);
        tvCompany = (TextView) findViewById(R.id.tv_company);
        tvTotalCount = (TextView) findViewById(R.id.tv_total_count);
        tvTotalPrice = (TextView) findViewById(R.id.tv_total_price);
        ivCancel = (ImageView) findViewById(R.id.iv_order_cancel);
        ivConfirm = (ImageView) findViewById(R.id.iv_order_confirm);
        ivPay = (ImageView) findViewById(R.id.iv_order_pay);
        tvPayPrice = (TextView) findViewById(R.id.tv_pay_price);
        mBottomLayout = (LinearLayout) findViewById(R.id.layout_bottom);
        Intent intent = getIntent();
        if (intent != null) {
            // The extra must hold an OrderEntity. getData fills the address, name, phone and
            // points views only when its request succeeds. Until then they keep whatever the
            // layout shows.
            entity = (OrderEntity) intent.getSerializableExtra("data");
            //获取地址和积分
            getData(entity.getOrderID());
            // The bottom type decides which buttons appear. 0 shows pay and cancel, 1 shows cancel
            // only, 2 shows confirm and cancel, 3 shows confirm only, and 4 hides the whole bar.
            // Any other value leaves the bar as inflated with no listeners. A listener is attached
            // only to a button made visible here.
            switch (entity.getBottomType()) {
              case 0://待付款
                    mBottomLayout.setVisibility(View.VISIBLE);
                    ivPay.setVisibility(View.VISIBLE);
                    ivConfirm.setVisibility(View.GONE);
                    ivCancel.setVisibility(View.VISIBLE);
                    ivPay.setOnClickListener(new OnClickListen());
                    ivCancel.setOnClickListener(new OnClickListen());
                    break;
                case 1:
                    mBottomLayout.setVisibility(View.VISIBLE);
                    ivConfirm.setVisibility(View.GONE);
                    ivPay.setVisibility(View.GONE);
                    ivCancel.setVisibility(View.VISIBLE);
                    ivCancel.setOnClickListener(new OnClickListen());
                    break;
                case 2:
                    mBottomLayout.setVisibility(View.VISIBLE);
                    ivConfirm.setVisibility(View.VISIBLE);
                    ivPay.setVisibility(View.GONE);
                    ivCancel.setVisibility(View.VISIBLE);
                    ivConfirm.setOnClickListener(new OnClickListen());
                    ivCancel.setOnClickListener(new OnClickListen());
                    break;
                case 3:
                    mBottomLayout.setVisibility(View.VISIBLE);
                    ivConfirm.setVisibility(View.VISIBLE);
                    ivCancel.setVisibility(View.GONE);
                    ivPay.setVisibility(View.GONE);
                    ivConfirm.setOnClickListener(new OnClickListen());
                    break;
              case 4:
                    mBottomLayout.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            CartEntity cartEntity = new CartEntity();
            cartEntity.setShopId(entity.getShopID());
            cartEntity.setGroupName(entity.getShopName());
            listData.add(cartEntity);
            // Header values come straight from the passed order. Prices get a yuan sign prefix, so
            // a total price of 12.5 displays as "¥12.5". The pay price is shown separately and is
            // the amount later sent to PayActivity.
            tvNumber.setText(entity.getNumber());
            tvCompany.setText(entity.getSellerName());
            tvTotalPrice.setText("¥" + entity.getTotalPrice());
            tvPayPrice.setText("¥" + entity.getPayPrice());
            // The adapter is built on the order's own item list. Each row is one OrderEntity, and
            // the click handler below reads items back through getItem.
            adapter = new MyAdapter(OrderDetailActivity.this, entity.getItemList());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // This local entity is the tapped item and shadows the field. The seller and
                    // shop values therefore come from the outer order through
                    // OrderDetailActivity.this.entity, while product fields come from the item.
                    // The resulting CartEntity is passed to GoodsDetailActivity under the same
                    // "data" key.
                    OrderEntity entity = (OrderEntity) parent.getAdapter().getItem(position);
                    CartEntity cartEntity = new CartEntity();
                    cartEntity.setProductId(entity.getProductID());
                    cartEntity.setProductName(entity.getTitle());
                    cartEntity.setContent(entity.getContent());
                    cartEntity.setProductPrice(entity.getPrice());
                    cartEntity.setUnit(entity.getUnit());
                    cartEntity.setSellCount(entity.getSellCount());
                    cartEntity.setType(entity.getSiLiaoType());
                    cartEntity.setImgUrl(entity.getImgUrl());
                    cartEntity.setSellerId(OrderDetailActivity.this.entity.getSellerID());
                    cartEntity.setSellerName(OrderDetailActivity.this.entity.getSellerName());
                    cartEntity.setShopId(OrderDetailActivity.this.entity.getShopID());
                    Intent intent = new Intent(OrderDetailActivity.this, GoodsDetailActivity.class);
                    intent.putExtra("data", cartEntity);
                    startActivity(intent);

                }
            });

        }
    }

    /**
     * Adapts the order's item list to rows, one row per item. getItemId is just the position, so
     * ids are only stable while the list is unchanged.
     */
    private class MyAdapter extends BaseAdapter {
        private List<OrderEntity> list;
        private LayoutInflater mInflater;
        private Context context;

        public MyAdapter(Context context, List<OrderEntity> list) {
            this.list = list;
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public OrderEntity getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Holder pattern: a new row is inflated once and its child views are cached in the
            // tag. A recycled convertView reuses the cached views, so every field must be
            // rewritten below for each bind.
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated with a null parent, so the layout parameters declared on the row's root
                // in XML are not applied by this call.
                convertView = mInflater.inflate(R.layout.view_order_item_middle, null, false);
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
                holder.tvCount = (TextView) convertView.findViewById(R.id.tv_count);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Count and unit price are shown behind fixed labels. For an item with count 3 and
            // price 8, the row reads "数量：3" and "单价：8". The icon is requested from MyHttps on
            // every bind, including for recycled rows.
            OrderEntity entity = list.get(position);
            holder.tvCount.setText("数量：" + entity.getCount());
            holder.tvTitle.setText(entity.getTitle());
            holder.tvPrice.setText("单价：" + entity.getPrice());
            MyHttps.getInstance().loadBitmap(holder.ivIcon, entity.getImgUrl());
            return convertView;
        }

        private class ViewHolder {
            ImageView ivIcon;
            TextView tvTitle, tvPrice, tvCount;
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SUCCESS_MESSAGE://成功
                    tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_SUCCESS);
                    String data = (String) msg.obj;
                    try {
                        JSONObject object = new JSONObject(data);
                        String recipients = object.optString("recipients");
                        String addr = object.optString("addr");
                        String iphone = object.optString("iphone");
                        String pointnum = object.optString("pointnum");
                        tvJiFen.setText(pointnum);
                        tvTel.setText(iphone);
                        tvName.setText(recipients);
                        tvAddress.setText(addr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case FAIL_MESSAGE://失败
                    String fail = (String) msg.obj;
                    tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_NONETWORK, fail);
                    break;
                case ERROR_MESSAGE://异常
                    String error = (String) msg.obj;
                    tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_NODATA, error);
                    break;
                case TOAST_MESSAGE:
                    String toast = (String) msg.obj;
                    UIHelper.showToastAsCenter(OrderDetailActivity.this, toast);
                    break;
                case EDIT_MESSAGE:
                    String message = (String) msg.obj;
                    UIHelper.showToastAsCenter(OrderDetailActivity.this, message);
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    };

    // 获取订单详情（地址和积分）
    private void getData(String orderId) {
        // Asks the server for the order's detail by id. Only the recipient, address, phone and
        // points are taken from the reply.
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().findOrdDetail(orderId);
        MyHttps.getInstance().request(OrderDetailActivity.this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object body, String msg) {
                // The tips view is set to success before parsing. optString returns an empty
                // string for a missing key, so absent fields blank their views instead of
                // throwing. A body that is not valid JSON is only printed, and the views keep
                // their previous text.
                tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_SUCCESS);
                try {
                    JSONObject object = new JSONObject(body.toString());
                    String recipients = object.optString("recipients");
                    String addr = object.optString("addr");
                    String iphone = object.optString("iphone");
                    String pointnum = object.optString("pointnum");
                    tvJiFen.setText(pointnum);
                    tvTel.setText(iphone);
                    tvName.setText(recipients);
                    tvAddress.setText(addr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void Failure(Object body, String msg) {
                // A failure shows the no-network state with the server message and an error shows
                // the no-data state. From either one, the tips view's retry tap calls getData
                // again.
                tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_NONETWORK, msg);
            }

            @Override
            public void Error(String msg) {
                tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_NODATA, msg);
            }
        }, MyApplication.getLoadingContent(OrderDetailActivity.this), true);
    }

    /**
     * Shared handler for the cancel, pay and confirm buttons, dispatching on the clicked view's
     * id. Each button gets its own instance, and none keeps any state.
     */
    private class OnClickListen implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_order_cancel:
                    // The cancel button acts on the bottom type read now from the order passed in.
                    // Types 0 and 1 ask before sending the cancel request. Type 2 tells the user the
                    // order has shipped and offers a phone call instead.
                    final int bottomType = entity.getBottomType();
                    if (bottomType == 1 || bottomType == 0) {
                        // The dialog has a cancel label and a single entry in the other-buttons
                        // array. The callback acts only on position 0, which is that one entry, so
                        // dismissing does nothing.
                        new AlertView("确认取消该订单吗？", null, "取消", new String[]{"确定"}, null, OrderDetailActivity.this,
                                AlertView.Style.Alert, new com.android.jcj.breedclient2.dialog.OnItemClickListener() {
                            @Override
                            public void onItemClick(Object o, int position) {
                                if (position == 0) {
                                    // The order id is read from the field when the dialog entry is
                                    // tapped, not when the dialog was built.
                                    cancelOrder(entity.getOrderID());
                                }
                            }
                        }).setCancelable(false).show();
                    } else if (bottomType == 2) {
                        // With bottom type 2 the order is not cancelled here. The user is told it
                        // has shipped and choosing the entry starts a phone call with
                        // Intent.ACTION_CALL. Type 3 never reaches this case because its cancel
                        // button is hidden.
                        new AlertView("温馨提示", "订单已发货，请与工作人员进行联系", "取消", new String[]{"确定"}, null,
                                OrderDetailActivity.this, AlertView.Style.Alert, new com.android.jcj.breedclient2.dialog.OnItemClickListener() {
                            @Override
                            public void onItemClick(Object o, int position) {
                                if (position == 0) {
                                    MobileUtils.callPhoneActivity(OrderDetailActivity.this, "13300000000", Intent.ACTION_CALL);
                                }
                            }
                        }).setCancelable(false).show();
                    }

                    break;
                case R.id.iv_order_pay://支付
                    // Passes the pay price, not the total, under the "totalPrice" key, together
                    // with the order id and expire time. This screen then finishes, so going back
                    // from PayActivity does not return to it.
                    Intent intent = new Intent(OrderDetailActivity.this, PayActivity.class);
                    intent.putExtra("orderId", entity.getOrderID());
                    intent.putExtra("totalPrice", entity.getPayPrice());
                    intent.putExtra("time", entity.getExpireTime());
                    startActivity(intent);
                    finish();
                    break;
                case R.id.iv_order_confirm:
                    // Confirming receipt uses the same single-entry dialog as cancel, and only
                    // position 0 triggers confirmOrder.
                    new AlertView("确认收货？", null, "取消", new String[]{"确定"}, null, OrderDetailActivity.this,
                            AlertView.Style.Alert, new com.android.jcj.breedclient2.dialog.OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int position) {
                            if (position == 0) {
                                confirmOrder(entity.getOrderID());
                            }
                        }
                    }).setCancelable(false).show();

                    break;
                default:
                    break;
            }

        }
    }

    // 取消订单
    private void cancelOrder(String orderId) {
        // The cancel request carries only the order id. On success the server message is toasted,
        // RESULT_OK is set and the screen closes. Failure and error only toast, leaving the screen
        // and its buttons in place so the user can try again.
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().delOrder(orderId);
        MyHttps.getInstance().request(OrderDetailActivity.this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object body, String msg) {
                UIHelper.showToastAsCenter(OrderDetailActivity.this, msg);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void Failure(Object body, String msg) {
                UIHelper.showToastAsCenter(OrderDetailActivity.this, msg);
            }

            @Override
            public void Error(String msg) {
                UIHelper.showToastAsCenter(OrderDetailActivity.this, msg);
            }
        }, MyApplication.getLoadingContent(OrderDetailActivity.this), true);
    }

    // 确认收货
    private void confirmOrder(String orderId) {
        // The request body is this two-key map: the order id under "ordId" and the logged-in user
        // from MyApplication.USER_ID under "userId".
        Map<String, String> map = new HashMap<>();
        map.put("ordId", orderId);
        map.put("userId", MyApplication.USER_ID);
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().confirmOrdEntry(map);
        MyHttps.getInstance().request(OrderDetailActivity.this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object body, String msg) {
                // Success handling matches cancelOrder: show the message, report RESULT_OK to the
                // caller and close. Failure and error only show their message and keep the screen
                // open.
                UIHelper.showToastAsCenter(OrderDetailActivity.this, msg);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void Failure(Object body, String msg) {
                UIHelper.showToastAsCenter(OrderDetailActivity.this, msg);
            }

            @Override
            public void Error(String msg) {
                UIHelper.showToastAsCenter(OrderDetailActivity.this, msg);
            }
        }, MyApplication.getLoadingContent(OrderDetailActivity.this), true);
    }
}
