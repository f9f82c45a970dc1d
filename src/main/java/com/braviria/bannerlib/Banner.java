/*
 * Shows a list of images as swipeable pages, with a row of dots marking the current page, advances
 * the pages on a timer and reports taps by index. The setters only store values and return this
 * for chaining; nothing is built until start. start installs a fresh adapter over the current
 * list, rebuilds the dots and restarts the timer. The adapter makes one ImageView per page and
 * passes the list element as-is to the ImageLoader, so the loader is read when each page is
 * created. One inner page listener repaints the dots and forwards every callback to the optional
 * outer listener.
 */
package com.braviria.bannerlib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.braviria.bannerlib.listener.OnBannerListener;
import com.braviria.bannerlib.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Image pager with a dot indicator, autoplay and click. Banner style 0 hides the dots; indicator
 * gravity 5 is left, 7 right, anything else centre.
 */
public class Banner extends FrameLayout {

    private ViewPager viewPager;
    private LinearLayout indicator;
    private List<Object> images = new ArrayList<>();
    private ImageLoader imageLoader;
    private OnBannerListener bannerListener;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * 0 hides the dots; any other value shows them when there are two or more images.
     */
    private int bannerStyle = 1;
    /**
     * 5 puts the dots on the left and 7 on the right; the default 6, like any other value, centres
     * them.
     */
    private int indicatorGravity = 6;
    private boolean autoPlay = true;
    private int delayTime = 2000;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so task runs
     * there.
     */
    private Handler handler = new Handler();

    /**
     * Moves one page on and wraps from the last page to 0 (with 3 images, page 2 goes to 0), then
     * posts itself again. With 0 or 1 image it stops without reposting until startAutoPlay is
     * called again.
     */
    private Runnable task = new Runnable() {
        @Override
        public void run() {
            int count = images.size();
            if (count > 1) {
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % count);
                handler.postDelayed(task, delayTime);
            }
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        indicator = new LinearLayout(context);
        addView(indicator, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Registered once for the view's life. pageChangeListener is read on every callback, so
        // the outer listener may be set before or after start.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectDot(position);
                if (pageChangeListener != null) {
                    pageChangeListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrolled(position, offset, offsetPixels);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    public Banner setImages(List<?> list) {
        // A copy, so the caller may clear and refill its own list (even this same one) later.
        images = new ArrayList<Object>(list);
        return this;
    }

    public Banner setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    public Banner setBannerStyle(int bannerStyle) {
        this.bannerStyle = bannerStyle;
        return this;
    }

    public Banner setIndicatorGravity(int indicatorGravity) {
        this.indicatorGravity = indicatorGravity;
        return this;
    }

    public Banner isAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        return this;
    }

    public Banner setDelayTime(int delayTime) {
        this.delayTime = delayTime;
        return this;
    }

    public Banner setOnBannerListener(OnBannerListener listener) {
        this.bannerListener = listener;
        return this;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    /** Builds the pages and dots from the images and starts autoplay. */
    public Banner start() {
        // Must come before buildIndicator, which reads the pager's current item to colour the
        // dots.
        viewPager.setAdapter(new BannerAdapter());
        buildIndicator();
        startAutoPlay();
        return this;
    }

    public void update(List<?> list) {
        setImages(list);
        // Replaces the list and rebuilds pages, dots and the timer.
        start();
    }

    public void startAutoPlay() {
        // Removing first keeps at most one pending task, so calling start twice does not double
        // the speed.
        handler.removeCallbacks(task);
        if (autoPlay) {
            // delayTime is read at each post, so a new value takes effect from the next tick.
            handler.postDelayed(task, delayTime);
        }
    }

    public void stopAutoPlay() {
        handler.removeCallbacks(task);
    }

    private void buildIndicator() {
        indicator.removeAllViews();
        int horizontal = indicatorGravity == 5 ? Gravity.LEFT : indicatorGravity == 7 ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL;
        ((LayoutParams) indicator.getLayoutParams()).gravity = Gravity.BOTTOM | horizontal;
        // The dots are still built when hidden, so selectDot keeps working.
        indicator.setVisibility(bannerStyle == 0 || images.size() < 2 ? View.GONE : View.VISIBLE);
        // A dot is 6 dp in pixels, for example 18 px at density 3; the margins leave one dot's
        // width between dots and one dot's height above and below.
        int size = (int) (6 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < images.size(); i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, size, size / 2, size);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            dot.setBackground(circle);
            indicator.addView(dot, params);
        }
        // Colours the dot of the page the pager shows now, which need not be 0 after update.
        selectDot(viewPager.getCurrentItem());
    }

    /**
     * The current dot turns white and the rest semi-transparent grey; a position out of range
     * leaves all of them grey. The cast holds because buildIndicator gives every dot a
     * GradientDrawable.
     */
    private void selectDot(int position) {
        for (int i = 0; i < indicator.getChildCount(); i++) {
            ((GradientDrawable) indicator.getChildAt(i).getBackground())
                    .setColor(i == position ? Color.WHITE : 0x88888888);
        }
    }

    private class BannerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by its own ImageView, which instantiateItem returns.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (imageLoader != null) {
                // Without a loader the page stays blank.
                imageLoader.displayImage(getContext(), images.get(position), imageView);
            }
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bannerListener != null) {
                        // Reports the index the page was created for.
                        bannerListener.OnBannerClick(position);
                    }
                }
            });
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Takes away the ImageView that instantiateItem added when the pager drops that page.
            container.removeView((View) object);
        }
    }
}
