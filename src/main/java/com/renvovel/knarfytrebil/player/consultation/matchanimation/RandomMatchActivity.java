/*
 * Shows a radar sweep with avatar bubbles that pop up while the app waits for a random match.
 * There are two matching paths. When `type` is 0, the activity binds MessageService. Once
 * connected, it checks the network, arms a 60-second timeout and retries the service's sendBill
 * every three seconds until the request goes out. A websocket "audio/match" event then opens
 * CallingActivity with the VoIP details. For any other `type`, it waits three seconds and posts a
 * random-match request, then opens IMActivity with the first conversation member who is not the
 * current user. A background thread drives the animation through the `han` handler. quitActivity
 * is the shared exit: it stops the retries, the timeout, the pending request and any sent call
 * request.
 */
package com.renvovel.knarfytrebil.player.consultation.matchanimation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.consultation.CallingActivity;
import com.renvovel.knarfytrebil.player.consultation.IMActivity;
import com.renvovel.knarfytrebil.player.module.RandomSmsBean;
import com.renvovel.knarfytrebil.player.module.ViewInfo;
import com.renvovel.knarfytrebil.player.module.newapi.ConsultationInfo;
import com.renvovel.knarfytrebil.player.module.newapi.ConversationInfo;
import com.renvovel.knarfytrebil.player.util.AppUtils;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.LogUtils;
import com.renvovel.knarfytrebil.player.util.NetWorkUtil;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.view.RadarView;
import com.renvovel.knarfytrebil.player.websocket.IMActivityInfo;
import com.renvovel.knarfytrebil.player.websocket.MatchCallListner;
import com.renvovel.knarfytrebil.player.websocket.MessageService;
import com.renvovel.knarfytrebil.player.websocket.module.BaseMessageModule;
import com.renvovel.knarfytrebil.player.websocket.module.NotifyBillInfo;
import com.renvovel.knarfytrebil.player.websocket.module.NotifyBillMessage;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class RandomMatchActivity extends BaseActivity implements View.OnClickListener {

    private View image;
    private View backImage;
    private RadarView radarView;
    /**
     * Redraws the radar and, every 300 ms, asks the handler for a new bubble. It is interrupted in
     * onStop.
     */
    private Thread radarSweepThread;
    private RelativeLayout container;
    /**
     * Index of the container child that will be reused for the next bubble. It wraps back to 0
     * after the last child.
     */
    private int child_index = 0;
    private ObjectAnimator animation1, animation2, animation3;
    private AnimatorSet set;
    /**
     * 0 selects the websocket call path. Any other value selects the HTTP chat-match path.
     */
    private int type;
    /**
     * Set once the first send attempt has run, so quitActivity knows there is a call request to
     * cancel.
     */
    private boolean isSendBill;
    private boolean onekeyCall;

    /**
     * Position and size of each bubble currently animating, used to keep new bubbles from
     * overlapping them.
     */
    private List<ViewInfo> pointFList = new ArrayList<>();
    private MessageServiceConn messageServiceConn;
    private MessageService messageService;
    /**
     * The application-wide map, used to pass call details and the network flag to later screens.
     */
    private Map<String, Object> map;
    private String url = null;
    /**
     * Used for the 3-second delay before the chat match and for the 60-second call timeout.
     * Cancelling it also stops the pending timeout.
     */
    private Timer timer = new Timer();
    private Gson gson = new Gson();
    /**
     * Handle of the 3-second retry stream, disposed once a send succeeds or the user quits.
     */
    Disposable disposable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        clearWindowBackground();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_layout);
        onekeyCall = getIntent().getBooleanExtra("onekeyCall", false);
        type = getIntent().getIntExtra("type", 0);
        map = PlayApplication.getMyApplication().getMap();
        backImage = findViewById(R.id.backImage);
        backImage.setOnClickListener(this);
        container = (RelativeLayout) findViewById(R.id.container);
        radarView = (RadarView) findViewById(R.id.radar);
        radarSweepThread = new Thread(new RadarSweep());
        radarSweepThread.start();
        if (type == 0) {
            messageServiceConn = new MessageServiceConn();
            bindService(new Intent(this, MessageService.class), messageServiceConn, BIND_AUTO_CREATE);
        } else {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getChatInfo();
                }
            }, 3000);
        }
    }


    private void getChatInfo() {
        url = "https://api.example/misc/conversation/rand/match?token=" + FileUtils.getToken();
        // A fresh tag for each request lets quitActivity cancel this exact call.
        tag = UUID.randomUUID().toString();
        OkHttpUtils.post().url(url).tag(tag).build().connTimeOut(7000).writeTimeOut(7000).readTimeOut(7000).execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id, int code) {
                finish();
            }

            @Override
            public void onResponse(String data, int id) {
                // The result is ignored if the user has already left this screen.
                if (!AppUtils.isForeground(RandomMatchActivity.this, RandomMatchActivity.class.getName())) {
                    return;
                }
                if (!TextUtils.isEmpty(data)) {
                    RandomSmsBean mModule = gson.fromJson(data, RandomSmsBean.class);
                    if (mModule.isSuccess()) {
                        dataBean = mModule.getData();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ConsultationInfo chatInfo = null;
                                // Takes the first member whose id differs from the user's own. If
                                // every member is the user, the loop ends on the last member.
                                for (int i = 0; i < dataBean.getMembers().size(); i++) {
                                    chatInfo = dataBean.getMembers().get(i);
                                    if (dataBean.getSelfUserId() != chatInfo.getUserId()) {
                                        break;
                                    }
                                }
                                IMActivityInfo mIMActivityInfo = new IMActivityInfo();
                                Intent mIntent = new Intent(RandomMatchActivity.this, IMActivity.class);
                                Bundle mBundle = new Bundle();
                                mIMActivityInfo.setAvatar(chatInfo.getAvatar());
                                mIMActivityInfo.setName(chatInfo.getName());
                                mIMActivityInfo.setIsOnline(chatInfo.getIsOnline());
                                mIMActivityInfo.setConversationId(dataBean.getConversationId());
                                mIMActivityInfo.setSeqId(dataBean.getSeqId());
                                mIMActivityInfo.setUserId(dataBean.getSelfUserId());
                                // IMActivity receives the peer's name, avatar and online state,
                                // together with this user's conversation, sequence and user ids.
                                mBundle.putSerializable("iMActivityInfo", mIMActivityInfo);
                                mIntent.putExtras(mBundle);
                                startActivity(mIntent);
                                finish();
                            }
                        });
                    } else {
                        finish();
                        // Uses the server's error message when there is one, and a generic
                        // "network busy" text otherwise.
                        ViewUtils.showMiddleToast(mModule.getError() != null ? mModule.getError().getMessage() : "网络繁忙");
                    }

                } else {
                    ViewUtils.showMiddleToast("网络繁忙");
                    finish();
                }
            }
        });
    }

    /**
     * Main-thread handler. Message 0 adds a radar bubble. Message 1 installs the websocket
     * listener and starts the send retries. Both are dropped when the activity is not in the
     * foreground.
     */
    private final Handler han = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!AppUtils.isForeground(RandomMatchActivity.this, RandomMatchActivity.class.getName())) {
                return;
            }
            switch (msg.what) {
                case 0:
                    startAnimation();
                    break;
                case 1:
                    if (messageService != null) {
                        messageService.setMatchCallListner(new MatchCallListner() {
                            @Override
                            public void onResponse(String s) {
                                try {
                                    JSONObject jsonObject = new JSONObject(s);
                                    switch (jsonObject.getString("event")) {
                                        case "audio/match":
                                            // A match has arrived, so the 60-second timeout is no
                                            // longer needed.
                                            if (timer != null) {
                                                timer.cancel();
                                            }
                                            // If the user has already moved away, the match is
                                            // cancelled through quitActivity instead of starting a
                                            // call.
                                            if (!AppUtils.isForeground(RandomMatchActivity.this, RandomMatchActivity.class.getName())) {
                                                quitActivity(null);
                                                return;
                                            }
                                            NotifyBillMessage mNotifyBillMessage = gson.fromJson(s, NotifyBillMessage.class);
                                            if (mNotifyBillMessage.isSuccess()) {
                                                NotifyBillInfo.Voip mVoip = mNotifyBillMessage.getData().getVoip();
                                                NotifyBillInfo.Counselor mCounselor = mNotifyBillMessage.getData().getCounselor();
                                                // These values are kept in the shared map for the
                                                // call screen, which also receives the VoIP server,
                                                // account, password, called id and order id as
                                                // intent extras.
                                                map.put("consultantname", mCounselor.getName());
                                                map.put("headerImage", mCounselor.getAvatar());
                                                map.put("flag", "random");
                                                map.put("voip_pass", mVoip.getPassword());
                                                map.put("onekeyCall",onekeyCall);
                                                callConsult(mVoip.getServer(), mVoip.getAccount(), mVoip.getPassword(), mVoip.getCalled(), mNotifyBillMessage.getData().getOrder().getOrderId());
                                            } else if (mNotifyBillMessage.getError() != null) {
                                                quitActivity(mNotifyBillMessage.getError().getMessage());
                                            } else {
                                                quitActivity("网络繁忙");
                                            }
                                            break;
                                        // Acknowledgement of the random-call request. Only a
                                        // failure is handled, by quitting with its error text.
                                        case "audio/rand":
                                            BaseMessageModule baseMessageModule = gson.fromJson(s, BaseMessageModule.class);
                                            if (!baseMessageModule.isSuccess()) {
                                                quitActivity(baseMessageModule.getError() != null ? baseMessageModule.getError().getMessage() : "网络繁忙");
                                            }
                                            break;
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // The first attempt is at 3 s and up to 10 attempts follow, so the retries
                        // stop by 30 s. Each attempt runs on the main thread, and the first
                        // successful send disposes the stream.
                        Observable.interval(3, TimeUnit.SECONDS).take(10).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                disposable = d;
                            }

                            @Override
                            public void onNext(Long aLong) {
                                // Set before the attempt, so a quit that follows even a failed
                                // send still cancels the call request.
                                isSendBill = true;
                                if (messageService.sendBill()) {
                                    if (disposable != null && !disposable.isDisposed()) {
                                        disposable.dispose();
                                    }
                                }

                                LogUtils.d(TAG, isSendBill + "发送数据--" + aLong);
                            }

                            @Override
                            public void onError(Throwable e) {

                                if (disposable != null && !disposable.isDisposed()) {
                                    disposable.dispose();
                                }
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
                    }

                    break;

            }
        }
    };


    /**
     * Called once the service is bound. On Wi-Fi it stores G34G=false. On 2G it shows a toast and
     * closes. On other mobile networks it stores G34G=true.
     */
    private void sendBill() {
        if (AppUtils.isWifiOn())
            map.put("G34G", false);
        else {
            if (NetWorkUtil.NETWORK_CLASS_2_G == NetWorkUtil.getNetworkClass()) {
                ViewUtils.showMiddleToast("您的网络环境不稳定，无法连接通话");
                finish();
                return;
            } else {
                map.put("G34G", true);
            }

        }


        // The one-key path identifies the device by its Android id, and the normal path uses the
        // user's access token.
        if(onekeyCall){
            url="https://api.example/client2/v2/site/consulting?temp_id="+AppUtils.getAndroidId(this);
        }else {
            url="https://api.example/client2/v2/counseling/consulting?access-token="+ FileUtils.getToken();
        }

        // Gives the match 60 seconds from here. When time runs out, quitActivity runs on the main
        // thread with no message.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        quitActivity(null);

                    }
                });
            }
        }, 60000);
        han.sendEmptyMessage(1);

    }

    private class RadarSweep implements Runnable {
        int running = 1;
        int index = 0;

        @Override
        public void run() {
            // The running flag is needed because Thread.sleep clears the interrupt status when it
            // throws. Without it the loop would keep going after onStop.
            while (!Thread.currentThread().isInterrupted() && running == 1) {
                try {
                    radarView.postInvalidate();
                    Thread.sleep(30);
                    // The 30 ms steps add up, so every tenth pass, about every 300 ms, triggers a
                    // bubble through message 0.
                    index += 30;
                    if (index >= 300) {
                        han.sendEmptyMessage(0);
                        index = 0;
                    }
                } catch (InterruptedException ex) {
                    running = 0;
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        radarSweepThread.interrupt();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (messageServiceConn != null) {
            unbindService(messageServiceConn);
        }
    }

    /**
     * Places the next reused container child at a random point of the radar and animates it. The
     * child is skipped if it would overlap a bubble already showing.
     */
    public void startAnimation() {
        if (child_index >= container.getChildCount()) {
            child_index = 0;
        }
        image = container.getChildAt(child_index);
        child_index++;
        // The radius is 30%, 40% or 50% of the radar width. For example, with a width of 600 px
        // and temp 4 it is 240 px.
        int temp = new Random().nextInt(3) + 3;
        int index = temp * radarView.getWidth() / 10;
        double theta = Math.random() * Math.PI * 2;
        final double sin = Math.sin(theta);
        double cos = Math.cos(theta);
        final ViewInfo viewInfo = new ViewInfo();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) image.getLayoutParams();
        // Each bubble is either 30 dp or 40 dp square.
        lp.height = lp.width = ViewUtils.Dp2Px(30) + new Random().nextInt(2) * ViewUtils.Dp2Px(10);
        // Turns the polar point into a top-left margin around the radar centre. y is subtracted
        // because screen y grows downward. The extra 20 dp offsets the radar inside the container.
        viewInfo.setX((float) (index * cos) + radarView.getWidth() / 2 - lp.width / 2 + ViewUtils.Dp2Px(20));
        viewInfo.setY((float) (radarView.getHeight() / 2) - (float) (index * sin) - lp.width / 2 + ViewUtils.Dp2Px(20));
        viewInfo.setLength(lp.width);
        image.setLayoutParams(lp);
        for (int i = 0, size = pointFList.size(); i < size; i++) {
            if (pointFList.get(i) != null) {
                // Distance between top-left corners. A new bubble is dropped when this is less
                // than half its current width plus half the other bubble's length, so this tick
                // adds nothing.
                int distance = (int) Math.sqrt(Math.pow(Math.abs(viewInfo.getX() - pointFList.get(i).getX()), 2)
                        + Math.pow(Math.abs(viewInfo.getY() - pointFList.get(i).getY()), 2));
                if (distance < image.getWidth() / 2 + pointFList.get(i).getLength() / 2f) {
                    return;
                }
            }
        }
        // The bubble stays in the list until its animation ends, so the overlap check only
        // considers visible bubbles.
        pointFList.add(viewInfo);
        lp.leftMargin = (int) viewInfo.getX();
        lp.topMargin = (int) viewInfo.getY();
        image.setLayoutParams(lp);
        image.setAlpha(1f);
        animation1 = ObjectAnimator.ofFloat(image, "scaleX", 0F, 1F);
        animation2 = ObjectAnimator.ofFloat(image, "scaleY", 0F, 1F);
        animation3 = ObjectAnimator.ofFloat(image, "alpha", 1f, 0F);
        set = new AnimatorSet();
        set.play(animation1).with(animation2);
        // The bubble first grows from 0 to full size on both axes, then fades out. Each phase
        // lasts 1000 ms, about 2 s in all.
        set.play(animation3).after(animation1);
        set.setDuration(1000);
        set.setTarget(image);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Frees the spot so later bubbles may use it.
                pointFList.remove(viewInfo);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        set.start();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.backImage) {
            // Leaving manually uses the same exit as a timeout, which also cancels any call
            // request already sent.
            quitActivity(null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is sent through the back button so it also goes through quitActivity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backImage.performClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    class MessageServiceConn implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // sendBill is only started once the service reference is available, because the retry
            // stream calls it directly.
            messageService = ((MessageService.MessageController) service).getService();
            sendBill();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    /**
     * 通话
     */
    private void callConsult(String ccdomain, String number, String voip_pass
            , String counselor_id, String orderid) {
        Intent intent = new Intent(this, CallingActivity.class);
        intent.putExtra("voip_add", ccdomain);
        intent.putExtra("voipnumber", number);
        intent.putExtra("voip_pass", voip_pass);
        // The counselor extra carries the VoIP called id from the match event.
        intent.putExtra("counselor", counselor_id);
        intent.putExtra("orderId", orderid);
        startActivity(intent);
        // The listener is cleared so later websocket events are not delivered to this finishing
        // activity.
        if (messageService != null)
            messageService.setMatchCallListner(null);
        finish();
    }

    /**
     * Shared exit. It stops the retry stream, cancels the call request only if a send was
     * attempted, detaches the listener, cancels the tagged HTTP request, stops the timers, shows
     * the message and finishes.
     */
    private void quitActivity(String errorMessage) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        if (messageService != null) {
            LogUtils.d(TAG,"取消发送"+isSendBill);
            if (isSendBill)
                messageService.cancelCall(0);
            messageService.setMatchCallListner(null);
        }
        OkHttpUtils.getInstance().cancelTag(tag);
        timer.cancel();
        ViewUtils.showMiddleToast(errorMessage);
        finish();
    }

    /**
     * Assigned on the HTTP callback thread and read in the runOnUiThread block that builds the
     * IMActivity intent.
     */
    ConversationInfo dataBean;
    private String tag;
}
