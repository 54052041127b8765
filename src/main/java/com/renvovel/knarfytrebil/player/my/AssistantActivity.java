/*
 * Runs a chat screen between the user and a server-side assistant: it pages message history into
 * `chatInfos`, shows it in a `ListView` with separate layouts for the user's own rows and the
 * assistant's rows, and sends text, camera, album or drawing images. A new outgoing message is
 * only appended with send status 3. The list adapter's `getView` sees that status, flips it to 2
 * and starts `sendAssistant` or `uploadImage`, whose callbacks set 0 or 1 and re-notify.
 * `ImListAdapetr.notifyDataSetChanged` rewrites each row's show-time flag on every call, using the
 * `fistChatInfo` and `lastChatInfo` anchors kept between calls. A broadcast resets the paging
 * cursor and reloads the newest page.
 */
package com.renvovel.knarfytrebil.player.my;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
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

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.consultation.DrawingBoardActivity;
import com.renvovel.knarfytrebil.player.consultation.EnlargeImageActivity;
import com.renvovel.knarfytrebil.player.consultation.PhotoAlbumActivity;
import com.renvovel.knarfytrebil.player.module.my.AssistantFeedBack;
import com.renvovel.knarfytrebil.player.module.my.AssistantInfo;
import com.renvovel.knarfytrebil.player.module.my.AssistantModule;
import com.renvovel.knarfytrebil.player.third3.httpzoid.HttpResponse;
import com.renvovel.knarfytrebil.player.util.CompressPicture;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.PhotoUtils;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;
import com.renvovel.knarfytrebil.player.util.permission.RxPermissions;
import com.renvovel.knarfytrebil.player.websocket.module.UploadFileAckModule;
import com.zhy.http.okhttp.OkHttpUtils;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AssistantActivity extends BaseActivity implements View.OnClickListener, View.OnLayoutChangeListener {
    /**
     * Order matters: the grid click handler maps position 0 to the album, 1 to the camera and 2 to
     * the drawing board.
     */
    private int[] grid_items = {R.mipmap.chat_icon_image, R.mipmap.chat_icon_photograph, R.mipmap.chat_icon_painting};
    /**
     * Rows in display order, top to bottom. Older pages are inserted at index 0 and locally
     * created messages are appended at the end.
     */
    private List<AssistantInfo> chatInfos = new ArrayList<>();
    /**
     * Anchor for appended rows: the newest row that was given a time label while scanning rows
     * added after it.
     */
    private AssistantInfo lastChatInfo;
    /**
     * Identity of `chatInfos.get(0)` as of the previous notify. A different head object means rows
     * were prepended or the list was rebuilt.
     */
    private AssistantInfo fistChatInfo;
    private ImListAdapetr listAdapetr;
    private GridView gv_select;
    private ImageView iv_send;
    private EditText edit_message;
    private TextView headTitle;
    private View needFeedback;
    /**
     * Paging cursor sent to the message-list endpoint. 0 requests the first page and makes
     * `loadMore` clear the existing rows.
     */
    private long lastId;
    private ClipData mClipData;
    private ClipboardManager mClipboardManager;
    /**
     * Label format for messages not sent today; `dateFormat` below is used for today's messages.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
    private ListView list;
    private SwipeRefreshLayout swipe_refresh;
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener;
    private Button btn_send;
    /**
     * Results for this code are not matched by the request-code 1 or 2 branches in
     * `onActivityResult`, so they fall to its final branch, which reads a Uri from the result
     * intent.
     */
    private final int PIC_FROM_DRAW = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assistant);
        initView();
        // `initData` assigns `onRefreshListener`, which the receiver calls, so it must run before
        // the receiver is registered.
        initData();
        initSoftKey();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvovel.consult.MesagePrompt");
        // Registered here and unregistered in `onDestroy`, so broadcasts are only handled while
        // the activity exists.
        registerReceiver(refresh, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(refresh);
    }

    /**
     * On a new-message broadcast, resets the cursor to 0 so `loadMore` replaces the list with the
     * newest page rather than prepending an older one.
     */
    private BroadcastReceiver refresh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            lastId = 0;
            onRefreshListener.onRefresh();
        }
    };

    public void initView() {
        list = findViewById(R.id.list);
        swipe_refresh = findViewById(R.id.swipe_refresh);
        swipe_refresh.setColorSchemeResources(R.color.blue, R.color.blue);
        iv_send = findViewById(R.id.iv_send);
        btn_send = findViewById(R.id.btn_send);
        edit_message = findViewById(R.id.edit_message);
        gv_select = findViewById(R.id.gv_select);
        headTitle = findViewById(R.id.headTitle);
        needFeedback = findViewById(R.id.needFeedback);
        iv_send.setOnClickListener(this);
        needFeedback.setOnClickListener(this);
        btn_send.setOnClickListener(this);
        // Gives the attachment grid's items a staggered entrance animation the first time they are
        // laid out.
        gv_select.setLayoutAnimation(geGridLayoutAnimationController());
    }

    public void initData() {
        mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        headTitle.setText("小冤家助手");
        edit_message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Swaps the attachment icon for the send button whenever the input holds at least
                // one character, and back when it is emptied.
                if (charSequence.length() > 0) {
                    iv_send.setVisibility(View.GONE);
                    btn_send.setVisibility(View.VISIBLE);
                } else {
                    iv_send.setVisibility(View.VISIBLE);
                    btn_send.setVisibility(View.GONE);
                }
                // The toast fires only when the length equals exactly 1000, not for every change
                // above it.
                if (charSequence.length() == 1000) {

                    ViewUtils.showMiddleToast("输入字数已达上限");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Touching the message list closes the attachment grid. Returning false leaves the touch
        // to the list, so scrolling still works.
        list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gv_select.getVisibility() == View.VISIBLE) {
                    gv_select.setVisibility(View.GONE);
                }
                return false;
            }
        });
        // Shared by the pull gesture and the broadcast receiver. Both paths load through
        // `loadMore` with whatever `lastId` currently holds.
        onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMore();
            }
        };
        swipe_refresh.setOnRefreshListener(onRefreshListener);
        // Without this extra, history is only fetched once the user pulls to refresh or the
        // broadcast arrives.
        if (getIntent().getBooleanExtra("hasNewMessage", false)) {
            onRefreshListener.onRefresh();
        }
        gv_select.setAdapter(new IMGridAdapter());
        listAdapetr = new ImListAdapetr();
        list.setAdapter(listAdapetr);
        listAdapetr.notifyDataSetChanged();
        // Jumps to the bottom row when rows are already present as the adapter is attached.
        if (chatInfos.size() != 0) {
            list.setSelection(chatInfos.size() - 1);
        }
    }

    /**
     * Fetches one page of history at `lastId` and merges it at the top of `chatInfos`. An empty or
     * missing page returns early, keeping both the rows and the cursor unchanged.
     */
    private void loadMore() {
        Map<String, String> params = new HashMap<>();
        params.put("lastId", String.valueOf(lastId));
        String url = "https://api.app.example/misc/assistant/messagelist?token=" + FileUtils.getToken();
        HttpUtil.http(url, params, new ResHandler<AssistantModule>() {
            @Override
            public void success(AssistantModule module) {
                if (module.isSuccess()) {
                    List<AssistantInfo> list = module.getData().getList();
                    if (list == null || list.size() == 0) {
                        return;
                    }
                    // For the first page, the list is emptied and stacked from the bottom so a
                    // short conversation sits above the input. Older pages stack from the top.
                    if (lastId == 0) {
                        chatInfos.clear();
                        AssistantActivity.this.list.setStackFromBottom(true);
                    } else {
                        AssistantActivity.this.list.setStackFromBottom(false);
                    }
                    // The page is reversed before `addAll(0, …)`, so the page's last element ends
                    // up at index 0 of `chatInfos`.
                    Collections.reverse(list);
                    for (AssistantInfo assistantInfo : list) {
                        // Recovers image dimensions from the `?x=WxH` suffix of each image URL
                        // before the rows are measured in `getView`.
                        dealWidthHeightForMessage(assistantInfo);
                    }
                    chatInfos.addAll(0, list);
                    // Dropping duplicates keeps the first occurrence. The copy in the freshly
                    // prepended page wins over an older copy further down.
                    removeDuplicate(chatInfos);
                    listAdapetr.notifyDataSetChanged();
                    // Without more pages, the pull gesture is turned off; nothing in this class
                    // turns it back on. The broadcast can still call the listener directly.
                    if (module.getData().isHasMore()) {
                        lastId = module.getData().getLastId();
                    } else {
                        swipe_refresh.setEnabled(false);
                    }
                }
            }

            @Override
            public void complete() {
                super.complete();
                // Stops the pull-to-refresh spinner here, whether or not a page was merged.
                swipe_refresh.setRefreshing(false);
            }
        });
    }

    /**
     * 去重
     */
    private void removeDuplicate(List<AssistantInfo> list) {
        // Rebuilds the list through an insertion-ordered set. Equality comes from
        // `AssistantInfo`'s `equals` and `hashCode`; if those are the identity defaults, only the
        // same object twice is removed.
        LinkedHashSet<AssistantInfo> set = new LinkedHashSet<AssistantInfo>(list.size());
        set.addAll(list);
        list.clear();
        list.addAll(set);
    }

    /**
     * Touching the input closes the attachment grid and switches the list to always scroll to its
     * bottom, so the newest rows stay in view while typing. Returning false lets the `EditText`
     * still take focus.
     */
    public void initSoftKey() {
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

    @Override
    protected void onResume() {
        super.onResume();
        list.addOnLayoutChangeListener(this);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backImage:
                finish();
                break;
            case R.id.needFeedback:
                // Status 1 asks the same send endpoint for a feedback reply; `sendAssistant` uses
                // status 2 for real messages.
                Map<String, String> params = new HashMap<>();
                params.put("status", String.valueOf(1));
                String url = "https://api.app.example/misc/assistant/send?token=" + FileUtils.getToken();
                HttpUtil.http(url, params, new ResHandler<AssistantFeedBack>() {
                    @Override
                    public void success(AssistantFeedBack assistantFeedBack) {
                        if (assistantFeedBack.isSuccess()) {
                            String feedBack = assistantFeedBack.getData().getFeedback();
                            if (!TextUtils.isEmpty(feedBack)) {
                                // A non-empty reply is appended as an assistant text row (sender
                                // 2, type 1) stamped with the local time in seconds.
                                AssistantInfo aim = new AssistantInfo();
                                aim.setContent(feedBack);
                                aim.setCreateAt(System.currentTimeMillis() / 1000);
                                aim.setSender(2);
                                aim.setMessageType(1);
                                chatInfos.add(aim);
                            }
                            listAdapetr.notifyDataSetChanged();
                        }
                    }
                });
                // The button is hidden as soon as the request is started, before and regardless of
                // the response.
                needFeedback.setVisibility(View.GONE);
                break;
            case R.id.iv_send:
                // The animation controller is reset so the grid items animate again each time the
                // grid is shown.
                gv_select.setLayoutAnimation(geGridLayoutAnimationController());
                list.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                if (gv_select.getVisibility() == View.VISIBLE) {
                    gv_select.setVisibility(View.GONE);
                } else {
                    // Closes the keyboard before opening the grid so both panels are not on screen
                    // at once.
                    hideKeyboard(this);
                    gv_select.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_send:
                String message = edit_message.getText().toString();
                // Only whitespace is rejected; an accepted message is stored untrimmed.
                if (TextUtils.isEmpty(message.trim())) {
                    ViewUtils.showMiddleToast("不能发送空格");
                    return;
                }
                edit_message.setText("");
                AssistantInfo aim = new AssistantInfo();
                aim.setContent(message);
                aim.setCreateAt(System.currentTimeMillis() / 1000);
                aim.setSender(1);
                aim.setMessageType(1);
                // Status 3 marks the row as queued. No request is made here; the adapter starts
                // the send when it first binds this row.
                aim.setSendStatus(3);
                chatInfos.add(aim);
                listAdapetr.notifyDataSetChanged();
                break;
            default:
                break;
        }

    }

    //隐藏软键盘
    public void hideKeyboard(Context mContext) {
        View view = null;
        InputMethodManager inputMethodManager;
        Activity context = (Activity) mContext;
        if (context != null) {
            view = context.getCurrentFocus();
        } else {
            return;
        }
        if (view == null) {
            return;
        }
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Target file of the last camera capture. The request-code 1 branch of `onActivityResult`
     * compresses and sends it.
     */
    private File cameraFile = null;

    //处理拍照或者相册
    private void doHandlerPhoto(int type) {
        RxPermissions rxPermissions;
        if (type == 2) {
            rxPermissions = new RxPermissions(AssistantActivity.this);
            rxPermissions
                    .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) {
                            if (aBoolean) {
                                Intent intent = new Intent(AssistantActivity.this, PhotoAlbumActivity.class);
                                startActivityForResult(intent, 2);
                            } else {
                                //提示用户检查储存权限
                                ViewUtils.showMiddleToast(getString(R.string.storage_toast));
                            }
                        }
                    });
        } else {
            rxPermissions = new RxPermissions(AssistantActivity.this);
            rxPermissions
                    .request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean granted) {
                            if (granted) {
                                cameraFile = PhotoUtils.takePicture(AssistantActivity.this, "publish.jpeg", 1);
                            } else {
                                //提示用户检查相机和储存权限
                                ViewUtils.showMiddleToast(getString(R.string.camera_toast));
                            }
                        }
                    });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera result: an image is only sent if `cameraFile` was set by `doHandlerPhoto`.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (cameraFile != null) {
                //压缩图片
                CompressPicture compressPicture = new CompressPicture();
                Objects.requireNonNull(compressPicture).compress(AssistantActivity.this, cameraFile, compressPicture.new OnCompressCompleteListener() {
                    @Override
                    public void onComplete(File file) {
                        sendImage(file);
                    }
                });
            } else {
                ViewUtils.showMiddleToast("图片异常，请重拍");
            }
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                ArrayList<String> selectedImages = data.getStringArrayListExtra("selectedImage");
                if (selectedImages != null) {
                    //压缩图片
                    CompressPicture compressPicture = new CompressPicture();
                    Objects.requireNonNull(compressPicture).compress(AssistantActivity.this, selectedImages, compressPicture.new OnCompressCompleteListener() {
                        @Override
                        public void onComplete(File file) {
                            sendImage(file);
                        }
                    });
                }
            }
        } else {
            // Every other request code (the drawing board, or the enlarge screen's code 10) with
            // any result code lands here. It only acts when the result intent carries a Uri.
            if (data != null && data.getData() != null) {
                File file = new File(FileUtils.getPath(this, data.getData()));
                //压缩图片
                CompressPicture compressPicture = new CompressPicture();
                Objects.requireNonNull(compressPicture).compress(AssistantActivity.this, file, compressPicture.new OnCompressCompleteListener() {
                    @Override
                    public void onComplete(File file) {
                        sendImage(file);
                    }
                });
            }
        }
    }

    /**
     * Queues a local image row. The content is the local file path, which the adapter loads and
     * `uploadImage` later reads.
     */
    private void sendImage(File file) {
        AssistantInfo aim = new AssistantInfo();
        aim.setContent(file.getAbsolutePath());
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // With `inJustDecodeBounds`, only the size is read and no pixels are allocated. The
        // measured width and height are later appended to the uploaded URL.
        opt.inJustDecodeBounds = true;
        // 只解码图片尺寸
        BitmapFactory.decodeFile(file.getPath(), opt);
        aim.setWidth(opt.outWidth);
        aim.setHeight(opt.outHeight);
        aim.setSender(1);
        aim.setMessageType(2);
        aim.setCreateAt(System.currentTimeMillis() / 1000);
        // Queued like a text message; the adapter binding the row starts `uploadImage` because the
        // type is 2.
        aim.setSendStatus(3);
        chatInfos.add(aim);
        listAdapetr.notifyDataSetChanged();
    }

    /**
     * gridview出现动画
     *
     * @return 加载附加功能出现的动画效果
     */
    private LayoutAnimationController geGridLayoutAnimationController() {
        // The 1.7 overshoot tension makes each item slide slightly past its place and settle back.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
        animation.setInterpolator(new OvershootInterpolator(1.7f));
        animation.setDuration(500);
        LayoutAnimationController controller = new LayoutAnimationController(animation);
        // The delay is a fraction of the 500 ms duration, so each grid item starts 0.15 × 500 = 75
        // ms after the previous one.
        controller.setDelay(0.15f);
        return controller;
    }

    class IMGridAdapter extends BaseAdapter {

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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call and `convertView` is ignored; the grid only
            // ever has `grid_items.length` cells.
            View view = LayoutInflater.from(AssistantActivity.this).inflate(R.layout.chat_grid_item, null);
            ImageView ivFuction = view.findViewById(R.id.iv_fuction);
            ivFuction.setImageResource(grid_items[position]);
            ivFuction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position == 0) {
                        doHandlerPhoto(2);
                    } else if (position == 1) {
                        doHandlerPhoto(1);
                    } else if (position == 2) {
                        Intent intent = new Intent(AssistantActivity.this, DrawingBoardActivity.class);
                        startActivityForResult(intent, PIC_FROM_DRAW);
                    }
                }
            });
            return view;
        }
    }

    class ImListAdapetr extends BaseAdapter {

        @Override
        public int getCount() {
            return chatInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return chatInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Sender 1 (the local user) uses the right-hand layout, type 0. Every other sender uses
         * the left-hand layout, type 1. `getViewTypeCount` must stay at 2 to match.
         */
        @Override
        public int getItemViewType(int position) {
            if (chatInfos.get(position).getSender() == 1) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Recomputes which rows show a time label before the list redraws. Labels are stored as
         * flags on the `AssistantInfo` objects, and only the branch for an old head ever clears
         * one. Times are compared in whole minutes (`createAt` seconds / 60).
         */
        @Override
        public void notifyDataSetChanged() {
            if (chatInfos != null && chatInfos.size() > 0) {
                // The first row whose message type is not -1 always gets a label.
                for (int i = 0; i < chatInfos.size(); i++) {
                    if (-1 != chatInfos.get(i).getMessageType()) {
                        chatInfos.get(i).setIs_show_time(true);
                        break;
                    }
                }
                // On the first non-empty call, both anchors start at the head row, which takes the
                // append branch below.
                if (fistChatInfo == null && lastChatInfo == null) {
                    fistChatInfo = lastChatInfo = chatInfos.get(0);
                }
                // Compared by reference, so any new object at index 0 counts as a head change,
                // including a reloaded copy of the same message.
                boolean newMsg_refresh = chatInfos.get(0) != fistChatInfo;
                if (newMsg_refresh) {
                    long lastTime = chatInfos.get(0).getCreateAt() / 60;
                    chatInfos.get(0).setIs_show_time(true);
                    // Scans the newly prepended rows up to the old head, labelling a row more than
                    // 4 minutes after the last label. Example: labelled head at minute 600, rows
                    // at 603 and 606, old head at 607. Row 603 is skipped, 606 is labelled and
                    // becomes `lastTime`, and the loop ends at the old head. If the old head is
                    // gone, `indexOf` returns -1 and nothing is scanned.
                    for (int i = 1; i < chatInfos.indexOf(fistChatInfo); i++) {
                        // A prepended row in the same minute as the old head takes over its label,
                        // and the old head loses it, so a minute is only labelled once across the
                        // join.
                        if (chatInfos.get(i).getCreateAt() / 60 == fistChatInfo.getCreateAt() / 60) {
                            chatInfos.get(i).setIs_show_time(true);
                            fistChatInfo.setIs_show_time(false);
                            break;
                        }
                        if (chatInfos.get(i).getCreateAt() / 60 - lastTime > 4) {
                            chatInfos.get(i).setIs_show_time(true);
                            lastTime = chatInfos.get(i).getCreateAt() / 60;
                        }
                    }
                } else {
                    // Scans rows after the append anchor. Example: anchor at minute 100; a row at
                    // minute 104 differs by 4 and gets no label, a row at 105 is labelled and
                    // becomes the anchor. If the anchor is gone, `indexOf` gives -1 and the scan
                    // starts at 0.
                    for (int i = chatInfos.indexOf(lastChatInfo) + 1; i < chatInfos.size(); i++) {
                        if (chatInfos.get(i).getCreateAt() / 60 - lastChatInfo.getCreateAt() / 60 > 4) {
                            chatInfos.get(i).setIs_show_time(true);
                            lastChatInfo = chatInfos.get(i);
                        }
                    }
                }
                // Records the current head so the next call can detect rows prepended above it.
                fistChatInfo = chatInfos.get(0);
            }
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled `convertView` always has the matching layout, because the view type
            // decides which layout is inflated.
            if (convertView == null) {
                holder = null;
                int type = getItemViewType(position);
                switch (type) {
                    case 0:
                        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_list_item_right, null);
                        holder = new ViewHolder();
                        holder.created_at = convertView.findViewById(R.id.created_at);
                        holder.iv_image = convertView.findViewById(R.id.iv_image);
                        holder.iv_progressbar = convertView.findViewById(R.id.iv_progressbar);
                        holder.ll_root = convertView.findViewById(R.id.ll_root);
                        holder.iv_avatar = convertView.findViewById(R.id.iv_avatar);
                        holder.tv_msg = convertView.findViewById(R.id.tv_msg);
                        holder.iv_fail = convertView.findViewById(R.id.iv_fail);
                        holder.iv_foreground = convertView.findViewById(R.id.iv_foreground);
                        // The avatar is loaded only when a row is inflated: the user's head image
                        // for right-hand rows, the app logo for left-hand rows.
                        ImageLoaderUtil.getInstance().loadCircleImage(FileUtils.getHeadUrl(), holder.iv_avatar, R.mipmap.common_default_avatar);
                        holder.top_view = convertView.findViewById(R.id.top_view);
                        convertView.setTag(holder);
                        break;
                    case 1:
                        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_list_item_left, null);
                        holder = new ViewHolder();
                        holder.created_at = convertView.findViewById(R.id.created_at);
                        holder.iv_image = convertView.findViewById(R.id.iv_image);
                        holder.iv_progressbar = convertView.findViewById(R.id.iv_progressbar);
                        holder.ll_root = convertView.findViewById(R.id.ll_root);
                        holder.iv_avatar = convertView.findViewById(R.id.iv_avatar);
                        holder.iv_foreground = convertView.findViewById(R.id.iv_foreground);
                        holder.tv_msg = convertView.findViewById(R.id.tv_msg);
                        holder.iv_fail = convertView.findViewById(R.id.iv_fail);
                        // Only the left-hand layout looks up this view; right-hand holders leave
                        // it null.
                        holder.ll_follow_heart = convertView.findViewById(R.id.ll_follow_heart);
                        ImageLoaderUtil.getInstance().loadCircleImage(null, holder.iv_avatar, R.mipmap.app_logo);
                        holder.top_view = convertView.findViewById(R.id.top_view);
                        convertView.setTag(holder);
                        break;
                    default:
                        break;
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Rows are recycled, so visibility and the long-click handler are reset before each
            // bind.
            holder.ll_root.setVisibility(View.VISIBLE);
            holder.iv_avatar.setVisibility(View.VISIBLE);
            holder.ll_root.setOnLongClickListener(null);
            // The spacer view is shown only above the first row.
            if (position == 0) {
                holder.top_view.setVisibility(View.VISIBLE);
            } else {
                holder.top_view.setVisibility(View.GONE);
            }
            if (chatInfos.get(position).isIs_show_time()) {
                // `createAt` holds seconds, so it is scaled to milliseconds. A message from today
                // shows only HH:mm; older ones show the full date.
                Date date = new Date(chatInfos.get(position).getCreateAt() * 1000);
                if (DateUtils.isToday(date.getTime())) {
                    holder.created_at.setText(dateFormat.format(date));
                } else {
                    holder.created_at.setText(simpleDateFormat.format(date));
                }
                holder.created_at.setVisibility(View.VISIBLE);
            } else {
                holder.created_at.setVisibility(View.GONE);
            }
            if (getItemViewType(position) == 0) {
                // Send status is only drawn for the user's own rows: 0 sent, 1 failed (error
                // icon), 2 in flight (spinner), 3 queued.
                switch (chatInfos.get(position).getSendStatus()) {
                    case 0:
                        holder.iv_progressbar.setVisibility(View.GONE);
                        holder.iv_progressbar.clearAnimation();
                        holder.iv_fail.setVisibility(View.GONE);
                        break;
                    case 1:
                        holder.iv_fail.setVisibility(View.VISIBLE);
                        holder.iv_progressbar.clearAnimation();
                        holder.iv_progressbar.setVisibility(View.GONE);
                        break;
                    case 2: {
                        holder.iv_progressbar.setVisibility(View.VISIBLE);
                        Animation bufferRotate = AnimationUtils.loadAnimation(AssistantActivity.this, R.anim.bufferring);
                        bufferRotate.setInterpolator(new LinearInterpolator());
                        holder.iv_progressbar.startAnimation(bufferRotate);
                        holder.iv_fail.setVisibility(View.GONE);
                        break;
                    }
                    case 3: {
                        // The status moves to 2 before the request starts, so binding the same row
                        // again does not send it a second time.
                        chatInfos.get(position).setSendStatus(2);
                        holder.iv_fail.setVisibility(View.GONE);
                        Animation bufferRotate = AnimationUtils.loadAnimation(AssistantActivity.this, R.anim.bufferring);
                        holder.iv_progressbar.setVisibility(View.VISIBLE);
                        bufferRotate.setInterpolator(new LinearInterpolator());
                        holder.iv_progressbar.startAnimation(bufferRotate);
                        // Text rows send their content directly. Any other type is uploaded first;
                        // `uploadImage` then sends the resulting URL.
                        if (chatInfos.get(position).getMessageType() == 1) {
                            sendAssistant(chatInfos.get(position).getContent(), chatInfos.get(position));
                        } else {
                            uploadImage(chatInfos.get(position));
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else if (getItemViewType(position) == 1) {
                holder.ll_follow_heart.setVisibility(View.GONE);
            }
            if (chatInfos.get(position).getMessageType() == 1) {
                if (chatInfos.get(position).getContent() != null) {
                    if (getItemViewType(position) == 0) {
                        holder.tv_msg.setBackgroundResource(R.drawable.chat_bj_yellow);
                    } else if (getItemViewType(position) == 1) {
                        holder.tv_msg.setBackgroundResource(R.drawable.chat_bj_gray);
                    }
                    holder.tv_msg.setVisibility(View.VISIBLE);
                    holder.iv_image.setVisibility(View.GONE);
                    holder.iv_foreground.setVisibility(View.GONE);
                    holder.tv_msg.setText(chatInfos.get(position).getContent());
                    // Long-pressing a text row copies it to the clipboard. The lambda returns
                    // false, so the long click is reported as not consumed.
                    holder.ll_root.setOnLongClickListener(v -> {
                        mClipData = ClipData.newPlainText("copy", chatInfos.get(position).getContent());
                        mClipboardManager.setPrimaryClip(mClipData);
                        ViewUtils.showMiddleToast("复制成功！");
                        return false;
                    });
                }
            } else if (chatInfos.get(position).getMessageType() == 3) {
                if (getItemViewType(position) == 0) {
                    holder.tv_msg.setBackgroundResource(R.drawable.chat_bj_yellow);
                } else if (getItemViewType(position) == 1) {
                    holder.tv_msg.setBackgroundResource(R.drawable.chat_bj_gray);
                }
                holder.tv_msg.setVisibility(View.GONE);
                holder.iv_image.setVisibility(View.GONE);
                holder.iv_foreground.setVisibility(View.GONE);
                holder.ll_follow_heart.setVisibility(View.VISIBLE);
                holder.ll_follow_heart.setOnClickListener(v -> {
                    Intent intent = new Intent(AssistantActivity.this, DrawingBoardActivity.class);
                    intent.putExtra("prompt", chatInfos.get(position).getContent());
                    startActivityForResult(intent, PIC_FROM_DRAW);
                });
            } else if (chatInfos.get(position).getMessageType() == 2) {
                holder.tv_msg.setVisibility(View.GONE);
                holder.iv_image.setVisibility(View.VISIBLE);
                holder.iv_foreground.setVisibility(View.VISIBLE);
                // Tapping an image opens the enlarge screen with the image's path or URL, using a
                // fade transition.
                holder.iv_image.setOnClickListener(v -> {
                    Intent intent = new Intent(AssistantActivity.this, EnlargeImageActivity.class);
                    intent.putExtra("image", chatInfos.get(position).getContent());
                    startActivityForResult(intent, 10);
                    overridePendingTransition(R.anim.alphain, R.anim.alphaout);
                });
                if (!TextUtils.isEmpty(chatInfos.get(position).getContent())) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.iv_image.getLayoutParams();
                    int imageWight = chatInfos.get(position).getWidth();
                    int imageHeight = chatInfos.get(position).getHeight();
                    // Missing dimensions fall back to a 160 dp square.
                    if (imageWight == 0 || imageHeight == 0) {
                        imageWight = ViewUtils.Dp2Px(160);
                        imageHeight = ViewUtils.Dp2Px(160);
                    }
                    // Images larger than 160 dp in either direction are scaled so the longer side
                    // equals 160 dp. With Dp2Px(160) = 480, a 1200×800 image becomes 480×320 and a
                    // 600×900 image becomes 320×480. Integer division truncates.
                    if (imageWight > ViewUtils.Dp2Px(160) || imageHeight > ViewUtils.Dp2Px(160)) {
                        if (imageHeight > imageWight) {
                            layoutParams.width = imageWight * ViewUtils.Dp2Px(160) / imageHeight;
                            layoutParams.height = ViewUtils.Dp2Px(160);
                        } else {
                            layoutParams.height = imageHeight * ViewUtils.Dp2Px(160) / imageWight;
                            layoutParams.width = ViewUtils.Dp2Px(160);
                        }
                        holder.iv_image.setLayoutParams(layoutParams);
                        holder.iv_foreground.setLayoutParams(layoutParams);
                    } else {
                        layoutParams.height = imageHeight;
                        layoutParams.width = imageWight;
                        holder.iv_image.setLayoutParams(layoutParams);
                        holder.iv_foreground.setLayoutParams(layoutParams);
                    }
                    holder.iv_image.setLayoutParams(layoutParams);
                    holder.iv_foreground.setLayoutParams(layoutParams);
                    ImageLoaderUtil.getInstance().loadImage(chatInfos.get(position).getContent(), holder.iv_image, R.drawable.chat_default);
                }
            } else {
                holder.iv_fail.setVisibility(View.GONE);
                holder.iv_progressbar.setVisibility(View.GONE);
                holder.iv_avatar.setVisibility(View.GONE);
                holder.ll_root.setVisibility(View.GONE);
                holder.created_at.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Caches the row's subviews so recycled rows skip `findViewById`. Fields absent from a
         * layout stay null.
         */
        class ViewHolder {
            TextView created_at;
            ImageView iv_image;
            ImageView iv_progressbar;
            View ll_root;
            ImageView iv_avatar;
            TextView tv_msg;
            ImageView iv_fail;
            ImageView iv_foreground;
            LinearLayout ll_follow_heart;
            View top_view;
        }
    }

    //聊天发送消息
    private void sendAssistant(String message, AssistantInfo assistantInfo) {
        Map<String, String> params = new HashMap<>();
        params.put("status", String.valueOf(2));
        params.put("content", message);
        params.put("messageType", String.valueOf(assistantInfo.getMessageType()));
        String url = "https://api.app.example/misc/assistant/send?token=" + FileUtils.getToken();
        HttpUtil.http(url, params, new ResHandler<AssistantFeedBack>() {
            @Override
            public void success(AssistantFeedBack assistantFeedBack) {
                super.success(assistantFeedBack);
                if (assistantFeedBack.isSuccess()) {
                    assistantInfo.setSendStatus(0);
                    String feedBack = assistantFeedBack.getData().getFeedback();
                    if (!TextUtils.isEmpty(feedBack)) {
                        AssistantInfo aim = new AssistantInfo();
                        aim.setContent(feedBack);
                        aim.setCreateAt(System.currentTimeMillis() / 1000);
                        aim.setSender(2);
                        aim.setMessageType(1);
                        chatInfos.add(aim);
                    }
                } else {
                    assistantInfo.setSendStatus(1);
                }
                // Re-notifies so both the new status and any appended reply are drawn, and time
                // labels are recomputed.
                listAdapetr.notifyDataSetChanged();
            }

            @Override
            public void error(String code, HttpResponse error) {
                super.error(code, error);
                assistantInfo.setSendStatus(1);
                listAdapetr.notifyDataSetChanged();
            }

            @Override
            public void complete() {
                super.complete();
            }

        });
    }

    //上传图片消息
    private void uploadImage(AssistantInfo assistantInfo) {
        // The content is still the local file path here, as set in `sendImage`.
        File file = new File(assistantInfo.getContent());
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        MediaType mediaType = MediaType.parse("image/png");
        RequestBody fileBody = RequestBody.create(mediaType, file);
        // Posted as form field `image` with a millisecond-timestamp file name.
        multipartBuilder.addFormDataPart("image", new Date().getTime() + ".jpeg", fileBody);
        MultipartBody requestBody = multipartBuilder.build();
        Request request = new Request.Builder()
                .url(HttpUtil.resolve("https://api.app.example/misc/upload/image?token=" + FileUtils.getToken()))
                .post(requestBody)
                .build();
        // Derived from the shared OkHttp client with 15-second connect, write and read timeouts.
        // `newBuilder` keeps the shared client's connection pool and dispatcher.
        OkHttpClient okHttpClient = OkHttpUtils.getInstance().getOkHttpClient().newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls back on a background thread, so row and adapter updates are posted
                // to the UI thread.
                runOnUiThread(() -> {
                    assistantInfo.setSendStatus(1);
                    listAdapetr.notifyDataSetChanged();
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                String responseBody = null;
                // A non-200 status, or a body that fails to read, leaves `body` null and marks the
                // row failed below.
                if (response != null && response.code() == 200) {
                    try {
                        responseBody = response.body().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                final String body = responseBody;
                runOnUiThread(() -> {
                    if (body != null) {
                        UploadFileAckModule uploadFileAckModule = new Gson().fromJson(body, UploadFileAckModule.class);
                        if (uploadFileAckModule != null && uploadFileAckModule.isSuccess()) {
                            // Sends the uploaded URL with a `?x=WxH` suffix, for example
                            // `?x=480x320`, so `dealWidthHeightForMessage` can size the image when
                            // history is reloaded. The row's own content stays the local path.
                            sendAssistant(uploadFileAckModule.getData().getUrl() + "?x=" + assistantInfo.getWidth() + "x" + assistantInfo.getHeight(), assistantInfo);
                            return;
                        }
                    }
                    assistantInfo.setSendStatus(1);
                    listAdapetr.notifyDataSetChanged();
                });
            }
        });

    }

    /**
     * Reads an image row's width and height from its URL suffix. Rows of other types are
     * untouched.
     */
    private void dealWidthHeightForMessage(AssistantInfo assistantInfo) {
        if (assistantInfo.getMessageType() == 2) {
            String s = assistantInfo.getContent();
            boolean mark = false;
            String markStr = null;
            if (s.contains("?x=")) {
                mark = true;
                markStr = "?x=";
            } else if (s.contains("?X=")) {
                mark = true;
                markStr = "?X=";
            }
            if (mark) {
                // Example: for `…a.jpg?x=480x320`, `str` is `?x=480x320` and the last lowercase x
                // is at index 6. Width is `substring(3, 6)` = 480 and height is `substring(7)` =
                // 320.
                String str = s.substring(s.indexOf(markStr));
                int endIndex = str.lastIndexOf("x");
                // The suffix is skipped when no lowercase x follows the marker, as in `?x=480`
                // (index 1) or `?X=480X320` (-1). Non-numeric parts throw `NumberFormatException`.
                if (markStr.length() < endIndex) {
                    assistantInfo.setWidth(Integer.parseInt(str.substring(markStr.length(), endIndex)));
                    assistantInfo.setHeight(Integer.parseInt(str.substring(endIndex + 1)));
                }
            }
        }
    }
}
