/* Stand-in for the q.rorbin BadgeView library (not served by any registry here): only the members this app calls. */
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The badge view. bindTarget wraps the target in a BadgeContainer (a FrameLayout put in the
 * target's place with the target's layout params) and lays the badge over it. A target without
 * a usable parent (say a list row's root, bound before it is attached) must be a ViewGroup: the
 * badge then goes into the target's own overlay.
 */
public class QBadgeView extends View implements Badge {

    /** Which badge each target currently shows, so a recycled row shows only its latest one. */
    private static final Map<View, QBadgeView> BOUND = new WeakHashMap<View, QBadgeView>();

    private int badgeNumber = 0;
    private int badgeGravity = Gravity.END | Gravity.TOP;
    private float textSize;
    private float offsetX;
    private float offsetY;

    private View target;
    /** Set when the badge sits in the target's overlay rather than in a BadgeContainer. */
    private ViewGroup overlayHost;
    private final OnLayoutChangeListener hostLayoutListener = new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            layout(0, 0, right - left, bottom - top);
        }
    };

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private final RectF badgeRect = new RectF();

    public QBadgeView(Context context) {
        super(context);
        textSize = dp(11);
        offsetX = dp(1);
        offsetY = dp(1);
        backgroundPaint.setColor(0xFFE84E40);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    @Override
    public Badge bindTarget(View targetView) {
        if (targetView == null) {
            throw new IllegalStateException("targetView can not be null");
        }
        unbind();
        QBadgeView previous = BOUND.get(targetView);
        if (previous != null && previous != this) {
            previous.unbind();
        }
        ViewParent parent = targetView.getParent();
        if (parent instanceof BadgeContainer) {
            ((BadgeContainer) parent).addView(this, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else if (parent instanceof ViewGroup && !(parent instanceof RecyclerView)
                && !(parent instanceof AdapterView)) {
            wrap((ViewGroup) parent, targetView);
        } else if (targetView instanceof ViewGroup) {
            // The overlay here, and the refusal to wrap a target whose parent is a RecyclerView or
            // AdapterView, belong to this stub only; the library wraps any target whose parent is
            // a ViewGroup and throws when the target has no parent.
            overlayHost = (ViewGroup) targetView;
            overlayHost.getOverlay().add(this);
            overlayHost.addOnLayoutChangeListener(hostLayoutListener);
            layout(0, 0, overlayHost.getWidth(), overlayHost.getHeight());
        } else {
            throw new IllegalStateException("targetView must have a parent");
        }
        target = targetView;
        BOUND.put(targetView, this);
        invalidate();
        return this;
    }

    private void wrap(ViewGroup parent, View targetView) {
        int index = parent.indexOfChild(targetView);
        ViewGroup.LayoutParams params = targetView.getLayoutParams();
        parent.removeViewAt(index);
        BadgeContainer container = new BadgeContainer(getContext());
        if (parent instanceof RelativeLayout) {
            // Siblings may be placed relative to the target's id.
            container.setId(targetView.getId());
        }
        parent.addView(container, index, params);
        // Inside the container the target keeps its size; a weighted (0) or filling size fills
        // the container, which now carries the original params.
        int width = params == null || params.width == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : params.width;
        int height = params == null || params.height == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : params.height;
        container.addView(targetView, new FrameLayout.LayoutParams(width, height));
        container.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void unbind() {
        if (overlayHost != null) {
            overlayHost.getOverlay().remove(this);
            overlayHost.removeOnLayoutChangeListener(hostLayoutListener);
            overlayHost = null;
        } else if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (target != null && BOUND.get(target) == this) {
            BOUND.remove(target);
        }
        target = null;
    }

    @Override
    public Badge setBadgeNumber(int badgeNumber) {
        this.badgeNumber = badgeNumber;
        invalidate();
        return this;
    }

    @Override
    public int getBadgeNumber() {
        return badgeNumber;
    }

    @Override
    public Badge setBadgeGravity(int gravity) {
        this.badgeGravity = gravity;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeTextSize(float size, boolean isSpValue) {
        this.textSize = isSpValue ? sp(size) : size;
        invalidate();
        return this;
    }

    @Override
    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        this.offsetX = isDpValue ? dp(offsetX) : offsetX;
        this.offsetY = isDpValue ? dp(offsetY) : offsetY;
        invalidate();
        return this;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for no room of its own: it covers the target, which the container measured first.
        setMeasuredDimension(coverSize(widthMeasureSpec, target == null ? 0 : target.getMeasuredWidth()),
                coverSize(heightMeasureSpec, target == null ? 0 : target.getMeasuredHeight()));
    }

    private static int coverSize(int measureSpec, int targetSize) {
        int size = MeasureSpec.getSize(measureSpec);
        switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.EXACTLY:
                return size;
            case MeasureSpec.AT_MOST:
                return Math.min(size, targetSize);
            default:
                return targetSize;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (badgeNumber == 0 || target == null) {
            return;
        }
        float left;
        float top;
        float right;
        float bottom;
        if (overlayHost != null) {
            left = 0;
            top = 0;
            right = getWidth();
            bottom = getHeight();
        } else {
            left = target.getLeft();
            top = target.getTop();
            right = target.getRight();
            bottom = target.getBottom();
        }

        String text = badgeNumber < 0 ? "" : (badgeNumber > 99 ? "99+" : String.valueOf(badgeNumber));
        float width;
        float height;
        if (badgeNumber < 0) {
            width = textSize * 0.8f;
            height = width;
        } else {
            textPaint.setTextSize(textSize);
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            height = textSize + dp(4);
            width = Math.max(height, textPaint.measureText(text) + dp(8));
        }

        int gravity = Gravity.getAbsoluteGravity(badgeGravity, getLayoutDirection());
        float x;
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                x = left + offsetX;
                break;
            case Gravity.CENTER_HORIZONTAL:
                x = (left + right - width) / 2f;
                break;
            default:
                x = right - offsetX - width;
                break;
        }
        float y;
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.BOTTOM:
                y = bottom - offsetY - height;
                break;
            case Gravity.CENTER_VERTICAL:
                y = (top + bottom - height) / 2f;
                break;
            default:
                y = top + offsetY;
                break;
        }
        badgeRect.set(x, y, x + width, y + height);
        canvas.drawRoundRect(badgeRect, height / 2f, height / 2f, backgroundPaint);
        if (text.length() > 0) {
            float baseline = badgeRect.centerY() - textBounds.exactCenterY();
            canvas.drawText(text, badgeRect.centerX(), baseline, textPaint);
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * Takes the target's place in its parent and holds the target and its badge.
     */
    static class BadgeContainer extends FrameLayout {

        BadgeContainer(Context context) {
            super(context);
        }
    }
}
