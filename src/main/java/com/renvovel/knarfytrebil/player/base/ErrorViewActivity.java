/*
 * Lets an activity swap any view for a network-error layout and back. showNetErrorView removes the
 * view from its parent and adds the error layout to that parent with the same layout params. It
 * remembers both, so showReplacedView can reverse the swap. The error layout is inflated once and
 * reused.
 */
package com.renvovel.knarfytrebil.player.base;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;

public class ErrorViewActivity extends BaseActivity {

    private View netErrorView;
    private ViewGroup parent;
    private View replacedView;

    /**
     * Undoes any earlier swap first, so only one view is replaced at a time. A view with no parent
     * is remembered but not swapped, and empty content keeps the layout's own hint.
     */
    public void showNetErrorView(View view, String content) {
        if (view != null) {
            showReplacedView();
            replacedView = view;
            parent = (ViewGroup) replacedView.getParent();
            if (parent != null) {
                parent.removeView(view);
                if (netErrorView == null) {
                    netErrorView = LayoutInflater.from(this).inflate(R.layout.layout_neterror, null);
                }
                parent.addView(netErrorView, view.getLayoutParams());
            }
        }
        if (!TextUtils.isEmpty(content) && netErrorView != null) {
            TextView tv_hint = netErrorView.findViewById(R.id.tv_hint);
            tv_hint.setText(content);
        }
    }

    /**
     * Call this after showNetErrorView, since before that the error view is null and the listener
     * is dropped; a tap restores the original view before the listener runs.
     */
    public void setErrorViewOnClickListener(View.OnClickListener listener) {
        if (netErrorView != null) {
            netErrorView.setOnClickListener((v) -> {
                showReplacedView();
                if (listener != null) {
                    listener.onClick(v);
                }
            });
        }
    }

    public void showReplacedView() {
        if (netErrorView != null) {
            ViewGroup parent1 = (ViewGroup) netErrorView.getParent();
            if (parent1 != null) {
                parent1.removeView(netErrorView);
                parent1.addView(replacedView, netErrorView.getLayoutParams());
            }
        }
    }
}
