/*
 * Passes the candidate row layout and its text id to TextListAdapter, which does all the binding.
 */
package me.sui.arizona.ui.adapter;

import android.content.Context;

import java.util.List;

import me.sui.arizona.R;

/**
 * 编辑资料时的候选列表（年份、学校、专业），对勾是item_imageview
 */
public class EditInfoAdapter extends TextListAdapter {

    public EditInfoAdapter(Context context, List<String> mList) {
        super(context, mList, R.layout.item_imageview, R.id.item_imageview_text);
    }
}
