/*
 * Fragment version of the error-view swap. showNetErrorView takes a view out of its parent and
 * adds a freshly inflated network-error layout with the same layout params, and showReplacedView
 * puts the remembered view back. Unlike the activity version, it inflates a new layout on each
 * call, does not undo an earlier swap first, and its click listener does not restore the view.
 */
package com.renvovel.knarfytrebil.player.base;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;

public class ErrorViewFragment extends BaseFragment {

    private View netErrorView;
    private ViewGroup parent;
    private View replacedView;

    public void showNetErrorView(View view, String content) {
        if (view != null) {
            replacedView = view;
            parent = (ViewGroup) replacedView.getParent();
            if (parent != null) {
                // A fragment with no context cannot inflate, so it returns before changing the
                // view tree, although replacedView and parent are already updated.
                if (getContext() == null) {
                    return;
                }
                parent.removeView(view);
                netErrorView = LayoutInflater.from(getContext()).inflate(R.layout.layout_neterror, null);
                parent.addView(netErrorView, view.getLayoutParams());
            }
        }
        if (!TextUtils.isEmpty(content) && netErrorView != null) {
            TextView tv_hint = netErrorView.findViewById(R.id.tv_hint);
            tv_hint.setText(content);
        }
    }

    public void setErrorViewOnClickListener(View.OnClickListener listener) {
        if (netErrorView != null) {
            netErrorView.setOnClickListener(listener);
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
