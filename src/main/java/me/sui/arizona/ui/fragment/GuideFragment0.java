/*
 * Clicking the login button starts LoginActivity and then finishes the host activity, so pressing
 * back from login does not return to the guide.
 */
package me.sui.arizona.ui.fragment;

import android.content.Intent;
import android.view.View;

import me.sui.arizona.R;
import me.sui.arizona.ui.activity.LoginActivity;

/**
 * 引导的最后一页：按钮进入登录页，并关闭引导
 */
public class GuideFragment0 extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_guide_0;
    }

    @Override
    protected void findAndInitViews() {
        super.findAndInitViews();
        rootView.findViewById(R.id.guide_0_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.guide_0_login) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
            getActivity().finish();
        }
    }
}
