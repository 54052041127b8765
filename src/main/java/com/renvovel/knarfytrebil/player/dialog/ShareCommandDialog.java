/*
 * Shows a dialog that copies a share command, built from a title and a course id, to the system
 * clipboard. setShareMessage must be called before show. A dialog without a course id closes
 * itself during view creation. The dialog cannot be cancelled by back or outside touch, so it
 * closes only through its copy or close buttons.
 */
package com.renvovel.knarfytrebil.player.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

public class ShareCommandDialog extends DialogFragment implements View.OnClickListener{

    private String title;
    private String courseId;

    public ShareCommandDialog(){

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Rebuilt by the system (the device turned) without its class: nothing to copy, so it closes.
        if (courseId == null) {
            // Returning null after dismissing gives the fragment no view, so nothing is drawn
            // while it is removed.
            dismissAllowingStateLoss();
            return null;
        }
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View view = inflater.inflate(R.layout.layout_command_pop,null);
        view.findViewById(R.id.close).setOnClickListener(this);
        view.findViewById(R.id.copy_command).setOnClickListener(this);
        // With cancelable off, only the close and copy buttons can end the dialog.
        this.setCancelable(false);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.copy_command:
                ClipboardManager clipboardManager = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // The format string from resources receives the title first and the course id
                // second.
                String command = String.format(getString(R.string.shrare_command), this.title, this.courseId);
                ClipData mClipData = ClipData.newPlainText(getString(R.string.shrare_command_label), command);
                clipboardManager.setPrimaryClip(mClipData);
                // Confirms the copy to the user before the dialog closes.
                ViewUtils.showMiddleToast(getString(R.string.command_toast));
                break;
            case R.id.close:
                break;
            default:
                // Clicks from any other view return without dismissing.
                return;
        }
        this.dismiss();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Guards only against showing this same instance twice; unlike ModifyHeaderImageDialog, it
        // does not look up existing fragments by tag.
        if(!isAdded()){
            super.show(manager, tag);
        }
    }

    /**
     * These fields are not saved in the fragment's state, which is why onCreateView checks
     * courseId for null.
     */
    public void setShareMessage(String title, String courseId){
        this.title = title;
        this.courseId = courseId;
    }
}
