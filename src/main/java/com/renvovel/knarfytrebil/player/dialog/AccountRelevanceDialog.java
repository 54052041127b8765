/*
 * Confirmation dialog that shows a name inside a formatted title and runs the caller's listener on
 * confirm; either button closes it. The name and listener can be set before or after BaseDialog
 * inflates the view, because both setters also update the views when they already exist.
 */
package com.renvovel.knarfytrebil.player.dialog;

import android.view.View;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;

public class AccountRelevanceDialog extends BaseDialog {
    private String name;
    private View.OnClickListener onClickListener;
    private View confirm;
    private TextView tv_title;

    @Override
    public int setUpLayoutId() {
        return R.layout.dialog_account_relevance;
    }

    @Override
    public void convertView(ViewHolder holder, BaseDialog baseDialog) {
        confirm = holder.getView(R.id.confirm);
        tv_title = (TextView) holder.getView(R.id.tv_title);
        tv_title.setText(String.format(getString(R.string.account_relevance_title),name));
        // The dialog is dismissed before the listener runs. A dialog restored after recreation has
        // no listener; confirm then only closes it.
        confirm.setOnClickListener(v -> {
            dismiss();
            if (onClickListener != null) onClickListener.onClick(v);
        });
        holder.setOnClickListener(R.id.cancel, v -> {
            dismiss();
        });
    }

    /**
     * If the view already exists, the given listener replaces the wrapping listener from
     * convertView, so confirm then runs it without dismissing the dialog.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        if (confirm != null) {
            confirm.setOnClickListener(this.onClickListener);
        }
    }

    public void setName(String name) {
        this.name = name;
        if (tv_title != null) {
            tv_title.setText(String.format(getString(R.string.account_relevance_title),name));
        }
    }
}
