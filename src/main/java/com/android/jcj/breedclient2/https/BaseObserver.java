/*
 * Bridges an RxJava response stream to the three-way HttpCallBack, optionally showing a modal
 * spinner dialog while the request runs. Each response is re-serialized with Gson, read as a JSON
 * object and dispatched by its STATUS field. The dialog is closed by onNext, onError or
 * onComplete. Cancelling the dialog disposes the subscription that onSubscribe saved.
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

public class BaseObserver<T> implements Observer<T>
{
    private HttpCallBack httpCallBack;
    private ProgressDialog mDialog;
    private Disposable mDisposable;

    /**
     * The dialog appears immediately in the constructor, before subscription. msg sets its text
     * only when non-empty. A null callback is allowed because every call to it is guarded.
     */
    public BaseObserver(Context mContext, HttpCallBack httpCallBack, String msg, boolean isShow)
    {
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
                    // Relies on onSubscribe having stored the disposable before the user can
                    // cancel.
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
            // Turns the typed response back into JSON so fields can be read by name whatever T is.
            // A value that does not serialize to a JSON object ends in the catch with no callback.
            String s = new Gson().toJson(t);
            JSONObject jsonObject = new JSONObject(s);
            // optInt gives 0 for a missing key, so a body without STATUS is reported as a failure;
            // optString gives an empty string. RESULT arrives as text:
            // {"STATUS":1,"ERRMSG":"","RESULT":[]} calls Success("[]", "").
            int status = jsonObject.optInt("STATUS");
            String result = jsonObject.optString("RESULT");
            String errorMsg = jsonObject.optString("ERRMSG");
            // Statuses other than 0, 1 and 2 reach no callback but still close the dialog below.
            switch (status)
            {
                case 0:
                    if (httpCallBack != null)
                    {
                        httpCallBack.Failure(result, errorMsg);
                    }
                    break;
                case 1:
                    if (httpCallBack != null)
                    {
                        httpCallBack.Success(result, errorMsg);
                    }
                    break;
                case 2:
                    if (httpCallBack != null)
                    {
                        // Reports a fixed network-error message, then logs the raw response.
                        httpCallBack.Error("网络异常");
                    }
                    new Throwable("服务器返回异常  " + t.toString()).printStackTrace();
                    break;
            }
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
        if (httpCallBack != null)
        {
            // Transport and conversion failures reach Error with the same fixed message, not the
            // throwable.
            httpCallBack.Error("网络异常");
        }
    }

    @Override
    public void onComplete()
    {
        if (mDialog != null && mDialog.isShowing())
        {
            mDialog.dismiss();
        }
    }

    /**
     * Success and Failure receive the RESULT text and ERRMSG; Error receives only a message.
     */
    public interface HttpCallBack
    {
        void Success(Object bean, String msg);

        void Failure(Object bean, String msg);

        void Error(String msg);
    }

}
