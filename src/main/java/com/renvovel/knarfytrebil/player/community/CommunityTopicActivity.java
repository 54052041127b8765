/*
 * Shows one community topic with its author bar, body text and a paged list of comments laid out
 * two per row, and lets the user collect, like, share, comment on and delete it. onCreate reads
 * comm_id from the intent, initWidget builds the headers and list, then getData loads the topic
 * detail once and the first comment batch. Later batches come from the pull-up callback, and a
 * full reload comes from the pull-to-zoom gesture on the header image. commentList is the store
 * the adapter reads, and page tracks how many comments are held, so handlers that add or remove
 * comments update both.
 */
package com.renvovel.knarfytrebil.player.community;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.ShareBaseActivity;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.dialog.DeleteDialog;
import com.renvovel.knarfytrebil.player.dialog.NewCommonDialog;
import com.renvovel.knarfytrebil.player.login.LoginActivity;
import com.renvovel.knarfytrebil.player.module.DataCommonMoudle;
import com.renvovel.knarfytrebil.player.module.community.TCPCommentInfo;
import com.renvovel.knarfytrebil.player.module.community.TCPCommentMoudle;
import com.renvovel.knarfytrebil.player.module.community.TCPDetailMoudle;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshBase;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshListView;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the click listener for the header buttons and the send button, dispatching on view id in
 * onClick. It also acts as the layout-change listener for the root view once onResume registers
 * it.
 */
public class CommunityTopicActivity extends ShareBaseActivity implements View.OnClickListener, View.OnLayoutChangeListener {
    public int mode = 0;
    public boolean isCanRefresh = false;    //本次下拉是否能够刷新
    /**
     * Set on release when a reload starts, and cleared by both success and complete of the
     * comment-list request, so a second pull cannot start another reload while one is running.
     */
    public boolean isRefreshing = false;    //是否正在刷新中
    private PullToRefreshListView listViewWithPullToRefresh;
    /**
     * The inner ListView of the pull-to-refresh wrapper; headers, footer, adapter and the zoom
     * touch listener are all attached to this view, not to the wrapper.
     */
    private ListView topicCommentListView;
    private RelativeLayout header_view;
    CommentListAdapter adapter;
    /**
     * Every loaded comment in server order. The adapter maps row r to entries 2r and 2r+1, so the
     * list shows half as many rows as this list has entries, rounded up.
     */
    private List<TCPCommentInfo> commentList;
    private ImageView commonBack;
    private ImageView commonCollect, commonThumb, commonShare, common_bg;
    private ImageView commonAvatar, common_delete;
    private TextView commonName, commonTitle;
    private EditText topicEditComment;
    private TextView topicBtnSend, community_no_comment;
    /**
     * 保存第一次按下时的Y坐标
     **/
    private float mFirstPosition = 0;
    /**
     * 是否正在缩放
     **/
    private Boolean mScaling = false;
    public Matrix matrix = new Matrix();
    /**
     * 正文
     **/
    private TextView topic_content;
    /**
     * Screen size, read once in initWidget. Its width is the rest width of the header image, whose
     * height is kept at 9/16 of its width.
     */
    private DisplayMetrics metric;
    private LinearLayout footer;
    private View content_view,topic_root_view;
    /**
     * page holds the number of comments currently loaded rather than a page number: after each
     * load it is set to commentList.size() and sent as the page query value, and comment deletion
     * decrements it. pageSize is the batch size of 10 requested per load.
     */
    private int page = 0, pageSize = 10;
    /**
     * One wait dialog shared by the requests here; each request shows it and its complete callback
     * dismisses it, except where addComment hands that job to its follow-up reload.
     */
    CustomWaitDialog dialog;
    /**
     * Net count of topic like toggles during this visit: plus one for each like, minus one for
     * each unlike. A non-zero value is broadcast in onDestroy.
     */
    private int love_status = 0;
    /**
     * One confirmation fragment reused for every comment deletion; its listener is replaced on
     * each click so that it targets the clicked comment.
     */
    DeleteDialog deleteDialog;
    /**
     * Topic id from the launching intent, sent in every topic-level request and in the broadcast
     * from onDestroy.
     */
    private String comm_id;
    private View custom_status_bar;

    /**
     * The order of steps matters: the dialogs and comm_id must exist before getData runs, and
     * initWidget must have built the views that getData's callbacks fill.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_topic);
        // On KitKat and later, the content is drawn under a translucent status bar; initWidget
        // makes up for this by giving custom_status_bar the height of the status bar, so the
        // header content starts below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        dialog=new CustomWaitDialog(this);
        deleteDialog = new DeleteDialog();
        share_top_title = "话题";
        comm_id=getIntent().getStringExtra("comm_id");
        initWidget();
        getData(false);
    }

    /**
     * Inflates the footer, the top bar and the body view, and wires the click listeners. It then
     * stacks the top bar and the body as list headers above the comment rows and sets up paging.
     */
    public void initWidget() {
        //列表页脚
        footer = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.footer_no_comment, null);
        community_no_comment = (TextView) footer.findViewById(R.id.community_no_comment);
        //顶部Bar
        header_view = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.common_top_layout, null);
        //正文
        content_view = getLayoutInflater().inflate(R.layout.topic_header_view, null);
        commonAvatar = (ImageView) header_view.findViewById(R.id.common_avatar);
        commonBack = (ImageView) header_view.findViewById(R.id.common_back);
        commonCollect = (ImageView) header_view.findViewById(R.id.common_collect);
        commonThumb = (ImageView) header_view.findViewById(R.id.common_thumb);
        commonShare = (ImageView) header_view.findViewById(R.id.common_share);
        common_delete = (ImageView) header_view.findViewById(R.id.common_delete);
        custom_status_bar = header_view.findViewById(R.id.custom_status_bar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) custom_status_bar.getLayoutParams();
            layoutParams.height = ViewUtils.getStatusBarHeight(this);
            custom_status_bar.setLayoutParams(layoutParams);
        }
        common_bg = (ImageView) header_view.findViewById(R.id.common_bg);
        commonTitle = (TextView) header_view.findViewById(R.id.common_title);
        commonTitle.setText("话题");
        commonName = (TextView) header_view.findViewById(R.id.common_name);
        topic_content = (TextView) content_view.findViewById(R.id.topic_content);

        topicEditComment = (EditText) findViewById(R.id.topic_edit_comment);
        // Input is capped at 80 characters; addComment also demands at least five characters after
        // trimming.
        topicEditComment.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        topicBtnSend = (TextView) findViewById(R.id.topic_btn_send);

        topic_root_view=findViewById(R.id.topic_root_view);

        commonBack.setOnClickListener(this);
        topicBtnSend.setOnClickListener(this);
        commonCollect.setOnClickListener(this);
        commonThumb.setOnClickListener(this);
        commonShare.setOnClickListener(this);
        common_delete.setOnClickListener(this);
        listViewWithPullToRefresh = (PullToRefreshListView) findViewById(R.id.topic_comment_list);
        // Pulling starts out disabled; getData switches the mode to PULL_FROM_END only after a
        // full batch of 10 arrives.
        listViewWithPullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
        topicCommentListView = listViewWithPullToRefresh.getRefreshableView();

        // Both headers are added before setAdapter, which ListView required on platform versions
        // before KitKat. The top bar goes first, so it sits at adapter position 0, which
        // isListViewReachTopEdge relies on.
        topicCommentListView.addHeaderView(header_view);
        topicCommentListView.addHeaderView(content_view);
        //获取当前屏幕的大小
        metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        commentList = new ArrayList<TCPCommentInfo>();
        adapter = new CommentListAdapter();
        topicCommentListView.setAdapter(adapter);
        // Only the pull-up callback does any work. A reload from the top is started by the zoom
        // gesture in setPullZoomListener instead.
        listViewWithPullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // With true, getData skips the topic detail and requests the next batch starting
                // at the current page offset.
                getData(true);
            }
        });
    }

    /**
     * Fills the header from the topic detail response, and only then installs the pull-zoom touch
     * listener, so the gesture is not active before the detail has arrived. Flags equal to "1"
     * switch the icons to their solid images or reveal the delete button; any other value leaves
     * the views as they were inflated.
     */
    public void initData(final TCPDetailMoudle data) {
        // Stores the share image, title and link in fields inherited from ShareBaseActivity, for
        // use by showShareDialog when the share button is tapped.
        share_image=data.getData().getShare_image();
        share_title=data.getData().getShare_title();
        share_url=data.getData().getShare_url();
        if(data.getData().getIs_collect().equals("1")){
            commonCollect.setImageDrawable(getResources().getDrawable(R.mipmap.collect_solid));
        }
        if(data.getData().getIs_love().equals("1")){
            commonThumb.setImageDrawable(getResources().getDrawable(R.mipmap.thumb_solid));
        }
        if(data.getData().getIs_mine().equals("1")){
            common_delete.setVisibility(View.VISIBLE);
        }
        topic_content.setText(data.getData().getTitle());
        commonName.setText(data.getData().getUsername());
        ImageLoaderUtil.getInstance().loadCornerImage(data.getData().getAvatar(),commonAvatar, R.mipmap.common_default_avatar);
        ImageLoaderUtil.getInstance().loadImage(data.getData().getImage(),common_bg,R.mipmap.item_commuty_default);
        setPullZoomListener();
    }

    /**
     * 获取评论列表
     **/
    public void getData(final boolean isRefresh) {
        // The access token travels as a query parameter; when no one is logged in, the token may
        // be empty, and the detail flags then come from the server's view of an anonymous user.
        String topic_url="https://api.example/client2/v2/community/choice-view?comm_id="+comm_id+"&access-token="+FileUtils.getToken();
        String comment_url="https://api.example/client2/v2/community/comment-list?comm_id="+comm_id+"&page="+page+"&page_size="+pageSize+"&type=1&access-token="+ FileUtils.getToken();
        if (!isRefresh){
            dialog.show();
            HttpUtil.httpGet(topic_url, null, new ResHandler<TCPDetailMoudle>() {
                @Override
                public void success(TCPDetailMoudle data) {
                    if (data.getCode() == 0) {
                        initData(data);
                    }
                }
                @Override
                public void complete() {
                    // Checked before dismissing because the dialog may already be closed when this
                    // callback runs.
                    if (dialog.isShowing()){
                        dialog.dismiss();
                    }
                }
            });
        }
        HttpUtil.httpGet(comment_url, null, new ResHandler<TCPCommentMoudle>() {
            @Override
            public void success(TCPCommentMoudle data) {
                // A null response only shows the no-comment text; the footer is not attached and
                // the pull mode is left as it was.
                if (data==null){
                    community_no_comment.setText(getString(R.string.comment_none));
                    return;
                }
                if (data.getCode() == 0) {
                    commentList.addAll(data.getData().getList());
                    // Example: the first load returns 10 comments, so page becomes 10 and the next
                    // pull-up requests page=10.
                    page = commentList.size();
                    listViewWithPullToRefresh.onRefreshComplete();
                    // A batch shorter than 10 ends paging: the footer is attached and pull-up is
                    // disabled. For example, 23 comments load as 10, 10 and 3, and the third batch
                    // shows the no-more text. When there are no comments at all, page stays 0 and
                    // the no-comment text is shown instead.
                    if (data.getData().getList().size() < 10) {
                        if (page==0){
                            community_no_comment.setText(getString(R.string.comment_none));
                        }else{
                            community_no_comment.setText("没有更多评论了");
                        }
                        topicCommentListView.addFooterView(footer);
                        listViewWithPullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
                    }
                    else{
                        // A full batch may be followed by more, so the footer is detached again
                        // and pull-up is turned back on.
                        topicCommentListView.removeFooterView(footer);
                        listViewWithPullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    }
                    adapter.notifyDataSetChanged();
                }
                isRefreshing=false;
            }
            @Override
            public void complete() {
                // Runs after success or failure, so the refresh spinner and the isRefreshing flag
                // are always reset, even when success did not run.
                listViewWithPullToRefresh.onRefreshComplete();
                isRefreshing=false;
            }
        });
    }

    /**保存收藏**/
    public void saveColect() {
        if (TextUtils.isEmpty(FileUtils.getToken())){
            startActivity(new Intent(this,LoginActivity.class));
            finish();
            return;
        }
        dialog.show();
        HttpUtil.httpGet("https://api.example/client2/v2/community/collect?comm_id="+comm_id+"&access-token=" + FileUtils.getToken(), null, new ResHandler<DataCommonMoudle>() {
            @Override
            public void success(DataCommonMoudle data) {
                if(data.getCode()==0){
                    if(data.getData()==1){
                        commonCollect.setImageDrawable(getResources().getDrawable(R.mipmap.collect_solid));
                    }else{
                        commonCollect.setImageDrawable(getResources().getDrawable(R.mipmap.collect_hollow));
                    }
                }else{
                    Toast.makeText(CommunityTopicActivity.this,"操作失败",Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void complete() {
                dialog.dismiss();
            }
        });
    }

    /**保存点赞**/
    public void saveLove() {
        if (TextUtils.isEmpty(FileUtils.getToken())){
            startActivity(new Intent(this,LoginActivity.class));
            finish();
            return;
        }
        dialog.show();
        HttpUtil.httpGet("https://api.example/client2/v2/community/love?comm_id="+comm_id+"&access-token=" + FileUtils.getToken(), null, new ResHandler<DataCommonMoudle>() {
            @Override
            public void success(DataCommonMoudle data) {
                if(data.getCode()==0){
                    if(data.getData()==1){
                        commonThumb.setImageDrawable(getResources().getDrawable(R.mipmap.thumb_solid));
                        love_status++;
                    }else{
                        commonThumb.setImageDrawable(getResources().getDrawable(R.mipmap.thumb_hollow));
                        love_status--;
                    }
                }else{
                    Toast.makeText(CommunityTopicActivity.this,"操作失败",Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void complete() {
                dialog.dismiss();
            }
        });
    }

    /**
     * Requires a token and at least five non-space characters. The text field is cleared as soon
     * as the parameters are built, whatever the request result turns out to be.
     */
    public void addComment() {
        if (TextUtils.isEmpty(FileUtils.getToken())){
            startActivity(new Intent(this,LoginActivity.class));
            finish();
            return;
        }
        if (topicEditComment.getText().toString().trim().length()<5){
            Toast.makeText(this,"评论至少五个字",Toast.LENGTH_SHORT).show();
            return;
        }
        dialog.show();
        HashMap<String,String> params=new HashMap<>();
        params.put("comm_id",comm_id);
        // The untrimmed text is sent, so leading and trailing spaces reach the server even though
        // the length check ignored them.
        params.put("content",topicEditComment.getText().toString());
        topicEditComment.setText("");
        HttpUtil.http("https://api.example/client2/v2/community/add-comment?access-token=" + FileUtils.getToken(), params, new ResHandler<DataCommonMoudle>() {
            // Stays false when the response code or data value reports failure, in which case this
            // handler's own complete callback dismisses the wait dialog.
            private boolean reloading;
            @Override
            public void success(DataCommonMoudle data) {
                if(data.getCode()==0){
                    if(data.getData()==1){
                        reloading = true;
                        // Reloads from offset 0 with a page size one larger than the number of
                        // comments held, replacing the whole list in a single request. For
                        // example, with 12 comments held it asks for 13.
                        HttpUtil.httpGet("https://api.example/client2/v2/community/comment-list?comm_id="+comm_id+"&page=0&page_size="+(commentList.size()+1)+"&access-token=" + FileUtils.getToken(), null, new ResHandler<TCPCommentMoudle>() {
                            @Override
                            public void success(TCPCommentMoudle data) {
                                if (data.getCode() == 0) {
                                    commentList.clear();
                                    commentList.addAll(data.getData().getList());
                                    adapter.notifyDataSetChanged();
                                    page = commentList.size();
                                    // If the reload now holds exactly one comment, the footer text
                                    // changes from the no-comment text to the no-more text.
                                    if (commentList.size() == 1){
                                        community_no_comment.setText("没有更多评论了");
                                    }
                                }
                            }
                            @Override
                            public void complete() {
                                dialog.dismiss();
                            }
                        });
                        // Shown as soon as the add succeeds, without waiting for the reload,
                        // because new comments are reviewed before they appear.
                        Toast.makeText(CommunityTopicActivity.this,"添加成功，等待审核",Toast.LENGTH_LONG).show();
                    }else {
                        Toast.makeText(CommunityTopicActivity.this,"操作失败",Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // In the success path, the wait dialog is dismissed by the follow-up list
            // request.
            @Override
            public void complete() {
                if (!reloading) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Reached only from the confirm button of the dialog built in onClick. On success it
     * broadcasts an intent with type 3, so listeners can drop the topic, and then closes this
     * screen.
     */
    public void deleteTopic(){
        dialog.show();
        HttpUtil.httpGet("https://api.example/client2/v2/community/del-choice?comm_id="+comm_id+"&access-token=" + FileUtils.getToken(), null, new ResHandler<DataCommonMoudle>() {
            @Override
            public void success(DataCommonMoudle data) {
                if(data.getCode()==0){
                    if(data.getData()==1){
                        ViewUtils.showMiddleToast("删除成功");
                        Intent intent=new Intent("com.gracepay.addchoice");
                        intent.putExtra("type",3);
                        sendBroadcast(intent);
                        finish();
                    }else{
                        ViewUtils.showMiddleToast("删除失败");
                    }
                }else{
                    ViewUtils.showMiddleToast("操作失败");
                }
            }
            @Override
            public void complete() {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_back:
                finish();
                break;
            case R.id.common_collect:
                saveColect();
                break;
            case R.id.common_thumb:
                saveLove();
                break;
            case R.id.common_share:
                showShareDialog();
                break;
            case R.id.topic_btn_send:
                addComment();
                break;
            case R.id.common_delete:
                // This local dialog hides the wait-dialog field of the same name inside this case;
                // the confirmation only calls deleteTopic, which uses the field.
                final NewCommonDialog dialog = new NewCommonDialog();
                dialog.show(getFragmentManager(), "NewCommonDialog");
                dialog.setContent("确定删除吗");
                dialog.setContentGravity(Gravity.CENTER);
                dialog.setOnButtonClickListener(new NewCommonDialog.OnButtonClickListener() {
                    @Override
                    public void onConfirm() {
                        deleteTopic();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;
        }
    }

    //将dp转换为与之相等的px
    public int dp2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**设置下拉放大回弹*/
    public void setPullZoomListener() {
        topicCommentListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ViewGroup.LayoutParams params = common_bg.getLayoutParams();
                switch (event.getAction()) {
                    // 手指离开后恢复图片
                    case MotionEvent.ACTION_UP:
                        mScaling = false;
                        // 放回去
                        replyImage();
                        // An armed reload starts only when no reload is already running, and it is
                        // disarmed at once so the next release does not start another.
                        if (!isRefreshing) {
                            if (isCanRefresh) {
                                // 设置正在刷新
                                pullDownRefresh();
                                isCanRefresh = false;
                                isRefreshing = true;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // 判断是否能滑动
                        if (!mScaling) {
                            if (isListViewReachTopEdge(topicCommentListView)) {
                                mFirstPosition = event.getY();
                            } else
                                break;
                        }
                        // 滑动距离*系数
                        int distance = (int) ((event.getY() - mFirstPosition) * 0.5);
                        // A negative distance, from dragging back above the start point, falls
                        // through and returns false, so the list scrolls normally again.
                        if (distance >= 0) {
                            // 说明在顶部，并下拉
                            if (!isRefreshing) {
                                // 可以刷新，松开手就会刷新
                                if (distance > dp2px(CommunityTopicActivity.this, 120)) {
                                    isCanRefresh = true;
                                }else
                                    isCanRefresh = false;
                            }

                            // 不断给imageview重新设置大小
                            mScaling = true;
                            // The width grows by distance and the height follows at 16:9: on a
                            // 1080 px wide screen with distance 120, the image becomes 1200 by
                            // 675.
                            params.width = metric.widthPixels + distance;
                            params.height = (metric.widthPixels + distance) * 9 / 16;
                            common_bg.setLayoutParams(params);
                            // Returning true consumes the event, so the list does not scroll while
                            // the image is being stretched.
                            return true;
                        }
                        break;
                }
                return false;
            }
        });
    }

    /***
     * 判断是否滑动到顶部
     */
    public boolean isListViewReachTopEdge(final ListView mListView) {
        boolean result = false;
        //上边缘出现的第一个条目的位置为0
        if (mListView.getFirstVisiblePosition() == 0) {
            //获取第一个可见条目的view对象
            View topChildView = mListView.getChildAt(0);
            //获取在窗体中的位置
            int topChildViewTop = topChildView.getTop();
            result = topChildViewTop == 0;
        }
        return result;
    }

    /**回弹的动画**/
    @SuppressLint("NewApi")
    public void replyImage() {
        // The same LayoutParams object is captured and changed on every frame, so the start size
        // must be read from it before the animation starts.
        final ViewGroup.LayoutParams lp = common_bg.getLayoutParams();
        final float w = common_bg.getLayoutParams().width;
        final float h = common_bg.getLayoutParams().height;
        final float newW = metric.widthPixels;
        // Computed in int arithmetic before it becomes a float: 1080 * 9 / 16 gives 607, not
        // 607.5.
        final float newH = metric.widthPixels*9/16;
        // 设置动画
        ValueAnimator anim = ValueAnimator.ofFloat(0.0F, 1.0F).setDuration(300);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator arg0) {
                float cVal = (Float) arg0.getAnimatedValue();
                //图片缩放控制
                lp.width = (int) (w - (w - newW) * cVal);
                lp.height = (int) (h - (h - newH) * cVal);
                common_bg.setLayoutParams(lp);
            }
        });
        anim.start();
    }

    /**
     * Empties the list, resets the offset to 0 and removes the footer, then reloads the comments
     * only; the topic detail is not fetched again. The caller sets isRefreshing after this
     * returns.
     */
    public void pullDownRefresh() {
        commentList.clear();
        adapter.notifyDataSetChanged();
        topicCommentListView.removeFooterView(footer);
        page = 0;
        getData(true);
    }

    /**
     * Shows the comments two per row: row r holds entries 2r and 2r+1. Type 0 is a full pair, and
     * type 1 is a lone last comment when the count is odd.
     */
    class CommentListAdapter extends BaseAdapter {
        /**
         * The backgrounds cycle through these four drawables by comment index mod 4, so each
         * comment's colour depends on its index in commentList, not on its row.
         */
        private int color_array[] = {R.drawable.round_bg_topic1, R.drawable.round_bg_topic2, R.drawable.round_bg_topic3, R.drawable.round_bg_topic4};

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            // Rounds up when halving: 5 comments give 3 rows, 4 comments give 2.
            return commentList.size() % 2 > 0 ? commentList.size() / 2 + 1 : commentList.size() / 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 when the second index still exists. With 5 comments, row 1 checks index 3 and
            // is type 0, and row 2 checks index 5, which is past the end, so it is type 1.
            if (2*position+1 <= commentList.size() - 1)
                return 0;
            else
                return 1;
        }

        @Override
        public Object getItem(int position) {
            return commentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Strips only the three-character suffix, so the text before the suffix must be a plain
         * integer for parseInt to read it.
         */
        private int loveCount(String num) {
            return num.endsWith("人赞过") ? Integer.parseInt(num.substring(0, num.length() - 3)) : 0;
        }

        /**
         * Fields without a 1 suffix bind the first comment of a row, and fields with it bind the
         * second; type 1 rows fill only the unsuffixed fields plus comment_item_bg3.
         */
        class ItemHolder {
            LinearLayout comment_item_bg, comment_item_bg1, comment_item_bg3;
            TextView topic_comment_name, topic_comment_content, topic_lover_number;
            View topic_lover_layout, topic_lover_layout1;
            TextView topic_comment_name1, topic_comment_content1, topic_lover_number1;
            ImageView topic_comment_avatar, topic_lover_icon, topic_comment_avatar1, topic_lover_icon1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int item_type=getItemViewType(position);
            ItemHolder itemHolder = null;
            // A new view is inflated only when there is nothing to recycle; ListView recycles by
            // getItemViewType, so a recycled view always has the layout and holder fields that
            // match its type.
            if (convertView == null) {
                itemHolder = new ItemHolder();
                switch (item_type) {
                    case 0:
                        convertView = getLayoutInflater().inflate(R.layout.topic_gridview_item, null);
                        itemHolder.comment_item_bg = (LinearLayout) convertView.findViewById(R.id.comment_item_bg);
                        itemHolder.comment_item_bg1 = (LinearLayout) convertView.findViewById(R.id.comment_item_bg1);
                        itemHolder.topic_comment_name = (TextView) convertView.findViewById(R.id.topic_comment_name);
                        itemHolder.topic_comment_content = (TextView) convertView.findViewById(R.id.topic_comment_content);
                        itemHolder.topic_lover_number = (TextView) convertView.findViewById(R.id.topic_lover_number);
                        itemHolder.topic_comment_avatar = (ImageView) convertView.findViewById(R.id.topic_comment_avatar);
                        itemHolder.topic_lover_icon = (ImageView) convertView.findViewById(R.id.topic_lover_icon);
                        itemHolder.topic_lover_layout = convertView.findViewById(R.id.topic_lover_layout);
                        itemHolder.topic_comment_name1 = (TextView) convertView.findViewById(R.id.topic_comment_name1);
                        itemHolder.topic_comment_content1 = (TextView) convertView.findViewById(R.id.topic_comment_content1);
                        itemHolder.topic_lover_number1 = (TextView) convertView.findViewById(R.id.topic_lover_number1);
                        itemHolder.topic_comment_avatar1 = (ImageView) convertView.findViewById(R.id.topic_comment_avatar1);
                        itemHolder.topic_lover_icon1 = (ImageView) convertView.findViewById(R.id.topic_lover_icon1);
                        itemHolder.topic_lover_layout1 = convertView.findViewById(R.id.topic_lover_layout1);
                        break;
                    case 1:
                        convertView = getLayoutInflater().inflate(R.layout.topic_gridview_2, null);
                        itemHolder.comment_item_bg3 = (LinearLayout) convertView.findViewById(R.id.comment_item_bg3);
                        itemHolder.topic_comment_name = (TextView) convertView.findViewById(R.id.topic_comment_name);
                        itemHolder.topic_comment_content = (TextView) convertView.findViewById(R.id.topic_comment_content);
                        itemHolder.topic_lover_number = (TextView) convertView.findViewById(R.id.topic_lover_number);
                        itemHolder.topic_comment_avatar = (ImageView) convertView.findViewById(R.id.topic_comment_avatar);
                        itemHolder.topic_lover_icon = (ImageView) convertView.findViewById(R.id.topic_lover_icon);
                        itemHolder.topic_lover_layout = convertView.findViewById(R.id.topic_lover_layout);
                        break;
                }
                convertView.setTag(itemHolder);
            } else {
                itemHolder = (ItemHolder) convertView.getTag();
            }
            switch (item_type) {
                case 0:
                    // Row 1 colours comments 2 and 3 with drawables 2 and 3; row 2 colours
                    // comments 4 and 5 with drawables 0 and 1.
                    itemHolder.comment_item_bg.setBackgroundResource(color_array[(2*position) % 4]);
                    itemHolder.comment_item_bg1.setBackgroundResource(color_array[(2*position + 1) % 4]);
                    // Rebinding on each call replaces the click listeners left on a recycled view
                    // by its previous row.
                    setItemClick(itemHolder.comment_item_bg,2*position);
                    setItemClick(itemHolder.comment_item_bg1,2*position+1);
                    break;
                case 1:
                    itemHolder.comment_item_bg3.setBackgroundResource(color_array[(2*position) % 4]);
                    setItemClick(itemHolder.comment_item_bg3,2*position);
                    break;
            }

            // Blank names, contents and like counts are shown as the literal text "null".
            if (TextUtils.isEmpty(commentList.get(2*position).getUsername().trim())){
                itemHolder.topic_comment_name.setText("null");
            }
            else {
                itemHolder.topic_comment_name.setText(commentList.get(2*position).getUsername().trim());
            }
            if (TextUtils.isEmpty(commentList.get(2*position).getContent().trim())){
                itemHolder.topic_comment_content.setText("null");
            } else {
                itemHolder.topic_comment_content.setText(commentList.get(2*position).getContent().trim());
            }
            if (TextUtils.isEmpty(commentList.get(2*position).getLove().trim())){
                itemHolder.topic_lover_number.setText("null");
            }
            else {
                itemHolder.topic_lover_number.setText(commentList.get(2*position).getLove().trim() + "人赞过");
            }

            ImageLoaderUtil.getInstance().loadCornerImage(commentList.get(2*position).getAvatar(),itemHolder.topic_comment_avatar, R.mipmap.common_default_avatar);
            if(commentList.get(2*position).getIs_love().equals("1")){
                itemHolder.topic_lover_icon.setImageDrawable(getResources().getDrawable(R.mipmap.thumb_solid));
            }else{
                itemHolder.topic_lover_icon.setImageDrawable(getResources().getDrawable(R.mipmap.thumb_hollow));
            }

            // The tag carries the comment index, and the click handler reads it from the tag at
            // click time rather than from this call's position.
            itemHolder.topic_lover_layout.setTag(2*position);
            // Copied into a final local so the anonymous click and response handlers can refer to
            // this row's views.
            final ItemHolder finalItemHolder = itemHolder;
            itemHolder.topic_lover_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int click_position=(Integer)v.getTag();
                    if (TextUtils.isEmpty(FileUtils.getToken())){
                        Intent intent=new Intent(CommunityTopicActivity.this,LoginActivity.class);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    dialog.show();
                    HttpUtil.httpGet("https://api.example/client2/v2/community/comment-love?comment_id="+ commentList.get(click_position).getComment_id() +"&access-token=" + FileUtils.getToken(), null, new ResHandler<DataCommonMoudle>() {
                        @Override
                        public void success(DataCommonMoudle data) {
                            if(data.getCode()==0){
                                // The label text is read when the response arrives, before it is
                                // updated, so both the model and the label change from that same
                                // value.
                                String num=finalItemHolder.topic_lover_number.getText().toString().trim();
                                if(data.getData()==1){
                                    // The count is read back from the label, not from the model:
                                    // dropping the last three characters strips the "人赞过" suffix,
                                    // so "12人赞过" parses to 12 and becomes 13. A label without
                                    // that suffix, such as the placeholder, counts as 0.
                                    commentList.get(click_position).setLove(""+(loveCount(num)+1));
                                    commentList.get(click_position).setIs_love("1");
                                    finalItemHolder.topic_lover_number.setText((loveCount(num)+1)+"人赞过");
                                    finalItemHolder.topic_lover_icon.setImageDrawable(getResources().getDrawable(R.mipmap.thumb_solid));
                                }else{
                                    // An unlike subtracts one from the label's value: "1人赞过"
                                    // becomes 0, and a label without the suffix becomes -1.
                                    commentList.get(click_position).setLove(""+(loveCount(num)-1));
                                    commentList.get(click_position).setIs_love("0");
                                    finalItemHolder.topic_lover_number.setText((loveCount(num)-1)+"人赞过");
                                    finalItemHolder.topic_lover_icon.setImageDrawable(getResources().getDrawable(R.mipmap.thumb_hollow));
                                }
                            }else{
                                Toast.makeText(CommunityTopicActivity.this,"操作失败",Toast.LENGTH_SHORT).show();
                            }
                        }
                        @Override
                        public void complete() {
                            dialog.dismiss();
                        }
                    });
                }
            });

            // Only type 0 rows have a second comment, so index 2r+1 is read only inside this
            // branch.
            if (item_type == 0) {
                if (TextUtils.isEmpty(commentList.get(2*position+1).getUsername().trim())){
                    itemHolder.topic_comment_name1.setText("null");
                }
                else {
                    itemHolder.topic_comment_name1.setText(commentList.get(2*position+1).getUsername().trim());
                }
                if (TextUtils.isEmpty(commentList.get(2*position+1).getContent().trim())){
                    itemHolder.topic_comment_content1.setText("null");
                }
                else {
                    itemHolder.topic_comment_content1.setText(commentList.get(2*position+1).getContent().trim());
                }
                if (TextUtils.isEmpty(commentList.get(2*position+1).getLove().trim())){
                    itemHolder.topic_lover_number1.setText("null");
                }
                else {
                    itemHolder.topic_lover_number1.setText(commentList.get(2*position+1).getLove().trim() + "人赞过");
                }
                ImageLoaderUtil.getInstance().loadCornerImage(commentList.get(2*position+1).getAvatar(),itemHolder.topic_comment_avatar1, R.mipmap.common_default_avatar);
                if(commentList.get(2*position+1).getIs_love().equals("1")){
                    itemHolder.topic_lover_icon1.setImageDrawable(getResources().getDrawable(R.mipmap.thumb_solid));
                }else{
                    itemHolder.topic_lover_icon1.setImageDrawable(getResources().getDrawable(R.mipmap.thumb_hollow));
                }

                // Same tagging and like flow as the first comment, bound to the views with the 1
                // suffix.
                itemHolder.topic_lover_layout1.setTag(2*position+1);
                itemHolder.topic_lover_layout1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int click_position=(Integer)v.getTag();
                        if (TextUtils.isEmpty(FileUtils.getToken())){
                            Intent intent=new Intent(CommunityTopicActivity.this,LoginActivity.class);
                            startActivity(intent);
                            finish();
                            return;
                        }
                        dialog.show();
                        HttpUtil.httpGet("https://api.example/client2/v2/community/comment-love?comment_id="+ commentList.get(click_position).getComment_id() +"&access-token=" + FileUtils.getToken(), null, new ResHandler<DataCommonMoudle>() {
                            @Override
                            public void success(DataCommonMoudle data) {
                                if(data.getCode()==0){
                                    String num=finalItemHolder.topic_lover_number1.getText().toString().trim();
                                    if(data.getData()==1){
                                        commentList.get(click_position).setLove(""+(loveCount(num)+1));
                                        commentList.get(click_position).setIs_love("1");
                                        finalItemHolder.topic_lover_number1.setText((loveCount(num)+1)+"人赞过");
                                        finalItemHolder.topic_lover_icon1.setImageDrawable(getResources().getDrawable(R.mipmap.thumb_solid));
                                    }else{
                                        commentList.get(click_position).setLove(""+(loveCount(num)-1));
                                        commentList.get(click_position).setIs_love("0");
                                        finalItemHolder.topic_lover_number1.setText((loveCount(num)-1)+"人赞过");
                                        finalItemHolder.topic_lover_icon1.setImageDrawable(getResources().getDrawable(R.mipmap.thumb_hollow));
                                    }
                                }else{
                                    Toast.makeText(CommunityTopicActivity.this,"操作失败",Toast.LENGTH_SHORT).show();
                                }
                            }
                            @Override
                            public void complete() {
                                dialog.dismiss();
                            }
                        });
                    }
                });
            }

            return convertView;
        }

        /**
         * Only comments whose is_mine flag is "1" get a delete handler. The others get a null
         * listener, which clears a handler left over from a recycled view.
         */
        public void setItemClick(View item_view,final int position){
            if(commentList.get(position).getIs_mine().equals("1")){
                item_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The shared dialog's listener is replaced on each click, so its confirm
                        // button deletes the comment that was clicked last.
                        deleteDialog.setOnDeleteListener(new DeleteDialog.OnDeleteListener() {
                            @Override
                            public void confirm() {
                                deleteDialog.dismiss();
                                dialog.show();
                                HttpUtil.httpGet("https://api.example/client2/v2/community/del-comment?comment_id="+commentList.get(position).getComment_id()+"&access-token=" + FileUtils.getToken(), null, new ResHandler<DataCommonMoudle>() {
                                    @Override
                                    public void success(DataCommonMoudle data) {
                                        if(data.getCode()==0){
                                            if(data.getData()==1){
                                                // After the removal, page is decremented so that it
                                                // still equals the number of comments held. The
                                                // adapter then pairs the rows again, so every later
                                                // comment moves to the other column.
                                                commentList.remove(position);
                                                page--;
                                                if (page==0){
                                                    community_no_comment.setText(getString(R.string.comment_none));
                                                }
                                                adapter.notifyDataSetChanged();
                                            }else{
                                                ViewUtils.showMiddleToast("操作失败");
                                            }
                                        }else{
                                            ViewUtils.showMiddleToast("操作失败");
                                        }
                                    }
                                    @Override
                                    public void complete() {
                                        dialog.dismiss();
                                    }
                                });
                            }
                        });
                        deleteDialog.show(getFragmentManager(), "DeleteDialog");

                    }
                });
            }else{
                item_view.setOnClickListener(null);
            }
        }
    }

    /**
     * Broadcasts the net like change together with comm_id, but only when it is non-zero; one like
     * followed by one unlike sends nothing.
     */
    @Override
    protected void onDestroy() {
        if (love_status!=0){
            Intent intent=new Intent("com.renvovel.college._COMMUNITY_ACTION");
            intent.putExtra("love",love_status);
            intent.putExtra("comm_id",comm_id);
            sendBroadcast(intent);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here rather than in initWidget, after the layout has been built; the listener
        // receives every later change in the root view's bounds.
        topic_root_view.addOnLayoutChangeListener(this);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Reacts when the root view's bottom edge moves by more than 100 px in either
            // direction, and skips zero values, which occur at the first layout pass. In both
            // cases the send button is hidden and shown again, so it ends up visible.
            if (oldBottom != 0 && bottom != 0 && oldBottom-bottom > 100) {
                topicBtnSend.setVisibility(View.GONE);
                topicBtnSend.setVisibility(View.VISIBLE);
            } else if (oldBottom != 0 && bottom != 0 && bottom-oldBottom > 100) {
                topicBtnSend.setVisibility(View.GONE);
                topicBtnSend.setVisibility(View.VISIBLE);
            }
    }
}
