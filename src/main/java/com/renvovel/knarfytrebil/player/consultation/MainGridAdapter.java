/*
 * Works like GridAdapter but adds a price label, a type switch, and an optional footer. When the
 * footer is enabled, the position of the last list entry is served by a single FooterView instead
 * of that entry. The footer is created lazily, sized to the display width, and forwards clicks to
 * the listener registered with setOnFooterViewClickListener. The type decides whether each cell
 * shows its order count or its price. Ordinary cells are bound through the ViewHolder pattern, and
 * every visibility and child list is reset on each bind, because recycled cells keep their old
 * state.
 */
package com.renvovel.knarfytrebil.player.consultation;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.module.ConsultantMainInfo;
import com.renvovel.knarfytrebil.player.view.RoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MainGridAdapter extends BaseAdapter {
    private Context context;        // 上下文
    private int type;
    private List<ConsultantMainInfo> datas = null;
    private ConsultantMainInfo data;
    private DisplayImageOptions options = null;
    /**
     * Footer click listener. It is checked for null at click time, so it can be registered before
     * or after the footer exists.
     */
    private View.OnClickListener ml;

    /**
     * Stays null until getView first reaches the footer position. Until then getFooterView returns
     * null and setFooterViewStatus does nothing.
     */
    private FooterView footerView;
    private String footerviewItem;
    private boolean footerViewEnable = false;

    // 启用后最后一个item由footerview代替，其点击事件交给setOnFooterViewClickListener注册的listener处理
    public boolean isFooterViewEnable() {
        return footerViewEnable;
    }

    /**
     * Changing this does not change getCount; the last entry is replaced or restored the next time
     * its position is bound.
     */
    public void setFootreViewEnable(boolean footreViewEnable) {
        this.footerViewEnable = footreViewEnable;
    }

    public void setOnFooterViewClickListener(View.OnClickListener l) {
        this.ml = l;
    }

    /**
     * Returns the default display's width in pixels; the footer uses it as its width.
     */
    private int getDisplayWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        return width;
    }

    public FooterView getFooterView() {

        return footerView;
    }

    /**
     * Passes the status through to the footer; it is silently ignored before the footer is
     * created.
     */
    public void setFooterViewStatus(int status) {
        if (footerView != null) {
            footerView.setStatus(status);
        }

    }

    public MainGridAdapter(Context context, List<ConsultantMainInfo> datas , int type) {
        this.context = context;
        this.datas = datas;
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.common_default_avatar)
                .showImageForEmptyUri(R.mipmap.common_default_avatar)
                .showImageOnFail(R.mipmap.common_default_avatar)
                .cacheInMemory(true).cacheOnDisk(true).build();
        this.type = type;
    }

    @Override
    public int getCount() {
       return datas == null ? 0 : datas.size();
    }

    /**
     * Cells already on screen keep their old order-count and price visibility until they are bound
     * again.
     */
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public Object getItem(int id) {
        // Returns the position itself rather than the ConsultantMainInfo.
        return id;
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // Example: with 10 entries, position 9 becomes the footer and only entries 0–8 are shown.
        // An empty list gives size()-1 = -1, which never matches.
        if(footerViewEnable && position == datas.size()-1 ){
            if(footerView == null){
                footerView = new FooterView(parent.getContext());
                // The context must be an Activity or this cast throws; -2 is WRAP_CONTENT for the
                // height.
                AbsListView.LayoutParams pl = new AbsListView.LayoutParams(getDisplayWidth((Activity) context), -2);
                footerView.setLayoutParams(pl);
                footerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ml != null){
                            ml.onClick(v);
                        }
                    }
                });
            }
            // Sets the status to 1 every time the footer is bound, replacing any value set earlier
            // through setFooterViewStatus.
            setFooterViewStatus(1);
            return footerView;
        }

        // The grid may hand the footer back as a recycled view; it carries no ViewHolder tag, so a
        // fresh cell is inflated instead.
        if (convertView == null || convertView == footerView) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.gridview_item_main_consultant, null);
            holder.tvName = (TextView)convertView.findViewById(R.id.tv_name);
            holder.tvOrderCount = (TextView)convertView.findViewById(R.id.tv_order_count);
            holder.ivAvatar = (RoundImageView)convertView.findViewById(R.id.iv_avatar);
            holder.llRadishCount = (LinearLayout)convertView.findViewById(R.id.ll_radish_count);
            holder.ivStatus = (ImageView)convertView.findViewById(R.id.iv_status);
            holder.avatar = (RoundImageView)convertView.findViewById(R.id.iv_avatar);
            holder.tvPrice = (TextView)convertView.findViewById(R.id.tv_price);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        data = datas.get(position);
        int count = data.getRank();
        // Clears rank views left by the entry this recycled cell showed before.
        holder.llRadishCount.removeAllViews();
        for (int i = 0; i < count; i ++) {
            holder.llRadishCount.addView(getConsultantRadish());
        }

        //online_status
        String status = data.getOnline_status();
        // "2" shows busy and "0" offline; anything else shows online. The status must be non-null.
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

        // The price string is parsed and truncated toward zero: "12.9" becomes 12 and shows as
        // "12元/分". A null or non-numeric price throws.
        float price_temp = Float.parseFloat(data.getPrice());
        int price = (int ) price_temp;
        holder.tvPrice.setText(price+"元/分");
        // Types 4 and 5 show the price and hide the order count; every other type does the
        // reverse. Both views are set each time so a recycled cell never keeps the previous type's
        // visibility.
        if(type == 4 || type == 5){
            holder.tvOrderCount.setVisibility(View.GONE);
            holder.tvPrice.setVisibility(View.VISIBLE);
        }else{
            holder.tvOrderCount.setVisibility(View.VISIBLE);
            holder.tvPrice.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Inflates one rank view per call, with no parent; getView calls it once per rank point.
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
        TextView tvPrice;
    }
}
