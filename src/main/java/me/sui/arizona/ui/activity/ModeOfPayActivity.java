/*
 * Lets the user pick one of two payment channels for an order, requests a charge from the server
 * and hands it to a payment screen. The order id and both prices come from the launching intent.
 * The pay button posts a charge request, onNetCompleted starts the payment screen with the
 * returned body, and onActivityResult reports the outcome and moves to the order screen. The isWX
 * flag is the only selection state and is shared by the click handler and the request builder.
 */
package me.sui.arizona.ui.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import me.sui.arizona.R;
import me.sui.arizona.common.Api;
import me.sui.arizona.model.bean.result.ResultMsg;
import me.sui.arizona.model.net.NetUtils;
import me.sui.arizona.utils.MToast;

import org.json.JSONException;
import org.json.JSONObject;

public class ModeOfPayActivity extends BaseActivity {

    private Intent intent;
    private ImageView wxImg, aLiImg;
    private TextView orderPrice, payPrice; //订单价格,支付价格
    private boolean isWX = true;//true表示微信支付，false表示支付宝支付
    private TextView error; //错误信息
    /**
     * Request code that ties the payment screen's result back to onActivityResult.
     */
    private final int REQUEST_CODE_PAYMENT = 8888;

    @Override
    protected void initView() {
        intent = this.getIntent();
        orderPrice = (TextView) findViewById(R.id.modepay_textview_orderprice);
        // Prices arrive as strings and are divided by 100 for display, so "1250" shows as ￥12.5. A
        // missing or non-numeric extra throws here.
        orderPrice.setText("￥" + Double.parseDouble(intent.getStringExtra("actualPrice")) / 100);
        payPrice = (TextView) findViewById(R.id.modepay_textview_payprice);
        payPrice.setText("￥" + Double.parseDouble(intent.getStringExtra("price")) / 100);
        wxImg = (ImageView) findViewById(R.id.modepay_imageview_WX);
        aLiImg = (ImageView) findViewById(R.id.modepay_imageview_aLi);
        findViewById(R.id.modepay_layout_aLi).setOnClickListener(this);
        findViewById(R.id.modepay_layout_WX).setOnClickListener(this);
        findViewById(R.id.modepay_textview_pay).setOnClickListener(this);
        findViewById(R.id.modepay_imagebutton_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.modepay_layout_WX:
                // Switches only when the other channel is selected, so tapping the current choice
                // changes nothing.
                if (!isWX) {
                    isWX = !isWX;
                    wxImg.setImageResource(R.mipmap.ic_pay_choose);
                    aLiImg.setImageResource(R.mipmap.ic_pay_notchoose);
                }
                break;
            case R.id.modepay_layout_aLi:
                if (isWX) {
                    isWX = !isWX;
                    wxImg.setImageResource(R.mipmap.ic_pay_notchoose);
                    aLiImg.setImageResource(R.mipmap.ic_pay_choose);
                }
                break;
            case R.id.modepay_imagebutton_back:
                back();
                break;
            case R.id.modepay_textview_pay:
                // The channel is "wx" when isWX is true and "alipay" otherwise.
                String channel = "";
                if (isWX) {
                    channel = "wx";
                } else {
                    channel = "alipay";
                }
                JSONObject jsonObject = null;
                try {
                    // The request body holds orderId, channel and an empty extra object.
                    jsonObject = new JSONObject();
                    jsonObject.put("orderId", intent.getStringExtra("orderId"));
                    jsonObject.put("channel", channel);
                    JSONObject extra = new JSONObject();
                    jsonObject.put("extra", extra);
                    NetUtils.post(Api.ACTION.GETCHARGE, jsonObject.toString(), this, this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onNetCompleted(int action, ResultMsg resultMsg) {
        super.onNetCompleted(action, resultMsg);
        try {
            // On result 1, the body field is passed as a string extra to the
            // wxapi.WXPayEntryActivity in this app's package, started for a result.
            if (resultMsg.jsonObject.getInt("result") == 1) {
                Intent intent = new Intent();
                String packageName = getPackageName();
                ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
                intent.setComponent(componentName);
                intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", resultMsg.jsonObject.get("body").toString());
                startActivityForResult(intent, REQUEST_CODE_PAYMENT);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mode_pay;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; any other result code leaves this screen open.
        if (requestCode == REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getExtras().getString("pay_result");
                /* 处理返回值
                 * "success" - 支付成功
                 * "fail"    - 支付失败
                 * "cancel"  - 取消支付
                 */
                if (TextUtils.equals(result, "success")) {
                    MToast.show(this, "支付成功");
                } else if (TextUtils.equals(result, "fail")) {
                    MToast.show(this, "支付失败");
                } else if (TextUtils.equals(result, "cancel")) {
                    MToast.show(this, "取消支付");
                }
                // The error and extra messages are only logged.
                String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
                String extraMsg = data.getExtras().getString("extra_msg"); // 附加信息
                Log.i("log", result + "======" + errorMsg + "=====" + extraMsg);
                // Whatever the outcome, the user moves to the order screen and this screen closes.
                startActivity(new Intent(this, FirstPageActivity.OrderActivity.class));
                finish();
            }
        }
    }

    /**
     * The back button and the hardware back key both use this, so they open the order screen
     * rather than returning to the previous one.
     */
    private void back() {
        Intent intent = new Intent(this, FirstPageActivity.OrderActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key so that only back() runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
