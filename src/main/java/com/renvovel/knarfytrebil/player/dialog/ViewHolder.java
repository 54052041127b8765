/*
 * Wraps one item view and caches its child views by id in a SparseArray. After the first lookup,
 * repeated setter calls for the same id skip findViewById. Each setter goes through getView, so
 * the id must name a child of the wrapped view with a matching type.
 */
package com.renvovel.knarfytrebil.player.dialog;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;

public class ViewHolder {

    private View convertView;
    private SparseArray<View> views;

    private ViewHolder(View convertView){
        this.convertView = convertView;
        views = new SparseArray<>();
    }

    /**
     * The constructor is private, so instances are only made through this factory.
     */
    public static ViewHolder create(View convertView){
        return new ViewHolder(convertView);
    }

    // Caches looked-up child views by id
    public <T extends View> T getView(@IdRes int id){
        View view = views.get(id);
        if(view == null){
            view = convertView.findViewById(id);
            // A missing id stores null, and the next call sees null and searches again.
            views.put(id,view);
        }
        // The cast is unchecked: asking for the wrong type fails with ClassCastException where the
        // caller assigns the result.
        return (T)view;
    }

    public void setText(int id, String text){
        // The id must refer to a TextView or a subclass, or the assignment throws
        // ClassCastException.
        TextView view = getView(id);
        view.setText(text);
    }

    public void setTextColor(int id,int color){
        TextView view = getView(id);
        view.setTextColor(color);
    }

    public void setBackgroundResource(int id,int resId){
        getView(id).setBackgroundResource(resId);
    }

    public void setBackgroundColor(int id,int color){
        getView(id).setBackgroundColor(color);
    }

    public void setOnClickListener(int id,View.OnClickListener listener){
        getView(id).setOnClickListener(listener);
    }
}
