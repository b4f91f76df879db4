/*
 * Base class for the app's fragments. onCreateView inflates getLayoutId() only once and reuses
 * that root view each time the view is created again, so findAndInitViews runs a single time.
 * Subclasses supply the layout and may override findAndInitViews and the empty callbacks.
 * onCreateView fills app and session itself when they are still missing, because findAndInitViews
 * can run before onActivityCreated.
 */
package me.sui.arizona.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.sui.arizona.App;
import me.sui.arizona.common.CallBackInterface;
import me.sui.arizona.common.GsonUtils;
import me.sui.arizona.common.Session;
import me.sui.arizona.model.bean.result.ErrorResult;
import me.sui.arizona.model.bean.result.ResultMsg;
import me.sui.arizona.model.net.NetUtils;
import me.sui.arizona.ui.activity.BaseActivity;
import me.sui.arizona.utils.MToast;

import org.json.JSONException;

public abstract class BaseFragment extends Fragment implements
        View.OnClickListener, NetUtils.NetCompleteCallBack, CallBackInterface {
    protected View rootView;
    protected BaseActivity activity;
    protected App app;
    protected Session session;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must be a BaseActivity, or this cast throws ClassCastException.
        activity = (BaseActivity) getActivity();
        app = (App) getActivity().getApplication();
        session = app.getSession();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), container, false);
            // On the first creation onActivityCreated has not run yet, so app is still null here.
            if (app == null) {
                app = (App) getActivity().getApplication();
                session = app.getSession();
            }
            findAndInitViews();
        }
        //缓存的rootView需要判断是否已经被加过parent， 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }


    protected abstract int getLayoutId();

    protected void findAndInitViews() {
    }

    /**
     * The cast is unchecked; a wrong target type throws ClassCastException at the caller's
     * assignment.
     */
    protected <T> T findView(int id) {
        return (T) rootView.findViewById(id);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onNetCompleted(int action, ResultMsg msg) {
    }

    /**
     * Reads "body" as an ErrorResult and toasts its description; a missing body raises
     * JSONException, which is only printed.
     */
    protected void showError(ResultMsg msg) {
        try {
            ErrorResult errorResult = GsonUtils.getGson().fromJson(msg.jsonObject.get("body").toString(), ErrorResult.class);
            MToast.show(getActivity(), errorResult.getErrorDescription());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onReturnResult(String arg) {

    }

    @Override
    public void onListViewItemWidgetClick(int position) {
    }
}
