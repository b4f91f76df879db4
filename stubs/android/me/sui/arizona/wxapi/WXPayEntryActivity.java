/*
 * Stand-in for the payment SDK's screen (billing), which is not served here. ModeOfPayActivity
 * starts it for a result with the charge; it pays nothing and finishes at once with RESULT_OK and
 * "pay_result" = "cancel" (unpaid). A test may set nextResult ("success", "fail" or "cancel")
 * before the screen starts; it is used once and then falls back to "cancel".
 */
package me.sui.arizona.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WXPayEntryActivity extends Activity {
    public static String nextResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String result = nextResult != null ? nextResult : "cancel";
        nextResult = null;
        Intent data = new Intent();
        data.putExtra("pay_result", result);
        setResult(RESULT_OK, data);
        finish();
    }
}
