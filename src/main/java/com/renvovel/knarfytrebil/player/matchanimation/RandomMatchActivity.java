/*
 * Shows a radar-style waiting screen while asking the server for a counselor match, then hands off
 * to a voice call or a chat. A background thread repaints the RadarView about every 30 ms, and
 * every 300 ms it tells a main-thread handler to pop up a randomly placed child view. Type 0
 * fetches SIP credentials, shares them through the application map, rewrites the SIP account and
 * starts the SIP service. A later SHOULD_CALL broadcast then dials through the bound ISipService.
 * Other types fetch a chat counselor and open IMActivity 3 seconds later. The application's resume
 * flag makes network results that arrive after the screen stops get ignored.
 */
package com.renvovel.knarfytrebil.player.matchanimation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import androidx.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.csipsimple.api.ISipService;
import com.csipsimple.api.SipProfile;
import com.csipsimple.api.SipUri;
import com.csipsimple.db.DBProvider;
import com.csipsimple.service.SipService;
import com.csipsimple.utils.Log;
import com.google.gson.Gson;
import com.renvovel.knarfytrebil.player.BaseActivity;
import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.consultation.IMActivity;
import com.renvovel.knarfytrebil.player.module.MatchAnimationModule;
import com.renvovel.knarfytrebil.player.module.NewConsultationIndexInfo;
import com.renvovel.knarfytrebil.player.module.RandomSmsBean;
import com.renvovel.knarfytrebil.player.module.ViewInfo;
import com.renvovel.knarfytrebil.player.util.AppUtils;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.NetWorkUtil;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.view.RadarView;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.callback.StringCallback;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

//随机匹配
public class RandomMatchActivity extends BaseActivity implements View.OnClickListener {
    /**
     * A new thread is created and started in onCreate and onRestart and interrupted in onStop;
     * each one runs one RadarSweep.
     */
    private Thread radarSweepThread;
    /**
     * Receives RadarSweep ticks on the main thread; every message, whatever its content, starts
     * one startAnimation call.
     */
    private Handler handler;
    private RelativeLayout container;
    private View image;
    /**
     * Round-robin position over the container's children, wrapped back to 0 in startAnimation once
     * it passes the last child.
     */
    private int child_index = 0;
    private ObjectAnimator animation1, animation2, animation3;
    private AnimatorSet set;
    /**
     * Positions of views that are still animating, used to reject overlapping new placements. Each
     * entry is removed when its animation ends.
     */
    private List<ViewInfo> pointFList = new ArrayList<>();
    private RadarView radarView;
    private View backImage;
    /**
     * addAccount sets callFlag and the first SHOULD_CALL broadcast clears it, so each registration
     * places at most one call.
     */
    private boolean callFlag = false, onekeyCall;
    private String counselor, voip_add, voip_pass;
    private String headUrl, consultantName, consultantId, voipnumber;
    private String url = null;
    private String tag;
    /**
     * Application-wide map read by other screens. This class writes G34G, onekeyCall and the
     * counselor details into it.
     */
    private Map<String, Object> map;
    private int type;//入口标记，0:通话，其他:聊天
    private Timer timer = new Timer();
    /**
     * Posts to imHandler once, 3 seconds after a successful chat lookup. A TimerTask that was
     * scheduled or cancelled cannot be scheduled again, so onRestart builds a fresh one.
     */
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            imHandler.sendEmptyMessage(0);
        }
    };
    /**
     * Filled only by a successful getChatInfo response and read by imHandler.
     */
    RandomSmsBean.DataBean dataBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_layout);
        onekeyCall = getIntent().getBooleanExtra("onekeyCall", false);
        // A missing extra defaults to 0, which selects the call flow.
        type = getIntent().getIntExtra("type", 0);
        map = PlayApplication.getMyApplication().getMap();
        backImage = findViewById(R.id.backImage);
        backImage.setOnClickListener(this);
        container = (RelativeLayout) findViewById(R.id.container);
        radarView = (RadarView) findViewById(R.id.radar);
        radarSweepThread = new Thread(new RadarSweep());
        radarSweepThread.start();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                startAnimation();
            }

        };
        if (type == 0) {
            sendBill();
        } else {
            getChatInfo();
        }
    }

    private void getChatInfo() {
        // The chat lookup uses 7 second timeouts. Any transport error simply closes the screen.
        url = "https://api.counsel.example/v2/counseling/rand-sns?access-token=" + FileUtils.getShareString("token");
        tag = UUID.randomUUID().toString();
        OkHttpUtils.get(url)
                .tag(tag)
                .cacheKey("cacheKey")
                .cacheMode(CacheMode.DEFAULT)
                .connTimeOut(7000L)
                .writeTimeOut(7000L)
                .readTimeOut(7000L).execute(new StringCallback() {
            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                finish();
            }

            @Override
            public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                // Ignores the response once the screen has left the foreground, so no hand-off
                // timer is scheduled after onStop.
                if (!((PlayApplication) getApplication()).isResume()) {
                    return;
                }
                RandomSmsBean bean = new Gson().fromJson(s, RandomSmsBean.class);
                // Code 0 stores the counselor and arms the 3 second timer. Any other code closes
                // the screen and shows the server message.
                if (bean.getCode() == 0) {
                    dataBean = bean.getData();
                    timer.schedule(timerTask, 3000);
                } else {
                    finish();
                    ViewUtils.showMiddleToast(bean.getMsg());
                }
            }
        });
    }

    /**
     * Builds a NewConsultationIndexInfo from dataBean, marks it online with status 1 and passes it
     * serialized under "info". The screen finishes before IMActivity starts, so back from the chat
     * does not return here.
     */
    private Handler imHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The same foreground check as the network callbacks: a timer that fires after onStop
            // opens no chat.
            if (!((PlayApplication) getApplication()).isResume()) {
                return;
            }
            NewConsultationIndexInfo info = new NewConsultationIndexInfo();
            info.setCounselor_id(dataBean.getCounselor_id());
            info.setAvatar(dataBean.getAvatar());
            info.setUsername(dataBean.getUsername());
            info.setPrice(dataBean.getPrice());
            info.setOnline_status(1);
            Intent intent = new Intent(RandomMatchActivity.this, IMActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("info", info);
            intent.putExtras(bundle);
            finish();
            startActivity(intent);
        }
    };

    /**
     * 获取建立音频需要的账号信息
     */
    private void sendBill() {
        // Without Wi-Fi, a 2G class ends the screen before any request. Otherwise G34G records
        // whether a mobile network is in use.
        if (!AppUtils.isWifiOn()) {
            if (NetWorkUtil.NETWORK_CLASS_2_G == NetWorkUtil.getNetworkClass()) {
                ViewUtils.showMiddleToast("您的网络环境不稳定，无法连接通话");
                this.finish();
                return;
            }
            map.put("G34G", true);
        } else {
            map.put("G34G", false);
        }
        // The one-key path identifies the user by Android id with no token. The flag is also
        // stored in the map for later call screens.
        if (onekeyCall) {
            map.put("onekeyCall", true);
            url = "https://api.counsel.example/v2/site/consulting" + "?temp_id=" + AppUtils.getAndroidId(this);
        } else {
            map.put("onekeyCall", false);
            url = "https://api.counsel.example/v2/counseling/consulting?access-token=" + FileUtils.getShareString("token");
        }
        tag = UUID.randomUUID().toString();
        // The call lookup allows 70 seconds per phase, ten times the chat lookup.
        OkHttpUtils.get(url)
                .tag(tag)
                .cacheKey("cacheKey")
                .cacheMode(CacheMode.DEFAULT)
                .connTimeOut(70000L)
                .writeTimeOut(70000L)
                .readTimeOut(70000L).execute(new StringCallback() {
            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                finish();
            }

            @Override
            public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                if (!((PlayApplication) getApplication()).isResume()) {
                    return;
                }
                MatchAnimationModule module = new Gson().fromJson(s, MatchAnimationModule.class);
                // On code 0 the credentials are stored in fields first, because registerSIP and
                // addAccount read voipnumber, voip_add and voip_pass from them. The display
                // details go into the shared map afterwards.
                if (module.getCode() == 0) {
                    voipnumber = module.getData().getUser();
                    counselor = module.getData().getCounselor();
                    voip_add = module.getData().getVoip_add();
                    voip_pass = module.getData().getVoip_pass();
                    consultantId = module.getData().getConsultantId();
                    headUrl = module.getData().getAvatar();
                    consultantName = module.getData().getUsername();
                    registerSIP();
                    map.put("consultantname", consultantName);
                    map.put("headerImage", headUrl);
                    map.put("flag", "random");
                    map.put("consultantId", consultantId);
                    map.put("voip_pass", voip_pass);
                } else {
                    finish();
                    ViewUtils.showMiddleToast(module.getMsg());
                }
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop interrupted the old sweep thread and cancelled the pending request by tag, so
        // both are restarted here and the match request is sent again.
        radarSweepThread = new Thread(new RadarSweep());
        radarSweepThread.start();
        // A fresh task is needed because onStop cancelled the previous one and it cannot be
        // rescheduled.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                imHandler.sendEmptyMessage(0);
            }
        };
        if (type == 0) {
            sendBill();
        } else {
            getChatInfo();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((PlayApplication) getApplication()).setResume(true);
        //绑定服务 sip账号的注册
        Intent serviceConnection = new Intent("com.csipsimple.service.SipService");
        serviceConnection.setPackage(getPackageName());
        // Binding on every resume supplies the ISipService used for dialing, and onStop unbinds
        // it. The one regStateReceiver is registered for both the SHOULD_CALL and close actions.
        bindService(serviceConnection, connection, Context.BIND_AUTO_CREATE);
        //广播接收器的注册
        IntentFilter intentfilter = new IntentFilter("com.csipsimple.service.SHOULD_CALL");
        registerReceiver(regStateReceiver, intentfilter);
        IntentFilter intentFilter = new IntentFilter("com.renvovel.consult_CLOSE_RANDOM_ACTIVITY");
        registerReceiver(regStateReceiver, intentFilter);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((PlayApplication) getApplication()).setResume(false);
        // Interrupting ends the RadarSweep loop, either through the loop check or through the
        // InterruptedException thrown from sleep.
        radarSweepThread.interrupt();
        timerTask.cancel();
        // Drops any in-flight match request. The receiver and service released next pair with
        // their registration in onResume.
        OkHttpUtils.getInstance().cancelTag(tag);
        unregisterReceiver(regStateReceiver);
        //解绑服务
        unbindService(connection);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((PlayApplication) getApplication()).setResume(false);
        OkHttpUtils.getInstance().cancelTag(tag);
    }

    /**
     * Places the next container child at a random point on a ring inside the radar and animates
     * it. If the spot overlaps a view that is still animating, the method returns without
     * animating, and the next tick tries the following child.
     */
    public void startAnimation() {
        if (child_index >= container.getChildCount()) {
            child_index = 0;
        }
        image = container.getChildAt(child_index);
        child_index++;
        // The radius is 3, 4 or 5 tenths of the radar width, e.g. a width of 600 gives 180, 240 or
        // 300.
        int r = (new Random().nextInt(3) + 3) * radarView.getWidth() / 10;//得到一个半径
        // a lies in [0, π), so 2a covers the full circle; b and c are the sine and cosine of that
        // doubled angle.
        double a = Math.PI * Math.random();//得到一个角度
        double b = Math.sin(2 * a);
        double c = Math.cos(2 * a);
        final ViewInfo viewInfo = new ViewInfo();
        //设置图片的位置
        RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
        // The side length is either 30dp or 40dp.
        int length = ViewUtils.Dp2Px(30) + new Random().nextInt(2) * ViewUtils.Dp2Px(10);
        imageLayoutParams.width = length;//设置图片宽高
        imageLayoutParams.height = length;//设置图片宽高
        // Centre plus r·cos(2a), minus half the size, shifted by 20dp. Y subtracts r·sin because
        // screen y grows downward, e.g. a 600x600 radar with r 180 at angle 0 gives x = 480 − half
        // + 20dp and y = 300 − half + 20dp.
        viewInfo.setX((float) (r * c) + radarView.getWidth() / 2 - imageLayoutParams.width / 2 + ViewUtils.Dp2Px(20));//得到x坐标
        viewInfo.setY((float) (radarView.getHeight() / 2) - (float) (r * b) - imageLayoutParams.width / 2 + ViewUtils.Dp2Px(20));
        viewInfo.setLength(length);
        image.setLayoutParams(imageLayoutParams);
        //判断两个图片的坐标是否有交叉点
        int size = pointFList.size();
        for (int j = 0; j < size; j++) {
            if (pointFList.get(j) != null) {
                double distancePow = (Math.pow(Math.abs(viewInfo.getX() - pointFList.get(j).getX()), 2));
                int distance = (int) Math.sqrt(distancePow + (Math.pow(Math.abs(viewInfo.getY() - pointFList.get(j).getY()), 2)));
                // Rejects the placement when the centre distance is less than half of
                // image.getWidth() (the width from the last layout pass) plus half of the other
                // view's stored length.
                if (distance < image.getWidth() / 2 + pointFList.get(j).getLength() / 2.0F) {
                    return;
                }
            }
        }
        // Recorded before the animation starts so that later ticks avoid this area.
        pointFList.add(viewInfo);
        imageLayoutParams.leftMargin = (int) viewInfo.getX();//设置x坐标
        imageLayoutParams.topMargin = (int) viewInfo.getY();//设置y坐标
        image.setLayoutParams(imageLayoutParams);
        image.setAlpha(1f);
        //开启动画
        animation1 = ObjectAnimator.ofFloat(image, "scaleX", 0f, 1f);
        animation2 = ObjectAnimator.ofFloat(image, "scaleY", 0f, 1f);
        animation3 = ObjectAnimator.ofFloat(image, "alpha", 1f, 0f);
        set = new AnimatorSet();
        // scaleX and scaleY grow together, then the fade runs after them. setDuration gives each
        // animator 1000 ms, so one cycle lasts about 2 s and several views overlap at the 300 ms
        // tick rate.
        set.play(animation1).with(animation2);
        set.play(animation3).after(animation1);
        set.setDuration(1000);
        set.setTarget(image);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Frees the area for later placements.
                pointFList.remove(viewInfo);//删除产生的坐标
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


    /**
     * Each loop posts a redraw, sleeps 30 ms and adds 30 to index, so every 10th pass (300 ms) it
     * sends one tick to handler. An interrupt during sleep clears the interrupt flag, so running
     * is set to 0 to leave the loop.
     */
    private class RadarSweep implements Runnable {
        int running = 1;
        int index = 0;

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted() && running == 1) {
                try {
                    radarView.postInvalidate();
                    Thread.sleep(30);
                    index += 30;
                    if (index >= 300) {
                        handler.sendEmptyMessage(0);
                        index = 0;
                    }
                } catch (InterruptedException e) {
                    running = 0;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backImage:
                // Clears the resume flag so late responses are ignored, cancels the request and
                // the pending chat hand-off, then closes the screen.
                timerTask.cancel();
                timer.cancel();
                ((PlayApplication) getApplication()).setResume(false);
                OkHttpUtils.getInstance().cancelTag(tag);
                finish();
                break;
        }
    }

    //sip账号注册的相关代码
    private ISipService service;

    /**
     * Counts SIP accounts in the provider. With none it adds one; with exactly one it first
     * deletes the active ones and then adds; with more than one it adds nothing. A failed query is
     * logged and leaves the count at 0.
     */
    public void registerSIP() {
        int count = 0;
        Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, new String[]{"id"}, null, null, null);
        try {
            if (c != null) {
                count = c.getCount();
            }
        } catch (Exception e) {
            Log.e("error", "Something went wrong while retrieving the account", e);
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        if (count == 0) {
            addAccount();
        } else if (count == 1) {
            getContentResolver().delete(SipProfile.ACCOUNT_URI, "active=?", new String[]{"1"});
            Log.d("caijun", "delete one account");
            addAccount();
        }
    }

    /**
     * Starts the SIP service, sets callFlag, and fills a profile with fixed id 1 from the server
     * credentials. It then inserts the profile and broadcasts ACCOUNT_CHANGED with the id of the
     * first account row.
     */
    public void addAccount() {
        Intent serviceIntent = new Intent(this, SipService.class);
        startService(serviceIntent);
        callFlag = true;
        SipProfile acc = SipProfile.getProfileFromDbId(RandomMatchActivity.this, -1, DBProvider.ACCOUNT_FULL_PROJECTION);
        acc.id = 1;
        // With user U and host H this gives "<sip:U@H>", where U passes through SipUri.encodeUser;
        // registration and the proxy both point at "sip:H".
        String callerId = "<sip:" + SipUri.encodeUser(voipnumber) + "@" + voip_add + ">";
        acc.display_name = voipnumber;
        acc.acc_id = callerId;
        acc.reg_uri = "sip:" + voip_add;
        String[] p = {"sip:" + voip_add};
        acc.proxies = p;
        acc.realm = "*";
        acc.username = voipnumber.trim();
        acc.data = voip_pass;
        acc.scheme = "Digest";
        acc.datatype = 0;
        acc.transport = 2;
        getContentResolver().insert(SipProfile.ACCOUNT_URI, acc.getDbContentValues());
        Log.d("caijun", "add one account");
        Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, new String[]{"id"}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                Long id = c.getLong(0);
                Intent intent = new Intent("com.csipsimple.service.ACCOUNT_CHANGED");
                intent.putExtra("id", id);
                sendBroadcast(intent);
            }
            c.close();
        }
    }

    /**
     * Supplies the service that regStateReceiver dials through; it is cleared when the connection
     * drops.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("caijun", "service onServiceConnected");
            RandomMatchActivity.this.service = ISipService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };
    private BroadcastReceiver regStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the first SHOULD_CALL after addAccount dials the counselor. Any failure,
            // including a null service, is caught and printed.
            if (action.equals("com.csipsimple.service.SHOULD_CALL")) {//通话
                if (callFlag) {
                    callFlag = false;
                    try {
                        service.makeCallWithOptions(counselor, 1, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (action.equals("com.renvovel.consult_CLOSE_RANDOM_ACTIVITY")) {
                finish();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key does the same cleanup as the back image, but leaves finishing to
        // the default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            timerTask.cancel();
            timer.cancel();
            ((PlayApplication) getApplication()).setResume(false);
            OkHttpUtils.getInstance().cancelTag(tag);
        }
        return super.onKeyDown(keyCode, event);
    }
}
