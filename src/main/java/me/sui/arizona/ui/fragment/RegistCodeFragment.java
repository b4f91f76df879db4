/*
 * First step of registration: validates a phone number, starts a 60-second countdown on the
 * get-code button, asks the server whether the number is already registered and, only if it is
 * not, posts a request for a register verification code. A background thread lowers second once a
 * second and posts a message each tick to handler, which updates the button text on the main
 * thread and re-enables taps at zero, so second and canClick are shared by the click handler, the
 * thread and handler. The next button checks that the code has six characters and hands the phone
 * and code to the hosting RegistActivity.
 */
package me.sui.arizona.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.HashMap;
import java.util.Map;

import me.sui.arizona.R;
import me.sui.arizona.common.Api;
import me.sui.arizona.common.GsonUtils;
import me.sui.arizona.model.bean.result.ErrorResult;
import me.sui.arizona.model.bean.result.ResultMsg;
import me.sui.arizona.model.net.NetUtils;
import me.sui.arizona.ui.activity.RegistActivity;
import me.sui.arizona.utils.MToast;
import me.sui.arizona.utils.StringUtils;

import org.json.JSONException;

public class RegistCodeFragment extends BaseFragment {


    private MaterialEditText et_phone;
    private MaterialEditText et_code;
    private Button btn_get_code;

    private RegistActivity activity;
    private String cellphone;
    private String code;
    private Button btn_next;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws ClassCastException under any other activity; the reference is used by
        // the next button.
        activity = ((RegistActivity) getActivity());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_regist_code;
    }

    @Override
    protected void findAndInitViews() {
        et_phone = (MaterialEditText) rootView.findViewById(R.id.et_phone);
        et_code = (MaterialEditText) rootView.findViewById(R.id.et_code);

        btn_get_code = (Button) rootView.findViewById(R.id.btn_get_code);
        btn_next = (Button) rootView.findViewById(R.id.btn_next);

        btn_get_code.setOnClickListener(this);
        btn_next.setOnClickListener(this);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_get_code:// 获取验证码
                // Validation runs in order, so only the first failing message is shown and no
                // countdown starts.
                cellphone = et_phone.getText().toString();
                // 检测号码是否为空
                if (StringUtils.isEmpty(cellphone)) {
                    MToast.show(getActivity(), "请输入手机号");
                }else if(!StringUtils.isPhoneNum(cellphone)){
                    MToast.show(getActivity(), "手机号不正确");
                } else {
                    // canClick turns false on the first accepted tap and only handler turns it
                    // back, so repeat taps during the countdown send no request.
                    if (canClick) {
                        canClick = !canClick;
                        second = 60;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Each message is posted before the sleep, so the values 60 down
                                // to 0 are each shown, 61 updates in all; the loop ends once
                                // second falls below zero.
                                while (second >= 0) {
                                    try {
                                        Message message = new Message();
                                        // 回调handler方法，更新UI
                                        handler.sendMessage(message);
                                        Thread.sleep(1000);
                                        second--;
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }).start();
                        // 获取验证码
                        getVerification();
                    }
                }
                break;
            case R.id.btn_next: // 下一步
                code = et_code.getText().toString();
                // 检测验证码是否为空
                if (TextUtils.isEmpty(code)) {
                    MToast.show(getActivity(), "请输入验证码");
                } else if (code.length() != 6) {
                    MToast.show(getActivity(), "您输入的验证码不正确");
                }else{
                    // 验证成功，到下一步
                    activity.onNextBtnClick(et_phone.getText().toString(), et_code.getText().toString());
                }
                break;
        }
    }


    /**
     * 获取验证码按钮的倒计时
     */
    int second = 60;
    /**
     * True when a tap may start a new countdown; set false by the tap and back to true by handler
     * when second reaches 0.
     */
    boolean canClick = true;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs on the main thread for each tick; at 0 the label resets and canClick flips
            // back, the only place it becomes true again.
            if (second == 0) {
                btn_get_code.setText("获取验证码");
                canClick = !canClick;
            } else {
                btn_get_code.setText(second + "s后重新获取");
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the countdown thread, so it no longer holds this fragment and its views.
        second = -1;
        // Dropping pending tick messages keeps handleMessage from touching the button after the
        // fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Sends only the registration check; the code request follows from onNetCompleted once the
     * number is known to be unregistered.
     */
    private void getVerification() {
        Map<String, String> map = new HashMap<>();
        map.put("cellphone", cellphone);
        NetUtils.get(Api.ACTION.CHECK_REGISTER, map, this, getActivity());
    }

    @Override
    public void onNetCompleted(int action, ResultMsg msg) {
        switch (action) {
            // Here body is a boolean: true means the number is taken, so no code is requested.
            case Api.ACTION.CHECK_REGISTER:
                if (msg.jsonObject != null) {
                    try {
                        int result = msg.jsonObject.getInt("result");
                        if (result == 1) {
                            boolean isRegisted = msg.jsonObject.getBoolean("body");
                            if (isRegisted) {
                                MToast.show(getActivity(), "该手机号已被注册");
                            } else {
                                Map<String, String> map = new HashMap<>();
                                map.put("cellphone", cellphone);
                                map.put("reason", "register");
                                String json = GsonUtils.getGson().toJson(map);
                                // The code request goes as a JSON body holding cellphone and
                                // reason "register", built with Gson from the map.
                                NetUtils.post(Api.ACTION.GET_CODE, json, this, getActivity());
                            }
                        } else {
                            // On failure body holds an error object mapped to ErrorResult; the
                            // countdown keeps running, so the button stays locked until it ends.
                            ErrorResult error = GsonUtils
                                    .getGson()
                                    .fromJson(msg.jsonObject.get("body")
                                            .toString(), ErrorResult.class);
                            MToast.show(getActivity(), error.getErrorDescription());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                break;
            case Api.ACTION.GET_CODE:
                if (msg.jsonObject != null) {
                    try {
                        int result = msg.jsonObject.getInt("result");
                        if (result == 1) {
                            // Only the send is confirmed; the code itself is typed later and
                            // passed on by the next button.
                            MToast.show(getActivity(), "验证码已发送到您的手机，请注意查收");
                        } else {
                            ErrorResult error = GsonUtils
                                    .getGson()
                                    .fromJson(msg.jsonObject.get("body")
                                            .toString(), ErrorResult.class);
                            MToast.show(getActivity(), error.getErrorDescription());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }
}
