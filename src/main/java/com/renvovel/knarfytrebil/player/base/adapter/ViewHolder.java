/*
 * Wraps one inflated row and keeps a per-holder map from view id to child, so binds after the
 * first skip findViewById. Every setter goes through getView and returns this, which lets a
 * delegate chain calls such as setText(...).setVisibility(...). The image setters pass the
 * ImageView to ImageLoaderUtil.
 */
package com.renvovel.knarfytrebil.player.base.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;

/**
 * RecyclerView holder that caches the row's child views by id and offers small setters for them.
 */
public class ViewHolder extends RecyclerView.ViewHolder {

    /**
     * The map lives as long as the holder, which RecyclerView reuses across items; the cached
     * children belong to this row's view and stay valid.
     */
    private final SparseArray<View> mViews = new SparseArray<>();
    private final View mConvertView;

    public ViewHolder(View itemView) {
        super(itemView);
        mConvertView = itemView;
    }

    public static ViewHolder createViewHolder(Context context, ViewGroup parent, int layoutId) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the layout's params are resolved against it.
        View itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new ViewHolder(itemView);
    }

    /**
     * Finds the child with this id once and keeps it for later binds.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            // An id missing from the row yields null, which is stored and searched again on the
            // next call; the setters below assume the id is present.
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        // The cast is unchecked: the caller's variable type picks T, so a wrong type surfaces as a
        // ClassCastException at the call site.
        return (T) view;
    }

    public ViewHolder setText(int viewId, CharSequence text) {
        TextView tv = getView(viewId);
        tv.setText(text);
        return this;
    }

    public ViewHolder setVisibility(int viewId, int visibility) {
        getView(viewId).setVisibility(visibility);
        return this;
    }

    public ViewHolder setImageResource(int viewId, int resId) {
        ImageView view = getView(viewId);
        view.setImageResource(resId);
        return this;
    }

    /**
     * Loads url into the ImageView as a circle; errorResId shows when loading fails.
     */
    public ViewHolder displayImageCircle(int viewId, String url, int errorResId) {
        ImageView view = getView(viewId);
        ImageLoaderUtil.getInstance().loadCircleImage(url, view, errorResId);
        return this;
    }

    /**
     * Loads url into the ImageView with rounded corners of cornerPx pixels.
     */
    public ViewHolder displayImageCorner(int viewId, String url, int errorResId, int cornerPx) {
        ImageView view = getView(viewId);
        ImageLoaderUtil.getInstance().loadCornerImage(url, view, errorResId, cornerPx);
        return this;
    }

    /**
     * Click listener for the whole row; replaces the adapter's row click for this holder.
     */
    public ViewHolder setOnItemClickListener(View.OnClickListener listener) {
        mConvertView.setOnClickListener(listener);
        return this;
    }
}
