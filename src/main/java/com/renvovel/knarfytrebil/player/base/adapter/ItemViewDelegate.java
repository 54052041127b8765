/*
 * Contract for one row type: MultiItemTypeAdapter asks isForViewType to choose the delegate,
 * inflates its layout, then calls convert on each bind.
 */
package com.renvovel.knarfytrebil.player.base.adapter;

import java.util.List;

/**
 * One row type of a {@link MultiItemTypeAdapter}: its layout, which items it takes, and how it
 * binds them.
 */
public interface ItemViewDelegate<T> {

    int getItemViewLayoutId();

    boolean isForViewType(T item, int position);

    /**
     * payloads is empty for a full bind; otherwise it holds the objects passed to
     * notifyItemChanged(position, payload).
     */
    void convert(ViewHolder holder, T t, int position, List<Object> payloads);
}
