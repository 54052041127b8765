/*
 * Runs the screen for one outgoing VoIP consultation call. It gets SIP account details either
 * straight from the launching intent or, when a counselorId is given, by asking the bound message
 * service to match that counselor. registerAccount is called from both service-connection paths
 * but does nothing until the server address is known and the SIP service is bound. SIP
 * registration and call-state callbacks go to handleMessage on the main thread, which reports each
 * stage through the message service, starts or cancels the timers, and after a hang-up fetches the
 * bill to open a payment or comment screen. Timeouts, network loss and a second phone call also
 * end the screen, and releseResource tears down audio, timers, bindings and receivers, skipping
 * any part already released.
 */
package com.renvovel.knarfytrebil.player.consultation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.dialog.CommonRemindDialog;
import com.renvovel.knarfytrebil.player.login.LoginActivity;
import com.renvovel.knarfytrebil.player.module.CallInfoModule;
import com.renvovel.knarfytrebil.player.util.AppUtils;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.LogUtils;
import com.renvovel.knarfytrebil.player.util.NetWorkUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;
import com.renvovel.knarfytrebil.player.util.permission.RxPermissions;
import com.renvovel.knarfytrebil.player.view.DynamicWaveSurfaceView;
import com.renvovel.knarfytrebil.player.websocket.MatchCallListner;
import com.renvovel.knarfytrebil.player.websocket.MessageService;
import com.renvovel.knarfytrebil.player.websocket.module.AssignAudioCallInfo;
import com.renvovel.knarfytrebil.player.websocket.module.AudioRandMessage;
import com.renvovel.knarfytrebil.player.websocket.module.NotifyBillInfo;
import com.renvovel.knarfytrebil.player.websocket.module.NotifyBillMessage;
import com.renvovel.knarfytrebil.player.websocket.module.ReportCallInfo;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.app.CallStateListener;
import org.pjsip.pjsua2.app.SipService;

/**
 * Implements its own Handler.Callback, so call-state messages posted to handler are handled by
 * handleMessage below.
 */
public class CallingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, Handler.Callback {
    /**
     * Message codes for handler, which carries SIP call-state callbacks; DISNET comes from the
     * network watcher. CONFIRMED is also reused as the "dots" message for myHandler.
     */
    private final int CALLING = 1;
    private final int CONNECTING = 2;
    private final int CONFIRMED = 3;
    private final int DISCONNECTING = 4;
    private final int DISNET = 6;

    /**
     * Status codes sent to the server through reportStatus. They share numbers with the message
     * codes above but are a separate set.
     */
    private final int VOIP_GET_NUM = 1;//voip获取号码
    private final int VOIP_REGISTER_FAILURE = 2;//voip注册失败
    private final int VOIP_REGISTER_SUCEESS = 3;//voip注册成功
    private final int VOIP_CALLING = 4;//正在呼叫
    private final int VOIP_CONNECT_SUCEESS = 5;//接通成功
    private final int VOIP_HUNG_UP = 6;//挂断电话


    /**
     * Read from the application map in onCreate; when true, the end of the call goes to
     * LoginActivity rather than the billing screens.
     */
    private boolean onekeyCall;

    private String voipnumber;//voip 得到的号码
    private String voip_pass;//voip 得到的密码
    private String voip_add;//voip服务器地址
    private String counselor;//被叫号码
    private String consultantname;//咨询师的名字
    private String headImage;//咨询师的头像地址
    private String orderId;//订单id，可能来自于启动参数，可能来自于消息服务
    private String counselorId;

    private MessageService messageService;
    private SipService sipService;

    private TimerTask waitConsultReceiveTimerTask;//等待咨询师接听定时器
    private TimerTask finishTimerTask;
    private TimerTask calendarTimerTask;
    /**
     * Becomes true when the counselor answers (CONFIRMED) and is never reset here. While true, the
     * cancel button hangs up the SIP call instead of quitting, and the registration listener does
     * not place another call.
     */
    private boolean isCalling;

    /**
     * Set when DISNET ends the call, cleared on CONFIRMED; while set, DISCONNECTING skips its
     * reporting and billing.
     */
    private boolean isNetWorkError;
    private NetBroadcastReceiver receiver;//网络变化监听

    private ImageView headerLarge = null;
    private ImageButton cancel = null;
    private TextView consultantName = null;
    private TextView hangup;
    private TextView timeRun;//表示通话时长
    private CheckBox speaker = null;
    private CheckBox mute = null;
    private DynamicWaveSurfaceView dynamicWave;

    /**
     * Holds the billed duration in GMT so its hour, minute and second fields can be passed to
     * RandomPayActivity.
     */
    private Calendar serverTime = null;

    private AudioManager audioManager;


    private Disposable notAnswerCall;//用户一直没有接听，超时
    private Disposable timeoutDisposable;// 拨打电话超时

    /**
     * Base time for the duration field of every reportStatus; reset when the message service
     * connects and again when a match arrives.
     */
    private long acceptedOrderTimestamp;

    /**
     * Elapsed-time counter for the running call, built fresh in consultReceiveSuccess and advanced
     * one second per tick by calendarTimerTask.
     */
    private Calendar calendar = null;

    /**
     * Shared by the ringing timeout, the call-timer ticks and the hang-up dots. releseResource
     * cancels it and sets it to null, and only waitConsultReceive creates a new one.
     */
    private Timer timer = new Timer();

    private SimpleDateFormat format = new SimpleDateFormat("mm:ss");//通话计时时间格式

    /**
     * Updates the UI on the main thread. Messages with what CONFIRMED animate the hang-up text;
     * all others (the what-0 ticks from calendarTimerTask) redraw the elapsed time.
     */
    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler() { //更新计时，以及点点点的文字

        private String points[] = new String[] {".", "..", "..."};

        private int countPoint = 0;

        public void handleMessage(Message msg) {

            // Each 500 ms dots message cycles the suffix through countPoint % 3: 0 → ".", 1 →
            // "..", 2 → "...", then back to ".".
            if (msg.what == CONFIRMED) {//点点点
                hangup.setText("正在挂断" + points[countPoint++%3]);
            } else {
                // HOUR is the 12-hour field, so after 3600 ticks it reads 1 and the pattern widens
                // from mm:ss to HH:mm:ss for the rest of the call.
                if (calendar.get(Calendar.HOUR) != 0) {
                    format.applyPattern("HH:mm:ss");
                }
                timeRun.setText(format.format(calendar.getTime()));
            }
        }
    };

    /**
     * Created during activity construction, so it uses the main looper; SIP callbacks from other
     * threads reach handleMessage through it.
     */
    private Handler handler = new Handler(this);

    /**
     * Notice shown when the network drops or the counselor side ends with a 5xx code; its confirm
     * button quits the screen.
     */
    private CommonRemindDialog mCommonRemindDialog = new CommonRemindDialog();

    /**
     * Only created when READ_PHONE_STATE is granted, which is why onDestroy checks it for null
     * before unregistering.
     */
    BroadcastReceiver phoneStateBroadCastReceiver;

    private Gson gson = new Gson();

    /**
     * Binds SipService; on connect, bindServiceSucceess registers the account (if the address is
     * already known) and installs the SIP listeners.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            SipService.SipServiceBinder binder = (SipService.SipServiceBinder) iBinder;
            sipService = binder.getService();
            bindServiceSucceess();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    /**
     * Binds MessageService. Without a counselorId extra the SIP details come from the intent; with
     * one, the counselor is matched over the socket and the details arrive in an "audio/match"
     * message.
     */
    private ServiceConnection messageServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MessageService.MessageController controller = (MessageService.MessageController) service;
            messageService = controller.getService();
            acceptedOrderTimestamp = System.currentTimeMillis();
            counselorId = getIntent().getStringExtra("counselorId");
            // Direct path. If SIP is not bound yet, registerAccount skips here, and
            // bindServiceSucceess registers later.
            if(TextUtils.isEmpty(counselorId)) {
                orderId = getIntent().getStringExtra("orderId");
                voip_add = getIntent().getStringExtra("voip_add");
                voipnumber = getIntent().getStringExtra("voipnumber");
                voip_pass = getIntent().getStringExtra("voip_pass");
                counselor = getIntent().getStringExtra("counselor");

                LogUtils.d(TAG, "messageServiceConnection 注册电话");

                registerAccount();
                reportStatus(VOIP_GET_NUM, 0, "voip账号已分配");
            } else {
                // Matching must reach "audio/match" within 60 s or the screen quits; that handler
                // disposes this timer.
                timeoutDisposable = Observable.timer(60, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                quitActivity(null);
                            }
                        });
                // Socket replies from the match flow. Events other than the two below are ignored,
                // and replies that are not valid JSON are only logged.
                messageService.setAssignAudioCallListner(new MatchCallListner() {
                    @Override
                    public void onResponse(String message) {
                        try {
                            JSONObject jsonObject = new JSONObject(message);
                            switch (jsonObject.getString("event")) {
                                case "audio/call":
                                    AudioRandMessage audioRandMessage = gson.fromJson(message, AudioRandMessage.class);
                                    // On success only the order id is stored, so reportStatus can
                                    // start sending; a failure quits with the server message, or
                                    // with no toast if none is given.
                                    if(audioRandMessage.isSuccess()) {
                                        orderId = audioRandMessage.getData().getOrder().getOrderId();
                                    } else {
                                        quitActivity(audioRandMessage.getError() != null ? audioRandMessage.getError().getMessage() : null);
                                    }
                                    break;
                                case "audio/match":
                                    if(timeoutDisposable != null) { //取消超时
                                        timeoutDisposable.dispose();
                                    }
                                    reportStatus(VOIP_GET_NUM, 0, "voip账号已分配");

                                    NotifyBillMessage notifyBillMessage = gson.fromJson(message, NotifyBillMessage.class);
                                    if(notifyBillMessage.isSuccess()) {
                                        // The call duration sent in later reports is counted from
                                        // this match, not from the service connection.
                                        acceptedOrderTimestamp = System.currentTimeMillis();
                                        NotifyBillInfo.Voip voip = notifyBillMessage.getData().getVoip();
                                        orderId = notifyBillMessage.getData().getOrder().getOrderId();
                                        voip_add = voip.getServer();
                                        voipnumber = voip.getAccount();
                                        voip_pass = voip.getPassword();
                                        counselor = voip.getCalled();

                                        // If SIP is already bound this registers at once;
                                        // otherwise bindServiceSucceess registers once SIP binds.
                                        registerAccount();
                                    } else if(notifyBillMessage.getError() != null) {
                                        quitActivity(notifyBillMessage.getError().getMessage());
                                    } else {
                                        quitActivity(null);
                                    }

                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                final AssignAudioCallInfo assignAudioCallInfo = new AssignAudioCallInfo();
                // parseInt throws NumberFormatException if the extra is not a decimal integer,
                // which would abort this callback before any retry is scheduled.
                assignAudioCallInfo.setCounselorId(Integer.parseInt(counselorId));
                // Retries assignAudioCall every 3 seconds, at most 5 times (at 3, 6, 9, 12 and 15
                // s), and stops at the first call that returns true, or once the screen is closing
                // (the call was cancelled). If all five fail, only the 60 second timeout above
                // ends the screen.
                Observable.interval(3, TimeUnit.SECONDS)
                        .take(5)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Long>() {
                            Disposable disposable;
                            @Override
                            public void onSubscribe(Disposable d) {
                                this.disposable = d;
                            }

                            @Override
                            public void onNext(Long value) {
                                // isFinishing() covers the case where the user cancelled while
                                // retries were still pending.
                                if(isFinishing() || messageService.assignAudioCall(assignAudioCallInfo)) {
                                    if(disposable != null && !disposable.isDisposed()) {
                                        disposable.dispose();
                                    }
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                if(disposable != null && !disposable.isDisposed()) {
                                    disposable.dispose();
                                }
                            }

                            @Override
                            public void onComplete() {

                            }
                        });


            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        clearWindowBackground();
        super.onCreate(savedInstanceState);
        // Started as well as bound, so SipService keeps running after releseResource unbinds it.
        startService(new Intent(this, SipService.class)); //电话服务
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = new Intent(this, MessageService.class);
        bindService(intent, messageServiceConnection, BIND_AUTO_CREATE);

        intent = new Intent(this, SipService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);

        setContentView(R.layout.activity_calling);

        cancel = (ImageButton) findViewById(R.id.cancel);
        headerLarge = (ImageView) findViewById(R.id.headerLarge);
        consultantName = (TextView) findViewById(R.id.consultantName);
        hangup = (TextView)findViewById(R.id.hangup);
        timeRun = (TextView)findViewById(R.id.timeRun);
        speaker = (CheckBox) findViewById(R.id.speaker);
        dynamicWave = (DynamicWaveSurfaceView) findViewById(R.id.dynamicWave);
        mute = (CheckBox) findViewById(R.id.mute);

        cancel.setOnClickListener(this);
        speaker.setOnCheckedChangeListener(this);
        mute.setOnCheckedChangeListener(this);

        // Expects the application map to hold "consultantname" and "headerImage"; toString() on a
        // missing entry throws a NullPointerException and onCreate fails.
        Map<String, Object> objectMap = PlayApplication.getMyApplication().getMap();

        if (objectMap.containsKey("onekeyCall")) {
            onekeyCall = (boolean) objectMap.get("onekeyCall");
        }

        //判断网络状态，如果不是WIFI连接，在挂断后面字提示一条消息
        if(!AppUtils.isWifiOn()) {
            hangup.setText("您现在处于3g/4g网，继续使用会产生费用");
        }
        consultantname = objectMap.get("consultantname").toString();
        headImage = objectMap.get("headerImage").toString();
        // 设置头像
        ImageLoaderUtil.getInstance().loadCircleImage(headImage, headerLarge, R.mipmap.common_default_avatar);
        consultantName.setText("咨询师:  " + consultantname);

        // Call audio mode is set up front, and the speaker and mute checkboxes apply their initial
        // states.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        audioManager.setSpeakerphoneOn(speaker.isChecked());
        audioManager.setMicrophoneMute(mute.isChecked());

        //网络广播接收者
        if (receiver == null) {
            receiver = new NetBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(receiver, filter);
        }

        // Not cancelable, so the user can only leave by confirming, which quits.
        mCommonRemindDialog.setCancelable(false);
        mCommonRemindDialog.setCallBack(new CommonRemindDialog.CallBack() {
            @Override
            public void confirm() {
                quitActivity(null);
            }
        });

        registerPhoneStateListener();
    }

    @Override
    public void onClick(View v) {
        int id  = v.getId();
        switch (id) {
            case R.id.cancel:
                // Before the counselor answers there is no SIP call to hang up, so the screen
                // reports "未接通挂断" and closes at once. After answering, hungup() leads to a
                // DISCONNECTING callback, which runs the billing flow.
                if (sipService != null) {
                    sipService.stopCallingMusic();
                    if(isCalling) {
                        sipService.hungup();
                    } else {
                        reportStatus(VOIP_HUNG_UP, 0, "未接通挂断");
                        quitActivity(null);
                    }

                } else {
                    reportStatus(VOIP_HUNG_UP, 0, "未接通挂断");
                    quitActivity(null);
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        int id = compoundButton.getId();
        switch (id) {
            case R.id.mute:
                audioManager.setMicrophoneMute(b);
                break;
            case R.id.speaker:
                audioManager.setSpeakerphoneOn(b);
                break;
        }
    }

    /**
     * The listener is cleared first so socket messages no longer reach this screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(messageService != null) {
            messageService.setAssignAudioCallListner(null);
        }
        if(phoneStateBroadCastReceiver != null) {
            unregisterReceiver(phoneStateBroadCastReceiver);
        }
        releseResource();
        if(notAnswerCall != null && !notAnswerCall.isDisposed()) {
            notAnswerCall.dispose();
        }
        if(timeoutDisposable != null && !timeoutDisposable.isDisposed()) {
            timeoutDisposable.dispose();
        }
    }

    //电话服务绑定后处理
    private void bindServiceSucceess() {
        // Covers the case where the message service connected first and the address is already
        // known; otherwise this call does nothing.
        registerAccount();

        // counselorId is only set once the message service has connected, so calling music starts
        // here only when that connection arrived first on the match path.
        if (!TextUtils.isEmpty(counselorId)) {
            sipService.playCallingMusic();
        }

        // Places the call only when registration is active and Wi-Fi is reported available. Any
        // other state, except the "Network is unreachable" info, reports a failure and quits. The
        // unreachable case is left to the network watcher.
        sipService.setRegStateListener((isActive, code, wifiAvailable, info) -> {
            if (isActive && wifiAvailable) {
                if (!isCalling) { //发起通话
                    reportStatus(VOIP_CALLING, code, info);
                    sipService.makecall(voip_add, counselor);
                }
            } else {
                if(!"Network is unreachable".equals(info)) {
                    reportStatus(VOIP_REGISTER_FAILURE, code, info);
                    quitActivity(null);
                }
            }
        });

        // Each callback posts the state code as arg1 to handler, so handleMessage runs on the main
        // thread.
        sipService.setCallStateListener(new CallStateListener() {
            @Override
            public void calling(int Code) {
                Message message = Message.obtain(handler, CALLING, null);
                message.arg1 = Code;
                message.sendToTarget();
            }

            @Override
            public void connecting(int code) {
                Message message = Message.obtain(handler, CONNECTING, null);
                message.arg1 = code;
                message.sendToTarget();
            }

            @Override
            public void confirmed(int code) {
                Message message = Message.obtain(handler, CONFIRMED, null);
                message.arg1 = code;
                message.sendToTarget();
            }

            @Override
            public void disconnecting(int code) {
                Message message = Message.obtain(handler, DISCONNECTING, null);
                message.arg1 = code;
                message.sendToTarget();
            }

            @Override
            public void abnormalStateCode(int statusCode, int lastStatusCode) {
            }
        });
}

    /**
     *  等待咨询师接电话
     */
    private void waitConsultReceive() {
        LogUtils.d(TAG, "waitConsultReceive  等待咨询师接电话");
        if (waitConsultReceiveTimerTask != null) {
            waitConsultReceiveTimerTask.cancel();
        }
        // Any earlier ringing timeout is replaced, so repeated CALLING callbacks keep one 60 s
        // deadline, counted from the latest one.
        waitConsultReceiveTimerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(()->{
                    ViewUtils.showMiddleToast("当前没有咨询师接听");
                    // Goes through the cancel button's handler, so this timeout reports and quits
                    // the same way a user cancel does.
                    cancel.performClick();
                });

            }
        };
        // Recreated only when releseResource has already nulled the timer.
        if (timer == null)
            timer = new Timer();
        timer.schedule(waitConsultReceiveTimerTask, 60000);
    }

    /**
     * 咨询师接听电话，开始计时
     */
    private void consultReceiveSuccess() {
        isCalling = true;
        // Publishes the in-call flag to the application map; disconnecting() and releseResource
        // set it back to false.
        PlayApplication.getMyApplication().getMap().put("isCalling", isCalling);
        if (waitConsultReceiveTimerTask != null) {
            waitConsultReceiveTimerTask.cancel();
        }
        if(notAnswerCall != null && !notAnswerCall.isDisposed()) {
            notAnswerCall.dispose();
        }
        // set(0,0,0,0,0,0) zeroes the time of day, so the display starts at 00:00. A repeat
        // CONFIRMED resets the count, and the existing tick task keeps running on the new
        // calendar.
        calendar = Calendar.getInstance();
        format = new SimpleDateFormat("mm:ss");
        calendar.set(0,0,0,0,0,0);
        mute.setEnabled(true);
        // The tick task is created once per screen; later confirmations reuse it instead of
        // scheduling a second ticker.
        if (calendarTimerTask == null) {
            calendarTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Calendar is lenient, so second 60 carries into the minutes: after 75 ticks
                    // the display reads 01:15.
                    calendar.set(Calendar.SECOND, calendar.get(Calendar.SECOND)+1);
                    Message message = myHandler.obtainMessage();
                    myHandler.sendMessage(message);
                }
            };
            timer.schedule(calendarTimerTask, 1000, 1000);
        }
    }

    /**
     * 解绑VOIP
     */
    public void unregisterVOIP() {
        // Listeners are removed before unregistering, so the account teardown does not re-enter
        // the regState or callState handlers.
        if (sipService != null) {
            sipService.setCallStateListener(null);
            sipService.setRegStateListener(null);
            sipService.unRegisterAccount();
        }

        // On the match path the server is also told the call was cancelled.
        if(messageService != null && !TextUtils.isEmpty(counselorId)) {
            messageService.cancelCall(Integer.parseInt(counselorId));
        }

        sipService = null;
    }

    /**
     *  获取通话详情
     */
    public void callFinish() {
        // Asks the server for the finished call's bill by orderId, then opens a payment or comment
        // screen. complete() quits this screen whatever the result.
        Map<String, String> map = new HashMap<>();
        map.put("orderId", orderId);
        HttpUtil.http("https://t-api.consult.example/client2/v2/counseling/get-callinfo?access-token="+ FileUtils.getToken(), map, new ResHandler<CallInfoModule>() {
            @Override
            public void success(CallInfoModule callInfoModule) {
                if (callInfoModule.getCode() == 0) {
                    float money = callInfoModule.getData().getTotal();//需要支付的金额
                    // A non-zero total opens a payment screen chosen by type: "0" is billed by
                    // time (CallingPayActivity), "1" is a fixed price (RandomPayActivity). Any
                    // other type opens nothing.
                    if (money != 0) { //真正支付
                        //从服务器返回的时长
                        serverTime = Calendar.getInstance();
                        serverTime.setTimeZone(TimeZone.getTimeZone("GMT"));
                        String duration = callInfoModule.getData().getDuration();
                        // The duration is in seconds. For "125", Date(125000) read in GMT gives
                        // hour 0, minute 2, second 5.
                        serverTime.setTime(new Date(Integer.parseInt(duration) * 1000));
                        String price = callInfoModule.getData().getPrice();//咨询每分钟的价格
                        float userMoney = callInfoModule.getData().getUser_money();//账户余额
                        float pri = Float.parseFloat(price);
                        if ("0".equals(callInfoModule.getData().getType())) {//按时付费
                            Intent intent = new Intent(CallingActivity.this, CallingPayActivity.class);
                            intent.putExtra("money", callInfoModule.getData().getTotal());
                            intent.putExtra("headerImage", headImage);
                            intent.putExtra("consultantname", consultantname);
                            intent.putExtra("orderId", callInfoModule.getData().getOrder_sn());
                            intent.putExtra("amountPaid", callInfoModule.getData().getAmount_paid());
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                            // The same seconds are formatted in GMT, so "125" becomes "00:02:05".
                            intent.putExtra("time", simpleDateFormat.format(new Date(Long.parseLong(callInfoModule.getData().getDuration())*1000)));
                            intent.putExtra("price", pri);
                            intent.putExtra("userMoney", callInfoModule.getData().getUser_money());
                            intent.putExtra("is_comment", "0");
                            startActivity(intent);
                        } else if ("1".equals(callInfoModule.getData().getType())){//一口价
                            Intent intent = new Intent(CallingActivity.this, RandomPayActivity.class);
                            intent.putExtra("consultantname", PlayApplication.getMyApplication().getMap().get("consultantname").toString());
                            intent.putExtra("price", pri);
                            intent.putExtra("headerImage", PlayApplication.getMyApplication().getMap().get("headerImage").toString());
                            intent.putExtra("money", money);
                            intent.putExtra("hour", serverTime.get(Calendar.HOUR));
                            intent.putExtra("minute", serverTime.get(Calendar.MINUTE));
                            intent.putExtra("second", serverTime.get(Calendar.SECOND));
                            intent.putExtra("orderId", callInfoModule.getData().getOrder_sn());
                            intent.putExtra("userMoney", userMoney);
                            intent.putExtra("total", callInfoModule.getData().getTotal());
                            intent.putExtra("suggested_price", callInfoModule.getData().getSuggested_price());
                            intent.putExtra("is_comment", "0");
                            startActivity(intent);
                        }
                    } else {
                        //need_comment字段为1时，进入本次通话的评价界面
                        if("1".equals(callInfoModule.getData().getNeed_comment())){
                            Intent intent = new Intent(CallingActivity.this,CommentActivity.class);
                            intent.putExtra("order_sn", callInfoModule.getData().getOrder_sn());
                            intent.putExtra("counselor_id", callInfoModule.getData().getCounselor_id());
                            intent.putExtra("avatar",headImage);
                            intent.putExtra("name",consultantname);
                            startActivity(intent);
                        }
                    }
                }  else if (!TextUtils.isEmpty(callInfoModule.getMsg())){
                    ViewUtils.showMiddleToast(callInfoModule.getMsg());
                }
            }

            // Stops the hang-up dots and closes the screen after success or failure.
            @Override
            public void complete() {
                if (finishTimerTask != null)
                    finishTimerTask.cancel();
                quitActivity(null);
            }
        });
    }


    //SIP 回调处理
    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the main thread for both SIP callbacks and DISNET. The return value is false,
        // and nothing else acts on it.
        switch (msg.what) {
            case CALLING: //正在拔打电话
                reportStatus(VOIP_CALLING, msg.arg1, "正在呼叫");
                waitConsultReceive();
                break;
            case CONNECTING:

                break;
            case CONFIRMED:
                // A confirmed call clears any earlier network-error flag so a later hang-up is
                // billed normally.
                isNetWorkError = false;
                reportStatus(VOIP_CONNECT_SUCEESS, msg.arg1, "咨询师成功接起电话");
                consultReceiveSuccess();
                break;
            case DISCONNECTING:
                if(!isNetWorkError) {
                    reportStatus(VOIP_HUNG_UP, msg.arg1, "断开连接");
                    // Integer division groups codes by hundreds, for example 503 / 100 = 5. 5xx
                    // ends with the notice dialog instead of the billing path in disconnecting().
                    if(msg.arg1 / 100 == 5) {
                        if(NetWorkUtil.isNetworkAvailable(this)) {
                            mCommonRemindDialog.setContent("当前咨询师已下线");
                        } else {
                            mCommonRemindDialog.setContent("您的网络连接已中断");
                        }
                        mCommonRemindDialog.show(getSupportFragmentManager(), null);
                        if (sipService != null) {
                            sipService.hungup();
                        }
                        releseResource();
                    } else {
                        // Any other disconnect code goes through the normal end-of-call flow.
                        disconnecting();
                    }

                }
                break;
            case DISNET:
                // Every connectivity change while offline sends one: only the first ends the call
                // and shows the notice, none follows the notice of a 5xx end, and none is shown
                // once the screen has gone.
                if (isNetWorkError || isDestroyed() || mCommonRemindDialog.isAdded()) {
                    break;
                }
                isNetWorkError = true;
                if (sipService != null) {
                    sipService.hungup();
                }
                releseResource();
                mCommonRemindDialog.setContent("您的网络连接已中断");
                mCommonRemindDialog.show(getSupportFragmentManager(), null);
                break;
        }
        return false;
    }
    //开始断开连接处理
    private void disconnecting() {
        if (calendarTimerTask != null)
            calendarTimerTask.cancel();
        // Shows the animated "正在挂断" text every 500 ms until callFinish completes and cancels it.
        finishTimerTask = new TimerTask() {
            @Override
            public void run() {
                myHandler.sendEmptyMessage(CONFIRMED);
            }
        };

        dynamicWave.stopWave();

        if("正在呼叫".equals(timeRun.getText())) {
            timeRun.setVisibility(View.INVISIBLE);
        }
        // Uses the shared timer, which only releseResource cancels.
        timer.schedule(finishTimerTask, 0, 500);
        PlayApplication.getMyApplication().getMap().put("isCalling", false);
        // One-key calls skip billing and return to login, with the flag passed on.
        if (onekeyCall) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("onekeyCall", true);
            startActivity(intent);
            finish();
        } else {
            // The 2 s delay runs before the bill is fetched. With no network, no bill is fetched
            // and the screen just closes.
            if (NetWorkUtil.isNetworkAvailable(this))
                Observable.timer(2, TimeUnit.SECONDS).subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        callFinish();
                    }
                });
            else
                finish();
        }
    }
    /**
     * 网络变化的时候处理断开连接问题
     */
    private void notifyChangeNetwork() {
        // Each connectivity broadcast while offline starts its own 9 s check, so brief drops that
        // recover within 9 s do not end the call. Duplicate DISNET messages are filtered in
        // handleMessage.
        if (!NetWorkUtil.isNetworkAvailable(this)) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        sleep(9000);
                        if (!NetWorkUtil.isNetworkAvailable(CallingActivity.this)) {
                            Message message = handler.obtainMessage();
                            message.what = DISNET;
                            handler.sendMessage(message);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * Registered in onCreate for connectivity changes and unregistered in releseResource.
     */
    private class NetBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            notifyChangeNetwork();
        }
    }


    /**
     * Back is swallowed, so the call can only be left through the cancel button, a timeout or a
     * dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    //释放资源
    private void releseResource() {
        // The call is over, so the next call tap places a new call instead of reopening this one.
        PlayApplication.getMyApplication().getMap().put("isCalling", false);
        // The mode passes through MODE_IN_CALL before ending on MODE_NORMAL.
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        // Clearing onekeyCall means the next call screen starts with the flag unset unless it is
        // set again.
        Map<String, Object> objectMap = PlayApplication.getMyApplication().getMap();
        if (objectMap.containsKey("onekeyCall")) {
            objectMap.remove("onekeyCall");
        }

        // The timer is nulled so a repeat release skips it.
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
        if(sipService != null) {
            sipService.hungup();
            sipService.stopCallingMusic();
        }

        dynamicWave.stopWave();
        unregisterVOIP();
        // Connections and receiver are nulled after release. releseResource can run twice (from
        // handleMessage and again from onDestroy), and unbinding or unregistering twice would
        // throw IllegalArgumentException.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
        if(messageServiceConnection != null) {
            unbindService(messageServiceConnection);
            messageServiceConnection = null;
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void registerAccount() {

        // Needs both a non-empty server address and a bound SIP service; otherwise nothing
        // happens.
        if(!TextUtils.isEmpty(voip_add) && sipService != null) {
            sipService.registerAccount(voip_add, voipnumber, voip_pass);
            // Each registration starts a 30 s unanswered timeout that quits the screen.
            // consultReceiveSuccess disposes it when the counselor answers, and onDestroy disposes
            // it on exit.
            notAnswerCall = Observable.timer(30, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            quitActivity(null);
                        }
                    }); //30秒无人接听
        }
    }

    private void reportStatus(int status, int voipStatus, String extension) {
        // Nothing is reported until an order id is known, from the intent or a match reply.
        if(!TextUtils.isEmpty(orderId)) {
            ReportCallInfo info = new ReportCallInfo();
            info.setOrderId(orderId);
            info.setVoipStatus(voipStatus);
            info.setStatus(status);
            info.setExtension(extension);
            // Elapsed whole seconds since acceptedOrderTimestamp; for example, 12,500 ms truncates
            // to 12.
            info.setDuration((int) ((System.currentTimeMillis() - acceptedOrderTimestamp)/1000));
            if(messageService != null) {
                messageService.reportCall(info);
            }
        }
    }

    /**
     * Shared exit for timeouts, failures and dialogs: it stops the calling music, finishes, and
     * toasts the message if one is given.
     */
    private void quitActivity(String msg) {
        if (sipService != null)
            sipService.stopCallingMusic();
        finish();
        if(!TextUtils.isEmpty(msg)) {
            ViewUtils.showMiddleToast(msg);
        }
    }

    /**
     * If the permission is refused, no receiver is created and other phone calls do not end this
     * one.
     */
    private void registerPhoneStateListener() {
        new RxPermissions(this)
                .request(Manifest.permission.READ_PHONE_STATE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        //有权限时监听来电，接起其他电话时挂断当前通话
                        if(aBoolean) {
                            phoneStateBroadCastReceiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    if(!intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                                        TelephonyManager telphonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                                        // OFFHOOK here means another phone call was answered or
                                        // dialled, so this call is cancelled through the cancel
                                        // button's handler.
                                        if(telphonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                                            cancel.performClick();
                                        }
                                    }
                                }
                            };

                            registerReceiver(phoneStateBroadCastReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
                        }
                    }
                });
    }
}
