/*
 * Shows a borderless, transparent-backed confirmation dialog sized to 80% of the screen width. Its
 * two buttons both go through onClick. Confirm calls the listener and leaves dismissal to it;
 * cancel, or confirm with no listener set, dismisses the dialog here.
 */
package com.renvovel.knarfytrebil.player.dialog;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.Nullable;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

/**
 * Asks whether to delete. Confirm calls the listener, which dismisses the dialog itself; cancel
 * just closes it. A framework DialogFragment, shown through getFragmentManager().
 */
public class DeleteDialog extends DialogFragment implements View.OnClickListener {

    /**
     * May stay null. Confirm then behaves like cancel and only dismisses.
     */
    private OnDeleteListener onDeleteListener;

    public interface OnDeleteListener {
        void confirm();
    }

    public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
        this.onDeleteListener = onDeleteListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature must be requested before the dialog's content view is set.
        // onCreateView runs before the fragment hands the dialog its view.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own shape and corners show, with no
        // default dialog frame behind them.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View view = inflater.inflate(R.layout.dialog_delete, container, false);
        view.findViewById(R.id.delete_confirm).setOnClickListener(this);
        view.findViewById(R.id.delete_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        // 80% of the screen width.
        getDialog().getWindow().setLayout((int) (ViewUtils.getScreenWidth() * 0.8f), ViewGroup.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Both conditions must hold. A confirm click with no listener falls through to dismiss.
        if (v.getId() == R.id.delete_confirm && onDeleteListener != null) {
            // The listener dismisses the dialog when it is done.
            onDeleteListener.confirm();
        } else {
            dismiss();
        }
    }
}
