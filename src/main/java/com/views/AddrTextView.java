/*
 * Builds the address text in setDefVisibility, either as a plain string or as a coloured tag
 * followed by the address.
 */
package com.views;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.android.jcj.breedclient2.R;

/**
 * Address text that can carry a coloured "默认" (default address) tag in front of the address.
 */
public class AddrTextView extends TextView {

    public AddrTextView(Context context) {
        super(context);
    }

    public AddrTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddrTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows text, preceded by the default tag when isDefault is true.
     */
    public void setDefVisibility(boolean isDefault, String text) {
        // Plain path: the text is shown as is and no span is built.
        if (!isDefault) {
            setText(text);
            return;
        }
        // The spaces on both sides of the resource string let the background colour reach a little
        // past the tag letters.
        String tag = " " + getResources().getString(R.string.views_addr_default) + " ";
        SpannableStringBuilder builder = new SpannableStringBuilder(tag);
        // EXCLUSIVE_EXCLUSIVE keeps both spans to the tag's range, so the gap and the address
        // appended after it stay uncoloured.
        builder.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.views_addr_default_bg)),
                0, tag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.views_addr_default_text)),
                0, tag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append("  ");
        // With null text, only the tag and the gap are shown.
        if (text != null) {
            builder.append(text);
        }
        setText(builder);
    }
}
