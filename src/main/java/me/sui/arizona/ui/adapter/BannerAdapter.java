/*
 * Supplies banner pages to an infinite-scrolling pager. setData swaps in a list of banners and
 * notifies the pager, and each page view shows the banner picture loaded by Picasso. Tapping a
 * page hands the banner's type and extra URL to BannerClickListener, which opens WebActivity only
 * for the "web" type.
 */
package me.sui.arizona.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

import me.sui.arizona.R;
import me.sui.arizona.model.bean.result.BannerResult;
import me.sui.arizona.ui.activity.WebActivity;

import print.sui.me.auto_scroll_viewpager.InfinitePagerAdapter;

public class BannerAdapter extends InfinitePagerAdapter {
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Held by reference and null until setData is first called; getItemCount reports 0 until then.
     */
    private List<BannerResult.Banner> mList;

    public void setData(List<BannerResult.Banner> list) {
        this.mList = list;
        notifyDataSetChanged();
    }

    public BannerAdapter(Context context) {
        this.mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public View getView(int position, View view, ViewGroup container) {
        ViewHolder holder;
        // A view passed back in already carries its ViewHolder as its tag, so only a freshly
        // inflated view builds a new holder.
        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            view = mInflater.inflate(R.layout.banner_item, container, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }

        BannerResult.Banner banner = mList.get(position);
        // The launcher icon is shown until the banner picture has loaded.
        Picasso.with(mContext)
                .load(banner.getPicUrl())
                .placeholder(R.mipmap.ic_launcher)
                .into(holder.image);

        String bannerType = banner.getType();
        // The listener is replaced on each bind, so a reused view opens the banner it shows now
        // rather than the one it showed before.
        holder.image.setOnClickListener(new BannerClickListener(mContext, bannerType, banner.getExtra().getUrl()));
        return view;
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }


    private static class ViewHolder {
        ImageView image;

        public ViewHolder(View view) {
            image = (ImageView) view.findViewById(R.id.image);
        }
    }


    /**
     * Banner 点击事件回调,
     */
    static class BannerClickListener implements View.OnClickListener {
        private Context context;
        private String bannerType;
        private String extra;

        public BannerClickListener(Context context, String bannerType, String extra) {
            this.bannerType = bannerType;
            this.context = context;
            this.extra = extra;
        }

        @Override
        public void onClick(View v) {
            // Any type other than "web" makes the tap do nothing.
            if (bannerType.equals("web")) {
                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("url", extra);
                context.startActivity(intent);
            }
        }
    }
}
