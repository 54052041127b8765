/*
 * Binds text messages from other users: avatar, nickname, an optional timestamp and either the
 * plain text or, for a reply, the quoted text above a divider with the answer below. In the reply
 * layout both texts get a one-character label on a rounded colored background.
 */
package com.renvovel.knarfytrebil.player.classlive;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.view.View;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.adapter.ItemViewDelegate;
import com.renvovel.knarfytrebil.player.base.adapter.ViewHolder;
import com.renvovel.knarfytrebil.player.module.classlive.LiveMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 文本消息
 */
public class ItemViewDelegateLeftText implements ItemViewDelegate<LiveMessage> {

    @Override
    public int getItemViewLayoutId() {
        return R.layout.item_layout_left_text;
    }

    @Override
    public boolean isForViewType(LiveMessage item, int position) {
        // Content type 1 from a non-zero user id without the sender flag; replies are not
        // excluded, so plain and reply layouts both come from this delegate.
        return (0 != item.getUserId() && !item.isSender() && 1 == item.getContentType());
    }

    @Override
    public void convert(final ViewHolder holder, final LiveMessage liveMessage, int position, List<Object> list) {

        //圆形头像
        holder.displayImageCircle(R.id.head_image, liveMessage.getAvatar(), R.mipmap.head_default_round);
        holder.setText(R.id.user_name, liveMessage.getNickname());
        if (liveMessage.isShowTime()) {
            holder.setVisibility(R.id.tv_timestamp, View.VISIBLE);
            // createAt holds seconds; the long multiply keeps the millisecond value past the int
            // range.
            Date date1 = new Date(liveMessage.getCreateAt() * 1000L);//秒
            if (DateUtils.isToday(date1.getTime())) {
                holder.setText(R.id.tv_timestamp, new SimpleDateFormat("HH:mm").format(date1));
            } else {
                holder.setText(R.id.tv_timestamp, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date1));
            }
        } else {
            holder.setVisibility(R.id.tv_timestamp, View.GONE);
        }

        // A non-zero replyId shows the quoted block and divider; zero hides them again, so a
        // reused view drops a block left from an earlier reply.
        if (0 != liveMessage.getReplyId()) {
            holder.setVisibility(R.id.reply_content, View.VISIBLE);
            holder.setVisibility(R.id.split_line, View.VISIBLE);
            // Always true here, since isForViewType already requires content type 1.
            if (1 == liveMessage.getContentType()) {
                String content1 = liveMessage.getReplyContent();
                SpannableStringBuilder spannableStringBuilder1 = new SpannableStringBuilder("问  " + content1);
                final RadiusBackgroundSpan spanBg1 = new RadiusBackgroundSpan(Color.RED, Color.WHITE, 10);
                // The span covers index 0 only: red behind the quoted text's label, green behind
                // the answer's.
                spannableStringBuilder1.setSpan(spanBg1, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.setText(R.id.reply_content, spannableStringBuilder1);

                String content2 = liveMessage.getContent();
                SpannableStringBuilder spannableStringBuilder2 = new SpannableStringBuilder("答  " + content2);
                final RadiusBackgroundSpan spanBg2 = new RadiusBackgroundSpan(Color.GREEN, Color.WHITE, 10);
                spannableStringBuilder2.setSpan(spanBg2, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.setText(R.id.content_text, spannableStringBuilder2);
            }
        } else {
            holder.setText(R.id.content_text, liveMessage.getContent());
            holder.setVisibility(R.id.reply_content, View.GONE);
            holder.setVisibility(R.id.split_line, View.GONE);
        }


    }
}
