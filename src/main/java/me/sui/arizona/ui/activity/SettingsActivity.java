/*
 * Settings screen that turns each tap on a registered view into one action. Those actions are
 * closing, opening the profile or password screens, showing a web page in WebActivity, placing a
 * phone call, flipping a Wi-Fi switch icon, or wiping the document cache. initView makes this
 * activity the click listener for each listed view, and onClick dispatches on the tapped view's
 * id. Clearing the cache walks the directory at DocDetailsActivity.path depth-first and then shows
 * a toast.
 */
package me.sui.arizona.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import me.sui.arizona.R;
import me.sui.arizona.utils.MToast;

public class SettingsActivity extends BaseActivity {
    /**
     * Switch icon whose picture mirrors the ifWiFi flag.
     */
    private ImageView ifWIFI;
    /**
     * Starts false, so the first tap sets it to true and shows the open icon.
     */
    private boolean ifWiFi = false;

    @Override
    protected void initView() {
        ifWIFI = (ImageView) findViewById(R.id.settings_iamgeview_ifwifi);
        findViewById(R.id.settings_imageview_X).setOnClickListener(this);
        findViewById(R.id.settings_textview_clear).setOnClickListener(this);
        findViewById(R.id.settings_textview_editpassword).setOnClickListener(this);
        findViewById(R.id.settings_textview_notice).setOnClickListener(this);
        findViewById(R.id.settings_layout_wifi).setOnClickListener(this);
        findViewById(R.id.settings_textview_help).setOnClickListener(this);
        findViewById(R.id.settings_layout_aboutapp).setOnClickListener(this);
        findViewById(R.id.settings_textview_edituser).setOnClickListener(this);
        findViewById(R.id.settings_textview_suggest).setOnClickListener(this);
        findViewById(R.id.settings_textview_private).setOnClickListener(this);
        findViewById(R.id.settings_textview_contactus).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Lets BaseActivity see the click before the id dispatch below.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.settings_imageview_X:
                finish();
                break;
            case R.id.settings_textview_edituser:
                startActivity(new Intent(this, UserInformationActivity.class));
                break;
            case R.id.settings_layout_wifi:
                // Flip first, then pick the icon from the new value. The flag lives only in this
                // field, so a recreated activity starts again at off.
                ifWiFi = !ifWiFi;
                if (ifWiFi) {
                    ifWIFI.setImageResource(R.mipmap.ic_btn_open);
                } else {
                    ifWIFI.setImageResource(R.mipmap.ic_btn_close);
                }
                break;
            case R.id.settings_textview_clear:
                clear();
                break;
            case R.id.settings_textview_editpassword:
                Intent intent = new Intent(this, ResetPasswordActivity.class);
                // The cellphone goes under the key "telphone"; the receiving screen must read that
                // exact spelling.
                intent.putExtra("telphone", session.user.getCellphone());
                startActivity(intent);
                break;
            case R.id.settings_textview_notice:
                // Each web row reuses WebActivity, passing the page address under "url" and the
                // header text under "title".
                startActivity(new Intent(this, WebActivity.class).putExtra("url", "http://app.example/notification").putExtra("title", "通知"));
                break;
            case R.id.settings_textview_help:
                startActivity(new Intent(this, WebActivity.class).putExtra("url", "http://app.example/help").putExtra("title", "帮助"));
                break;
            case R.id.settings_textview_private:
                startActivity(new Intent(this, WebActivity.class).putExtra("url", "http://app.example/privacy").putExtra("title", "隐私与条款"));
                break;
            case R.id.settings_textview_suggest:
                startActivity(new Intent(this, WebActivity.class).putExtra("url", "https://jinshuju.net/f/PuOWVQ").putExtra("title", "意见与反馈"));
                break;
            case R.id.settings_textview_contactus:
                // ACTION_CALL places the call directly instead of opening the dialer, which on
                // Android needs the CALL_PHONE permission.
                startActivity(new Intent().setAction(Intent.ACTION_CALL).setData(Uri.parse("tel:" + "4000-000-000")));
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_settings;
    }


    /**
     * Removes the whole tree at DocDetailsActivity.path, root directory included. The toast
     * appears whatever the individual deletes returned, because their results are not checked.
     */
    public void clear() {
        File file = new File(DocDetailsActivity.path);
        deldeteAllFile(file);
        MToast.show(this, "缓存清理完成");
    }

    /**
     * Depth-first delete. Children are removed before their directory because File.delete() fails
     * on a non-empty directory. A path that does not exist is left as it is.
     */
    private void deldeteAllFile(File file) {
        if (!file.exists()) {
            return;
        } else if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File childFile[] = file.listFiles();
            // listFiles returns null when the directory cannot be read; that case is handled like
            // an empty directory, with a direct delete attempt.
            if (childFile == null || childFile.length == 0) {
                file.delete();
            } else {
                for (File f : childFile) {
                    deldeteAllFile(f);
                }
                // Runs after the loop has emptied the directory, which is when the delete can
                // succeed.
                file.delete();
            }
        }
    }
}
