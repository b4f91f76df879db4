package me.sui.arizona.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import me.sui.arizona.R;

/**
 * 编辑资料时的候选列表（年份、学校、专业）。行里的对勾item_imageview初始不可见，
 * 由EditUserInformationActivity按选择显示或隐藏
 */
public class EditInfoAdapter extends BaseAdapter {
    private List<String> mList;
    private LayoutInflater inflater;

    public EditInfoAdapter(Context context, List<String> mList) {
        this.mList = mList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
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
            convertView = inflater.inflate(R.layout.item_imageview, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(R.id.item_imageview_text);
        text.setText(mList.get(position));
        return convertView;
    }
}
