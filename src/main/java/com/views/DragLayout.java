/*
 * Hosts two full-size pages stacked vertically and moves both together by one offset, firstTop,
 * which runs from 0 (first page shown) to -pageHeight (second page shown). Touches go to the pages
 * until a mostly vertical move beyond the touch slop heads past the edge of the current page's own
 * scrolling. At that point onInterceptTouchEvent or onTouchEvent claims the gesture and moveTo
 * follows the finger. On release, release picks a target and settleTo animates to it. pageSettled
 * changes onSecondPage only when an end position is reached, so the page flag never flips
 * mid-drag.
 */
package com.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Two stacked pages of its own size (exactly two children). Dragging the first page up once it
 * cannot scroll further down pulls the second page in; dragging the second page down once it
 * cannot scroll further up goes back. The first time the second page is fully shown the
 * ShowNextPageNotifier set with setNextPageListener is told.
 */
public class DragLayout extends ViewGroup {

    public interface ShowNextPageNotifier {
        void onDragNext();
    }

    private View firstPage;
    private View secondPage;
    private int pageHeight;
    /** Top of the first page: 0 on the first page, -pageHeight on the second. */
    private int firstTop;
    /**
     * Decides which drag direction canStartDrag accepts and which rule release applies.
     */
    private boolean onSecondPage;
    /**
     * Latches after the first notification, so going back to the first page and forward again does
     * not call the listener a second time.
     */
    private boolean nextPageNotified;
    private ShowNextPageNotifier nextPageListener;

    private final int touchSlop;
    private final int minFlingVelocity;
    private final int switchDistance;
    private boolean dragging;
    private float downX, downY, lastY;
    private VelocityTracker velocityTracker;
    private ValueAnimator settleAnimator;

    public DragLayout(Context context) {
        this(context, null);
    }

    public DragLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        // 800 dp/s and 80 dp are converted to pixels, so the thresholds feel the same on any
        // screen density. For example, at density 2 a fling needs 1600 px/s and a switch needs 160
        // px.
        minFlingVelocity = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 800,
                getResources().getDisplayMetrics());
        switchDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
                getResources().getDisplayMetrics());
    }

    public void setNextPageListener(ShowNextPageNotifier listener) {
        nextPageListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // moveTo and the touch code use firstPage and secondPage without null checks, so the page
        // count is enforced as soon as inflation finishes.
        if (getChildCount() != 2) {
            throw new IllegalStateException("DragLayout needs exactly two pages");
        }
        findPages();
    }

    private void findPages() {
        if (getChildCount() == 2) {
            firstPage = getChildAt(0);
            secondPage = getChildAt(1);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Finds the pages again if the children were replaced after inflation or were added in
        // code.
        if (firstPage == null || firstPage.getParent() != this) {
            findPages();
        }
        // Both children are measured at exactly the layout's own size, so each page fills the
        // whole view.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        // On a size change, firstTop is recomputed from the current page so the shown page stays
        // in place. Any offset left by a drag in progress is dropped.
        if (height != pageHeight) {
            pageHeight = height;
            firstTop = onSecondPage ? -pageHeight : 0;
        }
        int width = r - l;
        if (firstPage != null) {
            // The second page sits directly below the first; both follow firstTop.
            firstPage.layout(0, firstTop, width, firstTop + pageHeight);
        }
        if (secondPage != null) {
            secondPage.layout(0, firstTop + pageHeight, width, firstTop + 2 * pageHeight);
        }
    }

    private void moveTo(int top) {
        // The top is clamped to [-pageHeight, 0]; with pageHeight 1000, a request for -1200
        // becomes -1000. Only the difference is applied, through offsetTopAndBottom, instead of
        // requesting a new layout on every move frame.
        top = Math.max(-pageHeight, Math.min(0, top));
        int delta = top - firstTop;
        if (delta != 0) {
            firstTop = top;
            firstPage.offsetTopAndBottom(delta);
            secondPage.offsetTopAndBottom(delta);
            invalidate();
        }
    }

    private boolean canStartDrag(float dy) {
        if (onSecondPage) {
            // On the second page, only a downward drag (dy > 0) counts, and only once that page
            // cannot scroll up any more. On the first page, only an upward drag counts, once it
            // cannot scroll down.
            return dy > 0 && !secondPage.canScrollVertically(-1);
        }
        return dy < 0 && !firstPage.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Before the first layout pageHeight is 0, so no drag can be measured or settled.
        if (firstPage == null || pageHeight == 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastY = downY;
                // A touch that lands during a settle animation stops it and takes over the drag at
                // once, so a page can be caught mid-flight.
                dragging = settleAnimator != null && settleAnimator.isRunning();
                if (dragging) {
                    settleAnimator.cancel();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    float dx = ev.getX() - downX;
                    float dy = ev.getY() - downY;
                    // A drag starts only when the movement passes the slop, is more vertical than
                    // horizontal, and heads in the direction canStartDrag allows.
                    if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx) && canStartDrag(dy)) {
                        dragging = true;
                        // lastY is reset here, so the first move after claiming the gesture does
                        // not jump by the slop distance.
                        lastY = ev.getY();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A gesture that ended without a drag discards its velocity samples here; a drag's
                // UP goes to onTouchEvent, which releases it.
                if (!dragging) {
                    resetTracker();
                }
                break;
        }
        if (dragging) {
            // Velocity samples are also collected from intercepted events, so the movement made
            // just before the claim still counts toward a fling.
            track(ev);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (firstPage == null || pageHeight == 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastY = downY;
                track(ev);
                // Returning true for DOWN keeps the rest of the gesture coming to this view when
                // no child takes it.
                return true;
            case MotionEvent.ACTION_MOVE:
                track(ev);
                if (!dragging) {
                    float dx = ev.getX() - downX;
                    float dy = ev.getY() - downY;
                    if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx) && canStartDrag(dy)) {
                        dragging = true;
                        lastY = ev.getY();
                        // Stops ancestors, such as an outer scrolling container, from taking the
                        // gesture away once this view is dragging.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (dragging) {
                    // Moves by the finger's travel since the last event. For example, lastY 500
                    // and y 470 move firstTop up by 30 px, still clamped by moveTo.
                    moveTo(firstTop + (int) (ev.getY() - lastY));
                    lastY = ev.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                track(ev);
                if (dragging) {
                    float velocity = 0;
                    if (velocityTracker != null) {
                        // The unit of 1000 ms gives pixels per second, comparable with
                        // minFlingVelocity; a negative value means upward.
                        velocityTracker.computeCurrentVelocity(1000);
                        velocity = velocityTracker.getYVelocity();
                    }
                    release(velocity);
                }
                dragging = false;
                resetTracker();
                return true;
        }
        return true;
    }

    private void track(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void resetTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Decides the page after a drag: a fast fling or a drag past switchDistance changes page,
     * anything less snaps back.
     */
    private void release(float velocityY) {
        boolean toSecond;
        if (onSecondPage) {
            // pulled is how far the second page has been dragged down from its resting place; with
            // pageHeight 1000 and firstTop -900 it is 100.
            int pulled = firstTop + pageHeight;
            // A downward fling faster than minFlingVelocity, or a pull past switchDistance,
            // returns to the first page; anything less keeps the second page.
            toSecond = !(velocityY > minFlingVelocity || pulled > switchDistance);
        } else {
            int pulled = -firstTop;
            // An upward fling (negative velocity), or an upward pull past switchDistance, moves to
            // the second page; anything less snaps back to 0.
            toSecond = velocityY < -minFlingVelocity || pulled > switchDistance;
        }
        settleTo(toSecond ? -pageHeight : 0);
    }

    private void settleTo(final int target) {
        if (settleAnimator != null) {
            settleAnimator.cancel();
        }
        // When already at the target, no animation is needed, but the settled state and the
        // notification are still applied.
        if (target == firstTop) {
            pageSettled();
            return;
        }
        settleAnimator = ValueAnimator.ofInt(firstTop, target);
        settleAnimator.setDuration(250);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveTo((Integer) animation.getAnimatedValue());
            }
        });
        settleAnimator.addListener(new AnimatorListenerAdapter() {
            // Animator calls onAnimationEnd after onAnimationCancel, so this flag keeps a
            // cancelled settle from jumping to its target and marking a page settled.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    moveTo(target);
                    pageSettled();
                }
            }
        });
        settleAnimator.start();
    }

    private void pageSettled() {
        // Only the two exact end positions change onSecondPage; any other offset leaves it as it
        // was.
        if (firstTop == -pageHeight) {
            onSecondPage = true;
            if (!nextPageNotified && nextPageListener != null) {
                nextPageNotified = true;
                nextPageListener.onDragNext();
            }
        } else if (firstTop == 0) {
            onSecondPage = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops a running settle so its update listener does not keep moving the pages of a
        // detached view.
        if (settleAnimator != null) {
            settleAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
