/*
 * Shows the detail screen of a recorded class: course info, a counselor card, a paged list of
 * lecturer answers, and playback of the class audio. The audio is a playlist of segments played
 * one after another through the caching proxy, while a single seek bar covers all segments in
 * milliseconds. audioList, soundPostion and the seek bar progress are shared by the play button,
 * the 200 ms progress timer, the completion callback and seeking. The favourite state is kept as a
 * counter whose parity means "collected", and it is exchanged with other screens through a local
 * broadcast.
 */
package com.renvovel.knarfytrebil.player.classlive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.danikula.videocache.HttpProxyCacheServer;
import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.base.adapter.CommonAdapter;
import com.renvovel.knarfytrebil.player.base.adapter.ViewHolder;
import com.renvovel.knarfytrebil.player.consultation.ConsultantDetailActivity;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.dialog.ShareCommandDialog;
import com.renvovel.knarfytrebil.player.module.NewConsultationIndexInfo;
import com.renvovel.knarfytrebil.player.module.classlive.AudioInfo;
import com.renvovel.knarfytrebil.player.module.classlive.ClassDetailInfo;
import com.renvovel.knarfytrebil.player.module.classlive.ClassDetailMessage;
import com.renvovel.knarfytrebil.player.module.classlive.ClassDetailMessageModule;
import com.renvovel.knarfytrebil.player.module.classlive.ClassDetailModule;
import com.renvovel.knarfytrebil.player.module.classlive.CounselorInfo;
import com.renvovel.knarfytrebil.player.module.my.AttentCounselorModel;
import com.renvovel.knarfytrebil.player.module.newapi.BaseModel;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;
import com.renvovel.knarfytrebil.player.view.AttentView;
import com.renvovel.knarfytrebil.player.view.XCFlowOnlyTwoLinesLayout;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ClassDetailActivity extends BaseActivity implements View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener, SeekBar.OnSeekBarChangeListener {

    private ImageView img;
    /**
     * Labels for the header and audio controls; onProgressChanged writes tv_playingTime and
     * setAudioList writes tv_sumTime.
     */
    private TextView tv_title,tv_content,tv_sumTime,tv_messageNum,tv_playingTime,tv_liveTime,tv_viewNum;
    private ImageButton play_button;
    private android.widget.SeekBar time_progressbar;
    private MediaPlayer mMediaPlayer;
    private RecyclerView lecturer_answer_recyclerview;
    /**
     * Raw-typed adapter that is bound directly to messageList, so pages are appended to that list
     * in place and then notified.
     */
    private CommonAdapter messageAdapter;
    private List<ClassDetailMessage> messageList = new ArrayList<>();
    private android.widget.Button classModuleBtn;
    /**
     * Server segments in play order; getAudioSecond caches each segment's length on its AudioInfo
     * so the timer and seeking can sum earlier segments.
     */
    private List<AudioInfo> audioList;
    private CustomWaitDialog customWaitDialog;
    /**
     * Index of the current segment in audioList, or -1 when nothing has been started or the last
     * segment has finished; the play button uses -1 to choose between starting and toggling.
     */
    private int soundPostion = -1;
    /**
     * Paging cursor for answers: 0 means first page, and the list is cleared before adding;
     * afterwards it holds the id the server returned.
     */
    private long lastId;
    /**
     * Filled from the answer page response and passed to the class chat screen as selfId.
     */
    private long userId;
    private String title;
    private int courseId;
    private SmartRefreshLayout smartRefreshLayout;
    private CheckBox collect_check;
    private HttpProxyCacheServer proxy;
    /**
     * Subscription of the progress timer; playAudioList starts a new timer only when this is null
     * or disposed.
     */
    private Disposable disposable;
    /**
     * Total length of all segments in ms, also used as the seek bar max.
     */
    private int progressbarMaxMilliseconds;
    AttentView attentCheck;
    private CounselorInfo counselorInfo;
    private XCFlowOnlyTwoLinesLayout flowlayout;
    private ImageView consultantHeaderImage;
    private TextView consultantName,consultantAgeSex,profile;
    private ShareCommandDialog shareCommandDialog;
    private View ll_messageNum,line_messageNum;
    private ImageButton introSwitch;
    /**
     * Favourite counter; odd means collected, so each successful toggle only needs to increment
     * it.
     */
    private int collectStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView and initHead must run before initData, because its response callbacks write
        // into views found in both.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_detail);
        proxy = PlayApplication.getProxy(); //直播回放缓存
        // Defaults to 0 when the extra is missing, and that value is still sent to the server.
        courseId = getIntent().getIntExtra("courseId",0);
        initView();
        initHead();
        initData();
        // Receives favourite changes made on other screens; it is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(collectStatusReceiver,
                new IntentFilter("com.renvovel.action.CLASSIM_COLLECT_STATUS"));
    }

    private void initView() {
        customWaitDialog = new CustomWaitDialog(this);
        collect_check = (CheckBox) findViewById(R.id.collect_check);
        collect_check.setOnClickListener(this);
        classModuleBtn = findViewById(R.id.classModuleBtn);
        classModuleBtn.setOnClickListener(this);
        smartRefreshLayout = findViewById(R.id.smartRefreshLayout);
        lecturer_answer_recyclerview = findViewById(R.id.lecturer_answer_recyclerview);
        // Binds one answer row. Rows with a reply id show the question and the answer with
        // coloured one-letter badges, and other rows show only the plain content.
        messageAdapter = new CommonAdapter<ClassDetailMessage>(this, R.layout.item_layout_class_detail_list, messageList){
            @Override
            protected void convert(ViewHolder holder, ClassDetailMessage classDetailMessage, final int position, List<Object> payloads) {
                holder.displayImageCircle(R.id.head_image,classDetailMessage.getAvatar(),R.mipmap.common_default_avatar);
                holder.setText(R.id.user_name,classDetailMessage.getNickname());
                // createAt is in seconds, so it is scaled to ms for the relative-time text.
                holder.setText(R.id.showTime, DateUtils.getRelativeTimeSpanString(classDetailMessage.getCreateAt()*1000L));
                if (classDetailMessage.getReplyId()!=0){//回复评价
                    // Only content type 1 writes both text fields for a reply row; other types
                    // leave the holder's views as they are.
                    if (classDetailMessage.getContentType() == 1) {
                        String wenText = "@" + classDetailMessage.getReplyNickname() + " ";
                        SpannableStringBuilder wenBuilder = new SpannableStringBuilder(wenText + "问"+"  " + classDetailMessage.getReplyContent());
                        // The badge covers exactly the character after the "@nick " prefix. For
                        // nickname Ann the prefix has length 5, so the span is 5..6 (length+3-2 =
                        // length+1).
                        wenBuilder.setSpan(new RadiusBackgroundSpan(Color.parseColor("#FB7A83"), Color.WHITE, 10),
                                wenText.length(), wenText.length() + 3-2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.setText(R.id.content_text, wenBuilder);
                        SpannableStringBuilder daBuilder = new SpannableStringBuilder("答"+"  " + classDetailMessage.getContent());
                        // Span 0..1 marks only the first character as the answer badge.
                        daBuilder.setSpan(new RadiusBackgroundSpan(Color.parseColor("#66D373"), Color.WHITE, 10),
                                0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.setText(R.id.reply_content, daBuilder);
                    }
                }else {//普通评价
                    holder.setText(R.id.content_text,classDetailMessage.getContent());
                    // Clears the reply field for plain rows so that no old reply text is left
                    // there.
                    holder.setText(R.id.reply_content, "");
                }
            }
        };
        // Pull-up loads the next page using the current lastId.
        smartRefreshLayout.setOnLoadMoreListener(refreshLayout -> getDataWithPage());
        lecturer_answer_recyclerview.setAdapter(messageAdapter);
        lecturer_answer_recyclerview.setLayoutManager(new LinearLayoutManager(this));
    }

    private void initHead() {
        img = findViewById(R.id.img);
        tv_title = findViewById(R.id.tv_title);
        tv_content = findViewById(R.id.tv_content);
        time_progressbar = findViewById(R.id.time_progressbar);
        tv_sumTime = findViewById(R.id.tv_sumTime);
        tv_playingTime = findViewById(R.id.tv_playingTime);
        tv_liveTime = findViewById(R.id.tv_liveTime);
        tv_viewNum = findViewById(R.id.tv_viewNum);
        play_button = (ImageButton) findViewById(R.id.play_button);
        tv_messageNum = findViewById(R.id.tv_messageNum);
        flowlayout = findViewById(R.id.flowlayout);
        consultantHeaderImage = findViewById(R.id.consultantHeaderImage);
        consultantName = findViewById(R.id.consultantName);
        consultantAgeSex = findViewById(R.id.consultantAgeSex);
        profile = findViewById(R.id.profile);
        introSwitch = findViewById(R.id.introSwitch);
        ll_messageNum = findViewById(R.id.ll_messageNum);
        line_messageNum = findViewById(R.id.line_messageNum);
        attentCheck = findViewById(R.id.attentCheck);

        play_button.setOnClickListener(this);
        consultantHeaderImage.setOnClickListener(this);
        attentCheck.setOnClickListener(this);

        // This activity handles drag-end seeking and the elapsed-time label through the listener
        // methods further down.
        time_progressbar.setOnSeekBarChangeListener(this);
        //音频
        mMediaPlayer = new MediaPlayer();
        //播放模式设为 STREAM_MUSIC
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        //注册MediaPlayer.OnCompletionListener，用于监听音频播放完毕情况
        //注册MediaPlayer.OnSeekCompleteListener，用于监听设置播放位置完成情况
        mMediaPlayer.setOnCompletionListener(this);
        // Seeking to an offset is finished in onSeekComplete, which starts playback after the
        // seek.
        mMediaPlayer.setOnSeekCompleteListener(this);
    }

    /**
     * Shows the wait dialog and loads the course detail, then starts the first answer page at once
     * without waiting for the detail response.
     */
    private void initData() {
        customWaitDialog.show();
        HashMap<String, String> param = new HashMap<>();
        param.put("id", String.valueOf(courseId));

        // The token is added to the query string, while the course id goes in the parameter map.
        HttpUtil.http("https://api.service.example/misc/course/user/detail" + "?token=" + FileUtils.getToken(), param, new ResHandler<ClassDetailModule>() {
            @Override
            public void complete() {
                customWaitDialog.dismiss();
            }

            @Override
            public void success(ClassDetailModule classDetail) {
                super.success(classDetail);
                if (classDetail.isSuccess()){
                    ClassDetailInfo info = classDetail.getData();

                    ImageLoaderUtil.getInstance().loadImage(info.getImg(), img, R.mipmap.item_commuty_default);

                    // Status 0 means the class has not started: the chat button is disabled, grey
                    // and relabelled, and the view count is hidden.
                    if (classDetail.getData().getStatus() == 0) {//0 未开始
                        classModuleBtn.setEnabled(false);
                        classModuleBtn.setBackgroundResource(R.color.consultant_item_font);
                        classModuleBtn.setText("即将开始");
                        tv_viewNum.setVisibility(View.GONE);
                    } else {
                        classModuleBtn.setEnabled(true);
                    }

                    title = info.getTitle();
                    tv_title.setText(title);

                    tv_content.setText(info.getDescription());
                    // liveTime comes in seconds and is multiplied to ms for DateFormat.
                    tv_liveTime.setText(String.valueOf(DateFormat.format("yyyy年MM月dd日  HH:mm", info.getLiveTime() * 1000L)));

                    audioList = classDetail.getData().getAudioList();
                    collectStatus = classDetail.getData().getIsCollect();
                    // The checkbox shows the parity of the counter, so 0 shows as unchecked and 1
                    // as checked.
                    collect_check.setChecked(collectStatus % 2 != 0);
                    // With no segments all audio controls are hidden; otherwise setAudioList fills
                    // in the segment lengths and sets the seek bar max.
                    if (audioList==null||audioList.size()==0){
                        time_progressbar.setVisibility(View.GONE);
                        findViewById(R.id.audio_control).setVisibility(View.GONE);
                        findViewById(R.id.audio_line).setVisibility(View.GONE);
                    }else {
                        setAudioList(audioList);
                    }

                    String viewNum;
                    // Counts above 1000 are shown in thousands with one decimal, so 1500 becomes
                    // "1.5 k"; exactly 1000 still shows "1000".
                    if (info.getViewNum()>1000){
                        viewNum = String.format("%.1f", info.getViewNum() / 1000f) +" k";
                    }else {
                        viewNum = String.valueOf(info.getViewNum());
                    }
                    tv_viewNum.setText(" "+viewNum);
                    counselorInfo = info.getCounselorInfo();
                    if (counselorInfo != null){
                        // isFollow 1 means followed; the view then shows the followed state.
                        attentCheck.setAttent(counselorInfo.getIsFollow() == 1);
                        consultantName.setText(counselorInfo.getNickname());
                        // Sex 1 selects the male badge and icon; any other value selects the
                        // female one.
                        if (counselorInfo.getSex() == 1) {
                            consultantAgeSex.setBackgroundResource(R.mipmap.man_bluebg);
                            consultantAgeSex.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.mipmap.icon_man, null), null, null, null);
                        } else {
                            consultantAgeSex.setBackgroundResource(R.mipmap.woman_redbg);
                            consultantAgeSex.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.mipmap.icon_woman, null), null, null, null);
                        }
                        consultantAgeSex.setText("  " + counselorInfo.getAge());
                        profile.setText(counselorInfo.getIntro());
                        List<String> advantages = counselorInfo.getAdvantages();
                        // The tag views are cleared before rebuilding, so a repeated load does not
                        // duplicate them.
                        flowlayout.removeAllViewsInLayout();
                        if (advantages!=null){
                            // One LayoutParams object is shared by all tags, giving each the same
                            // right and bottom margins.
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            lp.rightMargin= ViewUtils.Dp2Px(10);
                            lp.bottomMargin= ViewUtils.Dp2Px(6);
                            for (int i=0;i<advantages.size();i++){
                                TextView tv = new TextView(ClassDetailActivity.this);
                                tv.setTextSize(12);
                                tv.setText(advantages.get(i));
                                tv.setTextColor(0xff999999);
                                tv.setBackgroundResource(R.drawable.tag_background_consultation);
                                flowlayout.addView(tv,lp);
                            }
                        }
                        ImageLoaderUtil.getInstance().loadCircleImage(counselorInfo.getAvatar(),consultantHeaderImage,R.mipmap.common_default_avatar);

                    }

                } else {
                    // Shows the server message only when an error object is present; otherwise the
                    // failure is silent.
                    if (classDetail.getError() != null) {
                        ViewUtils.showMiddleToast(classDetail.getError().getMessage());
                    }
                }

            }
        });
        getDataWithPage();
    }


    /**
     * 分页加载更多数据
     */
    private void getDataWithPage() {
        // Requests 10 answers after lastId; reply=1 is sent with every page.
        HashMap<String, String> param = new HashMap<>();
        param.put("courseId", String.valueOf(courseId));
        param.put("lastId", String.valueOf(lastId));
        param.put("reply", String.valueOf(1));
        param.put("pageSize", String.valueOf(10));

        HttpUtil.http("https://api.service.example/misc/course/user/playback" + "?token=" + FileUtils.getToken(), param, new ResHandler<ClassDetailMessageModule>() {
            // Set only by a successful response; complete reads it to decide whether load-more
            // stays enabled.
            boolean hasMore;

            @Override
            public void complete() {
                // Finishes the loading footer when more pages remain, otherwise switches pull-up
                // loading off.
                if (hasMore) {
                    smartRefreshLayout.finishLoadMore();
                } else {
                    smartRefreshLayout.setEnableLoadMore(false);
                }
            }

            @Override
            public void success(ClassDetailMessageModule classDetailModule) {
                super.success(classDetailModule);
                if (classDetailModule.isSuccess()) {
                    // A cursor of 0 means a fresh first page, so old rows are dropped before new
                    // ones are appended.
                    if (lastId == 0) {
                        messageList.clear();
                    }
                    hasMore = classDetailModule.getData().isHasMore();
                    userId = classDetailModule.getData().getSelfUserId();
                    lastId = classDetailModule.getData().getLastId();
                    // A count of 0 or less hides the answers header; otherwise the header shows
                    // the total and the page's rows are appended.
                    if (classDetailModule.getData().getListCount()<=0){
                        line_messageNum.setVisibility(View.GONE);
                        ll_messageNum.setVisibility(View.GONE);
                    }else {
                        tv_messageNum.setText("  讲师解答(" + classDetailModule.getData().getListCount() + ")");
                        List<ClassDetailMessage> list = classDetailModule.getData().getList();
                        if (list!=null&&list.size()>0){
                            messageList.addAll(list);
                            messageAdapter.notifyDataSetChanged();
                        }
                    }

                }
            }
        });
    }

    private BroadcastReceiver collectStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts without a collectStatus extra, since -1 is the default; the
            // course id extra is not checked here.
            if ("com.renvovel.action.CLASSIM_COLLECT_STATUS".equals(intent.getAction()) && intent.getIntExtra("collectStatus", -1) != -1) {
                collectStatus = intent.getIntExtra("collectStatus", -1);
                if (collect_check!=null){
                    // The null check covers a broadcast arriving before initView has found the
                    // checkbox.
                    collect_check.setChecked(collectStatus % 2 != 0);
                }
            }
        }
    };
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.attentCheck:
                if (counselorInfo!=null){
                    // XOR with 1 sends the opposite state: when followed it sends "0", when not
                    // followed it sends "1".
                    int isFollow = attentCheck.isAttent() ? 1 : 0;
                    attentCounselor(counselorInfo.getCounselorId(),String.valueOf(1 ^ isFollow));
                }
                break;
            case R.id.share_btn:
                shareCommand();
                break;
            case R.id.backImage:
                finish();
                break;
            case R.id.play_button:
                // The first press starts segment 0 from the beginning; later presses only pause or
                // resume the prepared player and update the icon.
                if (soundPostion == -1) {
                    soundPostion = 0;
                    playAudioList(soundPostion, 0);
                } else {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();
                    } else {
                        mMediaPlayer.start();
                    }
                    setPlayButtonStatus(mMediaPlayer.isPlaying());
                }

                break;
            // Opens the class chat in playback mode with the current title, ids and favourite
            // counter.
            case R.id.classModuleBtn:
                Intent  intent = new Intent(this, ClassIMActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("courseId", courseId);
                intent.putExtra("selfId", userId);
                intent.putExtra("collectStatus", collectStatus);
                intent.putExtra("isPlayBack",true);
                startActivity(intent);
                //正在播放时暂停音频
                if (mMediaPlayer.isPlaying()) {
                    // Pauses by clicking the play button; soundPostion is not -1 while audio
                    // plays, so the click reaches the pause branch.
                    play_button.performClick();
                }
                break;
            case R.id.fast_forward_button:
                // Moves 10 s ahead on the seek bar, which clamps to its range. It then runs the
                // same segment lookup as a finished drag, so the player follows the bar.
                time_progressbar.setProgress(time_progressbar.getProgress() + 10000);
                //手动设置一下播放位置获取音频时间变化
                onStopTrackingTouch(time_progressbar);
                break;
            case R.id.fast_reverse_button:
                // Moves 10 s back, clamped at 0, and repositions the player the same way as fast
                // forward.
                time_progressbar.setProgress(time_progressbar.getProgress() - 10000);
                //手动设置一下播放位置获取音频时间变化
                onStopTrackingTouch(time_progressbar);
                break;
            case R.id.consultantHeaderImage:

                if (counselorInfo != null){
                    // Copies the counselor fields into the consultation model that
                    // ConsultantDetailActivity reads from the "info" extra.
                    NewConsultationIndexInfo info = new NewConsultationIndexInfo();
                    info.setAvatar(counselorInfo.getAvatar());
                    info.setAdvantage(counselorInfo.getAdvantages());
                    info.setChannel(counselorInfo.getChannel());
                    info.setSex(counselorInfo.getSex());
                    info.setCounselor_id(counselorInfo.getCounselorId());
                    info.setUsername(counselorInfo.getNickname());
                    info.setIntro(counselorInfo.getIntro());
                    info.setRank(counselorInfo.getRank());
                    info.setRecordtime(counselorInfo.getRecordtime());
                    Intent consultationInfo = new Intent(this, ConsultantDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("info", info);
                    consultationInfo.putExtras(bundle);
                    startActivity(consultationInfo);

                }

                break;
            case R.id.introSwitch:
                // Toggles the counselor intro between shown and hidden and swaps the arrow icon to
                // match.
                if (profile.getVisibility() == View.GONE) {
                    profile.setVisibility(View.VISIBLE);
                    introSwitch.setImageResource(R.mipmap.introduction_close);
                } else {
                    profile.setVisibility(View.GONE);
                    introSwitch.setImageResource(R.mipmap.introduction_open);
                }
                break;
            case R.id.collect_check:
                // One endpoint toggles the favourite; on success the counter is incremented, which
                // flips its parity. For example 1 becomes 2, and the box is unchecked.
                HashMap<String, String> map = new HashMap<>();
                map.put("id", String.valueOf(courseId));
                HttpUtil.http("https://api.service.example/misc/course/collect" + "?token=" + FileUtils.getToken(), map, new ResHandler<BaseModel>() {
                    @Override
                    public void complete() {
                        super.complete();
                    }

                    @Override
                    public void success(BaseModel baseModel) {
                        super.success(baseModel);
                        if (baseModel.isSuccess()) {
                            collectStatus++;
                            collect_check.setChecked(collectStatus % 2!= 0);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }


    /**
     * The dialog is created once and reused; its message is refreshed with the current title and
     * course id before each show.
     */
    private void shareCommand() {
        if (shareCommandDialog == null) {
            shareCommandDialog = new ShareCommandDialog();
        }
        shareCommandDialog.setShareMessage(title, String.valueOf(courseId));
        shareCommandDialog.show(getSupportFragmentManager(), null);
    }

    //语音
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When a segment ends, the next one starts from 0. After the last segment the player is
        // reset, soundPostion returns to -1 so the next press starts over, and the bar goes back
        // to 0.
        if (audioList != null) {
            int audioCount = audioList.size();
            if (soundPostion < audioCount - 1) {
                playAudioList(soundPostion + 1, 0);
            } else {
                mMediaPlayer.reset();
                soundPostion = -1;
                setPlayButtonStatus(false);
                time_progressbar.setProgress(0);
            }
        }
    }

    /**
     * Seeks are issued only from the prepared callback when an offset was requested, so playback
     * starts here once the player reaches that offset.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        mp.start();
    }

    /**
     * Plays segment position starting mseconds into it. An index past the end of the list does
     * nothing. A valid index updates soundPostion, resets the player onto the proxy URL for the
     * segment and prepares it asynchronously.
     */
    private void playAudioList(int position, int mseconds) {
        if (audioList != null && audioList.size() > position) {
            soundPostion = position;
            String url = audioList.get(soundPostion).getContent();
            try {
                mMediaPlayer.reset();

                // The proxy URL lets the cache server serve the segment, so replayed audio can
                // come from the local cache.
                url = proxy.getProxyUrl(url);
                mMediaPlayer.setDataSource(url);

                //准备播放
                mMediaPlayer.prepareAsync();
                //设置播放监听
                mMediaPlayer.setOnPreparedListener(mp -> {
                    setPlayButtonStatus(true);
                    // A nonzero offset seeks first and leaves starting to onSeekComplete; zero
                    // starts at once.
                    if (mseconds != 0) {
                        //手动拖动时跳转到相应位置
                        mMediaPlayer.seekTo(mseconds);
                    } else {
                        //mediaplay准备完成
                        mp.start();
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
            }
            // Starts the progress timer only if none is running, so repeated seeks do not stack
            // timers.
            if (disposable == null || disposable.isDisposed()) {
                //刷新进度
                progressBar();
            }
        }
    }

    /**
     * Adds up the parsed lengths of all segments. The rounded seconds are shown as the total, and
     * the ms value becomes the seek bar max: 30.4 s and 45.3 s give 75.7 s, shown as "01:16", with
     * max 75700.
     */
    private void setAudioList(List<AudioInfo> audioList) {
        if (audioList != null && audioList.size() > 0) {
            float sumSecond = 0;
            for (AudioInfo audioInfo : audioList) {
                float s = getAudioSecond(audioInfo);
                sumSecond += s;
            }
            int roundSumSecond = Math.round(sumSecond);
            tv_sumTime.setText(formatSecond(roundSumSecond));
            progressbarMaxMilliseconds = Math.round(sumSecond * 1000);
            time_progressbar.setMax(progressbarMaxMilliseconds);
        }

    }

    /**
     * Reads a segment's length in seconds from the text after "?x=" in its URL, for example
     * "...?x=30.5" gives 30.5. A URL without "?" gives 0. The result is stored on the AudioInfo
     * for later sums.
     */
    private float getAudioSecond(AudioInfo audioInfo) {
        float second = 0;
        String url = audioInfo.getContent();
        if (url.contains("?")) {
            second = Float.parseFloat(url.substring(url.indexOf("?x=") + 3, url.length()));
        }
        audioInfo.setSecond(second);
        return second;
    }

    /**
     * Formats whole seconds as mm:ss with zero padding: 125 gives "02:05", and 0 or less gives
     * "00:00". Minutes are not capped, so 6000 gives "100:00".
     */
    public String formatSecond(int today_duration) {
        String secondString = "00:00";
        if (today_duration <= 0) {
            return secondString;
        }
        int minute = today_duration / 60;
        int second = today_duration % 60;
        secondString = minute > 9 ? String.valueOf(minute) : "0" + minute;
        secondString += ":";
        secondString += second > 9 ? String.valueOf(second) : "0" + second;
        return secondString;
    }

    //定时刷新播放进度条
    public void progressBar() {
        // Every 200 ms on the main thread, while the player is playing, sets the bar to the
        // position in the current segment plus the lengths of all earlier segments. At segment 2
        // with earlier segments of 30 s and 45 s and a position of 5000 ms, the bar is set to
        // 80000.
        Observable.interval(200, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())               // 子线程
                .observeOn(AndroidSchedulers.mainThread())  // UI线程
                .subscribe(new Observer<Long>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Keeps the subscription so pauseProgressBar can stop it and playAudioList
                        // can tell whether a timer is running.
                        disposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        if (mMediaPlayer != null) {
                            if (mMediaPlayer.isPlaying()) {
                                float alreadySecond = mMediaPlayer.getCurrentPosition();
                                for (int i = 0; i < soundPostion; i++) {
                                    alreadySecond += audioList.get(i).getSecond() * 1000;
                                }
                                time_progressbar.setProgress(Math.round(alreadySecond));
                            }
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is disposed before the player is released, so a pending tick cannot query a
        // released player.
        pauseProgressBar();
        // The receiver is unregistered before the final broadcast, so this screen does not receive
        // its own favourite state while other listeners get the final counter and course id.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(collectStatusReceiver);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
        new Intent()
                .setAction("com.renvovel.action.CLASSIM_COLLECT_STATUS")
                .putExtra("collectStatus",collectStatus)
                .putExtra("courseId",courseId)
        );
        // Released last, after nothing else here uses the player.
        mMediaPlayer.release();
    }

    private void pauseProgressBar() {
        // Disposes only a live subscription, so calling it again does nothing.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for drags and for timer updates alike and shows the bar's ms value as mm:ss.
        tv_playingTime.setText(formatSecond(Math.round(progress / 1000)));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Maps the bar's global ms position to a segment and an offset inside it. With segments of 30
     * s and 45 s and progress 40000, segment 0 ends at 30000, which is not past the position, so
     * segment 1 (ending at 75000) is chosen with an offset of 10000.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Without segments the bar is pinned to 0 and nothing plays.
        if (audioList == null || audioList.size() == 0) {
            seekBar.setProgress(0);
            return;
        }
        int progress = seekBar.getProgress();
        float beforeSecond = 0;
        for (int i = 0; i < audioList.size(); i++) {
            AudioInfo audioInfo = audioList.get(i);
            float afterSecond = audioInfo.getSecond() * 1000 + beforeSecond;
            // The first segment whose end lies past the position is chosen. A position equal to
            // the total matches none, and playback is left unchanged.
            if (afterSecond > progress) {
                if (!mMediaPlayer.isPlaying()) {
                    setPlayButtonStatus(true);
                }
                playAudioList(i, Math.round(progress - beforeSecond));
                break;
            }
            beforeSecond = afterSecond;
        }
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise.
     */
    private void setPlayButtonStatus(boolean isPlaying) {
        if (isPlaying) {
            play_button.setImageResource(R.mipmap.pause_yellow2);
        } else {
            play_button.setImageResource(R.mipmap.play_yellow2);
        }
    }

    public int getCourseId() {
        return courseId;
    }

    /**
     * Changing the id after onCreate affects only later requests and intents; data already shown
     * is not reloaded.
     */
    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }
    /**
     * Sends the wanted follow state for the counselor behind the wait dialog. The view takes the
     * state from the server result, where 1 means followed, rather than from the state that was
     * sent.
     */
    private void attentCounselor(String counselorId,String status){
        customWaitDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("counselorId",counselorId);
        params.put("isFollow",status);
        HttpUtil.http(String.format("%scourse/follow?token=%s","https://api.service.example/misc/",FileUtils.getToken()), params, new ResHandler<AttentCounselorModel>() {
            @Override
            public void success(AttentCounselorModel attentCounselorModel) {
                super.success(attentCounselorModel);
                if (attentCounselorModel.isSuccess()){
                    attentCheck.setAttent(attentCounselorModel.getData().getResult() == 1);
                }else {
                    ViewUtils.showMiddleToast(attentCounselorModel.getError().getMessage());
                }
            }

            @Override
            public void complete() {
                // The dialog shown at the start of the request is dismissed here.
                super.complete();
                customWaitDialog.dismiss();
            }
        });

    }
}
