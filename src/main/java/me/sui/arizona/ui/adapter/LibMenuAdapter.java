/*
 * Each row shows a category title and a horizontal RecyclerView of that category's Docs, found in
 * the map by the menu's valueKey. Row views and holders are reused. Every getView still builds a
 * new DocListAdapter sized to the list and attaches it. It also sets a new title listener that
 * turns the key's digits into a category number.
 */
package me.sui.arizona.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.sui.arizona.R;
import me.sui.arizona.model.bean.common.Doc;
import me.sui.arizona.model.bean.result.LibMenuListResult;
import me.sui.arizona.ui.activity.DocListActivity;

/**
 * 文库首页的分类：每行是分类名和该分类的文档（横向列表，点击文档由DocListAdapter打开详情）。
 * 点击分类名以分类号作为"category"打开DocListActivity，分类号是键里的数字（"category4"为4）
 */
public class LibMenuAdapter extends BaseAdapter {
    private Context context;
    private List<LibMenuListResult.Menu> menus;
    private Map<String, List<Doc>> docs;
    private LayoutInflater inflater;

    public LibMenuAdapter(Context context, List<LibMenuListResult.Menu> menus, Map<String, List<Doc>> docs) {
        this.context = context;
        this.menus = menus;
        this.docs = docs;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return menus != null ? menus.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return menus != null ? menus.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_lib_menu, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.item_libmenu_title);
            holder.recyclerView = (RecyclerView) convertView.findViewById(R.id.item_libmenu_recyclerview);
            // Set once when the row is created; recycled rows keep this layout manager.
            holder.recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final LibMenuListResult.Menu menu = menus.get(position);
        holder.title.setText(menu.getText());
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 键里没有数字时为0，DocListActivity把0当作不按分类筛选
                String number = menu.getValueKey().replaceAll("\\D", "");
                Intent intent = new Intent(context, DocListActivity.class);
                // For example "cat12" strips to "12" and sends 12L, while "all" strips to "" and
                // sends 0L. The extra is a long, so the receiver must read it as a long.
                intent.putExtra("category", number.isEmpty() ? 0L : Long.parseLong(number));
                context.startActivity(intent);
            }
        });
        // A null map and a missing key both become an empty list, so the category shows an empty
        // strip instead of failing.
        List<Doc> list = docs == null ? null : docs.get(menu.getValueKey());
        if (list == null) {
            list = new ArrayList<>();
        }
        // 先填数据再setAdapter，refresh时还没有观察者
        DocListAdapter docListAdapter = new DocListAdapter(context, list.size());
        docListAdapter.refresh(list);
        // Replaces the adapter left on this row by whatever position it showed before.
        holder.recyclerView.setAdapter(docListAdapter);
        return convertView;
    }

    private static class ViewHolder {
        TextView title;
        RecyclerView recyclerView;
    }
}
