/*
 * ViewPager that, for an InfinitePagerAdapter, starts near the middle page and can advance itself
 * on a timer. setAdapter moves the data observer from the old adapter to the new one and centres
 * the pager, and each later data change centres it again while it is still in the first loop.
 * scrollTask runs on a main-looper Handler and reposts itself after each interval until
 * stopAutoScroll or detaching removes it. autoScroll keeps the user's choice, so reattaching
 * resumes the timer.
 */
package print.sui.me.auto_scroll_viewpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 配合InfinitePagerAdapter的ViewPager：有数据时从中间一页开始，两个方向都能一直滑；
 * startAutoScroll后每隔一段时间翻到下一页，stopAutoScroll停止
 */
public class InfiniteViewPager extends ViewPager {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int interval;
    private boolean autoScroll = false;

    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                // The page switch is animated. A single page, or none, is never advanced.
                setCurrentItem(getCurrentItem() + 1, true);
            }
            // The task reposts itself even with one page or none, so the timer keeps running and
            // resumes advancing once more pages arrive.
            handler.postDelayed(this, interval);
        }
    };

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            moveToMiddle();
        }
    };

    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        PagerAdapter old = getAdapter();
        if (old != null) {
            // Unregistering first stops the old adapter's data changes from moving this pager
            // after the switch.
            old.unregisterDataSetObserver(dataSetObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
            // Runs after super.setAdapter, so getAdapter() already returns the new adapter.
            moveToMiddle();
        }
    }

    /**
     * 当前页还在第一轮时跳到中间，并对齐到真实的第0条
     */
    private void moveToMiddle() {
        if (!(getAdapter() instanceof InfinitePagerAdapter)) {
            return;
        }
        int itemCount = ((InfinitePagerAdapter) getAdapter()).getItemCount();
        int count = getAdapter().getCount();
        if (itemCount > 1 && getCurrentItem() < itemCount) {
            int middle = count / 2;
            // Example: 3 items give 3000 pages and middle = 1500. Then 1500 - 1500 % 3 = 1500,
            // which shows real item 0.
            setCurrentItem(middle - middle % itemCount, false);
        }
    }

    /**
     * @param intervalMillis 翻页间隔，毫秒；重复调用会重新计时
     */
    public void startAutoScroll(int intervalMillis) {
        interval = intervalMillis;
        autoScroll = true;
        // Removing first keeps a single chain of posts; without it, a second call would advance
        // twice per interval.
        handler.removeCallbacks(scrollTask);
        handler.postDelayed(scrollTask, interval);
    }

    public void stopAutoScroll() {
        autoScroll = false;
        handler.removeCallbacks(scrollTask);
    }

    @Override
    protected void onDetachedFromWindow() {
        // autoScroll is left unchanged, so onAttachedToWindow can start the timer again.
        handler.removeCallbacks(scrollTask);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 重新显示时，之前在自动翻页的接着翻
        if (autoScroll) {
            handler.removeCallbacks(scrollTask);
            handler.postDelayed(scrollTask, interval);
        }
    }
}
