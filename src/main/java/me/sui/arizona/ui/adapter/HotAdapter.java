/*
 * RecyclerView adapter that keeps its own tag list. setData copies the given elements into it, so
 * later changes to the caller's list do not show until setData runs again. Each bind sets the tag
 * text and a fresh click listener that opens DocListActivity with that tag.
 */
package me.sui.arizona.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.sui.arizona.R;
import me.sui.arizona.model.bean.result.HotResult;
import me.sui.arizona.ui.activity.DocListActivity;

/**
 * 文库首页的热门标签；点击标签以标签文字作为"text"打开DocListActivity
 */
public class HotAdapter extends RecyclerView.Adapter<HotAdapter.ViewHolder> {
    /**
     * Never null and starts empty, so getItemCount is 0 until setData runs.
     */
    private List<HotResult.Hot> hots = new ArrayList<>();
    private Context context;

    public HotAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<HotResult.Hot> list) {
        // Clearing first means a null argument simply empties the list.
        hots.clear();
        if (list != null) {
            hots.addAll(list);
        }
        // Redraws every row because the whole list may have changed.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_hot, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Final so the listener below can capture it. The listener is rebuilt on each bind so a
        // recycled holder opens the tag it now shows.
        final HotResult.Hot hot = hots.get(position);
        holder.tv_name.setText(hot.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DocListActivity.class);
                intent.putExtra("text", hot.getName());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return hots.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_name;

        public ViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder, not on every bind.
            tv_name = (TextView) itemView.findViewById(R.id.item_hot_text);
        }
    }
}
