/*
 * Profile editor that collects changes locally and sends them to the server only on save. initView
 * fills the fields from session.user. Each row launches an editor with startActivityForResult, and
 * onActivityResult copies the returned text and id into this activity's fields. The avatar goes
 * camera or gallery, then a square crop into dst, then display, then an upload URL request, the
 * file upload, and finally a visit URL request in onReturnResult that sets visitUrl. The back
 * button and the back key both open a dialog; saving posts every field as JSON, and
 * userInfoCallBack replaces session.user, persists it and finishes.
 */
package me.sui.arizona.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import me.sui.arizona.R;
import me.sui.arizona.common.Api;
import me.sui.arizona.common.GsonUtils;
import me.sui.arizona.model.bean.result.LoginResult;
import me.sui.arizona.model.bean.result.ResultMsg;
import me.sui.arizona.model.net.NetUtils;
import me.sui.arizona.ui.view.CommonDialog;
import me.sui.arizona.utils.FileUtils;
import me.sui.arizona.utils.MToast;
import me.sui.arizona.utils.PreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息修改
 */
public class UserInformationActivity extends BaseActivity {

    private TextView telphone, userName, school, major, year, building, roomNumber;
    private ImageView headImage;

    /**
     * onActivityResult switches on these codes together with Crop.REQUEST_CROP, so all must
     * differ. None may be 0, because onClick uses 0 to mean "nothing to launch".
     */
    private final int BUILDINGCODE = 9999;  //选择楼栋
    private final int NIKENAMECODE = 9998;  //昵称
    private final int MAJORCODE = 9997;     //专业
    private final int ROOMNUMCODE = 9996;   //寝室号
    private final int YEARCODE = 9995;      //年份
    private final int SCHOOLCODE = 9994;    //学校
    private final int CAMERACODE = 9993;    //相机请求码
    private final int ALBUMCODE = 9992;     //相册请求码

    /**
     * Set once per initView with a timestamped name; dst is the same file as a Uri.
     */
    private String cameraPath;      //相机存放照片路径
    /**
     * Serves as camera output, crop input and crop output, so a cropped image overwrites the photo
     * it came from.
     */
    private Uri dst; //相机存放照片路径


    /**
     * Ids are kept as strings. They start from session.user, are replaced by editor results, and
     * are sent by back()'s save.
     */
    private String majorId;     //被选择的专业的id
    private String schoolId;
    private String buildingId;
    /**
     * Set by the upload-URL response and read later in onReturnResult, which runs after that
     * response.
     */
    private String imageKey;    //上传头像的key
    /**
     * Set by imageCallBack and sent as "avatar" on save; it stays null until an avatar upload
     * finishes during this visit.
     */
    private String visitUrl;    //头像的url

    @Override
    protected void initView() {
        cameraPath = Environment.getExternalStorageDirectory().getPath() + "/img_" + System.currentTimeMillis() + ".jpg";
        dst = Uri.fromFile(new File(cameraPath));

        telphone = (TextView) findViewById(R.id.userinfo_tv_telphone);
        userName = (TextView) findViewById(R.id.userinfo_tv_nikename);
        school = (TextView) findViewById(R.id.userinfo_tv_school);
        major = (TextView) findViewById(R.id.userinfo_tv_major);
        year = (TextView) findViewById(R.id.userinfo_tv_year);
        building = (TextView) findViewById(R.id.userinfo_tv_building);
        roomNumber = (TextView) findViewById(R.id.userinfo_tv_roomnum);
        headImage = (ImageView) findViewById(R.id.userinfo_imageview_headimage);


        telphone.setText(session.user.getCellphone());
        userName.setText(session.user.getNickName());

        PreferencesUtils.getString(this, "headPath", "");

        // Picasso loads the avatar asynchronously into headImage, showing the launcher icon until
        // it arrives.
        Picasso.with(this).load(getSession().user.getAvatar()).placeholder(R.mipmap.ic_launcher).into(headImage);

        // If the user has no school or major group, a call here throws. Everything after the
        // failing call is skipped, and those fields stay blank. No building leaves only the
        // building blank.
        try {
            majorId = String.valueOf(session.user.getMajorGroup().getId());
            schoolId = String.valueOf(session.user.getSchool().getId());
            // A user without a building keeps buildingId null rather than throwing, so the fields
            // after it are still filled.
            buildingId = session.user.getBuilding() == null ? null : String.valueOf(session.user.getBuilding().getId());

            school.setText(session.user.getSchool().getName());
            major.setText(session.user.getMajorGroup().getName());
            year.setText(String.valueOf(session.user.getStartYear()));
            building.setText(session.user.getBuilding() == null ? "" : session.user.getBuilding().getName());
            roomNumber.setText(session.user.getRoom());

        } catch (Exception e) {
            e.printStackTrace();
        }


        findViewById(R.id.userinfo_layout_headimage).setOnClickListener(this);
        findViewById(R.id.userinfo_layout_building).setOnClickListener(this);
        findViewById(R.id.userinfo_layout_nikename).setOnClickListener(this);
        findViewById(R.id.userinfo_layout_roomnum).setOnClickListener(this);
        findViewById(R.id.userinfo_layout_school).setOnClickListener(this);
        findViewById(R.id.userinfo_layout_year).setOnClickListener(this);
        findViewById(R.id.userinfo_layout_major).setOnClickListener(this);
        findViewById(R.id.userinfo_imagebutton_back).setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_userinformation;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Stays 0 for the back button, for a blocked building tap and for the avatar dialog, which
        // starts its own activities; 0 skips the launch at the end.
        int code = 0;
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.userinfo_imagebutton_back:
                back();
                break;
            case R.id.userinfo_layout_nikename:
                intent.setClass(UserInformationActivity.this, EditUserInformationActivity.class);
                intent.putExtra("title", "昵称");
                // True for the three choice fields (school, major, year) and false for the
                // free-text nickname and room number.
                intent.putExtra("isisNeedListView", false);
                code = NIKENAMECODE;
                break;
            case R.id.userinfo_layout_school:
                intent.setClass(UserInformationActivity.this, EditUserInformationActivity.class);
                intent.putExtra("title", "学校");
                intent.putExtra("isisNeedListView", true);
                code = SCHOOLCODE;
                break;
            case R.id.userinfo_layout_major:
                intent.setClass(UserInformationActivity.this, EditUserInformationActivity.class);
                intent.putExtra("title", "专业");
                intent.putExtra("isisNeedListView", true);
                code = MAJORCODE;
                break;
            case R.id.userinfo_layout_year:
                intent.setClass(UserInformationActivity.this, EditUserInformationActivity.class);
                intent.putExtra("title", "入学年份");
                intent.putExtra("isisNeedListView", true);
                code = YEARCODE;
                break;
            case R.id.userinfo_layout_building:
                // The building list depends on the school, so schoolId travels as an extra. With
                // no school shown, a toast appears and code stays 0.
                if (school.getText().toString().isEmpty()) {
                    MToast.show(this, "请先选择学校");
                } else {
                    intent.setClass(UserInformationActivity.this, ChooseBuildingActivity.class);
                    intent.putExtra("title", "楼栋");
                    intent.putExtra("isisNeedListView", false);
                    intent.putExtra("schoolId", schoolId);
                    code = BUILDINGCODE;
                }
                break;
            case R.id.userinfo_layout_roomnum:
                intent.setClass(UserInformationActivity.this, EditUserInformationActivity.class);
                intent.putExtra("title", "寝室号");
                intent.putExtra("isisNeedListView", false);
                code = ROOMNUMCODE;
                break;
            case R.id.userinfo_layout_headimage:
                final CommonDialog dialog = new CommonDialog(UserInformationActivity.this);
                dialog.hideTitle();
                dialog.setContentText("请选择相机或者相册");
                dialog.setLeftButtonText("选择相机")
                        .setLeftButtonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                // 指定开启系统相机的Action
                                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                                // With EXTRA_OUTPUT the camera writes the full image to dst
                                // instead of returning a thumbnail, which is why the CAMERACODE
                                // result reads dst and not data.
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, dst);
                                intent.putExtra("camerasensortype", 2);
                                intent.putExtra("autofocus", true); // 自动对焦
                                intent.putExtra("fullScreen", false); // 非全屏
                                intent.putExtra("showActionIcons", false);
                                startActivityForResult(intent, CAMERACODE);
                                dialog.dismiss();
                            }
                        });
                dialog.setRightButtonText("选择相册")
                        .setOnRightBUttonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                // PICK on the external image collection returns the chosen image's
                                // content Uri in data.getData(), which becomes the crop source.
                                intent.setAction("android.intent.action.PICK");
                                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                startActivityForResult(intent, ALBUMCODE);
                                dialog.dismiss();
                            }
                        });
                dialog.show();
                break;
        }
        if (code != 0) {
            // The request code also travels as an extra, so the launched screen receives it.
            intent.putExtra("requestCode", code); //在这里设置请求码
            startActivityForResult(intent, code);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatches on requestCode; resultCode is consulted only for the camera and the crop,
        // which write no photo when cancelled.
        switch (requestCode) {
            case BUILDINGCODE:
                // Only a non-empty building name updates anything. printShopId is written to
                // preferences at once, before any save, while the name and buildingId change only
                // in memory.
                if (!data.getStringExtra("buildName").isEmpty()) {
                    //如果选择的楼栋数据是空的默认将其设置为原本的数据
                    building.setText(TextUtils.equals("", data.getStringExtra("buildName")) ? building.getText() : data.getStringExtra("buildName"));
                    PreferencesUtils.putString(this, "printShopId", data.getStringExtra("printShopId"));
                    buildingId = data.getStringExtra("buildId");
                }
                break;
            case SCHOOLCODE:
                // A blank or whitespace-only answer such as "  " trims to "" and leaves both the
                // text and the id unchanged.
                if (!data.getStringExtra("information").trim().isEmpty()) {
                    schoolId = data.getStringExtra("chooseId");
                    school.setText(data.getStringExtra("information"));
                }
                break;
            case MAJORCODE:
                if (!data.getStringExtra("information").trim().isEmpty()) {
                    majorId = data.getStringExtra("chooseId");
                    major.setText(data.getStringExtra("information"));
                }
                break;
            case ROOMNUMCODE:
                // Blank text keeps the current value; non-blank text is stored untrimmed, so " 301
                // " is kept with its spaces.
                roomNumber.setText(TextUtils.equals("", data.getStringExtra("information").trim()) ? roomNumber.getText() : data.getStringExtra("information"));
                break;
            case YEARCODE:
                year.setText(TextUtils.equals("", data.getStringExtra("information").trim()) ? year.getText() : data.getStringExtra("information"));
                break;
            case NIKENAMECODE:
                userName.setText(TextUtils.equals("", data.getStringExtra("information").trim()) ? userName.getText() : data.getStringExtra("information"));
                break;
            case CAMERACODE:
                // A cancelled camera writes no file, so the crop is skipped.
                if (resultCode != RESULT_OK) return;
                Log.i("log", "==========" + dst);
                // Crops dst onto itself as a square; its result comes back under
                // Crop.REQUEST_CROP.
                Crop.of(dst, dst).asSquare().start(this);
                break;
            case ALBUMCODE:
                // Backing out of the gallery delivers null data.
                if (data == null) return;
                Crop.of(data.getData(), dst).asSquare().start(this);
                break;
            case Crop.REQUEST_CROP:
                if (resultCode != RESULT_OK) return;
                // dst is a file Uri, so its path decodes straight from disk. The new picture is
                // shown before the upload has finished.
                Bitmap btm = BitmapFactory.decodeFile(dst.getPath());
                headImage.setImageBitmap(btm);
                getPathAndUpload(dst.getPath());
                break;
        }
    }

    /**
     * On result 1, the body replaces session.user and is saved under "UserInfoJson" together with
     * the token, then the screen closes. Any other result leaves the screen open and shows
     * nothing.
     */
    NetUtils.NetCompleteCallBack userInfoCallBack = new NetUtils.NetCompleteCallBack() {
        @Override
        public void onNetCompleted(int action, ResultMsg msg) {
            Log.i("log", "====" + msg);
            try {
                if (msg.jsonObject.getInt("result") == 1) {
                    String userJson = msg.jsonObject.getString("body");
                    session.user = GsonUtils.jsonToBean(userJson, LoginResult.User.class);

                    PreferencesUtils.putString(UserInformationActivity.this, "UserInfoJson", userJson);
                    PreferencesUtils.putString(UserInformationActivity.this, "token", session.token);

                    Log.i("log", session.user.getMajorGroup() + "==============" + session.user.getSchool());
                    PreferencesUtils.putBoolean(UserInformationActivity.this, "isSetUserInfo", true);
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * First step of the avatar chain. GET_UPLOAD_URL with the token returns an imageKey and a
     * target url, the cropped file is uploaded there with FileUtils, and onReturnResult continues
     * the chain.
     */
    public void getPathAndUpload(final String imagePath) {
        Map<String, String> map = new HashMap<>();
        map.put("token", session.token);
        NetUtils.NetCompleteCallBack callBack = new NetUtils.NetCompleteCallBack() {
            @Override
            public void onNetCompleted(int action, ResultMsg msg) {
                try {
                    JSONObject jsonObject = msg.jsonObject;
                    // Comparing as strings accepts both a numeric 1 and the text "1".
                    if (TextUtils.equals(jsonObject.get("result").toString(), "1")) {
                        // Re-parsing the body's string form works whether the body arrives as a
                        // nested object or as a JSON string.
                        JSONObject body = new JSONObject(jsonObject.get("body").toString());
                        imageKey = body.get("imageKey").toString();
                        String url = body.get("url").toString();
                        File file = new File(imagePath);
                        FileUtils.uploadFile(file, url, UserInformationActivity.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        NetUtils.get(Api.ACTION.GET_UPLOAD_URL, map, callBack, UserInformationActivity.this);
    }

    /**
     * Cancel discards the local edits and closes. Save sends them, and the screen closes only when
     * userInfoCallBack sees result 1.
     */
    public void back() {
        final CommonDialog dialog = new CommonDialog(UserInformationActivity.this);
        dialog.hideTitle();
        dialog.setContentText("是否要保存修改信息");
        dialog.setLeftButtonText("取消").setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setRightButtonText("保存").setOnRightBUttonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These preferences are written before the request is sent, so they are set
                // whatever the server answers.
                PreferencesUtils.putString(UserInformationActivity.this, "schoolId", schoolId);
                PreferencesUtils.putBoolean(UserInformationActivity.this, "isSetUserInfo", true);
                Map<String, String> map = new HashMap<>();
                map.put("avatar", visitUrl);
                map.put("buildingId", buildingId);
                map.put("id", String.valueOf(session.user.getId()));
                map.put("majorGroupId", majorId);
                map.put("nickName", userName.getText().toString());
                map.put("room", roomNumber.getText().toString());
                map.put("schoolId", schoolId);
                map.put("startYear", year.getText().toString());
                String json = GsonUtils.getGson().toJson(map);
                NetUtils.post(Api.ACTION.UPLOAD_USERINFO, json, userInfoCallBack, UserInformationActivity.this);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The superclass runs for its side effects, but its return value is ignored. The back key
        // is always consumed here, so the screen leaves only through the dialog.
        super.onKeyDown(keyCode, event);
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            handled = true;
        }
        return handled;
    }

    NetUtils.NetCompleteCallBack imageCallBack = new NetUtils.NetCompleteCallBack() {
        @Override
        public void onNetCompleted(int action, ResultMsg msg) {
            Log.i("log", "msg=" + msg.toString());
            try {
                if (msg.jsonObject.getInt("result") == 1) {
                    // The body is the avatar address. A save made before this response arrives
                    // sends the earlier visitUrl.
                    visitUrl = msg.jsonObject.getString("body");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onReturnResult(String result) {
        super.onReturnResult(result);
        Log.i("log", "文件上传完成");

        // Uses the imageKey stored by getPathAndUpload's response to ask for the uploaded image's
        // visit URL.
        Map<String, String> map = new HashMap<String, String>();
        map.put("imageKey", imageKey);
        NetUtils.get(Api.ACTION.GET_VISIT_URL, map, imageCallBack, this);
    }
}
