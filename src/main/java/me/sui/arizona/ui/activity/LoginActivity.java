/*
 * Logs a user in by phone number and password, and leads to the reset-password and registration
 * screens. A login tap hashes the password and posts it as JSON through NetUtils, with this
 * activity as the callback. onNetCompleted then reads the reply. On success it fills the shared
 * session and preferences and opens the main screen; otherwise it shows the server's error text in
 * a toast.
 */
package me.sui.arizona.ui.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;

import java.util.HashMap;
import java.util.Map;

import me.sui.arizona.R;
import me.sui.arizona.common.Api;
import me.sui.arizona.common.GsonUtils;
import me.sui.arizona.model.bean.result.ErrorResult;
import me.sui.arizona.model.bean.result.LoginResult;
import me.sui.arizona.model.bean.result.ResultMsg;
import me.sui.arizona.model.net.NetUtils;
import me.sui.arizona.utils.MD5Util;
import me.sui.arizona.utils.MToast;
import me.sui.arizona.utils.PreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity {

    /** 电话 */
    private MaterialAutoCompleteTextView et_phone;
    /** 密码 */
    private MaterialAutoCompleteTextView et_pwd;
    /** 登录 */
    private Button btn_login;
    /** 忘记密码 */
    private TextView tv_forget_pwd;


    @Override
    protected void initView() {
        et_phone = (MaterialAutoCompleteTextView) findViewById(R.id.et_phone);
        et_pwd = (MaterialAutoCompleteTextView) findViewById(R.id.et_pwd);
        btn_login = (Button) findViewById(R.id.btn_login);
        tv_forget_pwd = (TextView) findViewById(R.id.tv_forget_pwd);
        btn_login.setOnClickListener(this);
        tv_forget_pwd.setOnClickListener(this);
        findViewById(R.id.tv_to_regist).setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public void onClick(View v) {
        String cellphone ;
        String password ;
        switch (v.getId()) {
            case R.id.btn_login:
                cellphone = et_phone.getText().toString();
                password = et_pwd.getText().toString();
                //对密码MD5加密
                password = MD5Util.MD5(password);

                // The server receives the MD5Util hash of the password, not the plain text. An
                // empty field is still hashed and sent.
                Map<String, String> map = new HashMap<>();
                map.put("cellphone", cellphone);
                map.put("password", password);

                String json = GsonUtils.getGson().toJson(map);
                // The reply arrives later in onNetCompleted under Api.ACTION.LOGIN; nothing else
                // happens here.
                NetUtils.post(Api.ACTION.LOGIN, json, this, this);
                break;
            case R.id.tv_forget_pwd:
                Intent intent = new Intent(this, ResetPasswordActivity.class);
                // Prefills the reset screen with whatever phone number is typed, which may be
                // empty.
                intent.putExtra("telphone", et_phone.getText().toString());
                startActivity(intent);
                break;
            case R.id.tv_to_regist:
                startActivity(new Intent(this, RegistActivity.class));
                // The login screen closes when going to registration.
                this.finish();
                break;
        }
    }

    @Override
    public void onNetCompleted(int action, ResultMsg msg) {
        switch (action) {
            case Api.ACTION.LOGIN:
                // A reply with a null jsonObject is ignored and shows no message.
                if (msg.jsonObject != null) {
                    try {
                        int result = msg.jsonObject.getInt("result");
                        // A result of 1 means success. Any other value makes the same body field
                        // be read as an ErrorResult.
                        if (result == 1) {
                            //登录成功
                            String json = msg.jsonObject.get("body").toString();
                            LoginResult loginResult = GsonUtils.jsonToBean(json, LoginResult.class);
                            session.token = loginResult.getToken();
                            session.user = loginResult.getInfo();
                            //获取用户信息的json
                            String userJson = new JSONObject(msg.jsonObject.getString("body")).getString("info");
                            PreferencesUtils.putString(this, "UserInfoJson", userJson);
                            PreferencesUtils.putString(this, "token", session.token);
                            // The flag is set only when school and majorGroup both exist. It is
                            // never cleared here, so an earlier true value stays.
                            if (session.user.getSchool() != null && session.user.getMajorGroup() != null) {
                                //说明已经设置过学校和专业等
                                PreferencesUtils.putBoolean(this, "isSetUserInfo", true);
                            }
                            // Stores the hash of the password field's text at the time the reply
                            // arrives.
                            PreferencesUtils.putString(this, "psw", MD5Util.MD5(et_pwd.getText().toString()));

                            //到主界面
                            startActivity(new Intent(this, MainActivity.class));
                            this.finish();
                        } else {
                            ErrorResult errorResult = GsonUtils.getGson().fromJson(msg.jsonObject.get("body").toString(), ErrorResult.class);
                            MToast.show(this, errorResult.getErrorDescription());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

        }
    }
}
