/*
 * Shows the first-run guide as a swipeable ViewPager of five fragments held in mList, which the
 * inner adapter serves by position.
 */
package me.sui.arizona.ui.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.sui.arizona.R;
import me.sui.arizona.ui.fragment.GuideFragment0;
import me.sui.arizona.ui.fragment.GuideFragment1;
import me.sui.arizona.ui.fragment.GuideFragment2;
import me.sui.arizona.ui.fragment.GuideFragment3;
import me.sui.arizona.ui.fragment.GuideFragment4;

public class GuideActivity extends BaseActivity{
    private ViewPager viewPager;
    private List<Fragment> mList;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide;
    }

    @Override
    protected void initView() {
        viewPager = (ViewPager) findViewById(R.id.guide_viewpager);
        mList = new ArrayList<>();
        // Page order is list order, so GuideFragment0 is shown last.
        mList.add(new GuideFragment1());
        mList.add(new GuideFragment2());
        mList.add(new GuideFragment3());
        mList.add(new GuideFragment4());
        mList.add(new GuideFragment0());
        viewPager.setAdapter(new Myadaper(getSupportFragmentManager()));

        // ViewPager raises any limit below 1 to 1, so neighbouring pages are still kept.
        viewPager.setOffscreenPageLimit(0);
    }

    /**
     * Overrides the base handler without calling it, so clicks reaching this activity do nothing.
     */
    @Override
    public void onClick(View v) {
    }

    class Myadaper extends FragmentPagerAdapter {
        public Myadaper(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter asks only for positions below getCount, so every index stays
            // inside mList.
            return mList.get(position);
        }

        @Override
        public int getCount() {
            return mList.size();
        }
    }
}
