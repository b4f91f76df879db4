/*
 * Draws one small circle per real page of a ViewPager, filled for the current page and outlined
 * for the others. setViewPager subscribes to page selection, so each page change triggers a
 * redraw. getPageCount and getCurrentPage read the pager's adapter when drawing and reduce
 * InfinitePagerAdapter pages to real items. The measured height fits one circle plus its stroke
 * and padding.
 */
package print.sui.me.auto_scroll_viewpager.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import print.sui.me.auto_scroll_viewpager.InfinitePagerAdapter;

/**
 * 页码圆点：每个真实页面一个圆，水平居中排列，当前页实心，其余空心。
 * 配合InfinitePagerAdapter时按getItemCount()取模
 */
public class CirclePageIndicator extends View {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;

    private final ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            invalidate();
        }
    };

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // The radius is 3 dp, and the gap between circle centres is four radii, which is 12 dp.
        radius = 3 * density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(Color.WHITE);
    }

    public void setViewPager(ViewPager viewPager) {
        // Detaches from the previous pager, so its page changes no longer redraw this view.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(pageChangeListener);
        invalidate();
    }

    /**
     * 真实页数
     */
    public int getPageCount() {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        if (adapter == null) {
            return 0;
        }
        // For an InfinitePagerAdapter this is the real item count, not the thousands of looping
        // pages.
        return adapter instanceof InfinitePagerAdapter ? ((InfinitePagerAdapter) adapter).getItemCount() : adapter.getCount();
    }

    /**
     * 当前真实页，没有页面时为-1
     */
    public int getCurrentPage() {
        int count = getPageCount();
        // Example: 3 real pages with current item 1501 give 1501 % 3 = 1.
        return count == 0 ? -1 : viewPager.getCurrentItem() % count;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The stroke sits on the circle's edge with half of it outside, so its width is added. At
        // density 2 that gives 12 + 2 = 14 px, plus padding.
        int height = (int) (2 * radius + strokePaint.getStrokeWidth()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        int current = getCurrentPage();
        float spacing = 4 * radius;   // 相邻圆心的距离
        // Centres the row of circles. At density 2 (spacing 24 px), with a width of 200 and 3
        // pages, left = (200 - 48) / 2 = 76, so the centres fall at 76, 100 and 124.
        float left = (getWidth() - (count - 1) * spacing) / 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * spacing, cy, radius, i == current ? fillPaint : strokePaint);
        }
    }
}
