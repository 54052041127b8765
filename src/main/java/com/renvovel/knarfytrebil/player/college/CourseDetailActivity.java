/*
 * Shows one college lesson. It fetches the lesson by its id, then fills in the title, the source,
 * the favourite box and the share fields. It streams the lesson's audio through a local caching
 * proxy and shows a seekable progress bar. The inner Player owns the MediaPlayer, touch seeking on
 * player_bg and progress_view, a once-a-second Timer whose Handler moves the bar, and an audio
 * focus listener; it must be built after onCreate has found the views, because it installs
 * listeners on them. The activity and Player share playback state through isFirstPlay and
 * isPlaying: the first start goes through playFirst, which prepares the source asynchronously, and
 * later taps toggle between play and pause. On Wi-Fi the audio starts as soon as the lesson loads;
 * off Wi-Fi the first tap asks for confirmation, and closing the screen releases the player and
 * broadcasts the favourite state locally.
 */
package com.renvovel.knarfytrebil.player.college;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.danikula.videocache.HttpProxyCacheServer;
import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.ShareBaseActivity;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.dialog.NewCommonDialog;
import com.renvovel.knarfytrebil.player.login.LoginActivity;
import com.renvovel.knarfytrebil.player.module.DataCommonMoudle;
import com.renvovel.knarfytrebil.player.module.colleage.CourseDetailMoudle;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.NetWorkUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;
import com.renvovel.knarfytrebil.player.view.ProgressView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles clicks on back, share, play and the favourite box; playback, seeking and focus handling
 * live in the inner Player.
 */
public class CourseDetailActivity extends ShareBaseActivity implements View.OnClickListener{

    /**
     * Favourite box; its checked state follows the server's answer to saveColect and is sent out
     * in onDestroy.
     */
    private CheckBox collect_check;

    private View player_layout;
    private TextView course_detail_title;
    private ImageView course_detail_back;
    private ImageView course_detail_share;
    /**
     * Bar whose layout width in pixels stands for the playback position, scaled so that
     * screenWidth pixels equal the full duration.
     */
    private ProgressView progress_view;

    private TextView content_from;
    private View content_from_layout;

    /**
     * Cover image that also takes taps to seek; it is disabled while the source buffers, and a
     * disabled view does not call its touch listener.
     */
    private ImageView player_bg;
    /**
     * Play/pause button; it shows the play drawable while audio runs, the pause drawable while
     * stopped, and a spinning buffering image during preparation.
     */
    private ImageView play_switch;
    /**
     * Backdrop behind the button, visible only while buffering.
     */
    private ImageView play_switch_bg;
    /**
     * Does nothing without an audio URL. The first call prepares and starts the stream through
     * playFirst. Later calls toggle: when stopped, playback resumes and the play drawable is
     * shown; when playing, playback pauses and the pause drawable is shown. isPlaying is set
     * before the asynchronous prepare has succeeded, and stopBuffering clears it again if
     * preparation fails.
     */
    private void startPlay(){
        if(!TextUtils.isEmpty(audio_url)){
            if(isFirstPlay){
                play_switch.setImageDrawable(getResources().getDrawable(R.mipmap.play));
                isFirstPlay = false;
                isPlaying = true;
                player.playFirst();
            }else{
                if(!isPlaying) {
                    isPlaying = true;
                    play_switch.setImageDrawable(getResources().getDrawable(R.mipmap.play));
                    player.play();
                }else{
                    play_switch.setImageDrawable(getResources().getDrawable(R.mipmap.pause));
                    player.pause();
                    isPlaying = false;
                }
            }
        }
    }
    private TextView audio_current_position;
    private TextView audio_duration;
    private TextView course_detail_top_title;

    /**
     * Built in onCreate after every findViewById, because its constructor installs touch listeners
     * on player_bg and progress_view.
     */
    private Player player;

    /**
     * Taken from the launching intent's lesson_id extra; used in both request URLs and in the
     * closing broadcast.
     */
    private String lesson_id;
    /**
     * Remote audio address from the lesson response; while it is null or empty, startPlay does
     * nothing.
     */
    private String audio_url;
    private String audio_img_url;
    /**
     * True from the moment play or playFirst is asked for; false after a pause, completion, focus
     * loss or failed preparation.
     */
    private boolean isPlaying = false;
    /**
     * Stays true until the first playFirst, and turns true again when that preparation fails.
     * Until then, the first tap asks for confirmation off Wi-Fi and touch seeking on player_bg is
     * ignored.
     */
    private boolean isFirstPlay=true;

    /**
     * Caching proxy from the application. proxyUrl is its local address for audio_url, and that
     * address is what MediaPlayer opens, so the stream passes through the cache.
     */
    public HttpProxyCacheServer proxy;
    public String proxyUrl;
    /**
     * Wait dialog shown while the lesson and favourite requests run.
     */
    CustomWaitDialog dialog;
    /**
     * Pixel width that stands for the full duration; every seek and progress calculation scales by
     * it.
     */
    private int screenWidth=0;
    /**
     * Finds the views, sizes the player area, builds the Player and then requests the lesson; the
     * Player must exist before getData, since initdata may call player.playFirst straight away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_detail_layout);
        dialog=new CustomWaitDialog(this);
        collect_check = (CheckBox) findViewById(R.id.collect_check);
        player_layout = findViewById(R.id.player_layout);
        course_detail_title = (TextView) findViewById(R.id.course_detail_title);
        course_detail_back = (ImageView) findViewById(R.id.course_detail_back);
        course_detail_share = (ImageView) findViewById(R.id.course_detail_share);
        progress_view = (ProgressView) findViewById(R.id.progress_view);
        content_from = (TextView) findViewById(R.id.content_from);
        content_from_layout = findViewById(R.id.content_from_layout);
        player_bg = (ImageView) findViewById(R.id.player_bg);
        play_switch = (ImageView) findViewById(R.id.play_switch);
        play_switch_bg = (ImageView) findViewById(R.id.play_switch_bg);
        play_switch.setOnClickListener(this);
        audio_current_position = (TextView) findViewById(R.id.audio_current_position);
        audio_duration = (TextView) findViewById(R.id.audio_duration);
        course_detail_top_title = (TextView) findViewById(R.id.course_detail_top_title);
        course_detail_back.setOnClickListener(this);
        course_detail_share.setOnClickListener(this);
        initView();
        // The bar length is the screen width less 22 dp, e.g. a 1080 px screen at density 3 gives
        // 1080 - 66 = 1014 px.
        DisplayMetrics metrics=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels - dp2px(this, 22);
        player=new Player();
        lesson_id =getIntent().getStringExtra("lesson_id");
        // The from extra serves both as the visible header and as the share title.
        course_detail_top_title.setText(getIntent().getStringExtra("from"));
        share_top_title = getIntent().getStringExtra("from");
        getData(true);

    }
    /**
     * Screen metrics kept by initView; only the width is read.
     */
    private DisplayMetrics metric;

    /**
     * Makes the player area a 16:9 box across the full screen width, e.g. 1080 px wide gives
     * 1080*9/16 = 607 px high after integer division. The default cover stays until the lesson
     * image loads.
     */
    private void initView() {
        metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        ViewGroup.LayoutParams layoutParams = player_layout.getLayoutParams();
        layoutParams.height = metric.widthPixels*9/16;
        player_layout.setLayoutParams(layoutParams);
        player_bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        player_bg.setImageResource(R.mipmap.item_commuty_default);
    }

    //initdata
    public void initdata(CourseDetailMoudle data){
        // Runs only for a response with code 0. The share_* fields are inherited from the
        // superclass and are filled here from the lesson data.
        share_image =data.getData().getShare_image();
        share_title=data.getData().getShare_title();
        share_url=data.getData().getShare_url();

        // Only the exact string "1" counts as collected.
        collect_check.setChecked(data.getData().getIs_collect().equals("1"));
        // The title may carry HTML markup, so it is rendered through Html.fromHtml.
        course_detail_title.setText(Html.fromHtml(data.getData().getTitle()));
        if(TextUtils.isEmpty(data.getData().getSource())){
            // INVISIBLE keeps the row's space in the layout.
            content_from_layout.setVisibility(View.INVISIBLE);
        }else{
            content_from.setText("内容来源:"+data.getData().getSource());
        }

        audio_url=data.getData().getContent().getVideo();
        audio_img_url=data.getData().getContent().getImg();
        proxy = PlayApplication.getProxy();
        // With no audio URL, proxyUrl stays unset, and playFirst returns before calling
        // setDataSource.
        if(audio_url!=null){
            proxyUrl = proxy.getProxyUrl(audio_url);
        }
        // On Wi-Fi playback starts at once, doing the same as startPlay's first branch; after that
        // a tap on play_switch toggles instead of asking for confirmation.
        if(NetWorkUtil.getCurrentNetworkType().equals("Wi-Fi")){
            play_switch.setImageDrawable(getResources().getDrawable(R.mipmap.play));
            isFirstPlay = false;
            isPlaying = true;
            player.playFirst();
        }
        ImageLoaderUtil.getInstance().loadCornerImage(audio_img_url, player_bg, R.mipmap.item_commuty_default, 10);

    }
    //get data
    public void getData(boolean isProgress){
        // Only a call with isProgress true does anything. It requests the lesson with the stored
        // access token appended. On code 0 the data goes to initdata; otherwise the server's
        // message appears as a toast.
        if (isProgress){
            dialog.show();
            String url="https://api.example/client2/v2/college/lesson-view?lesson_id="+lesson_id+"&access-token="+ FileUtils.getToken();
            HttpUtil.httpGet(url,null,new ResHandler<CourseDetailMoudle>() {

                @Override
                public void success(CourseDetailMoudle data) {
                    if(data.getCode()==0){
                        initdata(data);
                    }else{
                        ViewUtils.showMiddleToast(data.getMsg());
                    }
                }

                @Override
                public void complete() {
                    // complete follows success as well as failure; the isShowing check skips a
                    // dialog that is already gone.
                    if (dialog.isShowing()){
                        dialog.dismiss();
                    }
                }

            });
        }
    }
    //collect
    public void saveColect(){
        // Without a stored token the user is sent to login and this screen closes. Otherwise the
        // collect endpoint toggles the lesson on the server. A data value of 1 checks the box and
        // anything else unchecks it, while a nonzero code shows a short failure toast and keeps
        // the box as it was.
        if(TextUtils.isEmpty(FileUtils.getToken())){
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }else{
            dialog.show();
            String url="https://api.example/client2/v2/college/collect?lesson_id="+lesson_id+"&access-token="+FileUtils.getToken();
            HttpUtil.httpGet(url,null,new ResHandler<DataCommonMoudle>() {
                @Override
                public void success(DataCommonMoudle data) {
                    if(data.getCode()==0){
                        collect_check.setChecked(data.getData()==1);
                    }else{
                        Toast.makeText(CourseDetailActivity.this,"操作失败",Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void complete() {
                    dialog.dismiss();
                }
            });
        }

    }
    //onclick
    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; ids not listed are ignored.
        switch (v.getId()){
            case R.id.course_detail_back:

                finish();
            break;
            case R.id.course_detail_share:
                showShareDialog();
                break;
            case R.id.collect_check:
                // The tap's own toggle is undone: the box shows only what the server answers, so
                // a refused or failed request leaves it as it was.
                collect_check.setChecked(!collect_check.isChecked());
                saveColect();
            break;
            case R.id.play_switch:
                // Only the first start can need confirmation. Off Wi-Fi a dialog opens, startPlay
                // runs only on confirm, and cancel changes nothing. The local dialog variable
                // shadows the wait dialog field inside this branch.
                if(isFirstPlay){
                    if(!NetWorkUtil.getCurrentNetworkType().equals("Wi-Fi")){
                        NewCommonDialog dialog = new NewCommonDialog();
                        dialog.show(getFragmentManager(), "NewCommonDialog");
                        dialog.setOnButtonClickListener(new NewCommonDialog.OnButtonClickListener() {
                            @Override
                            public void onConfirm() {
                                startPlay();
                            }
                            @Override
                            public void onCancel() {

                            }
                        });
                    }else {
                        startPlay();
                    }

                }else{
                    startPlay();
                }
            break;
        }
    }


    /**
     * Converts dp to pixels with the display density and rounds half up by adding 0.5 before
     * truncation, e.g. 22 dp at density 2.75 gives 60.5 + 0.5 = 61 px.
     */
    public int dp2px(Context context, float dp){
        final float scale=context.getResources().getDisplayMetrics().density;
        return (int)(dp * scale + 0.5f);
    }
    /**
     * Tears down in order: gives up audio focus, cancels the timer created by the Player
     * constructor, stops and releases the MediaPlayer, broadcasts the favourite state, then hands
     * over to the superclass.
     */
    @Override
    protected void onDestroy() {
        //AbandonAudioFocus
        if(audioFocusChangeListener!=null && audioManager!=null){
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }
        //AbandonAudioFocus end
        mTimer.cancel();
        // The player is nulled after release; the timer task and handler both return early on a
        // null player.
        if(player!=null && player.mediaPlayer!=null){
            player.mediaPlayer.stop();
            player.mediaPlayer.release();
            player.mediaPlayer=null;
        }

        // Local broadcast carrying this lesson's id and whether it ended up collected, so any
        // registered receiver in the app can update its own list.
        Intent collect=new Intent("com.renvovel.action.BROADCAST_ACTION_COUSE_COLLECT_STATUS");
        collect.putExtra("lesson_id",lesson_id);
        collect.putExtra("collectStatus",collect_check.isChecked());
        LocalBroadcastManager.getInstance(this).sendBroadcast(collect);
        super.onDestroy();
    }
    /**
     * Wraps the MediaPlayer and the views that show it: buffering display, seeking by tap or drag,
     * the once-a-second progress refresh and audio focus. It reads and writes the activity's
     * isFirstPlay and isPlaying flags, and its constructor also sets the activity's audioManager,
     * audioFocusChangeListener and mTimer.
     */
    class Player implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

        public MediaPlayer mediaPlayer; // 媒体播放器
        /**
         * Bar width at ACTION_DOWN; a drag adds its horizontal offset to it.
         */
        private int temp_width=0;
        /**
         * Touch-down position on the bar, in the bar's own coordinates.
         */
        private Point point=new Point();
        private int dx=0;
        /**
         * True during a drag, so the timer refresh does not overwrite the width under the finger.
         */
        private boolean isMoving=false;
        /**
         * Set by any ACTION_MOVE, so true means the touch moved; ACTION_UP reads and clears it.
         */
        private boolean isClick=false;
        /**
         * Player constructor
         */
        public Player(){
            // 初始化播放器
            player_bg.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Ignored until playback has started once, since before that there is no
                    // prepared duration to scale by.
                    if(isFirstPlay)return false;
                    // Maps the touch x across screenWidth onto the duration, e.g. x = 507 on a
                    // 1014 px bar with 600000 ms gives 300000 ms, shown as 05:00. The long cast
                    // keeps x * duration from overflowing int for long audio. Returning false
                    // leaves the event unconsumed.
                    int seek=(int)((long)event.getX()*mediaPlayer.getDuration()/screenWidth);
                    String currentPosition=new SimpleDateFormat("mm:ss").format(new Date(seek));
                    audio_current_position.setText(currentPosition);
                    ViewGroup.LayoutParams params = progress_view.getLayoutParams();
                    params.width=(int)event.getX();
                    progress_view.setLayoutParams(params);
                    mediaPlayer.seekTo(seek);
                    return false;
                }
            });
            progress_view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()){
                        // Remembers where the touch began and how wide the bar was then, as the
                        // base for the drag.
                        case MotionEvent.ACTION_DOWN:
                            point.x=(int)event.getX();
                            point.y=(int)event.getY();
                            ViewGroup.LayoutParams params = progress_view.getLayoutParams();
                            temp_width=params.width;
                        break;
                        case MotionEvent.ACTION_MOVE:
                            // The new width is the start width plus the finger's offset, clamped
                            // at 0. E.g. 300 + 50 = 350 px on a 1014 px bar with 600000 ms maps to
                            // 350*600000/1014 = 207100 ms, shown as 03:27.
                            isClick=true;
                            isMoving=true;
                            dx=(int)event.getX()-point.x;
                            ViewGroup.LayoutParams params_move = progress_view.getLayoutParams();
                            params_move.width=temp_width+dx;
                            if(params_move.width<=0){
                                params_move.width=0;
                            }
                            progress_view.setLayoutParams(params_move);
                            int seek_move=(int)((long)progress_view.getLayoutParams().width*mediaPlayer.getDuration()/screenWidth);

                            String currentPosition=new SimpleDateFormat("mm:ss").format(new Date(seek_move));
                            audio_current_position.setText(currentPosition);
                            // Dragging to or past the full duration stops playback: the player
                            // pauses and returns to 0, and the bar and time text reset as on
                            // completion.
                            if(seek_move>=mediaPlayer.getDuration()){
                                play_switch.setImageDrawable(getResources().getDrawable(R.mipmap.pause));
                                isPlaying = false;
                                ViewGroup.LayoutParams layoutParams = progress_view.getLayoutParams();
                                layoutParams.width = 0;
                                audio_current_position.setText("00:00");
                                progress_view.setLayoutParams(layoutParams);
                                mediaPlayer.pause();
                                mediaPlayer.seekTo(0);
                            }
                        break;
                        // Clears isMoving so refreshes resume. A touch without any move jumps to
                        // the tap's x, like player_bg. After a drag, the final bar width decides
                        // the seek position and isClick is reset for the next touch.
                        case MotionEvent.ACTION_UP:
                            isMoving = false;
                            int seek=(int)((long)progress_view.getLayoutParams().width*mediaPlayer.getDuration()/screenWidth);
                            if(!isClick){
                                int seek1=(int)((long)event.getX()*mediaPlayer.getDuration()/screenWidth);
                                String position=new SimpleDateFormat("mm:ss").format(new Date(seek1));
                                audio_current_position.setText(position);
                                ViewGroup.LayoutParams params2 = progress_view.getLayoutParams();
                                params2.width=(int)event.getX();
                                progress_view.setLayoutParams(params2);
                                mediaPlayer.seekTo(seek1);
                            }else{
                                mediaPlayer.seekTo(seek);
                                isClick = false;
                            }
                        break;
                    }
                    return false;
                }
            });
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                // Returning true marks the error as handled, which keeps MediaPlayer from calling
                // onCompletion. stopBuffering restores the not-started state, so a tap retries
                // preparation.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        stopBuffering();
                        return true;
                    }
                });
                // Stored in activity fields so onDestroy can give focus back.
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                        switch (focusChange) {
                            // A short loss pauses and sets the flag, so that a later gain resumes
                            // playback.
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                if (isPlaying) {
                                    play_switch.setImageDrawable(getResources().getDrawable(R.mipmap.pause));
                                    player.pause();
                                    isPlaying = false;
                                    mPausedByTransientLossOfFocus = true;
                                }
                                break;
                            // Resumes only when stopped and the flag was set by a transient loss;
                            // the flag is not cleared on resume.
                            case AudioManager.AUDIOFOCUS_GAIN:
                                if (!isPlaying &&mPausedByTransientLossOfFocus ) {
                                    isPlaying = true;
                                    play_switch.setImageDrawable(getResources().getDrawable(R.mipmap.play));
                                    player.play();
                                }
                                break;
                            // A lasting loss pauses and clears the flag, so a later gain does not
                            // restart playback.
                            case AudioManager.AUDIOFOCUS_LOSS:
                                if (isPlaying) {
                                    play_switch.setImageDrawable(getResources().getDrawable(R.mipmap.pause));
                                    player.pause();
                                    isPlaying = false;
                                    mPausedByTransientLossOfFocus = false;
                                }
                                break;
                        }
                    }
                };
            } catch (Exception e) {
                // A setup failure is only logged; the timer below is still scheduled.
                Log.e("mediaPlayer", "error", e);
            }
            // refresh the progress once per second
            mTimer = new Timer();
            // Field initializers run before this constructor body, so mTimerTask and
            // handleProgress already exist here. The first run is immediate, then one every 1000
            // ms.
            mTimer.schedule(mTimerTask, 0, 1000);

        }
        /**
         * Runs on the Timer's own thread, so it only posts a message and leaves the view updates
         * to handleProgress.
         */
        TimerTask mTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (mediaPlayer == null)
                    return;
                if (mediaPlayer.isPlaying() ) {
                    handleProgress.sendEmptyMessage(0);
                }
            }
        };
        /**
         * Built with no Looper argument while onCreate constructs Player, so it binds to the main
         * looper and updates views on the UI thread.
         */
        Handler handleProgress = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Skips while a drag is in progress or after the player is released.
                if(isMoving || mediaPlayer == null)return;
                int position = mediaPlayer.getCurrentPosition();
                int duration = mediaPlayer.getDuration();
                String currentPosition=new SimpleDateFormat("mm:ss").format(new Date(position));
                audio_current_position.setText(currentPosition);
                // Below one second the bar is left where it is, though the time text is still
                // updated.
                if(position<1000)return;
                if (duration > 0) {
                    ViewGroup.LayoutParams params = progress_view.getLayoutParams();
                    // Scales the position onto the bar, e.g. 1014 px * 300000 ms / 600000 ms = 507
                    // px. The long product avoids int overflow, and duration > 0 guards the
                    // division.
                    params.width = (int) ((long) screenWidth * position / duration);
                    progress_view.setLayoutParams(params);

                }
            }
        };
        /**
         * Set when a transient focus loss paused playback and cleared by a lasting loss; it
         * decides whether regaining focus resumes.
         */
        public boolean mPausedByTransientLossOfFocus = false;
        /**
         * Turns the speakerphone on, sets the normal audio mode and requests lasting focus on the
         * music stream with the shared listener.
         */
        public void audioFocusSetting(){
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC , AudioManager.AUDIOFOCUS_GAIN);
        }

        /**
         * Resumes an already prepared player, then requests focus again. After onCompletion, start
         * plays again from the beginning.
         */
        public void play() {
            mediaPlayer.start();
            audioFocusSetting();
        }

        /**
         * Requests focus, shows the spinning buffering image, and blocks taps on the button and
         * the cover. It then resets the player and starts asynchronous preparation of proxyUrl.
         * onPrepared or the error listener ends buffering, and an exception from these calls ends
         * it at once.
         */
        public void playFirst() {
            audioFocusSetting();
            try {
                Animation loadAnimation = AnimationUtils.loadAnimation(CourseDetailActivity.this, R.anim.bufferring);
                loadAnimation.setInterpolator(new LinearInterpolator());
                play_switch.setImageResource(R.mipmap.bufferring);
                play_switch_bg.setVisibility(View.VISIBLE);
                play_switch.startAnimation(loadAnimation);
                play_switch.setClickable(false);
                player_bg.setEnabled(false);
                // reset returns the player to the idle state, so setDataSource is allowed even
                // after an earlier attempt.
                mediaPlayer.reset();
                if(audio_url==null)return;
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(proxyUrl);
                mediaPlayer.prepareAsync();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                stopBuffering();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                stopBuffering();
            } catch (IOException e) {
                e.printStackTrace();
                stopBuffering();
            }
        }
        public void pause() {
            mediaPlayer.pause();
        }

        /**
         * Undoes playFirst's buffering UI and restores the not-started state, so the next tap goes
         * through the first-play path again, including the Wi-Fi confirmation.
         */
        private void stopBuffering() {
            play_switch.clearAnimation();
            play_switch.setClickable(true);
            player_bg.setEnabled(true);
            play_switch.setImageDrawable(getResources().getDrawable(R.mipmap.pause));
            play_switch_bg.setVisibility(View.GONE);
            isFirstPlay = true;
            isPlaying = false;
        }

        /**
         * Called when prepareAsync finishes. It shows the total and current time, ends buffering
         * and starts playback; the caller has already set isPlaying.
         */
        @Override
        public void onPrepared(MediaPlayer mp) {
            SimpleDateFormat format = new SimpleDateFormat("mm:ss");
            int duration = mediaPlayer.getDuration();
            String maxTime=format.format(new Date(duration));

            audio_duration.setVisibility(View.VISIBLE);
            audio_current_position.setVisibility(View.VISIBLE);
            audio_duration.setText(maxTime);
            audio_current_position.setText("00:00");

            play_switch.clearAnimation();
            play_switch.setClickable(true);
            player_bg.setEnabled(true);
            play_switch.setImageDrawable(getResources().getDrawable(R.mipmap.play));
            play_switch_bg.setVisibility(View.GONE);
            mediaPlayer.start();

        }

        /**
         * Resets the bar, the time text and the icon to the stopped state. isFirstPlay stays
         * false, so the next tap goes through play rather than playFirst.
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            play_switch.setImageDrawable(getResources().getDrawable(R.mipmap.pause));
            isPlaying = false;
            ViewGroup.LayoutParams layoutParams = progress_view.getLayoutParams();
            layoutParams.width = 0;
            audio_current_position.setText("00:00");
            progress_view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Created and scheduled by the Player constructor, cancelled in onDestroy.
     */
    public Timer mTimer = null;
    /**
     * Both are set by the Player constructor; onDestroy checks them for null before abandoning
     * focus.
     */
    public AudioManager audioManager;
    public AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;
}
