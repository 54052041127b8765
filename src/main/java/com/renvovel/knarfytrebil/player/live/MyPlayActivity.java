/*
 * Plays a live stream for a viewer and runs the room's group chat, gift sending and share notices
 * around it. onCreate reads the user, live and detail objects from the Intent extras, builds the
 * views, fetches the gift catalogue, logs into the JMessage group, and sets up a SurfaceView whose
 * creation builds and prepares the PLMediaPlayer. Chat lines, join notices and share notices
 * collect in mDatas for the list adapter. Gifts from this user or from the group wait in
 * sendGiftList and play through showGift, one per free display slot. Player errors either finish
 * the screen or release the player and retry through mHandler after 500 ms, re-posting while the
 * network is down.
 */
package com.renvovel.knarfytrebil.player.live;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.api.BasicCallback;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.ShareBaseActivity;
import com.renvovel.knarfytrebil.player.adapter.RecycleViewAdapter;
import com.renvovel.knarfytrebil.player.dialog.CommonDialog;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.DataCommonMoudle;
import com.renvovel.knarfytrebil.player.module.GiftInfo;
import com.renvovel.knarfytrebil.player.module.GiftModule;
import com.renvovel.knarfytrebil.player.module.LiveDetailInfo;
import com.renvovel.knarfytrebil.player.module.LiveInfo;
import com.renvovel.knarfytrebil.player.module.UserInfo;
import com.renvovel.knarfytrebil.player.util.Constant;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.NetWorkUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ScreenUtils;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also acts as the click listener for the screen's buttons; the views and the gift catalogue are
 * kept in fields because the chat, gift and player callbacks all reach back into them.
 */
public class MyPlayActivity extends ShareBaseActivity implements View.OnClickListener {
    public final static String TAG = "MyPlayActivity";

    private AVOptions mAVOptions;
    private PLMediaPlayer mMediaPlayer;
    /**
     * Starts at 1 rather than 0 so that onVideoSizeChanged divides by a non-zero size if the video
     * size arrives before surfaceChanged has stored the real surface size.
     */
    private int mSurfaceWidth = 1;
    private int mSurfaceHeight = 1;


    /**
     * Parsed from the detail object in onCreate before jpushLogin runs, because the login callback
     * builds the conversation from it; onEvent also compares incoming group ids against it, and
     * onDestroy leaves this group.
     */
    private long groupID;
    private UserInfo userInfo;
    private LiveInfo liveInfo;
    private LiveDetailInfo liveDetailInfo;
    private String live_id;

    /**
     * Stays null until the JMessage login callback succeeds. The gift, chat and share senders
     * check it first, and the gift and chat senders retry the login when it is still null.
     */
    private Conversation mConversation;
    /**
     * The only message id mHandler handles; sendReconnectMessage posts it.
     */
    private final static int MESSAGE_ID_RECONNECTING = 0x01;

    /**
     * Runs on the main looper, so prepare() touches the SurfaceView on the UI thread. When the
     * network is still down it re-posts itself through sendReconnectMessage instead of preparing,
     * which loops every 500 ms until a connection appears.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ID_RECONNECTING:
                    if (!NetWorkUtil.isNetworkAvailable(MyPlayActivity.this)) {
                        sendReconnectMessage();
                        return;
                    }
                    prepare();
                    break;
            }
        }
    };

    private ListView listView;

    private LiveRecycleViewAdapter adapter;
    /**
     * Holds mixed entries for the chat list: JMessage Message objects for chat lines, and plain
     * Strings for join names and "name@分享" share notices.
     */
    private ArrayList<Object> mDatas = new ArrayList<>();
    private RecycleViewAdapter gift_adapter;

    private LinearLayout ll_bottom;

    private DisplayImageOptions options;
    private int screenWidth;

    /**
     * Gift catalogue, replaced by the initGift response. Its index order matches the child order
     * of gift_list, so select_position indexes both.
     */
    private List<GiftInfo> imageList = new ArrayList<>();
    /**
     * FIFO queue of gifts waiting to be shown. showGift always takes element 0, and both local
     * sends and incoming group gifts append to the end.
     */
    private List<GiftInfo> sendGiftList = new ArrayList<>();
    /**
     * Display slots taken from gift_show_container in initView, each tagged with a MyViewHolder. A
     * slot is free when it is INVISIBLE.
     */
    private List<View> viewList = new ArrayList<>();

    private LinearLayout gift_show_container;
    private View gift_conrainer;
    private LinearLayout gift_list;
    private Button gift_confirm;
    /**
     * Cleared for the 30 s cooldown after a gift is sent. While it is false, gift item clicks do
     * nothing, so select_position stays -1.
     */
    private boolean is_can_send_gift = true;
    private EditText send_edit;

    private ImageView head_image_view;
    private TextView anchor_name;
    private TextView audience_num;

    private ImageButton screen_clear_button;

    private String pushUrl;

    private ImageView imageView;
    private SurfaceView mSurfaceView;
    private DisplayImageOptions avatar_options;

    /**
     * Screen-dim wake lock taken in onCreate and dropped in onDestroy, so the screen stays on
     * while watching.
     */
    PowerManager.WakeLock wakeLock;

    /**
     * Handles two actions registered in onCreate: the end-of-live broadcast, and connectivity
     * changes.
     */
    private BroadcastReceiver endLiveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renvovel.consult.endlive".equals(action)) {
                // Only reacts when the broadcast's live_id matches this room. It passes the
                // current audience text on to EndLiveActivity, then closes this screen with a
                // fade.
                if (live_id != null && live_id.equals(intent.getStringExtra("live_id"))) {
                    Intent intent1 = new Intent(MyPlayActivity.this, EndLiveActivity.class);
                    intent1.putExtra("audienceNum", audience_num.getText());
                    startActivity(intent1);
                    overridePendingTransition(R.anim.alphain, R.anim.alphaout);
                    finish();
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Network classes 1 to 3 share one dialog. Only its cancel callback is set here,
                // and it finishes the activity; any other class is ignored.
                int netType = NetWorkUtil.getNetworkClass();
                switch (netType) {
                    // 非wifi的移动网络
                    case 1:
                    case 2:
                    case 3:
                        CommonDialog commonDialog = new CommonDialog();
                        commonDialog.setConfirmAndCancel("继续", "取消");
                        commonDialog.setContent("您正在使用非wifi网络,\n继续将产生流量费用");
                        commonDialog.setCallBack(new CommonDialog.CancelBack() {
                            @Override
                            public void cancel() {
                                finish();
                            }
                        });
                        commonDialog.show(getSupportFragmentManager(), null);
                        break;

                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        acquireWakeLock();

        IntentFilter intentFilter = new IntentFilter("com.renvovel.consult.endlive");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(endLiveReceiver, intentFilter);

        userInfo = (UserInfo) getIntent().getExtras().get("userinfo");
        liveDetailInfo = (LiveDetailInfo) getIntent().getExtras().get("liveDetailInfo");
        liveInfo = (LiveInfo) getIntent().getExtras().get("liveinfo");
        live_id = liveDetailInfo.getLive_id();

        // Throws NumberFormatException if the gift total is not an integer string, and that would
        // abort onCreate.
        gift_number = Integer.parseInt(liveDetailInfo.getGiftTotal());

        // Width available to the gift row after 16 dp of margin. Each gift item later takes a
        // quarter of it; for example, a 1080 px screen with Dp2Px(16) = 48 leaves 1032, so each
        // item is 258 px wide.
        screenWidth = ViewUtils.getScreenWidthNew() - ViewUtils.Dp2Px(16);

        // Registers this activity so that JMessage delivers MessageEvent objects to onEvent;
        // onDestroy unregisters it.
        JMessageClient.registerEventReceiver(this);
        setContentView(R.layout.activity_play);

        initView();
        initGift();

        pushUrl = liveDetailInfo.getRtmp();

        groupID = Long.parseLong(liveDetailInfo.getGroup_id());

        share_top_title = "课堂";
        share_title = liveInfo.getTitle();
        share_url = liveDetailInfo.getShare();
        share_image = "http://img.live.example/avatar/default/app_logo.png";

        jpushLogin();

        initSurface();

        avatar_options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.head_portrait)
                .showImageForEmptyUri(R.mipmap.head_portrait)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(360))
                .build();


        anchor_name.setText(liveInfo.getNickname());
        // Created here because onInfo shows and dismisses it during buffering. The player exists
        // only once the surface has been created, which happens after onCreate returns.
        waitDialog = new CustomWaitDialog(this);
        ImageLoader.getInstance().displayImage(liveInfo.getAvatar(), head_image_view, avatar_options);
    }

    @Override
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null) {
            int[] leftTop = {0, 0};
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gift_conrainer.getVisibility() == View.VISIBLE && isShouldHideInput(gift_conrainer, ev)) {

            Animation slide_out = AnimationUtils.loadAnimation(this, R.anim.msg_dialog_out_anim);

            gift_conrainer.setVisibility(View.GONE);
            gift_conrainer.startAnimation(slide_out);
            if (select_position != -1) {
                ((RelativeLayout) gift_list.getChildAt(select_position)).getChildAt(3).setVisibility(View.GONE);
            }
            select_position = -1;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(endLiveReceiver);
        JMessageClient.exitGroup(groupID, null);
        JMessageClient.logout();
        JMessageClient.unRegisterEventReceiver(this);
        releaseWakeLock();
        mHandler.removeCallbacksAndMessages(null);
        release();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finish_button:
                finish();
                break;
            case R.id.input_button:
                if (ll_bottom.getVisibility() == View.GONE) {
                    ll_bottom.setVisibility(View.VISIBLE);
                } else {
                    ll_bottom.setVisibility(View.GONE);
                }
                break;
            case R.id.share_button:
                showShareDialog();
                break;
            case R.id.screen_clear_button:
                // Toggles the chat list and swaps the button icon so it shows the action the next
                // tap will take.
                if (listView.getVisibility() == View.GONE) {
                    listView.setVisibility(View.VISIBLE);
                    screen_clear_button.setImageResource(R.mipmap.live_icon_clear_screen);
                } else {
                    listView.setVisibility(View.GONE);
                    screen_clear_button.setImageResource(R.mipmap.live_icon_screen_pops);
                }
                break;
            case R.id.send_gift:
                Animation slide_in = AnimationUtils.loadAnimation(this, R.anim.msg_dialog_in_anim);
                gift_conrainer.setVisibility(View.VISIBLE);
                gift_conrainer.startAnimation(slide_in);
                break;
            case R.id.send_button:
                // Only sends non-blank text; the trimmed text is what is sent and shown.
                if (send_edit.getEditableText() != null && !TextUtils.isEmpty(send_edit.getEditableText().toString().trim())) {
                    sendMessage(send_edit.getEditableText().toString().trim());
                }
                break;
            case R.id.gift_confirm:
                // With nothing selected, or with the selected item's mark hidden, the button just
                // closes the panel. During the cooldown select_position stays -1, so a tap here
                // also only closes the panel.
                if (select_position == -1 || ((ViewGroup) gift_list.getChildAt(select_position)).getChildAt(3).getVisibility() == View.GONE) {
                    Animation slide_out = AnimationUtils.loadAnimation(this, R.anim.msg_dialog_out_anim);

                    gift_conrainer.setVisibility(View.GONE);
                    gift_conrainer.startAnimation(slide_out);
                    select_position = -1;
                    break;
                }
                // Not logged in yet: shows a failure toast and starts another login, so a later
                // tap can succeed.
                if (mConversation == null) {
                    ViewUtils.showMiddleToast("发送失败");
                    jpushLogin();
                    break;
                }
                // sendGift queues the local animation and sends the gift message. The tip request
                // below reads imageList at select_position, so select_position is only reset after
                // that lookup.
                sendGift(select_position);
                gift_confirm.setBackgroundResource(R.drawable.gift_send_bg_disable);
                ((ViewGroup) gift_list.getChildAt(select_position)).getChildAt(3).setVisibility(View.GONE);
                String url = "https://api.live.example/v2/live/give-tip?access-token=" + FileUtils.getShareString("token");
                Map<String, String> map = new HashMap<>();
                map.put("live_id", live_id);
                map.put("tip_id", imageList.get(select_position).getTip_id());
                select_position = -1;
                // Records the tip on the server. A code of 0 means the request was accepted; any
                // other code shows the server's message as a toast.
                HttpUtil.http(url, map, new ResHandler<DataCommonMoudle>() {
                    @Override
                    public void complete() {

                    }

                    @Override
                    public void success(DataCommonMoudle data) {
                        if (data.getCode() == 0) {
                            if (data.getData() == 1)
                                Log.d("wsy", "success");
                        } else
                            ViewUtils.showMiddleToast(data.getMsg());
                    }
                });

                // 30秒冷却，期间按钮显示倒计时，礼物图标按进度裁剪
                ValueAnimator anim = ObjectAnimator.ofFloat(0, 1.0f).setDuration(30000L);
                // Linear interpolation, so the countdown text and the icon clipping both move
                // evenly over the 30 s.
                anim.setInterpolator(new LinearInterpolator());
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        is_can_send_gift = false;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Re-enables gift selection and restores the button once the cooldown
                        // ends.
                        is_can_send_gift = true;
                        gift_confirm.setBackgroundResource(R.drawable.gift_send_bg);
                        gift_confirm.setText("确定");
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Turns progress into seconds left and a clip level. For example, at cVal
                        // = 0.25 the text is 30 - (int) 7.5 = 23, shown as "23s", and the level is
                        // 2500, so only the bottom quarter of each icon shows. At 1.0 the level is
                        // the full 10000.
                        float cVal = (Float) animation.getAnimatedValue();
                        gift_confirm.setText((30 - (int) (30.0f * cVal)) + "s");
                        int level = (int) (cVal * 10000);
                        for (int i = 0; i < gift_list.getChildCount(); i++) {
                            // Index 2 of a gift item holds the ClipDrawable installed in
                            // onLoadingComplete; items whose icon did not load are skipped.
                            ImageView childView = (ImageView) ((ViewGroup) gift_list.getChildAt(i)).getChildAt(2);
                            if (childView.getDrawable() instanceof ClipDrawable) {
                                ClipDrawable d = (ClipDrawable) childView.getDrawable();
                                d.setLevel(level);
                            }
                        }
                    }
                });
                anim.start();
                break;
        }
    }

    private CustomWaitDialog waitDialog;

    /**
     * Binds the views, fills viewList and its holders that showGift relies on, and sets up the
     * chat adapter over mDatas.
     */
    private void initView() {
        imageView = (ImageView) findViewById(R.id.imageView);

        head_image_view = (ImageView) findViewById(R.id.head_image_view);
        anchor_name = (TextView) findViewById(R.id.anchor_name);
        audience_num = (TextView) findViewById(R.id.audience_num);

        ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
        send_edit = (EditText) findViewById(R.id.send_edit);
        screen_clear_button = (ImageButton) findViewById(R.id.screen_clear_button);
        screen_clear_button.setOnClickListener(this);
        gift_conrainer = findViewById(R.id.gift_conrainer);
        gift_confirm = (Button) findViewById(R.id.gift_confirm);
        gift_list = (LinearLayout) findViewById(R.id.gift_list);
        gift_show_container = (LinearLayout) findViewById(R.id.gift_show_container);
        tv_gift_number = (TextView) findViewById(R.id.gift_number);
        gift_confirm.setOnClickListener(this);

        // Consumes every touch on this view by returning true, so touches on it go no further.
        findViewById(R.id.sc).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        listView = (ListView) findViewById(R.id.listView);
        adapter = new LiveRecycleViewAdapter(this, mDatas);
        listView.setAdapter(adapter);
        listView.setSelection(mDatas.size() - 1);

        setGiftNumble(gift_number);

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.common_default_avatar)
                .showImageForEmptyUri(R.mipmap.common_default_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Caches each gift display slot with a holder in its tag, so showGift can fill a slot
        // without looking up its children again.
        for (int i = 0; i < gift_show_container.getChildCount(); i++) {
            View view = gift_show_container.getChildAt(i);
            viewList.add(view);
            MyViewHolder viewHolder = new MyViewHolder();
            viewHolder.gift_avatar = (ImageView) view.findViewById(R.id.gift_avatar);
            viewHolder.gift_image = (ImageView) view.findViewById(R.id.gift_image);
            viewHolder.gift_name = (TextView) view.findViewById(R.id.gift_name);
            viewHolder.user_name = (TextView) view.findViewById(R.id.user_name);
            view.setTag(viewHolder);
        }
    }

    /**
     * Logs into JMessage with the user's stored credentials. A result code of 0 means success: the
     * group conversation is then created and the audience count set. Below 2 members the count is
     * shown as "2人"; for example 1 member shows "2人" and 5 shows "5人". Failures leave
     * mConversation null.
     */
    public void jpushLogin() {
        JMessageClient.login(userInfo.getUsername(), userInfo.getPassword(), new BasicCallback() {
            @Override
            public void gotResult(int i, String s) {
                if (i == 0) {
                    JMessageClient.setNotificationMode(0);
                    mConversation = Conversation.createGroupConversation(groupID);
                    int num = ((GroupInfo)mConversation.getTargetInfo()).getGroupMembers().size();
                    if (num >1)
                        audience_num.setText(num+"人");
                    else
                        audience_num.setText("2人");
                }
            }
        });
    }

    /**
     * Fetches the gift catalogue. A code of 0 replaces imageList and builds the gift items; other
     * codes show the server message.
     */
    public void initGift() {
        String url = "https://api.live.example/v2/live/tip?access-token=" + FileUtils.getShareString("token");
        HttpUtil.httpGet(url, null, new ResHandler<GiftModule>() {
            @Override
            public void success(GiftModule data) {
                if (data.getCode() == 0) {
                    imageList = data.getData();
                    initGiftImage();
                } else
                    ViewUtils.showMiddleToast(data.getMsg());
            }

            @Override
            public void complete() {
            }
        });
    }

    /**
     * Shows the head of the queue in a free slot, scanning slots from the last index down. When
     * its animation ends, the slot is hidden again and showGift runs again to drain the queue.
     * With no free slot the gift stays queued until a running animation ends. For example, with
     * two slots and three gifts queued, slots 1 and 0 fill and the third waits.
     */
    public void showGift() {
        if (sendGiftList.size() == 0) {
            return;
        }
        for (int i = gift_show_container.getChildCount() - 1; i > -1; i--) {
            if (viewList.get(i).getVisibility() == View.INVISIBLE) {
                MyViewHolder holder = (MyViewHolder) viewList.get(i).getTag();
                holder.user_name.setText(sendGiftList.get(0).getUser_name());
                holder.gift_name.setText("送了一个" + sendGiftList.get(0).getTitle());
                ImageLoader.getInstance().displayImage(sendGiftList.get(0).getUser_avatar(), holder.gift_avatar, avatar_options);
                // Gift image URLs are built from the img field plus ".png", the same rule
                // initGiftImage uses.
                ImageLoader.getInstance().displayImage(sendGiftList.get(0).getImg() + ".png", holder.gift_image, options);
                sendGiftList.remove(0);
                viewList.get(i).setVisibility(View.VISIBLE);
                final int position = i;
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.gift_show_anim);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        viewList.get(position).setVisibility(View.INVISIBLE);
                        showGift();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                viewList.get(i).startAnimation(animation);
                return;
            }
        }
    }

    /**
     * Index of the selected gift in gift_list and imageList, or -1 for none.
     */
    private int select_position = -1;
    private int gift_number = 0;
    private TextView tv_gift_number;

    /**
     * Builds one gift item per catalogue entry: child 1 gets the "_bg.png" background, child 2 the
     * clipped icon, and child 3 is the selection mark. Each item is sized to a quarter of
     * screenWidth and 100 dp high. An empty catalogue leaves gift_list untouched.
     */
    public void initGiftImage() {
        if (imageList.size() == 0)
            return;
        for (int i = 0; i < imageList.size(); i++) {
            final RelativeLayout view = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.gift_item, null);
            TextView gift_text = (TextView) view.findViewById(R.id.gift_text);
            gift_text.setText(imageList.get(i).getTitle());
            gift_list.addView(view);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.width = screenWidth / 4;
            params.height = ViewUtils.Dp2Px(100);
            view.setLayoutParams(params);
            final int position = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection is single-choice. Tapping the selected item toggles its mark, and
                    // tapping another item hides the old mark and selects the new one.
                    if (is_can_send_gift) {
                        // At most one mark is visible, so the loop stops at the first visible one;
                        // it is hidden only when it belongs to a different item.
                        for (int i = 0; i < gift_list.getChildCount(); i++) {
                            ViewGroup viewp = (ViewGroup) gift_list.getChildAt(i);
                            View view = viewp.getChildAt(3);
                            if (view.getVisibility() == View.VISIBLE) {
                                if (select_position != position)
                                    view.setVisibility(View.GONE);
                                break;
                            }
                        }
                        if (select_position == position) {
                            if (((ViewGroup) gift_list.getChildAt(position)).getChildAt(3).getVisibility() == View.GONE) {
                                ((ViewGroup) gift_list.getChildAt(position)).getChildAt(3).setVisibility(View.VISIBLE);
                            } else {
                                ((ViewGroup) gift_list.getChildAt(position)).getChildAt(3).setVisibility(View.GONE);
                            }
                        } else {
                            ((ViewGroup) gift_list.getChildAt(position)).getChildAt(3).setVisibility(View.VISIBLE);
                            select_position = position;
                        }
                    }
                }
            });
            GiftInfo info = imageList.get(i);
            // Loads the icon bitmap itself rather than into a view, so it can be wrapped in a
            // ClipDrawable that the cooldown animation reveals from the bottom up.
            ImageLoader.getInstance().loadImage(info.getImg() + ".png", options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    if (bitmap != null) {
                        ClipDrawable clipDrawable = new ClipDrawable(new BitmapDrawable(getResources(), bitmap), Gravity.BOTTOM, ClipDrawable.VERTICAL);
                        ViewGroup viewp = (ViewGroup) gift_list.getChildAt(position);
                        ImageView childView = (ImageView) viewp.getChildAt(2);
                        childView.setImageDrawable(clipDrawable);
                        // A new ClipDrawable starts at level 0, which clips everything; 10000
                        // shows the whole icon until a cooldown sets a lower level.
                        clipDrawable.setLevel(10000);
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
            ImageLoader.getInstance().displayImage(info.getImg() + "_bg.png", (ImageView) ((ViewGroup) gift_list.getChildAt(position)).getChildAt(1), options);
        }
    }

    /**
     * Sends the gift as an empty text message whose extras carry title, img, username and avatar;
     * onEvent reads these same keys from group messages. The gift is queued and counted locally
     * before sending, so this user's own animation starts right away.
     */
    private void sendGift(int position) {
        cn.jpush.im.android.api.model.Message message = mConversation.createSendTextMessage("");
        Map<String, String> map = new HashMap<String, String>();
        GiftInfo giftInfo = new GiftInfo();
        giftInfo.setTitle(imageList.get(position).getTitle());
        giftInfo.setImg(imageList.get(position).getImg());
        giftInfo.setUser_avatar(Constant.MY_AVATAR_URL);
        giftInfo.setUser_name(FileUtils.getShareString("nickname"));
        map.put("title", giftInfo.getTitle());
        map.put("img", giftInfo.getImg());
        map.put("username", giftInfo.getUser_name());
        map.put("avatar", giftInfo.getUser_avatar());
        message.getContent().setExtras(map);
        sendGiftList.add(giftInfo);
        gift_number++;
        setGiftNumble(gift_number);
        showGift();
        JMessageClient.sendMessage(message);
    }

    /**
     * Adds the text message to the chat list before sending it, so it appears at once without
     * waiting for a server echo.
     */
    private void sendMessage(String s) {
        if (mConversation == null) {
            ViewUtils.showMiddleToast("发送失败");
            jpushLogin();
        } else {
            cn.jpush.im.android.api.model.Message textMessage = mConversation.createSendTextMessage(s);
            HashMap map = new HashMap();
            cn.jpush.im.android.api.model.Message customMessage = mConversation.createSendCustomMessage(map);
            mDatas.add(textMessage);
            adapter.notifyDataSetChanged();
            JMessageClient.sendMessage(textMessage);
            send_edit.setText("");
        }
    }

    /**
     * Sets 10 s prepare and frame-read timeouts and live-stream options, and requests music audio
     * focus, which onDestroy abandons. It then sizes the SurfaceView to the full screen. The
     * player is not built here: the surface callback calls prepare() once the surface exists.
     */
    private boolean initSurface() {
        mAVOptions = new AVOptions();
        // 设置链接或读取超时时间

        mAVOptions.setInteger(AVOptions.KEY_PREPARE_TIMEOUT, 10 * 1000);
        mAVOptions.setInteger(AVOptions.KEY_GET_AV_FRAME_TIMEOUT, 10 * 1000);


        // 设置是否是直播
        mAVOptions.setInteger(AVOptions.KEY_LIVE_STREAMING, 1);
        mAVOptions.setInteger(AVOptions.KEY_DELAY_OPTIMIZATION, 1);
        // Decoder choice for the player; this option is read when PLMediaPlayer is constructed in
        // prepare().
        mAVOptions.setInteger(AVOptions.KEY_MEDIACODEC, 0);
        // 准备完成后不自动播放，由 onPrepared 启动
        mAVOptions.setInteger(AVOptions.KEY_START_ON_PREPARED, 0);


        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);


        mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.height = ScreenUtils.getScreenHeight(this);
        params.width = ScreenUtils.getScreenWidth(this);
        params.gravity = Gravity.CENTER;
        mSurfaceView.setLayoutParams(params);
        mSurfaceView.setZOrderOnTop(false);
        mSurfaceView.getHolder().addCallback(mSurfaceHolderCB);

        return true;
    }

    /**
     * The player is tied to the surface's life. Creation prepares it, or reattaches an existing
     * player. A size change records the size used by onVideoSizeChanged. Destruction only detaches
     * the display, so playback can resume on the new surface.
     */
    private SurfaceHolder.Callback mSurfaceHolderCB = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            prepare();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            mSurfaceWidth = w;
            mSurfaceHeight = h;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Does not stop the stream, so returning to the screen reattaches the same player
            // without reconnecting.
            releaseWithoutStop();
        }
    };

    public void releaseWithoutStop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(null);
        }
    }

    public void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * With an existing player it only reattaches the display. Otherwise it builds a new player,
     * wires all listeners and starts an asynchronous prepare of pushUrl; onPrepared later starts
     * playback. Setup exceptions are printed only.
     */
    private void prepare() {
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(mSurfaceView.getHolder());
        } else {
            try {
                mMediaPlayer = new PLMediaPlayer(this, mAVOptions);
                mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
                mMediaPlayer.setOnVideoSizeChangedListener(mOnVideoSizeChangedListener);
                mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
                mMediaPlayer.setOnErrorListener(mOnErrorListener);
                mMediaPlayer.setOnInfoListener(mOnInfoListener);
                mMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
                mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                mMediaPlayer.setDataSource(pushUrl);
                mMediaPlayer.setDisplay(mSurfaceView.getHolder());
                mMediaPlayer.prepareAsync();
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Fits the video inside the last known surface size while keeping its aspect ratio, by
     * dividing both sides by the larger ratio. For example, 1280x720 video in a 1080x1920 surface
     * gives ratios 1.185 and 0.375, so the view becomes 1080 by ceil(607.5) = 608. A zero
     * dimension is ignored.
     */
    private PLMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener = new PLMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(PLMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
            Log.d(TAG, "onVideoSizeChanged: width = " + width + ", height = " + height + ", sar = " + sarNum + ", den = " + sarDen);
            if (width == 0 || height == 0) {
                return;
            }
            float ratioW = (float) width / mSurfaceWidth;
            float ratioH = (float) height / mSurfaceHeight;
            float ratio = Math.max(ratioW, ratioH);
            int ceilWidth = (int) Math.ceil(width / ratio);
            int ceilHeight = (int) Math.ceil(height / ratio);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ceilWidth, ceilHeight);
            layoutParams.gravity = Gravity.CENTER;
            mSurfaceView.setLayoutParams(layoutParams);
        }
    };

    /**
     * Enlarges the screen size along one axis until the video covers the whole screen, centres it,
     * hides the placeholder image and starts playback, which is needed because start-on-prepared
     * is off.
     */
    private PLMediaPlayer.OnPreparedListener mOnPreparedListener = new PLMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(PLMediaPlayer mp) {
            Log.i(TAG, "On Prepared !");
            double videoWidth = mMediaPlayer.getVideoWidth();
            double videoHeight = mMediaPlayer.getVideoHeight();

            double screenHeight = ScreenUtils.getScreenHeight(MyPlayActivity.this);
            double screenWidth = ScreenUtils.getScreenWidth(MyPlayActivity.this);

            // 按视频宽高比把屏幕尺寸放大到能完全铺满
            if (videoHeight < screenHeight || videoWidth < screenWidth) {
                // For example, 640x480 video on a 1080x1920 screen: 0.75 is less than 1.78, so the
                // width becomes 640 * 1920 / 480 = 2560 and the view is 2561x1921, with the sides
                // cropped.
                if (videoHeight / videoWidth > screenHeight / screenWidth) {
                    screenHeight = videoHeight * screenWidth / videoWidth + 1;
                } else {
                    screenWidth = videoWidth * screenHeight / videoHeight;
                }
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) screenWidth + 1, (int) screenHeight + 1);
            layoutParams.gravity = Gravity.CENTER;
            mSurfaceView.setLayoutParams(layoutParams);
            imageView.setVisibility(View.GONE);

            mMediaPlayer.start();
        }
    };

    /**
     * Shows the wait dialog while buffering and hides it once buffering ends or the first frame
     * renders.
     */
    private PLMediaPlayer.OnInfoListener mOnInfoListener = new PLMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(PLMediaPlayer mp, int what, int extra) {
            Log.i(TAG, "OnInfo, what = " + what + ", extra = " + extra);
            switch (what) {
                case PLMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    waitDialog.show();
                    break;
                case PLMediaPlayer.MEDIA_INFO_BUFFERING_END:
                case PLMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    waitDialog.dismiss();
                    break;
            }
            return true;
        }
    };

    private PLMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new PLMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(PLMediaPlayer mp, int percent) {
            Log.d(TAG, "onBufferingUpdate: " + percent + "%");
        }
    };

    /**
     * For a live stream, completion means the stream has stopped, so the screen closes.
     */
    private PLMediaPlayer.OnCompletionListener mOnCompletionListener = new PLMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(PLMediaPlayer mp) {
            Log.d(TAG, "Play Completed !");
            showToastTips("Play Completed !");
            finish();
        }
    };

    /**
     * Sorts error codes into retryable ones (timeouts, disconnects and IO errors) and final ones.
     * The player is released in every case. Retryable errors schedule a reconnect; all others
     * finish the screen, including MEDIA_ERROR_UNKNOWN, which shows no tip.
     */
    private PLMediaPlayer.OnErrorListener mOnErrorListener = new PLMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(PLMediaPlayer mp, int errorCode) {
            boolean isNeedReconnect = false;
            Log.e(TAG, "Error happened, errorCode = " + errorCode);
            switch (errorCode) {
                case PLMediaPlayer.ERROR_CODE_INVALID_URI:
                    showToastTips("Invalid URL !");
                    break;
                case PLMediaPlayer.ERROR_CODE_404_NOT_FOUND:
                    showToastTips("404 resource not found !");
                    break;
                case PLMediaPlayer.ERROR_CODE_CONNECTION_REFUSED:
                    showToastTips("Connection refused !");
                    break;
                case PLMediaPlayer.ERROR_CODE_CONNECTION_TIMEOUT:
                    showToastTips("Connection timeout !");
                    isNeedReconnect = true;
                    break;
                case PLMediaPlayer.ERROR_CODE_EMPTY_PLAYLIST:
                    showToastTips("Empty playlist !");
                    break;
                case PLMediaPlayer.ERROR_CODE_STREAM_DISCONNECTED:
                    showToastTips("Stream disconnected !");
                    isNeedReconnect = true;
                    break;
                case PLMediaPlayer.ERROR_CODE_IO_ERROR:
                    showToastTips("Network IO Error !");
                    isNeedReconnect = true;
                    break;
                case PLMediaPlayer.ERROR_CODE_UNAUTHORIZED:
                    showToastTips("Unauthorized Error !");
                    break;
                case PLMediaPlayer.ERROR_CODE_PREPARE_TIMEOUT:
                    showToastTips("Prepare timeout !");
                    isNeedReconnect = true;
                    break;
                case PLMediaPlayer.ERROR_CODE_READ_FRAME_TIMEOUT:
                    showToastTips("Read frame timeout !");
                    isNeedReconnect = true;
                    break;
                case PLMediaPlayer.MEDIA_ERROR_UNKNOWN:
                    break;
                default:
                    showToastTips("unknown error !");
                    break;
            }
            // Release sets mMediaPlayer to null, so the reconnect's prepare() builds a fresh
            // player instead of only reattaching the old one.
            release();
            if (isNeedReconnect) {
                sendReconnectMessage();
            } else {
                finish();
            }
            return true;
        }
    };

    private void showToastTips(final String tips) {
    }


    private void sendReconnectMessage() {
        showToastTips("正在重连...");
        // Clears pending messages so that repeated errors leave only one reconnect queued, 500 ms
        // out.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_ID_RECONNECTING), 500);
    }

    /**
     * Handles JMessage events. Event notifications for this group add joined members to the chat
     * list; any event notification then refreshes the audience count from the conversation. Other
     * group messages from this group are split by their extras: type "2" is a share notice, other
     * extras are a gift, and no extras is a chat line. View changes go through runOnUiThread.
     */
    public void onEvent(MessageEvent event) {
        final cn.jpush.im.android.api.model.Message msg = event.getMessage();
        if (msg.getContentType() == ContentType.eventNotification) {
            GroupInfo groupInfo = (GroupInfo) msg.getTargetInfo();
            long groupId = groupInfo.getGroupID();
            EventNotificationContent content = (EventNotificationContent) msg.getContent();
            EventNotificationContent.EventNotificationType type = content.getEventNotificationType();
            if (groupId == groupID) {
                switch (type) {
                    case group_member_added:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                List<String> nameList = ((EventNotificationContent) msg.getContent()).getUserNames();
                                List<cn.jpush.im.android.api.model.UserInfo> infoList = ((GroupInfo) msg.getTargetInfo()).getGroupMembers();
                                for (String u : nameList) {
                                    for (cn.jpush.im.android.api.model.UserInfo info : infoList) {
                                        // A joined name is matched against each member's user name
                                        // or nickname; the nickname is shown when present,
                                        // otherwise the name from the notice.
                                        if (u.equals(info.getUserName()) || u.equals(info.getNickname())) {
                                            if (!TextUtils.isEmpty(info.getNickname()))
                                                mDatas.add(info.getNickname());
                                            else
                                                mDatas.add(u);
                                        }
                                    }
                                }
                                adapter.notifyDataSetChanged();
                                listView.setSelection(mDatas.size()  - 1);
                            }
                        });
                        break;
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mConversation != null)
                        audience_num.setText(((GroupInfo) mConversation.getTargetInfo()).getGroupMembers().size() + "人");
                }
            });
        } else if ( msg.getTargetType() == ConversationType.group) {
            runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            long groupId = ((GroupInfo) msg.getTargetInfo()).getGroupID();
                            if (groupId == groupID) {
                                if (!msg.getContent().getStringExtras().isEmpty()) {
                                    Log.d("wsy", "gift:" + msg.getContent().getStringExtras().toString());
                                    GiftInfo giftInfo = new GiftInfo();
                                    Map<String, String> map = msg.getContent().getStringExtras();
                                    // type 为 "2" 表示分享通知，其余带附加字段的消息为礼物
                                    if (map.containsKey("type") && "2".equals(map.get("type"))) {
                                        mDatas.add(map.get("username") + "@分享");
                                        adapter.notifyDataSetChanged();
                                        listView.setSelection(mDatas.size() - 1);
                                    } else {
                                        // Gift extras use the keys written by sendGift; the gift
                                        // is queued, counted and shown like a local send.
                                        giftInfo.setTitle(map.get("title"));
                                        giftInfo.setUser_name(map.get("username"));
                                        giftInfo.setUser_avatar(map.get("avatar"));
                                        giftInfo.setImg(map.get("img"));
                                        sendGiftList.add(giftInfo);
                                        gift_number++;

                                        setGiftNumble(gift_number);
                                        showGift();
                                    }
                                } else {
                                    // Chat messages are compared only with the last list entry by
                                    // id. For example, if the same message arrives twice in a row,
                                    // the second is dropped, but a repeat that arrives after a
                                    // different entry is added again.
                                    if (mDatas.size() == 0) {
                                        mDatas.add(msg);
                                        adapter.notifyDataSetChanged();
                                        listView.setSelection(mDatas.size() - 1);
                                    } else {
                                        Object temp1 = mDatas.get(mDatas.size() - 1);
                                        if (temp1 instanceof cn.jpush.im.android.api.model.Message) {
                                            if (((cn.jpush.im.android.api.model.Message) temp1).getId() != msg.getId()) {
                                                mDatas.add(msg);
                                                adapter.notifyDataSetChanged();
                                                listView.setSelection(mDatas.size() - 1);
                                            }
                                        } else {
                                            mDatas.add(msg);
                                            adapter.notifyDataSetChanged();
                                            listView.setSelection(mDatas.size() - 1);
                                        }
                                    }
                                }
                            }
                        }
                    }
            );
        }
    }

    private void setGiftNumble(int numble) {
    }

    /**
     * Caches the four views of a gift display slot; it is stored in the slot's tag by initView.
     */
    class MyViewHolder {
        ImageView gift_avatar;
        ImageView gift_image;
        TextView gift_name;
        TextView user_name;
    }

    /**
     * Creates and acquires the lock only once; the null check prevents a second acquire while one
     * is held.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pMgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            wakeLock = pMgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, this.getClass().getCanonicalName());
            wakeLock.acquire();
        }
    }

    /**
     * Only releases a held lock and clears the field, so a repeated call does nothing.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    protected void shareSuccess() {
        if (mConversation == null) {
            ViewUtils.showMiddleToast("发送失败");
        } else {
            cn.jpush.im.android.api.model.Message message = mConversation.createSendTextMessage("");
            Map<String, String> map = new HashMap<String, String>();
            map.put("type", "2");
            map.put("username", FileUtils.getShareString("nickname"));
            message.getContent().setExtras(map);
            JMessageClient.sendMessage(message);
            mDatas.add(FileUtils.getShareString("nickname") + "@分享");
            adapter.notifyDataSetChanged();
            listView.setSelection(mDatas.size() - 1);
        }
    }
}
