/*
 * Shows one product from a CartEntity passed in the intent. Its text views are filled from that
 * entity at once, and getData fetches images, points and a detail-page path to fill the banner and
 * enable the drag to the second page. The title bar's right button opens a chat: it readies the
 * LCChatKit client, then openDealerChat asks the server for the current user's dealer and opens a
 * conversation with that id. The quantity buttons edit etCount; add-to-cart posts a field map to
 * the server, and buy builds a seller/product pair of CartEntity items for ConfirmOrderActivity.
 * mHandler repeats getData's rendering for messages posted by code.
 */
package com.android.jcj.breedclient2.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.leancloud.chatkit.LCChatKit;
import cn.leancloud.chatkit.activity.LCIMConversationActivity;
import cn.leancloud.chatkit.utils.LCIMConstants;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.base.BaseFragmentActivity;
import com.android.jcj.breedclient2.fragments.GoodsFragment;
import com.android.jcj.breedclient2.https.BaseObserver;
import com.android.jcj.breedclient2.https.MyHttps;
import com.android.jcj.breedclient2.utils.ImageLoaders;
import com.android.jcj.breedclient2.utils.StringUtil;
import com.android.jcj.breedclient2.utils.UIHelper;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.entitys.CartEntity;
import com.views.DragLayout;
import com.views.TipsViews;
import com.views.TitleView;
import com.youth.banner.Banner;
import com.youth.banner.transformer.DefaultTransformer;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品详情界面
 */
public class GoodsDetailActivity extends BaseFragmentActivity {
    /**
     * Its images come from getData. Autoplay runs only between onResume and onPause.
     */
    private Banner banner;

    /**
     * Full image URLs for the banner. getData appends to this list and never clears it, so each
     * call adds its images after any already present.
     */
    private List<String> adsList = new ArrayList<>();
    /**
     * Values of Message.what that mHandler switches on. The first three drive the tips view and
     * the last two show a toast.
     */
    private static final int SUCCESS_MESSAGE = 1;
    private static final int FAIL_MESSAGE = 2;
    private static final int ERROR_MESSAGE = 3;
    private static final int ADD_MESSAGE_SUCCESS = 4;
    private static final int ADD_MESSAGE_FAIL = 5;


    private TitleView titleView;
    private TipsViews tipsViews;
    private DragLayout draglayout;
    /**
     * Created and attached in initView. onDragNext asks it to load the page at detailPath.
     */
    private GoodsFragment goodsFragment;

    /**
     * 拖到下一页时加载图文详情
     */
    DragLayout.ShowNextPageNotifier nextPageNotifier = new DragLayout.ShowNextPageNotifier() {
        // Registered on draglayout only in getData's success path, which is after detailPath has
        // been set from the server's "graphics" field.
        @Override
        public void onDragNext() {
            goodsFragment.initView(GoodsDetailActivity.this, detailPath);
        }

    };


    /**
     * 数量输入框、增减、加入购物车、立即购买
     */
    private EditText etCount;
    private ImageView ivMinus, ivPlus;
    private TextView tvAddCar, tvBuy;

    /**
     * All of these except tvJiFen are filled from cartEntity in onCreate. tvJiFen is filled from
     * the server's "comIntegral" value.
     */
    private TextView tvJiFen, tvTitle, tvContent, tvPrice, tvUnit, tvSellCount, tvType, tvSellerName;
    private CartEntity cartEntity;


    /**
     * Holds the quantity text last read from etCount when a cart or buy button was pressed.
     */
    private String count = "", detailPath;

    /**
     * Steps run in this order: read the intent entity, start the product request, attach the
     * fragment, fill the text views, wire the title bar, then bind the banner, quantity and action
     * views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_detail);

        tipsViews = findViewById(R.id.tipsView);
        draglayout = findViewById(R.id.draglayout);

        // The retry tap repeats the whole product request for the same product id, including the
        // banner setup and the listener registration.
        tipsViews.setTipsClickListener(new TipsViews.TipsOnClickListener() {
            @Override
            public void OnClick() {
                getData(cartEntity.getProductId());
            }
        });

        tvJiFen = findViewById(R.id.tv_jifen);
        tvTitle = findViewById(R.id.tv_title);
        tvContent = findViewById(R.id.tv_content);
        tvPrice = findViewById(R.id.tv_curPrice);
        tvUnit = findViewById(R.id.tv_priceUnit);
        tvSellCount = findViewById(R.id.tv_sellCount);
        tvType = findViewById(R.id.tv_type);
        tvSellerName = findViewById(R.id.tv_sellName);

        // The caller must put a CartEntity under "data". onCreate reads fields from it right away,
        // and getData and addToCart use its product and seller ids.
        cartEntity =  (CartEntity) getIntent().getSerializableExtra("data");

        // The request starts before banner and the quantity views are looked up further down. Its
        // success callback uses banner and draglayout.
        getData(cartEntity.getProductId());


        // Adds GoodsFragment to the R.id.second container, which the drag layout shows as its next
        // page.
        initView();

        tvTitle.setText(cartEntity.getProductName());
        tvContent.setText(cartEntity.getContent());
        // Concatenating with "" turns the price into text for setText.
        tvPrice.setText(cartEntity.getProductPrice()+"");
        tvUnit.setText(cartEntity.getUnit());
        tvSellCount.setText("已售："+cartEntity.getSellCount());
        tvSellerName.setText(cartEntity.getSellerName());
        tvType.setText("类型："+cartEntity.getType());

        titleView = (TitleView) findViewById(R.id.titleLayout);
        titleView.setLeftImageViewImage(R.mipmap.icon_back);
        titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        titleView.setRightTextViewName("客服");
        titleView.setRightRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so repeated taps can't open several connections. It is re-enabled on an
                // open failure, or in openDealerChat once the dealer request has been
                // issued, not when it returns.
                titleView.setRightClickable(false);
                // Both branches end in openDealerChat when the client opens without error. Only
                // the open-failure branch re-enables the button itself.
                if(LCChatKit.getInstance().getClient() != null){
                    // An existing client is always closed and then opened again for
                    // MyApplication.USER_ID inside openDealerChat, so the chat uses a fresh
                    // client for the current user. An error from close is not checked.
                    LCChatKit.getInstance().getClient().close(new AVIMClientCallback() {
                        @Override
                        public void done(AVIMClient avimClient, AVIMException e) {
                            openDealerChat();
                        }
                    });
                }else {
                    //以当前用户id建立连接
                    LCChatKit.getInstance().open(MyApplication.USER_ID, new AVIMClientCallback() {
                        @Override
                        public void done(AVIMClient avimClient, AVIMException e) {
                            //建立连接成功
                            if (null == e) {
                                openDealerChat();
                            }else {
                                // Without this the button would stay disabled after a failed open,
                                // because openDealerChat is not reached.
                                titleView.setRightClickable(true);
                                Toast.makeText(GoodsDetailActivity.this,e.toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });

        banner = findViewById(R.id.banner);
        etCount = findViewById(R.id.tv_count);
        ivMinus = findViewById(R.id.iv_minue);
        ivPlus = findViewById(R.id.iv_plus);
        tvAddCar = findViewById(R.id.tv_add_to_car);
        tvBuy = findViewById(R.id.tv_buy);






        // Each view gets its own listener instance. OnClickListen keeps no state and picks the
        // action from the clicked view's id.
        ivMinus.setOnClickListener(new OnClickListen());
        ivPlus.setOnClickListener(new OnClickListen());
        tvAddCar.setOnClickListener(new OnClickListen());

        tvBuy.setOnClickListener(new OnClickListen());
    }

    /**
     * Asks the server for the dealer of MyApplication.USER_ID and reads the dealer id from the
     * "id" field of the response JSON. It then opens the chat client for the current user and, if
     * that succeeds, starts LCIMConversationActivity with the dealer id as PEER_ID. Errors at each
     * stage are shown as centered toasts.
     */
    private void openDealerChat(){
        Observable observable =  MyHttps.getInstance().getRetrofitService()
                .findDealerByCus(MyApplication.USER_ID);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object response, String message) {
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    final String dealerId = jsonObject.optString("id");

                    //以当前用户id建立连接
                    LCChatKit.getInstance().open(MyApplication.USER_ID, new AVIMClientCallback() {
                        @Override
                        public void done(AVIMClient avimClient, AVIMException e) {
                            //建立连接成功
                            if (null == e) {
                                Intent intent =  new Intent(GoodsDetailActivity.this, LCIMConversationActivity.class);
                                intent.putExtra(LCIMConstants.PEER_ID,dealerId);
                                startActivity(intent);
                            }else {
                                UIHelper.showToastAsCenter(GoodsDetailActivity.this,e.toString());
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response that cannot be parsed is treated as a failure and shown as a
                    // toast with a fixed network-error message.
                    Failure(response, "网络异常");
                }
            }

            @Override
            public void Failure(Object response, String message) {
                UIHelper.showToastAsCenter(GoodsDetailActivity.this,message);

            }

            @Override
            public void Error(String message) {
                UIHelper.showToastAsCenter(GoodsDetailActivity.this,message);
            }
        }, MyApplication.getLoadingContent(this),true);
        // Runs as soon as request returns, before any callback fires. The button is clickable
        // again while the dealer lookup and chat open are still pending.
        titleView.setRightClickable(true);
    }






    private void initView(){
        goodsFragment = new GoodsFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.second,goodsFragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarted on each resume to match the stop in onPause, so the banner does not cycle
        // while the screen is hidden.
        banner.startAutoPlay();

    }

    @Override
    protected void onPause() {
        super.onPause();
        //停止轮播
        banner.stopAutoPlay();
    }




    /**
     * Loads the product by id and parses the response as JSON. Each "img" entry has every "|"
     * removed and the image base URL put in front, so "a.jpg|" becomes base + "a.jpg". "graphics"
     * is cleaned the same way into detailPath. On success it marks the tips view done, shows the
     * points, configures the banner and enables the drag.
     */
    private void getData(String productId) {

        Observable observable = MyHttps.getInstance().getRetrofitService().indexByIdProduct(productId);



        MyHttps.getInstance().request(GoodsDetailActivity.this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object response, String message) {
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    JSONArray imgArray = jsonObject.optJSONArray("img");

                    // The null check is in the loop condition, so a response without an "img"
                    // array adds no images instead of throwing.
                    for (int i = 0; imgArray != null && i < imgArray.length(); i++) {
                        String url = imgArray.optString(i).replace("|","");
                        adsList.add(MyHttps.getInstance().getImgUrl() + url);
                    }
                    String jifen = jsonObject.optString("comIntegral");
                    String path = jsonObject.optString("graphics").replace("|","");

                    detailPath = MyHttps.getInstance().getImgUrl() + path;

                    tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_SUCCESS);
                    tvJiFen.setText(jifen);

                    banner.setImages(adsList).setImageLoader(new ImageLoaders())
                            //设置轮播动画
                            .setBannerAnimation(DefaultTransformer.class)
                            //设置指示器的位置，小点点，左中右。
                            .setIndicatorGravity(7)
                            .updateBannerStyle(1);
                    // Enabling the drag only here keeps onDragNext from passing detailPath to the
                    // fragment before the server has supplied it.
                    draglayout.setNextPageListener(nextPageNotifier);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure goes to this callback's own Error, so the tips view shows
                    // the no-data state with a fixed message.
                    Error("网络异常");
                }
            }

            @Override
            public void Failure(Object response, String message) {
                // Shows the response object's text in the no-network state, not the message
                // argument.
                tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_NONETWORK, response.toString());
            }

            @Override
            public void Error(String message) {
                tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_NODATA, message);
            }
        }, MyApplication.getLoadingContent(this), true);

    }

    /**
     * Posts one cart line for the current user (cusId), with product id, unit price, quantity text
     * and seller id under the keys the service expects. The response text is shown as a toast on
     * both success and failure.
     */
    private void addToCart(String id, String price, String num, String sellId) {

        Map<String, String> map = new HashMap<>();
        map.put("cusId", MyApplication.USER_ID);
        map.put("proId", id);
        map.put("majorPrice", price);
        map.put("majorNum", num);
        map.put("venderId", sellId);

        Observable observable = MyHttps.getInstance().getRetrofitService().saveOrdShopcar(map);

        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object response, String message) {
                UIHelper.showToastAsCenter(GoodsDetailActivity.this, response.toString());

            }

            @Override
            public void Failure(Object response, String message) {
                UIHelper.showToastAsCenter(GoodsDetailActivity.this, response.toString());
            }

            @Override
            public void Error(String message) {
                UIHelper.showToastAsCenter(GoodsDetailActivity.this, message);
            }
        }, MyApplication.getLoadingContent(this), true);


    }


    /**
     * 消息处理机制
     */


    private Handler mHandler = new Handler() {
        // Reads msg.obj as a String in every case. SUCCESS_MESSAGE does the same banner and
        // listener setup as getData's success path, and unknown codes are ignored.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SUCCESS_MESSAGE:
                    tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_SUCCESS);
                    String jifen = (String) msg.obj;
                    tvJiFen.setText(jifen);
                    banner.setImages(adsList).setImageLoader(new ImageLoaders())
                            //设置轮播动画
                            .setBannerAnimation(DefaultTransformer.class)
                            //设置指示器的位置，小点点，左中右。
                            .setIndicatorGravity(7)
                            .updateBannerStyle(1);
                    draglayout.setNextPageListener(nextPageNotifier);
                    break;
                case ERROR_MESSAGE:
                    String errorMessage = (String) msg.obj;
                    tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_NODATA, errorMessage);
                    break;

                case FAIL_MESSAGE:
                    String failureMessage = (String) msg.obj;
                    tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_NONETWORK, failureMessage);
                    break;
                case ADD_MESSAGE_SUCCESS:
                    String addSuccess = (String) msg.obj;
                    UIHelper.showToastAsCenter(GoodsDetailActivity.this, addSuccess);
                    break;

                case ADD_MESSAGE_FAIL:
                    String addFail = (String) msg.obj;
                    UIHelper.showToastAsCenter(GoodsDetailActivity.this, addFail);
                    break;
            }
        }
    };


    /**
     * Shared handler for the minus, plus, add-to-cart and buy views. It dispatches on the view id.
     */
    private class OnClickListen implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.iv_minue:
                case R.id.iv_plus:
                    // An empty or unreadable count counts as 1; the count never goes below 1.
                    int num;
                    try {
                        num = Integer.parseInt(etCount.getText().toString());
                    } catch (NumberFormatException e) {
                        num = 1;
                    }
                    // Examples: "3" with minus gives 2; "1" with minus gives 0, which Math.max
                    // shows as 1; "abc" with plus becomes 1 and then 2.
                    num += v.getId() == R.id.iv_plus ? 1 : -1;
                    etCount.setText(Math.max(num, 1) + "");
                    break;
                case R.id.tv_add_to_car:  //加入购物车

                    // Only empty text falls back to "1". Any other text, including "0", goes to
                    // addToCart as typed.
                    count = etCount.getText().toString();
                    if(StringUtil.isEmpty(count)){
                        count = "1";
                    }


                    addToCart(cartEntity.getProductId(),cartEntity.getProductPrice()+"",count,cartEntity.getSellerId());


                    break;
                case R.id.tv_buy:  //立即购买

                    count = etCount.getText().toString();
                    if(StringUtil.isEmpty(count)){
                        UIHelper.showToastAsCenter(GoodsDetailActivity.this,"数量不得为空");
                        return;
                    }
                    // Compares the text to exactly "0". Empty text was already rejected above.
                    if(count.equals("0")){
                        UIHelper.showToastAsCenter(GoodsDetailActivity.this,"数量不得为零");
                        return;
                    }

                    if(cartEntity == null){
                        UIHelper.showToastAsCenter(GoodsDetailActivity.this,"商品信息获取失败，请重试");
                        return;
                    }
                    // Builds the list shape ConfirmOrderActivity receives: a seller group item
                    // (type 0), then a product item (type 1) that points back to the group. The
                    // group also holds the product in its own item list.
                    Intent intent = new Intent(GoodsDetailActivity.this, ConfirmOrderActivity.class);  //跳转订单确认
                    ArrayList<CartEntity> entityList = new ArrayList<>();
                    ArrayList<CartEntity> productList = new ArrayList<>();

                    CartEntity group = new CartEntity();
                    group.setSellerId(cartEntity.getSellerId());
                    group.setSellerName(cartEntity.getSellerName());
                    group.setItemType(0);

                    CartEntity product = new CartEntity();
                    product.setItemType(1);
                    product.setGroupEntity(group);  //设置组
                    // The typed count is stored as both the sell count and the product count of
                    // the order line.
                    product.setSellCount(count);
                    product.setProductName(cartEntity.getProductName());
                    product.setImgUrl(cartEntity.getImgUrl());
                    product.setContent(cartEntity.getContent());
                    product.setProductPrice(cartEntity.getProductPrice());
                    product.setProductCount(count);
                    product.setChildCheck(true);
                    product.setProductId(cartEntity.getProductId());
                    //立即购买购物车设置为空
                    product.setCart_id("");
                    product.setShopId(cartEntity.getShopId());

                    productList.add(product);
                    group.setItemList(productList);
                    entityList.add(group);
                    entityList.add(product);


                    // Passes the flat list with the group first, then the product. ordStype is set
                    // to 0.
                    intent.putExtra("data", entityList);
                    intent.putExtra("ordStype", 0);

                    startActivity(intent);
                    break;
            }
        }
    }
}
