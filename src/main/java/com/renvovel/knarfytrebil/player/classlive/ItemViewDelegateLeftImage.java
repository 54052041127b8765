/*
 * Binds image messages from other users: nickname, round avatar, the picture through the inherited
 * showImage, and a row tap that opens EnlargeImageActivity with the message content as the "image"
 * extra and type 1.
 */
package com.renvovel.knarfytrebil.player.classlive;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.adapter.ItemViewDelegate;
import com.renvovel.knarfytrebil.player.base.adapter.ViewHolder;
import com.renvovel.knarfytrebil.player.consultation.EnlargeImageActivity;
import com.renvovel.knarfytrebil.player.module.classlive.LiveMessage;

import java.util.List;

/**
 * 左侧图片消息
 */
public class ItemViewDelegateLeftImage extends ItemViewDelegateShowImage implements ItemViewDelegate<LiveMessage> {
    /**
     * Used only to build and start the enlarge intent.
     */
    private Context context;

    public ItemViewDelegateLeftImage(Context context) {
        this.context = context;
    }

    @Override
    public int getItemViewLayoutId() {
        return R.layout.item_layout_left_image;
    }

    @Override
    public boolean isForViewType(LiveMessage item, int position) {
        // Content type 2 from a non-zero user id without the sender flag;
        // ItemViewDelegateRightImage matches the complementary sender case.
        return (0 != item.getUserId() && !item.isSender() && 2 == item.getContentType());
    }

    @Override
    public void convert(final ViewHolder holder, final LiveMessage liveMessage, int position, List<Object> list) {
        holder.setText(R.id.user_name, liveMessage.getNickname());
        //圆形头像
        holder.displayImageCircle(R.id.head_image, liveMessage.getAvatar(), R.mipmap.head_default_round);

        showImage(holder, liveMessage);

        // A new listener is set on each bind, so the tap opens the message bound last to this
        // holder.
        holder.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, EnlargeImageActivity.class);
                intent.putExtra("image", liveMessage.getContent());
                intent.putExtra("type", 1);
                context.startActivity(intent);
            }
        });
    }
}
