/*
 * Maps ViewPager pages onto a smaller list of real items. getCount multiplies the item count, and
 * instantiateItem reduces the page number modulo that count. destroyItem queues removed views so
 * that getView can refill them.
 */
package print.sui.me.auto_scroll_viewpager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

/**
 * 无限循环的PagerAdapter：页数是真实条数的LOOP_COUNT倍，第position页显示第
 * position % getItemCount()条。子类只需实现getView和getItemCount；移出的页面留作getView的复用视图
 */
public abstract class InfinitePagerAdapter extends PagerAdapter {
    /**
     * 不用Integer.MAX_VALUE：ViewPager按"页号×页宽"计算滚动位置，页数太大会溢出
     */
    static final int LOOP_COUNT = 1000;
    /**
     * FIFO queue of detached page views. poll() returns null when it is empty, so getView then
     * receives null and must build a new view.
     */
    private final LinkedList<View> recycledViews = new LinkedList<>();

    /**
     * @param position 真实位置，0..getItemCount()-1
     * @param view     可复用的旧页面，没有时为null
     */
    public abstract View getView(int position, View view, ViewGroup container);

    /**
     * 真实条数
     */
    public abstract int getItemCount();

    @Override
    public int getCount() {
        int count = getItemCount();
        // 只有一条时不循环
        return count > 1 ? count * LOOP_COUNT : count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Example with 3 items: page 1501 shows item 1501 % 3 = 1.
        View view = getView(position % getItemCount(), recycledViews.poll(), container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        recycledViews.add(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * 数据变化后让ViewPager重建所有页面
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
