/*
 * Shows a one-button reminder dialog with a message and runs an optional callback when that button
 * is tapped. Any click then closes the dialog with dismissAllowingStateLoss. The message and
 * button label are kept in fields so they can be set before the view exists, and onCreateView
 * applies them. setContent also updates a view that already exists. Both show overloads add the
 * fragment with an open transition and a back stack entry, and commit even after state has been
 * saved.
 */
package com.renvovel.knarfytrebil.player.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

public class CommonRemindDialog extends DialogFragment implements View.OnClickListener{

    private Button confirm;
    private CallBack callBack;
    private String content;
    private TextView textView;
    private String confirmString;

    public CommonRemindDialog(){
        this.confirm = null;
        this.callBack = null;
        this.content = null;
        // Default button label, kept unless setConfirmAndCancel is given a non-empty string.
        this.confirmString = "确定";
        this.textView = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View view = inflater.inflate(R.layout.common_dialog_2,null);
        this.confirm = view.findViewById(R.id.confirm);
        this.textView = view.findViewById(R.id.content);
        textView.setText(content);
        this.confirm.setOnClickListener(this);
        // The label is only read here, so setConfirmAndCancel must run before the view is created
        // to change the button text.
        this.confirm.setText(confirmString);
        return view;
    }

    @Override
    public void onResume() {
        // Width is 80% of the screen width, truncated to an int; a 1080 px wide screen gives 864
        // px. Height follows the content.
        getDialog().getWindow().setLayout((int)(ViewUtils.getScreenWidth()*0.8f), ViewGroup.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.confirm:
                // The callback runs before the dialog closes.
                if(callBack != null) callBack.confirm();
                break;
            default:
                break;
        }
        // Reached for every clicked view, so the dialog closes even when no callback is set.
        dismissAllowingStateLoss();
    }

    public void setCallBack(CallBack callBack){
        this.callBack = callBack;
    }

    public void setContent(String content){
        this.content = content;
        if(textView != null) textView.setText(content);
    }

    /**
     * Only the confirm label is used and the cancel argument has no effect; a null or empty
     * confirm keeps the current label.
     */
    public void setConfirmAndCancel(String confirm,String cancel){
        if(!TextUtils.isEmpty(confirm)){
            this.confirmString = confirm;
        }
    }

    public interface CallBack{
        public void confirm();
    }

    @Override
    public int show(FragmentTransaction transaction, String tag){
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(this, tag).addToBackStack(null);
        // Returns the identifier that commitAllowingStateLoss gives for the back stack entry.
        return transaction.commitAllowingStateLoss();
    }

    @Override
    public void show(FragmentManager manager,String tag){
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(this, tag).addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }
}
