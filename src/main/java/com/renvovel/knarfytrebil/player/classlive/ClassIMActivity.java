/*
 * Runs a course chat screen. It binds MessageService and registers a listener that appends
 * incoming LiveMessages to arrayList, which ClassIMAdapter renders. It then joins the course room
 * and pulls pages of history into the same list. In live mode, pull-to-refresh fetches older pages
 * and puts them in front; in playback mode (isPlayBack) the input bar is hidden and load-more
 * appends later pages. Local broadcasts toggle the mute banner, end the course or resend a text.
 * onDestroy leaves the room, detaches the callbacks and broadcasts the final collect status
 * together with the course id.
 */
package com.renvovel.knarfytrebil.player.classlive;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.dialog.ShareCommandDialog;
import com.renvovel.knarfytrebil.player.module.classlive.ClassDetailModule;
import com.renvovel.knarfytrebil.player.module.classlive.LiveMessage;
import com.renvovel.knarfytrebil.player.module.classlive.PullHistoryMessageModule;
import com.renvovel.knarfytrebil.player.module.newapi.BaseModel;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.websocket.MessageService;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ClassIMActivity extends BaseActivity implements View.OnClickListener{

    private TextView tv_title;
    private SmartRefreshLayout swipe_refresh;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private TextView btn_send;
    private EditText input_edit;
    private CheckBox collectCheck;
    private TextView forbiddenButton;

    private ShareCommandDialog shareCommandDialog;

    /**
     * Read from the intent (0 when absent) and used both to filter broadcasts and in every request
     * and outgoing message.
     */
    private int courseId;
    /**
     * -1 means the intent carried no value, which triggers getCourseDetail; otherwise an odd value
     * means collected, and each successful collect request adds one, so 0 becomes 1 (checked) and
     * 1 becomes 2 (unchecked).
     */
    private int collectStatus;
    private ClassIMAdapter classIMAdapter;
    /**
     * 载入是否为回放模式
     */
    private boolean isPlayBack;
    /**
     * Backing list shared with ClassIMAdapter: sent and received messages are appended at the end,
     * while history pages go in front in live mode and at the end in playback.
     */
    private ArrayList<LiveMessage> arrayList = new ArrayList<>();

    /**
     * Stays null until onServiceConnected, which is why the refresh listeners and onDestroy check
     * it.
     */
    private MessageService messageService;
    private MessageServiceConn messageServiceConn;
    private BroadcastReceiver forbiddenReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_im);

        courseId = getIntent().getIntExtra("courseId",0);
        collectStatus = getIntent().getIntExtra("collectStatus",-1);
        isPlayBack = getIntent().getBooleanExtra("isPlayBack",false);
        initView();
        // The extras are read before initView so the checkbox starts from the intent value; only a
        // missing value (-1) asks the server for the course detail.
        if (collectStatus == -1) {
            getCourseDetail();
        }
        tv_title.setText(getIntent().getStringExtra("title"));

        //bind message service
        messageServiceConn = new MessageServiceConn();
        Intent intent = new Intent(this, MessageService.class);

        // BIND_AUTO_CREATE creates the service if needed; chat setup continues in
        // MessageServiceConn.onServiceConnected, not here.
        bindService(intent,messageServiceConn, Context.BIND_AUTO_CREATE);

        forbiddenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Resend requests are handled before the course check below, so they run whatever
                // courseId the intent carries, and they reuse sendText with the given reply
                // fields.
                if ("BROADCAST_ACTION_REPEAT_SEND".equals(intent.getAction())){
                    sendText(intent.getStringExtra("content"),intent.getLongExtra("replyId",0),intent.getStringExtra("replyContent"));
                    return;
                }

                // Forbidden and over events for another course are dropped; an intent without a
                // courseId reads as 0.
                if (intent.getIntExtra("courseId",0) != courseId) {
                    return;
                }
                if ("BROADCAST_ACTION_FORBIDDEN".equals(intent.getAction())) {
                    if (intent.getBooleanExtra("forbidden",false)) {
                        forbiddenButton.setVisibility(View.VISIBLE);
                        ViewUtils.showMiddleToast("讲师开启了全员禁言");
                    } else {
                        forbiddenButton.setVisibility(View.GONE);
                        ViewUtils.showMiddleToast("讲师关闭了全员禁言");
                    }

                } else if ("BROADCAST_ACTION_OVER".equals(intent.getAction())) {
                    // An empty toast extra falls back to the default ended-course toast, which
                    // shows even in playback; a supplied toast is shown only outside playback.
                    if (TextUtils.isEmpty(intent.getStringExtra("toast"))) {
                        ViewUtils.showMiddleToast("此课程已结束");
                    } else {
                        //回放模式，不做提示
                        if (!isPlayBack) {
                            ViewUtils.showMiddleToast(intent.getStringExtra("toast"));
                        }
                    }
                    findViewById(R.id.rl_bottom).setVisibility(View.GONE);
                }
            }
        };
        IntentFilter filter = new IntentFilter("BROADCAST_ACTION_FORBIDDEN");
        filter.addAction("BROADCAST_ACTION_OVER");
        filter.addAction("BROADCAST_ACTION_REPEAT_SEND");
        // Registered through LocalBroadcastManager, so only in-app local broadcasts with these
        // three actions arrive; it is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(forbiddenReceiver,filter);
    }

    /**
     * Posts the course id with the stored token and, on a successful response, overwrites
     * collectStatus with the server's isCollect value and re-applies the parity rule to the
     * checkbox.
     */
    private void getCourseDetail() {
        HashMap<String,Object> params = new HashMap<>();
        params.put("id",String.valueOf(courseId));
        HttpUtil.http("https://api.example/misc/course/user/detail?token=" + FileUtils.getToken(), params, new ResHandler<ClassDetailModule>() {

            @Override
            public void success(ClassDetailModule result) {
                super.success(result);
                if (result.isSuccess()) {
                    collectStatus = result.getData().getIsCollect();
                    collectCheck.setChecked(collectStatus % 2 != 0);
                }
            }

            @Override
            public void complete() {

            }
        });
    }

    /**
     * Bridges the bind request to the chat setup; all wiring to the service happens once the
     * binder arrives.
     */
    class MessageServiceConn implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //获取服务对象
            messageService = ((MessageService.MessageController)service).getService();
            // The adapter is attached only after binding, so the list shows nothing until the
            // service is connected.
            recyclerView.setAdapter(classIMAdapter);
            messageService.setClassResponseListner(new ClassResponseListner() {
                @Override
                public void onResponse(LiveMessage liveMessage) {
                    // A null message still triggers a refresh and scroll, but nothing is appended.
                    if (liveMessage != null) {
                        // showTimestamp compares with the current last element, so it must run
                        // before the add.
                        showTimestamp(liveMessage);
                        arrayList.add(liveMessage);//聊天信息的列表
                    }
                    notifyDataSetChangedScrollToLast();
                }
            });
            // The room is joined before history is requested; live mode passes pullLastPage true
            // so the first page scrolls to the bottom, while playback passes false and does not
            // scroll.
            messageService.joinClassIM(true,courseId);
            loadMoreFromServer(!isPlayBack);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // Shows a leaving-the-classroom toast when the binding dies; no other cleanup is done
            // here.
            ViewUtils.showMiddleToast("离开课堂");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only when the service did connect: the listener is replaced with null and
        // pullHistoryMessage gets null data and callback, so this activity's callbacks are no
        // longer handed to the service, and then the room is left.
        if (messageService != null) {
            messageService.setClassResponseListner(null);
            messageService.pullHistoryMessage(null,null);
            messageService.joinClassIM(false,courseId);
        }
        FileUtils.setAudioPauseItem(-1);
        unbindService(messageServiceConn);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(forbiddenReceiver);
        AudioPlayManager.getInstance().release();
        // Reports the final collectStatus with the course id so other listeners of this action can
        // sync; this activity itself does not listen for it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent().setAction("com.renvovel.action.CLASSIM_COLLECT_STATUS").putExtra("collectStatus",collectStatus).putExtra("courseId",courseId));
    }

    private void initView() {
        tv_title = findViewById(R.id.tv_title);
        forbiddenButton = findViewById(R.id.forbiddenButton);

        collectCheck = findViewById(R.id.collect_check);
        collectCheck.setOnClickListener(this);
        // collectStatus still holds the intent value here; getCourseDetail or a collect click may
        // change it later.
        collectCheck.setChecked(collectStatus % 2 != 0);

        if (isPlayBack) {
            findViewById(R.id.ll_bottom).setVisibility(View.GONE);
        }

        swipe_refresh = findViewById(R.id.swipe_refresh);
        recyclerView = findViewById(R.id.recyclerView);
        input_edit = findViewById(R.id.input_edit);
        btn_send = findViewById(R.id.btn_send);
        btn_send.setOnClickListener(this);

        linearLayoutManager = new LinearLayoutManager(this,RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new SpacesItemDecoration(ViewUtils.Dp2Px(20.0F)));

        classIMAdapter = new ClassIMAdapter(this,arrayList);

        recyclerView.addOnLayoutChangeListener((view,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->{
            //若是软键盘弹起，则滚动到底部
            if (bottom < oldBottom) {
                view.post(() -> recyclerView.smoothScrollToPosition(arrayList.size()));
            }
        });

        input_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The toast fires only when the length becomes exactly 1000, not for every change
                // after that.
                if (s.length() == 1000) {
                    ViewUtils.showMiddleToast("输入字数已达上限");
                }
            }
        });

        // Each mode enables only one gesture: playback pages forward with load-more, live pages
        // backward with pull-to-refresh, and both call loadMoreFromServer(false).
        swipe_refresh.setEnableLoadMore(isPlayBack);
        swipe_refresh.setEnableRefresh(!isPlayBack);
        if (isPlayBack) {
            swipe_refresh.setOnLoadMoreListener(refreshLayout -> {
                if (messageService != null) {
                    loadMoreFromServer(false);
                } else {
                    // Without a bound service the spinner is stopped at once instead of waiting
                    // for a response that never comes.
                    swipe_refresh.finishLoadMore();
                }
            });
        } else {
            swipe_refresh.setOnRefreshListener(refreshLayout -> {
                if (messageService != null) {
                    loadMoreFromServer(false);
                } else {
                    swipe_refresh.finishRefresh();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backImage:
                onBackPressed();
                break;
            case R.id.btn_send:
                // The trimmed text is sent as a plain message (replyId 0, no reply content), and
                // the field is cleared only when something was sent.
                if (!TextUtils.isEmpty(input_edit.getText().toString().trim())){
                    sendText(input_edit.getText().toString().trim(),0,null);
                    input_edit.setText("");
                } else {
                    ViewUtils.showMiddleToast("发送内容不能为空");
                }
                break;
            case R.id.share_btn:
                shareCommand();
                break;
            case R.id.collect_check:
                HashMap<String,Object> params = new HashMap<>();
                params.put("id",String.valueOf(courseId));
                // The same request toggles the collect state; collectStatus is incremented only on
                // success, which flips its parity and the checkbox.
                HttpUtil.http("https://api.example/misc/course/collect?token=" + FileUtils.getToken(), params, new ResHandler<BaseModel>() {

                    @Override
                    public void success(BaseModel result) {
                        super.success(result);
                        if (result.isSuccess()) {
                            collectStatus ++;
                            collectCheck.setChecked(collectStatus % 2 != 0);
                        }
                    }

                    @Override
                    public void complete() {
                        super.complete();
                    }
                });
                break;
        }
    }

    /**
     * Builds an outgoing text message stamped with the current time in seconds, appends it locally
     * and only then hands it to the service, so it appears before any reply from the server.
     */
    private void sendText(String content, long replyId, String replyContent) {
        LiveMessage liveMessage = new LiveMessage();
        liveMessage.setContent(content);
        liveMessage.setStatus(2);
        liveMessage.setContentType(1);
        liveMessage.setCourseId(courseId);
        liveMessage.setSender(true);
        liveMessage.setReplyId(replyId);
        liveMessage.setReplyContent(replyContent);
        liveMessage.setReplyContentType(1);
        // createAt is in seconds, matching the 300-second gap used by showTimestamp.
        liveMessage.setCreateAt(System.currentTimeMillis() / 1000);
        showTimestamp(liveMessage);
        arrayList.add(liveMessage);

        messageService.sendCourseMessage(liveMessage);
        notifyDataSetChangedScrollToLast();
    }

    /**
     * Same flow as sendText for a local image file, with contentType 2 instead of 1 and an upload
     * through the service instead of a direct send.
     */
    private void sendImage(String image) {
        LiveMessage liveMessage = new LiveMessage();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // inJustDecodeBounds makes decodeFile read only the image size into outWidth and outHeight
        // without allocating pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image, opts);
        liveMessage.setWidth(opts.outWidth);
        liveMessage.setHeight(opts.outHeight);
        liveMessage.setStatus(2);
        liveMessage.setFileLocalPath(image);
        liveMessage.setContentType(2);
        liveMessage.setCourseId(courseId);
        liveMessage.setSender(true);
        liveMessage.setCreateAt(System.currentTimeMillis() / 1000);
        showTimestamp(liveMessage);
        arrayList.add(liveMessage);

        messageService.uploadImage(liveMessage);
        notifyDataSetChangedScrollToLast();
    }

    /**
     * Requests one history page of 15 messages, using the current list ends as a cursor, and
     * merges the result into arrayList; pullLastPage decides whether the view then scrolls to the
     * bottom.
     */
    private void loadMoreFromServer(boolean pullLastPage) {
        PullHistoryMessageModule historyMessageModule = new PullHistoryMessageModule();
        PullHistoryMessageModule.Data data = historyMessageModule.new Data();
        data.setCourseId(courseId);
        // The cursor is the last entry's courseLiveId in playback and the first entry's in live
        // mode; with an empty list no cursor is set, so the first page is requested.
        if (arrayList.size() > 0) {
            if (isPlayBack) {
                data.setLastCourseLiveId(arrayList.get(arrayList.size() - 1).getCourseLiveId());
            } else {
                data.setLastCourseLiveId(arrayList.get(0).getCourseLiveId());
            }
        }

        if (isPlayBack) {
            // Only playback sets sort to 1; live requests leave it unset.
            data.setSort(1);
        }
        data.setLimit(15);

        messageService.pullHistoryMessage(data, historyMessageModule1 -> {
            if (historyMessageModule1 == null) {
                // A null module ends the screen after 1.5 seconds.
                swipe_refresh.postDelayed(() -> finish(),1500);
            } else {
                if (historyMessageModule1!=null && historyMessageModule1.isSuccess()) {
                    List<LiveMessage> list = historyMessageModule1.getData().getList();
                    if (list!= null && list.size() > 0) {
                        if (isPlayBack) {
                            arrayList.addAll(list);
                        } else {
                            // Live pages are reversed and then inserted at index 0, so a page
                            // returned as [c, b, a] ends up as a, b, c in front of the current
                            // first message.
                            Collections.reverse(list);
                            arrayList.addAll(0, list);
                        }
                        // Timestamps are computed within the page only, so the page's first
                        // message always gets a time even if it is close to a neighbour already in
                        // the list.
                        showTimestamp(list);
                    }
                    if (pullLastPage) {
                        notifyDataSetChangedScrollToLast();
                    } else {
                        classIMAdapter.notifyDataSetChanged();
                    }

                    // When the server reports no more pages, playback marks load-more as exhausted
                    // while live mode turns pull-to-refresh off entirely.
                    if (!historyMessageModule1.getData().isHasMore()) {
                        if (isPlayBack) {
                            swipe_refresh.finishLoadMoreWithNoMoreData();
                        } else {
                            swipe_refresh.setEnableRefresh(false);
                            swipe_refresh.finishRefresh();
                        }
                    } else {
                        swipe_refresh.finishRefresh();
                        swipe_refresh.finishLoadMore();
                    }
                } else {
                    // A non-success response only stops both spinners and leaves the list
                    // unchanged.
                    swipe_refresh.finishRefresh();
                    swipe_refresh.finishLoadMore();
                }
            }
        });
    }

    /**
     * Rebinds the whole list and then scrolls toward the newest item, after each send, incoming
     * message or first live page.
     */
    private void notifyDataSetChangedScrollToLast() {
        classIMAdapter.notifyDataSetChanged();
        judgeIsLastShow();
    }

    /**
     *  滚动到最后一条
     */
    private void judgeIsLastShow(){
        recyclerView.smoothScrollToPosition(arrayList.size());
    }

    /**
     * 显示时间戳
     * 5min显示一次时间
     */
    private void showTimestamp(List<LiveMessage> list) {
        // Flags only get set, never cleared: createAt values 1000, 1200, 1600 flag the first
        // (index 0) and the third (gap 400 > 300), but not the second (gap 200).
        for (int i =0;i < list.size();i++){
            if (i == 0) {
                list.get(i).setShowTime(true);
            } else if (Math.abs(list.get(i).getCreateAt() - list.get(i-1).getCreateAt()) > 60 * 5) {
                list.get(i).setShowTime(true);
            }
        }
    }

    /**
     * 显示时间戳
     * 5min显示一次时间
     */
    private void showTimestamp(LiveMessage liveMessage) {
        // A message gets a time when the list is empty or when it is more than 300 seconds away
        // from the current last message, e.g. last 1000 and new 1301 shows a time, 1300 does not.
        if (arrayList.size() == 0) {
            liveMessage.setShowTime(true);
        } else if (Math.abs(liveMessage.getCreateAt() - arrayList.get(arrayList.size() - 1).getCreateAt()) > 60 * 5) {
            liveMessage.setShowTime(true);
        }
    }

    private void shareCommand() {
        if (shareCommandDialog == null) {
            shareCommandDialog = new ShareCommandDialog();
        }

        // One dialog instance is reused; its title and course id are refreshed before every show.
        shareCommandDialog.setShareMessage(getIntent().getStringExtra("title"),String.valueOf(courseId));
        shareCommandDialog.show(getSupportFragmentManager(), null);
    }


    public int getCourseId() {
        return courseId;
    }

    /**
     * Changes the id that later requests, outgoing messages and the broadcast filter use.
     */
    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }
}
