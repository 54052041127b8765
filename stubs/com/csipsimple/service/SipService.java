// Stand-in for CSipSimple's SipService (the SIP service, not rebuilt): no SIP server is reached.
// When the app announces a changed account (ACCOUNT_CHANGED) the account counts as registered and
// SHOULD_CALL is broadcast; a call made through the binder is never answered.
package com.csipsimple.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.csipsimple.api.ISipService;

public class SipService extends Service {
    private static final String ACTION_ACCOUNT_CHANGED = "com.csipsimple.service.ACCOUNT_CHANGED";
    private static final String ACTION_SHOULD_CALL = "com.csipsimple.service.SHOULD_CALL";

    private final BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendBroadcast(new Intent(ACTION_SHOULD_CALL).setPackage(getPackageName()));
        }
    };

    private final ISipService.Stub binder = new ISipService.Stub() {
        // The call is dropped here; the real service places it through its SIP stack.
        @Override
        public void makeCallWithOptions(String callee, int accountId, Bundle options) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(ACTION_ACCOUNT_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(accountReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(accountReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(accountReceiver);
        super.onDestroy();
    }
}
