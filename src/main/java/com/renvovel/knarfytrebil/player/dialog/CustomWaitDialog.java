/*
 * A plain Dialog that shows a frame animation while the app waits. A touch outside does not close
 * it, but the back key does. show and dismiss only act when the context is an activity that is
 * neither finishing nor destroyed. show starts the animation and dismiss stops it.
 */
package com.renvovel.knarfytrebil.player.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.renvovel.knarfytrebil.player.R;

public class CustomWaitDialog extends Dialog{

    private Context context;
    private AnimationDrawable animationDrawable;
    private ImageView imageView;

    public CustomWaitDialog(Context context) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        View view = View.inflate(context,R.layout.dialog_progress_layout,null);
        this.imageView = view.findViewById(R.id.image_view2);
        // The cast requires the image view's drawable to be an AnimationDrawable; any other
        // drawable throws ClassCastException here.
        this.animationDrawable = (AnimationDrawable)imageView.getDrawable();
        setContentView(view);
    }

    @Override
    public void show() {
        if(!isDestroy(this.context)){
            super.show();
            this.animationDrawable.start();
        }
    }

    @Override
    public void dismiss() {
        // When the activity is finishing or destroyed, dismiss is skipped and the animation is not
        // stopped.
        if(!isDestroy(this.context)){
            super.dismiss();
            this.animationDrawable.stop();
        }
    }

    private boolean isDestroy(Context mContext) {
        Activity activity = null;
        if (mContext instanceof Activity) {
            activity = (Activity) mContext;
        }
        // A context that is not an Activity, such as the application context, counts as destroyed,
        // so show never displays the dialog for it.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
