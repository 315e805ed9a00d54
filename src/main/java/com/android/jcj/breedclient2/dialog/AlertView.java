/*
 * Builds the whole dialog in the constructor. Button labels and colors go into two parallel lists,
 * destructive first; buildAlert or buildActionSheet fills a FrameLayout root, and placeWindow
 * sizes and places the window. The builders set contentContainer and extContainer, which
 * addExtView and setMarginBottom later change, so both may be called any time after construction.
 * Each button's listener dismisses the dialog and then reports the fixed position it was given
 * when built. show and dismiss check isShowing first, so repeated calls do nothing.
 */
package com.android.jcj.breedclient2.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A message dialog with buttons, built in code. Style.Alert shows a card in the middle of the
 * screen; Style.ActionSheet shows the buttons at the bottom with the cancel button apart.
 * Button positions reported to the OnItemClickListener: the destructive buttons first, then the
 * other buttons, counted from 0; the cancel button is -1. Tapping a button closes the dialog.
 */
public class AlertView {

    public enum Style {
        Alert, ActionSheet
    }

    /**
     * -1 cannot clash with the other positions, which count up from 0.
     */
    public static final int CANCEL_POSITION = -1;
    private static final int COLOR_CANCEL = Color.rgb(0x33, 0x33, 0x33);
    private static final int COLOR_DESTRUCTIVE = Color.rgb(0xE0, 0x3B, 0x3B);
    private static final int COLOR_OTHER = Color.rgb(0x1E, 0x88, 0xE5);
    private static final int COLOR_LINE = Color.rgb(0xDD, 0xDD, 0xDD);
    private static final int COLOR_PRESSED = Color.rgb(0xEE, 0xEE, 0xEE);

    private final Context context;
    private final Style style;
    private final OnItemClickListener onItemClickListener;
    private final Dialog dialog;
    /**
     * Cached once so dp() does not read the display metrics again for every size.
     */
    private final float density;

    /** The card or sheet; its bottom margin is what setMarginBottom changes. */
    private LinearLayout contentContainer;
    /** Holds the views given to addExtView, between the message and the buttons. */
    private LinearLayout extContainer;

    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
                     Context context, Style style, OnItemClickListener onItemClickListener) {
        this.context = context;
        // A null style falls back to Alert.
        this.style = style == null ? Style.Alert : style;
        this.onItemClickListener = onItemClickListener;
        this.density = context.getResources().getDisplayMetrics().density;

        // Index i is the same in texts, colors and the reported position. Destructive {"Delete"}
        // and others {"Copy","Share"} give Delete 0, Copy 1, Share 2.
        List<String> texts = new ArrayList<String>();
        List<Integer> colors = new ArrayList<Integer>();
        if (destructive != null) {
            for (String s : destructive) {
                texts.add(s);
                colors.add(COLOR_DESTRUCTIVE);
            }
        }
        if (others != null) {
            for (String s : others) {
                texts.add(s);
                colors.add(COLOR_OTHER);
            }
        }

        dialog = new Dialog(context);
        // Must come before setContentView; Android rejects window features requested after content
        // is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout root = new FrameLayout(context);
        if (this.style == Style.ActionSheet) {
            buildActionSheet(root, title, msg, cancel, texts, colors);
        } else {
            buildAlert(root, title, msg, cancel, texts, colors);
        }
        dialog.setContentView(root);
        // By default both the back key and an outside tap close the dialog; setCancelable switches
        // both together.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        placeWindow();
    }

    /** Closing by back key or by a tap outside; returns this for chaining show(). */
    public AlertView setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        return this;
    }

    /** Adds a view (e.g. an input field) under the message; returns this for chaining. */
    public AlertView addExtView(View extView) {
        // A view that already has a parent makes addView throw IllegalStateException, so it is
        // first taken out of its old parent.
        if (extView.getParent() instanceof ViewGroup) {
            ((ViewGroup) extView.getParent()).removeView(extView);
        }
        extContainer.addView(extView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The area starts GONE so its padding takes no space until a view is added.
        extContainer.setVisibility(View.VISIBLE);
        return this;
    }

    /** Lifts the card or sheet by this many pixels (e.g. above the soft keyboard). */
    public void setMarginBottom(int marginBottom) {
        // The cast holds because both builders add contentContainer straight to the FrameLayout
        // root.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentContainer.getLayoutParams();
        params.bottomMargin = marginBottom;
        contentContainer.setLayoutParams(params);
    }

    public void show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void buildAlert(FrameLayout root, String title, String msg, String cancel,
                            List<String> texts, List<Integer> colors) {
        contentContainer = new LinearLayout(context);
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        contentContainer.setBackground(roundedBackground());
        root.addView(contentContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        addHeader(contentContainer, title, msg);
        extContainer = new LinearLayout(context);
        extContainer.setOrientation(LinearLayout.VERTICAL);
        extContainer.setPadding(dp(16), 0, dp(16), dp(12));
        extContainer.setVisibility(View.GONE);
        contentContainer.addView(extContainer);

        // Cancel counts as a button. With none at all, the card holds only the header and the
        // extra-view area, and no divider line.
        int buttonCount = texts.size() + (cancel != null ? 1 : 0);
        if (buttonCount == 0) {
            return;
        }
        contentContainer.addView(line(), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // Two or fewer buttons share one row: cancel "Cancel" with others {"OK"} gives Cancel |
        // OK, reporting -1 and 0. Three or more are stacked in a column.
        if (buttonCount <= 2) {
            // One row: cancel on the left, then the others.
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            contentContainer.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Tracks whether a button has already been placed, so a vertical line goes only
            // between buttons, never before the first.
            boolean first = true;
            if (cancel != null) {
                // Width 0 with weight 1 splits the row evenly, whatever the labels' lengths.
                row.addView(button(cancel, COLOR_CANCEL, true, CANCEL_POSITION),
                        new LinearLayout.LayoutParams(0, dp(48), 1f));
                first = false;
            }
            for (int i = 0; i < texts.size(); i++) {
                if (!first) {
                    row.addView(line(), new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                row.addView(button(texts.get(i), colors.get(i), false, i),
                        new LinearLayout.LayoutParams(0, dp(48), 1f));
                first = false;
            }
        } else {
            // A column: the buttons in position order, cancel last.
            for (int i = 0; i < texts.size(); i++) {
                if (i > 0) {
                    contentContainer.addView(line(), new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 1));
                }
                contentContainer.addView(button(texts.get(i), colors.get(i), false, i),
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
            }
            if (cancel != null) {
                // In the column, cancel always sits last with a line above it, even though its
                // position is -1.
                contentContainer.addView(line(), new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1));
                contentContainer.addView(button(cancel, COLOR_CANCEL, true, CANCEL_POSITION),
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
            }
        }
    }

    private void buildActionSheet(FrameLayout root, String title, String msg, String cancel,
                                  List<String> texts, List<Integer> colors) {
        contentContainer = new LinearLayout(context);
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        // The side and bottom padding keep the sheet off the screen edges. Header and other
        // buttons share the rounded group, while cancel sits apart below it.
        contentContainer.setPadding(dp(10), 0, dp(10), dp(10));
        FrameLayout.LayoutParams sheetParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        root.addView(contentContainer, sheetParams);

        LinearLayout group = new LinearLayout(context);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setBackground(roundedBackground());
        contentContainer.addView(group, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        boolean hasHeader = addHeader(group, title, msg);
        extContainer = new LinearLayout(context);
        extContainer.setOrientation(LinearLayout.VERTICAL);
        extContainer.setPadding(dp(16), 0, dp(16), dp(12));
        extContainer.setVisibility(View.GONE);
        group.addView(extContainer);

        for (int i = 0; i < texts.size(); i++) {
            // A line goes before every button except the first one when there is no header above
            // it.
            if (i > 0 || hasHeader) {
                group.addView(line(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            group.addView(button(texts.get(i), colors.get(i), false, i),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));
        }
        // With no header and no other buttons, the group is hidden so only the cancel card shows.
        if (texts.isEmpty() && !hasHeader) {
            group.setVisibility(View.GONE);
        }

        if (cancel != null) {
            TextView cancelButton = button(cancel, COLOR_CANCEL, true, CANCEL_POSITION);
            // Cancel sits alone, so it gets its own rounded white background with a rounded
            // pressed state, instead of the square highlight.
            cancelButton.setBackground(pressableRounded());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
            params.topMargin = dp(8);
            contentContainer.addView(cancelButton, params);
        }
    }

    /** Adds the title and message views that have text; true when any was added. */
    private boolean addHeader(LinearLayout parent, String title, String msg) {
        // Only null skips a view; an empty string still adds one. The paddings depend on each
        // other: the title keeps 12dp below when alone and 6dp when a message follows, and the
        // message gets 16dp on top only without a title.
        boolean added = false;
        if (title != null) {
            TextView tvTitle = new TextView(context);
            tvTitle.setText(title);
            tvTitle.setTextColor(Color.BLACK);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
            tvTitle.setGravity(Gravity.CENTER);
            tvTitle.setPadding(dp(16), dp(16), dp(16), msg == null ? dp(12) : dp(6));
            parent.addView(tvTitle, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            added = true;
        }
        if (msg != null) {
            TextView tvMsg = new TextView(context);
            tvMsg.setText(msg);
            tvMsg.setTextColor(Color.rgb(0x55, 0x55, 0x55));
            tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tvMsg.setGravity(Gravity.CENTER);
            tvMsg.setPadding(dp(16), title == null ? dp(16) : 0, dp(16), dp(14));
            parent.addView(tvMsg, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            added = true;
        }
        return added;
    }

    /**
     * The position is captured in the listener, so it is fixed when the button is built.
     */
    private TextView button(String text, int color, boolean bold, final int position) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(color);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        if (bold) {
            button.setTypeface(Typeface.DEFAULT_BOLD);
        }
        button.setGravity(Gravity.CENTER);
        button.setClickable(true);
        button.setBackground(pressable());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before the callback, so the listener sees isShowing() false and may
                // open another dialog.
                dismiss();
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(AlertView.this, position);
                }
            }
        });
        return button;
    }

    private View line() {
        View line = new View(context);
        line.setBackgroundColor(COLOR_LINE);
        return line;
    }

    /**
     * A new drawable for every call, so no two views share one background instance.
     */
    private GradientDrawable roundedBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(8));
        return background;
    }

    private StateListDrawable pressable() {
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable takes the first matching state, so pressed must come first; the empty
        // set after it matches every other state.
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(COLOR_PRESSED));
        states.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return states;
    }

    private StateListDrawable pressableRounded() {
        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(COLOR_PRESSED);
        pressed.setCornerRadius(dp(8));
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{}, roundedBackground());
        return states;
    }

    /** Alert: a card 80% of the screen wide in the middle. ActionSheet: full width at the bottom. */
    private void placeWindow() {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // The transparent window background lets the rounded card and the gaps around the sheet
        // show, instead of the default dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        WindowManager.LayoutParams attributes = window.getAttributes();
        if (style == Style.ActionSheet) {
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.gravity = Gravity.BOTTOM;
        } else {
            // On a screen 1080 px wide the card window is 864 px wide.
            attributes.width = (int) (metrics.widthPixels * 0.8f);
            attributes.gravity = Gravity.CENTER;
        }
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attributes);
    }

    private int dp(float value) {
        // Rounded, not truncated: 16dp at density 2.75 is 44 px, not 43.
        return Math.round(value * density);
    }
}
