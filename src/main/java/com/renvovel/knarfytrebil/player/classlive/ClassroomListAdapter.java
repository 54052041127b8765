/*
 * Registers ItemViewDelegateLive as the only row type, so every ClassLiveItemInfo in the list the
 * fragment passes in is drawn by that one delegate.
 */
package com.renvovel.knarfytrebil.player.classlive;

import android.app.Activity;

import com.renvovel.knarfytrebil.player.base.adapter.MultiItemTypeAdapter;
import com.renvovel.knarfytrebil.player.module.classlive.ClassLiveItemInfo;

import java.util.List;

public class ClassroomListAdapter extends MultiItemTypeAdapter<ClassLiveItemInfo> {

    public ClassroomListAdapter(Activity activity, List<ClassLiveItemInfo> classLiveItemInfos) {
        super(activity, classLiveItemInfos);
        addItemViewDelegate(new ItemViewDelegateLive(activity));
    }
}
