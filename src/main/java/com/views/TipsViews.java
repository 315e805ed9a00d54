/*
 * Builds its children in code: a progress spinner, an icon, a message and a retry hint, stacked
 * and centred. showLoading and doTipsView switch which of these are visible and set the message.
 * They share the loading flag, which blocks retry taps while a load is pending. A tap outside the
 * loading state, when a listener is set, first shows loading and then calls the listener. The
 * caller then only has to report the outcome through doTipsView.
 */
package com.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.jcj.breedclient2.R;

/**
 * Status view laid over a screen's content (or used as a list's empty view). It shows a loading
 * state, a "no data" state or a "no network" state with a message; a tap in one of the last two
 * asks the listener to retry. TASK_SUCCESS hides it.
 * Starts hidden, or in the loading state when the XML sets app:tipsLoading="true".
 */
public class TipsViews extends LinearLayout {

    public enum TIPS_STATUS {
        TASK_SUCCESS, TASK_NODATA, TASK_NONETWORK
    }

    public interface TipsOnClickListener {
        void OnClick();
    }

    private ProgressBar progressBar;
    private ImageView iconView;
    private TextView messageView;
    private TextView retryView;
    private TipsOnClickListener tipsClickListener;
    private boolean loading;

    public TipsViews(Context context) {
        this(context, null);
    }

    public TipsViews(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = dp(24);
        setPadding(padding, padding, padding, padding);
        // A background set in XML is kept; only a missing one gets the default colour.
        if (getBackground() == null) {
            setBackgroundColor(getResources().getColor(R.color.views_tips_bg));
        }
        // Clickable so that taps never fall through to the content underneath.
        setClickable(true);

        progressBar = new ProgressBar(context);
        addView(progressBar, new LayoutParams(dp(40), dp(40)));

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setImageResource(R.mipmap.empty_content_icon);
        addView(iconView, new LayoutParams(dp(96), dp(96)));

        messageView = new TextView(context);
        messageView.setTextColor(getResources().getColor(R.color.views_tips_text));
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messageView.setGravity(Gravity.CENTER);
        LayoutParams messageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = dp(12);
        addView(messageView, messageParams);

        retryView = new TextView(context);
        retryView.setTextColor(getResources().getColor(R.color.views_tips_hint));
        retryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        retryView.setText(R.string.views_tips_retry);
        LayoutParams retryParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        retryParams.topMargin = dp(8);
        addView(retryView, retryParams);

        // The retry handling is attached through super.setOnClickListener here during init.
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while loading, so repeated taps cannot start several retries.
                // They are also ignored with no listener, since there is nothing to call.
                if (loading || tipsClickListener == null) {
                    return;
                }
                // Loading is shown before the callback, so a callback that answers at once through
                // doTipsView is not overwritten by it.
                showLoading();
                tipsClickListener.OnClick();
            }
        });

        boolean startLoading = false;
        if (attrs != null) {
            // The TypedArray is recycled right after the read, as the framework requires.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TipsViews);
            startLoading = a.getBoolean(R.styleable.TipsViews_tipsLoading, false);
            a.recycle();
        }
        if (startLoading) {
            showLoading();
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * Loading hides the icon and the retry hint, and it also makes the whole view visible if it
     * was hidden.
     */
    private void showLoading() {
        loading = true;
        progressBar.setVisibility(VISIBLE);
        iconView.setVisibility(GONE);
        retryView.setVisibility(GONE);
        messageView.setText(R.string.loading_content);
        setVisibility(VISIBLE);
    }

    public void setTipsClickListener(TipsOnClickListener listener) {
        tipsClickListener = listener;
    }

    public void doTipsView(TIPS_STATUS status) {
        doTipsView(status, null);
    }

    public void doTipsView(TIPS_STATUS status, String message) {
        // Every status clears loading, so taps can retry again once a result is shown.
        loading = false;
        switch (status) {
            case TASK_SUCCESS:
                setVisibility(GONE);
                return;
            case TASK_NODATA:
                // A null or empty message falls back to the default text for that status.
                messageView.setText(TextUtils.isEmpty(message)
                        ? getResources().getString(R.string.views_tips_no_data) : message);
                break;
            case TASK_NONETWORK:
                messageView.setText(TextUtils.isEmpty(message)
                        ? getResources().getString(R.string.views_tips_no_network) : message);
                break;
        }
        progressBar.setVisibility(GONE);
        iconView.setVisibility(VISIBLE);
        // The retry hint appears only when a listener is set, which matches when a tap actually
        // retries.
        retryView.setVisibility(tipsClickListener != null ? VISIBLE : GONE);
        setVisibility(VISIBLE);
    }
}
