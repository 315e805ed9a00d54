/*
 * Builds a title bar in code from three parts: a square left area holding an image, a right area
 * holding a text label, and a centred title. Listeners are kept in fields and called from click
 * handlers fixed in init, so the setters only swap a field and adjust clickability or visibility.
 * The right area stays hidden until setRightTextViewName receives non-empty text. The left area
 * takes no clicks until a listener is given.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.jcj.breedclient2.R;

/**
 * Title bar: a back image with its click area on the left, the screen title in the middle (from
 * the XML attribute app:titleName or setTitleName) and an optional text button on the right.
 */
public class TitleView extends RelativeLayout {
    private RelativeLayout leftLayout;
    private RelativeLayout rightLayout;
    private ImageView leftImageView;
    private TextView titleTextView;
    private TextView rightTextView;
    private View.OnClickListener leftClickListener;
    private View.OnClickListener rightClickListener;
    private boolean rightClickable = true;

    public TitleView(Context context) {
        this(context, null);
    }

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private void init(Context context, AttributeSet attrs) {
        // The bar height makes the left area a square, sets the right area's height, and sets the
        // bar's own minimum height.
        int barHeight = getResources().getDimensionPixelSize(R.dimen.views_title_height);
        int textColor = getResources().getColor(R.color.views_title_text);
        setMinimumHeight(barHeight);
        if (getBackground() == null) {
            setBackgroundColor(getResources().getColor(R.color.views_title_bg));
        }

        leftLayout = new RelativeLayout(context);
        // The ids let layout rules and other code reach the two areas, for example a click on
        // R.id.views_title_right.
        leftLayout.setId(R.id.views_title_left);
        leftImageView = new ImageView(context);
        leftImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(dp(24), dp(24));
        imageParams.addRule(CENTER_IN_PARENT);
        leftLayout.addView(leftImageView, imageParams);
        leftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftClickListener != null) {
                    leftClickListener.onClick(v);
                }
            }
        });
        // setOnClickListener makes a view clickable, so this has to come after it. The left area
        // stays inert until setLeftRelativeLayoutClick supplies a listener, so a bar without a
        // back action does not swallow taps.
        leftLayout.setClickable(false);
        RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(barHeight, barHeight);
        leftParams.addRule(ALIGN_PARENT_LEFT);
        leftParams.addRule(CENTER_VERTICAL);
        addView(leftLayout, leftParams);

        rightLayout = new RelativeLayout(context);
        rightLayout.setId(R.id.views_title_right);
        // The minimum width plus side padding keep the tap area at least as wide as the bar is
        // tall, even for a short label.
        rightLayout.setMinimumWidth(barHeight);
        rightLayout.setPadding(dp(12), 0, dp(12), 0);
        rightTextView = new TextView(context);
        rightTextView.setTextColor(textColor);
        rightTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        rightTextView.setSingleLine(true);
        RelativeLayout.LayoutParams rightTextParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rightTextParams.addRule(CENTER_IN_PARENT);
        rightLayout.addView(rightTextView, rightTextParams);
        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick reaches this listener even on a view that is not clickable, so the
                // flag is checked here as well.
                if (rightClickable && rightClickListener != null) {
                    rightClickListener.onClick(v);
                }
            }
        });
        rightLayout.setVisibility(GONE);
        RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, barHeight);
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        rightParams.addRule(CENTER_VERTICAL);
        addView(rightLayout, rightParams);

        titleTextView = new TextView(context);
        titleTextView.setTextColor(textColor);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // maxLines rather than singleLine: a horizontally scrolling centred TextView is not drawn
        // under Robolectric's native graphics.
        titleTextView.setMaxLines(1);
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        titleTextView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(CENTER_IN_PARENT);
        // 72 dp on each side keeps the centred title clear of both side areas while it stays
        // centred; a longer title is cut with an ellipsis.
        titleParams.leftMargin = dp(72);
        titleParams.rightMargin = dp(72);
        addView(titleTextView, titleParams);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleView);
            String name = a.getString(R.styleable.TitleView_titleName);
            a.recycle();
            // getString returns null when the attribute is absent, which leaves the title empty.
            if (name != null) {
                titleTextView.setText(name);
            }
        }
    }

    public void setTitleName(String name) {
        titleTextView.setText(name);
    }

    public void setLeftImageViewImage(int resId) {
        leftImageView.setImageResource(resId);
    }

    public void setLeftRelativeLayoutClick(View.OnClickListener listener) {
        leftClickListener = listener;
        // Clickability follows the listener, so passing null turns taps off again.
        leftLayout.setClickable(listener != null);
    }

    public void setRightTextViewName(String name) {
        rightTextView.setText(name);
        // Null or empty text hides the whole right area, tap target included.
        rightLayout.setVisibility(TextUtils.isEmpty(name) ? GONE : VISIBLE);
    }

    public void setRightRelativeLayoutClick(View.OnClickListener listener) {
        rightClickListener = listener;
    }

    /**
     * While false, taps on the right button are ignored and its text is dimmed.
     */
    public void setRightClickable(boolean clickable) {
        rightClickable = clickable;
        rightLayout.setClickable(clickable);
        // The label is dimmed to half opacity while taps are disabled.
        rightTextView.setAlpha(clickable ? 1f : 0.5f);
    }
}
