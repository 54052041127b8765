/*
 * Android bound service that owns the PJSUA2 app, one SIP account and the current call, and turns
 * library callbacks into listener calls. onCreate must run before registerAccount or makecall,
 * because it creates the app and the account config those methods rewrite. Registration results
 * arrive in notifyRegState and go to the RegStateListener. Call states arrive in notifyCallState,
 * or right after makecall, and pass through updateCallState to the CallStateListener; that path
 * also stops the waiting tone. Clients obtain the instance through SipServiceBinder and set
 * listeners on it directly.
 */
package org.pjsip.pjsua2.app;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.pjsip.LogUtils;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AccountRegConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.app.api.MyAccount;
import org.pjsip.pjsua2.app.api.MyApp;
import org.pjsip.pjsua2.app.api.MyAppObserver;
import org.pjsip.pjsua2.app.api.MyBuddy;
import org.pjsip.pjsua2.app.api.MyCall;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Acts as the MyAppObserver passed to app.init, so registration and call events from the library
 * land in the notify methods below.
 */
public class SipService extends Service implements MyAppObserver {
    private final String TAG = getClass().getSimpleName();
    /**
     * Currently active call
     */
    public MyCall currentCall = null;
    /**
     * Our SIP library instance.
     */
    public MyApp app = null;

    /**
     * Our SIP account
     */

    public MyAccount account = null;
    /**
     * Account configuration reused and rewritten by every registerAccount call before it is
     * applied with account.modify.
     */
    private AccountConfig accCfg = null;
    /**
     * Last invite state seen by updateCallState; notifyRegState stays silent while it equals
     * CONFIRMED, so registration events are not reported during an answered call.
     */
    private pjsip_inv_state state;
    private MediaPlayer player = null;
    private CallStateListener callStateListener = null;
    private RegStateListener regStateListener=null;
    /**
     * Handle on the pending unregistration loop; it is disposed when a new registration starts or
     * when an unregistration succeeds.
     */
    private Disposable unRegisterAccountDisposable;

    @Override
    public IBinder onBind(Intent intent) {
        return new SipServiceBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops the waiting tone when a client unbinds, so it does not keep playing with no screen
        // attached.
        stopCallingMusic();
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The app is created only once per service instance and initialised with the app's private
        // files directory.
        if (app == null) {
            app = new MyApp();
            app.init(this, getFilesDir().getAbsolutePath());
        }
        // With no accounts yet, creates a placeholder account with id sip:localhost and ICE
        // enabled; otherwise reuses the first existing account and its config.
        if (app.accList.size() == 0) {
            accCfg = new AccountConfig();
            accCfg.setIdUri("sip:localhost");
            accCfg.getNatConfig().setIceEnabled(true);
            accCfg.getVideoConfig().setAutoTransmitOutgoing(true);
            accCfg.getVideoConfig().setAutoShowIncoming(true);
            account = app.addAcc(accCfg);
        } else {
            account = app.accList.get(0);
            accCfg = account.cfg;
        }


    }


    public void registerAccount(String domain, String username, String passward) {

        // Cancels any pending unregistration loop first, so its delayed setRegistration(false)
        // cannot undo the registration started here.
        if (unRegisterAccountDisposable != null && !unRegisterAccountDisposable.isDisposed()) {
            unRegisterAccountDisposable.dispose();
            unRegisterAccountDisposable = null;
        }
        if (this.account != null) {
            try {
                this.account.setRegistration(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        LogUtils.d(TAG, "registerAccount " + username + " " + domain);

        // Username u and domain d give sip:u@d;transport=tcp, and the registrar below becomes
        // sip:d;transport=tcp.
        accCfg.setIdUri("sip:" + username + "@" + domain + ";transport=tcp");

        AccountRegConfig regConfig = accCfg.getRegConfig();

        regConfig.setRegistrarUri("sip:" + domain + ";transport=tcp");

        // Registration timeout of 600 seconds.
        regConfig.setTimeoutSec(600);
        regConfig.setRetryIntervalSec(0);

        AuthCredInfoVector creds = accCfg.getSipConfig().getAuthCreds();

        creds.clear();

        // The realm "*" lets these credentials answer a challenge from any realm; any earlier
        // credentials and proxies are cleared first, so only this user's login remains.
        creds.add(new AuthCredInfo("Digest", "*", username, 0, passward));

        accCfg.getSipConfig().getProxies().clear();

        try {

            // Applying the changed config triggers the new registration, whose result arrives
            // later in notifyRegState.
            this.account.modify(accCfg);

        } catch (Exception ex) {
            ex.printStackTrace();
            if (regStateListener != null) {
                // Reports a local failure as a registration with code 0; String.valueOf turns a
                // null message into the text "null".
                regStateListener.regState(true, 0, false, String.valueOf(ex.getMessage()));
            }
        }

    }


    public void unRegisterAccount() {
        stopCallingMusic();
        unRegisterAccountAgain();
    }

    /**
     * Sends setRegistration(false) twice, at 0 ms and 3000 ms, because interval emits 0 and 1
     * before take(2) completes it. A successful unregistration reported to notifyRegState disposes
     * the loop, so the second attempt is skipped.
     */
    private void unRegisterAccountAgain() {
        Observable.interval(0, 3000, TimeUnit.MILLISECONDS)
                .take(2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stores the handle so registerAccount and notifyRegState can cancel the
                        // loop.
                        unRegisterAccountDisposable = d;
                    }

                    @Override
                    public void onNext(Long value) {

                        if (account != null) {
                            try {
                                // Runs on the main thread because of observeOn; a failure is only
                                // printed, and the next tick tries again.
                                account.setRegistration(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        // Clearing the handle after both ticks lets later checks see that no loop
                        // is pending.
                        unRegisterAccountDisposable = null;
                    }
                });
    }


    public void hungup() {
        LogUtils.d(TAG, " hungup");
        if (MyApp.ep != null) {
            // Hangs up every call on the shared endpoint, not only currentCall, and does nothing
            // while the endpoint is null.
            MyApp.ep.hangupAllCalls();
        }
    }

    /**
     *
     * @param domain 域名
     * @param usercode 呼叫号
     */
    public void makecall(String domain, String usercode) {
        LogUtils.d(TAG, "makecall" + domain + " " + usercode);
        // Usercode c and domain d give sip:c@d;transport=tcp.
        String dst_uri = "sip:" + usercode + "@" + domain + ";transport=tcp";
        // Passes -1 as the call id because the call does not exist yet.
        MyCall call = new MyCall(account, -1);
        CallOpParam prm = new CallOpParam(true);
        try {
            call.makeCall(dst_uri, prm);
        } catch (Exception e) {
            // If dialling throws, the native call object is deleted and currentCall keeps its
            // previous value.
            call.delete();
            return;
        }
        currentCall = call;
        try {
            // Pushes the initial outgoing state, usually CALLING, to the listener without waiting
            // for the first library callback.
            updateCallState(currentCall.getInfo());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void notifyRegState(pjsip_status_code code, String status_text, int expiration) {
        //expiration 0 为注销 非0 为注册

        String action = "";
        if (expiration == 0) {
            action += "Unregistration";
        } else {
            action += "Registration";
        }
        // The 2xx class marks success. For example, code 200 with expiration 0 yields
        // "Unregistration successful", while 401 with expiration 600 gives 401/100 = 4 and yields
        // "Registration failed: " plus the status text.
        if ((code.swigValue() / 100) == 2) {
            action += " successful";
        } else {
            action += " failed: " + status_text;
        }
        if (expiration == 0 && ((code.swigValue() / 100) == 2)) {

            // A successful unregistration ends the retry loop early.
            if (unRegisterAccountDisposable != null && !unRegisterAccountDisposable.isDisposed()) {
                unRegisterAccountDisposable.dispose();
                unRegisterAccountDisposable = null;
            }

        }
        LogUtils.d(TAG, code.swigValue() + " notifyRegState  " + action);
        // The isSuccess flag uses the same 2xx test, and isRegistration is true whenever
        // expiration is nonzero.
        if (regStateListener != null && state!=pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            regStateListener.regState(expiration != 0, code.swigValue(), (code.swigValue() / 100) == 2, status_text);
        }
    }

    @Override
    public void notifyIncomingCall(MyCall call) {

    }

    @Override
    public void notifyCallState(MyCall call) {
        try {
            updateCallState(call.getInfo());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCallStateListener(CallStateListener callStateListener) {
        this.callStateListener = callStateListener;
    }

    public void setRegStateListener(RegStateListener regStateListener) {
        this.regStateListener = regStateListener;
    }

    /**
     * Builds the status text only for the debug log, then records the state and routes it to one
     * listener method.
     */
    private void updateCallState(CallInfo ci) {
        pjsip_role_e role = ci.getRole();
        String status = "";

        // A UAC role means this side placed the call; any other role is treated as incoming.
        if (role == pjsip_role_e.PJSIP_ROLE_UAC) {//呼出

            if (ci.getState().swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
                status = ci.getStateText();
            } else if (ci.getState().swigValue() >= pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
                status = ci.getStateText();
                if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {

                } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    // Adds the last reason to the status text, e.g. "Call disconnected: " followed
                    // by that reason.
                    status = "Call disconnected: " + ci.getLastReason();
                }
            }

        } else {//呼入

            if (ci.getState().swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
                if (role == pjsip_role_e.PJSIP_ROLE_UAS) {
                    status = "Incoming call..";
                }
            } else if (ci.getState().swigValue() >= pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
                status = ci.getStateText();
                if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {

                } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    status = "Call disconnected: " + ci.getLastReason();
                }
            }

        }

        LogUtils.d(TAG, "电话通话状态：" + ci.getState().swigValue() + "-" + ci.getRemoteUri() + "-" + status);

        // Recorded before the listener runs, so notifyRegState sees the newest state.
        state = ci.getState();

        // CALLING and EARLY both mean ringing without an answer, so both map to calling.
        if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CALLING || ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
            if (callStateListener != null)
                callStateListener.calling(ci.getLastStatusCode().swigValue());
        } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
            stopCallingMusic();
            if (callStateListener != null)
                callStateListener.connecting(ci.getLastStatusCode().swigValue());
        } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            stopCallingMusic();
            if (callStateListener != null)
                callStateListener.confirmed(ci.getLastStatusCode().swigValue());
        } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            stopCallingMusic();
            if (callStateListener != null) {
                try {
                    callStateListener.disconnecting(ci.getLastStatusCode().swigValue());
                } catch (IllegalArgumentException e) {
                    // If the last status code has no matching enum constant, the conversion
                    // throws, and 0 is reported instead.
                    callStateListener.disconnecting(0);
                }

            }
        }

    }

    public void playCallingMusic() {
        // A new player is created only when none exists or the current one is not playing, so
        // repeated calls do not stack tones.
        if (player == null || !player.isPlaying()) {
            final AssetFileDescriptor descriptor = getResources().openRawResourceFd(R.raw.waiting);
            //创建音频对象
            player = new MediaPlayer();
            // Plays the raw waiting resource in a loop on the voice-call stream.
            player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            player.setLooping(true);
            try {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                player.prepare();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            //播放等待音乐
            player.start();
        }
    }

    public void stopCallingMusic() {
        LogUtils.d(TAG, "------>>>>>>>stopCallingMusic");
        // Releases only a playing player; a player that is not playing stays assigned.
        if (player != null && player.isPlaying()) {
            //播放停止
            player.stop();
            //腾出音频资源
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.d(TAG, "onDestroy");
        //PJSIP注销
        app.deinit();
    }

    @Override
    public void notifyBuddyState(MyBuddy buddy) {

    }

    @Override
    public void notifyCallMediaState(MyCall call) {

    }

    @Override
    public void notifyChangeNetwork() {

    }

    /**
     * Binder for {@link SipService}.
     */
    public class SipServiceBinder extends Binder {
        /**
         * Returns the running service itself, so bound clients call its public methods and fields
         * directly.
         */
        public SipService getService() {
            return SipService.this;
        }

    }
}
