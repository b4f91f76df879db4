/*
 * Hosts the main screen: a toolbar with an options menu, a navigation drawer whose header shows
 * the signed-in user, and a content area swapped between cached document, library and user
 * fragments. onCreate restores the session from preferences when needed and may prompt for missing
 * profile info. Drawer selections then swap fragments, toggle menu items or start a logout request
 * whose reply arrives in onNetCompleted. The menu field stored by onCreateOptionsMenu must exist
 * before a drawer item is chosen. Back closes the drawer first, and two back presses within two
 * seconds end the process.
 */
package me.sui.arizona.ui.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import me.sui.arizona.R;
import me.sui.arizona.common.Api;
import me.sui.arizona.common.GsonUtils;
import me.sui.arizona.model.bean.result.LoginResult;
import me.sui.arizona.model.bean.result.ResultMsg;
import me.sui.arizona.model.net.NetUtils;
import me.sui.arizona.ui.fragment.LibraryFragment;
import me.sui.arizona.ui.fragment.MyDocFragment;
import me.sui.arizona.ui.fragment.UserFragment;
import me.sui.arizona.ui.view.CommonDialog;
import me.sui.arizona.utils.PreferencesUtils;

import org.json.JSONException;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    private Toolbar toolbar;
    DrawerLayout drawer;
    private LibraryFragment libraryFragment;
    private UserFragment userFragment;
    private MyDocFragment myDocFragment;
    private Menu menu;
    private ImageView iv_header;
    private TextView tv_nickname;
    private TextView tv_school;
    private View nav_header_view;

    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * always show it.
     */
    private long exitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);
        // When session.user is empty, the session is rebuilt from saved preferences: the user
        // comes from the stored JSON and the token is read alongside.
        if (session.user == null) {
            String json = PreferencesUtils.getString(this, "UserInfoJson");
            LoginResult.User user = GsonUtils.jsonToBean(json, LoginResult.User.class);
            session.token = PreferencesUtils.getString(this, "token");
            session.user = user;
            // The flag is set only when both major group and school are present; nothing here
            // clears it.
            if (session.user.getMajorGroup() != null && session.user.getSchool() != null) {
                PreferencesUtils.putBoolean(this, "isSetUserInfo", true);
            }
        }
        toolbar = (Toolbar) findViewById(R.id.appbarindex_toolbar);
        toolbar.inflateMenu(R.menu.index);
        toolbar.setTitle(R.string.mydoc);
        setSupportActionBar(toolbar);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The header views are looked up in the header view itself.
        nav_header_view = navigationView.getHeaderView(0);
        iv_header = (ImageView) nav_header_view.findViewById(R.id.iv_header);
        tv_nickname = (TextView) nav_header_view.findViewById(R.id.tv_nickname);
        tv_school = (TextView) nav_header_view.findViewById(R.id.tv_school);

        PreferencesUtils.getString(this, "imagePath", "");
        // The avatar loads asynchronously with the launcher icon shown until it arrives; a null
        // school shows as empty text.
        Picasso.with(this).load(session.user.getAvatar()).placeholder(R.mipmap.ic_launcher).into(iv_header);
        tv_nickname.setText(session.user.getNickName());
        tv_school.setText(session.user.getSchool() == null ? "" : session.user.getSchool().getName());
        // Tapping the avatar reaches onClick below, which opens the user information screen.
        iv_header.setOnClickListener(this);

        boolean isSetUserInfo = PreferencesUtils.getBoolean(this, "isSetUserInfo", false);
        // Marks the user as logged in; onNetCompleted sets this back to false after a successful
        // logout.
        PreferencesUtils.putBoolean(this, "isLoadin", true);
        // Without complete profile info, a dialog offers to open the user information screen; its
        // right button starts that screen and then dismisses the dialog.
        if (!isSetUserInfo) {
            CommonDialog dialog = new CommonDialog(this);
            dialog.hideTitle();
            dialog.setContentText("你还没有设置个人信息，是否立即前往");
            dialog.setLeftButtonText("取消");
            dialog.setRightButtonText("确定")
                    .setOnRightBUttonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(MainActivity.this, UserInformationActivity.class));
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        }
    }

    @Override
    protected void initView() {
        // Shows the document fragment first, reusing the cached instance if one exists so later
        // drawer selections of that section get the same object.
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        MyDocFragment myDocFragment = null;
        if (this.myDocFragment == null) {
            myDocFragment = new MyDocFragment();
            this.myDocFragment = myDocFragment;
        } else {
            myDocFragment = this.myDocFragment;
        }
        fragmentTransaction.replace(R.id.appbarindex_content, myDocFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_index;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.index, menu);
        // Kept so onNavigationItemSelected can toggle items by position; this must run before any
        // drawer item is chosen.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean back;
        int id = item.getItemId();
        // Search and print list start their screens and report the item handled. The sort item
        // shows the popup and then takes its return value from the superclass, like any other
        // item.
        switch (id) {
            case R.id.action_search:
                startActivity(new Intent(this, SearchLibraryActivity.class));
                back = true;
                break;
            case R.id.action_print_list:
                startActivity(new Intent(this, PrintListActivity.class));
                back = true;
                break;
            case R.id.action_sort:
                showSortFieldPop();
            default:
                back = super.onOptionsItemSelected(item);
                break;
        }
        return back;
    }

    PopupWindow window;

    /**
     * Builds the popup once and keeps it in window. The first call also shows it below the
     * toolbar; later calls reshow it only when it is hidden.
     */
    private void showSortFieldPop() {
        if (window == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.pop_sortfield, null);
            window = new PopupWindow(contentView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Together with setOutsideTouchable, the background drawable lets a touch outside the
            // popup dismiss it.
            window.setBackgroundDrawable(new BitmapDrawable());
            window.setOutsideTouchable(true);
            window.showAsDropDown(toolbar);
            contentView.findViewById(R.id.pop_sortfiled_name).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    window.dismiss();
                    // Sorts the cached document fragment by name, so myDocFragment must already be
                    // set by initView or the drawer.
                    myDocFragment.DocSort("name");
                }
            });
        } else {
            if (!window.isShowing()) window.showAsDropDown(toolbar);
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Covers the case where initView has not yet set fragmentManager.
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        int id = item.getItemId();
        // Each section reuses its cached fragment and sets which of the first three menu items are
        // visible: user hides all three, library shows items 0 and 1, documents show items 1 and
        // 2.
        if (id == R.id.nav_user) {
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setVisible(false);
            menu.getItem(2).setVisible(false);
            UserFragment userFragment = null;
            if (this.userFragment == null) {
                userFragment = new UserFragment();
                this.userFragment = userFragment;
            } else {
                userFragment = this.userFragment;
            }
            fragmentTransaction.replace(R.id.appbarindex_content, userFragment, "about");
            toolbar.setTitle(R.string.user);
        } else if (id == R.id.nav_library) {
            menu.getItem(0).setVisible(true);
            menu.getItem(1).setVisible(true);
            menu.getItem(2).setVisible(false);
            LibraryFragment libraryFragment = null;
            if (this.libraryFragment == null) {
                libraryFragment = new LibraryFragment();
                this.libraryFragment = libraryFragment;
            } else {
                libraryFragment = this.libraryFragment;
            }
            fragmentTransaction.replace(R.id.appbarindex_content, libraryFragment, "library");
            toolbar.setTitle(R.string.library);
        } else if (id == R.id.nav_logout) {
            toolbar.setTitle("登出");
            // Logout only sends the request; the switch to the login screen happens in
            // onNetCompleted when the reply has result 1.
            NetUtils.post(Api.ACTION.LOGIN_OUT, "", this, this);
        } else if (id == R.id.nav_mydoc) {
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setVisible(true);
            menu.getItem(2).setVisible(true);
            MyDocFragment myDocFragment = null;
            if (this.myDocFragment == null) {
                myDocFragment = new MyDocFragment();
                this.myDocFragment = myDocFragment;
            } else {
                myDocFragment = this.myDocFragment;
            }
            fragmentTransaction.replace(R.id.appbarindex_content, myDocFragment, "mydoc");
            toolbar.setTitle(R.string.mydoc);
        } else if (id == R.id.nav_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        // The transaction is committed for every item, including logout and settings where it
        // holds no operation, and then the drawer closes.
        fragmentTransaction.commit();
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        startActivity(new Intent(this, UserInformationActivity.class));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the drawer open, back goes to onBackPressed, which closes it.
        if (keyCode == KeyEvent.KEYCODE_BACK && !drawer.isDrawerOpen(GravityCompat.START)) {
            // Two presses within 2000 ms exit. A press at 10000 shows the toast; a press at 11500
            // exits, while one at 12500 would show the toast again and reset the timer.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                // Finishes the activity, runs the application's onTerminate and ends the process.
                finish();
                getApp().onTerminate();
                System.exit(0);
                return true;
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNetCompleted(int action, ResultMsg resultMsg) {
        super.onNetCompleted(action, resultMsg);
        try {
            // Logout is the only request this activity posts, so a reply with result 1 clears the
            // login flag and opens the login screen.
            if (resultMsg.jsonObject.getInt("result") == 1) {
                Intent intent = new Intent(this, LoginActivity.class);
                PreferencesUtils.putBoolean(this, "isLoadin", false);
                getApp().onTerminate();
                startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Refreshes the header so that changes made to session.user while another screen was in
        // front show here.
        tv_school.setText(session.user.getSchool() == null ? "" : session.user.getSchool().getName());
        Picasso.with(this).load(session.user.getAvatar()).placeholder(R.mipmap.ic_launcher).into(iv_header);
        tv_nickname.setText(session.user.getNickName());
    }
}
