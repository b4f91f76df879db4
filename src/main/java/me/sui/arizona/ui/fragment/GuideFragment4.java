/*
 * Fourth guide page: the shared guide layout with its root background set to guide_4.
 */
package me.sui.arizona.ui.fragment;

import me.sui.arizona.R;

public class GuideFragment4 extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_guide_others;
    }

    @Override
    protected void findAndInitViews() {
        super.findAndInitViews();
        rootView.findViewById(R.id.guide_others_layout).setBackgroundResource(R.mipmap.guide_4);
    }
}
