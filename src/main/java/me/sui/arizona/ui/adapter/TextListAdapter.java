/*
 * Base for one-line text lists. Subclasses pass a row layout and the id of its TextView; this
 * class inflates rows, reuses convertView and sets only the text. It keeps no selection state, so
 * other views in a recycled row keep whatever state they last had. It is package-private, so only
 * adapters in this package can extend it.
 */
package me.sui.arizona.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 每行一段文字的候选列表，行布局和其中文字控件的id由子类给出。
 * 行里的对勾初始不可见，由调用者按选择显示或隐藏，这里不改动它
 */
class TextListAdapter extends BaseAdapter {
    private List<String> mList;
    private LayoutInflater inflater;
    private int layoutId;
    private int textId;

    TextListAdapter(Context context, List<String> mList, int layoutId, int textId) {
        this.mList = mList;
        inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
        this.textId = textId;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mList != null ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(layoutId, parent, false);
        }
        // Looked up on every bind, because no holder is cached.
        TextView text = (TextView) convertView.findViewById(textId);
        text.setText(mList.get(position));
        return convertView;
    }
}
