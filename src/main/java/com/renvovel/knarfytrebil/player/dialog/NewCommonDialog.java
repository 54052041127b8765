/*
 * Shows a two-button confirm or cancel dialog with a message, built on the platform
 * android.app.DialogFragment rather than the androidx one used by the other dialogs. The message
 * and its gravity are stored by the setters and applied in onResume, so they are reapplied each
 * time the dialog resumes. A click on either button goes to the optional listener, and the dialog
 * then closes.
 */
package com.renvovel.knarfytrebil.player.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

public class NewCommonDialog extends DialogFragment implements View.OnClickListener{

    private TextView confirm = null;
    private TextView cancel = null;
    private TextView tv_content = null;
    private OnButtonClickListener OnButtonClickListener = null;
    private String content = null;
    /**
     * -1 means no gravity was requested, and the text view keeps the gravity from its layout.
     */
    private int gravity = -1;

    public void setOnButtonClickListener(OnButtonClickListener listener){
        this.OnButtonClickListener = listener;
    }

    public void setContentGravity(int gravity){
        this.gravity = gravity;
    }

    public void setContent(String content){
        this.content = content;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View view = inflater.inflate(R.layout.dialog_common_layout,null);
        this.confirm = view.findViewById(R.id.confirm);
        this.cancel = view.findViewById(R.id.cancel);
        this.tv_content = view.findViewById(R.id.common_dialog_content);
        confirm.setOnClickListener(this);
        cancel.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Width is 89% of the screen width, truncated; a 1080 px wide screen gives 961 px (961.2
        // cut down). The window is centred.
        params.width = (int)(ViewUtils.getScreenWidth() * 0.89f);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);
        // Because this runs in onResume, calls to setContentGravity or setContent while the dialog
        // is already visible show only at the next resume.
        if(this.gravity != -1){
            tv_content.setGravity(gravity);
        }
        // A null content leaves whatever text the layout defines.
        if(this.content != null){
            tv_content.setText(this.content);
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.cancel:
                // A dialog restored after recreation has no listener; either button then only
                // closes it.
                if (this.OnButtonClickListener != null) this.OnButtonClickListener.onCancel();
                break;
            case R.id.confirm:
                if (this.OnButtonClickListener != null) this.OnButtonClickListener.onConfirm();
                break;
        }
        // Every click closes the dialog, with or without a listener.
        this.dismiss();
    }

    /**
     * onCancel and onConfirm are called before the dialog is dismissed.
     */
    public interface OnButtonClickListener{
        public void onCancel();
        public void onConfirm();
    }
}
