/*
 * Builds grid cells for a list of consultant entries. Each cell shows an avatar loaded through
 * Universal Image Loader, a name, an order count, a status icon picked from the online-status
 * string, and a row of small inflated views, one per rank point. getView reuses recycled cells by
 * keeping their child views in a ViewHolder stored as the view tag, then rebinds every field from
 * the entry at that position. getCount treats a null list as empty.
 */
package com.renvovel.knarfytrebil.player.consultation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.module.ConsultantInfo;
import com.renvovel.knarfytrebil.player.view.RoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GridAdapter extends BaseAdapter {
    private Context context;        // 上下文
    private List<ConsultantInfo> datas = null;
    /**
     * Holds the entry most recently bound by getView; each call overwrites it.
     */
    private ConsultantInfo data;
    /**
     * Shows the default avatar while loading and for an empty URI, and caches results in memory
     * and on disk.
     */
    private DisplayImageOptions options = null;

    public GridAdapter(Context context, List<ConsultantInfo> datas) {
        this.context = context;
        this.datas = datas;
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.common_default_avatar)
                .showImageForEmptyUri(R.mipmap.common_default_avatar)
                .cacheInMemory(true).cacheOnDisk(true).build();
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int id) {
        // Returns the position boxed as an Integer, not the ConsultantInfo, so callers that need
        // the entry must index the list themselves.
        return id;
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.gridview_item_consultant, null);
            holder.tvName = (TextView)convertView.findViewById(R.id.tv_name);
            holder.tvOrderCount = (TextView)convertView.findViewById(R.id.tv_order_count);
            holder.ivAvatar = (RoundImageView)convertView.findViewById(R.id.iv_avatar);
            holder.llRadishCount = (LinearLayout)convertView.findViewById(R.id.ll_radish_count);
            holder.ivStatus = (ImageView)convertView.findViewById(R.id.iv_status);
            // Looks up the same view as ivAvatar; the image is bound through this field.
            holder.avatar = (RoundImageView)convertView.findViewById(R.id.iv_avatar);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        data = datas.get(position);
        int count = data.getRank();
        // A recycled cell still holds the previous entry's rank views; without clearing, a rank-3
        // cell reused for a rank-1 entry would show 4.
        holder.llRadishCount.removeAllViews();
        // A rank of zero or less adds nothing.
        for (int i = 0; i < count; i ++) {
            holder.llRadishCount.addView(getConsultantRadish());
        }

        //online_status
        String status = data.getOnline_status();
        // Only "2" (busy) and "0" (offline) are special; any other value shows the online icon.
        // The status must be non-null.
        if(status.equals("2")){
            holder.ivStatus.setImageDrawable(context.getResources().getDrawable(R.mipmap.consultation_busy));
        }else if(status.equals("0")){
            holder.ivStatus.setImageDrawable(context.getResources().getDrawable(R.mipmap.consultation_off_line));
        }else{
            holder.ivStatus.setImageDrawable(context.getResources().getDrawable(R.mipmap.consultation_on_line));
        }
        //avatar
        ImageLoader.getInstance().displayImage(data.getAvatar(), holder.avatar, options);
        holder.tvName.setText("咨询师: " + data.getUsername());
        holder.tvOrderCount.setText(data.getRecord() + "单");


        return convertView;
    }

    /**
     * Inflates a new view on every call, with no parent.
     */
    private View getConsultantRadish() {
        return LayoutInflater.from(context).inflate(R.layout.consultant_radish, null);
    }

    class ViewHolder {
        RoundImageView avatar;
        TextView tvName;
        TextView tvOrderCount;
        RoundImageView ivAvatar;
        LinearLayout llRadishCount;
        ImageView ivStatus;
    }
}
