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
 * 打印版式（一页几面）的选择列表。行里的对勾item_print_choose_ok初始不可见，
 * 由调用者按点击的位置显示或隐藏，这里不改动它
 */
public class ChoosePrintStyle2Adapter extends BaseAdapter {
    private List<String> mList;
    private LayoutInflater inflater;

    public ChoosePrintStyle2Adapter(List<String> mList, Context context) {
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
            convertView = inflater.inflate(R.layout.item_print_choose_ok, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(R.id.item_print_choose_text);
        text.setText(mList.get(position));
        return convertView;
    }
}
