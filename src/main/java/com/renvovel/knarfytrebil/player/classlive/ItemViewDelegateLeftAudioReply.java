/*
 * Binds audio messages from other users that reply to an earlier message. Each one shows the
 * quoted text, the sender, an optional timestamp and a seek bar sized by clip length. A full bind
 * (empty payload list) builds these views and wires the play button and the seek bar. A payload
 * bind only moves the seek bar and, when its first payload is true, schedules the next audio
 * message in the shared list. Playback goes through playAudio, which flips the message's playing
 * flag, resets the paused item recorded in FileUtils and drives the AudioPlayManager singleton,
 * while the owner's notifyItem turns each callback into a row refresh.
 */
package com.renvovel.knarfytrebil.player.classlive;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.adapter.ItemViewDelegate;
import com.renvovel.knarfytrebil.player.base.adapter.ViewHolder;
import com.renvovel.knarfytrebil.player.module.classlive.LiveMessage;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.StringUtils;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public abstract class ItemViewDelegateLeftAudioReply implements ItemViewDelegate<LiveMessage> {
    /**
     * Index of the next message to auto-play; it is a field, so the delayed runnable reads its
     * value when it runs, after the search loop has ended.
     */
    private int nextPosition;
    /**
     * The same list the adapter shows; the positions given to playAudio and notifyItem index into
     * it.
     */
    private List<LiveMessage> mDatas;
    /**
     * Upper bound of the seek bar width, half the screen width; e.g. 540 px on a 1080 px screen.
     */
    private int mMaxIItemWidth;
    private int mMinItemWidth;

    public ItemViewDelegateLeftAudioReply(List<LiveMessage> list) {
        this.mDatas = list;
        //最大Item的宽度
        mMaxIItemWidth = (int) (ViewUtils.getScreenWidth() * 0.5f);
        // Lower bound, a fifth of the screen width; e.g. 216 px on a 1080 px screen.
        mMinItemWidth = (int) (ViewUtils.getScreenWidth() * 0.2f);
    }

    @Override
    public int getItemViewLayoutId() {
        return R.layout.item_layout_left_audio_reply;
    }

    @Override
    public boolean isForViewType(LiveMessage item, int position) {
        // Matches only a non-zero user id without the sender flag, content type 3 (the audio type
        // that the auto-play scan below also checks) and a non-zero reply id.
        return (0 != item.getUserId() && !item.isSender() && 3 == item.getContentType() && 0 != item.getReplyId());
    }

    @Override
    public void convert(final ViewHolder holder, final LiveMessage liveMessage, final int position, List<Object> list) {

        SeekBar seekBar = holder.getView(R.id.time_progressbar);

        // Runs on both full and payload binds, so the button icon always follows the playing flag.
        if (liveMessage.isAudioPlaying())
            holder.setImageResource(R.id.id_audio_btn, R.mipmap.im_audio_pause);
        else holder.setImageResource(R.id.id_audio_btn, R.mipmap.im_audio_play);

        // A non-empty payload list is a partial refresh whose first element must be a Boolean, or
        // the cast below throws.
        if (!list.isEmpty()) {

            //更新进度条
            seekBar.setProgress(liveMessage.getCurrentPosition());

            //播放完成后，自动播放下一条语音
            boolean audioPlayComplete = (boolean) list.get(0);
            if (audioPlayComplete) {
                // Scans forward from the following row for the first content type 3 message,
                // skipping others; e.g. finishing row 4 when rows 5 and 6 are text and row 7 is
                // audio plays row 7. If the list has none, nothing is scheduled.
                if ((position + 1) < mDatas.size()) {
                    nextPosition = position + 1;
                    while (nextPosition < mDatas.size()) {
                        final LiveMessage liveMessageN = mDatas.get(nextPosition);
                        //如果是音频消息
                        if (3 == liveMessageN.getContentType()) {
                            // Posted with a 300 ms delay on the seek bar's queue instead of being
                            // called inside this bind.
                            seekBar.postDelayed(() -> playAudio(mDatas.get(nextPosition), nextPosition), 300);
                            //跳出while循环
                            break;
                        } else {
                            nextPosition += 1;
                        }
                    }
                }
            }

        } else {

            //处理引用消息
            String replyContent = liveMessage.getReplyContent();
            SpannableStringBuilder spannableStringBuilder1 = new SpannableStringBuilder("问  " + replyContent);
            final RadiusBackgroundSpan spanBg = new RadiusBackgroundSpan(Color.RED, Color.WHITE, 10);
            // The span covers index 0 only, so the label character alone gets the rounded red
            // background with white text.
            spannableStringBuilder1.setSpan(spanBg, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.setText(R.id.content_reply, spannableStringBuilder1);

            //圆形头像
            holder.displayImageCircle(R.id.head_image, liveMessage.getAvatar(), R.mipmap.head_default_round);
            holder.setText(R.id.user_name, liveMessage.getNickname());
            if (liveMessage.isShowTime()) {
                holder.getView(R.id.tv_timestamp).setVisibility(View.VISIBLE);
                // createAt holds seconds; multiplying by the long 1000L keeps the millisecond
                // value from overflowing int.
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

            //语音播放时间
            holder.setText(R.id.id_recorder_time, StringUtils.formatTime(Math.round(liveMessage.getAudioSeconds())));

            //设置SeekBar最大进度
            seekBar.setMax(Math.round(liveMessage.getAudioSeconds() * 1000));
            // Progress is in milliseconds, matching the max of audioSeconds times 1000; e.g. a
            // 12.4 s clip gives a max of 12400.
            seekBar.setProgress(liveMessage.getCurrentPosition());

            // Each tap toggles playback for this row through playAudio.
            holder.getView(R.id.id_audio_btn).setOnClickListener(v -> {
                playAudio(liveMessage, position);
            });

            //根据语音时间动态改变View的宽度
            ViewGroup.LayoutParams layoutParams = seekBar.getLayoutParams();
            // Adds one screen-half share per 180 seconds to the minimum, then caps at the maximum;
            // e.g. with 216/540 px bounds a 36 s clip gives 216 + 540 / 180 * 36 = 324 px, and
            // from 108 s on the 540 px cap applies.
            layoutParams.width = (int) (mMinItemWidth + (mMaxIItemWidth / 180f * Math.round(liveMessage.getAudioSeconds())));
            if (layoutParams.width > mMaxIItemWidth) layoutParams.width = mMaxIItemWidth;

            // Only the end of a drag acts; changes during the drag are ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    //正在播放，就停止播放
                    if (liveMessage.isAudioPlaying()) {
                        liveMessage.setAudioPlaying(false);
                        //记录暂停播放
                        FileUtils.setAudioPauseItem(position);
                        //释放播放资源
                        AudioPlayManager.getInstance().release();
                    }

                    // The playing flag is false here, so playAudio takes its start branch with the
                    // dragged position stored on the message.
                    liveMessage.setCurrentPosition(seekBar.getProgress());
                    playAudio(liveMessage, position);
                }
            });

        }
    }

    /**
     * A playing message is stopped and its position recorded as the paused item; otherwise a
     * different earlier paused item has its position reset to 0 and is refreshed, then this
     * message is marked playing and handed to AudioPlayManager.
     */
    private void playAudio(LiveMessage liveMessage, int position) {
        if (liveMessage.isAudioPlaying()) {
            //取消播放
            FileUtils.setAudioPauseItem(position);
            liveMessage.setAudioPlaying(false);
            AudioPlayManager.getInstance().release();
        } else {
            int audioPauseItem = FileUtils.getAudioPauseItem();
            // -1 means no paused item is recorded; the same row keeps its saved progress.
            if (-1 != audioPauseItem && audioPauseItem != position) {
                mDatas.get(audioPauseItem).setCurrentPosition(0);
                notifyItem(audioPauseItem, false);
            }
            liveMessage.setAudioPlaying(true);
            //开始播放
            AudioPlayManager.getInstance().playAudio(liveMessage);
            //处理播放结束
            AudioPlayManager.getInstance().setOnNotifyItemChanged((audioPlayComplete) -> {
                // Set again on each start, so completion and progress callbacks refresh the row
                // that began playing.
                notifyItem(position, audioPlayComplete);
            });
        }
    }

    /**
     * Implemented by the owner to refresh a row; convert's payload branch reads its first payload
     * as the completion Boolean.
     */
    public abstract void notifyItem(int position, boolean audioPlayComplete);
}
