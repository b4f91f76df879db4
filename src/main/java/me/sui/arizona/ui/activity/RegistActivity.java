/*
 * Hosts the two-step registration flow in one container. The code step is added first, and
 * onNextBtnClick hides it and shows the password step, passing the phone number and code as
 * arguments.
 */
package me.sui.arizona.ui.activity;

import android.os.Bundle;
import android.view.View;

import me.sui.arizona.R;
import me.sui.arizona.ui.fragment.RegistCodeFragment;
import me.sui.arizona.ui.fragment.RegistSetPwdFragment;

/**
 * 注册页面
 */
public class RegistActivity extends BaseActivity implements View.OnClickListener {
public RegistCodeFragment registCodeFragment;
public RegistSetPwdFragment registSetPwdFragment;

    @Override
    protected void initView() {
        registCodeFragment=new RegistCodeFragment();
        registSetPwdFragment=new RegistSetPwdFragment();
        // Only the code fragment is added at start; the password fragment is added on the first
        // onNextBtnClick.
        fragmentManager.beginTransaction().add(R.id.content, registCodeFragment).commit();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_regist;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * 跳转到注册fragment
     * @param telPhone 手机号
     * @param code 验证码
     */
    public void onNextBtnClick(String telPhone,String code) {
        Bundle bundle=new Bundle();
        bundle.putString("cellphone", telPhone);
        bundle.putString("code", code);
        registSetPwdFragment.setArguments(bundle);

        // On later calls the fragment is already added, so it is shown instead of being added to
        // R.id.content a second time.
        if (registSetPwdFragment.isAdded()){
            fragmentManager.beginTransaction().hide(registCodeFragment).show(registSetPwdFragment).commit();
        }else {
            fragmentManager.beginTransaction().hide(registCodeFragment).add(R.id.content, registSetPwdFragment).commit();
        }

    }
}
