/*
 * Binds MsgInfo items to item_msg rows in a list. getView reuses rows through a ViewHolder tag and
 * picks icon and text colour from each item's type and status. It also formats the item's seconds
 * timestamp. Each row gets a detail tap that opens MyMsgDetailActivity with the message id, and a
 * long press that passes the row's window position and text to the PopupInterface.
 */
package com.renvovel.knarfytrebil.player.my;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.module.msg.MsgInfo;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MyMsgAdapter extends BaseAdapter {
    private List<MsgInfo> datas = null;
    private Context context;

    /**
     * Shared slot for the item being bound; the listeners re-read datas.get(position) into it
     * rather than trusting it, since later getView calls overwrite it.
     */
    private MsgInfo data;
    private PopupInterface popupInterface;

    public MyMsgAdapter(Context context, List<MsgInfo> datas,PopupInterface popupInterface) {
        this.context = context;
        this.datas = datas;
        this.popupInterface = popupInterface;
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list rather than failing.
        return datas != null ? datas.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the MsgInfo at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row inflates and looks up its views; a recycled row takes the holder stored
        // in its tag.
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_msg, null);
            holder.ivType = (ImageView) convertView.findViewById(R.id.iv_type);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tvDetail = (TextView) convertView.findViewById(R.id.tv_detail);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        data = datas.get(position);
        // Type "1" uses the system icons and any other type the transaction icons; within each,
        // status "0" gets the normal icon with #787878 text, and any other status gets the grey
        // icon with #dcdcdc text.
        if ("1".equals(data.getType())){
            if ("0".equals(data.getStatus())){
                holder.ivType.setImageDrawable(context.getResources().getDrawable(R.mipmap.my_message_sys));
                holder.tvContent.setTextColor(Color.parseColor("#787878"));
                holder.tvTime.setTextColor(Color.parseColor("#787878"));
                holder.tvDetail.setTextColor(Color.parseColor("#787878"));
            }else {
                holder.ivType.setImageDrawable(context.getResources().getDrawable(R.mipmap.my_message_sys_grey));
                holder.tvContent.setTextColor(Color.parseColor("#dcdcdc"));
                holder.tvTime.setTextColor(Color.parseColor("#dcdcdc"));
                holder.tvDetail.setTextColor(Color.parseColor("#dcdcdc"));
            }

        }else {
            if ("0".equals(data.getStatus())){
                holder.ivType.setImageDrawable(context.getResources().getDrawable(R.mipmap.my_message_transaction));
                holder.tvContent.setTextColor(Color.parseColor("#787878"));
                holder.tvTime.setTextColor(Color.parseColor("#787878"));
                holder.tvDetail.setTextColor(Color.parseColor("#787878"));
            }else {
                holder.ivType.setImageDrawable(context.getResources().getDrawable(R.mipmap.my_message_transaction_grey));
                holder.tvContent.setTextColor(Color.parseColor("#dcdcdc"));
                holder.tvTime.setTextColor(Color.parseColor("#dcdcdc"));
                holder.tvDetail.setTextColor(Color.parseColor("#dcdcdc"));
            }

        }
        holder.tvContent.setText(data.getContent());

        // getTime is in seconds, so it is scaled to milliseconds before formatting in the default
        // time zone; 60 becomes 60000 ms.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(data.getTime()*1000L));

        holder.tvTime.setText(time);

        // Listeners are set on every bind, so a recycled row always acts on its current position.
        holder.tvDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                data = datas.get(position);
                Intent intent = new Intent(context,MyMsgDetailActivity.class);
                intent.putExtra("message_id",data.getMessage_id());
                context.startActivity(intent);
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int[] location = new int[2];
                v.getLocationInWindow(location);
                data = datas.get(position);
                if (popupInterface!=null){
                    // The popup anchor is the row's window x and y, with y shifted down by
                    // Dp2Px(15).
                    popupInterface.showPopup(v, position, location[0], location[1] + ViewUtils.Dp2Px(15),data.getContent());
                }
                // Returning false reports the long press as not consumed.
                return false;
            }
        });

        return convertView;
    }

    class ViewHolder {
        ImageView ivType;
        TextView tvContent;
        TextView tvTime;
        TextView tvDetail;
    }

}
