/*
 * Lets the user pick between two radio options, man and woman. setCheckMan decides the preselected
 * one and must be called before the view is created. Confirm sends a numeric code to the optional
 * callback. Every click closes the dialog.
 */
package com.renvovel.knarfytrebil.player.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

public class SexSelectDialog extends DialogFragment implements View.OnClickListener{

    private CallBack callBack;
    private Button confirm;
    private Button cancel;
    private RadioButton man;
    private RadioButton woman;
    /**
     * Defaults to false, so woman is preselected unless setCheckMan(true) runs before
     * onCreateView.
     */
    private boolean isMan;

    public SexSelectDialog(){
        this.callBack = null;
        this.confirm = null;
        this.cancel = null;
        this.man = null;
        this.woman = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View view = inflater.inflate(R.layout.dialog_sex_select,null);
        this.confirm = view.findViewById(R.id.confirm);
        this.cancel = view.findViewById(R.id.cancel);
        this.man = view.findViewById(R.id.man);
        this.woman = view.findViewById(R.id.woman);
        // Read only here, so later setCheckMan calls do not move the selection of a visible
        // dialog.
        if(this.isMan){
            this.man.setChecked(true);
        }else{
            this.woman.setChecked(true);
        }
        this.confirm.setOnClickListener(this);
        this.cancel.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        // Width is 85% of the screen width; a 720 px wide screen gives 612 px.
        getDialog().getWindow().setLayout((int)(ViewUtils.getScreenWidth()*0.85f), ViewGroup.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }

    public void setCallBack(CallBack callBack){
        this.callBack = callBack;
    }

    @Override
    public void onClick(View v) {
        int result;
        switch(v.getId()){
            case R.id.confirm:
                // Code mapping: man checked gives 0, otherwise 1. This differs from
                // RoleSelectDialog, which starts at 1.
                if(this.man.isChecked()){
                    result = 0;
                }else{
                    result = 1;
                }
                // A dialog restored after recreation has no callback; confirm then only closes it.
                if (callBack != null) callBack.confirm(result);
                break;
            default:
                break;
        }
        dismiss();
    }

    /**
     * Must be called before the dialog's view is created to affect the preselected option.
     */
    public void setCheckMan(boolean isMan){
        this.isMan = isMan;
    }

    public interface CallBack{
        /**
         * result is 0 for man and 1 for woman.
         */
        void confirm(int result);
    }
}
