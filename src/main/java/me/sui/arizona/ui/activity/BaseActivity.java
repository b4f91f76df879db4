/*
 * Base class for the app's screens. onCreate sets the layout from getLayoutId(), then init()
 * fetches the shared App, its Session and the fragment manager, and only then calls initView().
 * Subclasses can therefore use app and session inside initView(). The listener and network
 * callbacks are empty by default, so subclasses override only the ones they need.
 */
package me.sui.arizona.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import me.sui.arizona.App;
import me.sui.arizona.common.CallBackInterface;
import me.sui.arizona.common.Session;
import me.sui.arizona.model.bean.result.ResultMsg;
import me.sui.arizona.model.net.NetUtils;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener, NetUtils.NetCompleteCallBack, CallBackInterface {
    protected App            app;
    protected Session        session;
    protected FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: the layout must be set before initView() looks up views, and init()
        // must run first so that session is not null there.
        setContentView(getLayoutId());
        init();
        initView();
    }

    private void init() {
        app = (App) getApplication();
        // Every activity adds itself to app.activityList and leaves it in onDestroy.
        app.activityList.add(this);
        session = app.getSession();
        fragmentManager = getSupportFragmentManager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        app.activityList.remove(this);
    }

    @Override
    public void onClick(View v) {

    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    /**
     * The cast is unchecked, so T comes from the caller's assignment. A view of another type
     * throws ClassCastException at the assignment, not here.
     */
    protected <T> T findView(int resId) {
        return (T) findViewById(resId);
    }

    @Override
    public void onNetCompleted(int action, ResultMsg msg) {

    }

    protected Session getSession() {
        return session;
    }

    protected App getApp() {
        return app;
    }

    @Override
    public void onReturnResult(String arg) {

    }

    @Override
    public void onListViewItemWidgetClick(int positon) {

    }
}
