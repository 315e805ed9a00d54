/*
 * Hands each response to a single callback as a JSONObject built from Gson's serialization of it,
 * without reading any status. An optional spinner dialog shows while the request runs. Cancelling
 * the dialog disposes the subscription saved by onSubscribe, and onNext or onError dismisses it.
 */
package com.android.jcj.breedclient2.https;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.android.jcj.breedclient2.utils.StringUtil;
import com.google.gson.Gson;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @action   自定义观察者,用于获取返回值并处理
 */

public class CustomObserver<T> implements Observer<T>
{
    private Context mContext;
    private CallBack httpCallBack;
    private ProgressDialog mDialog;
    private Disposable mDisposable;

    /**
     * onNext calls the callback without a null check, so it must be non-null. The dialog shows as
     * soon as the observer is constructed.
     */
    public CustomObserver(Context mContext, CallBack httpCallBack, String msg, boolean isShow)
    {
        this.mContext = mContext;
        this.httpCallBack = httpCallBack;
        if (isShow)
        {
            mDialog = new ProgressDialog(mContext);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.setCanceledOnTouchOutside(false);
            if (!StringUtil.isEmpty(msg))
            {
                mDialog.setMessage(msg);
            }
            mDialog.show();
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Depends on onSubscribe having run first.
                    mDisposable.dispose();
                }
            });
        }
    }

    @Override
    public void onSubscribe(Disposable d)
    {
        mDisposable = d;
    }

    @Override
    public void onNext(T t)
    {
        //{"STATUS":1,"ERRMSG":"","RESULT":[]}
        try
        {
            String s = new Gson().toJson(t);
            JSONObject jsonObject = new JSONObject(s);
            // A response that does not serialize to a JSON object lands in the catch, and the
            // callback is never called.
            httpCallBack.Success(jsonObject);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        if (mDialog != null && mDialog.isShowing())
        {
            mDialog.dismiss();
        }

    }

    @Override
    public void onError(Throwable e)
    {
        if (mDialog != null && mDialog.isShowing())
        {
            mDialog.dismiss();
        }
    }

    @Override
    public void onComplete()
    {

    }

    public interface CallBack
    {
        void Success(JSONObject jsonObject);
    }

}
