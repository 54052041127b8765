/*
 * Adapts the shared LiveMessage list to the chat view by registering six item view delegates: left
 * text, image, audio and audio reply, and right text and image.
 */
package com.renvovel.knarfytrebil.player.classlive;

import android.content.Context;

import com.renvovel.knarfytrebil.player.base.adapter.MultiItemTypeAdapter;
import com.renvovel.knarfytrebil.player.module.classlive.LiveMessage;

import java.util.List;

public class ClassIMAdapter extends MultiItemTypeAdapter {

    public ClassIMAdapter(Context context, List<LiveMessage> datas) {
        super(context, datas);

        addItemViewDelegate(new ItemViewDelegateLeftText());
        addItemViewDelegate(new ItemViewDelegateLeftImage(context));
        addItemViewDelegate(new ItemViewDelegateLeftAudio(datas) {
            @Override
            public void notifyItem(int position, boolean isPlay) {
                // The audio delegates call back here, and passing isPlay as a payload lets just
                // that row rebind with the play state.
                ClassIMAdapter.this.notifyItemChanged(position, isPlay);
            }
        });
        addItemViewDelegate(new ItemViewDelegateLeftAudioReply(datas) {
            @Override
            public void notifyItem(int position, boolean isPlay) {
                ClassIMAdapter.this.notifyItemChanged(position, isPlay);
            }
        });
        addItemViewDelegate(new ItemViewDelegateRightText(context));
        addItemViewDelegate(new ItemViewDelegateRightImage(context));
    }
}
