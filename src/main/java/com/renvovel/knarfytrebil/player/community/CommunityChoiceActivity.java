/*
 * Shows one community poll post, chosen by the comm_id intent extra, as a header above a paged
 * comment list. The header holds the author, title and cover image, plus either tappable options
 * or vote-share bars. getData requests the post detail and a page of comments. Its callbacks fill
 * choiceList, choiceListResult and commentList, which the header views and CommentListAdapter
 * read. Voting, collecting, liking, commenting and deleting each check for a login token, show the
 * shared wait dialog, send one request, update local lists and views from the response, and
 * dismiss the dialog in complete. Dragging the list down at its top enlarges the cover image;
 * releasing past a threshold reloads the comments from offset zero.
 */
package com.renvovel.knarfytrebil.player.community;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.ShareBaseActivity;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.dialog.DeleteDialog;
import com.renvovel.knarfytrebil.player.dialog.NewCommonDialog;
import com.renvovel.knarfytrebil.player.login.LoginActivity;
import com.renvovel.knarfytrebil.player.module.DataCommonMoudle;
import com.renvovel.knarfytrebil.player.module.HttpCommonModule;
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
import com.renvovel.knarfytrebil.player.view.ChoiceListItem;
import com.renvovel.knarfytrebil.player.view.ChoiceResultItemView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the click listener for the header buttons and the send button, and as the layout-change
 * listener on the root view once onResume has registered it.
 */
public class CommunityChoiceActivity extends ShareBaseActivity implements View.OnClickListener, View.OnLayoutChangeListener {
    /**
     * Post id read from the intent in onCreate and sent with every detail, vote, collect, like,
     * comment and delete request.
     */
    private String comm_id;

    private TextView commonName, commonTitle, choiceContent, choice_result, community_no_comment;

    private LinearLayout content_layout, header_view, footer;

    private TextView topicBtnSend;

    private ImageView commonAvatar, commonBack, commonCollect, commonThumb, commonShare, common_bg, common_delete;

    public ImageView imageView;

    private LinearLayout choice_list_result, choice_list;

    PullToRefreshListView listViewWithPullToRefresh;
    ListView choiceCommentListView;

    CommentListAdapter adapter;
    ChoiceListResultAdapter choiceListResultAdapter;
    /**
     * Comments loaded so far, in display order. CommentListAdapter reads this list directly, so
     * each change to it is followed by notifyDataSetChanged.
     */
    private List<TCPCommentInfo> commentList;
    private final String mPageName = "CommunityChoiceActivity";
    CustomWaitDialog dialog;
    public int mode;

    //是否能刷新
    public boolean isCanRefresh;

    //是否正在刷新
    public boolean isRefreshing;

    /**
     * Screen metrics are read once in initWidget. The screen width is the resting width of the
     * cover image, whose height is that width times 9/16.
     */
    DisplayMetrics metric;

    /**
     * Finger Y recorded when the list was found at its top edge; the zoom distance is measured
     * from it.
     */
    private float mFirstPosition;
    /**
     * Stays true while a drag is enlarging the cover, so later move events keep scaling without
     * repeating the top-edge test.
     */
    private Boolean mScaling;

    private View custom_status_bar, choice_root_view;

    private EditText topicEditComment;

    public Matrix matrix;
    /**
     * Offset sent with the next comment request, kept equal to the number of comments held. It is
     * set to commentList.size() after each load, lowered on delete and reset to 0 on pull refresh.
     * With pageSize 10, it is 20 after two full loads.
     */
    private int page;
    private int pageSize;
    /**
     * Sum of all vote counts, built by getTotalNumber and used as the divisor for every
     * percentage.
     */
    private int total_number;

    /**
     * Option texts and their vote counts are filled in parallel from the detail response, so index
     * i in one list matches index i in the other. That index is also the value posted as choose
     * when voting.
     */
    private List<String> choiceList;
    private List<Integer> choiceListResult;
    DeleteDialog deleteDialog;

    /**
     * Net like change made on this screen: +1 per like and -1 per unlike. onDestroy reports it
     * only when it is not zero.
     */
    private int love_status;

    /**
     * Five progress drawables, applied to result bars in turn through i % 5, so the sixth option
     * reuses the first style.
     */
    private int[] progressbar_style_array;
    /**
     * Prefixes prepended to the option texts by index when the vote rows are built.
     */
    private String[] letter;

    public CommunityChoiceActivity() {
        mode = 0;

        isCanRefresh = false;
        isRefreshing = false;
        mFirstPosition = 0.0F;
        mScaling = false;
        matrix = new Matrix();
        page = 0;
        // Comments requested per page; a response shorter than this marks the end of the list.
        pageSize = 10;
        total_number = 0;
        choiceList = new ArrayList<>();
        choiceListResult = new ArrayList<>();
        love_status = 0;
        progressbar_style_array = new int[]{R.drawable.progressbar_style1, R.drawable.progressbar_style2, R.drawable.progressbar_style3, R.drawable.progressbar_style4, R.drawable.progressbar_style5};
        letter = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_choice);
        // The translucent status bar lets the header draw beneath it. initWidget sizes
        // custom_status_bar to the status-bar height to leave room for it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        dialog = new CustomWaitDialog(this);
        deleteDialog = new DeleteDialog();
        share_top_title = "表态";
        // comm_id must be read before getData, because getData builds its request URLs from it.
        comm_id = getIntent().getStringExtra("comm_id");
        // initWidget runs before getData because the response callbacks write into views and lists
        // that it creates.
        initWidget();
        getData(false);
    }

    public void initWidget() {
        // Footer holding the empty-list or end-of-list text; getData attaches or detaches it
        // depending on whether the last page was short.
        footer = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.footer_no_comment, null);
        community_no_comment = ((TextView) footer.findViewById(R.id.community_no_comment));
        header_view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.choice_header_view, null);
        LinearLayout hot_comment = (LinearLayout) getLayoutInflater().inflate(R.layout.hot_comment, null);
        content_layout = (LinearLayout) header_view.findViewById(R.id.content_layout);
        commonAvatar = (ImageView) header_view.findViewById(R.id.common_avatar);
        commonBack = (ImageView) header_view.findViewById(R.id.common_back);
        commonCollect = (ImageView) header_view.findViewById(R.id.common_collect);
        commonThumb = (ImageView) header_view.findViewById(R.id.common_thumb);
        commonShare = (ImageView) header_view.findViewById(R.id.common_share);
        common_delete = (ImageView) header_view.findViewById(R.id.common_delete);
        commonTitle = (TextView) header_view.findViewById(R.id.common_title);
        commonTitle.setText("表态");
        commonName = (TextView) header_view.findViewById(R.id.common_name);
        choiceContent = (TextView) header_view.findViewById(R.id.choice_content);
        choice_result = (TextView) header_view.findViewById(R.id.choice_result);
        custom_status_bar = header_view.findViewById(R.id.custom_status_bar);
        // The spacer takes the status-bar height so the header content starts below the
        // translucent status bar.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) custom_status_bar.getLayoutParams();
        params.height = ViewUtils.getStatusBarHeight(this);
        custom_status_bar.setLayoutParams(params);

        // The comment box and the send button live in the activity layout rather than in the
        // scrolling header, so they are looked up on the activity.
        topicEditComment = (EditText) findViewById(R.id.topic_edit_comment);

        common_bg = (ImageView) header_view.findViewById(R.id.common_bg);
        topicBtnSend = (TextView) findViewById(R.id.topic_btn_send);
        choice_root_view = findViewById(R.id.choice_root_view);
        commonBack.setOnClickListener(this);
        topicBtnSend.setOnClickListener(this);
        commonCollect.setOnClickListener(this);
        commonThumb.setOnClickListener(this);
        commonShare.setOnClickListener(this);
        common_delete.setOnClickListener(this);

        listViewWithPullToRefresh = (PullToRefreshListView) findViewById(R.id.choice_comment_list);
        // Pull loading starts off; getData switches to PULL_FROM_END only after a full page has
        // arrived.
        listViewWithPullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
        choiceCommentListView = listViewWithPullToRefresh.getRefreshableView();
        // Headers are added before setAdapter, which older ListView versions require. They sit
        // above the comments and scroll with them.
        choiceCommentListView.addHeaderView(header_view);
        choiceCommentListView.addHeaderView(hot_comment);
        commentList = new ArrayList<>();
        adapter = new CommentListAdapter();
        choiceListResultAdapter = new ChoiceListResultAdapter();
        choiceCommentListView.setAdapter(adapter);

        // The pull-down callback is empty because refresh from the top is driven by the cover zoom
        // gesture. Pull-up appends the next page at the current offset.
        listViewWithPullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getData(true);
            }
        });

        // The metrics are read here, before initData installs the zoom listener that uses them.
        metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
    }

    /**
     * Fills the header from the detail response: share fields for the share dialog, icon states,
     * author name, avatar, title and cover. The zoom listener is installed here, so the gesture
     * only works after the detail data has arrived.
     */
    public void initData(TCPDetailMoudle data) {
        share_image = data.getData().getShare_image();
        share_title = data.getData().getShare_title();
        share_url = data.getData().getShare_url();

        // Flags arrive as strings. Only "1" switches to the filled icon or shows the delete
        // button; any other value leaves the layout default.
        if (data.getData().getIs_collect().equals("1")) {
            commonCollect.setImageDrawable(getResources().getDrawable(R.mipmap.collect_solid));
        }

        if (data.getData().getIs_love().equals("1")) {
            commonThumb.setImageDrawable(getResources().getDrawable(R.mipmap.thumb_solid));
        }
        if (data.getData().getIs_mine().equals("1")) {
            common_delete.setVisibility(View.VISIBLE);
        }
        commonName.setText(data.getData().getUsername());

        ImageLoaderUtil.getInstance().loadCornerImage(data.getData().getAvatar(), commonAvatar, R.mipmap.common_default_avatar);

        choiceContent.setText(data.getData().getTitle());

        ImageLoaderUtil.getInstance().loadImage(data.getData().getImage(), common_bg, R.mipmap.item_commuty_default);

        setPullZoomListener();
    }

    /**
     * Loads a page of comments, and also the post detail when is_more is false. The two requests
     * are sent without waiting for each other. The comment URL uses page as it stands at call
     * time. For example, the first call sends page=0 and page_size=10; after 10 comments arrive,
     * page becomes 10, and a pull-up sends page=10.
     */
    public void getData(final boolean is_more) {
        String url = "https://api.example/client2/v2/community/choice-view?comm_id=" + comm_id + "&access-token=" + FileUtils.getToken();
        final String c_url = "https://api.example/client2/v2/community/comment-list?comm_id=" + comm_id + "&page=" + page + "&page_size=" + pageSize + "&access-token=" + FileUtils.getToken();
        if (!is_more) {
            // The wait dialog covers only the detail request; comment-only loads run without it.
            dialog.show();
            HttpUtil.httpGet(url, null, new ResHandler<TCPDetailMoudle>() {
                @Override
                public void success(TCPDetailMoudle data) {
                    if (data.getCode() == 0) {
                        initData(data);
                        // Options and counts are appended, so each call with is_more false adds to
                        // whatever the lists already hold.
                        choiceList.addAll(data.getData().getOption());
                        choiceListResult.addAll(data.getData().getResult());

                        // is_do "0" builds one tappable row per option. Any other value goes
                        // straight to the result bars.
                        if (data.getData().getIs_do().equals("0")) {
                            choice_list = new LinearLayout(CommunityChoiceActivity.this);
                            choice_list.setOrientation(LinearLayout.VERTICAL);
                            for (int i = 0; i < choiceList.size(); i++) {
                                ChoiceListItem item_view = new ChoiceListItem(CommunityChoiceActivity.this);
                                item_view.choice_radio.setButtonDrawable(R.mipmap.community_arrow);
                                item_view.option_text.setText(letter[i] + choiceList.get(i));
                                // The tag holds the option index, so the click handler knows which
                                // option was picked.
                                item_view.setTag(i);
                                item_view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        savechoice((Integer) v.getTag());
                                    }
                                });
                                choice_list.addView(item_view);
                            }
                            content_layout.addView(choice_list);
                        } else {
                            choice_result.setVisibility(View.VISIBLE);
                            choice_result.setText("大家的态度");
                            addChoiceResultView();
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
        HttpUtil.httpGet(c_url, null, new ResHandler<TCPCommentMoudle>() {
            @Override
            public void success(TCPCommentMoudle data) {
                // A null body is shown as no comments. The pull state is still reset in complete,
                // which runs after success.
                if (data == null) {
                    community_no_comment.setText(getString(R.string.comment_none));
                    return;
                }
                if (data.getCode() == 0) {
                    commentList.addAll(data.getData().getList());
                    // page follows the total held rather than a page number: 10 held plus 4 new
                    // gives 14.
                    page = commentList.size();
                    listViewWithPullToRefresh.onRefreshComplete();
                    // A page shorter than pageSize ends loading. The footer shows the empty text
                    // if nothing is held, or the end text otherwise, and pull-up is disabled. A
                    // full page hides the footer and allows pulling from the end.
                    if (data.getData().getList().size() < pageSize) {
                        if (page == 0) {
                            community_no_comment.setText(getString(R.string.comment_none));
                        } else {
                            community_no_comment.setText("没有更多评论了");
                        }
                        choiceCommentListView.addFooterView(footer);
                        listViewWithPullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
                    } else {
                        choiceCommentListView.removeFooterView(footer);
                        listViewWithPullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    }

                    adapter.notifyDataSetChanged();
                }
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
     * Posts the chosen option index. Without a token it opens login and closes this screen. On
     * success, the option rows are replaced by result bars, and the chosen count is raised by one
     * locally instead of reloading. For example, counts [3,1] with choice 1 become [3,2], with a
     * total of 5, giving 60% and 40%.
     */
    public void savechoice(final int position) {
        if (TextUtils.isEmpty(FileUtils.getToken())) {
            Intent intent = new Intent(CommunityChoiceActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        dialog.show();

        HashMap have_params = new HashMap<>();
        have_params.put("comm_id", comm_id);
        have_params.put("choose", String.valueOf(position));
        String c_url = "https://api.example/client2/v2/community/save-choice?access-token=" + FileUtils.getToken();
        HttpUtil.http(c_url, have_params, new ResHandler<HttpCommonModule>() {
            @Override
            public void success(HttpCommonModule data) {
                if (data.getCode() == 0) {
                    choice_result.setVisibility(View.VISIBLE);
                    choice_result.setText("大家的态度");
                    content_layout.removeView(choice_list);
                    // The local count changes before addChoiceResultView, so the new bars and the
                    // total include this vote.
                    choiceListResult.set(position, choiceListResult.get(position) + 1);
                    addChoiceResultView();
                } else {
                    ViewUtils.showMiddleToast(data.getMsg());
                }
            }

            @Override
            public void complete() {
                dialog.dismiss();
            }
        });
    }

    /**
     * Toggles the collected state on the server. The icon follows the returned data: 1 gives the
     * filled icon and any other value the hollow one, so the icon reflects the server's state
     * rather than a local flip.
     */
    public void saveColect() {
        if (TextUtils.isEmpty(FileUtils.getToken())) {
            Intent intent = new Intent(CommunityChoiceActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        dialog.show();
        String c_url = "https://api.example/client2/v2/community/collect?comm_id=" + comm_id + "&access-token=" + FileUtils.getToken();
        HttpUtil.httpGet(c_url, null, new ResHandler<DataCommonMoudle>() {
            @Override
            public void success(DataCommonMoudle data) {
                if (data.getCode() == 0) {
                    if (data.getData() == 1)
                        commonCollect.setImageDrawable(getResources().getDrawable(R.mipmap.collect_solid));
                    else {
                        commonCollect.setImageDrawable(getResources().getDrawable(R.mipmap.collect_hollow));
                    }
                } else {
                    ViewUtils.showMiddleToast(data.getMsg());
                }
            }

            @Override
            public void complete() {
                dialog.dismiss();
            }
        });
    }

    /**
     * Toggles the like on the server and sets the icon the same way saveColect does. Each
     * confirmed like or unlike also moves love_status by one, for the broadcast sent in onDestroy.
     */
    public void saveLove() {
        if (TextUtils.isEmpty(FileUtils.getToken())) {
            Intent intent = new Intent(CommunityChoiceActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        dialog.show();
        String c_url = "https://api.example/client2/v2/community/love?comm_id=" + comm_id + "&access-token=" + FileUtils.getToken();
        HttpUtil.httpGet(c_url, null, new ResHandler<DataCommonMoudle>() {
            @Override
            public void success(DataCommonMoudle data) {
                if (data.getCode() == 0) {
                    if (data.getData() == 1) {
                        commonThumb.setImageDrawable(getResources().getDrawable(R.mipmap.thumb_solid));
                        love_status++;
                    } else {
                        commonThumb.setImageDrawable(getResources().getDrawable(R.mipmap.thumb_hollow));
                        love_status--;
                    }
                } else {
                    ViewUtils.showMiddleToast(data.getMsg());
                }
            }

            @Override
            public void complete() {
                dialog.dismiss();
            }
        });
    }

    /**
     * Builds a new container of result bars from choiceList and choiceListResult and appends it to
     * the header content layout. The container has 16 dp side margins and 28 dp of bottom padding.
     */
    public void addChoiceResultView() {
        choice_list_result = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp2px(this, 16), 0, dp2px(this, 16), dp2px(this, 0));
        choice_list_result.setLayoutParams(params);
        choice_list_result.setPadding(0, 0, 0, dp2px(this, 28));
        choice_list_result.setBackgroundResource(R.drawable.choice_result_layout_bg);
        choice_list_result.setOrientation(LinearLayout.VERTICAL);

        // The total must be known before the loop, since every percentage divides by it.
        getTotalNumber();

        for (int i = 0; i < choiceListResult.size(); i++) {
            ChoiceResultItemView item_view = new ChoiceResultItemView(this);
            item_view.choice_progressbar.setProgressDrawable(getResources().getDrawable(progressbar_style_array[i % 5]));
            item_view.option_text.setText(choiceList.get(i));
            // The truncated percentage is paired with the unrounded value on the next line so that
            // it can be rounded. Counts [1,2] give 33.33, which stays 33, and 66.67, which
            // truncates to 66 and then becomes 67 because the remainder exceeds 0.5.
            int choice_percent = (int) (((float) choiceListResult.get(i) / (float) total_number) * 100);
            float choice_number = choiceListResult.get(i) * 100 / (float) total_number;
            // round to the nearest whole percent
            if (choice_number - choice_percent > 0.5f) {
                choice_percent = choice_percent + 1;
            }
            item_view.choice_proportion.setText(choice_percent + "%");
            // The bar and the label show the same rounded percentage.
            item_view.choice_progressbar.setProgress(choice_percent);

            choice_list_result.addView(item_view);
        }

        content_layout.addView(choice_list_result);
    }

    /**
     * Adds each count to total_number without clearing it first, so the result equals the sum only
     * when total_number was 0 before the call.
     */
    public void getTotalNumber() {
        for (Integer choice : choiceListResult) {
            total_number += choice;
        }
    }

    /**
     * Rejects comments shorter than five characters after trimming, and clears the box as soon as
     * the request is sent. When the server returns 1, it reloads the list from offset 0 with
     * page_size one larger than the current count. A held list of 7 asks for 8, leaving room for
     * the new comment, and commentList is then replaced by the result.
     */
    public void addComment() {
        if (TextUtils.isEmpty(FileUtils.getToken())) {
            Intent intent = new Intent(CommunityChoiceActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        // Trimming is used only for the length check; the untrimmed text is what gets posted.
        if (topicEditComment.getText().toString().trim().length() < 5) {
            Toast.makeText(this, "评论至少五个字", Toast.LENGTH_SHORT).show();
            return;
        }
        dialog.show();
        HashMap have_params = new HashMap<>();
        have_params.put("comm_id", comm_id);
        have_params.put("content", topicEditComment.getText().toString());
        topicEditComment.setText("");
        String c_url = "https://api.example/client2/v2/community/add-comment?access-token=" + FileUtils.getToken();
        HttpUtil.http(c_url, have_params, new ResHandler<DataCommonMoudle>() {
            @Override
            public void success(DataCommonMoudle data) {
                if (data.getCode() == 0) {
                    if (data.getData() == 1) {
                        String url = "https://api.example/client2/v2/community/comment-list?comm_id=" + comm_id + "&page=" + 0 + "&page_size=" + (commentList.size() + 1) + "&access-token=" + FileUtils.getToken();
                        HttpUtil.httpGet(url, null, new ResHandler<TCPCommentMoudle>() {
                            @Override
                            public void success(TCPCommentMoudle data) {
                                if (data.getCode() == 0) {
                                    commentList.clear();
                                    commentList.addAll(data.getData().getList());
                                    adapter.notifyDataSetChanged();

                                    page = commentList.size();
                                    // When exactly one comment is present after the reload, the
                                    // footer text changes from the empty message to the
                                    // end-of-list message.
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
                        // The toast shows as soon as the reload starts, not when it finishes. The
                        // dialog is dismissed by both the outer and the inner complete callback.
                        Toast.makeText(CommunityChoiceActivity.this, "添加成功，等待审核", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(CommunityChoiceActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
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
     * Deletes the whole post. When the server returns 1, it broadcasts an action with type 2 so
     * listeners can drop the post, then closes this screen.
     */
    public void deleteChopice() {
        dialog.show();
        String c_url = "https://api.example/client2/v2/community/del-choice?comm_id=" + comm_id + "&access-token=" + FileUtils.getToken();
        HttpUtil.httpGet(c_url, null, new ResHandler<DataCommonMoudle>() {
            @Override
            public void success(DataCommonMoudle data) {
                if (data.getCode() == 0) {
                    if (data.getData() == 1) {
                        ViewUtils.showMiddleToast("删除成功");
                        Intent closeIntent = new Intent("com.gracepay.addchoice");
                        closeIntent.putExtra("type", 2);
                        sendBroadcast(closeIntent);
                        finish();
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
     * Called from getView for every bound row. Rows are recycled, so rows for other users'
     * comments have their listener cleared; otherwise a recycled view would keep the delete
     * handler from an earlier own comment. Own comments get a handler that asks for confirmation,
     * deletes on the server and removes the entry at the bound position.
     */
    public void setItemClick(View view, final int position) {
        if (commentList.get(position).getIs_mine().equals("1")) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDialog.setOnDeleteListener(new DeleteDialog.OnDeleteListener() {
                        @Override
                        public void confirm() {
                            deleteDialog.dismiss();
                            dialog.show();
                            HttpUtil.httpGet("https://api.example/client2/v2/community/del-comment?comment_id=" + commentList.get(position).getComment_id() + "&access-token=" + FileUtils.getToken(), null, new ResHandler<DataCommonMoudle>() {
                                @Override
                                public void success(DataCommonMoudle data) {
                                    if (data.getCode() == 0) {
                                        if (data.getData() == 1) {
                                            commentList.remove(position);
                                            // page drops with the list, so the next pull-up offset
                                            // still equals the number of comments held.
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
            view.setOnClickListener(null);
        }
    }

    /**
     * Dispatches by view id for the header buttons and the send button registered in initWidget.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.common_back:
                finish();
                break;
            case R.id.topic_btn_send:
                addComment();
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
            case R.id.common_delete:
                // Deleting the post asks for confirmation first; only onConfirm calls
                // deleteChopice.
                final NewCommonDialog nd = new NewCommonDialog();
                nd.show(getFragmentManager(), "NewCommonDialog");
                nd.setContent("确定删除吗");
                nd.setContentGravity(Gravity.CENTER);
                nd.setOnButtonClickListener(new NewCommonDialog.OnButtonClickListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onConfirm() {
                        deleteChopice();
                    }
                });
                break;
        }
    }

    /**
     * Converts dp to pixels using screen density, adding 0.5 before truncating to round. For
     * example, 16 dp at density 2.75 gives 44.5, which becomes 44.
     */
    public int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Installs the cover zoom: move events grow the cover while the list is at its top, and
     * release shrinks it back and may start a comment refresh. Comments on the following lines
     * trace each step.
     */
    public void setPullZoomListener() {
        choiceCommentListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ViewGroup.LayoutParams lp = common_bg.getLayoutParams();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // A zoom only starts when the list sits at its very top, and that Y
                        // becomes the baseline. Once scaling has started, this check is skipped.
                        if (!mScaling) {
                            if (isListViewReachTopEdge(choiceCommentListView)) {
                                mFirstPosition = event.getY();
                            } else {
                                break;
                            }
                        }
                        // Half the finger travel becomes extra width. A 200 px drag on a 1080 px
                        // screen gives width 1180 and height 1180*9/16 = 663.
                        int disX = (int) ((event.getY() - mFirstPosition) * 0.5);
                        // Moving above the baseline breaks out to return false, so the list
                        // scrolls normally.
                        if (disX < 0) {
                            break;
                        }
                        if (!isRefreshing) {
                            // Past 120 dp of zoom, releasing triggers a refresh; at density 3 that
                            // is 360 px of zoom, a 720 px drag. isRefreshing blocks arming again
                            // while a load is running.
                            if (disX > dp2px(CommunityChoiceActivity.this, 120)) {
                                isCanRefresh = true;
                            } else {
                                isCanRefresh = false;
                            }
                        }
                        mScaling = true;
                        lp.width = metric.widthPixels + disX;
                        lp.height = (metric.widthPixels + disX) * 9 / 16;
                        common_bg.setLayoutParams(lp);
                        // Returning true consumes the move, so the list does not scroll while the
                        // cover grows.
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Release always animates the cover back. The refresh runs only if it is
                        // armed and none is running, and getData's comment callbacks clear
                        // isRefreshing afterwards.
                        mScaling = false;
                        replyImage();
                        if (!isRefreshing && isCanRefresh) {
                            pullDownRefresh();
                            isCanRefresh = false;
                            isRefreshing = true;
                        }
                        break;
                }
                return false;
            }
        });
    }

    @SuppressLint("NewApi")
    public void replyImage() {
        final ViewGroup.LayoutParams lp = common_bg.getLayoutParams();
        final float w = common_bg.getLayoutParams().width;// 图片当前宽度
        final float h = common_bg.getLayoutParams().height;// 图片当前高度
        final float newW = metric.widthPixels;// 图片原宽度
        // Integer division happens before the float conversion, so 1080 * 9 / 16 = 607.5 becomes
        // 607.
        final float newH = (metric.widthPixels * 9) / 16;// 图片原高度
        ValueAnimator anim = ObjectAnimator.ofFloat(0.0F, 1.0F).setDuration(300);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (Float) animation.getAnimatedValue();
                lp.width = (int) (w - (w - newW) * progress);
                lp.height = (int) (h - (h - newH) * progress);
                common_bg.setLayoutParams(lp);
            }
        });
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();
    }

    /**
     * True only when the first list position, the header, is visible and its top is flush with the
     * list's top, meaning there is no scroll offset.
     */
    public boolean isListViewReachTopEdge(final ListView listView) {
        boolean result = false;
        if (listView.getFirstVisiblePosition() == 0) {
            final View topChildView = listView.getChildAt(0);
            result = topChildView.getTop() == 0;
        }
        return result;
    }

    /**
     * Empties the comments and restarts from offset 0. Because is_more is true, only the comment
     * list is reloaded; the detail and vote views stay as they are.
     */
    public void pullDownRefresh() {
        commentList.clear();
        adapter.notifyDataSetChanged();
        choiceCommentListView.removeFooterView(footer);
        page = 0;
        getData(true);
    }

    /**
     * Binds commentList entries to recycled rows through ItemHolder. Positions count from the
     * first comment, because ListView handles the two header views itself.
     */
    class CommentListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return commentList.size();
        }

        @Override
        public Object getItem(int i) {
            return commentList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            View view = convertView;
            final ItemHolder holder;
            // A row is inflated only when no recycled view is offered. The holder stored in the
            // tag avoids repeating findViewById on every bind.
            if (view == null) {
                holder = new ItemHolder();
                view = CommunityChoiceActivity.this.getLayoutInflater().inflate(R.layout.common_comment_list_item, null);
                holder.pk_comment_username = (TextView) view.findViewById(R.id.pk_comment_username);
                holder.pk_comment_content = (TextView) view.findViewById(R.id.pk_comment_content);
                holder.pk_comment_thumb_number = (TextView) view.findViewById(R.id.pk_comment_thumb_number);
                holder.pk_comment_avatar = (ImageView) view.findViewById(R.id.pk_comment_avatar);
                holder.pk_comment_thumb = (ImageView) view.findViewById(R.id.pk_comment_thumb);
                holder.comment_thumb_layout = view.findViewById(R.id.comment_thumb_layout);
                holder.root_view = view.findViewById(R.id.root_view);
                view.setTag(holder);
            } else {
                holder = (ItemHolder) view.getTag();
            }

            holder.pk_comment_username.setText(commentList.get(i).getUsername().trim());
            holder.pk_comment_content.setText(commentList.get(i).getContent().trim());
            holder.pk_comment_thumb_number.setText(commentList.get(i).getLove().trim());

            ImageLoaderUtil.getInstance().loadCornerImage(commentList.get(i).getAvatar(), holder.pk_comment_avatar, R.mipmap.common_default_avatar);

            // is_love "0" shows the hollow thumb; any other value shows the filled one.
            if (commentList.get(i).getIs_love().equals("0")) {
                holder.pk_comment_thumb.setImageDrawable(getResources().getDrawable(R.mipmap.zan_yellow_kong));
            } else {
                holder.pk_comment_thumb.setImageDrawable(getResources().getDrawable(R.mipmap.zan_yellow_shixin));
            }

            setItemClick(holder.root_view, i);

            // The tag carries the bound position, which the click handler reads back.
            holder.comment_thumb_layout.setTag(i);

            holder.comment_thumb_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Likes toggle on the server. Without a token, the handler opens login and
                    // closes this screen.
                    final int position = (Integer) v.getTag();
                    if (TextUtils.isEmpty(FileUtils.getToken())) {
                        Intent intent = new Intent(CommunityChoiceActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    dialog.show();
                    String url = "https://api.example/client2/v2/community/comment-love?comment_id=" + commentList.get(position).getComment_id() + "&access-token=" + FileUtils.getToken();
                    final int postion1 = position;
                    final ItemHolder holder1 = holder;
                    HttpUtil.httpGet(url, null, new ResHandler<DataCommonMoudle>() {
                        @Override
                        public void success(DataCommonMoudle data) {
                            if (data.getCode() == 0) {
                                if (data.getData() == 1) {
                                    // The new count is the displayed text plus one, written to
                                    // both the model and the view so a later rebind shows the same
                                    // number. For example, "12" becomes 13.
                                    commentList.get(postion1).setLove("" + (Integer.parseInt(holder1.pk_comment_thumb_number.getText().toString().trim()) + 1));
                                    commentList.get(postion1).setIs_love("1");
                                    holder1.pk_comment_thumb_number.setText("" + (Integer.parseInt(holder1.pk_comment_thumb_number.getText().toString().trim()) + 1));
                                    holder1.pk_comment_thumb.setImageDrawable(getResources().getDrawable(R.mipmap.zan_yellow_shixin));
                                } else {
                                    commentList.get(i).setLove("" + (Integer.parseInt(holder1.pk_comment_thumb_number.getText().toString().trim()) - 1));
                                    commentList.get(i).setIs_love("0");
                                    holder1.pk_comment_thumb_number.setText("" + (Integer.parseInt(holder1.pk_comment_thumb_number.getText().toString().trim()) - 1));
                                    holder1.pk_comment_thumb.setImageDrawable(getResources().getDrawable(R.mipmap.zan_yellow_kong));
                                }
                            } else {
                                Toast.makeText(CommunityChoiceActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void complete() {
                            dialog.dismiss();
                        }
                    });
                }
            });
            return view;
        }

        class ItemHolder {
            TextView pk_comment_username, pk_comment_content, pk_comment_thumb_number;
            ImageView pk_comment_avatar, pk_comment_thumb;
            View comment_thumb_layout, root_view;
        }
    }

    /**
     * Row binder for option texts and vote shares over choiceList and choiceListResult, using the
     * same holder pattern as the comment adapter.
     */
    class ChoiceListResultAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return choiceListResult.size();
        }

        @Override
        public Object getItem(int i) {
            return choiceListResult.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            View view = convertView;
            final ItemHolder holder;
            if (view == null) {
                holder = new ItemHolder();
                view = getLayoutInflater().inflate(R.layout.choice_list_item_result, null);
                holder.choice_item = (TextView) view.findViewById(R.id.choice_item);
                holder.choice_proportion = (TextView) view.findViewById(R.id.choice_proportion);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.choice_progressbar);
                view.setTag(holder);
            } else {
                holder = (ItemHolder) view.getTag();
            }
            holder.choice_item.setText(choiceList.get(i));
            holder.choice_proportion.setText((choiceListResult.get(i) / total_number) * 100 + "%");
            // The bar value uses float division before truncation: 2 of 5 votes gives 40.
            holder.progressBar.setProgress((int) (choiceListResult.get(i) * 100 / (float) total_number));

            return view;
        }

        class ItemHolder {
            TextView choice_item;
            TextView choice_proportion;
            ProgressBar progressBar;
        }
    }

    /**
     * Reports the net like change together with the post id. Nothing is sent when the likes end
     * where they started, such as a like followed by an unlike.
     */
    @Override
    protected void onDestroy() {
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
        // Keeps the soft keyboard closed whenever the screen comes to the front.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Registers this activity for layout changes on the root view, which onLayoutChange uses
        // to notice the keyboard opening or closing.
        choice_root_view.addOnLayoutChangeListener(this);
    }

    /**
     * When a view holds focus, a touch that reaches the activity hides the keyboard. The event is
     * then reported as handled according to the hide call's result, instead of being passed to
     * super.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.getCurrentFocus() != null) {
            InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
            return manager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A bottom edge that rises or falls by more than 100 px is taken as the keyboard opening
        // or closing. Both cases hide and then show the send button; changes where either bottom
        // is 0 are ignored.
        if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > 100)) {
            topicBtnSend.setVisibility(View.GONE);
            topicBtnSend.setVisibility(View.VISIBLE);
        } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > 100)) {
            topicBtnSend.setVisibility(View.GONE);
            topicBtnSend.setVisibility(View.VISIBLE);
        }
    }
}
