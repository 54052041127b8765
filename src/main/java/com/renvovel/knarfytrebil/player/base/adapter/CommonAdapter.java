/*
 * Adapts MultiItemTypeAdapter to lists with one row look: the constructor registers a single
 * delegate that takes every item, uses mLayoutId as its layout, and forwards each bind to the
 * subclass's convert.
 */
package com.renvovel.knarfytrebil.player.base.adapter;

import android.content.Context;

import java.util.List;

/**
 * Single row type adapter: every item is drawn with layoutId and bound by the subclass's convert.
 */
public abstract class CommonAdapter<T> extends MultiItemTypeAdapter<T> {

    protected int mLayoutId;

    public CommonAdapter(Context context, final int layoutId, List<T> datas) {
        super(context, datas);
        mLayoutId = layoutId;
        addItemViewDelegate(new ItemViewDelegate<T>() {
            @Override
            public int getItemViewLayoutId() {
                return mLayoutId;
            }

            @Override
            public boolean isForViewType(T item, int position) {
                // Accepting every item makes this delegate's key, 0, the view type of every row.
                return true;
            }

            @Override
            public void convert(ViewHolder holder, T t, int position, List<Object> payloads) {
                // The qualified call reaches the adapter's abstract convert instead of recursing
                // into this delegate's own method.
                CommonAdapter.this.convert(holder, t, position, payloads);
            }
        });
    }

    /**
     * payloads is empty for a full bind, or holds the notifyItemChanged payloads.
     */
    @Override
    protected abstract void convert(ViewHolder holder, T t, int position, List<Object> payloads);
}
