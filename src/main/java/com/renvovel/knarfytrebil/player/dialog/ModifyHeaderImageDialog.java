/*
 * Offers a bottom-anchored choice between picking a header image locally, taking one with the
 * camera, or cancelling. The first two report through the optional CallBack. Every button closes
 * the dialog after its action. The overridden show refuses to add a second copy.
 */
package com.renvovel.knarfytrebil.player.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

public class ModifyHeaderImageDialog extends DialogFragment implements View.OnClickListener{

    private Button local;
    private Button camera;
    private Button cancel;
    private CallBack callBack;

    public ModifyHeaderImageDialog(){
        this.local = null;
        this.camera = null;
        this.cancel = null;
        this.callBack = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View view = inflater.inflate(R.layout.dialog_modify_headerimage,null);
        this.local = view.findViewById(R.id.local);
        this.camera = view.findViewById(R.id.camera);
        this.cancel = view.findViewById(R.id.cancel);
        this.local.setOnClickListener(this);
        this.camera.setOnClickListener(this);
        this.cancel.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Width is 90% of the screen width, so a 720 px wide screen gives 648 px. Bottom gravity
        // pins the window to the screen's lower edge.
        params.width = (int)(ViewUtils.getScreenWidth()*0.9f);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        getDialog().getWindow().setAttributes(params);
        super.onResume();
    }

    public void setCallBack(CallBack callBack){
        this.callBack = callBack;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.local:
                // A dialog restored after recreation has no callback; the local and camera buttons
                // then only close it.
                if (callBack != null) callBack.onLocal();
                break;
            case R.id.camera:
                if (callBack != null) callBack.onCamera();
                break;
            case R.id.cancel:
                //do nothing
                break;
        }
        // Reached for all three buttons, so cancel only closes the dialog.
        this.dismiss();
    }

    public interface CallBack{
        void onLocal();
        void onCamera();
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        // Skips showing when this instance is already added or the manager already holds a
        // fragment under the same tag, which keeps repeated calls from stacking dialogs.
        if(!isAdded() && manager.findFragmentByTag(tag) == null){
            super.show(manager, tag);
        }
    }
}
