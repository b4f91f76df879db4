/*
 * Shows a splash image for three seconds, then opens a screen chosen from stored flags: the guide
 * on first launch, the main screen when the login flag is set, otherwise the login screen. The
 * target is fixed in initView, and the switch runs on a Timer thread that also clears the
 * first-launch flag. The nested order screen switches among three order-list fragments and
 * highlights the underline of the chosen tab.
 */
package me.sui.arizona.ui.activity;

import android.content.Intent;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import me.sui.arizona.R;
import me.sui.arizona.ui.fragment.AllOrderFragment;
import me.sui.arizona.ui.fragment.NotPayOrderFragment;
import me.sui.arizona.ui.fragment.PaidOrderFragment;
import me.sui.arizona.utils.PreferencesUtils;

public class FirstPageActivity extends BaseActivity {
    private Timer timer;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_guide_others;
    }

    @Override
    protected void initView() {
        findViewById(R.id.guide_others_layout).setBackgroundResource(R.mipmap.ic_first_page);
        boolean isLoadin = PreferencesUtils.getBoolean(this, "isLoadin", false);
        boolean isFirstDownLoad = PreferencesUtils.getBoolean(this, "isFirstDownLoad", true);
        final Intent intent = new Intent();
        // The first-launch flag is checked first, so the login flag only matters once the guide
        // has been opened by an earlier splash.
        if (isFirstDownLoad) {
            intent.setClass(this, GuideActivity.class);
        } else if (isLoadin){
            intent.setClass(this, MainActivity.class);
        }else {
            intent.setClass(this, LoginActivity.class);
        }

        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The flag is cleared only when the task runs. A splash left before the delay
                // still shows the guide on the next launch.
                PreferencesUtils.putBoolean(FirstPageActivity.this, "isFirstDownLoad", false);
                startActivity(intent);
                finish();
            }
        };
        // Runs once after 3000 ms on the timer's own thread, not the main thread.
        timer.schedule(task, 3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left before its three seconds opens nothing, and the timer's thread ends.
        timer.cancel();
    }

    /**
     * Order screen; the three tab rows and the back image all share onClick.
     */
    public static class OrderActivity extends BaseActivity {
        @Override
        protected void initView() {
            View view = findViewById(R.id.order_layout_all);
            view.setOnClickListener(this);
            findViewById(R.id.order_layout_finish).setOnClickListener(this);
            findViewById(R.id.order_layout_notpay).setOnClickListener(this);
            findViewById(R.id.order_imageview_back).setOnClickListener(this);
            // Calling the handler directly with the "all" row shows that tab's fragment and
            // underline when the screen opens.
            onClick(view);
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Each tab case paints its own underline with the highlight color and the other two
            // with colorPrimary. It then replaces the frame's fragment with a new instance, so
            // switching tabs rebuilds the list.
            switch (v.getId()) {
                case R.id.order_layout_all:
                    findViewById(R.id.order_line_all).setBackgroundResource(R.color.color_ffff8c);
                    findViewById(R.id.order_line_notpay).setBackgroundResource(R.color.colorPrimary);
                    findViewById(R.id.order_line_finish).setBackgroundResource(R.color.colorPrimary);
                    transaction.replace(R.id.order_layout_framne, new AllOrderFragment());
                    break;
                case R.id.order_layout_notpay:
                    findViewById(R.id.order_line_all).setBackgroundResource(R.color.colorPrimary);
                    findViewById(R.id.order_line_notpay).setBackgroundResource(R.color.color_ffff8c);
                    findViewById(R.id.order_line_finish).setBackgroundResource(R.color.colorPrimary);
                    transaction.replace(R.id.order_layout_framne, new NotPayOrderFragment());
                    break;
                case R.id.order_layout_finish:
                    findViewById(R.id.order_line_all).setBackgroundResource(R.color.colorPrimary);
                    findViewById(R.id.order_line_notpay).setBackgroundResource(R.color.colorPrimary);
                    findViewById(R.id.order_line_finish).setBackgroundResource(R.color.color_ffff8c);
                    transaction.replace(R.id.order_layout_framne, new PaidOrderFragment());
                    break;
                // The back case adds nothing to the transaction before the commit below.
                case R.id.order_imageview_back:
                    finish();
                    break;

            }
            transaction.commit();

        }

        @Override
        protected int getLayoutId() {
            return R.layout.activity_order;
        }
    }
}
