/*
 * Builds its whole view in the constructor, then routes both button clicks to its own onClick.
 * onClick picks the stored listener for the clicked button and calls it, or dismisses when none is
 * set. A listener that is set does not close the dialog by itself, so it must call dismiss if the
 * dialog should close.
 */
package me.sui.arizona.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import me.sui.arizona.R;

/**
 * 通用提示框：标题、内容、左右两个按钮。按钮没有设置监听时点击即关闭对话框；
 * 设置文字的方法返回对话框本身，可以接着设置监听
 */
public class CommonDialog extends Dialog implements View.OnClickListener {
    private TextView title;
    private TextView content;
    private Button leftButton;
    private Button rightButton;
    private View.OnClickListener leftListener;
    private View.OnClickListener rightListener;

    public CommonDialog(Context context) {
        super(context);
        // Must run before setContentView; Android throws if a window feature is requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common);
        title = (TextView) findViewById(R.id.common_dialog_title);
        content = (TextView) findViewById(R.id.common_dialog_content);
        leftButton = (Button) findViewById(R.id.common_dialog_left);
        rightButton = (Button) findViewById(R.id.common_dialog_right);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    /**
     * Returns void, unlike the setters, so it cannot be chained. GONE also frees the space the
     * title took.
     */
    public void hideTitle() {
        title.setVisibility(View.GONE);
    }

    public CommonDialog setContentText(String text) {
        content.setText(text);
        return this;
    }

    public CommonDialog setLeftButtonText(String text) {
        leftButton.setText(text);
        return this;
    }

    public CommonDialog setRightButtonText(String text) {
        rightButton.setText(text);
        return this;
    }

    /**
     * Passing null restores the default of dismissing on click.
     */
    public CommonDialog setLeftButtonClickListener(View.OnClickListener listener) {
        leftListener = listener;
        return this;
    }

    public CommonDialog setOnRightBUttonClickListener(View.OnClickListener listener) {
        rightListener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        // Any view other than leftButton maps to the right listener. Only the two buttons are
        // registered, so in practice that means rightButton.
        View.OnClickListener listener = v == leftButton ? leftListener : rightListener;
        if (listener != null) {
            listener.onClick(v);
        } else {
            dismiss();
        }
    }
}
