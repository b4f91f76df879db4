/*
 * Lets the user edit one profile field and hands the value back to the calling activity through
 * the intent it was started with. The intent extras set the mode. Without the list flag it is a
 * plain text editor. With the flag, the title picks a fixed year list where one row is ticked, a
 * school search, or a major search; both searches rerun a LIKE query against the local database on
 * each text change and refill the shared mList. Confirming, by the image button or the back key,
 * looks up school and major names in the database for their ID before returning.
 */
package me.sui.arizona.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.sui.arizona.R;
import me.sui.arizona.ui.adapter.EditInfoAdapter;
import me.sui.arizona.utils.DBUtils;
import me.sui.arizona.utils.MToast;

public class EditUserInformationActivity extends BaseActivity {

    private TextView title;
    /**
     * Read from the starting intent and given back as the result code in onClick, so the caller
     * receives its own request code as resultCode.
     */
    private int requestCode;
    /**
     * Index of the year row whose tick is shown; -1 means none. Each non-empty search resets it.
     */
    private int location = -1;
    private boolean isNeedListView = false;
    private boolean isYears = false;
    /**
     * Backing list for the adapter: the fixed years in year mode, otherwise the latest query
     * matches. Every change is followed by notifyDataSetChanged.
     */
    private List<String> mList;
    private ListView mListView;
    private EditInfoAdapter adapter;
    private EditText editInfo;
    private DBUtils dbUtils;
    private boolean isSchool = false;
    private boolean isMajor = false;
    /**
     * Returned as "information". In year mode only a list tap sets it; in the other modes onClick
     * overwrites it with the typed text.
     */
    private String chooseName;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_userinfo;
    }

    @Override
    protected void initView() {
        dbUtils = DBUtils.getInstance(this);
        requestCode = getIntent().getIntExtra("requestCode", 0);
        // The extra key is read exactly as spelled here; a caller that sends the flag under
        // another key gets the plain text mode.
        isNeedListView = getIntent().getBooleanExtra("isisNeedListView", false);
        editInfo = (EditText) findViewById(R.id.editinfo_et);
        editInfo.setHint(getIntent().getStringExtra("title"));
        mListView = findView(R.id.editinfo_listview);
        title = (TextView) findViewById(R.id.editinfo_tv_title);
        String titleText = getIntent().getStringExtra("title");
        title.setText(titleText);
        findViewById(R.id.editinfo_imagebutton).setOnClickListener(this);

        mList = new ArrayList<>();
        adapter = new EditInfoAdapter(this, mList);
        mListView.setAdapter(adapter);
        if (isNeedListView) {
            // The mode comes from the title text. The enrollment-year title gives the fixed list
            // and the school title gives the school search. Any other title with the list flag
            // falls to the major search.
            if (TextUtils.equals(titleText, "入学年份")) {
                isYears = true;
                String[] years = {"2007", "2008", "2009", "2010", "2011", "2012", "2013",
                        "2014", "2015"};
                for (String year : years) {
                    mList.add(year);
                }
            } else if (TextUtils.equals(titleText, "学校")) {
                editInfo.setHint("学校全称或拼音首字母");
                isSchool = true;
            } else {
                isMajor = true;
            }
            selectYearOrSchool();

        } else {
            editInfo.setFocusable(true);
        }


    }

    /**
     * Wires the list and the text box for the three list modes. Year mode hides the input row, so
     * the list is the only way to choose; the other modes keep both, and their list stays empty
     * until text is typed.
     */
    private void selectYearOrSchool() {
        if (isYears) {
            findViewById(R.id.editinfo_layout).setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }

        mListView.setVisibility(View.VISIBLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isYears) {
                    // The first tap only records the row. Later taps hide the old row's tick
                    // before showing the new one, so at most one tick is visible.
                    if (location == -1) {
                        location = position;
                    } else if (location != position) {
                        mListView.getChildAt(location).findViewById(R.id.item_imageview).setVisibility(View.INVISIBLE);
                        location = position;
                    }
                    mListView.getChildAt(position).findViewById(R.id.item_imageview).setVisibility(View.VISIBLE);
                }
                chooseName = mList.get(position);
                if (!isYears) {
                    // Setting the text fires afterTextChanged, which reruns the search with the
                    // full name, so the list narrows to entries containing it. The caret is then
                    // moved to the end.
                    editInfo.setText(chooseName);
                    Selection.setSelection(editInfo.getText(), editInfo.getText().length());
                }
            }
        });

        editInfo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Year mode has no text input, so the watcher ignores it. An empty box clears the
                // list and chooseName instead of querying with '%%', which would match every
                // non-null row.
                if (!isYears) {
                    if (!s.toString().isEmpty()) {
                        chooseScoolOrMajor(s.toString());
                    } else {
                        mList.removeAll(mList);
                        adapter.notifyDataSetChanged();
                        chooseName = "";
                    }
                }

            }
        });
    }

    //进行模糊查询
    private void chooseScoolOrMajor(String allStr) {
        // Both branches run a distinct substring match ordered by _id. Schools also match on
        // schoolSpell, so typing "bj" finds any school whose name or spelling contains "bj". Every
        // non-school list mode queries the major table.
        if (isSchool) {
            /**
             boolean distinct ：是否去重
             String table ：要查询的表名
             String[] columns ：要查询的字段（相当于select后面的字段）
             String selection ：查询条件（相当于where，也就是过滤器）
             String[] selectionArgs ：查询条件后面的？对应的值
             String groupBy ：分组条件
             String having ： 分组过滤条件
             String orderBy ：排序条件
             String limit ：分页条件
             */
            Cursor cursor = dbUtils.getReadableDatabase()
                    .query(true, "school",
                            new String[]{"schoolName"},
                            "schoolName like ? or schoolSpell like ? ",
                            new String[]{"%" + allStr + "%", "%" + allStr + "%"}, null,
                            null, "_id", null);
            // When nothing matches, the previous list stays on screen unchanged. Only a non-empty
            // result replaces it and drops the tick index.
            if (cursor.getCount() != 0) {
                mList.removeAll(mList);
                location = -1;
                // The cursor starts before the first row, so advancing getCount times reads each
                // row exactly once.
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToNext();
                    mList.add(cursor.getString(cursor.getColumnIndex("schoolName")));
                }
                adapter.notifyDataSetChanged();
            }
            cursor.close();
        } else {
            Cursor cursor = dbUtils.getReadableDatabase()
                    .query(true, "major",
                            new String[]{"majorName"},
                            "majorName like ?  ",
                            new String[]{"%" + allStr + "%"}, null,
                            null, "_id", null);
            if (cursor.getCount() != 0) {
                mList.removeAll(mList);
                location = -1;
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToNext();
                    mList.add(cursor.getString(cursor.getColumnIndex("majorName")));
                }
                adapter.notifyDataSetChanged();
            }
            cursor.close();
        }
    }

    @Override
    public void onClick(View v) {

        super.onClick(v);
        Intent intent = getIntent();
        // Outside year mode the typed text is used, even when it differs from the last tapped row.
        if (!isYears)
            chooseName = editInfo.getText().toString();

        if (chooseName != null && !chooseName.isEmpty()) {
            Cursor cursor;
            Log.i("log", "=======" + isSchool);
            // Only text exactly equal to a schoolName is accepted. Partial text that merely
            // matched the search is rejected here with a toast.
            if (isSchool) {
                cursor = dbUtils.getReadableDatabase()
                        .query("school", new String[]{"schoolId"},
                                "schoolName = ? ", new String[]{this.chooseName},
                                null, null, null, null);
                if (cursor.moveToNext()) {
                    String chooseID = cursor.getString(0);
                    // A matching row with a null ID still counts as found and returns an empty
                    // chooseId.
                    if (chooseID == null)
                        chooseID = "";
                    intent.putExtra("chooseId", chooseID);
                } else {
                    MToast.show(EditUserInformationActivity.this, "请选择正确的名称");
                    chooseName = "";    //不交回被拒的名称，调用方保留原值
                }
                cursor.close();
            } else if (isMajor) {
                // Same exact-name check against the major table, returning majorId.
                cursor = dbUtils.getReadableDatabase()
                        .query("major", new String[]{"majorId"},
                                "majorName = ? ", new String[]{this.chooseName},
                                null, null, null, null);
                if (cursor.moveToNext()) {
                    String chooseID = cursor.getString(0);
                    if (chooseID == null)
                        chooseID = "";
                    intent.putExtra("chooseId", chooseID);
                } else {
                    MToast.show(EditUserInformationActivity.this, "请选择正确的名称");
                    chooseName = "";    //不交回被拒的名称，调用方保留原值
                }
                cursor.close();
            }
        }
        // The result is the starting intent itself. It carries the original extras plus chooseId,
        // which is added only after a successful lookup, and information, which is empty when
        // nothing was chosen or the name was rejected.
        intent.putExtra("information", chooseName == null ? "" : chooseName);
        // The activity always finishes after setting the result, even after the rejection toast.
        setResult(requestCode, intent);
        finish();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the confirm path, so leaving by back also returns the current value
        // instead of cancelling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onClick(findViewById(R.id.editinfo_imagebutton));
            return true;
        }
        return false;
    }

}
