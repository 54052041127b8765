/*
 * Runs the chat screen for one conversation: messages load from DBManager into the shared list
 * chatInfos, and ImListAdapetr draws them, oldest at the top. The activity binds to
 * MessageService, which sends outgoing rows and returns server replies through a
 * MessageResponseListner that either appends new messages or updates the send status of pending
 * ones. Pull-to-refresh first pages older messages from the local database and then asks the
 * service for more. The extension grid starts photo picking, the camera, a paid call check and a
 * drawing board, and any picture that comes back is compressed and sent as an image message.
 * messageService stays null until the binding connects, so each use of it checks for null first.
 */
package com.renvovel.knarfytrebil.player.consultation;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.CheckOrderModule;
import com.renvovel.knarfytrebil.player.third3.httpzoid.HttpResponse;
import com.renvovel.knarfytrebil.player.util.AppUtils;
import com.renvovel.knarfytrebil.player.util.CompressPicture;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.NetWorkUtil;
import com.renvovel.knarfytrebil.player.util.PhotoUtils;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;
import com.renvovel.knarfytrebil.player.util.permission.RxPermissions;
import com.renvovel.knarfytrebil.player.websocket.DBManager;
import com.renvovel.knarfytrebil.player.websocket.HistoryMessageListner;
import com.renvovel.knarfytrebil.player.websocket.IMActivityInfo;
import com.renvovel.knarfytrebil.player.websocket.MessageResponseListner;
import com.renvovel.knarfytrebil.player.websocket.MessageService;
import com.renvovel.knarfytrebil.player.websocket.module.GetCounselorId;
import com.renvovel.knarfytrebil.player.websocket.module.MarkReadInfo;
import com.renvovel.knarfytrebil.player.websocket.module.MessageInfo;
import com.renvovel.knarfytrebil.player.websocket.module.ReceiveHistoryMessageInfo;
import com.renvovel.knarfytrebil.player.websocket.module.SendHistoryMessageInfo;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

public class IMActivity extends BaseActivity implements View.OnClickListener,View.OnLayoutChangeListener {

    private ListView list;
    private SwipeRefreshLayout swipe_refresh;/*下拉*/

    private ImageView iv_send;/*扩展区开关*/
    private Button btn_send;/*发送*/
    private EditText edit_message;
    private GridView gv_select;

    private CustomWaitDialog customWaitDialog;

    private TextView headTitle;

    private ImListAdapetr listAdapetr;
    /**
     * Backing list for ImListAdapetr, ordered oldest first. History is inserted at index 0 and new
     * or resent messages are added at the end, so index 0 is the top row on screen.
     */
    private List<MessageInfo> chatInfos;
    /**
     * 计算是否显示时间时使用
     */
    private MessageInfo fistChatInfo;
    /**
     * fistChatInfo and lastChatInfo mark where the timestamp pass in
     * ImListAdapetr.notifyDataSetChanged last stopped. When index 0 changes, older rows were
     * prepended. Otherwise only rows after lastChatInfo are checked.
     */
    private MessageInfo lastChatInfo;
    /**
     * Read from the launching intent in initData. Its userId decides which rows are drawn on the
     * right as the local user's own messages, and its seqId is a lower bound for outgoing sequence
     * numbers.
     */
    private IMActivityInfo iMActivityInfo;
    private String avatar;/*头像*/

    private DBManager dbManager;
    /**
     * Last sequence number used for outgoing messages. It is raised with a pre-increment before
     * each send or resend. The response listener matches server echoes against it to find the
     * pending row to update.
     */
    private long seqId;
    private long conversationId;

    private MessageServiceConn messageServiceConn;
    /**
     * Stays null until MessageServiceConn.onServiceConnected runs. Sending, marking read and
     * pulling history all skip their work while it is null.
     */
    private MessageService messageService;

    private MessageResponseListner messageResponseListner;
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener;


    /**
     * The order of these icons must match the position switch in IMGridAdapter.getView: album,
     * camera, call, drawing board.
     */
    private int[] grid_items = new int[]{
            R.mipmap.chat_icon_image,
            R.mipmap.chat_icon_photograph,
            R.mipmap.chat_icon_phone,
            R.mipmap.chat_icon_painting
    };

    private ClipboardManager mClipboardManager;
    private ClipData mClipData;

    /**
     * Read in onDestroy; when true, a refresh broadcast goes out so other screens can reload their
     * message lists.
     */
    private boolean isHasNewMessage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        clearWindowBackground();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_layout);
        // initView must run before initData, because initData attaches listeners and adapters to
        // the views that initView looks up.
        initView();
        initData();
        // With fewer than 10 rows, counting the placeholder that initData appends, one page of
        // history is loaded at once. Calling the listener directly does not show the refresh
        // spinner. bindService below connects later, so messageService is still null here. If the
        // local database has nothing older, loadMoreFromServer therefore sends no request at this
        // point.
        if (chatInfos.size() < 10) {
            onRefreshListener.onRefresh();
        }
        initSoftKey();
        // BIND_AUTO_CREATE starts the service if it is not running. The binder arrives later, in
        // MessageServiceConn.onServiceConnected on the main thread, not during this call.
        Intent intent = new Intent(this, MessageService.class);
        messageServiceConn = new MessageServiceConn();
        bindService(intent, messageServiceConn, BIND_AUTO_CREATE);

        // The starting sequence is the larger of the local maximum and the value from the intent.
        // Example: database 41 and intent 45 give 45, so the next outgoing message gets 46.
        seqId = dbManager.getMaxSeqId(conversationId, iMActivityInfo.getUserId());
        if (seqId < iMActivityInfo.getSeqId()) {
            seqId = iMActivityInfo.getSeqId();
        }

        // The listener is built before the connection callback can run, so it is already set when
        // onServiceConnected passes it to the service.
        messageResponseListner = new MessageResponseListner() {
            @Override
            public void onRespnse(MessageInfo messageInfo, boolean isNew) {
                // The service can report messages for any conversation; anything outside this one
                // is ignored.
                if (messageInfo.getConversationId() != conversationId) {
                    return;
                }
                // A new incoming message is marked read on the server right away and appended at
                // the bottom.
                if (isNew) {
                    markRead();
                    chatInfos.add(messageInfo);
                } else {
                    // An echo of a message this screen sent is matched by conversation and seqId.
                    // Its server messageId and send status replace the local ones. The scan runs
                    // from the end, where recent sends sit, and it updates every match without
                    // stopping.
                    for (int i = chatInfos.size() - 1; i >= 0; i--) {
                        if (chatInfos.get(i).getConversationId() == messageInfo.getConversationId() && chatInfos.get(i).getSeqId() == messageInfo.getSeqId()) {
                            chatInfos.get(i).setMessageId(messageInfo.getMessageId());
                            chatInfos.get(i).setSendStatus(messageInfo.getSendStatus());
                        }
                    }
                }
                // Redraws the list, which also reruns the timestamp pass in the adapter's
                // override.
                listAdapetr.notifyDataSetChanged();
            }
        };
    }

    /**
     * 获取 View
     */
    public void initView(){
        list       =   (ListView)findViewById(R.id.list);
        swipe_refresh    = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipe_refresh.setColorSchemeResources(R.color.blue, R.color.blue);

        iv_send     =   (ImageView)findViewById(R.id.iv_send);
        btn_send     =   (Button)findViewById(R.id.btn_send);
        edit_message =   (EditText)findViewById(R.id.edit_message);
        gv_select    =   (GridView)findViewById(R.id.gv_select);

        headTitle = (TextView) findViewById(R.id.headTitle);

        iv_send.setOnClickListener(this);
        btn_send.setOnClickListener(this);
        customWaitDialog = new CustomWaitDialog(this);

        // Installs the slide-in animation that the grid children play when the grid is laid out.
        gv_select.setLayoutAnimation(geGridLayoutAnimationController());
    }

    public void initData(){
        // The rest of the screen assumes this extra is present. Its conversationId scopes every
        // database query and every server call that follows.
        iMActivityInfo = (IMActivityInfo)getIntent().getSerializableExtra("iMActivityInfo");
        conversationId = iMActivityInfo.getConversationId();

        mClipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        dbManager = new DBManager(this);
        avatar = iMActivityInfo.getAvatar();

        // First page, counted down from the largest local messageId. The page size is set by
        // DBManager.queryMessageInfoList.
        chatInfos =  dbManager.queryMessageInfoList(conversationId, dbManager.getMaxMessageId(conversationId));

        /*聊天系统默认消息*/
        MessageInfo messageInfo = new MessageInfo();
        // Placeholder row with type -1, appended at the bottom. getView hides every part of rows
        // whose type is not 1, 2 or 5. The first-timestamp loop in notifyDataSetChanged also skips
        // type -1.
        messageInfo.setConversationId(conversationId);
        messageInfo.setMessageType(-1);
        messageInfo.setSendStatus(0);
        messageInfo.setUserId(iMActivityInfo.getUserId());
        chatInfos.add(messageInfo);

        /*渲染标题*/
        headTitle.setText(iMActivityInfo.getName());
        // Swaps the grid toggle for the send button once the field has text, and back again when
        // it is empty.
        edit_message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                if(cs.length()>0){
                    iv_send.setVisibility(View.GONE);
                    btn_send.setVisibility(View.VISIBLE);
                }else{
                    iv_send.setVisibility(View.VISIBLE);
                    btn_send.setVisibility(View.GONE);
                }
                // The toast fires only when the length equals exactly 1000, not when it is above
                // 1000.
                if (cs.length() == 1000) {
                    ViewUtils.showMiddleToast("输入字数已达上限");
                }
            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        // Touching the message list collapses the extension grid. Returning false lets the list
        // still scroll normally.
        list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (gv_select.getVisibility() == View.VISIBLE) {
                    gv_select.setVisibility(View.GONE);
                }
                return false;
            }
        });
        // A pull gesture and the initial load in onCreate both go through loadMore.
        onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMore();
            }
        };
        swipe_refresh.setOnRefreshListener(onRefreshListener);

        /*聊天扩展区视图 填充数据*/
        gv_select.setAdapter(new IMGridAdapter());

        // Calling notifyDataSetChanged through the override runs the timestamp pass once before
        // the first draw.
        listAdapetr = new ImListAdapetr();
        list.setAdapter(listAdapetr);
        listAdapetr.notifyDataSetChanged();

        // Starts at the bottom row, which is the placeholder row.
        if (chatInfos.size() != 0) {
            list.setSelection(chatInfos.size() - 1);
        }

    }

    /**
     * 下拉加载更多的消息记录
     */
    public void loadMore() {
        // NORMAL transcript mode stops the list from jumping to the bottom when rows are added at
        // the top.
        list.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        if (chatInfos.size() == 0) {
            loadMoreFromServer();
            return;
        }
        // Asks for messages older than the current top row. An empty result sends the request to
        // the server path instead.
        List<MessageInfo> historyChatInfos = dbManager.queryMessageInfoList(conversationId,chatInfos.get(0).getMessageId() - 1);
        if (historyChatInfos.size() == 0) {
            loadMoreFromServer();
        } else {
            // After prepending, selecting index historyChatInfos.size() keeps the former top row
            // in view. Example: 20 older rows added puts the old row 0 at row 20.
            chatInfos.addAll(0, historyChatInfos);
            listAdapetr.notifyDataSetChanged();
            swipe_refresh.setRefreshing(false);
            list.setSelection(historyChatInfos.size());
        }
    }

    /**
     * 本地没有更早的记录时，从服务器拉取历史消息。
     */
    public void loadMoreFromServer() {
        // Only runs when the service is bound.
        if (messageService != null) {
            SendHistoryMessageInfo sendHistoryMessageInfo = new SendHistoryMessageInfo();
            sendHistoryMessageInfo.setConversationId(conversationId);
            // The server is asked for messages older than the smallest messageId stored locally.
            sendHistoryMessageInfo.setLastMessageId(dbManager.getMinMessageId(conversationId));
            messageService.pullHistoryMessages(sendHistoryMessageInfo, new HistoryMessageListner() {
                @Override
                public void onResponse(ReceiveHistoryMessageInfo receiveHistoryMessageInfo) {
                    if (receiveHistoryMessageInfo != null) {
                        // The result is re-read from the local database, not from the response
                        // object. The query starts just below the current top row, or from the
                        // largest local id when the top row is the type -1 placeholder.
                        List<MessageInfo> historyChatInfos = dbManager.queryMessageInfoList(conversationId, chatInfos.get(0).getMessageType() == -1 ? dbManager.getMaxMessageId(conversationId) : chatInfos.get(0).getMessageId() - 1);
                        if (historyChatInfos != null && historyChatInfos.size() > 0) {
                            chatInfos.addAll(0, historyChatInfos);
                            listAdapetr.notifyDataSetChanged();
                            list.setSelection(historyChatInfos.size());
                            /*消息记录小于10行*/
                            if (historyChatInfos.size() < 10) {
                                // Fewer than 10 rows back is taken to mean history is exhausted,
                                // so pulling is disabled. A full page keeps pulling enabled.
                                swipe_refresh.setEnabled(false);
                            } else {
                                swipe_refresh.setEnabled(true);
                            }
                        } else {
                            swipe_refresh.setEnabled(false);
                        }
                    }
                    // The spinner is stopped for every response, including a null one.
                    swipe_refresh.setRefreshing(false);
                }
            });
        }
    }

    /**
     * 触摸输入框时收起扩展区
     */
    public void initSoftKey(){
        // Pressing the input hides the grid and switches to ALWAYS_SCROLL, so the list stays
        // pinned to the bottom while the keyboard shrinks it.
        edit_message.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    gv_select.setVisibility(View.GONE);
                    list.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }
                return false;
            }
        });
    }

    /**
     * DBManager.markRead returns message ids, and they are sent to the server as a MarkReadInfo.
     * Runs when the service connects and for each new incoming message.
     */
    public void markRead() {
       List<Long> ids  = dbManager.markRead(conversationId);
        if (ids == null || ids.size() > 0) {
            MarkReadInfo markReadInfo = new MarkReadInfo();
            markReadInfo.setConversationId(conversationId);
            markReadInfo.setMessageIds(ids);
            if (messageService != null) {
                messageService.sendMarkReadMessage(markReadInfo);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        list.addOnLayoutChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (messageService != null) {
            // Detaches this activity's listener from the service before unbinding.
            messageService.setResponseListner(null);
        }
        unbindService(messageServiceConn);
        if (isHasNewMessage){
            Intent intent = new Intent("com.renvovel.consult.MESSAGE_REFRESH");
            sendBroadcast(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_send:
                // A new controller is installed on every toggle, so the grid children play the
                // slide-in each time the grid is shown.
                gv_select.setLayoutAnimation(geGridLayoutAnimationController());
                list.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                if (gv_select.getVisibility() == View.VISIBLE) {
                    gv_select.setVisibility(View.GONE);
                } else {
                    // The keyboard is hidden before the grid is shown, so the two do not appear at
                    // the same time.
                    hideKeyboard(this);
                    gv_select.setVisibility(View.VISIBLE);
                }

                break;
            case R.id.btn_send:
                String msg = edit_message.getText().toString();
                // Input made only of whitespace is rejected. For accepted input, the untrimmed
                // text is sent.
                if (TextUtils.isEmpty(msg.trim())) {
                    ViewUtils.showMiddleToast("不能发送空格");
                    return;
                }
                edit_message.setText("");

                MessageInfo messageInfo = new MessageInfo();
                messageInfo.setConversationId(conversationId);
                messageInfo.setUserId(iMActivityInfo.getUserId());
                messageInfo.setContent(msg);
                messageInfo.setMessageType(1);
                // createAt is stored in seconds. getView multiplies it by 1000 before formatting
                // it.
                messageInfo.setCreateAt(System.currentTimeMillis() / 1000);
                // A provisional id one above the local maximum. The listener's echo path later
                // replaces it with the server's messageId, matching on seqId.
                messageInfo.setMessageId(dbManager.getMaxMessageId(conversationId) + 1);
                // Status 3 queues the row. The send itself happens when ImListAdapetr.getView
                // renders a row with status 3, which first switches it to 2 and then calls the
                // service.
                messageInfo.setSendStatus(3);
                messageInfo.setSeqId(++seqId);
                messageInfo.setStatus(1);
                dbManager.insertMessageInfo(messageInfo);
                chatInfos.add(messageInfo);
                listAdapetr.notifyDataSetChanged();
                break;
            case R.id.backImage:
                finish();
                break;
        }
    }

    /**收键盘*/
    public void hideKeyboard(Context context) {
        // Uses the window token of the focused view; if nothing has focus, the keyboard is left as
        // it is.
        Activity activity = ((Activity) context);
        if (activity == null) return;
        InputMethodManager manger = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        if (manger.isActive() && activity.getCurrentFocus() != null) {
            manger.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /*拨号网络　打电话*/
    public void callClickEvent() {
        // The wait dialog shown here is dismissed in complete().
        customWaitDialog.show();
        String contentUrl = "https://t-api.example/client2/v1/counseling/check-order?type=0&access-token=" + FileUtils.getToken();
        HttpUtil.httpGet(contentUrl, null, new ResHandler<CheckOrderModule>() {
            @Override
            public void success(CheckOrderModule response) {
                // A nonzero code shows the server's message and stops there.
                if (response.getCode() != 0) {
                    ViewUtils.showMiddleToast(response.getMsg());
                } else {

                    // A check value of "1" opens a pay screen for an existing order. Any other
                    // value starts a new call.
                    if ("1".equals(response.getData().getCheck())) {
                        Intent intent;

                        Calendar ca = Calendar.getInstance();
                        ca.setTimeZone(TimeZone.getTimeZone("GMT"));
                        /*获取时分秒*/
                        long time = Long.parseLong(response.getData().getDuration()) * 1000;
                        // duration is in seconds and is placed in a GMT calendar so the time
                        // fields split it up. Example: "3725" gives 3,725,000 ms, which reads as
                        // hour 1, minute 2, second 5. A non-numeric duration makes Long.parseLong
                        // throw.
                        ca.setTime(new Date(time));//这里time用毫秒为单位

                        // Channel type "1" opens RandomPayActivity with the split hour, minute and
                        // second fields. Any other value opens CallingPayActivity, which receives
                        // the server's formatted duration string instead.
                        if ("1".equals(response.getData().getChannel_type())) {
                            intent = new Intent(IMActivity.this, RandomPayActivity.class);
                            intent.putExtra("money", response.getData().getTotal());
                            intent.putExtra("headerImage", response.getData().getAvatar());
                            intent.putExtra("consultantname", response.getData().getCounselor_name());
                            intent.putExtra("orderId", response.getData().getOrder_sn());
                            intent.putExtra("is_comment", response.getData().getIs_comment());
                            intent.putExtra("hour", ca.get(Calendar.HOUR));
                            intent.putExtra("minute", ca.get(Calendar.MINUTE));
                            intent.putExtra("second", ca.get(Calendar.SECOND));
                            intent.putExtra("userMoney", response.getData().getUser_money());
                            intent.putExtra("amountPaid", response.getData().getAmount_paid());
                            intent.putExtra("total", response.getData().getTotal());
                            intent.putExtra("suggested_price", response.getData().getSuggested_price());
                            startActivity(intent);
                        } else {
                            intent = new Intent(IMActivity.this, CallingPayActivity.class);
                            intent.putExtra("money", response.getData().getTotal());
                            intent.putExtra("headerImage", response.getData().getAvatar());
                            intent.putExtra("consultantname", response.getData().getCounselor_name());
                            intent.putExtra("orderId", response.getData().getOrder_sn());
                            intent.putExtra("time", response.getData().getFormat_duration());
                            intent.putExtra("is_comment", response.getData().getIs_comment());
                            intent.putExtra("price", response.getData().getPrice());
                            intent.putExtra("amountPaid", response.getData().getAmount_paid());
                            intent.putExtra("userMoney", response.getData().getUser_money());
                            startActivity(intent);
                        }
                    } else {
                        // The call settings are written into the application-wide map.
                        Map<String, Object> param = PlayApplication.getMyApplication().getMap();

                        // On mobile data, a 2G connection aborts the call with a toast. Otherwise
                        // G34G records whether the call runs over mobile data (true) or over Wi-Fi
                        // (false).
                        if (!AppUtils.isWifiOn()) {
                            if (NetWorkUtil.NETWORK_CLASS_2_G == NetWorkUtil.getNetworkClass()) {
                                ViewUtils.showMiddleToast("您的网络环境不稳定，无法连接通话");
                                return;
                            }

                            param.put("G34G", true);
                        } else {
                            param.put("G34G", false);
                        }
                        // The conversation id is sent to the server to look up the counselor id
                        // needed to start the call.
                        getVoipnumber(iMActivityInfo.getConversationId());
                        param.put("consultantname", iMActivityInfo.getName());
                        param.put("headerImage", iMActivityInfo.getAvatar());
                        param.put("flag", "fix");
                    }

                }
            }

            @Override
            public void complete() {
                super.complete();
                customWaitDialog.dismiss();
            }
        });
    }

    public void getVoipnumber(long conversationId) {
        // The dialog may already be up from callClickEvent, so it is only shown when not showing.
        if (!customWaitDialog.isShowing()) {
            customWaitDialog.show();
        }
        String url = "https://t-api.example/misc/conversation/counselor/id?token=" + FileUtils.getToken();
        HashMap<String, String> param = new HashMap<>();
        param.put("conversationId", String.valueOf(conversationId));
        HttpUtil.http(url, param, new ResHandler<GetCounselorId>(){
            @Override
            public void success(GetCounselorId getCounselorId) {
                // On success the returned counselor id opens CallingActivity. On failure the
                // server's error text is shown, or null when the error is absent.
                if (getCounselorId.isSuccess()) {
                    callConsult(getCounselorId.getData().getCounselorId());
                } else {
                    ViewUtils.showMiddleToast(getCounselorId.getError() != null ? getCounselorId.getError().getMessage() : null);
                }
            }

            @Override
            public void error(String msg, HttpResponse response) {
                // Only the error path dismisses the dialog here.
                customWaitDialog.dismiss();
            }
        });
    }

    private void callConsult(String id) {
        Intent intent = new Intent(this, CallingActivity.class);
        intent.putExtra("counselorId", id);
        startActivity(intent);
    }

    @Override
    public void onStart() {
        // Before the activity becomes visible, a local broadcast asks for the websocket to
        // reconnect.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("BROADCAST_ACTION_RECONNECT_WEBSOCKET"));
        super.onStart();
    }

     /**
      * Request code for DrawingBoardActivity. onActivityResult handles it in its final branch,
      * which reads the result Uri.
      */
     private final int PIC_FROM_DRAW = 11;
    /**
     * Set when the camera is launched and read in onActivityResult for request code 1.
     */
    private File cameraFile = null;
    /**
     * Code 2 opens the in-app album with request code 2 after storage permission is granted. Any
     * other code asks for camera and storage permission, then starts the camera through PhotoUtils
     * with request code 1.
     */
    private void doHandlerPhoto(final int code) {
        if (code == 2) {
            RxPermissions permissions = new RxPermissions(this);
            permissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) {
                            if (aBoolean) {
                                /*打开相册*/
                                Intent intent = new Intent(IMActivity.this, PhotoAlbumActivity.class);
                                startActivityForResult(intent, 2);
                            } else {

                                ViewUtils.showMiddleToast(getString(R.string.storage_toast));

                            }
                        }
                    });
        } else {
            RxPermissions permissions = new RxPermissions(this);
            permissions.request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) {
                            if (aBoolean) {
                                // The file returned is kept so the result handler knows where the
                                // photo was written.
                                cameraFile = PhotoUtils.takePicture(IMActivity.this, "publish.jpeg", 1);
                            } else {
                                ViewUtils.showMiddleToast(getString(R.string.camera_toast));
                            }
                        }
                    });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored. Each branch compresses the picture first and then sends
        // it through sendImage.
        if (resultCode == RESULT_OK) {
            // Camera result: the image is read from cameraFile, not from the returned intent.
            if (requestCode == 1) {

                if (null != cameraFile) {
                    CompressPicture compressPicture = new CompressPicture();
                    Objects.requireNonNull(compressPicture).compress(this, cameraFile, compressPicture.new OnCompressCompleteListener() {
                        @Override
                        public void onComplete(File file) {
                            sendImage(file);
                        }
                    });
                } else {
                    ViewUtils.showMiddleToast("图片异常，请选择其他图片");
                }
            } else if (requestCode == 2) {
                // Album result: PhotoAlbumActivity returns file paths under "selectedImage".
                if (data != null) {
                    ArrayList<String> selectedImage = data.getStringArrayListExtra("selectedImage");
                    if(selectedImage!=null){
                        CompressPicture compressPicture = new CompressPicture();
                        Objects.requireNonNull(compressPicture).compress(this, selectedImage, compressPicture.new OnCompressCompleteListener() {
                            @Override
                            public void onComplete(File file) {
                                sendImage(file);
                            }
                        });
                    }
                }
            }else{
                // Any other request code, including the drawing board and the enlarged-image
                // screen, is handled only when the result carries a Uri. FileUtils.getPath turns
                // that Uri into a file path.
                if (data != null && data.getData() != null) {
                    File file = new File(FileUtils.getPath(this, data.getData()));
                    CompressPicture compressPicture = new CompressPicture();
                    Objects.requireNonNull(compressPicture).compress(this, file, compressPicture.new OnCompressCompleteListener() {
                        @Override
                        public void onComplete(File file) {
                            sendImage(file);
                        }
                    });
                }
            }
        }

    }

    /**
     * The message content is the local file path, which getView loads for display. Sending follows
     * the same status 3 route as text messages.
     */
    private void sendImage(File path) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setConversationId(conversationId);
        messageInfo.setContent(path.getAbsolutePath());

        /*只读取图片尺寸*/
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so the width and height are read without loading pixels.
        // getView uses them to size the bubble.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path.getPath(), options);
        messageInfo.setWidth(options.outWidth);
        messageInfo.setHeight(options.outHeight);

        messageInfo.setMessageType(2);
        messageInfo.setCreateAt(System.currentTimeMillis() / 1000);

        messageInfo.setSendStatus(3);
        messageInfo.setUserId(iMActivityInfo.getUserId());
        // Same id scheme as text: a provisional messageId of local max plus one, and the next
        // seqId.
        messageInfo.setMessageId(dbManager.getMaxMessageId(conversationId) + 1);
        messageInfo.setSeqId(++seqId);
        messageInfo.setStatus(1);
        dbManager.insertMessageInfo(messageInfo);
        chatInfos.add(messageInfo);

        listAdapetr.notifyDataSetChanged();
    }


    /**
     * Slide-in from the bottom with an overshoot of tension 1.7 over 500 ms. A delay of 0.15
     * staggers each child by 75 ms, which is 0.15 of the 500 ms duration.
     */
    private LayoutAnimationController geGridLayoutAnimationController() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
        OvershootInterpolator overshootInterpolator = new OvershootInterpolator(1.7f);
        animation.setInterpolator(overshootInterpolator);
        animation.setDuration(500);
        LayoutAnimationController layoutAnimationController = new LayoutAnimationController(animation);
        layoutAnimationController.setDelay(0.15f);
        return layoutAnimationController;
    }


    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    }

    /**
     * Shows the four grid_items icons and sends each tap to the action for its position.
     */
    class IMGridAdapter extends BaseAdapter {

        public IMGridAdapter() {
        }

        @Override
        public int getCount() {
            return grid_items.length;
        }

        @Override
        public Object getItem(int position) {
            return grid_items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call; convertView is not reused.
            View view = LayoutInflater.from(IMActivity.this).inflate(R.layout.chat_grid_item, null);
            ImageView iv_fuction = (ImageView) view.findViewById(R.id.iv_fuction);
            iv_fuction.setImageResource(grid_items[position]);

            iv_fuction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The positions follow the order of grid_items. The call entry needs
                    // RECORD_AUDIO permission before callClickEvent runs.
                    switch (position) {
                        case 0:
                            doHandlerPhoto(2);
                            break;
                        case 1:
                            doHandlerPhoto(1);
                            break;
                        case 2:
                            RxPermissions permissions = new RxPermissions(IMActivity.this);
                            permissions.request(Manifest.permission.RECORD_AUDIO)
                                    .subscribe(new Consumer<Boolean>() {
                                        @Override
                                        public void accept(Boolean aBoolean) {
                                            if (aBoolean) {
                                                callClickEvent();
                                            } else {
                                                ViewUtils.showMiddleToast(getString(R.string.record_toast));
                                            }
                                        }
                                    });
                            break;
                        case 3:
                            Intent intent = new Intent(IMActivity.this, DrawingBoardActivity.class);
                            startActivityForResult(intent, PIC_FROM_DRAW);
                            break;
                    }
                }
            });
            return view;
        }
    }


    /**
     * Renders chatInfos. It picks the layout by sender, sets time labels and send states, and
     * starts the network send for queued rows.
     */
    class ImListAdapetr extends BaseAdapter {

        public ImListAdapetr() {

        }

        @Override
        public int getCount() {
           return  chatInfos.size();
        }

        @Override
        public Object getItem(int i) {
            return chatInfos.get(i);
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is a message whose userId matches the local user and uses the right-hand
            // layout. Type 1 is any other message and uses the left-hand layout.
            if (chatInfos.get(position).getUserId() == iMActivityInfo.getUserId()) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int getViewTypeCount() {
            // With two view types, the list recycles only views of the same side, so each recycled
            // holder has that side's fields.
            return 2;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Before each redraw, sets the is_show_time flags on messages so times appear at the top
         * and after gaps. All times are compared in whole minutes (createAt / 60).
         */
        @Override
        public void notifyDataSetChanged() {
            if (chatInfos != null && chatInfos.size() > 0) {
                /*是否显示时间*/
                for(int i=0;i<chatInfos.size();i++){
                    // The first message that is not the type -1 placeholder always shows its time.
                    if(-1!=chatInfos.get(i).getMessageType()){
                        chatInfos.get(i).setIs_show_time(true);
                        break;
                    }
                }

                // On the first pass both anchors start at row 0.
                if (fistChatInfo == null && lastChatInfo == null) {
                    fistChatInfo = lastChatInfo = chatInfos.get(0);
                }
                // When row 0 changed, older rows were prepended. The new top shows its time, and
                // the new rows before the old top are scanned. A row with a gap of more than 4
                // minutes shows its time. If one falls in the same minute as the old top, it takes
                // the label and the old top loses it.
                if (chatInfos.get(0) != fistChatInfo) {
                    long timeLess = chatInfos.get(0).getCreateAt() / 60;
                    chatInfos.get(0).setIs_show_time(true);
                    for (int i = 1; i < chatInfos.indexOf(fistChatInfo); i++) {
                        if ((chatInfos.get(i).getCreateAt() / 60) == (fistChatInfo.getCreateAt() / 60)) {
                            chatInfos.get(i).setIs_show_time(true);
                            fistChatInfo.setIs_show_time(false);
                            break;
                        }
                        // Example: timeLess minute 100, so a row at minute 105 shows its time (gap
                        // 5), while a row at minute 104 does not (gap 4).
                        if ((chatInfos.get(i).getCreateAt() / 60) - timeLess > 4) {
                            chatInfos.get(i).setIs_show_time(true);
                            timeLess = chatInfos.get(i).getCreateAt() / 60;
                        }
                    }
                } else {
                    // When nothing was prepended, only rows after lastChatInfo are checked. Each
                    // row more than 4 minutes after the current anchor shows its time and becomes
                    // the new anchor.
                    for (int i = chatInfos.indexOf(lastChatInfo) + 1; i < chatInfos.size(); i++) {
                        if ((chatInfos.get(i).getCreateAt() / 60) - (lastChatInfo.getCreateAt() / 60) > 4) {
                            chatInfos.get(i).setIs_show_time(true);
                            lastChatInfo = chatInfos.get(i);
                        }
                    }
                }
                // Storing the current top lets the next pass detect a prepend.
                fistChatInfo = chatInfos.get(0);
            }
            super.notifyDataSetChanged();
        }

        /**
         * Both formatters use the device's default time zone.
         */
        private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (view == null) {
                // Holders are created only for new views. The right layout loads the user's own
                // avatar from FileUtils.getHeadUrl, and the left layout loads the conversation
                // avatar. A recycled view keeps the avatar that was loaded when it was created.
                int type = getItemViewType(position);
                switch (type) {
                    case 0:
                        view = LayoutInflater.from(IMActivity.this).inflate(R.layout.chat_list_item_right, null);
                        viewHolder = new ViewHolder();
                        viewHolder.created_at = (TextView) view.findViewById(R.id.created_at);
                        viewHolder.iv_image = (ImageView) view.findViewById(R.id.iv_image);
                        viewHolder.iv_progressbar = (ImageView) view.findViewById(R.id.iv_progressbar);
                        viewHolder.ll_root = view.findViewById(R.id.ll_root);
                        viewHolder.iv_avatar = (ImageView) view.findViewById(R.id.iv_avatar);
                        viewHolder.tv_msg = (TextView) view.findViewById(R.id.tv_msg);
                        viewHolder.iv_fail = (ImageView) view.findViewById(R.id.iv_fail);
                        viewHolder.iv_foreground = (ImageView) view.findViewById(R.id.iv_foreground);
                        ImageLoaderUtil.getInstance().loadCircleImage(FileUtils.getHeadUrl(), viewHolder.iv_avatar, R.mipmap.common_default_avatar);
                        viewHolder.top_view = view.findViewById(R.id.top_view);
                        view.setTag(viewHolder);
                        break;
                    case 1:
                        view = LayoutInflater.from(IMActivity.this).inflate(R.layout.chat_list_item_left, null);
                        viewHolder = new ViewHolder();
                        viewHolder.created_at = (TextView) view.findViewById(R.id.created_at);
                        viewHolder.iv_image = (ImageView) view.findViewById(R.id.iv_image);
                        viewHolder.iv_progressbar = (ImageView) view.findViewById(R.id.iv_progressbar);
                        viewHolder.ll_root = view.findViewById(R.id.ll_root);
                        viewHolder.iv_avatar = (ImageView) view.findViewById(R.id.iv_avatar);
                        viewHolder.iv_foreground = (ImageView) view.findViewById(R.id.iv_foreground);
                        viewHolder.tv_msg = (TextView) view.findViewById(R.id.tv_msg);
                        viewHolder.ll_follow_heart = (LinearLayout) view.findViewById(R.id.ll_follow_heart);
                        ImageLoaderUtil.getInstance().loadCircleImage(avatar, viewHolder.iv_avatar, R.mipmap.common_default_avatar);
                        viewHolder.top_view = view.findViewById(R.id.top_view);
                        view.setTag(viewHolder);
                        break;
                }
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // The visibility and long-click state are reset, because a recycled view may come from
            // a placeholder row that hid them.
            viewHolder.ll_root.setVisibility(View.VISIBLE);
            viewHolder.iv_avatar.setVisibility(View.VISIBLE);
            viewHolder.ll_root.setOnLongClickListener(null);

            // Only the first row shows top_view.
            if (position == 0) {
                viewHolder.top_view.setVisibility(View.VISIBLE);
            } else {
                viewHolder.top_view.setVisibility(View.GONE);
            }

            /*是否显示时间*/
            if (chatInfos.get(position).isIs_show_time()) {
                // Today's messages show only HH:mm; older messages also show the date.
                Date date = new Date(chatInfos.get(position).getCreateAt() * 1000);
                if (DateUtils.isToday(date.getTime())) {
                    viewHolder.created_at.setText(dateFormat.format(date));
                } else {
                    viewHolder.created_at.setText(simpleDateFormat.format(date));
                }
                viewHolder.created_at.setVisibility(View.VISIBLE);
            } else {
                viewHolder.created_at.setVisibility(View.GONE);
            }

            final ViewHolder finalViewHolder = viewHolder;
            if (getItemViewType(position) == 0) {
                /*****************渲染 发送状态******************/
                switch (chatInfos.get(position).getSendStatus()) {
                    // Send status is drawn only for the user's own rows. Status 0 clears the
                    // indicators, 1 shows a tappable fail icon, 2 shows the spinning progress
                    // image, and 3 starts the send.
                    case 0:
                        finalViewHolder.iv_progressbar.setVisibility(View.GONE);
                        finalViewHolder.iv_progressbar.clearAnimation();
                        finalViewHolder.iv_fail.setVisibility(View.GONE);
                        break;
                    case 1:
                        finalViewHolder.iv_fail.setVisibility(View.VISIBLE);
                        finalViewHolder.iv_progressbar.clearAnimation();
                        finalViewHolder.iv_progressbar.setVisibility(View.GONE);
                        // Tapping the fail icon resends: the row is moved to the end with a new
                        // time, a new seqId and a new provisional messageId. It is updated in the
                        // database and queued again as status 3, so the next render sends it.
                        finalViewHolder.iv_fail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                /*重发信息*/
                                chatInfos.get(position).setCreateAt(System.currentTimeMillis() / 1000);
                                MessageInfo messageInfo =  chatInfos.remove(position);
                                messageInfo.setSendStatus(3);
                                messageInfo.setSeqId(++seqId);
                                messageInfo.setMessageId(dbManager.getMaxMessageId(conversationId) + 1);
                                dbManager.updateMessageInfo(messageInfo);
                                chatInfos.add(messageInfo);
                                listAdapetr.notifyDataSetChanged();
                            }
                        });
                        break;
                    case 2:
                        finalViewHolder.iv_progressbar.setVisibility(View.VISIBLE);
                        final Animation animation = AnimationUtils.loadAnimation(IMActivity.this, R.anim.bufferring);
                        animation.setInterpolator(new LinearInterpolator());
                        finalViewHolder.iv_progressbar.startAnimation(animation);
                        finalViewHolder.iv_fail.setVisibility(View.GONE);
                        break;
                    case 3:
                        // The status is set to 2 before sending, so later renders of this row show
                        // the spinner and do not send it again.
                        chatInfos.get(position).setSendStatus(2);

                        viewHolder.iv_fail.setVisibility(View.GONE);
                        final Animation animatio = AnimationUtils.loadAnimation(IMActivity.this, R.anim.bufferring);
                        finalViewHolder.iv_progressbar.setVisibility(View.VISIBLE);
                        animatio.setInterpolator(new LinearInterpolator());
                        finalViewHolder.iv_progressbar.startAnimation(animatio);
                        sendMessage(chatInfos.get(position));
                        break;
                }
            } else if (getItemViewType(position) == 1) {
                // Left rows hide the drawing prompt by default; only type 5 shows it.
                finalViewHolder.ll_follow_heart.setVisibility(View.GONE);
            }
            /* 消息类型1. text信息*/
            if (chatInfos.get(position).getMessageType() == 1) {
                // Text rows with null content are left as the recycled view had them.
                if (chatInfos.get(position).getContent() != null) {

                    if (getItemViewType(position) == 0) {
                        finalViewHolder.tv_msg.setBackgroundResource(R.drawable.chat_bj_yellow);
                    } else if (getItemViewType(position) == 1) {
                        finalViewHolder.tv_msg.setBackgroundResource(R.drawable.chat_bj_gray);
                    }
                    finalViewHolder.tv_msg.setVisibility(View.VISIBLE);
                    finalViewHolder.iv_image.setVisibility(View.GONE);
                    finalViewHolder.iv_foreground.setVisibility(View.GONE);

                    finalViewHolder.tv_msg.setText(chatInfos.get(position).getContent());
                    finalViewHolder.ll_root.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // A long press copies the text to the system clipboard under the label
                            // "copy".
                            mClipData = ClipData.newPlainText("copy", chatInfos.get(position).getContent());  //ClipData,对系统剪贴版的源数据的引用
                            mClipboardManager.setPrimaryClip(mClipData);  //将源数据设置到剪贴板中
                            ViewUtils.showMiddleToast("复制成功！");
                            return false;   //返回false表示事件并没有完全处理完毕，后续View可以继续响应点击事件
                        }
                    });
                }

            } else if (chatInfos.get(position).getMessageType() == 5) {
                // Type 5 shows the drawing prompt in place of a bubble. Tapping it opens
                // DrawingBoardActivity with the message content as "prompt". ll_follow_heart is
                // looked up only for left-hand holders.
                if (getItemViewType(position) == 0) {
                    finalViewHolder.tv_msg.setBackgroundResource(R.drawable.chat_bj_yellow);
                } else if (getItemViewType(position) == 1) {
                    finalViewHolder.tv_msg.setBackgroundResource(R.drawable.chat_bj_gray);
                }
                finalViewHolder.tv_msg.setVisibility(View.GONE);
                finalViewHolder.iv_image.setVisibility(View.GONE);
                finalViewHolder.iv_foreground.setVisibility(View.GONE);
                finalViewHolder.ll_follow_heart.setVisibility(View.VISIBLE);
                finalViewHolder.ll_follow_heart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(IMActivity.this, DrawingBoardActivity.class);
                        intent.putExtra("prompt", chatInfos.get(position).getContent());
                        startActivityForResult(intent, PIC_FROM_DRAW);
                    }
                });

            } else if (chatInfos.get(position).getMessageType() == 2) {
                // Type 2 is an image. Tapping it opens EnlargeImageActivity with the image path or
                // URL, using a fade transition.
                finalViewHolder.tv_msg.setVisibility(View.GONE);
                finalViewHolder.iv_image.setVisibility(View.VISIBLE);
                finalViewHolder.iv_foreground.setVisibility(View.VISIBLE);
                finalViewHolder.iv_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(IMActivity.this, EnlargeImageActivity.class);
                        intent.putExtra("image", chatInfos.get(position).getContent());
                        startActivityForResult(intent, 10);
                        overridePendingTransition(R.anim.alphain, R.anim.alphaout);
                    }
                });

                /*渲染图片*/
                if (!TextUtils.isEmpty(chatInfos.get(position).getContent())) {

                    // The image keeps its aspect ratio and fits within a box of 160 dp on each
                    // side. Missing dimensions fall back to a 160 dp square.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) finalViewHolder.iv_image.getLayoutParams();

                    int width = chatInfos.get(position).getWidth();
                    int height = chatInfos.get(position).getHeight();
                    if (width == 0 || height == 0) {
                        width = ViewUtils.Dp2Px(160);
                        height = ViewUtils.Dp2Px(160);
                    }

                    // Example with Dp2Px(160) = 480: an 800×400 image becomes 480 wide and
                    // 480×400/800 = 240 high. A 300×200 image keeps its size.
                    if ((width > ViewUtils.Dp2Px(160) || height > ViewUtils.Dp2Px(160))) {
                        if (height > width) {
                            layoutParams.width = (ViewUtils.Dp2Px(160) * width) / height;
                            layoutParams.height = ViewUtils.Dp2Px(160);
                        } else {
                            layoutParams.height = (ViewUtils.Dp2Px(160) * height) / width;
                            layoutParams.width = ViewUtils.Dp2Px(160);
                        }
                        finalViewHolder.iv_image.setLayoutParams(layoutParams);
                        finalViewHolder.iv_foreground.setLayoutParams(layoutParams);
                    } else {
                        layoutParams.height = height;
                        layoutParams.width = width;
                        finalViewHolder.iv_image.setLayoutParams(layoutParams);
                        finalViewHolder.iv_foreground.setLayoutParams(layoutParams);
                    }

                    finalViewHolder.iv_image.setLayoutParams(layoutParams);
                    finalViewHolder.iv_foreground.setLayoutParams(layoutParams);

                    // The content may be a local path after sendImage or a remote address;
                    // chat_default shows while it loads.
                    ImageLoaderUtil.getInstance().loadImage(chatInfos.get(position).getContent(), finalViewHolder.iv_image, R.drawable.chat_default);

                }
            } else {
                // Any other type, including the -1 placeholder, hides the whole row. iv_fail is
                // only found in right-hand holders, hence the null check.
                if (finalViewHolder.iv_fail != null) {
                    finalViewHolder.iv_fail.setVisibility(View.GONE);
                }
                finalViewHolder.iv_progressbar.setVisibility(View.GONE);
                finalViewHolder.iv_avatar.setVisibility(View.GONE);
                finalViewHolder.ll_root.setVisibility(View.GONE);
                finalViewHolder.created_at.setVisibility(View.GONE);
            }
            return view;
        }

        /**
         * Silently does nothing while the service is unbound. The row has already been switched to
         * status 2 and keeps showing the spinner.
         */
        public void sendMessage(MessageInfo messageInfo) {
            if (messageService != null)
                messageService.sendMessage(messageInfo);
        }

        /**
         * Caches the view lookups for one row. ll_follow_heart is set only for left rows, and
         * iv_fail only for right rows.
         */
        class ViewHolder {
            View ll_root;
            ImageView iv_avatar;
            ImageView iv_image;
            TextView tv_msg;
            ImageView iv_fail;
            ImageView iv_progressbar;
            ImageView iv_foreground;
            TextView created_at;
            LinearLayout ll_follow_heart;/*绘画*/
            View top_view;
        }
    }

    /**
     * Receives the bound MessageService, gives it the response listener and reports reads.
     */
    class MessageServiceConn implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to MessageService.MessageController, which only works when the
            // service runs in this process.
            messageService = ((MessageService.MessageController) service).getService();
            messageService.setResponseListner(messageResponseListner);
            // Marks the conversation read as soon as the service can carry the request.
            markRead();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }
}
