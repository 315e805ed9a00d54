/* Stand-in for the com.youth.banner library 1.4.x (not served by any registry here): only the members this app calls. */
package com.youth.banner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoaderInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * An image carousel: a ViewPager with one page per image (plus a copy of the last image before
 * the first and of the first after the last, so paging wraps around), an indicator (dots or
 * "n/total") and optional auto play. Pages are made and filled by the image loader; a tap on a
 * page reports the image's 0-based position.
 */
public class Banner extends FrameLayout {

    private static final String TAG = "banner";

    /** Styles (setBannerStyle / updateBannerStyle). */
    private static final int NOT_INDICATOR = 0;
    private static final int NUM_INDICATOR = 2;

    /** Indicator gravities (setIndicatorGravity). */
    private static final int LEFT = 5;
    private static final int RIGHT = 7;

    private final List<Object> imageUrls = new ArrayList<Object>();
    private final List<View> pages = new ArrayList<View>();
    private final List<View> dots = new ArrayList<View>();
    private ImageLoaderInterface imageLoader;
    private OnBannerListener listener;
    private int delayTime = 2000;
    private boolean isAutoPlay = true;
    private int indicatorGravity = 6;
    private int bannerStyle = 1;
    private int count;

    private final ViewPager viewPager;
    private final LinearLayout indicator;
    private final TextView numIndicator;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable autoPlayTask = new Runnable() {
        @Override
        public void run() {
            if (count > 1 && isAutoPlay) {
                int current = viewPager.getCurrentItem();
                if (current >= count + 1) {
                    viewPager.setCurrentItem(1, false);
                    current = 1;
                }
                viewPager.setCurrentItem(current + 1, true);
                handler.postDelayed(this, delayTime);
            }
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Banner(Context context, AttributeSet attrs, int defStyleAttr) {
        // This stub passes attrs only to FrameLayout and reads none of the banner's own XML
        // attributes, unlike the library's Banner, which takes settings such as the delay and the
        // indicator sizes from them.
        super(context, attrs, defStyleAttr);
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(toRealPosition(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Landing on a copy page jumps, without animation, to the real page it copies.
                if (state == ViewPager.SCROLL_STATE_IDLE && count > 1) {
                    int current = viewPager.getCurrentItem();
                    if (current == 0) {
                        viewPager.setCurrentItem(count, false);
                    } else if (current == count + 1) {
                        viewPager.setCurrentItem(1, false);
                    }
                }
            }
        });

        int margin = dp(10);
        indicator = new LinearLayout(context);
        indicator.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        indicatorParams.setMargins(margin, margin, margin, margin);
        addView(indicator, indicatorParams);

        numIndicator = new TextView(context);
        numIndicator.setTextColor(Color.WHITE);
        numIndicator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        numIndicator.setGravity(Gravity.CENTER);
        numIndicator.setPadding(dp(8), dp(2), dp(8), dp(2));
        GradientDrawable numBackground = new GradientDrawable();
        numBackground.setColor(0x80000000);
        numBackground.setCornerRadius(dp(12));
        numIndicator.setBackground(numBackground);
        LayoutParams numParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
        numParams.setMargins(margin, margin, margin, margin);
        addView(numIndicator, numParams);

        indicator.setVisibility(GONE);
        numIndicator.setVisibility(GONE);
    }

    public Banner setImages(List<?> images) {
        imageUrls.clear();
        if (images != null) {
            imageUrls.addAll(images);
        }
        count = imageUrls.size();
        return this;
    }

    public Banner setImageLoader(ImageLoaderInterface imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    public Banner setBannerAnimation(Class<? extends ViewPager.PageTransformer> transformer) {
        try {
            viewPager.setPageTransformer(true, transformer.newInstance());
        } catch (Exception e) {
            Log.e(TAG, "cannot make the page transformer " + transformer, e);
        }
        return this;
    }

    /** 5 left, 6 centre, 7 right (the dots; the "n/total" text always sits on the right). */
    public Banner setIndicatorGravity(int gravity) {
        this.indicatorGravity = gravity;
        return this;
    }

    public Banner setOnBannerListener(OnBannerListener listener) {
        this.listener = listener;
        return this;
    }

    public Banner isAutoPlay(boolean isAutoPlay) {
        this.isAutoPlay = isAutoPlay;
        return this;
    }

    /** 0 no indicator, 1 dots, 2 "n/total". */
    public Banner setBannerStyle(int bannerStyle) {
        this.bannerStyle = bannerStyle;
        return this;
    }

    /** Sets the style and rebuilds the banner with it. */
    public void updateBannerStyle(int bannerStyle) {
        this.bannerStyle = bannerStyle;
        start();
    }

    /** Shows a new image list (rebuilds the banner). */
    public void update(List<?> images) {
        setImages(images);
        start();
    }

    /** Moves to a page of the pager; page 1 is the first image, page count the last. */
    public void setCurrentItem(int item) {
        viewPager.setCurrentItem(item, false);
    }

    /** Builds the pages and the indicator from the current settings, then starts auto play. */
    public Banner start() {
        stopAutoPlay();
        buildPages();
        buildIndicator();
        viewPager.setAdapter(new BannerPagerAdapter());
        if (count > 0) {
            viewPager.setCurrentItem(1, false);
            showIndicator(0);
        }
        if (isAutoPlay) {
            startAutoPlay();
        }
        return this;
    }

    public void startAutoPlay() {
        handler.removeCallbacks(autoPlayTask);
        handler.postDelayed(autoPlayTask, delayTime);
    }

    public void stopAutoPlay() {
        handler.removeCallbacks(autoPlayTask);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A finger on the banner holds auto play; lifting it resumes.
        if (isAutoPlay) {
            int action = ev.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_OUTSIDE) {
                startAutoPlay();
            } else if (action == MotionEvent.ACTION_DOWN) {
                stopAutoPlay();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void buildPages() {
        pages.clear();
        if (count == 0) {
            Log.e(TAG, "The image data set is empty.");
            return;
        }
        for (int i = 0; i <= count + 1; i++) {
            final int realPosition = toRealPosition(i);
            View page = null;
            if (imageLoader != null) {
                page = imageLoader.createImageView(getContext());
            }
            if (page == null) {
                page = new ImageView(getContext());
            }
            if (page.getClass() == ImageView.class) {
                ((ImageView) page).setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            if (imageLoader != null) {
                imageLoader.displayImage(getContext(), imageUrls.get(realPosition), page);
            } else {
                Log.e(TAG, "Please set an image loader.");
            }
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.OnBannerClick(realPosition);
                    }
                }
            });
            pages.add(page);
        }
    }

    private void buildIndicator() {
        indicator.removeAllViews();
        dots.clear();
        indicator.setVisibility(GONE);
        numIndicator.setVisibility(GONE);
        if (count <= 1 || bannerStyle == NOT_INDICATOR) {
            return;
        }
        // Every style other than 0 and 2 gets dots in this stub; in the library, styles 3 to 5
        // also show a title with the indicator, which this stub has no way to show.
        if (bannerStyle == NUM_INDICATOR) {
            numIndicator.setVisibility(VISIBLE);
            return;
        }
        LayoutParams params = (LayoutParams) indicator.getLayoutParams();
        if (indicatorGravity == LEFT) {
            params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        } else if (indicatorGravity == RIGHT) {
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        } else {
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        }
        indicator.setLayoutParams(params);
        int size = dp(8);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(size, size);
            dotParams.leftMargin = dp(3);
            dotParams.rightMargin = dp(3);
            indicator.addView(dot, dotParams);
            dots.add(dot);
        }
        indicator.setVisibility(VISIBLE);
    }

    private void showIndicator(int realPosition) {
        numIndicator.setText((realPosition + 1) + "/" + count);
        for (int i = 0; i < dots.size(); i++) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(i == realPosition ? Color.WHITE : 0x88FFFFFF);
            dots.get(i).setBackground(circle);
        }
    }

    /** Pager page to image position: page 0 copies the last image, page count + 1 the first. */
    private int toRealPosition(int position) {
        if (count == 0) {
            return 0;
        }
        int real = (position - 1) % count;
        if (real < 0) {
            real += count;
        }
        return real;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private class BannerPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = pages.get(position);
            if (page.getParent() instanceof ViewGroup) {
                ((ViewGroup) page.getParent()).removeView(page);
            }
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
