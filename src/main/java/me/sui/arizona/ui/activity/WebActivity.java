/*
 * Shows a page from the url extra in a WebView with JavaScript enabled. The title comes from the
 * title extra. The on-screen back button closes at once, while the hardware back key first walks
 * the page history.
 */
package me.sui.arizona.ui.activity;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import me.sui.arizona.R;

/**
 * 网页：标题取"title"，在WebView里打开"url"，页内链接也留在本页
 */
public class WebActivity extends BaseActivity {
    private WebView webView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web;
    }

    @Override
    protected void initView() {
        TextView title = (TextView) findViewById(R.id.web_title);
        title.setText(getIntent().getStringExtra("title"));
        findViewById(R.id.web_back).setOnClickListener(this);
        webView = (WebView) findViewById(R.id.web_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Without a WebViewClient, clicked links would be handed to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Closes directly, skipping the page history that onBackPressed walks.
        if (v.getId() == R.id.web_back) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // 先在网页历史里后退，退到头再关闭
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
