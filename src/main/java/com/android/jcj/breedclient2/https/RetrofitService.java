/*
 * Declares the app's HTTP API as a Retrofit service interface. Retrofit generates an
 * implementation in which each method turns its annotations and arguments into one request and
 * returns an RxJava Observable that carries the response. Most endpoints are form-encoded POSTs
 * whose path is the app/ prefix, a name and the .json suffix. The payment calls use unionpay/,
 * npay/, alipay/, wxpay/ or ration/ paths without that prefix. A few calls differ: GET requests
 * with query parameters, two multipart uploads, one JSON body of SysDealerKj, and a streaming
 * download from a URL the caller supplies. Responses are typed as Object, so the converter
 * installed on the Retrofit instance decides their concrete shape, and the base URL, converter and
 * call adapter all come from the builder that creates this service.
 */
package com.android.jcj.breedclient2.https;

import com.entitys.SysDealerKj;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Usable only through Retrofit.create on an instance with an RxJava 2 call adapter, because every
 * method returns io.reactivex.Observable; without that adapter, calling a method fails. With the
 * adapter, a request is sent each time the returned Observable is subscribed, not when the method
 * is called, so subscribing twice sends it twice. Every path here is relative with no leading
 * slash, so it is appended to the base URL's path, which Retrofit requires to end with a slash.
 */
public interface RetrofitService {
    String TAG = "app/";
    String JSON = ".json";

    /**
     * Form-encoded POST to app/1/MoreProduct.json: each map entry becomes one name=value pair in
     * the URL-encoded body. Retrofit fails the request with an IllegalArgumentException for a null
     * map or a null key or value inside it, so callers must fill the map with non-null strings. An
     * empty map sends an empty body.
     */
    @FormUrlEncoded
    @POST(TAG + "1/MoreProduct" + JSON)
    Observable<Object> MoreProduct(@FieldMap Map<String, String> params);

    // 银联支付
    @FormUrlEncoded
    @POST("unionpay/AppConsume" + JSON)
    Observable<Object> AppConsume(@FieldMap Map<String, String> params);
    @FormUrlEncoded
    @POST(TAG + "1/cateGoryList" + JSON )
    Observable<Object> cateGoryList(@Field("userId") String userId);
    /**
     * Posts the whole params map to app/1/changeProduct.json. The field names are not fixed by
     * this signature, so the caller filling the map sets them, under the same null rules as
     * MoreProduct.
     */
    @FormUrlEncoded
    @POST(TAG + "1/changeProduct" + JSON)
    Observable<Object> changeProduct(@FieldMap Map<String, String> params);
    /**
     * Form-encoded POST to app/1/cmsArticleList.json. As with each Observable<Object> method here,
     * the RxJava adapter delivers a non-2xx status as an HttpException through onError. A 2xx body
     * is converted and emitted once, then the Observable completes.
     */
    @FormUrlEncoded
    @POST(TAG + "1/cmsArticleList" + JSON)
    Observable<Object> cmsArticleList(@FieldMap Map<String, String> params);
    /**
     * Form-encoded POST of params to app/1/cmsArticleUpdate.json. Because the response is declared
     * as Object, nothing here checks its shape; a caller must inspect what the converter produced
     * before casting it.
     */
    @FormUrlEncoded
    @POST(TAG + "1/cmsArticleUpdate" + JSON)
    Observable<Object> cmsArticleUpdate(@FieldMap Map<String, String> params);

    /**
     * 图片下载
     *
     * @param imgUrl
     * @return
     */
    @Streaming
    @GET
    Observable<ResponseBody> downloadImg(@Url String imgUrl);

    /**
     * 用户登陆
     */
    @FormUrlEncoded
    @POST(TAG + "1/login" + JSON)
    Observable<Object> login(@FieldMap Map<String, String> params);

    /**
     * 领导批复
     */
    @FormUrlEncoded
    @POST(TAG + "1/comProblemList" + JSON)
    Observable<Object> comProblemList(@FieldMap Map<String, String> params);

    /**
     * 信息沟通
     */
    @FormUrlEncoded
    @POST(TAG + "1/comMessList" + JSON)
    Observable<Object> comMessList(@FieldMap Map<String, String> params);

    /**
     * 建议与投诉 沟通部门 和 问题反馈
     */
    @FormUrlEncoded
    @POST(TAG + "1/comProductList" + JSON)
    Observable<Object> comProductList(@FieldMap Map<String, String> params);

    /**
     * 建议与投诉，上报
     */
    @FormUrlEncoded
    @POST(TAG + "1/comProblemInsert" + JSON)
    Observable<Object> comProblemInsert(@FieldMap Map<String, String> params);

    /**
     * 用户 上传附件
     */
    @Multipart
    @POST(TAG + "1/uploadAndroid" + JSON)
    Observable<Object> uploadAndroid(@Part("param_type") RequestBody param_type,
                                     @Part List<MultipartBody.Part> parts);

    /**
     * 经销商 上传附件
     */
    @FormUrlEncoded
    @POST(TAG + "dealer/1/uploadAndroid" + JSON)
    Observable<Object> dealerUploadAndroid(@FieldMap Map<String, String> params);


    /**
     * 上传 用户姓名 地址
     */
    @Multipart
    @POST(TAG + "addlsBase" + JSON)
    Observable<Object> addlsBase(@QueryMap Map<String, String> params,
                                 @PartMap Map<String, RequestBody> users);

    /**
     * 首页商品列表（分页）
     */
    @GET(TAG + "1/indexProduct" + JSON)
    Observable<Object> indexProduct(@Query("page") int page, @Query("userId") String userId);

    /**
     * 首页 获取商品和标签
     */
    @FormUrlEncoded
    @POST(TAG + "1/indexMoreCate" + JSON)
    Observable<Object> indexMoreCate(@FieldMap Map<String, String> maps);

    /**
     * 根据分类，获取更多
     */
    @GET(TAG + "1/indexByIdProduct" + JSON)
    Observable<Object> indexByIdProduct(@Query("majorId") String majorId);


    /**
     * 用户修改密码
     */
    @FormUrlEncoded
    @POST(TAG + "1/userModificationPass" + JSON)
    Observable<Object> userModificationPass(@FieldMap Map<String, String> map);


    /**
     * 用户信息
     */
    @FormUrlEncoded
    @POST(TAG + "1/userInfo" + JSON)
    Observable<Object> userInfo(@Field("userId") String userId);

    /**
     * 用户重要参数信息
     */
    @FormUrlEncoded
    @POST(TAG + "1/sysParamList" + JSON)
    Observable<Object> sysParamList(@Field("userId") String userId);

    /**
     * 我推荐的经销商
     */
    @FormUrlEncoded
    @POST(TAG + "dealer/1/recCateMajorList" + JSON)
    Observable<Object> recCateMajorList(@Field("userId") String userId);

    /**
     * 查看订单
     */
    @FormUrlEncoded
    @POST(TAG + "1/findOrderList" + JSON)
    Observable<Object> findOrderList(@FieldMap Map<String, String> map);

    /**
     * 根据ID 查订单详情
     */
    @FormUrlEncoded
    @POST(TAG + "1/findOrdDetail" + JSON)
    Observable<Object> findOrdDetail(@Field("ordId") String ordId);

    /**
     * 地址管理
     */
    @FormUrlEncoded
    @POST(TAG + "1/userAddress" + JSON)
    Observable<Object> userAddress(@Field("userId") String userId);

    /**
     * 区域列表
     */
    @FormUrlEncoded
    @POST(TAG + "1/selAreaList" + JSON)
    Observable<Object> selAreaList(@Field("userId") String userId);

    /**
     * 删除默认地址
     */
    @FormUrlEncoded
    @POST(TAG + "1/deleteAddress" + JSON)
    Observable<Object> deleteAddress(@FieldMap Map<String, String> maps);

    /**
     * 保存新建地址
     */
    @FormUrlEncoded
    @POST(TAG + "1/createAddress" + JSON)
    Observable<Object> createAddress(@FieldMap Map<String, String> maps);

    /**
     * 设为默认地址
     */
    @FormUrlEncoded
    @POST(TAG + "1/setDefaultAddress" + JSON)
    Observable<Object> setDefaultAddress(@FieldMap Map<String, String> maps);

    /**
     * 获取默认地址
     */
    @FormUrlEncoded
    @POST(TAG + "1/getDefaultAddr" + JSON)
    Observable<Object> getDefaultAddr(@Field("userId") String userId);

    /**
     * 查询购车列表 文件 Key
     */
    @FormUrlEncoded
    @POST(TAG + "1/findOrdCartList" + JSON)
    Observable<Object> findOrdCartList(@FieldMap Map<String, String> maps);

    /*
     *
     *  @FormUrlEncoded			保存购物车列
     * */
    @FormUrlEncoded
    @POST(TAG + "1/saveOrdShopcar" + JSON)
    Observable<Object> saveOrdShopcar(@FieldMap Map<String, String> maps);

    /**
     * 更新购物列表数量
     * file Key
     */
    @FormUrlEncoded
    @POST(TAG + "1/findOrdShopcarNum" + JSON)
    Observable<Object> findOrdShopcarNum(@FieldMap Map<String, String> maps);

    /**
     * 根据id删除购物列表
     * file Key
     */
    @FormUrlEncoded
    @POST(TAG + "1/delOrdCartList" + JSON)
    Observable<Object> delOrdCartList(@FieldMap Map<String, String> maps);

    /**
     * 保存订单 @FormUrlEncoded
     */
    @FormUrlEncoded
    @POST(TAG + "dealer/1/saveOrder" + JSON)
    Observable<Object> saveOrder(@FieldMap Map<String, String> maps);

    /**
     * 保存订单详情 @FormUrlEncoded
     */
    @FormUrlEncoded
    @POST(TAG + "dealer/1/saveOrderDetail" + JSON)
    Observable<Object> saveOrderDetail(@FieldMap Map<String, String> maps);

    /**
     * 修改订单
     * file Key
     */
    @FormUrlEncoded
    @POST(TAG + "dealer/1/updateOrder" + JSON)
    Observable<Object> updateOrder(@FieldMap Map<String, String> maps);

    /**
     * 购物车转订单
     * file Key
     */
    @FormUrlEncoded
    @POST(TAG + "1/findOrdCartToOrder" + JSON)
    Observable<Object> findOrdCartToOrder(@FieldMap Map<String, String> maps);

    /**
     * 保存首页发过来的一件订单
     * file Key
     */
    @FormUrlEncoded
    @POST(TAG + "1/confirmOrdEntry" + JSON)
    Observable<Object> confirmOrdEntry(@FieldMap Map<String, String> maps);

    /**
     * 根据id 删除订单
     * file Key
     */
    @FormUrlEncoded
    @POST(TAG + "1/delOrder" + JSON)
    Observable<Object> delOrder(@Field("ordId") String maps);

    /**
     * 查经销商信息
     *
     * @CUSTOMER_ID 客户的ID
     * file Key
     */
    @FormUrlEncoded
    @POST(TAG + "1/findDealerByCus" + JSON)
    Observable<Object> findDealerByCus(@Field("userId") String userId);

    /**
     * 查经销商列表
     */
    @FormUrlEncoded
    @POST(TAG + "dealer/1/dealerOrderList" + JSON)
    Observable<Object> dealerOrderList(@FieldMap Map<String, String> maps);

    /**
     * 查经销商详情
     */
    @FormUrlEncoded
    @POST(TAG + "dealer/1/dealerOrderDetailList" + JSON)
    Observable<Object> dealerOrderDetailList(@FieldMap Map<String, String> maps);

    /**
     * 经销商 发件
     */
    @FormUrlEncoded
    @POST(TAG + "dealer/1/shipOrder" + JSON)
    Observable<Object> shipOrder(@FieldMap Map<String, String> maps);

    /**
     * 使用余额支付
     */
    @FormUrlEncoded
    @POST("npay/ye_personal_user" + JSON)
    Observable<Object> ye_personal_user(@Field("user_id") String user_id);

    /**
     * 使用秧金支付
     */
    @FormUrlEncoded
    @POST("npay/jb_personal_user" + JSON)
    Observable<Object> jb_personal_user(@FieldMap Map<String, String> map);
    /**
     * 手机网银支付
     */
    @FormUrlEncoded
    @POST("npay/app_npay" + JSON)
    Observable<Object> app_npay(@FieldMap Map<String, String> map);

    /**
     * 支付宝
     */
    @FormUrlEncoded
    @POST("alipay/orderPay" + JSON)
    Observable<Object> aliPayParams(@FieldMap Map<String, String> map);

    /**
     * 奇禧支付
     */
    @FormUrlEncoded
    @POST("npay/qx_personal_user" + JSON)
    Observable<Object> qx_personal_user(@FieldMap Map<String, String> map);

    /**
     * 使用奇禧卡支付
     */
    @FormUrlEncoded
    @POST("npay/qxk_personal_user_list" + JSON)
    Observable<Object> qxk_personal_user_list(@Field("user_id") String user_id);

    /**
     * 波卡支付
     */
    @FormUrlEncoded
    @POST("npay/kj_personal_user" + JSON)
    Observable<Object> bk_personal_user(@FieldMap Map<String, String> map);

    /**
     * 微信支付
     */
    @FormUrlEncoded
    @POST("wxpay/orderPay" + JSON)
    Observable<Object> wxPayParams(@FieldMap Map<String, String> map);
    /**
     * 水印棋牌卡支付 BKQX
     */
    @FormUrlEncoded
    @POST("npay/kjbk_personal_user_list" + JSON)
    Observable<Object> kjbk_personal_user_list(@Field("user_id") String user_id);

    /**
     * 使用波卡支付
     */
    @FormUrlEncoded
    @POST("npay/bkqx_personal_user" + JSON)
    Observable<Object> bkqx_personal_user(@FieldMap Map<String, String> map);

    /**
     * 普天中国信支付
     */
    @FormUrlEncoded
    @POST("npay/ptzgjx_app_npay" + JSON)
    Observable<Object> ptzgjx_app_npay(@FieldMap Map<String, String> map);

    /**
     * 余额到销支付
     */
    @FormUrlEncoded
    @POST("npay/jbdx_personal_user" + JSON)
    Observable<Object> jbdx_personal_user(@Field("user_id") String user_id,@Field("user_mobile") String user_mobile);

    /**
     * 快捷支付获取卡bin
     */
    @GET("npay/kj_pay_List" + JSON)
    Observable<Object> kj_pay_List();
    /**
     * 快捷已选绑卡卡列表
     */
    @FormUrlEncoded
    @POST("npay/kj_personal_user_list" + JSON)
    Observable<Object> kj_personal_user_list(@Field("user_id") String user_id);

    /**
     * hanlderMessage 发送短信验证码
     */
    @POST("npay/kj_personal_user" + JSON)
    Observable<Object> kj_personal_user(@Query("user_id") String user_id,@Body SysDealerKj sysDealerKj);

    /**
     * 快捷 最后支付
     */
    @FormUrlEncoded
    @POST("npay/kjdx_personal_user" + JSON)
    Observable<Object> kjdx_personal_user(@FieldMap Map<String, String> map);
    /**
     *  excute WQ-Fast-Payback 结果返回
     */
    @FormUrlEncoded
    @POST("ration/unionpay/AppConsume" + JSON)
    Observable<Object> payBackRcvResponse(@FieldMap Map<String, String> map);

    /**
     * 养虾区域列表
     */
    @GET("npay/kh_area_list" + JSON)
    Observable<Object> kh_area_list();
}
