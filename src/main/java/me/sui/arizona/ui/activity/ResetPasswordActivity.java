/*
 * Resets a password through phone verification. The user requests an SMS code, which starts a
 * 60-second countdown on the request label, then submits the code with a new password typed twice.
 * A worker thread runs the countdown: it decrements second once a second and posts an empty
 * message each tick. The handler redraws the label on the main thread and re-enables it at zero.
 * Submitting posts cellphone, code and an MD5 of the password as JSON, then either shows the
 * server's error description or finishes on success.
 */
package me.sui.arizona.ui.activity;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;

import java.util.HashMap;
import java.util.Map;

import me.sui.arizona.R;
import me.sui.arizona.common.Api;
import me.sui.arizona.common.GsonUtils;
import me.sui.arizona.model.bean.result.ResultMsg;
import me.sui.arizona.model.net.NetUtils;
import me.sui.arizona.utils.L;
import me.sui.arizona.utils.MD5Util;
import me.sui.arizona.utils.MToast;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity {


    MaterialAutoCompleteTextView et_psw1;
    MaterialAutoCompleteTextView et_psw2;
    MaterialAutoCompleteTextView et_telphone;
    MaterialAutoCompleteTextView et_verification;

    TextView tv_getverification;
    /**
     * Phone number used for the reset. It is seeded from the launching intent and then overwritten
     * by getVerification from the text field.
     */
    String telphone;

    /**
     * second and canClick are shared between the countdown thread, which changes second, and the
     * main thread, which reads it and flips canClick.
     */
    int second=60;
    boolean canClick=true;
    /**
     * Bound at construction to the main thread. Every message is an empty tick that redraws the
     * label from the current value of second.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (second==0) {
                tv_getverification.setText("获取验证码");
                // At zero the flag flips back to true, so the label accepts taps again.
                canClick=!canClick;
            } else {
                tv_getverification.setText(second + "s后重新获取");
            }
        }
    };
    @Override
    protected void initView() {
        et_telphone= (MaterialAutoCompleteTextView) findViewById(R.id.reset_et_phone);
        telphone = getIntent().getStringExtra("telphone");
        // A phone number passed in the telphone extra is prefilled; a null or empty extra leaves
        // the field blank.
        if (telphone != null&&!telphone.isEmpty()) {
            et_telphone.setText(telphone);
        }
        tv_getverification = (TextView) findViewById(R.id.reset_tv_getverification);
        et_psw1= (MaterialAutoCompleteTextView)findViewById(R.id.reset_et_psw);
        et_psw2= (MaterialAutoCompleteTextView)findViewById(R.id.reset_et_psw2);
        et_verification= (MaterialAutoCompleteTextView)findViewById(R.id.reset_et_verification);
        findViewById(R.id.reset_btn_cofirm).setOnClickListener(this);
        findViewById(R.id.reset_imgbtn_back).setOnClickListener(this);
        tv_getverification.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.actitivy_reset_password;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.reset_imgbtn_back:
                finish();
                break;
            case R.id.reset_tv_getverification:
                if (canClick) {
                    // With no phone number, getVerification only asks for one and no countdown
                    // starts.
                    getVerification();
                    if (telphone.isEmpty()) {
                        break;
                    }
                    // Further taps are ignored until the countdown reaches zero.
                    canClick = !canClick;
                    second = 60;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Trace: second starts at 60 and one message goes out before each 1 s
                            // sleep and decrement. Ticks are therefore sent for 60 down to 0, and
                            // the loop ends at -1 after about 61 seconds.
                            while (second >= 0) {
                                try {
                                    Message message = new Message();
                                    handler.sendMessage(message);
                                    Thread.sleep(1000);
                                    second--;

                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();
                }
                break;
            case R.id.reset_btn_cofirm:
                resetPassword();
                break;
        }
    }

    private void resetPassword() {
        String verificationCode=et_verification.getText().toString();
        String password =et_psw1.getText().toString();
        String confirmPassword=et_psw2.getText().toString();
        // All three fields must be non-empty and both passwords equal before any request is sent;
        // otherwise a toast names the failed check.
        if (!verificationCode.isEmpty()&&!password.isEmpty()&&!confirmPassword.isEmpty()) {
            if (TextUtils.equals(password, confirmPassword)) {
                Map<String,String> map = new HashMap<>();
                // telphone comes from the last getVerification call or the intent extra, not from
                // the phone field at submit time.
                map.put("cellphone", telphone);
                map.put("verficationCode", verificationCode);
                // The password is sent only as its MD5 digest from MD5Util.
                map.put("password", MD5Util.MD5(password));
                String json = GsonUtils.getGson().toJson(map);
                NetUtils.post(Api.ACTION.RESETPASSWORD,json, new NetUtils.NetCompleteCallBack() {
                    @Override
                    public void onNetCompleted(int action, ResultMsg msg) {
                        try {
                            JSONObject jsonObject = msg.jsonObject;
                            // result 0 means failure. body is itself a JSON string whose
                            // errorDescription is shown. Any other result counts as success and
                            // closes the screen.
                            if (TextUtils.equals(jsonObject.get("result").toString(), "0")) {
                                String errorMsg = new JSONObject(jsonObject.get("body").toString()).get("errorDescription").toString();
                                MToast.show(ResetPasswordActivity.this, errorMsg);
                            } else {
                                MToast.show(ResetPasswordActivity.this, "重置密码成功");
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },this);
            } else {
                MToast.show(this,"两次密码不一致");
            }
        } else {
            MToast.show(this,"您还有内容没有填写");
        }


    }

    /**
     * Copies the phone field into telphone. If it is empty, it only prompts; otherwise it posts
     * cellphone with reason reset_password to the code endpoint, and this activity receives the
     * reply.
     */
    private void getVerification() {
        telphone=et_telphone.getText().toString();
        if (telphone.isEmpty()) {
            MToast.show(this,"请输入您的手机号");
        } else {
            MToast.show(this,"请等待接收验证码");
            Map<String,String> map = new HashMap<String, String>();
            map.put("cellphone",telphone);
            map.put("reason", "reset_password");
            L.e(LoginActivity.class,"request Json:"+ new Gson().toJson(map));
            NetUtils.post(Api.ACTION.GET_CODE,new Gson().toJson(map),this,this);
        }
    }
}
