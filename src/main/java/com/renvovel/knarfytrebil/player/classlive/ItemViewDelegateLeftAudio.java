/*
 * Draws received voice messages in a chat list and drives their playback through the
 * AudioPlayManager singleton. A full bind sets avatar, name, optional timestamp, duration text and
 * a seek bar sized by length. A partial bind only moves progress and, when playback finishes,
 * starts the next audio message. FileUtils keeps the index of the last paused row so that row can
 * be reset when another one starts. Progress and completion come back through the abstract
 * notifyItem, whose flag is expected as the single payload of the partial bind.
 */
package com.renvovel.knarfytrebil.player.classlive;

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

public abstract class ItemViewDelegateLeftAudio implements ItemViewDelegate<LiveMessage> {

    /**
     * Seek bar width bounds: half and one fifth of the screen width.
     */
    private int mMaxIItemWidth;
    private int mMinItemWidth;
    /**
     * Same list the adapter shows; used to look ahead for the next audio message and to reset the
     * previously paused row.
     */
    private List<LiveMessage> mDatas;
    /**
     * Kept in a field because the delayed lambda reads it when it runs, not when it is posted.
     */
    private int nextPosition;

    public ItemViewDelegateLeftAudio(List<LiveMessage> mDatas) {
        this.mDatas = mDatas;
        mMaxIItemWidth = (int) (ViewUtils.getScreenWidth() * 0.5f);
        mMinItemWidth = (int) (ViewUtils.getScreenWidth() * 0.2f);
    }

    @Override
    public int getItemViewLayoutId() {
        return R.layout.item_layout_left_audio;
    }

    @Override
    public boolean isForViewType(LiveMessage item, int position) {
        // Matches only messages with a nonzero user id, not sent by this user, of content type 3
        // and with no reply id.
        return item.getUserId() != 0 && !item.isSender() && item.getContentType() == 3 && item.getReplyId() == 0;
    }

    @Override
    public void convert(ViewHolder holder, final LiveMessage liveMessage, final int position, List<Object> payloads) {
        SeekBar seekBar = holder.getView(R.id.time_progressbar);
        // The play or pause icon is refreshed on full and partial binds alike, so toggling
        // playback is reflected either way.
        if (liveMessage.isAudioPlaying()) {
            holder.setImageResource(R.id.id_audio_btn, R.mipmap.im_audio_pause);
        } else {
            holder.setImageResource(R.id.id_audio_btn, R.mipmap.im_audio_play);
        }
        // Exactly one payload means a progress update whose Boolean payload is the completion
        // flag; the other views are left as bound.
        if (!payloads.isEmpty() && payloads.size() == 1) {
            seekBar.setProgress(liveMessage.getCurrentPosition());
            // on completion, auto-play the next audio message
            if (((boolean) payloads.get(0)) && position + 1 < mDatas.size()) {
                // Finds the first later message of content type 3, whoever sent it; for example,
                // at position 4 with text at 5 and audio at 6, row 6 starts playing 300 ms later.
                nextPosition = position + 1;
                while (nextPosition < mDatas.size()) {
                    if (mDatas.get(nextPosition).getContentType() == 3) {
                        seekBar.postDelayed(() -> playAudio(mDatas.get(nextPosition), nextPosition), 300);
                        break;
                    }
                    nextPosition++;
                }
            }
        } else {
            holder.displayImageCircle(R.id.head_image, liveMessage.getAvatar(), R.mipmap.head_default_round);
            holder.setText(R.id.user_name, liveMessage.getNickname());
            if (liveMessage.isShowTime()) {
                holder.getView(R.id.tv_timestamp).setVisibility(View.VISIBLE);
                // createAt is in seconds; multiplying by the long 1000L gives milliseconds without
                // int overflow.
                Date date = new Date(liveMessage.getCreateAt() * 1000L);
                if (DateUtils.isToday(date.getTime())) {
                    holder.setText(R.id.tv_timestamp, new SimpleDateFormat("HH:mm").format(date));
                } else {
                    holder.setText(R.id.tv_timestamp, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date));
                }
            } else {
                holder.getView(R.id.tv_timestamp).setVisibility(View.GONE);
            }
            holder.setText(R.id.id_recorder_time, StringUtils.formatTime(Math.round(liveMessage.getAudioSeconds())));
            // The seek bar counts milliseconds; a 2.5 s clip gets a maximum of 2500, matching
            // getCurrentPosition as progress.
            seekBar.setMax(Math.round(1000 * liveMessage.getAudioSeconds()));
            seekBar.setProgress(liveMessage.getCurrentPosition());
            holder.getView(R.id.id_audio_btn).setOnClickListener(v -> playAudio(liveMessage, position));
            ViewGroup.LayoutParams layoutParams = seekBar.getLayoutParams();
            // The width grows from the minimum by one 180th of the maximum per rounded second and
            // is capped; on a 1080 px screen that is 216 + 3 × 60 = 396 px for 60 s, and the 540
            // px cap applies beyond 108 s.
            layoutParams.width = (int) (mMinItemWidth + (mMaxIItemWidth / 180f) * Math.round(liveMessage.getAudioSeconds()));
            if (layoutParams.width > mMaxIItemWidth) {
                layoutParams.width = mMaxIItemWidth;
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Releasing the thumb stops any running playback, stores the new position on
                    // the message and then starts playback again through playAudio.
                    if (liveMessage.isAudioPlaying()) {
                        liveMessage.setAudioPlaying(false);
                        FileUtils.setAudioPauseItem(position);
                        AudioPlayManager.getInstance().release();
                    }
                    liveMessage.setCurrentPosition(seekBar.getProgress());
                    playAudio(liveMessage, position);
                }
            });
        }
    }

    /**
     * Toggles playback: a playing message is stopped and its position index saved as the paused
     * row; otherwise playback of this message starts.
     */
    private void playAudio(LiveMessage liveMessage, int position) {
        if (liveMessage.isAudioPlaying()) {
            liveMessage.setAudioPlaying(false);
            FileUtils.setAudioPauseItem(position);
            AudioPlayManager.getInstance().release();
        } else {
            int audioPauseItem = FileUtils.getAudioPauseItem();
            // -1 means no paused row; a different row that is still in range has its progress
            // reset to 0 and is redrawn.
            if (audioPauseItem != -1 && audioPauseItem != position && audioPauseItem < mDatas.size()) {
                mDatas.get(audioPauseItem).setCurrentPosition(0);
                notifyItem(audioPauseItem, false);
            }
            liveMessage.setAudioPlaying(true);
            AudioPlayManager.getInstance().playAudio(liveMessage);
            // The callback forwards this row's position and the completion flag to notifyItem,
            // which feeds the partial-bind branch of convert.
            AudioPlayManager.getInstance().setOnNotifyItemChanged(isAudioCompletion -> notifyItem(position, isAudioCompletion));
        }
    }

    public abstract void notifyItem(int position, boolean isAudioCompletion);
}
