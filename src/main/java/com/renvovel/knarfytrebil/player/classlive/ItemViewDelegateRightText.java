/*
 * Binds text messages sent by this user: avatar from the stored "useravatar" string, a send-status
 * indicator, an optional timestamp and the text with an optional reply block. Tapping the
 * indicator while the status is 3 sends a local broadcast with action BROADCAST_ACTION_REPEAT_SEND
 * carrying content, replyId and replyContent, for a receiver registered with LocalBroadcastManager
 * to act on.
 */
package com.renvovel.knarfytrebil.player.classlive;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.adapter.ItemViewDelegate;
import com.renvovel.knarfytrebil.player.base.adapter.ViewHolder;
import com.renvovel.knarfytrebil.player.module.classlive.LiveMessage;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 右侧文本
 */
public class ItemViewDelegateRightText implements ItemViewDelegate<LiveMessage> {
    /**
     * Used for the status animation and for getting the LocalBroadcastManager instance.
     */
    private Context context;

    public ItemViewDelegateRightText(Context context) {
        this.context = context;
    }

    @Override
    public int getItemViewLayoutId() {
        return R.layout.item_layout_right_text;
    }

    @Override
    public boolean isForViewType(LiveMessage item, int position) {
        // Sender side of type 1 text: user id 0 or the sender flag, the complement of
        // ItemViewDelegateLeftText's test.
        return (0 == item.getUserId() || item.isSender()) && 1 == item.getContentType();
    }

    @Override
    public void convert(final ViewHolder holder, final LiveMessage liveMessage, int position, List<Object> list) {
        //圆形头像
        holder.displayImageCircle(R.id.head_image, FileUtils.getShareString("useravatar"), R.mipmap.head_default_round);
        // Runs on each bind, so a reused row's spinner or unsent icon follows this message's
        // status.
        dealStaus(context, holder.getView(R.id.iv_progressbar), liveMessage.getStatus());

        if (liveMessage.isShowTime()) {
            holder.getView(R.id.tv_timestamp).setVisibility(View.VISIBLE);
            // createAt holds seconds; the long multiply gives Date milliseconds without int
            // overflow.
            Date date1 = new Date(liveMessage.getCreateAt() * 1000L);//秒
            // Messages from today show only hour and minute; older ones add the date.
            if (DateUtils.isToday(date1.getTime())) {
                holder.setText(R.id.tv_timestamp, new SimpleDateFormat("HH:mm").format(date1));
            } else {
                holder.setText(R.id.tv_timestamp, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date1));
            }
        } else {
            holder.getView(R.id.tv_timestamp).setVisibility(View.GONE);
        }

        //reSend
        holder.getView(R.id.iv_progressbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is set for every status but only acts on 3; taps on other statuses
                // do nothing.
                if (liveMessage.getStatus() == 3) {
                    Intent intent = new Intent("BROADCAST_ACTION_REPEAT_SEND");
                    intent.putExtra("content", liveMessage.getContent());
                    intent.putExtra("replyId", liveMessage.getReplyId());
                    intent.putExtra("replyContent", liveMessage.getReplyContent());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        });

        // For a reply, content_text gets the quoted text and reply_content gets this message's own
        // content with the green label; without a reply both extra views are hidden and
        // content_text holds the message.
        if (0 != liveMessage.getReplyId()) {
            holder.setText(R.id.content_text, liveMessage.getReplyContent());
            holder.getView(R.id.split_line).setVisibility(View.VISIBLE);
            holder.getView(R.id.reply_content).setVisibility(View.VISIBLE);
            // Always true here, since isForViewType already requires content type 1.
            if (1 == liveMessage.getContentType()) {
                String content2 = liveMessage.getContent();
                SpannableStringBuilder spannableStringBuilder2 = new SpannableStringBuilder("答  " + content2);
                final RadiusBackgroundSpan spanBg2 = new RadiusBackgroundSpan(Color.GREEN, Color.WHITE, 10);
                // The span covers index 0 only, the label character, leaving the content unstyled.
                spannableStringBuilder2.setSpan(spanBg2, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.setText(R.id.reply_content, spannableStringBuilder2);
            }
        } else {
            holder.setText(R.id.content_text, liveMessage.getContent());
            holder.getView(R.id.split_line).setVisibility(View.GONE);
            holder.getView(R.id.reply_content).setVisibility(View.GONE);
        }
    }

    /**
     * Same status mapping as in ItemViewDelegateRightImage: 1 or 2 spin, 3 shows the unsent icon,
     * others are invisible. The animation is loaded again on each call.
     */
    private void dealStaus(Context context, ImageView progressBar, int status) {
        switch (status) {
            case 1:
            case 2: {
                Animation loadAnimation = AnimationUtils.loadAnimation(context, R.anim.bufferring);
                LinearInterpolator lin = new LinearInterpolator();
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
