/*
 * Binds each CommentResult to an item_comment row. The four child views are cached in a ViewHolder
 * stored as the row's tag, so recycled rows skip findViewById. Avatars load through Picasso with
 * the launcher icon as placeholder. The time string passes through formatTime before display.
 */
package me.sui.arizona.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import me.sui.arizona.R;
import me.sui.arizona.model.bean.result.CommentResult;
import me.sui.arizona.utils.TimeUtils;

/**
 * 文档的评论列表：头像、昵称、时间和内容；回复别人的评论在内容前加"回复 昵称："
 */
public class CommentAdapter extends BaseAdapter {
    /**
     * Kept for Picasso.with when loading avatars.
     */
    private Context context;
    private List<CommentResult> mList;
    private LayoutInflater inflater;

    public CommentAdapter(Context context, List<CommentResult> mList) {
        this.context = context;
        this.mList = mList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list shows as empty.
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
        ViewHolder holder;
        // The holder is created and tagged once at inflation; recycled rows read it back from the
        // tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_comment, parent, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.item_comment_avatar);
            holder.nickName = (TextView) convertView.findViewById(R.id.item_comment_nickname);
            holder.time = (TextView) convertView.findViewById(R.id.item_comment_time);
            holder.content = (TextView) convertView.findViewById(R.id.item_comment_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CommentResult comment = mList.get(position);
        // 没有头像时load(null)只显示占位图，并取消这个复用行上次的加载
        String avatar = TextUtils.isEmpty(comment.getStudentAvatar()) ? null : comment.getStudentAvatar();
        Picasso.with(context).load(avatar).placeholder(R.mipmap.ic_launcher).into(holder.avatar);
        holder.nickName.setText(comment.getStudentNickName());
        holder.time.setText(formatTime(comment.getCreatedAt()));
        // TextUtils.isEmpty treats null and "" alike, so both show the plain content.
        if (TextUtils.isEmpty(comment.getReplyNickName())) {
            holder.content.setText(comment.getContent());
        } else {
            holder.content.setText("回复 " + comment.getReplyNickName() + "：" + comment.getContent());
        }
        return convertView;
    }

    /**
     * createdAt是毫秒时间戳的字符串；不是数字时原样显示
     */
    private String formatTime(String createdAt) {
        try {
            // A string such as "123456" parses to a long and goes to TimeUtils.getTime.
            return TimeUtils.getTime(Long.parseLong(createdAt));
        } catch (NumberFormatException e) {
            return createdAt;
        }
    }

    /**
     * Static, so a holder keeps no reference to the adapter.
     */
    private static class ViewHolder {
        ImageView avatar;
        TextView nickName, time, content;
    }
}
