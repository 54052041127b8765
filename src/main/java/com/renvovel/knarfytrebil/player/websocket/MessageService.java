/*
 * Runs a background Android service that keeps one token-authenticated WebSocket to the chat
 * server and routes JSON events between that socket, a local message database, registered
 * listeners and broadcasts. initWebSocket opens the connection. It is called on bind, on start
 * commands, on connectivity and reconnect broadcasts, when a send finds no socket, and from a
 * randomized retry timer after a failure. Each opened socket goes into a pool keyed by its request
 * tag, and _webSocket points at the current one. Incoming frames are dispatched on their "event"
 * field to handlers that parse them with Gson and hop to the main thread through mHandler.
 * Outgoing chat sends, history pulls and course sends are stamped with a millisecond requestId.
 * For these, a MessageObserver stored in requests resends or times out until the matching reply
 * removes and cancels it.
 */
package com.renvovel.knarfytrebil.player.websocket;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.Gravity;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.TelluMainActivity;
import com.renvovel.knarfytrebil.player.classlive.ClassIMActivity;
import com.renvovel.knarfytrebil.player.classlive.ClassIMHistoryListner;
import com.renvovel.knarfytrebil.player.classlive.ClassResponseListner;
import com.renvovel.knarfytrebil.player.consultation.CallingActivity;
import com.renvovel.knarfytrebil.player.consultation.IMActivity;
import com.renvovel.knarfytrebil.player.consultation.matchanimation.RandomMatchActivity;
import com.renvovel.knarfytrebil.player.module.classlive.ACKLiveMessage;
import com.renvovel.knarfytrebil.player.module.classlive.ForbiddenModule;
import com.renvovel.knarfytrebil.player.module.classlive.HistoryMessageModule;
import com.renvovel.knarfytrebil.player.module.classlive.JoinClass;
import com.renvovel.knarfytrebil.player.module.classlive.JoinModule;
import com.renvovel.knarfytrebil.player.module.classlive.LiveMessage;
import com.renvovel.knarfytrebil.player.module.classlive.LiveReceive;
import com.renvovel.knarfytrebil.player.module.classlive.OverModule;
import com.renvovel.knarfytrebil.player.module.classlive.PullHistoryMessageModule;
import com.renvovel.knarfytrebil.player.module.classlive.SendCourseMessage;
import com.renvovel.knarfytrebil.player.my.ConsultationLogActivity;
import com.renvovel.knarfytrebil.player.util.AppUtils;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.LogUtils;
import com.renvovel.knarfytrebil.player.util.NetWorkUtil;
import com.renvovel.knarfytrebil.player.util.NotificationUtils;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.websocket.module.ACKInfo;
import com.renvovel.knarfytrebil.player.websocket.module.ACKMessage;
import com.renvovel.knarfytrebil.player.websocket.module.AssignAudioCallInfo;
import com.renvovel.knarfytrebil.player.websocket.module.AssignAudioCallMessage;
import com.renvovel.knarfytrebil.player.websocket.module.BaseMessageModule;
import com.renvovel.knarfytrebil.player.websocket.module.CancelCallModule;
import com.renvovel.knarfytrebil.player.websocket.module.MarkReadInfo;
import com.renvovel.knarfytrebil.player.websocket.module.MarkReadMessage;
import com.renvovel.knarfytrebil.player.websocket.module.MessageInfo;
import com.renvovel.knarfytrebil.player.websocket.module.ReceiveHistoryMessageModule;
import com.renvovel.knarfytrebil.player.websocket.module.ReceiveMessage;
import com.renvovel.knarfytrebil.player.websocket.module.ReportCallInfo;
import com.renvovel.knarfytrebil.player.websocket.module.ReportCallMessage;
import com.renvovel.knarfytrebil.player.websocket.module.SendHistoryMessageInfo;
import com.renvovel.knarfytrebil.player.websocket.module.SendHistoryMessageModule;
import com.renvovel.knarfytrebil.player.websocket.module.SendMessage;
import com.renvovel.knarfytrebil.player.websocket.module.SendMessageInfo;
import com.renvovel.knarfytrebil.player.websocket.module.SendUnreadInfo;
import com.renvovel.knarfytrebil.player.websocket.module.SendUnreadModule;
import com.renvovel.knarfytrebil.player.websocket.module.UploadFileAckModule;
import com.zhy.http.okhttp.OkHttpUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clients bind to get the instance through MessageController and call its public methods directly;
 * results come back through the listener setters rather than return values, except for the boolean
 * send methods.
 */
public class MessageService extends Service {
    private  final String TAG =getClass().getSimpleName();
    /**
     * Local store of chat messages, addressed by conversationId plus seqId for outgoing messages.
     */
    private DBManager dbManager;
    private OkHttpClient client;
    /**
     * Created while the service is being constructed, so it binds to that thread's looper;
     * runOnUiThread posts through it to move socket and HTTP callbacks off their worker threads.
     */
    private  final Handler mHandler = new Handler();
    private Gson gson;
    /**
     * Pending request observers keyed by requestId; an entry leaves when its reply arrives or when
     * its observer gives up.
     */
    private ArrayMap<String, MessageObserver> requests = new ArrayMap<>();
    private BroadcastReceiver netWorkBroadcastReceiver;
    private BroadcastReceiver mBatInfoReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Time of the last initWebSocket call that passed the 1500 ms throttle; zero at start, so the
     * first call always passes.
     */
    private long initTime;
    /**
     * Subscription of the reconnect timer started in onFailure; kept so onOpen, kickout and
     * releaseSource can stop it.
     */
    private Disposable reconnectDisposable;
    /**
     * Tick count of the chat-send retry timer: ticks 0 and 1 resend and tick 2 marks the message
     * failed, so with 2 s spacing a send fails about 6 s after it was first sent.
     */
    private final  int accountTimes = 3;
    /**
     * Arms the reconnect timer: set when a socket opens and cleared when a timer starts, on
     * network loss, on kickout and on release, so only the first failure after a successful open
     * schedules retries.
     */
    private boolean reConnnect;
    public   MessageService() {
        dbManager = new DBManager(this);
        gson = new GsonBuilder().disableHtmlEscaping().create();
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // The receivers registered here stay active until releaseSource unregisters them from
        // onDestroy.
        registerReceiver();
    }
    private void registerReceiver(){
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        mBatInfoReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The local reconnect broadcast only starts a connection when there is no current
                // socket; an open socket is left as is.
                if("BROADCAST_ACTION_RECONNECT_WEBSOCKET".equals(action)) {
                    if (_webSocket==null){
                        initWebSocket();
                    }
                }
            }
        };
        localBroadcastManager.registerReceiver(mBatInfoReceiver, new IntentFilter("BROADCAST_ACTION_RECONNECT_WEBSOCKET"));
        netWorkBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The refresh action is also sent by kickout after login data is cleared; when the
                // stored token is then empty the current socket is closed. Any other action here
                // is a connectivity change.
                if (intent.getAction().equals("com.renvovel.action.refresh_my_main")){
                    if (TextUtils.isEmpty(FileUtils.getToken())) {
                        close("token为空关闭");
                    }
                }else {
                    // When the network returns with no current socket a connection starts at once;
                    // on loss, clearing reConnnect keeps a failure during the outage from starting
                    // the retry timer.
                    if (NetWorkUtil.isNetworkAvailable(context)) {
                        if (_webSocket == null) {
                            initWebSocket();
                        }
                    } else {
                        reConnnect = false;
                    }
                }
            }
        };
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("com.renvovel.action.refresh_my_main");
        // Registered on the service context rather than the local manager, because the
        // connectivity action is a system broadcast and the refresh action is sent with
        // Context.sendBroadcast.
        registerReceiver(netWorkBroadcastReceiver, intentFilter);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null){
            // A non-empty "fakeToken" extra replaces the token, closing any open socket that used
            // a different one, but opens nothing itself. initWebSocket keeps it only while the
            // stored token is empty: token "abc" with stored "" stays "abc"; with stored "xyz" it
            // becomes "xyz".
            String fakeToken = intent.getStringExtra("fakeToken");
            if (!TextUtils.isEmpty(fakeToken)) {
                if (!TextUtils.equals(token,fakeToken)&&_webSocket!=null){
                    close("假token重连");
                }
                token = fakeToken;
            }else {
                // Without the extra, a start behaves like a bind: connect, or reconnect if the
                // stored token changed.
                updateTokenReconnect();
            }
        }
        // The default Service result is returned, so the system's default restart mode applies.
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Token the current or next socket is opened with; it can differ from the stored token while a
     * fake token is in use.
     */
    private String token;
    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.d(TAG,"onBind==");
        updateTokenReconnect();
        // A new binder is returned on each bind, and every binder hands out the same service
        // instance.
        return new MessageController();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the retry timer, unregisters both receivers and closes every pooled socket.
        releaseSource();
    }
    @Override
    public void onRebind(Intent intent) {
        LogUtils.d(TAG,"onRebind==");
        updateTokenReconnect();
        super.onRebind(intent);
    }
    public class MessageController extends Binder {
        public MessageService getService() {
            return MessageService.this;
        }
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind on later binds, which re-runs the token
        // check and reconnect.
        return true;
    }
    private void releaseSource(){
        // The timer is stopped and reConnnect cleared before closing, so no failure callback from
        // the sockets being shut down can schedule a new reconnect.
        if (reconnectDisposable!=null&&!reconnectDisposable.isDisposed()){
            reconnectDisposable.dispose();
        }
        reConnnect = false;
        if (mBatInfoReceiver!=null){
            localBroadcastManager.unregisterReceiver(mBatInfoReceiver);
            mBatInfoReceiver = null;
        }
        if (netWorkBroadcastReceiver!=null){
            unregisterReceiver(netWorkBroadcastReceiver);
            netWorkBroadcastReceiver = null;
        }
        close("释放资源");
        // Sockets other than the current one can still be open in the pool, so each is closed with
        // code 1001 before the pool is emptied.
        for (WebSocket webSocket : webSocketPool.values()) {
            webSocket.close(1001,"释放资源");
        }
        webSocketPool.clear();
    }
    /**
     * Closes only the current socket with code 1001, ignores any exception from close, and nulls
     * the field at once so the next initWebSocket sees no socket; pooled sockets and
     * connectintToken are left untouched.
     */
    private void close(String msg){
        LogUtils.d(TAG,msg);
        if (_webSocket!=null){
            try {
                _webSocket.close(1001,msg);
            } catch (Exception e) {

            }
            _webSocket = null;
        }

    }
    /**
     * Single chat listener, replaced on each call: onRespnse gets true for incoming messages and
     * false for status updates of the user's own messages.
     */
    public void setResponseListner(MessageResponseListner responseListner) {
        this.responseListner = responseListner;
    }
    private MessageResponseListner responseListner;
    /**
     * Set on each pullHistoryMessages call; gets the data of a history reply, or null when the 5 s
     * timeout fires first.
     */
    private HistoryMessageListner historyMessageListner;
    /**
     * Socket used by every send; null while disconnected. After onOpen it may also be a socket
     * taken from the pool when the current one dies.
     */
    private WebSocket _webSocket;
    /**
     * Token of the last socket that opened; together with _webSocket it lets initWebSocket skip a
     * connect when nothing changed.
     */
    private String connectintToken;
    /**
     * Open sockets keyed by the millisecond string put in their request tag; added in onOpen,
     * removed in serversCloseWebscoket.
     */
    private ConcurrentHashMap<String,WebSocket> webSocketPool = new ConcurrentHashMap<>();
    private void initWebSocket() {
        // Throttle against bursts of callers: a call at t=10000 ms records the time, one at
        // t=11200 returns at once, and one at t=11600 goes on.
        if ((System.currentTimeMillis()-initTime)<1500){
            return;
        }
        initTime = System.currentTimeMillis();
        // Built lazily and shared with the chat image upload, so whichever of the two first
        // creates the client fixes its timeouts; this one also pings every 30 s.
        if (client==null){
            client = OkHttpUtils.getInstance().getOkHttpClient().newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    //设置心跳时间
                    .pingInterval(30, TimeUnit.SECONDS)
                    .build();
        }
        // Prefers the stored token whenever it is non-empty and differs from the held one. If both
        // are empty there is nothing to authenticate with and no connection is attempted.
        if (TextUtils.isEmpty(token) || !token.equals(FileUtils.getToken())) {
            token = TextUtils.isEmpty(FileUtils.getToken()) ? token : FileUtils.getToken();
            if (TextUtils.isEmpty(token)){
                return;
            }
        }
        // An open socket already using this token is kept, so repeated calls while connected do
        // nothing.
        if (_webSocket!=null&&token.equals(connectintToken)){
            return;
        }
        // Connecting is asynchronous and _webSocket stays unchanged until onOpen. The tag is the
        // creation time in milliseconds, which becomes the socket's pool key.
        client.newWebSocket(new Request.Builder()
                        .url(HttpUtil.resolve("https://im-api.example/ws/?token=" + token+"&deviceid="+AppUtils.getAndroidId(MessageService.this))).tag(String.valueOf(System.currentTimeMillis()))
                        .build(),
                new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        // Arms reconnection for the next failure, records the token that
                        // succeeded, makes this socket current and stops any retry timer, since
                        // the connection is back.
                        reConnnect = true;
                        connectintToken = token;
                        webSocketPool.put(String.valueOf(webSocket.request().tag()), webSocket);
                        _webSocket = webSocket;
                        LogUtils.d(TAG,webSocket.request().tag() + "onOpen " + response.code());
                        if (reconnectDisposable!=null&&!reconnectDisposable.isDisposed()){
                            reconnectDisposable.dispose();
                        }
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        LogUtils.d(TAG,"接收消息： " + text);
                        try {
                            JSONObject jsonObject = new JSONObject(text);
                            // getString throws JSONException for frames without "event", which is
                            // caught below and printed; events not listed fall through and are
                            // ignored.
                            switch (jsonObject.getString("event")) {
                                case "login":
                                    // A login event on a fresh socket starts pulling unread
                                    // messages from id 0, so messages missed while offline are
                                    // fetched after every connect.
                                    pullUnreadMsgs(0L);
                                    break;
                                case "kickout":
                                    LogUtils.d(TAG,"kickout--"+webSocket.request().tag());
                                    kickout(text);
                                    break;
                                case "message/unread/list":
                                    recevieUnreadMsgs(text);
                                    break;
                                //消息发送回执
                                case "message/send":
                                    recevieSendAck(text);
                                    break;
                                //推送消息
                                case "message/receive":
                                    receiveMessage(text);
                                    break;
                                //拉取历史消息返回
                                case "message/history":
                                    recevieHistory(text);
                                    break;
                                case "audio/rand":
                                    // audio/rand and audio/call reset the flag, so audio/match is
                                    // forwarded to both audio listeners only once until the next
                                    // rand or call: match, match forwards the first only.
                                    isReceiveNotifyBill = false;
                                    recevieMatch(text);
                                    break;
                                case "audio/call":
                                    isReceiveNotifyBill = false;
                                    recevieAssignAudioCall(text);
                                    break;
                                case "audio/match":
                                    if (!isReceiveNotifyBill){
                                        isReceiveNotifyBill = true;
                                        recevieAssignAudioCall(text);
                                        recevieMatch(text);
                                    }
                                    break;
                                case "assitant/notify":
                                    MessageService.this.sendBroadcast(new Intent("com.renvovel.consult.MesagePrompt"));
                                    break;
                                case "course/live/send":
                                    recevieLiveSendAck(text);
                                    break;
                                case "course/live/receive":
                                    liveReceive(text);
                                    break;
                                case "course/live/history":
                                    // A history reply stops the resend and timeout timer set up in
                                    // pullHistoryMessage before the list is handled.
                                    classIMHistoryMessageObserver.cancelTask();
                                    recevieHistoryMessage(text);
                                    break;
                                case "course/live/forbidden":
                                    recevieForbiddenMsg(text);
                                    break;
                                case "course/live/join":
                                    recevieJoinMsg(text);
                                    break;
                                case "course/live/over":
                                    recevieOverMsg(text);
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onMessage(WebSocket webSocket, ByteString bytes) {

                    }

                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        // Closing, closed and failure all drop the socket from the pool; if it was
                        // current, another pooled socket takes its place.
                        serversCloseWebscoket(webSocket);
                        LogUtils.d(TAG,"onClosing " + reason + code);
                    }

                    @Override
                    public void onClosed(WebSocket webSocket, int code, String reason) {
                        serversCloseWebscoket(webSocket);
                        LogUtils.d(TAG,"onClosed " + reason + code);
                    }
                    @Override
                    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                        serversCloseWebscoket(webSocket);
                        if (response!=null) {
                            LogUtils.d(TAG,webSocketPool.size() + "onFailure " + response.code() + t.toString() + "网络状态：" + NetWorkUtil.isNetworkAvailable(getBaseContext()));
                        }else {
                            LogUtils.d(TAG,webSocketPool.size() + "onFailure " + t.toString() + "网络状态：" + NetWorkUtil.isNetworkAvailable(getBaseContext()));
                        }
                        // Only the first failure after an open starts a timer, because reConnnect
                        // is cleared here. The first tick comes after a random 1000 to 5999 ms,
                        // then one every 5 s, 20 ticks in all, so the last try is about 95 s after
                        // the first. onOpen disposes the timer once a connection succeeds.
                        if (reConnnect){
                            reConnnect = false;
                            Observable.interval((int) (Math.random() * 5000)+1000, 5000, TimeUnit.MILLISECONDS)
                                    .take(20)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Observer<Long>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                    reconnectDisposable = d;
                                }
                                @Override
                                public void onNext(Long aLong) {
                                    // Ticks while offline are skipped; initWebSocket's own
                                    // throttle and token checks still apply to the rest.
                                    if (NetWorkUtil.isNetworkAvailable(MessageService.this)){
                                        initWebSocket();
                                    }

                                }

                                @Override
                                public void onError(Throwable e) {

                                }

                                @Override
                                public void onComplete() {

                                }
                            });
                        }
                    }
                });
    }

    /**
     * Runs on the socket thread and tells course screens through a local broadcast that the course
     * with the given id has ended.
     */
    private void recevieOverMsg(String text) {
        OverModule overModule = gson.fromJson(text, OverModule.class);
        if (overModule.isSuccess()){
            Intent intent = new Intent("BROADCAST_ACTION_OVER");
            intent.putExtra("courseId", overModule.getData().getCourseId());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    private void recevieJoinMsg(String text) {
        JoinModule overModule = gson.fromJson(text, JoinModule.class);
        // The requestId from joinClassIM gives back the course id, and the entry is removed so the
        // map does not keep answered joins.
        int courserId = joinClassIDMap.remove(overModule.getRequestId());
        // A successful join only broadcasts when the user is muted in that course. A failed join
        // is sent as an end-of-course broadcast, with the server's error text under "toast".
        if (overModule.isSuccess()){
            if (overModule.getData().isForbidden()) {
                Intent intent = new Intent("BROADCAST_ACTION_FORBIDDEN");
                intent.putExtra("courseId", overModule.getData().getCourseId());
                intent.putExtra("forbidden", overModule.getData().isForbidden());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }else {
            Intent intent = new Intent("BROADCAST_ACTION_OVER");
            intent.putExtra("toast", overModule.getError().getMessage());
            intent.putExtra("courseId",courserId);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Pool removal and the comparison go by tag string. When the closed socket was the current
     * one, some other pooled socket becomes current, or with none left the field is cleared.
     */
    private void serversCloseWebscoket(WebSocket webSocket){
        webSocketPool.remove(String.valueOf(webSocket.request().tag()));
        if (_webSocket!=null && TextUtils.equals(String.valueOf(webSocket.request().tag()), String.valueOf(_webSocket.request().tag()))){
            if (webSocketPool.elements().hasMoreElements()) {
                _webSocket =  webSocketPool.elements().nextElement();
            }else {
                close("");
            }
        }
    }
    private void kickout(String text) {
        BaseMessageModule baseMessageModule = gson.fromJson(text, BaseMessageModule.class);
        // Only error code 997 is handled. The reconnect timer and flag are turned off first so the
        // socket closed here is not reopened; then the stored login data is cleared.
        if (baseMessageModule.getError()!=null &&
                baseMessageModule.getError().getCode() == 997) {
            if (reconnectDisposable != null && !reconnectDisposable.isDisposed()) {
                reconnectDisposable.dispose();
            }
            reConnnect = false;
            close("异地登录");
            FileUtils.logoutClearData();
            // The user-facing steps run on the main thread: a toast, stopping push delivery, the
            // refresh broadcast, and a restart of the main activity that clears the task. NEW_TASK
            // is needed because a service context is starting it.
            runOnUiThread(()->{
                ViewUtils.showMiddleToast("此账号在其他手机上登录过,请重新登录!");
                JPushInterface.stopPush( PlayApplication.getContext());
                Intent intent = new Intent("com.renvovel.action.refresh_my_main");
                PlayApplication.getContext().sendBroadcast(intent);
                startActivity(new Intent(MessageService.this, TelluMainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK));
            });
        }
    }
    /**
     * 拉取未读消息
     */
    private void pullUnreadMsgs(long lastUserMessageId){
        // Sent once, with no retry observer. If there is no socket the request is dropped and a
        // connect starts instead, and that socket's login event pulls again.
        SendUnreadModule sendUnreadModule = new SendUnreadModule();
        sendUnreadModule.setSuccess(true);
        sendUnreadModule.setEvent("message/unread/list");
        sendUnreadModule.setRequestId(String.valueOf(System.currentTimeMillis()));
        SendUnreadInfo sendUnreadInfo = new SendUnreadInfo();
        sendUnreadInfo.setLastUserMessageId(lastUserMessageId);
        sendUnreadModule.setData(sendUnreadInfo);
        sendMessage(gson.toJson(sendUnreadModule));
    }
    /**
     * 接收未读消息
     */
    private void recevieUnreadMsgs(String text) {
        // Each page is parsed on the main thread and walked from last to first, and every message
        // is stored and passed to the listener. A global refresh broadcast follows the page.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReceiveHistoryMessageModule receiveHistoryMessageModule = gson.fromJson(text, ReceiveHistoryMessageModule.class);
                if (receiveHistoryMessageModule.isSuccess()){
                    List<MessageInfo> receiveList = receiveHistoryMessageModule.getData().getList();
                    if (receiveList!=null) {
                        for (int i = receiveList.size() - 1; i >= 0; i--) {
                            dbManager.insertMessageInfo(receiveList.get(i));
                            if (responseListner != null) {
                                responseListner.onRespnse(receiveList.get(i), true);
                            }
                        }
                        MessageService.this.sendBroadcast(new Intent("com.renvovel.consult.MESSAGE_REFRESH"));
                    }
                    //轮训未读消息
                    if (receiveHistoryMessageModule.getData().isHasMore()){
                        pullUnreadMsgs(receiveHistoryMessageModule.getData().getLastMessageId());
                    }
                }
            }
        });
    }

    /**
     * 处理被禁言
     */
    private void recevieForbiddenMsg(String text) {
        // Runs on the socket thread and passes the course id and the mute flag to course screens
        // in a local broadcast.
        ForbiddenModule forbiddenModule = gson.fromJson(text,ForbiddenModule.class );
        if (forbiddenModule.isSuccess()){
            Intent intent = new Intent("BROADCAST_ACTION_FORBIDDEN");
            intent.putExtra("courseId",forbiddenModule.getData().getCourseId());
            intent.putExtra("forbidden",forbiddenModule.getData().isForbidden());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * 消息发送回执处理
     */
    private void recevieSendAck(final String text) {
       runOnUiThread(new Runnable() {
           @Override
           public void run() {
               ACKMessage receiveMessage = gson.fromJson(text, ACKMessage.class);
               // The stored row is found by conversationId plus the seqId sent in sendMsg; then
               // the server's messageId and createAt are copied onto it.
               MessageInfo messageInfo = dbManager.queryMessageBySNSId(receiveMessage.getData().getConversationId(), receiveMessage.getData().getSeqId());
               LogUtils.d(TAG,messageInfo.toString());
               // Resends reuse the original requestId, so a reply to any of them removes and stops
               // the one retry observer.
               MessageObserver remove = requests.remove(receiveMessage.getRequestId());
               if (remove!=null){
                   remove.cancelTask();
               }
               messageInfo.setMessageId(receiveMessage.getData().getMessageId());
               messageInfo.setCreateAt(receiveMessage.getData().getCreateAt());
               // Status 0 marks the message as sent, 1 as failed; both paths notify the listener
               // with false and write the row back.
               if (receiveMessage.isSuccess()) {
                   messageInfo.setSendStatus(0);
                   updateMessageInfo(messageInfo);
               } else {
                   dealFailureMsg(messageInfo);
               }
           }
       });
    }

    /**
     * 推送消息处理
     */
    private void receiveMessage(String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReceiveMessage receiveMessage = gson.fromJson(text, ReceiveMessage.class);
                MessageInfo data = receiveMessage.getData();
                // 拿到数据给ACK赋值
                ACKInfo ackInfo= new ACKInfo();
                ACKMessage ackMessage = new ACKMessage();
                ackMessage.setEvent(receiveMessage.getEvent());
                ackMessage.setRequestId(receiveMessage.getRequestId());
                ackMessage.setSuccess(receiveMessage.isSuccess());
                ackInfo.setConversationId(data.getConversationId());
                ackInfo.setMessageId(data.getMessageId());
                ackMessage.setData(ackInfo);
                sendMessage(gson.toJson(ackMessage));
                if (receiveMessage.isSuccess()){
                    // Stored as sent after its image size is taken from the URL. Without a
                    // listener a global broadcast carries the conversationId so list screens can
                    // refresh.
                    data.setSendStatus(0);
                    dealWidthHeightForMessage(data);
                    dbManager.insertMessageInfo(data);
                    if (responseListner!=null){
                        responseListner.onRespnse(data,true);
                    }else {
                        Intent intent = new Intent("com.renvovel.consult.MESSAGE_REFRESH");
                        intent.putExtra("conversationId",data.getConversationId());
                        MessageService.this.sendBroadcast(intent);
                    }
                    // A system notification is shown only when the application's activity count is
                    // zero or less.
                    if (((PlayApplication) MessageService.this.getApplication()).getmActivityCount()<=0){
                        NotificationUtils.getInstance().showNotification("CHAT_ID","未读消息","您有新的消息,请注意查收~");
                    }
                }
            }
        });
    }
    /**
     * 处理历史消息
     */
    private void recevieHistory(String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReceiveHistoryMessageModule receiveHistoryMessageModule = gson.fromJson(text, ReceiveHistoryMessageModule.class);
                // The reply's requestId stops the 5 s timeout from pullHistoryMessages. An
                // unsuccessful reply then neither stores anything nor calls the listener.
                MessageObserver remove = requests.remove(receiveHistoryMessageModule.getRequestId());
                if (remove!=null){
                    remove.cancelTask();
                }
                if (receiveHistoryMessageModule.isSuccess()){
                    List<MessageInfo> receiveList = receiveHistoryMessageModule.getData().getList();
                    if (receiveList!=null) {
                        // Messages are stored in list order, each with its image size parsed,
                        // before the whole page goes to the listener.
                        for (int i = 0; i < receiveList.size(); i++) {
                            MessageInfo messageInfo = receiveList.get(i);
                            dealWidthHeightForMessage(messageInfo);
                            dbManager.insertMessageInfo(messageInfo);
                       }
                        if (historyMessageListner!=null){
                        historyMessageListner.onResponse(receiveHistoryMessageModule.getData());
                    }
                    }
                }
            }
        });
    }
    /**
     * 图片消息先上传到服务器，上传成功获取到图片url后，再调用socket发送消息接口；文本消息直接发送
     */
    public final void sendMessage(MessageInfo messageInfo) {
       // Type 2 (image) goes through an HTTP upload first and type 1 (text) is sent at once; other
       // types are not sent.
       if (messageInfo.getMessageType()== 2){
           uploadImage(messageInfo);
       }else if (messageInfo.getMessageType()== 1){
           sendMsg(messageInfo);
       }
    }
    /**
     * For images the content sent is the remote URL plus its size: width 640 and height 480 give
     * url?x=640x480, which dealWidthHeightForMessage parses back on the receiving side.
     */
    private void sendMsg(MessageInfo messageInfo){
        SendMessageInfo sendMessageInfo = new SendMessageInfo();
        if (messageInfo.getMessageType()== 2){
           sendMessageInfo.setContent(messageInfo.getRemoteUrl()+"?x="+messageInfo.getWidth()+"x"+messageInfo.getHeight());
        }else {
            sendMessageInfo.setContent(messageInfo.getContent());
        }
        sendMessageInfo.setConversationId(messageInfo.getConversationId());
        sendMessageInfo.setMessageType(messageInfo.getMessageType());
        sendMessageInfo.setSeqId(messageInfo.getSeqId());
        SendMessage sendMessage = new SendMessage();
        sendMessage.setEvent("message/send");
        sendMessage.setSuccess(true);
        String s = String.valueOf(System.currentTimeMillis());
        sendMessage.setRequestId(s);
        sendMessage.setData(sendMessageInfo);
        // Sent once right away. The interval below first ticks 2 s later, so the resends go out at
        // 2 s and 4 s and the failure is marked at 6 s unless the reply arrives and cancels the
        // observer.
        sendMessage(gson.toJson(sendMessage));
        MessageObserver<SendMessage> messageSubscriber = new MessageObserver<SendMessage>() {
            @Override
            public void onNext(Long aLong) {
                if (aLong==accountTimes-1){//消息发送失败
                    requests.remove(getRequestId());
                    // The observer holds only the sent frame, so the message row is looked up
                    // again by conversationId and seqId before being marked failed.
                    dealFailureMsg(dbManager.queryMessageBySNSId(getSendData().getData().getConversationId(),getSendData().getData().getSeqId()));
                }else {
                    sendMessage(gson.toJson(getSendData()));
                }
            }
        };
        messageSubscriber.setSendData(sendMessage);
        messageSubscriber.setRequestId(s);
        requests.put(s,messageSubscriber);
        Observable.interval(2 * 1000, 2 * 1000, TimeUnit.MILLISECONDS)
                .take(accountTimes)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(messageSubscriber);
    }

    /**
     * 已读消息回执
     */
    public void sendMarkReadMessage(MarkReadInfo markReadInfo){
        // Tells the server which messages were read; sent once with no retry, and dropped if there
        // is no socket.
        MarkReadMessage markReadMessage = new MarkReadMessage();
        markReadMessage.setEvent("message/read");
        markReadMessage.setSuccess(true);
        markReadMessage.setRequestId(String.valueOf(System.currentTimeMillis()));
        markReadMessage.setData(markReadInfo);
        sendMessage(gson.toJson(markReadMessage));
    }

    /**
     * 拉取历史消息
     */
    public void pullHistoryMessages(SendHistoryMessageInfo sendHistoryMessageInfo, HistoryMessageListner historyMessageListner) {
        // The listener is replaced on each call, so only the latest caller gets the reply or the
        // timeout null.
        this.historyMessageListner = historyMessageListner;
        SendHistoryMessageModule sendHistoryMessageModule = new SendHistoryMessageModule();
        sendHistoryMessageModule.setEvent("message/history");
        String requestId= String.valueOf(System.currentTimeMillis());
        sendHistoryMessageModule.setRequestId(requestId);
        sendHistoryMessageModule.setSuccess(true);
        sendHistoryMessageModule.setData(sendHistoryMessageInfo);
        sendMessage(gson.toJson(sendHistoryMessageModule));
        MessageObserver<Long> messageSubscriber = new MessageObserver<Long>() {
            @Override
            public void onNext(Long aLong) {
                if (MessageService.this.historyMessageListner!=null) {
                    MessageService.this.historyMessageListner.onResponse(null);
                }
            }
        };
        requests.put(requestId,messageSubscriber);
        // A single tick after 5 s reports null to the listener; recevieHistory cancels it when the
        // reply arrives first.
        Observable.timer(5,TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(messageSubscriber);
    }
    /**
     * Returns OkHttp's send result, which is true when the frame was queued. With no socket it
     * starts a connect and returns false, and the frame is not kept for later.
     */
    private boolean sendMessage(String text){
        if (_webSocket!=null) {
            boolean send = _webSocket.send(text);
            LogUtils.d(TAG,send+"发送消息："+text);
            return send;
        }else {
            LogUtils.d(TAG,"发送消息：_webSocket为null");
            initWebSocket();
        }
        return  false;
    }
    /**
     * Posts to the main-thread handler; callers use it to run handler code and listener calls on
     * the main thread.
     */
    private  final void runOnUiThread(Runnable runnable) {
        mHandler.post(runnable);
    }
    private void uploadImage(MessageInfo messageInfo){
        File file;
        if (messageInfo.getContent().contains("file://")) {
            file = new File(messageInfo.getContent().substring(7));
        }else {
            file = new File(messageInfo.getContent());
        }
        if (!file.exists()){
            dealFailureMsg(messageInfo);
            return;
        }
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        // The part is named "image" with a millisecond-time .jpeg file name and an image/png media
        // type. The token comes from the stored token, not the socket token.
        builder.addFormDataPart("image",new Date().getTime()+".jpeg",
                RequestBody.create(MediaType.parse("image/png"),file));
        RequestBody multipartBody = builder.build();
        Request request  = new Request.Builder()
                .url(HttpUtil.resolve("https://im-api.example/misc/upload/image?token= "+ FileUtils.getToken()))
                .post(multipartBody)
                .build();
        // Only used when no client exists yet; if the socket client was built first, its 10 s
        // timeouts and pings apply to uploads too.
        if (client==null){
            client = OkHttpUtils.getInstance().getOkHttpClient().newBuilder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
        }
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(()->dealFailureMsg(messageInfo));
            }
            @Override
            //子线程
            public void onResponse(Call call, Response response) {
                // The failure runnable is the default and is replaced only on HTTP 200 with a
                // parsed, successful upload reply, so a bad status, an unreadable body or a
                // rejected upload all end as failures on the main thread.
                Runnable runnable = ()-> dealFailureMsg(messageInfo);
                if (response!=null&&response.code()==200){
                    try {
                        UploadFileAckModule uploadFileAck =  new Gson().fromJson(response.body().string(),
                                UploadFileAckModule.class);
                        if (uploadFileAck!=null&& uploadFileAck.isSuccess()){
                            runnable = ()-> {
                                // Image messages keep the returned URL as remoteUrl, other types
                                // as content. The row is updated before sendMsg sends it over the
                                // socket.
                                if (messageInfo.getMessageType()==2) {
                                    messageInfo.setRemoteUrl(uploadFileAck.getData().getUrl());
                                }else {
                                    messageInfo.setContent(uploadFileAck.getData().getUrl());
                                }
                                dbManager.updateMessageInfo(messageInfo);
                                sendMsg(messageInfo);
                            };
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                runOnUiThread(runnable);
            }
        });
    }
    /**
     * Status 1 marks a chat message as failed; the listener hears about it before the database row
     * is updated.
     */
    private void dealFailureMsg(MessageInfo messageInfo){
        messageInfo.setSendStatus(1);
        updateMessageInfo(messageInfo);
    }
    private void updateMessageInfo(MessageInfo messageInfo){
        if (responseListner!=null){
            responseListner.onRespnse(messageInfo,false);
        }
        dbManager.updateMessageInfo(messageInfo);
    }
    /**
     * Worked case: "h/a.jpg?x=640x480" is cut to "?x=640x480", the last "x" is at index 6, and 3 <
     * 6 gives width "640" and height "480". The lowercase marker is checked first, and both parts
     * must be plain integers for Integer.parseInt.
     */
    private void dealWidthHeightForMessage(MessageInfo data) {
        if (data.getMessageType() == 2) {
            String content = data.getContent();
            boolean haswh = false;
            String wh = "?x=";
            if (content.contains(wh) || (haswh = content.contains("?X="))) {
                if (haswh) {
                    wh = "?X=";
                }
                content = content.substring(content.indexOf(wh));
                int len = content.lastIndexOf("x");
                if (wh.length() < len) {
                    String subw = content.substring(wh.length(), len);
                    data.setWidth(Integer.parseInt(subw));
                    data.setHeight(Integer.parseInt(content.substring(len + 1)));
                }
            }
        }
    }
    /**
     * Returns AppUtils.isForeground for the five listed activity classes; the list is built by an
     * anonymous LinkedList subclass with an initializer block.
     */
    private boolean inReconnectActivity(Context context){

       return AppUtils.isForeground(context, new LinkedList<String>(){
            {
                add(IMActivity.class.getName());
                add(ConsultationLogActivity.class.getName());
                add(CallingActivity.class.getName());
                add(RandomMatchActivity.class.getName());
                add(ClassIMActivity.class.getName());
            }
        });
    }
    private void updateTokenReconnect(){
        // No held token, or a held token matching the stored one with no socket, leads to a
        // connect. A held token that differs from the stored one closes the socket first, so
        // initWebSocket reopens with the stored token; the 1500 ms throttle can still turn the
        // connect into a no-op.
        if (!TextUtils.isEmpty(token)) {
            if (token.equals(FileUtils.getToken())) {
                if (_webSocket == null) {
                    initWebSocket();
                }
            } else {
                close("刷新token前关闭");
                initWebSocket();
            }
        }else {
            initWebSocket();
        }
    }
    private boolean isReceiveNotifyBill;
    /**
     * Gets the raw JSON of audio/rand and forwarded audio/match events on the main thread.
     */
    private MatchCallListner matchCallListner;

    public void setMatchCallListner(MatchCallListner matchCallListner) {
        this.matchCallListner = matchCallListner;
    }
    /**
     * Asks the server for a random match; returns whether the frame was queued, and the answer
     * arrives as an audio/rand event.
     */
    public boolean sendBill() {
        BaseMessageModule module = new BaseMessageModule();
        module.setEvent("audio/rand");
        module.setSuccess(true);
        module.setRequestId(String.valueOf(System.currentTimeMillis()));
      return   sendMessage(gson.toJson(module));

    }

    /**
     * Forwards the raw frame text to the listener on the main thread; it is not parsed here.
     */
    private void recevieMatch(String matchAck) {
       runOnUiThread(()->{
           if (matchCallListner!=null){
               matchCallListner.onResponse(matchAck);
           }
       });
    }

    /**
     * Sent once with no retry and no reply handling.
     */
    public void reportCall(ReportCallInfo info ) {
        ReportCallMessage reportMessage = new ReportCallMessage();
        reportMessage.setEvent("audio/report");
        reportMessage.setSuccess(true);
        reportMessage.setRequestId(String.valueOf(System.currentTimeMillis()));
        reportMessage.setData(info);
        sendMessage(gson.toJson(reportMessage));
    }
    /**
     * Gets the raw JSON of audio/call and forwarded audio/match events on the main thread.
     */
    private MatchCallListner assignAudioCallListner;

    public void setAssignAudioCallListner(MatchCallListner assignAudioCallListner) {
        this.assignAudioCallListner = assignAudioCallListner;
    }

    /**
     * Requests a call with a given counselor; returns whether the frame was queued, and the answer
     * arrives as an audio/call event.
     */
    public boolean assignAudioCall(AssignAudioCallInfo info) {
        AssignAudioCallMessage assignAudioCallMessage = new AssignAudioCallMessage();
        assignAudioCallMessage.setEvent("audio/call");
        assignAudioCallMessage.setSuccess(true);
        assignAudioCallMessage.setRequestId(String.valueOf(System.currentTimeMillis()));
        assignAudioCallMessage.setData(info);
        return sendMessage(gson.toJson(assignAudioCallMessage));
    }

    private void recevieAssignAudioCall(String assignAudioAck) {
        runOnUiThread(()->{
            if (assignAudioCallListner!=null){
                assignAudioCallListner.onResponse(assignAudioAck);
            }
        });
    }
    public void cancelCall(int counselorId) {
        CancelCallModule cancelCallMessage = new CancelCallModule();
        // DataBean is an inner class, so it is created through the outer message instance.
        CancelCallModule.DataBean dataBean = cancelCallMessage.new DataBean();
        dataBean.setCounselorId(counselorId);
        cancelCallMessage.setEvent("audio/cancel");
        cancelCallMessage.setSuccess(true);
        cancelCallMessage.setRequestId(String.valueOf(System.currentTimeMillis()));
        cancelCallMessage.setData(dataBean);
        sendMessage(gson.toJson(cancelCallMessage));
    }

    /**
     * Maps a join or leave requestId to its course id so recevieJoinMsg can name the course in a
     * reply.
     */
    HashMap<String, Integer> joinClassIDMap = new HashMap<>();
    /**
     * Join and leave use the same frame and differ only in event name; sent once with no retry
     * observer.
     */
    public void joinClassIM(boolean join, int courseId) {
        String requestId = String.valueOf(System.currentTimeMillis());
        joinClassIDMap.put(requestId,courseId);
        JoinClass leaveClass = new JoinClass();
        JoinClass.Data data = leaveClass.new Data();
        data.setCourseId(courseId);
        leaveClass.setSuccess(true);
        leaveClass.setRequestId(requestId);
        leaveClass.setData(data);
        if (join) {
            leaveClass.setEvent("course/live/join");
        }else {
            leaveClass.setEvent("course/live/leave");
        }
        sendMessage(gson.toJson(leaveClass));
    }
    public void sendCourseMessage(LiveMessage liveMessage){
        SendCourseMessage sendCourseMessage = new SendCourseMessage();
        String requestId = String.valueOf(System.currentTimeMillis());
        sendCourseMessage.setRequestId(requestId);
        sendCourseMessage.setSuccess(true);
        sendCourseMessage.setEvent("course/live/send");
        SendCourseMessage.Data   data = sendCourseMessage.new Data();
        data.setCourseId(liveMessage.getCourseId());
        data.setContent(liveMessage.getContent());
        // A reply carries the reply content type and the id of the message being replied to; a
        // plain message carries its own content type.
        if (liveMessage.getReplyId()==0) {
            data.setContentType(liveMessage.getContentType());
        }else {
            data.setContentType(liveMessage.getReplyContentType());
            data.setReplyId(liveMessage.getReplyId());
        }
        sendCourseMessage.setData(data);
        sendMessage(gson.toJson(sendCourseMessage));
        // Same timing as chat sends: resends at 2 s and 4 s, and at tick 2 (6 s) status 3 and a
        // listener call mark the failure, unless recevieLiveSendAck cancels first.
        MessageObserver<SendCourseMessage> messageSubscriber = new MessageObserver<SendCourseMessage>() {
            @Override
            public void onNext(Long aLong) {
                if (aLong==2){//消息发送失败
                    requests.remove(getRequestId());
                    dealFailureMsg(getLiveMessage());
                }else {
                    sendMessage(gson.toJson(getSendData()));
                }
            }
        };
        messageSubscriber.setSendData(sendCourseMessage);
        messageSubscriber.setLiveMessage(liveMessage);
        messageSubscriber.setRequestId(requestId);
        requests.put(requestId,messageSubscriber);
        Observable.interval(2 * 1000, 2 * 1000, TimeUnit.MILLISECONDS)
                .take(3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(messageSubscriber);
    }
    public void uploadImage(LiveMessage messageInfo){
        // Uploads the file at the message's local path with from=2; the reply is handled on the
        // main thread through the runnable below.
        File file = new File(messageInfo.getFileLocalPath());
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        builder.addFormDataPart("image",new Date().getTime()+".jpeg",
                RequestBody.create(MediaType.parse("image/png"),file));
        RequestBody multipartBody = builder.build();
        Request request  = new Request.Builder()
                .url(HttpUtil.resolve("https://im-api.example/misc/upload/image?from=2&token= "+ FileUtils.getToken()))
                .post(multipartBody)
                .build();
        if (client==null){
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
        }
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(()->dealFailureMsg(messageInfo));
            }

            @Override
            //子线程
            public void onResponse(Call call, Response response) {
                String bodyText = null;
                if (response!=null&&response.code()==200){
                    try {
                        // The body is read here on the OkHttp thread; the rest is handled inside
                        // the main-thread runnable.
                        bodyText = response.body().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                final String responseText = bodyText;
                runOnUiThread(()->{
                    if (responseText!=null){
                        UploadFileAckModule uploadFileAck =  new Gson().fromJson(responseText,
                                UploadFileAckModule.class);
                        if (uploadFileAck!=null&& uploadFileAck.isSuccess()){
                            // Only the bounds are decoded, giving the pixel size without loading
                            // the bitmap: 1080 by 1920 makes the content url?x=1080x1920 before
                            // sendCourseMessage, and the local file is then deleted.
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds=true;
                            BitmapFactory.decodeFile(file.getPath(), options);
                            messageInfo.setContent(uploadFileAck.getData().getUrl()+"?x="+options.outWidth+"x"+options.outHeight);
                            sendCourseMessage(messageInfo);
                            file.delete();
                        }else {
                            dealFailureMsg(messageInfo);
                        }
                    }else {
                        // A null body, from a non-200 status or a read error, marks the course
                        // message failed.
                        dealFailureMsg(messageInfo);
                    }
                });
            }
        });
    }

    public void pullHistoryMessage(PullHistoryMessageModule.Data data, ClassIMHistoryListner classIMHistoryListner) {
        // The listener is stored even when data is null, but then nothing is sent and no timer
        // starts.
        this.classIMHistoryListner = classIMHistoryListner;
        if (data==null){
            return;
        }
        PullHistoryMessageModule pullHistoryMessageModule = new PullHistoryMessageModule();
        pullHistoryMessageModule.setData(data);
        pullHistoryMessageModule.setEvent("course/live/history");
        pullHistoryMessageModule.setRequestId(String.valueOf(System.currentTimeMillis()));
        pullHistoryMessageModule.setSuccess(true);
      // A new timeout observer is built on each call, after the previous one is cancelled. Its
      // resends use the request of this call.
      if (classIMHistoryMessageObserver!=null) {
          classIMHistoryMessageObserver.cancelTask();
      }
          classIMHistoryMessageObserver = new MessageObserver<Long>() {
              @Override
              public void onNext(Long aLong) {
                  // Ticks come at 2, 4 and 6 s: ticks 0 and 1 resend this call's request, and tick
                  // 2 shows a toast and reports null, but only while a listener is set.
                  if (aLong<2){
                      sendMessage(gson.toJson(pullHistoryMessageModule));
                  }else {
                      if (MessageService.this.classIMHistoryListner!=null){
                          Toast toast = Toast.makeText(getApplicationContext(), "加入课堂失败，请重试", Toast.LENGTH_LONG);
                          toast.setGravity(Gravity.CENTER, 0, 0);
                          toast.show();
                          MessageService.this.classIMHistoryListner.onResponse(null);
                      }
                  }
              }
          };
        Observable.interval(2,2,TimeUnit.SECONDS)
                .take(3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(classIMHistoryMessageObserver);
        // Sent once the timeout observer exists: course/live/history cancels it on arrival.
        sendMessage(gson.toJson(pullHistoryMessageModule));
    }
    /**
     * Timeout observer of the latest course history pull; the course/live/history handler cancels
     * it.
     */
    private MessageObserver<Long> classIMHistoryMessageObserver;
    private ClassIMHistoryListner classIMHistoryListner;
    /**
     * Gets each pushed course message, and null after a send succeeds or fails, as a cue to
     * refresh.
     */
    private ClassResponseListner classResponseListner;

    private void liveReceive(String liveString){
        if (TextUtils.isEmpty(liveString)){
            return;
        }
        // Parsed on the socket thread and marked with status 0; only the listener call is posted
        // to the main thread.
        LiveReceive liveReceive = gson.fromJson(liveString, LiveReceive.class);
        LiveMessage liveMessage = liveReceive.getData();
        liveMessage.setStatus(0);
        dealMessage(liveMessage);
        runOnUiThread(()->{
        if (classResponseListner!=null){
            classResponseListner.onResponse(liveMessage);
        }
        });
    }
    private void recevieLiveSendAck(String liveString){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ACKLiveMessage receiveMessage = gson.fromJson(liveString, ACKLiveMessage.class);
                // Only acts while the send observer is still pending; after its 6 s give-up the
                // entry is gone and a late reply is ignored.
                MessageObserver remove = requests.remove(receiveMessage.getRequestId());
                if (remove!=null){
                    if (receiveMessage.isSuccess()){
                        // On success the reply's ids are copied onto the same LiveMessage the
                        // caller passed to sendCourseMessage, so screens holding it see the
                        // update.
                        LiveMessage messageInfo =  remove.getLiveMessage();
                        messageInfo.setReplyId(receiveMessage.getData().getReplyId());
                        messageInfo.setCourseLiveId(receiveMessage.getData().getCourseLiveId());
                        messageInfo.setCourseId(receiveMessage.getData().getCourseId());
                        dealSuccessMsg(messageInfo);
                    }else {
                        if (receiveMessage.getError()!=null){
                            ViewUtils.showMiddleToast(receiveMessage.getError().getMessage());
                        }
                        // On failure the server's error text, if any, is shown before the message
                        // is marked failed; the observer is cancelled on both paths.
                        dealFailureMsg(remove.getLiveMessage());
                    }
                    remove.cancelTask();
                }
            }
        });

    }
    private void recevieHistoryMessage(String liveHistory){
        if (TextUtils.isEmpty(liveHistory)){
            return;
        }
        HistoryMessageModule  historyMessageModule = gson.fromJson(liveHistory, HistoryMessageModule.class);
        HistoryMessageModule.HistoryMessageInfo historyMessageInfo= historyMessageModule.getData();
        List<LiveMessage> messageInfoList = historyMessageInfo.getList();
        for (LiveMessage liveMessage:messageInfoList){
            // A message counts as sent by this user when its userId equals the selfUserId in the
            // reply; each also gets its size or audio length parsed.
            liveMessage.setSender(historyMessageInfo.getSelfUserId()==liveMessage.getUserId());
            dealMessage(liveMessage);
        }
        runOnUiThread(()->{
            if (classIMHistoryListner!=null){
                classIMHistoryListner.onResponse(historyMessageModule);
            }
        });
    }
    private void dealSuccessMsg(LiveMessage liveMessage){
        // Status 0 marks a course message sent and 3 failed; the object is changed in place and
        // the listener gets null.
        liveMessage.setStatus(0);
        if (classResponseListner!=null){
            classResponseListner.onResponse(null);
        }
    }
    private void dealFailureMsg(LiveMessage liveMessage){
        liveMessage.setStatus(3);
        if (classResponseListner!=null){
            classResponseListner.onResponse(null);
        }
    }
    private void dealMessage(LiveMessage liveMessage){
        // Images: "u?x=640x480" becomes "640x480" after the marker, and the first "x" splits width
        // 640 from height 480. Audio (type 3): "u?x=12.5" gives 12.5 seconds.
        if (liveMessage.getContentType()==2){
            String content = liveMessage.getContent();
            boolean hasX = content.contains("?x=");
            String wh = "?x=";
            if (hasX || content.contains("?X=")){
                if (!hasX){
                    wh = "?X=";
                }
                content = content.substring(content.indexOf(wh)+wh.length(),content.length());
                liveMessage.setWidth(Integer.parseInt(content.substring(0,content.indexOf("x"))));
                liveMessage.setHeight(Integer.parseInt(content.substring(content.indexOf("x")+1)));
            }
        }else if (liveMessage.getContentType()==3){
            String content = liveMessage.getContent();
            if (content.contains("?")){
                liveMessage.setAudioSeconds(Float.parseFloat(content.substring(content.indexOf("?x=")+3,content.length())));
            }
        }
    }
    public void setClassResponseListner(ClassResponseListner classResponseListner) {
        this.classResponseListner = classResponseListner;
    }
}
