/*
 * Last step of registration: reads the phone and code from the fragment arguments, checks that
 * both password fields are filled and equal, and posts a registration request carrying the MD5 of
 * the password. On result 1 the response body supplies the session token and user, which are also
 * written to preferences before MainActivity starts and the hosting activity finishes. Any other
 * result goes to showError.
 */
package me.sui.arizona.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.rengwuxian.materialedittext.MaterialEditText;

import me.sui.arizona.R;
import me.sui.arizona.common.Api;
import me.sui.arizona.common.GsonUtils;
import me.sui.arizona.model.bean.request.RequestRegistBean;
import me.sui.arizona.model.bean.result.LoginResult;
import me.sui.arizona.model.bean.result.ResultMsg;
import me.sui.arizona.model.net.NetUtils;
import me.sui.arizona.ui.activity.MainActivity;
import me.sui.arizona.utils.MD5Util;
import me.sui.arizona.utils.MToast;
import me.sui.arizona.utils.PreferencesUtils;
import me.sui.arizona.utils.StringUtils;

import org.json.JSONException;

/**
 * 注册设置密码界面
 */
public class RegistSetPwdFragment extends BaseFragment {


    Button btn_complete_regist;
    MaterialEditText et_confirm_pwd;
    MaterialEditText et_pwd;

    private String cellphone;
    private String code;
    private String pwd;
    private String confirmPwd;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_regist_setpwd;
    }

    @Override
    protected void findAndInitViews() {
        btn_complete_regist = findView(R.id.btn_complete_regist);
        btn_complete_regist.setOnClickListener(this);
        et_confirm_pwd = findView(R.id.et_confirm_pwd);
        et_pwd = findView(R.id.et_pwd);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_complete_regist:
                // Phone and code are read from the arguments on each tap rather than when the
                // fragment is created.
                Bundle arguments = getArguments();
                cellphone = arguments.getString("cellphone");
                code = arguments.getString("code");
                pwd = et_pwd.getText().toString();
                confirmPwd = et_confirm_pwd.getText().toString();
                // Checks run in order and only the first failure is shown; TextUtils.equals
                // compares contents, so "abc" against "abd" reports a mismatch.
                if (StringUtils.isEmpty(pwd)) {
                    MToast.show(getContext(), "请输入密码");
                } else if (StringUtils.isEmpty(confirmPwd)) {
                    MToast.show(getContext(), "请再次输入密码");
                } else if (!TextUtils.equals(pwd, confirmPwd)) {
                    MToast.show(getContext(), "两次密码不一致");
                } else {
                    // Only the MD5 hash is sent; nickname and source go as empty strings.
                    pwd = MD5Util.MD5(pwd);
                    RequestRegistBean bean = new RequestRegistBean();
                    bean.setCellphone(cellphone);
                    bean.setNickName("");
                    bean.setPassword(pwd);
                    bean.setSource("");
                    bean.setVerificationCode(code);
                    String json = GsonUtils.bean2Json(bean);
                    NetUtils.post(Api.ACTION.REGIST, json, this, getActivity());
                }
                break;
        }
    }

    @Override
    public void onNetCompleted(int action, ResultMsg msg) {
        switch (action) {
            case Api.ACTION.REGIST:
                if (msg.jsonObject != null) {
                    try {
                        int result = msg.jsonObject.getInt("result");
                        if (result == 1) {
                            MToast.show(getActivity(), "注册成功");
                            // The body is the LoginResult JSON holding the token and the user
                            // info.
                            String loginResultJson = msg.jsonObject.get("body").toString();
                            LoginResult loginResult = GsonUtils.jsonToBean(loginResultJson, LoginResult.class);
                            session.token = loginResult.getToken();
                            session.user = loginResult.getInfo();

                            //将注册获得的信息存入SP
                            PreferencesUtils.putString(getActivity(), "UserInfoJson", GsonUtils.bean2Json(session.user));
                            PreferencesUtils.putString(getActivity(), "token", session.token);
                            PreferencesUtils.putBoolean(getActivity(), "isSetUserInfo", false);
                            // Stores the same MD5 hash that was sent, recomputed from the password
                            // field.
                            PreferencesUtils.putString(getActivity(), "psw", MD5Util.MD5(et_pwd.getText().toString()));

                            //跳转到主页面
                            startActivity(new Intent(getActivity(), MainActivity.class));
                            // Finishing the host after starting MainActivity means pressing back
                            // there does not return to this screen.
                            getActivity().finish();

                        } else {
                            // showError is inherited from BaseFragment and handles the failure
                            // response.
                            showError(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

}
