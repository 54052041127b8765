/*
 * Holds one dialog and dismisses it on any broadcast it receives; the intent's action and extras
 * are not read.
 */
package com.renvovel.knarfytrebil.player.community;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Closes a screen's wait dialog when "com.gracepay.action" arrives (the sign-in was lost), so no
 * spinner stays up over a list whose request will not answer.
 */
public class DismissCustomDialogReceiver extends BroadcastReceiver {

    private final Dialog dialog;

    public DismissCustomDialogReceiver(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null or already hidden dialog is left alone, so repeated broadcasts do nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
