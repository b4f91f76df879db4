/*
 * Backs a ListView of the user's documents, showing each file's name and its update time formatted
 * by TimeUtils. The list is held by reference, so the owner changes it and then notifies the
 * adapter. Taps on a row's more button go back to the owner through CallBackInterface, carrying
 * the row position.
 */
package me.sui.arizona.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import me.sui.arizona.R;
import me.sui.arizona.common.CallBackInterface;
import me.sui.arizona.model.bean.common.Doc;
import me.sui.arizona.utils.TimeUtils;

public class MyDocAdapter extends BaseAdapter {
    private List<Doc> mList;
    private Context context;
    private CallBackInterface callBackInterface;

    private LayoutInflater inflater;
    /**
     * Scratch holder that is reassigned on every getView call; it holds no row's state between
     * calls.
     */
    private ViewHolder holder;

    public MyDocAdapter(List<Doc> mList, Context context, CallBackInterface callBackInterface) {
        this.mList = mList;
        this.context = context;
        this.callBackInterface = callBackInterface;
        inflater=LayoutInflater.from(context);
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
        // Ids are positions, so they shift when rows are added or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each view is inflated once and its child views are looked up once; a reused view gets
        // its holder back from its tag.
        if (convertView==null){
            convertView=inflater.inflate(R.layout.item_docfragment_list,null);
            holder=new ViewHolder();
            holder.fileName=(TextView)convertView.findViewById(R.id.item_doc_filename);
            holder.img=(ImageView)convertView.findViewById(R.id.item_doc_ima);
            holder.readTime=(TextView)convertView.findViewById(R.id.item_doc_readtime);
            holder.more=(ImageView)convertView.findViewById(R.id.item_doc_more);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder)convertView.getTag();
        }
        Doc doc=mList.get(position);
        holder.readTime.setText(TimeUtils.getTime(doc.getUpdatedAt()));
        holder.fileName.setText(doc.getFileName());
        //点击更多按钮回调
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBackInterface.onListViewItemWidgetClick(position);
            }
        });
        return convertView;
    }
    private static class ViewHolder{
        TextView fileName,readTime;
        ImageView img,more;
    }
}
