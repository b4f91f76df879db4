/*
 * Feeds a RecyclerView of documents page by page. refresh replaces the rows with a first page and
 * loadMore appends later pages, and both copy the given items into the adapter's own list. Each
 * row shows the document name and a thumbnail loaded by Picasso, and a tap opens
 * DocDetailsActivity for that document.
 */
package me.sui.arizona.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import me.sui.arizona.R;
import me.sui.arizona.model.bean.common.Doc;
import me.sui.arizona.ui.activity.DocDetailsActivity;

public class DocListAdapter extends RecyclerView.Adapter<DocListAdapter.ViewHolder> {


    /**
     * Owned by the adapter: callers' lists are copied in and never kept, so later changes to those
     * lists do not reach the rows.
     */
    private List<Doc> docs = new ArrayList<>();
    private Context context;
    private int pageSize;

    public DocListAdapter(Context context, int pageSize) {
        this.context = context;
        this.pageSize = pageSize;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_docactivity_list, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Captured as final so that the click listener opens the document bound now, not whatever
        // this reused holder showed before.
        final Doc doc = docs.get(position);
        holder.tv_title.setText(doc.getName());
        Picasso.with(context).load(doc.getThumbnailUrl()).into(holder.iv_image);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DocDetailsActivity.class);
                // The detail screen reads the id and the name (its title and share text).
                intent.putExtra("id", doc.getId());
                intent.putExtra("name", doc.getName());
                context.startActivity(intent);

            }
        });


    }

    @Override
    public int getItemCount() {
        return docs == null ? 0 : docs.size();
    }

    /**
     * Contents are replaced in place and the whole list is announced as changed: a new first page
     * may be shorter than the list it replaces.
     */
    public void refresh(List<Doc> docs) {
        this.docs.clear();
        this.docs.addAll(docs);
        notifyDataSetChanged();

    }


    public void loadMore(List<Doc> docs) {
        // The size is read before adding because it is where the new page starts. With 20 rows and
        // a page of 10, rows 20 to 29 are reported as inserted.
        int count = this.docs.size();
        this.docs.addAll(docs);
        // Here docs is the parameter, so the count passed is the size of the new page, not the new
        // total.
        notifyItemRangeInserted(count, docs.size());

    }


    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView iv_image;
        TextView tv_title;

        public ViewHolder(View itemView) {
            super(itemView);
            iv_image = (ImageView) itemView.findViewById(R.id.item_docactivity_imageview);
            tv_title = (TextView) itemView.findViewById(R.id.item_docactivity_textview);
        }

    }
}
