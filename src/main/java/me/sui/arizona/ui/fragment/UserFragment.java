/*
 * Shows the user screen layout and opens the order list activity when the order row is tapped.
 * onClick ignores the view id, so any view given this fragment as its listener opens it.
 */
package me.sui.arizona.ui.fragment;

import android.content.Intent;
import android.view.View;

import me.sui.arizona.R;
import me.sui.arizona.ui.activity.FirstPageActivity;

public class UserFragment extends BaseFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_about;
    }

    @Override
    protected void findAndInitViews() {
        super.findAndInitViews();
        rootView.findViewById(R.id.user_layout_order).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        startActivity(new Intent(getActivity(), FirstPageActivity.OrderActivity.class));
    }
}
