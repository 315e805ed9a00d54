/*
 * Process-wide networking and image-loading helper. getInstance lazily builds one object whose
 * constructor configures one OkHttpClient (disk cache, timeouts, debug logging) and a Retrofit
 * service over it, both kept in static fields. The request overloads run a caller-supplied
 * Observable on the io scheduler and deliver results on the main thread to BaseObserver or
 * CustomObserver. Where an Activity or Fragment is given, the subscription is bound to its
 * lifecycle. The four loadBitmap overloads funnel into realyLoadBitmap, which configures Glide
 * with center cropping and a default icon.
 */
package com.android.jcj.breedclient2.https;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.utils.FileUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.trello.rxlifecycle2.components.RxActivity;
import com.trello.rxlifecycle2.components.RxFragment;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class MyHttps
{
    private static MyHttps myHttpsInstance;
    private static OkHttpClient okHttpClient;
    private static RetrofitService retrofitService;

    /**
     * Retrofit needs a base URL ending in a slash, so one is appended here; getImgUrl returns the
     * form without it.
     */
    private static String getRequestUrl()
    {
        return requestUrl() + "/";
    }

    /**
     * The host comes from the breed.server system property and falls back to the built-in default.
     */
    private static String requestUrl()
    {
        if (MyApplication.DEBUG)
        {
            return System.getProperty("breed.server", "http://www.breed-server.example");
        }
        return System.getProperty("breed.server", "http://www.breed-server.example");
    }

    private MyHttps()
    {

        initConfig();
    }

    /**
     * Double-checked creation: the outer test skips the lock once the instance exists. The inner
     * test, run under the lock, stops two threads that both saw null from each building a client.
     */
    public static MyHttps getInstance()
    {
        if (myHttpsInstance == null)
        {
            synchronized (MyHttps.class)
            {
                if (myHttpsInstance == null)
                {
                    myHttpsInstance = new MyHttps();
                }
            }
        }

        return myHttpsInstance;
    }

    /**
     * Runs once per instance from the constructor. It fills the static okHttpClient and
     * retrofitService that getRetrofitService returns.
     */
    private void initConfig()
    {
        OkHttpClient.Builder httpClient;
        httpClient = new OkHttpClient.Builder();
        if (MyApplication.DEBUG)
        {
            // Full request and response logging is added only in debug builds.
            HttpLoggingInterceptor logInterceptor = getHttpLoggingInterceptor();
            httpClient.addInterceptor(logInterceptor);
        }
        // Responses are cached in the app's FILE_FLAG folder, capped at 30 * 1024 * 1024 =
        // 31,457,280 bytes. Connect, write and read each time out after 10 seconds.
        httpClient.cache(new Cache(new File(FileUtil.getAppSdcardDateFolder(MyApplication.FILE_FLAG)), 30 * 1024 * 1024))
                .addInterceptor(new Interceptor()
                {
                    // Passes every request through unchanged.
                    @Override
                    public Response intercept(Chain chain) throws IOException
                    {
                        Request request = chain.request();
                        return chain.proceed(request);
                    }
                })
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS);

        okHttpClient = httpClient.build();
        // JSON dates are read and written with the pattern year-month-day hour:minute:second.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getRequestUrl())//主机地址
                .addConverterFactory(GsonConverterFactory.create(gson))//设置使用Gson解析(记得加入依赖)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())//设置使用RxJava
                .client(okHttpClient)
                .build();

        retrofitService = retrofit.create(RetrofitService.class);
    }

    public RetrofitService getRetrofitService()
    {
        return retrofitService;
    }

    /**
     * Returns the base URL without the trailing slash, for building image addresses.
     */
    public String getImgUrl()
    {
        return requestUrl();
    }

    private static HttpLoggingInterceptor getHttpLoggingInterceptor()
    {
        // BODY level logs headers and bodies of both requests and responses.
        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BODY;

        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.
                Logger()
        {
            @Override
            public void log(String message)
            {
                Log.i("lp", "日志============:" + message);
            }
        });
        logInterceptor.setLevel(level);
        return logInterceptor;
    }

    /**
     * @param rxActivity         绑定的activity
     * @param observable         Observable
     * @param httpCallBack       请求返回接口
     * @param msg                加载过程显示的文字
     * @param isShow             是否显示加载框( true:显示,false:不显示)
     * @action 请求
     */
    public void request(RxActivity rxActivity, Observable observable, CustomObserver.CallBack httpCallBack, String msg, boolean isShow)
    {
        // bindToLifecycle disposes the subscription at the activity lifecycle event matching the
        // one at which it was subscribed, so callbacks stop once the activity goes away. The
        // activity also serves as the dialog's context.
        observable.subscribeOn(Schedulers.io())
                .compose(rxActivity.bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomObserver(rxActivity, httpCallBack, msg, isShow));
    }

    /**
     * @param rxActivity         绑定的activity
     * @param observable         Observable
     * @param httpCallBack       请求返回接口
     * @param msg                加载过程显示的文字
     * @param isShow             是否显示加载框( true:显示,false:不显示)
     * @action 请求
     */
    public void request(RxActivity rxActivity, Observable observable, BaseObserver.HttpCallBack httpCallBack, String msg, boolean isShow)
    {
        // Same scheduling and lifecycle binding as above, but status-based dispatch through
        // BaseObserver.
        observable.subscribeOn(Schedulers.io())
                .compose(rxActivity.bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver(rxActivity, httpCallBack, msg, isShow));
    }

    /**
     * @param rxFragment         绑定的fragment
     * @param observable         Observable
     * @param httpCallBack       请求返回接口
     * @param msg                加载过程显示的文字
     * @param isShow             是否显示加载框( true:显示,false:不显示)
     * @action 请求
     */
    public void request(RxFragment rxFragment, Observable observable, BaseObserver.HttpCallBack httpCallBack, String msg, boolean isShow)
    {
        // The dialog uses the fragment's activity, so the fragment must be attached when this is
        // called.
        observable.subscribeOn(Schedulers.io())
                .compose(rxFragment.bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver(rxFragment.getActivity(), httpCallBack, msg, isShow));
    }


    /**
     * @param context            上下文
     * @param observable         Observable
     * @param httpCallBack       请求返回接口
     * @param msg                加载过程显示的文字
     * @param isShow             是否显示加载框( true:显示,false:不显示)
     * @action 请求
     */
    public void request(Context context, Observable observable, BaseObserver.HttpCallBack httpCallBack, String msg, boolean isShow)
    {
        // No lifecycle binding here: the subscription lasts until the stream ends or the dialog is
        // cancelled.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver(context, httpCallBack, msg, isShow));
    }

    /**
     * @param view    ImageView
     * @param url     地址
     * @action 图片加载
     */
    public void loadBitmap(ImageView view, String url)
    {
        // -1 marks each option as unset, so defaults apply.
        realyLoadBitmap(view, url, -1, -1, -1, null, null);
    }

    /**
     * @param view      ImageView
     * @param url       地址
     * @param errorRes  加载失败的
     * @action 图片加载
     */
    public void loadBitmap(ImageView view, String url, int errorRes)
    {
        realyLoadBitmap(view, url, errorRes, -1, -1, null, null);
    }

    /**
     * @param view      ImageView
     * @param url       地址
     * @param errorRes  加载失败的
     * @param placeholderRes  待加载站位
     * @action 图片加载
     */
    public void loadBitmap(ImageView view, String url, int errorRes, int placeholderRes)
    {
        realyLoadBitmap(view, url, errorRes, placeholderRes, -1, null, null);
    }

    /**
     * @param view      ImageView
     * @param resId     资源id
     * @action 图片加载
     */
    public void loadBitmap(ImageView view, int resId)
    {
        realyLoadBitmap(view, null, -1, -1, resId, null, null);
    }

    /**
     * A -1 errorRes or placeholderRes selects the default icon. Any resId other than -1 loads that
     * resource and ignores url. The placeholder resource also serves as the fallback, which Glide
     * shows when the model is null.
     */
    private void realyLoadBitmap(ImageView view, String url, int errorRes, int placeholderRes, int resId, Drawable error, Drawable fallback)
    {

        RequestOptions requestOptions = new RequestOptions();
        requestOptions.centerCrop();

        if (errorRes == -1)
        {
            requestOptions.error(R.mipmap.icon_default);
        }
        else
        {
            requestOptions.error(errorRes);
        }

        if (placeholderRes == -1)
        {
            requestOptions.fallback(R.mipmap.icon_default);
            requestOptions.placeholder(R.mipmap.icon_default);
        }
        else
        {
            requestOptions.fallback(placeholderRes);
            requestOptions.placeholder(placeholderRes);
        }


        // The application context ties these loads to the app rather than to an Activity or
        // Fragment lifecycle.
        Glide.with(MyApplication.getAppInstance())
                .load(resId == -1 ? (Object) url : resId)
                .apply(requestOptions)
                .into(view);

    }

    /**
     * Loads a local file through its file URI, using the default icon for placeholder, error and
     * fallback.
     */
    public void loadNativeBitmap(ImageView imageView, File file)
    {
        RequestOptions options = new RequestOptions();
        options.centerCrop()
                .error(R.mipmap.icon_default)
                .placeholder(R.mipmap.icon_default)
                .fallback(R.mipmap.icon_default);


        Glide.with(MyApplication.getAppInstance())
                .load(Uri.fromFile(file))
                .apply(options)
                .into(imageView);
    }

    /**
     * Applies the same defaults when loading a drawable resource.
     */
    public void loadResBitmap(ImageView imageView, int resId)
    {
        RequestOptions options = new RequestOptions();
        options.centerCrop()
                .error(R.mipmap.icon_default)
                .placeholder(R.mipmap.icon_default)
                .fallback(R.mipmap.icon_default);
        Glide.with(MyApplication.getAppInstance())
                .load(resId)
                .apply(options)
                .into(imageView);
    }

    public void loadResizeBitmap(ImageView imageView, String url, int width, int height)
    {
    }

}
