/*
 * Binds image messages sent by this user (user id 0 or the sender flag). The avatar comes from the
 * stored "useravatar" shared string rather than the message, the picture from the inherited
 * showImage, and the send indicator from dealStaus using the message status.
 */
package com.renvovel.knarfytrebil.player.classlive;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.adapter.ItemViewDelegate;
import com.renvovel.knarfytrebil.player.base.adapter.ViewHolder;
import com.renvovel.knarfytrebil.player.module.classlive.LiveMessage;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import java.util.List;

/**
 * 右侧图片
 */
public class ItemViewDelegateRightImage extends ItemViewDelegateShowImage implements ItemViewDelegate<LiveMessage> {
    private Context context;

    public ItemViewDelegateRightImage(Context context) {
        this.context = context;
    }

    @Override
    public int getItemViewLayoutId() {
        return R.layout.item_layout_right_image;
    }

    @Override
    public boolean isForViewType(LiveMessage item, int position) {
        // Complement of the left image test for content type 2: user id 0 or the sender flag set.
        return (0 == item.getUserId() || item.isSender()) && 2 == item.getContentType();
    }

    @Override
    public void convert(final ViewHolder holder, final LiveMessage liveMessage, int position, List<Object> list) {

        //圆形头像
        holder.displayImageCircle(R.id.head_image, FileUtils.getShareString("useravatar"), R.mipmap.head_default_round);

        showImage(holder, liveMessage);
        // Runs on each bind, so a reused row's indicator follows this message's status.
        dealStaus(context, holder.getView(R.id.iv_progressbar), liveMessage.getStatus());
    }

    /**
     * Status 1 and 2 show the indicator spinning with the bufferring animation at constant speed;
     * 3 stops it and shows the unsent icon; any other status stops it and hides it while keeping
     * its space, since INVISIBLE is used rather than GONE.
     */
    public void dealStaus(Context context, ImageView progressBar, int status) {
        switch (status) {
            case 1:
            case 2: {
                Animation loadAnimation = AnimationUtils.loadAnimation(context, R.anim.bufferring);
                LinearInterpolator lin = new LinearInterpolator();
                // A linear interpolator keeps the rotation speed constant, without easing at each
                // cycle.
                loadAnimation.setInterpolator(lin);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.startAnimation(loadAnimation);
            }
            break;
            case 3: {
                progressBar.clearAnimation();
                progressBar.setVisibility(View.VISIBLE);
                progressBar.clearAnimation();
                progressBar.setImageResource(R.mipmap.chat_unsent);
            }
            break;
            default: {
                progressBar.clearAnimation();
                progressBar.setVisibility(View.INVISIBLE);
            }
            break;
        }
    }
}
