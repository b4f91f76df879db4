/*
 * Adapts the building list and keeps one chosen position, set by setChosen, which triggers a
 * redraw of the visible rows. Rows are recycled, so each bind resets both the check mark's
 * visibility and the text color. Leaving either out would carry a previous row's look into a
 * reused view.
 */
package me.sui.arizona.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import me.sui.arizona.R;
import me.sui.arizona.model.bean.result.BuildingResult;

/**
 * 学校的楼栋列表。actived不是"1"的楼栋标为未开通并显示为灰色；
 * 对勾item_choosebuild_imageview只显示在ChooseBuildingActivity选中的那一行
 */
public class BuildingAdapter extends BaseAdapter {
    private List<BuildingResult> mList;
    private LayoutInflater inflater;
    /**
     * -1 means nothing is chosen, because no list position equals it.
     */
    private int chosen = -1;

    public BuildingAdapter(List<BuildingResult> mList, Context context) {
        this.mList = mList;
        inflater = LayoutInflater.from(context);
    }

    /** Marks the row at this list position, wherever the list is scrolled. */
    public void setChosen(int position) {
        chosen = position;
        // Rebinds the visible rows so the old check mark clears and the new one shows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows as empty instead of failing.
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
            // Passing parent with false takes layout params from the list without attaching the
            // row yet.
            convertView = inflater.inflate(R.layout.item_choosebuild_imageview, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.item_choosebuild_name);
        // Set on every bind in both directions, so a recycled row never keeps a stale check mark.
        convertView.findViewById(R.id.item_choosebuild_imageview).setVisibility(position == chosen ? View.VISIBLE : View.INVISIBLE);
        BuildingResult building = mList.get(position);
        // The constant comes first, so a null actived falls into the not-opened branch instead of
        // throwing.
        if ("1".equals(building.getActived())) {
            name.setText(building.getName());
            name.setTextColor(Color.parseColor("#333333"));
        } else {
            name.setText(building.getName() + "（未开通）");
            name.setTextColor(Color.parseColor("#999999"));
        }
        return convertView;
    }
}
