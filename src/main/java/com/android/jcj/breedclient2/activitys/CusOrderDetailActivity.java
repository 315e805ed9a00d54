/*
 * Shows one customer order, loads its line items from the server, and lets the user ship it,
 * cancel it or, for status 2, complete delivery with photo proof. onCreate starts a location fix
 * whose listener fills the latitude, longitude and address fields, and those values are drawn onto
 * each camera photo in onActivityResult. withRx then compresses the photo and appends it to
 * photoFiles for display and to dataList as bytes, keeping the two lists in step. Confirming
 * delivery copies dataList into uploadQueue, and uploadPhoto sends one photo per request;
 * saveOrder runs only when the queue is empty. The list of order items is shared by reference
 * between getListData, the add-order result and MyListAdapter, whose weight dialog rewrites counts
 * and totals in place.
 */
package com.android.jcj.breedclient2.activitys;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.base.BaseActivity;
import com.android.jcj.breedclient2.dialog.AlertView;
import com.android.jcj.breedclient2.dialog.OnItemClickListener;
import com.android.jcj.breedclient2.https.BaseObserver;
import com.android.jcj.breedclient2.https.MyHttps;
import com.android.jcj.breedclient2.services.LocationService;
import com.android.jcj.breedclient2.utils.FileUtil;
import com.android.jcj.breedclient2.utils.ImageUtil;
import com.android.jcj.breedclient2.utils.StringUtil;
import com.android.jcj.breedclient2.utils.UIHelper;
import com.android.jcj.breedclient2.utils.UploadPic;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.Poi;
import com.entitys.CusOrderEntity;
import com.entitys.OrderItem;
import com.luban.Luban;
import com.views.CustomGridView;
import com.views.CustomListView;
import com.views.TipsViews;
import com.views.TitleView;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CusOrderDetailActivity extends BaseActivity {
    /**
     * Request code for AddOrderActivity; onActivityResult tells it apart from
     * UploadPic.REQUEST_CAMERA, which marks camera results.
     */
    private static final int REQUEST_CODE_ADD = 10040;
    private TextView tvOrderNum, tvPay, tvName, tvPhone, tvAddress, tvTime, tvDeliver, tvCancel,
            tvStatus;
    /**
     * Editable only when the order status is 2, because the else branch in onCreate makes it
     * unfocusable. Its text becomes ordAccount when delivery is confirmed.
     */
    private EditText tvTotalPrice;
    private CustomGridView gridView;
    private CusOrderEntity orderEntity;
    private PhotoAdapter adapter;
    /**
     * Compressed photo files shown by PhotoAdapter, which holds this same list instance, so
     * changes here appear after notifyDataSetChanged.
     */
    private List<File> photoFiles = new ArrayList<>();
    private List<File> fileList = new ArrayList<>();
    private TipsViews tipsViews;
    private LinearLayout bottom, photoRootLayout;
    /**
     * Raw bytes of each compressed photo, index-parallel with photoFiles; this is the list that
     * actually gets uploaded.
     */
    private ArrayList<byte[]> dataList = new ArrayList<>();
    /**
     * Snapshot of dataList taken when delivery is confirmed. uploadPhoto removes the head after
     * each successful upload, so the head is always the next photo to send.
     */
    private ArrayList<byte[]> uploadQueue = new ArrayList<>();
    private CompositeDisposable mDisposable;
    private CustomListView listView;
    /**
     * Order items, shared by reference with MyListAdapter and returned by its getAdapterData, so
     * every edit through the adapter changes this list.
     */
    private ArrayList<OrderItem> list = new ArrayList<>();
    private MyListAdapter listAdapter;
    private UploadPic uploadPic;
    /**
     * Payment code sent as ordWay in saveOrder; it starts at 1, and setClickListen maps sheet
     * positions 0 to 3 onto codes 1, 2, 4 and 5.
     */
    private int payType = 1;
    private ProgressDialog mDialog;
    private TitleView titleView;
    private LocationService locationService;
    /**
     * ordAccount holds the order total as text; it is recomputed after loading, after an added
     * item, after a weight edit and when the total field is found empty.
     */
    private String locationAddr, ordAccount;
    /**
     * Text forms of the last accepted location fix. They stay null until the listener accepts one,
     * and setDefaultImg refuses to open the camera while strLongitude is empty.
     */
    private String strLatitude, strLongitude;
    /**
     * Set when the order status is not 2; MyListAdapter then attaches no click listener to the
     * weight cells, so items can't be edited.
     */
    private boolean unAbleClicked = false;

    private InputMethodManager imm;
    /**
     * The edit field and layout of the most recently opened weight dialog; closeKeyboard reads
     * this field, so it always acts on the newest dialog.
     */
    private EditText etTmpContent;
    private ViewGroup extView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cus_order_detail);
        // Holds the subscriptions created by withRx; onDestroy clears it so a compression that
        // finishes late doesn't update the adapters.
        mDisposable = new CompositeDisposable();
        mDialog = new ProgressDialog(this);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setCanceledOnTouchOutside(false);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Shows the progress dialog before the order is read; the location listener dismisses it
        // on its first callback, whether or not the fix is accepted.
        startLocation();

        // The caller passes the order under the key "data". The list request starts here, but its
        // success handler uses tvPay, tipsViews, listView and tvTotalPrice, which are only
        // assigned further down in this method.
        orderEntity = (CusOrderEntity) getIntent().getSerializableExtra("data");
        getListData(orderEntity.getOrderID(), null);

        photoRootLayout = (LinearLayout) findViewById(R.id.ll_photo_root);
        tvOrderNum = (TextView) findViewById(R.id.tv_order_number);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvPhone = (TextView) findViewById(R.id.tv_phone);
        tvAddress = (TextView) findViewById(R.id.tv_address);
        tvTime = (TextView) findViewById(R.id.tv_time);
        gridView = (CustomGridView) findViewById(R.id.gridview);
        tvDeliver = (TextView) findViewById(R.id.tv_deliver);
        tipsViews = (TipsViews) findViewById(R.id.tipsView);
        tvTotalPrice = (EditText) findViewById(R.id.tv_total_price);
        tvOrderNum.setText(orderEntity.getOrderNum());
        tvName.setText(orderEntity.getDeliverName());
        tvPhone.setText(orderEntity.getPhone());
        tvAddress.setText(orderEntity.getAddress());
        tvTime.setText(orderEntity.getTime());
        tvPay = (TextView) findViewById(R.id.tv_pay_method);
        listView = (CustomListView) findViewById(R.id.listview);
        titleView = (TitleView) findViewById(R.id.titleLayout);
        titleView.setLeftImageViewImage(R.mipmap.icon_back);
        titleView.setLeftRelativeLayoutClick(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Status 2 shows the photo section and a title action that opens AddOrderActivity with the
        // order ID. The added item comes back through onActivityResult under REQUEST_CODE_ADD.
        if (orderEntity.getStatus() == 2) {
            photoRootLayout.setVisibility(View.VISIBLE);

            titleView.setRightTextViewName("追加订单");
            titleView.setRightRelativeLayoutClick(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CusOrderDetailActivity.this, AddOrderActivity.class);
                    intent.putExtra("data", orderEntity.getOrderID());
                    startActivityForResult(intent, REQUEST_CODE_ADD);
                }
            });
        } else {
            tvTotalPrice.setFocusable(false);
            unAbleClicked = true;
        }
        // The tips view's retry reloads the items, this time passing a loading message where the
        // first load passed null.
        tipsViews.setTipsClickListener(new TipsViews.TipsOnClickListener() {
            @Override
            public void OnClick() {
                getListData(orderEntity.getOrderID(), MyApplication.getLoadingContent(CusOrderDetailActivity.this));
            }
        });
        tvStatus = (TextView) findViewById(R.id.tv_status);
        tvCancel = (TextView) findViewById(R.id.tv_cancel);
        bottom = (LinearLayout) findViewById(R.id.bottom);
        adapter = new PhotoAdapter(this, photoFiles);
        gridView.setAdapter(adapter);
        uploadPic = new UploadPic(this);
        // Returning true only for ACTION_MOVE consumes drag events so the grid itself never
        // scrolls; taps still reach the cells.
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE;//禁止GridView滑动
            }
        });

        // Completing delivery needs at least one photo and a non-empty total; each check shows a
        // toast and stops before any request is made.
        tvStatus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The queue is refilled from dataList on every tap, so the removals made during
                // upload never shrink dataList, and a retry after a failure starts again from the
                // full set.
                uploadQueue.clear();
                uploadQueue.addAll(dataList);
                if (uploadQueue.isEmpty()) {
                    UIHelper.showToastAsCenter(CusOrderDetailActivity.this, "请拍照上传");
                    return;
                }
                ordAccount = tvTotalPrice.getText().toString();
                // When the total field is empty, the total is rebuilt from the item totals and the
                // method still returns, so the user has to tap again. Example: item totals "12.5"
                // and "7.25" give "19.75".
                if (StringUtil.isEmpty(ordAccount)) {
                    UIHelper.showToastAsCenter(CusOrderDetailActivity.this, "价格计算失败，请稍后重试");
                    if (!list.isEmpty()) {
                        double total = 0;
                        for (int i = 0; i < list.size(); i++) {
                            total += Double.parseDouble(list.get(i).getTotalPrice());
                        }
                        ordAccount = String.format("%.2f", total);
                        tvTotalPrice.setText(ordAccount);
                    }
                    return;
                }
                // The dialog has a single confirm button, so position 0 is the only one that
                // starts the upload; cancel leaves the queue unsent.
                new AlertView("货物已送达？", null, "取消", new String[]{"确定"}, null, CusOrderDetailActivity.this, AlertView.Style.Alert, new
                        OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        if (position == 0) {
                            // Only the first photo is sent here. uploadPhoto then walks the rest of
                            // uploadQueue one request at a time before submitting the order.
                            String photoBase64 = convertIconToString(uploadQueue.get(0));
                            uploadPhoto(photoBase64);
                        }
                    }
                }).show();
            }
        });

        // Cancelling sends the order ID through cancelOrder; on success that method finishes the
        // activity with RESULT_OK.
        tvCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertView("确定取消？", null, "取消", new String[]{"确定"}, null, CusOrderDetailActivity.this, AlertView
                        .Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        if (position == 0) {
                            cancelOrder(orderEntity.getOrderID());
                        }
                    }
                }).show();
            }
        });

        // Shipping sends the order ID through deliverData; on success that method also finishes
        // with RESULT_OK.
        tvDeliver.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertView("确定发货？", null, "取消", new String[]{"确定"}, null, CusOrderDetailActivity.this, AlertView
                        .Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        if (position == 0) {
                            deliverData(orderEntity.getOrderID());
                        }
                    }
                }).show();
            }
        });

        // Status 1 shows only the ship button and status 2 shows the bottom layout; for any other
        // status both keep their layout defaults.
        switch (orderEntity.getStatus()) {
            case 1:
                tvDeliver.setVisibility(View.VISIBLE);
                break;
            case 2:
                bottom.setVisibility(View.VISIBLE);

                break;
        }
    }

    /**
     * Only getListData calls this, and only when the order's ordWay isn't 3 and its status is 2,
     * so the payment method can be changed only then.
     */
    private void setClickListen() {
        tvPay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertView(null, null, "取消", null, new String[]{"现金", "刷卡", "银行转账", "欠款"},
                        CusOrderDetailActivity.this, AlertView.Style.ActionSheet, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        String payName = "";
                        // Cancelling the sheet keeps payType and writes its label again; the
                        // switch only covers codes 1, 2, 4 and 5, which are the only values this
                        // class assigns.
                        if (position == AlertView.CANCEL_POSITION) {
                            switch (payType) {
                                case 1:
                                    payName = "现金";
                                    payType = 1;
                                    break;
                                case 2:
                                    payName = "刷卡";
                                    payType = 2;
                                    break;
                                case 4:
                                    payName = "银行转账";
                                    payType = 4;
                                    break;
                                case 5:
                                    payName = "欠款";
                                    payType = 5;
                                    break;
                            }
                        } else {
                            // Sheet positions map to codes with a gap: 0→1, 1→2, 2→4, 3→5. Code 3
                            // is never offered because getListData treats ordWay 3 as already paid
                            // online.
                            switch (position) {
                                case 0:
                                    payName = "现金";
                                    payType = 1;
                                    break;
                                case 1:
                                    payName = "刷卡";
                                    payType = 2;
                                    break;
                                case 2:
                                    payName = "银行转账";
                                    payType = 4;
                                    break;
                                case 3:
                                    payName = "欠款";
                                    payType = 5;
                                    break;
                            }
                        }
                        tvPay.setText(payName);
                    }
                }).show();
            }
        });
    }

    /**
     * Uses the application-wide LocationService with its default options and registers mListener;
     * onDestroy unregisters the listener and stops the service.
     */
    private void startLocation() {
        mDialog.setMessage("正在获取位置信息");
        mDialog.show();
        locationService = ((MyApplication) getApplication()).locationService;
        locationService.registerListener(mListener);
        locationService.setLocationOption(locationService.getDefaultLocationClientOption());
        locationService.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before the service stops, and the disposables are cleared before
        // the activity is torn down, so no callback reaches views that are gone.
        locationService.unregisterListener(mListener);
        locationService.stop();
        mDisposable.clear();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera result: the photo at UploadPic's camera path gets the coordinate line and, when
        // an address is known, the address line drawn onto it by ImageUtil.doodleBm. If the drawn
        // bitmap is null, or saving fails, the photo is dropped without a message.
        if (requestCode == UploadPic.REQUEST_CAMERA && resultCode == RESULT_OK) {
            //照相
            String pathName = uploadPic.getCameraPath();
            String coordinates = "经度：" + strLongitude + " 纬度：" + strLatitude;
            String address = "地址：" + locationAddr;
            if (StringUtil.isEmpty(locationAddr)) address = "";
            Bitmap bmp = ImageUtil.doodleBm(pathName, coordinates, address);
            if (bmp == null) return;
            // The stamped bitmap is written to one fixed file, then handed to withRx for
            // compression. The files field is reused as a one-element input list.
            String photoPath = saveBitmap(bmp);
            if (photoPath == null) return;
            files.clear();
            files.add(new File(photoPath));
            withRx(files, coordinates, address);
        }
        // Add-order result: the returned item is appended to the shared list and the total is
        // recomputed to two decimals. Example: item totals 10 and 5.5 give "15.50". The adapter is
        // created here if the initial load never built it.
        if (requestCode == REQUEST_CODE_ADD && resultCode == RESULT_OK && data != null) {
            OrderItem item = (OrderItem) data.getSerializableExtra("data");
            list.add(item);
            tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_SUCCESS);
            if (listAdapter == null) {
                listAdapter = new MyListAdapter(this, list);
                listView.setAdapter(listAdapter);
            } else {
                listAdapter.notifyDataSetChanged();
            }
            double total = 0;
            for (int i = 0; i < list.size(); i++) {
                total += Double.parseDouble(list.get(i).getTotalPrice());
            }
            ordAccount = String.format("%.2f", total);
            tvTotalPrice.setText(ordAccount);

        }
    }

    /**
     * Reused input list for withRx; it is cleared before each camera result adds its single file.
     */
    List<File> files = new ArrayList<>();

    /**
     * Compresses the given files with Luban on an io thread and handles the result on the main
     * thread. Any error is swallowed by switching to an empty Flowable, so on failure the
     * subscriber never runs and no photo is added.
     */
    private <T> void withRx(List<T> pics, final String coordinates, final String address) {
        mDisposable.add(Flowable.just(pics)
                .observeOn(Schedulers.io())
                .map(new Function<List<T>, List<File>>() {
                    @Override
                    public List<File> apply(@NonNull List<T> list) throws Exception {
                        // Writes the compressed copies into the app image folder; the 100 passed
                        // to ignoreBy is Luban's size threshold below which files are not
                        // compressed.
                        return Luban.with(CusOrderDetailActivity.this)
                                .setTargetDir(getPath())
                                .load(list)
                                .ignoreBy(100)
                                .get();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                    }
                })
                .onErrorResumeNext(Flowable.<List<File>>empty())
                .subscribe(new Consumer<List<File>>() {
                    @Override
                    public void accept(@NonNull List<File> list) {
                        // Only the first output file is used, which matches the single file sent
                        // from onActivityResult. Adding to dataList and photoFiles in the same
                        // callback keeps the two lists aligned by index.
                        String path = list.get(0).getAbsolutePath();
                        byte[] data = ImageUtil.getImageByte(path);
                        dataList.add(data);
                        photoFiles.add(new File(path));
                        adapter.notifyDataSetChanged();
                    }
                }));
    }

    /**
     * The image folder path is built from two MyApplication constants and resolved by FileUtil;
     * withRx and saveBitmap both write there.
     */
    private String getPath() {
        String path = MyApplication.FILE_FLAG + File.separator + MyApplication.FILE_IMAGE;
        return FileUtil.getAppSdcardDateFolder(path);
    }

    /**
     * 保存图片到本地
     */

    public String saveBitmap(Bitmap bm) {
        File f;
        try {
            // The name is fixed, so each capture deletes and replaces the previous stamped file;
            // the compressed copy that Luban writes is the one kept in photoFiles.
            f = new File(getPath() + File.separator + "test.jpg");
            if (f.exists()) {
                f.delete();
            }
            if (!f.exists()) {
                File dir = new File(f.getParent());
                dir.mkdirs();
                f.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(f);
            // JPEG at quality 100, so Luban is the only lossy step. An IOException returns null,
            // and onActivityResult stops on null.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return f.getAbsolutePath();
    }

    /**
     * Reads the EXIF orientation tag and turns it into a rotation angle: 90, 180 or 270 for those
     * tags, and 0 for normal, any other tag or a file that can't be read.
     */
    private int getBitmapDegree(String absolutePath) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(absolutePath);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface
                    .ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * Rotates by the given angle through a Matrix. If the copy fails with OutOfMemoryError, the
     * original is returned unchanged; otherwise the original is recycled, so callers must use only
     * the returned bitmap.
     */
    public static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degree) {
        Bitmap returnBitmap = null;
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        try {
            returnBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
        }

        if (returnBitmap == null) {
            returnBitmap = bitmap;
        }
        if (bitmap != returnBitmap) {
            bitmap.recycle();
        }
        return returnBitmap;
    }

    /**
     * Encodes the photo bytes as Base64 text for the photo field of uploadPhoto. Base64 output is
     * ASCII, so the default-charset String keeps it unchanged. Returns null if encoding throws.
     */
    public static String convertIconToString(byte[] data) {
        try {
            Base64 base64 = new Base64();
            byte[] bytes = base64.encode(data);
            return new String(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The response is a JSON array: element 0 is the order header with ordWay, and element 1 is
     * the item array. showText is the loading message; the first call from onCreate passes null.
     */
    private void getListData(String ordID, String showText) {
        Map<String, String> param = new HashMap<>();
        param.put("ordId", ordID);
        param.put("userId", MyApplication.USER_ID);
        Observable<Object> ob = MyHttps.getInstance().getRetrofitService().dealerOrderDetailList(param);
        MyHttps.getInstance().request(this, ob, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object contentObj, String msg) {
                try {
                    // A JSONException leaves the items added so far in the list, but skips the
                    // adapter refresh and the total below.
                    JSONArray arr = new JSONArray(contentObj.toString());
                    JSONArray itemList = arr.optJSONArray(1);
                    for (int i = 0; i < itemList.length(); i++) {
                        JSONObject item = itemList.optJSONObject(i);
                        OrderItem orderItem = new OrderItem();
                        orderItem.setProductCount(item.optString("majorWeight"));
                        orderItem.setShopName(item.optString("majorCateName"));
                        orderItem.setProductName(item.optString("majorProName"));
                        orderItem.setOrdDetailId(item.optString("ordDetailId"));
                        orderItem.setOrdItemId(item.optString("ordItemId"));
                        orderItem.setSinglePrice(item.optString("majorPrice"));
                        orderItem.setTotalPrice(item.optString("majorAccount"));

                        // majorWay chooses the unit label: 1 gives tons (吨) and 2 gives bags (袋);
                        // any other value leaves the unit unset, and the row shows whatever
                        // OrderItem holds.
                        int majorWay = item.optInt("majorWay");
                        if (majorWay == 1) {
                            orderItem.setUnit("吨");
                        } else if (majorWay == 2) {
                            orderItem.setUnit("袋");
                        }
                        list.add(orderItem);
                    }

                    // ordWay 3 means paid online: the label is fixed and no payment picker is
                    // attached.
                    int ordWay = arr.optJSONObject(0).optInt("ordWay");//判断支付方式
                    if (ordWay == 3) {
                        tvPay.setText("线上已支付");
                    } else {
                        if (orderEntity.getStatus() == 2)
                            setClickListen();

                    }
                    tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_SUCCESS);
                    if (listAdapter == null) {
                        listAdapter = new MyListAdapter(CusOrderDetailActivity.this, list);
                        listView.setAdapter(listAdapter);
                    } else {
                        listAdapter.notifyDataSetChanged();
                    }

                    // Sums the item totals with MyApplication.doubleAdd. The result is turned into
                    // text by plain concatenation rather than %.2f, so 20 shows as "20.0", while
                    // the other recalculations would show "20.00".
                    double total = 0;
                    for (int i = 0; i < list.size(); i++) {
                        double value = Double.parseDouble(list.get(i).getTotalPrice());
                        total = MyApplication.doubleAdd(value, total);
                    }
                    ordAccount = total + "";
                    tvTotalPrice.setText(ordAccount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void Failure(Object ErrorObj, String content_msg) {
                // The message from the failure is shown in the tips view, whose click listener
                // then offers a reload.
                tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_NONETWORK, content_msg);
            }

            @Override
            public void Error(String result) {
                tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_NONETWORK, result);
            }
        }, showText, false);
    }

    /**
     * Sends one Base64 photo with param_type 3. Each success removes the sent head of uploadQueue
     * and calls this method again for the next photo, so uploads run one after another.
     */
    private void uploadPhoto(String photoBase64) {
        Map<String, String> param = new HashMap<>();
        param.put("photo", photoBase64);
        param.put("param_type", "3");
        Log.e("lp", "上传图片");
        Observable<Object> ob = MyHttps.getInstance().getRetrofitService().dealerUploadAndroid(param);
        MyHttps.getInstance().request(this, ob, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object contentObj, String msg) {
                Log.e("lp", "remove之前  " + uploadQueue.size());
                // After a failure the chain simply stops, and the queue keeps the remaining
                // photos; the next confirm tap refills it from dataList and sends every photo
                // again.
                if (!uploadQueue.isEmpty())
                    uploadQueue.remove(0);
                Log.e("lp", "remove之后  " + uploadQueue.size());
                if (!uploadQueue.isEmpty()) {
                    String photoBase64 = convertIconToString(uploadQueue.get(0));
                    uploadPhoto(photoBase64);
                } else {
                    // When the queue is empty, each item becomes
                    // "ordItemId,ordDetailId,singlePrice,productCount,totalPrice;". Example for
                    // two items: "i1,d1,3.5,2.0,7.00;i2,d2,1.25,4.0,5.00;".
                    String result = "";
                    ArrayList<OrderItem> items = listAdapter.getAdapterData();
                    for (OrderItem item : items) {
                        String record = item.getOrdItemId() + "," + item.getOrdDetailId() + "," + item.getSinglePrice() +
                                "," + item.getProductCount() + "," + item.getTotalPrice();
                        result += (record + ";");
                    }
                    // ordAccount is the total-field text read at the confirm tap, and payType is
                    // whatever the picker last set, or 1 if it was never used.
                    saveOrder(orderEntity.getOrderID(), orderEntity.getOrdShippId(), ordAccount, payType + "", strLongitude, strLatitude,
                            result);
                }
            }

            @Override
            public void Failure(Object ErrorObj, String content_msg) {
                UIHelper.showToastAsCenter(CusOrderDetailActivity.this, content_msg);
            }

            @Override
            public void Error(String result) {
                UIHelper.showToastAsCenter(CusOrderDetailActivity.this, result);
            }
        }, MyApplication.getLoadingContent(this), true);
    }

    /**
     * Submits the completed delivery with the order ID, shipping ID, total, payment code,
     * coordinates and the item records. On success it shows the server's content text and finishes
     * with RESULT_OK so the caller can refresh.
     */
    private void saveOrder(String ordID, String ordShippId, String account, String ordWay, String lon, String lat,
                          String cate_majors) {
        Map<String, String> param = new HashMap<>();
        param.put("userId", MyApplication.USER_ID);
        param.put("ordId", ordID);
        param.put("ordShippId", ordShippId);
        param.put("ordAccount", account);
        param.put("ordWay", ordWay);
        param.put("lon", lon);
        param.put("lat", lat);
        param.put("cate_majors", cate_majors);
        Observable<Object> ob = MyHttps.getInstance().getRetrofitService().saveOrder(param);
        MyHttps.getInstance().request(this, ob, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object contentObj, String msg) {
                UIHelper.showToastAsCenter(CusOrderDetailActivity.this, contentObj.toString());
                CusOrderDetailActivity.this.setResult(RESULT_OK);
                CusOrderDetailActivity.this.finish();
            }

            @Override
            public void Failure(Object ErrorObj, String content_msg) {
                UIHelper.showToastAsCenter(CusOrderDetailActivity.this, content_msg);
            }

            @Override
            public void Error(String result) {
                UIHelper.showToastAsCenter(CusOrderDetailActivity.this, result);
            }
        }, MyApplication.getLoadingContent(this), true);
    }

    /**
     * Marks the order shipped through the shipOrder endpoint with only the user and order IDs; it
     * succeeds and fails just like saveOrder.
     */
    private void deliverData(String ordID) {
        Map<String, String> param = new HashMap<>();
        param.put("userId", MyApplication.USER_ID);
        param.put("ordId", ordID);
        Observable<Object> ob = MyHttps.getInstance().getRetrofitService().shipOrder(param);
        MyHttps.getInstance().request(this, ob, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object contentObj, String msg) {
                UIHelper.showToastAsCenter(CusOrderDetailActivity.this, contentObj.toString());
                CusOrderDetailActivity.this.setResult(RESULT_OK);
                CusOrderDetailActivity.this.finish();
            }

            @Override
            public void Failure(Object ErrorObj, String content_msg) {
                UIHelper.showToastAsCenter(CusOrderDetailActivity.this, content_msg);
            }

            @Override
            public void Error(String result) {
                UIHelper.showToastAsCenter(CusOrderDetailActivity.this, result);
            }
        }, MyApplication.getLoadingContent(this), true);
    }

    /**
     * Cancels the order through the updateOrder endpoint, with the same user and order ID
     * parameters as deliverData.
     */
    private void cancelOrder(String ordID) {
        Map<String, String> param = new HashMap<>();
        param.put("userId", MyApplication.USER_ID);
        param.put("ordId", ordID);
        Observable<Object> ob = MyHttps.getInstance().getRetrofitService().updateOrder(param);
        MyHttps.getInstance().request(this, ob, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object contentObj, String msg) {
                UIHelper.showToastAsCenter(CusOrderDetailActivity.this, contentObj.toString());
                CusOrderDetailActivity.this.setResult(RESULT_OK);
                CusOrderDetailActivity.this.finish();
            }

            @Override
            public void Failure(Object ErrorObj, String content_msg) {
                UIHelper.showToastAsCenter(CusOrderDetailActivity.this, content_msg);
            }

            @Override
            public void Error(String result) {
                UIHelper.showToastAsCenter(CusOrderDetailActivity.this, result);
            }
        }, MyApplication.getLoadingContent(this), true);
    }

    /**
     * Binds order items to rows. It holds the activity's list by reference, and its weight dialog
     * writes into the items and into the activity's total.
     */
    private class MyListAdapter extends BaseAdapter {
        private ArrayList<OrderItem> listDatas;
        private LayoutInflater mInflater;
        private Context context;

        public MyListAdapter(Context mContext, ArrayList<OrderItem> list) {
            this.context = mContext;
            this.listDatas = list;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return listDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through the ViewHolder tag, so every bind rewrites all fields and
         * attaches a new click listener that points at the current position's item.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.view_order_detail_item, null, false);
                viewHolder = new ViewHolder();
                viewHolder.etName = (TextView) convertView.findViewById(R.id.et_name);
                viewHolder.etSinglePrice = (TextView) convertView.findViewById(R.id.et_singlePrice);
                viewHolder.etTotalPrice = (TextView) convertView.findViewById(R.id.et_totalPrice);
                viewHolder.etType = (TextView) convertView.findViewById(R.id.et_type);
                viewHolder.etWeight = (TextView) convertView.findViewById(R.id.et_weight);
                viewHolder.tvWeightUnit = (TextView) convertView.findViewById(R.id.tv_weight_unit);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final OrderItem entity = listDatas.get(position);
            viewHolder.etSinglePrice.setText(entity.getSinglePrice() + "");
            viewHolder.etType.setText(entity.getShopName());
            viewHolder.etWeight.setText(entity.getProductCount() + "");
            viewHolder.etTotalPrice.setText(entity.getTotalPrice() + "");
            viewHolder.etName.setText(entity.getProductName());
            viewHolder.tvWeightUnit.setText("单位：" + entity.getUnit());
            // The weight cell is clickable only on editable orders; on others it gets no listener.
            if (!unAbleClicked)
                viewHolder.etWeight.setOnClickListener(new MyClickListen(viewHolder, viewHolder.etWeight, position, entity));

            return convertView;
        }

        /**
         * On focus gain, attaches a MyTextWatcher that keeps the item's count and total in step
         * with the typed text.
         */
        private class MyFocusChangeListen implements View.OnFocusChangeListener {

            private int position;
            private OrderItem entity;
            private EditText editText;
            private ViewHolder holder;

            public MyFocusChangeListen(ViewHolder holder, EditText editText, int position, OrderItem entity) {
                this.position = position;
                this.entity = entity;
                this.editText = editText;
                this.holder = holder;
            }

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    editText.addTextChangedListener(new MyTextWatcher(holder, editText, position, entity));
                else
                    editText.addTextChangedListener(null);
            }
        }

        private class MyTextWatcher implements TextWatcher {
            private int position;
            private OrderItem entity;
            private EditText editText;
            private ViewHolder holder;

            public MyTextWatcher(ViewHolder holder, EditText editText, int position, OrderItem entity) {
                this.position = position;
                this.entity = entity;
                this.editText = editText;
                this.holder = holder;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            /**
             * Empty text is ignored. Otherwise the count is stored as typed, and the total becomes
             * count × single price at two decimals. Example: 2.5 × 4 → "10.00".
             */
            @Override
            public void afterTextChanged(Editable s) {
                String tmp = s.toString();
                if (StringUtil.isEmpty(tmp)) return;
                String total = String.format("%.2f", Double.parseDouble(tmp) * Double.parseDouble(entity
                        .getSinglePrice()));

                entity.setProductCount(tmp);
                entity.setTotalPrice(total);
            }
        }

        /**
         * Opens a dialog with a fresh edit field for one item's weight; the item and its row come
         * from the bind that created this listener.
         */
        private class MyClickListen implements View.OnClickListener {

            private int position;
            private OrderItem entity;
            private TextView editText;
            private ViewHolder holder;

            public MyClickListen(ViewHolder holder, TextView editText, int position, OrderItem entity) {
                this.position = position;
                this.entity = entity;
                this.editText = editText;
                this.holder = holder;
            }

            @Override
            public void onClick(View v) {
                extView = (ViewGroup) LayoutInflater.from(CusOrderDetailActivity.this).inflate(R.layout.view_edit,
                        null);
                etTmpContent = (EditText) extView.findViewById(R.id.etName);
                final AlertView alert = new AlertView("提示", null, "取消", null, new String[]{"完成"},
                        CusOrderDetailActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        String value = etTmpContent.getText().toString();
                        if (position == 0) {
                            // Empty input and a lone "." are rejected. Parsing and printing back
                            // normalises the text, e.g. "007" → "7.0" and ".5" → "0.5", before the
                            // count is stored.
                            if (!StringUtil.isEmpty(value) && !value.equals(".")) {
                                value = Double.parseDouble(value) + "";//去除首位的0
                                double newTotal = Double.parseDouble(entity.getSinglePrice()) * Double.parseDouble
                                        (value);
                                entity.setProductCount(value);
                                entity.setTotalPrice(String.format("%.2f", newTotal));
                                notifyDataSetChanged();
                                // The order total is rebuilt as price × count over every row
                                // rather than from the stored totals. Example: 3.5×2 + 1.25×4 =
                                // 12.00, shown as "12.00".
                                double total = 0;
                                for (int j = 0; j < listDatas.size(); j++) {
                                    double price = Double.parseDouble(listDatas.get(j).getSinglePrice());
                                    double count = Double.parseDouble(listDatas.get(j).getProductCount());
                                    total += price * count;
                                }
                                ordAccount = String.format("%.2f", total);
                                tvTotalPrice.setText(ordAccount);
                            }

                        }
                        // Runs for both buttons, so the keyboard is hidden even when the edit is
                        // cancelled.
                        closeKeyboard();
                    }
                });
                // Moves the dialog up by 120 while the field has focus and the input method
                // reports active, and back to 0 otherwise, so the keyboard doesn't cover the
                // field.
                etTmpContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        boolean keyboardActive = imm.isActive();
                        int margin = (keyboardActive && hasFocus) ? 120 : 0;
                        alert.setMarginBottom(margin);
                        System.out.println(keyboardActive);
                    }
                });
                alert.addExtView(extView);
                alert.show();
            }
        }

        /**
         * Uses the window token of the newest dialog's field, which is the dialog that is open
         * when this is called.
         */
        private void closeKeyboard() {
            imm.hideSoftInputFromWindow(etTmpContent.getWindowToken(), 0);
        }

        /**
         * Returns the live list shared with the activity, so uploadPhoto reads the counts and
         * totals exactly as they were last edited.
         */
        private ArrayList<OrderItem> getAdapterData() {
            return listDatas;
        }

        private class ViewHolder {
            private TextView etName, etWeight, etTotalPrice, etSinglePrice, etType, tvWeightUnit;
        }
    }

    /**
     * Shows the captured photos plus one extra trailing cell in the grid, reading the activity's
     * photoFiles list by reference.
     */
    private class PhotoAdapter extends BaseAdapter {
        private Context context;
        private List<File> photoFiles;

        public PhotoAdapter(Context context, List<File> photoFiles) {
            this.context = context;
            this.photoFiles = photoFiles;
        }

        @Override
        public int getCount() {
            // One cell more than the photo count; with no photos the grid shows only the add tile.
            return photoFiles.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // The last cell is the add tile unless the count is 4. With three photos the count is
            // 4, so no add tile appears and this grid offers at most three captures; that fourth
            // cell gets the item layout with no photo bound.
            if (position == getCount() - 1 && getCount() != 4) {
                ImageView image = new ImageView(context);
                setDefaultImg(image);
                int width = (int) context.getResources().getDimension(R.dimen.dimens_90);
                ViewGroup.LayoutParams params = new AbsListView.LayoutParams(width, width);
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                image.setLayoutParams(params);
                return image;
            }
            ViewHolder holder;
            // A new item view is inflated on every call; the holder is set as the tag and read
            // straight back.
            convertView = LayoutInflater.from(context).inflate(R.layout.view_image_item, null);
            holder = new ViewHolder();

            holder.ivImg = (ImageView) convertView.findViewById(R.id.iv_judge_item);
            holder.ivRemove = (ImageView) convertView.findViewById(R.id.iv_judge_remove);
            convertView.setTag(holder);

            holder = (ViewHolder) convertView.getTag();
            if (position < photoFiles.size()) {
                MyHttps.getInstance().loadNativeBitmap(holder.ivImg, photoFiles.get(position));
                holder.ivRemove.setVisibility(View.VISIBLE);
                holder.ivRemove.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position captured at bind time picks the entry to remove;
                        // notifyDataSetChanged then rebinds every cell with fresh positions.
                        photoFiles.remove(position);
                        // photoFiles and dataList are appended together in withRx and must stay
                        // index-parallel. Removing from only one would upload the wrong photo or
                        // none.
                        dataList.remove(position);
                        notifyDataSetChanged();
                    }
                });
            }
            return convertView;
        }

        /**
         * The add tile opens the camera only after a location fix, because the coordinates are
         * drawn onto every photo.
         */
        private void setDefaultImg(ImageView image) {
            image.setImageDrawable(context.getResources().getDrawable(R.mipmap.empty_content_icon));
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (StringUtil.isEmpty(strLongitude)) {
                        UIHelper.showToastAsCenter(CusOrderDetailActivity.this, "位置获取失败，请稍后重试");
                        return;
                    }
                    new AlertView(null, null, "取消", null, new String[]{"拍照"}, CusOrderDetailActivity.this,
                            AlertView.Style.ActionSheet, new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int position) {
                            if (position == 0) {
                                // UploadPic starts the camera; the result arrives in
                                // onActivityResult under UploadPic.REQUEST_CAMERA.
                                uploadPic.picPhotoFromCamera();
                            }
                        }
                    }).show();
                }
            });
        }

        private class ViewHolder {
            ImageView ivImg;
            ImageView ivRemove;
        }
    }

    /*****
     * 监听函数有更新位置的时候，记录经纬度和地址，并格式化成字符串
     */
    private BDLocationListener mListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Dismissed on every callback, so the progress dialog from startLocation closes even
            // when the fix is rejected.
            mDialog.dismiss();
            // Only a non-null fix that isn't a server error updates the coordinate and address
            // fields; rejected fixes keep the earlier values.
            if (null != location && location.getLocType() != BDLocation.TypeServerError) {
                strLatitude = location.getLatitude() + "";
                strLongitude = location.getLongitude() + "";
                locationAddr = location.getAddrStr();
                String loDesc = location.getLocationDescribe();
                // The location description, when present, is appended straight after the street
                // address with no separator.
                if (!StringUtil.isEmpty(loDesc)) locationAddr = locationAddr + loDesc;
                // Gathers a readable summary of the fix: common fields first, then details that
                // depend on the location type.
                StringBuffer sb = new StringBuffer(256);
                sb.append("time : ");
                sb.append(location.getTime());
                sb.append("\nlocType : ");// 定位类型
                sb.append(location.getLocType());
                sb.append("\nlocType description : ");// *****对应的定位类型说明*****
                sb.append(location.getLocTypeDescription());
                sb.append("\nlatitude : ");// 纬度
                sb.append(location.getLatitude());
                sb.append("\nlontitude : ");// 经度
                sb.append(location.getLongitude());
                sb.append("\nradius : ");// 半径
                sb.append(location.getRadius());
                sb.append("\nCountryCode : ");// 国家码
                sb.append(location.getCountryCode());
                sb.append("\nCountry : ");// 国家名称
                sb.append(location.getCountry());
                sb.append("\ncitycode : ");// 城市编码
                sb.append(location.getCityCode());
                sb.append("\ncity : ");// 城市
                sb.append(location.getCity());
                sb.append("\nDistrict : ");// 区
                sb.append(location.getDistrict());
                sb.append("\nStreet : ");// 街道
                sb.append(location.getStreet());
                sb.append("\naddr : ");// 地址信息
                sb.append(location.getAddrStr());
                sb.append("\nUserIndoorState: ");// *****返回用户室内外判断结果*****
                sb.append(location.getUserIndoorState());
                sb.append("\nDirection(not all devices have value): ");
                sb.append(location.getDirection());// 方向
                sb.append("\nlocationdescribe: ");
                sb.append(location.getLocationDescribe());// 位置语义化信息
                sb.append("\nPoi: ");// POI信息
                if (location.getPoiList() != null && !location.getPoiList().isEmpty()) {
                    for (int i = 0; i < location.getPoiList().size(); i++) {
                        Poi poi = location.getPoiList().get(i);
                        sb.append(poi.getName() + ";");
                    }
                }
                // GPS fixes add speed, satellite count, altitude and GPS accuracy; network fixes
                // add altitude when available and the operator; the other types add only a
                // description line.
                if (location.getLocType() == BDLocation.TypeGpsLocation) {// GPS定位结果
                    sb.append("\nspeed : ");
                    sb.append(location.getSpeed());// 速度 单位：km/h
                    sb.append("\nsatellite : ");
                    sb.append(location.getSatelliteNumber());// 卫星数目
                    sb.append("\nheight : ");
                    sb.append(location.getAltitude());// 海拔高度 单位：米
                    sb.append("\ngps status : ");
                    sb.append(location.getGpsAccuracyStatus());// *****gps质量判断*****
                    sb.append("\ndescribe : ");
                    sb.append("gps定位成功");
                } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {// 网络定位结果
                    if (location.hasAltitude()) {// *****如果有海拔高度*****
                        sb.append("\nheight : ");
                        sb.append(location.getAltitude());// 单位：米
                    }
                    sb.append("\noperationers : ");// 运营商信息
                    sb.append(location.getOperators());
                    sb.append("\ndescribe : ");
                    sb.append("网络定位成功");
                } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {// 离线定位结果
                    sb.append("\ndescribe : ");
                    sb.append("离线定位成功，离线定位结果也是有效的");
                } else if (location.getLocType() == BDLocation.TypeServerError) {
                    sb.append("\ndescribe : ");
                    sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
                } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                    sb.append("\ndescribe : ");
                    sb.append("网络不同导致定位失败，请检查网络是否通畅");
                } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                    sb.append("\ndescribe : ");
                    sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
                }
            }
        }

        // Hotspot connection messages are ignored; nothing in this activity depends on them.
        public void onConnectHotSpotMessage(String s, int i) {

        }
    };
}
