/*
 * Shows one two-option vote post, with its header (author, image, title, options, vote result) and
 * a paged comment list below it. onCreate reads comm_id from the intent, builds the widgets, then
 * calls getData(false), which fetches the post detail and the first comment page; getData(true)
 * later fetches further comment pages only. Clicks pass through onClick to methods that check the
 * stored token, show the shared wait dialog, send one request through HttpUtil and update views in
 * ResHandler callbacks. The fields page, commentList, result_left, result_right and love_status
 * are shared state that these callbacks change. Pulling the list past its top stretches the header
 * image, and a long enough pull reloads the comments from offset zero.
 */
package com.renvovel.knarfytrebil.player.community;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.renvovel.knarfytrebil.player.view.ProportionView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens for clicks on the header buttons and the send button, and for layout changes of the root
 * view so it can react when the soft keyboard moves the bottom edge.
 */
public class CommunityPKActivity extends ShareBaseActivity implements View.OnClickListener, View.OnLayoutChangeListener {

    private Button button_option1, button_option2;
    private TextView pk_content, pk_option1, pk_option2, topicBtnSend, community_no_comment;
    private LinearLayout check_result_content, result_content, content_layout, footer, header_view;
    private EditText topicEditComment;
    private ImageView commonCollect, commonShare, common_delete, common_bg, commonBack, commonAvatar, commonThumb;
    private TextView commonTitle, commonName;
    private ProportionView pk_proportion;
    /**
     * One delete dialog is reused for every comment; each row click replaces its listener before
     * showing it.
     */
    DeleteDialog deleteDialog;
    public ImageView imageView;

    /**
     * comm_id identifies the post in every request URL or form. choose holds "0" or "1" and is set
     * by onClick just before savechoice sends it.
     */
    private String comm_id, choose;
    /**
     * Backs the adapter. Loaded pages are appended, so its size also serves as the offset for the
     * next comment request.
     */
    private List<TCPCommentInfo> commentList;
    private PullToRefreshListView listViewWithPullToRefresh;
    private ListView pkCommentListView;
    CommentListAdapter adapter;
    CustomWaitDialog dialog;
    private View custom_status_bar;


    private View pk_root_view;


    public int mode = 0;
    /**
     * isCanRefresh turns true during a pull once the stretch passes 120dp. isRefreshing blocks
     * another pull-triggered reload until the comment request finishes.
     */
    public boolean isCanRefresh = false;
    public boolean isRefreshing = false;
    private float mFirstPosition = 0;  //手指按下的Y坐标
    private DisplayMetrics metric;   // 拿到设备的一些屏幕属性
    private Boolean mScaling = false; // 是否正在放大

    /**
     * page is not a page number but the count of comments already loaded, sent as the page
     * parameter. pageSize is the request size. result_left and result_right are vote counts for
     * the two options. love_status is the net like change made on this screen: like then unlike
     * gives 0, and then nothing is broadcast on destroy.
     */
    private int page = 0, pageSize = 10, result_left = 0, result_right = 0, love_status = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_pk);
        // With a translucent status bar the header draws under it, so initWidget sizes the
        // custom_status_bar spacer to the status bar height to push header content below it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        dialog = new CustomWaitDialog(this);
        deleteDialog = new DeleteDialog();
        // Inherited share field, set here so the share dialog has a title.
        share_top_title = "给力";
        // Read before initWidget and getData, because every request URL built later embeds it.
        comm_id = getIntent().getStringExtra("comm_id");
        initWidget();
        // false loads both the post detail and the first page of comments.
        getData(false);
    }

    /**
     * Header and footer are inflated without a parent because they are attached to the list, not
     * the activity layout. The comment box and send button come from the activity layout itself.
     */
    public void initWidget() {
        footer = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.footer_no_comment, null); //底部的布局
        community_no_comment = (TextView) footer.findViewById(R.id.community_no_comment);
        //--------------------------
        header_view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.pk_header_view, null); //头部的布局
        commonAvatar = (ImageView) header_view.findViewById(R.id.common_avatar);
        commonBack = (ImageView) header_view.findViewById(R.id.common_back);
        commonCollect = (ImageView) header_view.findViewById(R.id.common_collect);
        commonThumb = (ImageView) header_view.findViewById(R.id.common_thumb);
        commonShare = (ImageView) header_view.findViewById(R.id.common_share);
        common_delete = (ImageView) header_view.findViewById(R.id.common_delete);
        custom_status_bar = (View) header_view.findViewById(R.id.custom_status_bar);
        // The cast requires the spacer's parent in the header layout to be a LinearLayout.
        LinearLayout.LayoutParams titlep = (LinearLayout.LayoutParams) custom_status_bar.getLayoutParams();
        titlep.height = ViewUtils.getStatusBarHeight(this);
        custom_status_bar.setLayoutParams(titlep);
        commonTitle = (TextView) header_view.findViewById(R.id.common_title);
        commonTitle.setText("给力");
        commonName = (TextView) header_view.findViewById(R.id.common_name);
        pk_option1 = (TextView) header_view.findViewById(R.id.pk_option1);
        pk_option2 = (TextView) header_view.findViewById(R.id.pk_option2);
        button_option1 = (Button) header_view.findViewById(R.id.btn_option1);
        button_option2 = (Button) header_view.findViewById(R.id.btn_option2);
        topicEditComment = (EditText) findViewById(R.id.topic_edit_comment);
        common_bg = (ImageView) header_view.findViewById(R.id.common_bg);
        topicBtnSend = (TextView) findViewById(R.id.topic_btn_send);
        pk_content = (TextView) header_view.findViewById(R.id.pk_content);
        check_result_content = (LinearLayout) header_view.findViewById(R.id.check_result_content);
        result_content = (LinearLayout) header_view.findViewById(R.id.result_content);
        pk_proportion = (ProportionView) header_view.findViewById(R.id.pk_proportion);
        content_layout = (LinearLayout) header_view.findViewById(R.id.content_layout);
        // Stays hidden until initData has filled the option texts, so empty option buttons are
        // never shown.
        content_layout.setVisibility(View.GONE); //刚开始让它隐藏
        //---------------------------
        pk_root_view = (View) findViewById(R.id.pk_root_view);
        //---------------------------
        button_option1.setOnClickListener(this);
        button_option2.setOnClickListener(this);
        commonBack.setOnClickListener(this);
        topicBtnSend.setOnClickListener(this);
        commonCollect.setOnClickListener(this);
        commonThumb.setOnClickListener(this);
        commonShare.setOnClickListener(this);
        common_delete.setOnClickListener(this);

        listViewWithPullToRefresh = (PullToRefreshListView) findViewById(R.id.pk_comment_list);
        // Pulling starts disabled; getData switches to pull-from-end only after it receives a full
        // page.
        listViewWithPullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
        pkCommentListView = listViewWithPullToRefresh.getRefreshableView();


        //获取设备自带参数，为动态图片布局
        metric = new DisplayMetrics();
        // The screen width captured here is the resting width of the header image in both the pull
        // zoom and the rebound animation.
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // The header is added before setAdapter, an order that older platform versions require.
        pkCommentListView.addHeaderView(header_view);
        commentList = new ArrayList<>();
        adapter = new CommentListAdapter();
        pkCommentListView.setAdapter(adapter);

        //上拉加载
        listViewWithPullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getData(true);
            }
        });
    }

    /**
     * Copies the share fields, then switches the collect, like and delete views only when the
     * matching flag is "1"; otherwise the layout's default icon and visibility stay. getOption()
     * must hold at least two entries, or get(1) throws.
     */
    public void initData(TCPDetailMoudle tcpDetailMoudle) {
        share_image = tcpDetailMoudle.getData().getShare_image();
        share_title = tcpDetailMoudle.getData().getShare_title();
        share_url = tcpDetailMoudle.getData().getShare_url();
        if (tcpDetailMoudle.getData().getIs_collect().equals("1")) {
            commonCollect.setImageDrawable(getResources().getDrawable(R.mipmap.collect_solid));
        }
        if (tcpDetailMoudle.getData().getIs_love().equals("1")) {
            commonThumb.setImageDrawable(getResources().getDrawable(R.mipmap.thumb_solid));
        }
        if (tcpDetailMoudle.getData().getIs_mine().equals("1")) {
            common_delete.setVisibility(View.VISIBLE);
        }

        commonName.setText(tcpDetailMoudle.getData().getUsername());
        ImageLoaderUtil.getInstance().loadCornerImage(tcpDetailMoudle.getData().getAvatar(), commonAvatar, R.mipmap.common_default_avatar);

        button_option1.setText(tcpDetailMoudle.getData().getOption().get(0));
        button_option2.setText(tcpDetailMoudle.getData().getOption().get(1));

        // Reveals the voting area; getData hides it again right after this call if the user has
        // already voted.
        content_layout.setVisibility(View.VISIBLE);
        pk_option1.setText(tcpDetailMoudle.getData().getOption().get(0));
        pk_option2.setText(tcpDetailMoudle.getData().getOption().get(1));
        pk_content.setText(tcpDetailMoudle.getData().getTitle());

        ImageLoaderUtil.getInstance().loadImage(tcpDetailMoudle.getData().getImage(), common_bg, R.mipmap.item_commuty_default);
        // The zoom listener is installed only once detail data has arrived, so pulls before that
        // do not stretch the image.
        setPullZoomListener();
    }

    /**
     * access-token
     * comm_id
     * 只加载评论列表时（上拉加载、刷新），onlyComments=true
     */
    public void getData(final boolean onlyComments) {
        // Both URLs are built on each call, so urlComment carries the current value of page as its
        // offset.
        final String url = "https://api.example/client2/v2/community/choice-view?comm_id=" + comm_id + "&access-token=" + FileUtils.getToken();
        final String urlComment = "https://api.example/client2/v2/community/comment-list?comm_id=" + comm_id + "&page=" + page + "&page_size=" + pageSize + "&access-token=" + FileUtils.getToken();
        // Detail is fetched only on the first load. The comment request below is sent in every
        // case, and nothing orders the two replies against each other.
        if (!onlyComments){
            dialog.show();
            HttpUtil.httpGet(url, null, new ResHandler<TCPDetailMoudle>() {
                @Override
                public void success(TCPDetailMoudle tcpMoudle) {
                    if (tcpMoudle.getCode() == 0) {
                        initData(tcpMoudle);
                        // Index 0 holds the votes for the first option, index 1 those for the
                        // second.
                        result_left = tcpMoudle.getData().getResult().get(0);   //投票结果，用来显示比例
                        result_right = tcpMoudle.getData().getResult().get(1);  //投票结果，用来显示比例
                        // is_do "1" means this user already voted: the option buttons are replaced
                        // by the proportion bar drawn from the two counts.
                        if (tcpMoudle.getData().getIs_do().equals("1")) {
                            content_layout.setVisibility(View.GONE);
                            check_result_content.setVisibility(View.GONE);
                            result_content.setVisibility(View.VISIBLE);
                            pk_proportion.setVisibility(View.VISIBLE);
                            pk_proportion.setProgress(result_left, result_right);
                        }
                    } else {
                        // A non-zero code shows the server's message instead of filling the
                        // header.
                        ViewUtils.showMiddleToast(tcpMoudle.getMsg());
                    }
                }

                @Override
                public void complete() {
                    // The isShowing check skips dismiss when the dialog is already closed.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
        }
        HttpUtil.httpGet(urlComment, null, new ResHandler<TCPCommentMoudle>() {
            @Override
            public void success(TCPCommentMoudle tcpMoudle) {
                // A null reply is treated as "no comments": the footer text is set and the list is
                // left unchanged.
                if (tcpMoudle == null) {
                    community_no_comment.setText(getString(R.string.comment_none));
                    return;
                }
                if (tcpMoudle.getCode() == 0) {
                    commentList.addAll(tcpMoudle.getData().getList());

                    // The next offset is the loaded count. After two full pages page is 20, and
                    // the next request asks for page=20.
                    page = commentList.size();  //下次从已加载的评论数之后开始加载
                    listViewWithPullToRefresh.onRefreshComplete();
                    // A reply shorter than ten ends paging: the footer shows the no-comments text
                    // if nothing is loaded at all, otherwise the no-more text, and pulling is
                    // disabled. A full reply of ten removes the footer and enables pull-from-end.
                    if (tcpMoudle.getData().getList().size() < 10) {    //没有超过十条数据,不按照pageSize大小
                        if (page == 0) {
                            community_no_comment.setText(getString(R.string.comment_none));
                        } else {
                            community_no_comment.setText("没有更多评论了");
                        }
                        pkCommentListView.addFooterView(footer);
                        listViewWithPullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
                    } else {
                        pkCommentListView.removeFooterView(footer);
                        listViewWithPullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    }
                    adapter.notifyDataSetChanged();
                }
                // Clearing isRefreshing lets a later pull in the zoom listener trigger another
                // reload.
                isRefreshing = false;
            }

            @Override
            public void complete() {
                listViewWithPullToRefresh.onRefreshComplete();
                isRefreshing = false;
            }
        });
    }

    /**
     * access-token
     * comm_id
     * choose 0 选第一项，1代表第二项
     */
    public void savechoice(final int index) {
        // Without a token the user is sent to login and this screen closes; the same check opens
        // the other write actions.
        if (TextUtils.isEmpty(FileUtils.getToken())) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        dialog.show();
        String url = "https://api.example/client2/v2/community/save-choice?access-token=" + FileUtils.getToken();
        Map<String, String> map = new HashMap<>();
        map.put("comm_id", comm_id);
        // The server receives the choose field set by onClick; index only decides which local
        // count is incremented.
        map.put("choose", choose);
        HttpUtil.http(url, map, new ResHandler<DataCommonMoudle>() {
            @Override
            public void success(DataCommonMoudle moudle) {
                if (moudle.getCode() == 0) {
                    // Data 1 means the vote was accepted. The local count is bumped instead of
                    // refetched: 3:5 with the first option chosen becomes 4:5 on the bar.
                    if (moudle.getData() == 1) {
                        if (index == 0) {
                            result_left++;
                        } else {
                            result_right++;
                        }
                        content_layout.setVisibility(View.GONE);
                        check_result_content.setVisibility(View.GONE);
                        result_content.setVisibility(View.VISIBLE);
                        pk_proportion.setVisibility(View.VISIBLE);
                        pk_proportion.setProgress(result_left, result_right);
                    } else {
                        Toast.makeText(CommunityPKActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void complete() {
                dialog.dismiss();
            }
        });
    }

    /**
     * access-token
     * comm_id
     */
    public void saveColect() {
        if (TextUtils.isEmpty(FileUtils.getToken())) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        dialog.show();
        String url = "https://api.example/client2/v2/community/collect?comm_id=" + comm_id + "&access-token=" + FileUtils.getToken();
        HttpUtil.httpGet(url, null, new ResHandler<DataCommonMoudle>() {
            @Override
            public void success(DataCommonMoudle moudle) {
                // The collect endpoint toggles: data 1 means now collected (solid icon), anything
                // else means not collected (hollow icon).
                if (moudle.getCode() == 0) {
                    if (moudle.getData() == 1) {
                        commonCollect.setImageDrawable(getResources().getDrawable(R.mipmap.collect_solid));
                    } else {
                        commonCollect.setImageDrawable(getResources().getDrawable(R.mipmap.collect_hollow));
                    }
                } else {
                    Toast.makeText(CommunityPKActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void complete() {
                dialog.dismiss();
            }
        });
    }

    /**
     * access-token
     * comm_id
     */
    public void saveLove() {
        if (TextUtils.isEmpty(FileUtils.getToken())) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        dialog.show();
        String url = "https://api.example/client2/v2/community/love?comm_id=" + comm_id + "&access-token=" + FileUtils.getToken();
        HttpUtil.httpGet(url, null, new ResHandler<DataCommonMoudle>() {
            @Override
            public void success(DataCommonMoudle moudle) {
                if (moudle.getCode() == 0) {
                    // Like also toggles. love_status goes up on a like and down on an unlike, so
                    // it holds the net change reported in onDestroy.
                    if (moudle.getData() == 1) {
                        commonThumb.setImageDrawable(getResources().getDrawable(R.mipmap.thumb_solid));
                        love_status++;
                    } else {
                        commonThumb.setImageDrawable(getResources().getDrawable(R.mipmap.thumb_hollow));
                        love_status--;
                    }
                } else {
                    Toast.makeText(CommunityPKActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void complete() {
                dialog.dismiss();
            }
        });
    }

    /**
     * access-token
     * comm_id(社区id)
     * content(评论内容)
     */
    public void addComment() {
        if (TextUtils.isEmpty(FileUtils.getToken())) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // Content whose trimmed length is under five characters is rejected before any request or
        // dialog.
        if (topicEditComment.getText().toString().trim().length() < 5) {
            Toast.makeText(this, "评论至少五个字", Toast.LENGTH_SHORT).show();
            return;
        }
        dialog.show();
        String url = "https://api.example/client2/v2/community/add-comment?access-token=" + FileUtils.getToken();
        Map<String, String> map = new HashMap<>();
        map.put("comm_id", comm_id);
        map.put("content", topicEditComment.getText().toString());
        // The box is emptied once the content has been copied into the form map, before the reply
        // arrives.
        topicEditComment.setText("");
        HttpUtil.http(url, map, new ResHandler<DataCommonMoudle>() {
            @Override
            public void success(DataCommonMoudle moudle) {
                if (moudle.getCode() == 0) {
                    if (moudle.getData() == 1) {
                        // Reloads from offset 0 with a page size of the current count plus one, so
                        // the list holds all loaded comments plus room for the new one. With 10
                        // loaded it asks for 11 from 0.
                        final String urlComment = "https://api.example/client2/v2/community/comment-list?comm_id=" + comm_id + "&page=" + 0 + "&page_size=" + (commentList.size() + 1) + "&access-token=" + FileUtils.getToken();
                        HttpUtil.httpGet(urlComment, null, new ResHandler<TCPCommentMoudle>() {
                            @Override
                            public void success(TCPCommentMoudle moudle) {
                                if (moudle.getCode() == 0) {
                                    commentList.clear();
                                    commentList.addAll(moudle.getData().getList());
                                    adapter.notifyDataSetChanged();
                                    // The offset is reset to the reloaded count so that further
                                    // paging continues after it.
                                    page = commentList.size();
                                    // When the reload holds exactly one comment, the footer text
                                    // switches from the none text to the no-more text.
                                    if (commentList.size() == 1) {
                                        community_no_comment.setText("没有更多评论了");
                                    }
                                }
                            }

                            @Override
                            public void complete() {
                                dialog.dismiss();
                            }
                        });
                        // This toast appears as soon as the reload is queued. The wait dialog is
                        // dismissed by the outer complete, and again by the reload's complete.
                        Toast.makeText(CommunityPKActivity.this, "添加成功，等待审核", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(CommunityPKActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void complete() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }


    /**
     * access-token
     * comm_id(社区id)
     */
    public void deletePK() {
        // Has no token check of its own; it runs only from the confirm button of the delete dialog
        // in onClick.
        dialog.show();
        String url = "https://api.example/client2/v2/community/del-choice?comm_id=" + comm_id + "&access-token=" + FileUtils.getToken();
        HttpUtil.httpGet(url, null, new ResHandler<DataCommonMoudle>() {
            @Override
            public void success(DataCommonMoudle moudle) {
                if (moudle.getCode() == 0) {
                    if (moudle.getData() == 1) {
                        ViewUtils.showMiddleToast("删除成功");
                        // A broadcast with type 1 tells other screens that this post was removed,
                        // before this screen closes.
                        Intent intent = new Intent("com.gracepay.addchoice");   //通知其他页面该条已删除
                        intent.putExtra("type", 1);
                        sendBroadcast(intent);
                        finish();  //关闭当前界面
                    } else {
                        ViewUtils.showMiddleToast("删除失败");
                    }
                } else {
                    ViewUtils.showMiddleToast("操作失败");
                }
            }

            @Override
            public void complete() {
                dialog.dismiss();
            }
        });
    }

    /**
     * Only rows whose is_mine is "1" get a click listener that opens the delete dialog. Other rows
     * get null, because a recycled row view may still carry a listener from an earlier position.
     */
    public void setItemClick(View root_view, final int position) {
        if (commentList.get(position).getIs_mine().equals("1")) {
            root_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //如果是自己的评论
                    deleteDialog.setOnDeleteListener(new DeleteDialog.OnDeleteListener() {
                        @Override
                        public void confirm() {
                            deleteDialog.dismiss();
                            dialog.show();
                            // position is the one captured when the row was bound; it selects both
                            // the comment to delete on the server and the entry removed locally.
                            String url = "https://api.example/client2/v2/community/del-comment?comment_id=" + commentList.get(position).getComment_id() + "&access-token=" + FileUtils.getToken();
                            HttpUtil.httpGet(url, null, new ResHandler<DataCommonMoudle>() {
                                @Override
                                public void success(DataCommonMoudle moudle) {
                                    if (moudle.getCode() == 0) {
                                        if (moudle.getData() == 1) {
                                            // The entry is removed locally and the offset
                                            // decremented, so the next page request does not skip
                                            // a comment. With 10 loaded, one deletion makes page
                                            // 9.
                                            commentList.remove(position);
                                            page--;
                                            if (page == 0) {
                                                community_no_comment.setText(getString(R.string.comment_none));
                                            }
                                            adapter.notifyDataSetChanged();
                                        } else {
                                            ViewUtils.showMiddleToast("操作失败");
                                        }
                                    } else {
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
        } else {
            root_view.setOnClickListener(null);
        }


    }

    @Override
    public void onClick(View v) {
        // For the two option buttons, choose is set before savechoice runs, because savechoice
        // puts the field, not its argument, into the form.
        switch (v.getId()) {
            case R.id.common_back:
                finish();
                break;
            case R.id.btn_option1:
                choose = "0";
                savechoice(0);
                break;
            case R.id.btn_option2:
                choose = "1";
                savechoice(1);
                break;
            case R.id.common_collect:
                saveColect();
                break;
            case R.id.common_thumb:
                saveLove();
                break;
            case R.id.topic_btn_send:
                addComment();
                break;
            case R.id.common_share:
                showShareDialog();
                break;
            case R.id.common_delete:
                // The dialog is shown first and then given its text, gravity and listener; confirm
                // is what calls deletePK.
                NewCommonDialog newCommonDialog = new NewCommonDialog();
                newCommonDialog.show(getFragmentManager(), "NewCommonDialog");
                newCommonDialog.setContent("确定删除吗");
                newCommonDialog.setContentGravity(Gravity.CENTER);
                newCommonDialog.setOnButtonClickListener(new NewCommonDialog.OnButtonClickListener() {
                    @Override
                    public void onConfirm() {
                        deletePK();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                break;
        }
    }

    /**
     * Reads commentList directly, so every change to that list must be followed by
     * notifyDataSetChanged on the UI thread.
     */
    class CommentListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return commentList.size();
        }

        @Override
        public Object getItem(int position) {
            return commentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ItemHolder itemHolder;
            // The holder is created once per inflated row and kept in the tag, so recycled rows
            // skip the findViewById calls.
            if (convertView == null) {
                itemHolder = new ItemHolder();
                convertView = getLayoutInflater().inflate(R.layout.common_comment_list_item, null);
                itemHolder.pk_comment_username = (TextView) convertView.findViewById(R.id.pk_comment_username);
                itemHolder.pk_comment_content = (TextView) convertView.findViewById(R.id.pk_comment_content);
                itemHolder.pk_comment_thumb_number = (TextView) convertView.findViewById(R.id.pk_comment_thumb_number);
                itemHolder.pk_comment_avatar = (ImageView) convertView.findViewById(R.id.pk_comment_avatar);
                itemHolder.pk_comment_thumb = (ImageView) convertView.findViewById(R.id.pk_comment_thumb);
                itemHolder.comment_thumb_layout = (View) convertView.findViewById(R.id.comment_thumb_layout);
                itemHolder.root_view = (View) convertView.findViewById(R.id.root_view);
                convertView.setTag(itemHolder);
            } else {
                itemHolder = (ItemHolder) convertView.getTag();
            }
            itemHolder.pk_comment_username.setText(commentList.get(position).getUsername().trim());
            itemHolder.pk_comment_content.setText(commentList.get(position).getContent().trim());
            itemHolder.pk_comment_thumb_number.setText(commentList.get(position).getLove().trim());
            ImageLoaderUtil.getInstance().loadCornerImage(commentList.get(position).getAvatar(), itemHolder.pk_comment_avatar, R.mipmap.common_default_avatar);
            // is_love "0" shows the hollow thumb; any other value shows the solid one.
            if (commentList.get(position).getIs_love().equals("0")) {
                itemHolder.pk_comment_thumb.setImageDrawable(getResources().getDrawable(R.mipmap.zan_yellow_kong));
            } else {
                itemHolder.pk_comment_thumb.setImageDrawable(getResources().getDrawable(R.mipmap.zan_yellow_shixin));
            }
            // Click handlers are bound again on every getView, because recycled rows must act on
            // their new position.
            setItemClick(itemHolder.root_view, position);
            // The tag stores the bound position, so the click handler reads the row it is
            // currently showing.
            itemHolder.comment_thumb_layout.setTag(position);
            itemHolder.comment_thumb_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int click_position = (Integer) v.getTag();
                    if (TextUtils.isEmpty(FileUtils.getToken())) {
                        Intent intent = new Intent(CommunityPKActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    dialog.show();
                    String url = "https://api.example/client2/v2/community/comment-love?comment_id=" + commentList.get(click_position).getComment_id() + "&access-token=" + FileUtils.getToken();
                    HttpUtil.httpGet(url, null, new ResHandler<DataCommonMoudle>() {
                        @Override
                        public void success(DataCommonMoudle moudle) {
                            if (moudle.getCode() == 0) {
                                if (moudle.getData() == 1) {
                                    // The new count is the displayed number plus one, for example
                                    // "7" becomes "8". It is written to both the model and the
                                    // view, so a later rebind shows the same value. parseInt
                                    // requires integer text in that view.
                                    commentList.get(click_position).setLove(String.valueOf(Integer.parseInt(itemHolder.pk_comment_thumb_number.getText().toString().trim()) + 1));
                                    commentList.get(click_position).setIs_love("1");
                                    itemHolder.pk_comment_thumb_number.setText(String.valueOf(Integer.parseInt(itemHolder.pk_comment_thumb_number.getText().toString().trim()) + 1));
                                    itemHolder.pk_comment_thumb.setImageDrawable(getResources().getDrawable(R.mipmap.zan_yellow_shixin));
                                } else {
                                    // The unlike path writes the displayed count minus one and
                                    // is_love "0", matching the hollow icon set below.
                                    commentList.get(position).setLove(String.valueOf(Integer.parseInt(itemHolder.pk_comment_thumb_number.getText().toString().trim()) - 1));
                                    commentList.get(position).setIs_love("0");
                                    itemHolder.pk_comment_thumb_number.setText(String.valueOf(Integer.parseInt(itemHolder.pk_comment_thumb_number.getText().toString().trim()) - 1));
                                    itemHolder.pk_comment_thumb.setImageDrawable(getResources().getDrawable(R.mipmap.zan_yellow_kong));
                                }
                            } else {
                                Toast.makeText(CommunityPKActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void complete() {
                            dialog.dismiss();
                        }
                    });
                }
            });
            return convertView;
        }

        class ItemHolder {
            TextView pk_comment_username, pk_comment_content, pk_comment_thumb_number;
            ImageView pk_comment_avatar, pk_comment_thumb;
            View comment_thumb_layout, root_view;
        }
    }

    /**
     * DP转成PX
     */
    public int dp2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public void setPullZoomListener() {
        // Returns true only while it is stretching the image, which takes that move away from the
        // list. Every other event returns false, so the list scrolls normally.
        pkCommentListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ViewGroup.LayoutParams lp = common_bg.getLayoutParams();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // The start Y is recorded only when not already scaling, and only once the
                        // list is at its top. Before that, moves pass through to the list, and
                        // during a drag the origin stays fixed.
                        if (!mScaling) {
                            if (isListViewReachTopEdge(pkCommentListView)) {
                                mFirstPosition = event.getY();
                            } else {
                                break;
                            }
                        }
                        // Half the finger travel becomes the stretch: dragging 300px down gives a
                        // distance of 150.
                        int distance = (int) ((event.getY() - mFirstPosition) * 0.5) ;// 滚动距离乘以一个系数
                        if (distance >= 0) {
                            // 放大图片
                            if (!isRefreshing) {
                                // The 120dp threshold applies to the halved distance. At density 3
                                // that is 360px of distance, meaning 720px of finger travel.
                                if (distance > dp2px(CommunityPKActivity.this, 120)) {
                                    isCanRefresh = true;
                                } else {
                                    isCanRefresh = false;
                                }
                            }
                            mScaling = true;
                            // Width grows by the distance and height keeps 16:9. With a 1080px
                            // screen and distance 150, width is 1230 and height is 1230*9/16 =
                            // 691.
                            lp.width = metric.widthPixels + distance;
                            lp.height = (metric.widthPixels + distance) * 9 /16 ;
                            common_bg.setLayoutParams(lp);
                            return true;
                        }
                        break;
                    // Release always starts the rebound, then triggers a reload only if the
                    // threshold was passed and no reload is running.
                    case MotionEvent.ACTION_UP:
                        mScaling = false;
                        replyImage();
                        if (!isRefreshing) {
                            if (isCanRefresh) {
                                pullDownRefresh();
                                isCanRefresh = false;
                                isRefreshing = true;
                            }
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * 回弹动画
     */
    @SuppressLint("NewApi")
    public void replyImage() {

        // 属性动画实现（从当前高度回到起始高度）

        final ViewGroup.LayoutParams lp = common_bg.getLayoutParams();

        // Width and height are read before the animation starts; each frame interpolates from
        // these start values, not from the size it just set.
        final float w = common_bg.getLayoutParams().width;// 图片当前宽度

        final float h = common_bg.getLayoutParams().height;// 图片当前高度

        final float newW = metric.widthPixels;// 图片原宽度

        // Integer arithmetic runs before the float conversion: 1080*9/16 is 607, the .5 dropped.
        final float newH = metric.widthPixels * 9 / 16;// 图片原高度

        // Animates a fraction from 0 to 1 over 300ms with deceleration, so the shrink slows as it
        // nears the resting size.
        ValueAnimator anim = ObjectAnimator.ofFloat(0.0F, 1.0F).setDuration(300);

        anim.setInterpolator(new DecelerateInterpolator());

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {


            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float cuurentValue = (Float) animation.getAnimatedValue();

                // Linear interpolation from current to resting size: w 1230, newW 1080 and value
                // 0.5 give 1230 - 150*0.5 = 1155.
                lp.width = (int) (w - (w - newW) * cuurentValue);

                lp.height = (int) (h - (h - newH) * cuurentValue);

                common_bg.setLayoutParams(lp);

            }

        });

        anim.start();

    }


    /**
     * 判断listview是否到顶
     */
    public boolean isListViewReachTopEdge(final ListView listView) {
        // The list is at its top only when its first position (the header) is visible and that
        // child's top is exactly 0; any partial scroll gives false.
        if (listView.getFirstVisiblePosition() == 0) {
            final View topChildView = listView.getChildAt(0);
            return topChildView.getTop() == 0;
        }
        return false;
    }


    public void pullDownRefresh() {
        // Clears the list, removes the footer and resets the offset to 0 before a comments-only
        // request, so the reply rebuilds the list from the first comment.
        commentList.clear();
        adapter.notifyDataSetChanged();
        pkCommentListView.removeFooterView(footer);
        this.page = 0;
        getData(true);
    }

    @Override
    protected void onDestroy() {
        // The net like change is broadcast with comm_id only when it is non-zero, so toggling back
        // to the starting state sends nothing.
        if (love_status != 0) {
            Intent intent = new Intent("com.renvovel.college._COMMUNITY_ACTION");
            intent.putExtra("love", love_status);
            intent.putExtra("comm_id", comm_id);
            sendBroadcast(intent);
        }
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The layout listener is registered each time the screen resumes, so keyboard changes are
        // tracked while it is visible.
        pk_root_view.addOnLayoutChangeListener(this);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A bottom edge that shrinks by more than 100px is treated as the keyboard opening, and
        // one that grows by more than 100px as it closing. Zero values are skipped so the first
        // layout is ignored. Switching the send button to GONE and back to VISIBLE forces it to be
        // laid out again.
        if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom) > 100) { //键盘弹起，并自动带着下面的TextView一起弹上去了
            topicBtnSend.setVisibility(View.GONE);
            topicBtnSend.setVisibility(View.VISIBLE);
        } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom) > 100) {    //键盘关闭，带着下面的TextView一起落下去，但是输入状态不改变
            topicBtnSend.setVisibility(View.GONE);
            topicBtnSend.setVisibility(View.VISIBLE);
        }
    }

}
