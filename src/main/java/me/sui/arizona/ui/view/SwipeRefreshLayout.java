/*
 * Support-library pull-to-refresh layout that passes both constructors straight through, so
 * layouts can name it under the app's own package.
 */
package me.sui.arizona.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 程序里的下拉刷新控件，即support库的SwipeRefreshLayout；OnRefreshListener沿用父类的
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
