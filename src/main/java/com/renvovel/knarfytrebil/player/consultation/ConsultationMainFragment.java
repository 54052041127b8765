/*
 * Runs the home screen's list of consultants, which also serves as a search screen, plus a top
 * area whose face pictures cycle and which can be swiped away. Pages come from a search endpoint
 * through getData (browse mode) or search (search mode). Each request fills `data` or
 * `searchData`, and MyAdapter reads whichever list `isSearch` selects. onClick is the single
 * dispatcher for header buttons, the sort popup, back, scan, the voice and text entry points, and
 * the per-row intro toggles. Voice paths go through callConsult, confideMatch and radar, in that
 * order, before a call or match screen opens. cloudAccount, moveAnimation and the timer-driven
 * handler share `displacement` and `ll_content_height` to slide the top area out of view.
 */
package com.renvovel.knarfytrebil.player.consultation;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.TelluMainActivity;
import com.renvovel.knarfytrebil.player.base.BaseFragment;
import com.renvovel.knarfytrebil.player.consultation.matchanimation.ConfideTestActivity;
import com.renvovel.knarfytrebil.player.consultation.matchanimation.RandomMatchActivity;
import com.renvovel.knarfytrebil.player.consultation.qrcodescan.QRCodeActivity;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.CheckOrderModule;
import com.renvovel.knarfytrebil.player.module.DataCommonMoudle;
import com.renvovel.knarfytrebil.player.module.NewConsultationIndexInfo;
import com.renvovel.knarfytrebil.player.module.NewSearchModule;
import com.renvovel.knarfytrebil.player.module.OneKeyCheckOrder;
import com.renvovel.knarfytrebil.player.third3.httpzoid.HttpResponse;
import com.renvovel.knarfytrebil.player.third3.httpzoid.NetworkError;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshBase;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshListView;
import com.renvovel.knarfytrebil.player.util.AppUtils;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.NetWorkUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;
import com.renvovel.knarfytrebil.player.util.permission.RxPermissions;
import com.renvovel.knarfytrebil.player.view.NoDoubleClickListener;
import com.renvovel.knarfytrebil.player.view.XCFlowOnlyTwoLinesLayout;
import com.renvovel.knarfytrebil.player.websocket.MessageService;

import io.reactivex.functions.Consumer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every clickable view here, including the per-row intro toggles MyAdapter wires up, registers
 * this fragment as its listener, so onClick tells them apart by view id alone.
 */
public class ConsultationMainFragment extends BaseFragment implements View.OnClickListener {
    private View header;
    private View header2;
    private View footer;
    private View footerSearch;
    /**
     * Wraps the real ListView, which getRefreshableView returns. Header and footer views are added
     * to and removed from that inner view, while refresh mode and layout params are set on this
     * wrapper.
     */
    public PullToRefreshListView listView;
    private ImageButton menuImageButton;
    private ImageView ivMesagePrompt;
    private ImageView newBack;
    private ImageView searchDelete;
    private LinearLayout searchLayout;
    private EditText searchEdit;
    private FrameLayout frameLayout;
    private View mainSelectShow;
    private ImageView totop;
    /**
     * Created in onCreateView and shared by browse and search mode; each mode switch only needs
     * notifyDataSetChanged because getCount and getView consult `isSearch`.
     */
    private MyAdapter adapter;
    /**
     * One params object shared by every advantage tag that MyAdapter adds to a row's flow layout:
     * wrap-content size with 10dp right and 6dp bottom margins.
     */
    private LinearLayout.LayoutParams params;
    private RadioGroup radioGroup;
    /**
     * Built lazily on the first sort click and reused afterwards; `radioGroup` is non-null exactly
     * when this popup exists, which newBack and turnBack use to tell whether a sort was ever
     * chosen.
     */
    private PopupWindow popupWindow;
    /**
     * Shown by getData, callConsult and confideMatch and dismissed in their complete or failure
     * callbacks.
     */
    private CustomWaitDialog customWaitDialog;
    private BroadcastReceiver refreshBroadcastReceiver;
    /**
     * 问卷测试按钮
     */
    private View tv_questionnaire;
    /**
     * 问卷完成广播，隐藏问卷入口
     */
    private BroadcastReceiver localBroadcastReceiver;
    /**
     * 是否已经禁用聊天的标记
     **/
    private boolean unableMsg = false;

    // 顶部动画区域
    private View ll_content;
    /**
     * Wraps faceImage and textImage. The AnimationWorker fades this wrapper in and out as a whole
     * around the individual fades of its two children.
     */
    private RelativeLayout faceWrapper;
    private ImageView faceImage;
    private ImageView textImage;
    /**
     * Drives the slide-out after a long upward swipe. cloudAccount creates and schedules it, and
     * moveAnimation cancels and clears it once the top area is fully off screen, so a later swipe
     * builds a new one.
     */
    private Timer animationTimer;
    /**
     * Upward swipe distance in pixels, always zero or negative while it drives motion. The touch
     * listener writes it on each move, and the handler then lowers it by 4 per timer tick until
     * moveAnimation stops the timer.
     */
    private int displacement;
    private View top_relativewlayout;
    private View split_white_line;
    private ImageView callPhone;
    private ImageView callWord;
    private View characterConsultant;
    private View voiceConsultant;
    /**
     * Pixel height given to ll_content inside cloudAccount's posted block; moveAnimation uses it
     * as the first threshold of the slide, so it must be set before any swipe.
     */
    private int ll_content_height;

    private LinearLayout mainSelect;

    /**
     * Swipe distance an upward drag must exceed on release to start the automatic slide-out;
     * cloudAccount replaces this 100dp default with a third of ll_content_height.
     */
    private int criticalDistance = ViewUtils.Dp2Px(100);

    /**
     * Height of the bar that slides in second; its top margin runs from this value down to 0 as
     * the swipe passes ll_content_height.
     */
    private int top_relativewlayout_height = ViewUtils.Dp2Px(60);

    /**
     * 弹出排序菜单时的遮罩
     */
    private View getView;

    /**
     * Row view most recently bound for position 0, refreshed by MyAdapter.getView; getViewPostion
     * reads the call button from it.
     */
    private View childAt;
    /**
     * Next page to request in browse mode. It is reset to 1 on pull-down or turnBack and
     * incremented after each successful page, so `page > pageTotalCount` means every page has been
     * loaded.
     */
    private int page = 1;
    private int searchPage = 1;
    /**
     * Sent as page_size on both search endpoints; each page adds at most this many rows.
     */
    private final int PAGE_SIZE = 10;
    /**
     * Browse-mode rows. They may start with cached rows and the sample entry from onCreateView,
     * which getData's first successful page clears.
     */
    private List<NewConsultationIndexInfo> data = new ArrayList<>();
    /**
     * Search-mode rows, cleared when a search succeeds with searchPage equal to 1.
     */
    private List<NewConsultationIndexInfo> searchData = new ArrayList<>();
    /**
     * Page count reported by the last browse response. The starting value of 1 keeps the first
     * request from being treated as past the end.
     */
    private int pageTotalCount = 1;
    private int searchPageTotalCount = 1;
    /**
     * 记录咨询师的排序方式. 0为默认排列，1为按评论数排列，2为按情听数排列
     */
    private int type;
    /**
     * 判断是否在搜索中
     */
    boolean isSearch;

    /**
     * Host activity set in onAttach; used for the login dialog, menuToggle and the zhezhao and
     * cancelZhezhao pair.
     */
    TelluMainActivity callback = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast makes TelluMainActivity the only host this fragment can be attached to; any
        // other context throws ClassCastException here.
        this.callback = (TelluMainActivity) context;
    }

    public ConsultationMainFragment() {
        super();
    }

    /**
     * Registers two receivers: a context-wide one for list refreshes and a LocalBroadcastManager
     * one for questionnaire completion. It also builds the index list the face animation skips.
     * onDestroy unregisters both receivers.
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        pageName = "首页";
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renvovel.consult.refresh.listdata");
        refreshBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if ("com.renvovel.consult.refresh.listdata".equals(intent.getAction())) {
                    // setRefresh is followed by cloudAccount so the top swipe area is rebuilt as
                    // well, since the login state or source flag it checks may have changed.
                    setRefresh();
                    cloudAccount();
                }
            }
        };
        // Registered on the fragment's context; onDestroy must unregister through the same context
        // or the receiver leaks.
        getContext().registerReceiver(refreshBroadcastReceiver, filter);
        localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.renvovel.consult.refresh.BROADCAST_ACTION_REFRESH_QUESTIONNAIRE_FINISH".equals(intent.getAction())) {
                    // Hides the questionnaire entry right away. The next getData or search
                    // response then decides its visibility again from the server's test state.
                    tv_questionnaire.setVisibility(View.GONE);
                }
            }
        };
        // Local broadcasts stay inside the app process; this receiver and the global one above are
        // separate registrations that need separate unregister calls.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(localBroadcastReceiver, new IntentFilter("com.renvovel.consult.refresh.BROADCAST_ACTION_REFRESH_QUESTIONNAIRE_FINISH"));
        // Image and text indices 1..25 that AnimationWorker never picks unless the role choice is
        // "1"; index 0 is shown on its own schedule and is not listed.
        parentsTextIndex = new ArrayList<Integer>() {
            {
                add(3);
                add(4);
                add(5);
                add(6);
                add(10);
                add(11);
                add(14);
                add(15);
                add(22);
            }
        };
    }

    /**
     * Token remembered from the last onResume, so a login, logout or account switch while the
     * fragment was hidden can be detected by comparing it to the stored value.
     */
    private String token;

    /**
     * Re-anchors the list, refreshes the unread dot, and resets the screen when the stored token
     * changed. Because `token` starts null, the first resume after a login clicks newBack, and
     * with no sort chosen that runs turnBack, which loads the first page. This is how logged-in
     * users get their initial list.
     */
    public void onResume() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // newBack is visible only in search mode, where the list must sit under the search bar
        // rather than under the top bar.
        if (newBack.getVisibility() == View.VISIBLE) {
            params.addRule(RelativeLayout.BELOW, R.id.searchLayout);
        } else {
            params.addRule(RelativeLayout.BELOW, R.id.maintop);
        }
        listView.setLayoutParams(params);
        setMessagePrompt();
        // Both branches adopt the new token, run the newBack click path to leave search and
        // reload, and rebuild the top area. A logout from a previously seen token enters the first
        // branch too, because the stored value then differs.
        if (token != null) {
            if (!token.equals(FileUtils.getToken())) {
                token = FileUtils.getToken();
                newBack.performClick();
                cloudAccount();
            }
        } else {
            if (!TextUtils.isEmpty(FileUtils.getToken())) {
                token = FileUtils.getToken();
                newBack.performClick();
                cloudAccount();
            }
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the two registrations in onCreate; unregistering a receiver that was never
        // registered would throw, so the two methods must stay in step.
        getContext().unregisterReceiver(refreshBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(localBroadcastReceiver);
    }

    /**
     * Called from onResume and meant to be callable from outside; the null check covers calls made
     * before onCreateView has bound the views.
     */
    public void setMessagePrompt() {
        if (menuImageButton != null) {
            // The unread dot sits on the avatar button, so it shows only when that button is
            // visible (not in search mode), a token is stored and the unread flag is "1".
            if (menuImageButton.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(FileUtils.getToken()) && "1".equals(FileUtils.getUnRead())) {
                ivMesagePrompt.setVisibility(View.VISIBLE);
            } else {
                ivMesagePrompt.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null before onCreateView runs; the refresh receiver can call this at that point.
     */
    public void setRefresh() {
        if (listView != null) {
            listView.setRefreshing();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both headers and both footers are inflated once here and then reused; search and
        // turnBack add and remove these same instances.
        View v = inflater.inflate(R.layout.fragment_consultation_main_new, null);
        header = inflater.inflate(R.layout.header_consultation_main_new, null);
        header2 = inflater.inflate(R.layout.header_consultation_main_new2, null);

        footer = inflater.inflate(R.layout.consultation_main_footer, null);
        footerSearch = inflater.inflate(R.layout.consultation_main_footer_search, null);
        initView(v);
        initListener();
        // BOTH allows pull-down to restart and pull-up to load the next page; getData and search
        // narrow it to PULL_FROM_START once the last page is reached.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.getRefreshableView().addHeaderView(header);
        listView.getRefreshableView().addHeaderView(header2);
        initArray();
        initAnimation();
        adapter = new MyAdapter();
        // Unless the install flag equals 1, the list starts from the last browse page getData
        // saved plus a hand-built sample entry, so the screen is not empty before the first
        // response.
        if (FileUtils.getShareInt("isFirstInstall") != 1) {
            String shareString = FileUtils.getShareString("data");
            if (!TextUtils.isEmpty(shareString)) {
                // The cached string is a whole NewSearchModule serialized by getData; the null
                // checks skip a cache whose data or list is missing.
                NewSearchModule searchModule = new Gson().fromJson(shareString, NewSearchModule.class);
                if (searchModule != null && searchModule.getData() != null && searchModule.getData().getList() != null) {
                    data.addAll(searchModule.getData().getList());
                }
            }
            // Kept in a field so clearuideCache can later tell whether the list still holds this
            // sample entry.
            guideCacheData = new NewConsultationIndexInfo();
            guideCacheData.setUsername("周晓雨");
            guideCacheData.setSex(2);
            guideCacheData.setBirthday("38");
            guideCacheData.setPrice("1.00");
            guideCacheData.setAdvantage(new ArrayList<String>() {
                {
                    add("超强小宇宙");
                    add("耐心超强待机");
                    add("情感解密");
                    add("高效学习");
                    add("轻熟女");
                }
            });
            data.add(guideCacheData);
        }
        // The adapter is attached after the headers were added, so the headers sit above the rows.
        listView.getRefreshableView().setAdapter(adapter);
        params = new LinearLayout.LayoutParams(-2, -2);
        params.rightMargin = ViewUtils.Dp2Px(10);
        params.bottomMargin = ViewUtils.Dp2Px(6);
        customWaitDialog = new CustomWaitDialog(getActivity());
        // Logged-out users load here; logged-in users get their first page from onResume's token
        // check instead.
        if (TextUtils.isEmpty(FileUtils.getToken())) {
            getData(); // 如果没有登录，就获取数据
        }
        ImageLoaderUtil.getInstance().loadCircleImage(FileUtils.getHeadUrl(), menuImageButton, R.mipmap.head_portrait);

        // Sets up the swipeable top area according to the current login state and source flag.
        cloudAccount();
        return v;
    }

    private void initView(View v) {
        ll_content = header.findViewById(R.id.ll_context);
        split_white_line = header.findViewById(R.id.split_white_line);
        top_relativewlayout = header.findViewById(R.id.top_relativewlayout);
        // 脸部动画效果
        faceImage = (ImageView) header.findViewById(R.id.faceImage);
        textImage = (ImageView) header.findViewById(R.id.textImage);
        faceWrapper = (RelativeLayout) header.findViewById(R.id.faceWrapper);
        callPhone = (ImageView) header.findViewById(R.id.callPhone);
        callWord = (ImageView) header.findViewById(R.id.callWord);
        characterConsultant = header.findViewById(R.id.characterConsultant);
        voiceConsultant = header.findViewById(R.id.voiceConsultant);

        // Both call icons must carry AnimationDrawables in the layout, otherwise these casts
        // throw. The frame animations start here and keep playing while moveAnimation changes
        // their alpha and scale.
        AnimationDrawable phoneDrawable = ((AnimationDrawable) callPhone.getDrawable());
        phoneDrawable.start();
        AnimationDrawable wordDrawable = ((AnimationDrawable) callWord.getDrawable());
        wordDrawable.start();

        mainSelect = (LinearLayout) header2.findViewById(R.id.mainSelect);
        this.menuImageButton = (ImageButton) v.findViewById(R.id.menuImageButton);
        ivMesagePrompt = (ImageView) v.findViewById(R.id.ivMesagePrompt);
        this.newBack = (ImageView) v.findViewById(R.id.newBack);
        this.searchDelete = (ImageView) v.findViewById(R.id.searchDelete);
        listView = (PullToRefreshListView) v.findViewById(R.id.listView);

        searchLayout = (LinearLayout) v.findViewById(R.id.searchLayout);
        searchEdit = (EditText) searchLayout.findViewById(R.id.searchEdit);
        frameLayout = (FrameLayout) v.findViewById(R.id.frameLayout);
        mainSelectShow = searchLayout.findViewById(R.id.mainSelectShow);
        totop = (ImageView) v.findViewById(R.id.totop);
        totop.setAlpha(0.6f);
        // Dimming mask for the sort popup. It is not attached here; onClick adds it to frameLayout
        // when the popup opens, and the popup's dismiss listener removes it.
        getView = new View(getActivity());
        getView.setBackgroundColor(0xff232323);
        getView.setAlpha(0.6f);
        v.findViewById(R.id.scanButton).setOnClickListener(this);
        tv_questionnaire = v.findViewById(R.id.tv_questionnaire);
        tv_questionnaire.setOnClickListener(this);
    }

    /**
     * Needs initView to have run, because every view used here is bound there.
     */
    private void initListener() {
        callPhone.setOnClickListener(this);
        callWord.setOnClickListener(this);
        menuImageButton.setOnClickListener(this);
        newBack.setOnClickListener(this);
        searchDelete.setOnClickListener(this);
        mainSelectShow.setOnClickListener(this);
        totop.setOnClickListener(this);
        mainSelect.setOnClickListener(this);

        characterConsultant.setOnClickListener(this);
        voiceConsultant.setOnClickListener(this);

        searchEdit.addTextChangedListener(new MyTextWatch());

        // Tapping the mask closes the popup, whose dismiss listener then removes the mask itself.
        getView.setOnClickListener(v -> {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        });
        listView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Three header views is the full home layout; the search bar then appears only
                // once the first two list positions have scrolled past. In the other header counts
                // the search bar is left as search set it and only the back-to-top button follows
                // the scroll.
                if (listView.getRefreshableView().getHeaderViewsCount() == 3) {
                    if (firstVisibleItem >= 2) {
                        searchLayout.setVisibility(View.VISIBLE);
                        totop.setVisibility(View.VISIBLE);
                    } else {
                        searchLayout.setVisibility(View.INVISIBLE);
                        totop.setVisibility(View.GONE);
                    }
                }
                // Two headers remain after the keyboard search removed `header`.
                if (listView.getRefreshableView().getHeaderViewsCount() == 2) {
                    if (firstVisibleItem >= 2) {
                        totop.setVisibility(View.VISIBLE);
                    } else {
                        totop.setVisibility(View.GONE);
                    }
                }
                // One header remains after a successful search removed both `header` and
                // `header2`, so the button appears as soon as the first position is scrolled off.
                if (listView.getRefreshableView().getHeaderViewsCount() == 1) {
                    if (firstVisibleItem >= 1) {
                        totop.setVisibility(View.VISIBLE);
                    } else {
                        totop.setVisibility(View.GONE);
                    }
                }
            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Restores pull-up because a previous last page may have narrowed the mode to
                // PULL_FROM_START.
                listView.setMode(PullToRefreshBase.Mode.BOTH);
                if (isSearch) {
                    // Footers are dropped before a fresh first search page so that the
                    // end-of-results footer does not linger above new rows.
                    listView.getRefreshableView().removeFooterView(footer);
                    listView.getRefreshableView().removeFooterView(footerSearch);
                    searchPage = 1;
                    search();
                } else {
                    page = 1;
                    getData();
                }

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up loads whichever page counter the current mode holds next, with no reset.
                if (isSearch) {
                    search();
                } else {
                    getData();
                }

            }
        });

        // Only the keyboard's search action starts a search, and only with non-empty text.
        // Returning true marks the action as handled; the empty case shows a toast and returns
        // false.
        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (searchEdit.getText().toString().length() > 0) {
                    newBack.setVisibility(View.VISIBLE);
                    menuImageButton.setVisibility(View.GONE);
                    ivMesagePrompt.setVisibility(View.GONE);
                    // Only the top header is removed here; header2 stays until the search
                    // succeeds, and the onScroll logic above handles the resulting count of 2.
                    listView.getRefreshableView().removeHeaderView(header);
                    isSearch = true;
                    InputMethodManager mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mInputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    searchPage = 1;
                    search();
                    return true;
                } else {
                    ViewUtils.showMiddleToast("搜索内容不能为空");
                }
            }
            return false;
        });
        // Focusing the search box closes an open sort popup so the popup and the keyboard never
        // show together.
        searchEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        });

    }

    /**
     * 获取第一个子布局中拨打按钮的位置
     *
     * @param position 用于接收位置的数组
     */
    public void getViewPostion(float position[]) {
        // The position array must hold at least two entries; it is left unchanged when no row has
        // been bound yet. The y value is made relative to the area below the status bar.
        int[] location = new int[2];
        if (childAt != null) {
            View myView = childAt.findViewById(R.id.callImage);
            myView.getLocationInWindow(location);
            position[0] = location[0];
            position[1] = location[1] - getStatusBarHeight();
        }
    }

    /**
     * 获取状态栏的高度
     */
    public int getStatusBarHeight() {
        // Reads the platform's status_bar_height dimension; returns 0 when that resource is not
        // found.
        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * Clears the whole browse list, not just the sample entry, but only while the sample entry is
     * still present, i.e. before any browse page has replaced the cached rows.
     */
    public void clearuideCache() {
        if (data.contains(guideCacheData)) {
            data.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Null when onCreateView found the install flag equal to 1; data.contains(null) is then false,
     * so clearuideCache does nothing.
     */
    private NewConsultationIndexInfo guideCacheData;

    /**
     * One fade in an AnimationWorker chain: alpha goes from `from` to `to` on `view` over
     * `duration` milliseconds. A duration of 0 sets the alpha immediately, and equal from and to
     * values hold the view steady for the duration.
     */
    static class AnimationStep {

        AnimationStep(View view, int from, int to, int duration) {
            this.view = view;
            this.from = from;
            this.to = to;
            this.duration = duration;
        }

        View view;
        int from;
        int to;
        int duration;

    }

    /**
     * Plays AnimationStep entries one after another. Each animation's end callback starts the
     * next, and after the last step the index wraps to 0, so the chain repeats with nothing in
     * this class stopping it.
     */
    class AnimationWorker {

        /**
         * Index of the next step to play; the face and text pictures are swapped only when this is
         * 0, at the start of each cycle.
         */
        private int step = 0;
        /**
         * Number of cycles started. Every sixth cycle, starting with the first, shows entry 0
         * instead of a random one.
         */
        private int count = 0;
        /**
         * Last random index shown, so the same picture never appears in two random cycles in a
         * row.
         */
        private int prev = 0;
        private AnimationStep[] animationSteps;

        AnimationWorker(AnimationStep[] animationSteps) {
            this.animationSteps = animationSteps;
        }

        void startAnimation() {
            if (step == 0) {
                // count is 0, 6, 12, ... on cycles 1, 7, 13, ..., so those cycles show entry 0,
                // and the five cycles between them pick at random.
                if (count++ % 6 == 0) {
                    faceImage.setImageResource(images[0]);
                    textImage.setImageResource(texts[0]);
                } else {
                    int around;
                    if ("1".equals(FileUtils.getRoleChoose())) {
                        do {
                            // Math.random() * 25 + 1 lies in [1, 26), so floor gives an index from
                            // 1 to 25 and never 0. The loop repeats until the value differs from
                            // prev.
                            around = (int) Math.floor(Math.random() * (images.length - 1) + 1);
                        } while (around == prev);
                    } else {
                        do {
                            around = (int) Math.floor(Math.random() * (images.length - 1) + 1);
                        } while (around == prev || parentsTextIndex.indexOf(around) != -1);
                    }
                    prev = around;
                    faceImage.setImageResource(images[around]);
                    textImage.setImageResource(texts[around]);
                }
            }
            // fillAfter keeps the final alpha once the step ends. The next step may animate a
            // different view, and the faded view must not snap back to full alpha.
            Animation animation = new AlphaAnimation(animationSteps[step].from, animationSteps[step].to);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(animationSteps[step].duration);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Chains the next step. Since `step` has already been advanced by the time
                    // this callback runs, this call plays the following entry.
                    startAnimation();
                }
            });
            animationSteps[step].view.startAnimation(animation);
            // With seven steps, step runs 0..6 and then returns to 0, so the picture swap happens
            // once per seven animations.
            step++;
            if (step == animationSteps.length) {
                step = 0;
            }
        }

    }

    /**
     * Needs initArray to have filled images and texts, because the first call already picks a
     * picture. The cycle hides both images at once, shows the wrapper, fades in the face and then
     * the text for 1.5s each, holds for 3s and fades the wrapper out over 1.5s: about 7.5 seconds
     * in total.
     */
    public void initAnimation() {
        new AnimationWorker(new AnimationStep[]{
                new AnimationStep(faceImage, 1, 0, 0),
                new AnimationStep(textImage, 1, 0, 0),
                new AnimationStep(faceWrapper, 0, 1, 0),
                new AnimationStep(faceImage, 0, 1, 1500),
                new AnimationStep(textImage, 0, 1, 1500),
                new AnimationStep(faceWrapper, 1, 1, 3000),
                new AnimationStep(faceWrapper, 1, 0, 1500),
        }).startAnimation();
    }

    private int[] images;
    private int[] texts;
    private ArrayList<Integer> parentsTextIndex;

    /**
     * Entry 0 uses fixed resources; entries 1 to 25 are looked up by name, and getIdentifier
     * yields 0 for a name that has no matching resource.
     */
    public void initArray() {
        images = new int[26];
        texts = new int[26];
        texts[0] = R.mipmap.text_people;
        images[0] = R.mipmap.img_people;
        for (int i = 1; i < images.length; i++) {
            images[i] = getResources().getIdentifier(("img_" + i), "mipmap", getContext().getPackageName());
            texts[i] = getResources().getIdentifier(("text_" + i), "mipmap", getContext().getPackageName());
        }
    }

    /**
     * The request carries the search text, the page counter, PAGE_SIZE and the sort `type`.
     * Logged-in users go to the counseling search with their access token and others to the site
     * search. Results go into searchData, and the first successful page turns the screen into
     * search layout.
     */
    public void search() {
        String searchText = "";
        try {
            if (!TextUtils.isEmpty(searchEdit.getText())) {
                searchText = searchEdit.getText().toString();
            }
            String url = null;
            if (!TextUtils.isEmpty(FileUtils.getToken())) {
                // URLEncoder turns the text into form encoding, so for example a space becomes
                // "+". The token is appended without encoding.
                url = "https://api.consult.example/client2/v2/counseling/search" + "?access-token=" + FileUtils.getToken() + "&username=" + URLEncoder.encode(searchText, "utf-8") + "&page=" + searchPage + "&page_size="
                        + PAGE_SIZE + "&type=" + type;
            } else {
                url = "https://api.consult.example/client2/v2/site/search" + "?username=" + URLEncoder.encode(searchText, "utf-8") + "&page=" + searchPage + "&page_size="
                        + PAGE_SIZE + "&type=" + type;
            }
            // Responses come back through ResHandler's callbacks; this class overrides complete,
            // success and failure, and does all list updates inside them.
            HttpUtil.httpGet(url, null, new ResHandler<NewSearchModule>() {

                @Override
                public void complete() {
                    customWaitDialog.dismiss();
                    listView.onRefreshComplete();
                    // After the last page has loaded, searchPage is past the total, so pull-up is
                    // disabled and the end-of-search footer is shown. It is removed first because
                    // adding a footer view twice would duplicate it. Example: with 3 pages, after
                    // the third success searchPage is 4.
                    if (searchPage > searchPageTotalCount) {
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        listView.getRefreshableView().removeFooterView(footer);
                        listView.getRefreshableView().removeFooterView(footerSearch);
                        listView.getRefreshableView().addFooterView(footerSearch);
                    }
                }

                @Override
                public void success(NewSearchModule searchModule) {
                    if (searchModule.getCode() == 0) {
                        listView.onRefreshComplete();
                        // A first page replaces old results and re-enables pull-up, which an
                        // earlier search may have turned off.
                        if (searchPage == 1) {
                            listView.setMode(PullToRefreshBase.Mode.BOTH);
                            searchData.clear();
                        }
                        if (!TextUtils.isEmpty(FileUtils.getToken()) && "UNFINISHED".equals(searchModule.getData().getIsTest()) && "1".equals(FileUtils.getRoleChoose())) {
                            tv_questionnaire.setVisibility(View.VISIBLE);
                        } else {
                            tv_questionnaire.setVisibility(View.GONE);
                        }
                        // searchPage advances only after a successful page, so a failed request is
                        // retried with the same page number on the next pull.
                        searchData.addAll(searchModule.getData().getList());
                        searchPageTotalCount = searchModule.getData().getPageCount();
                        adapter.notifyDataSetChanged();
                        searchPage++;
                        listView.getRefreshableView().removeFooterView(footer);
                        listView.getRefreshableView().removeFooterView(footerSearch);
                        // Both headers go so that search results start right under the search bar,
                        // and the list is re-anchored under that bar to match.
                        listView.getRefreshableView().removeHeaderView(header);
                        listView.getRefreshableView().removeHeaderView(header2);
                        searchLayout.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        params.addRule(RelativeLayout.BELOW, R.id.searchLayout);
                        listView.setLayoutParams(params);
                        // searchPage is 2 exactly after a first page. The adapter is set again and
                        // the list jumps to its top after layout, so new results are not shown at
                        // the old scroll offset.
                        if (searchPage == 2) {
                            listView.post(() -> {
                                listView.setAdapter(adapter);
                                listView.getRefreshableView().setSelection(0);
                            });
                        }
                        newBack.setVisibility(View.VISIBLE);
                        menuImageButton.setVisibility(View.GONE);
                        ivMesagePrompt.setVisibility(View.GONE);
                    } else {
                        ViewUtils.showMiddleToast(searchModule.getMsg());
                    }
                }

                @Override
                public void failure(NetworkError error) {
                    // The reset is delayed 500ms, probably so that a fast failure does not stop
                    // the refresh indicator before it has appeared; both calls return the wrapper
                    // to its idle state.
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listView.onRefreshComplete();
                            listView.onReset();
                        }
                    }, 500);
                    customWaitDialog.dismiss();
                    super.failure(error);
                }
            });
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so the encode calls above do
            // not reach this handler in practice.
            e.printStackTrace();
        }

    }

    /**
     * Only onTextChanged does work: the clear button shows while the search box has any text.
     */
    class MyTextWatch implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                searchDelete.setVisibility(View.VISIBLE);
            } else {
                searchDelete.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    }

    /**
     * Loads browse page `page` with the current sort `type`. On success it appends rows, stores
     * the response, updates the page total and the questionnaire entry, and reads the first row's
     * is_sns_auth into unableMsg.
     */
    public void getData() {
        // During a pull-to-refresh the list already shows progress, so the blocking dialog is used
        // only for requests not started by a pull.
        if (!listView.isRefreshing()) {
            customWaitDialog.show();
        }

        String url = null;
        if (!TextUtils.isEmpty(FileUtils.getToken())) {
            url = "https://api.consult.example/client2/v2/counseling/search" + "?access-token=" + FileUtils.getToken() + "&page=" + page + "&page_size=" + PAGE_SIZE + "&type=" + type;
        } else {
            url = "https://api.consult.example/client2/v2/site/search" + "?page=" + page + "&page_size=" + PAGE_SIZE + "&type=" + type;
        }
        HttpUtil.httpGet(url, null, new ResHandler<NewSearchModule>() {

            @Override
            public void complete() {
                customWaitDialog.dismiss();
                // Also runs when the request fails, so a finished listing keeps pull-up disabled.
                if (page > pageTotalCount) {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
                listView.onRefreshComplete();
            }

            @Override
            public void failure(NetworkError error) {
                listView.postDelayed(() -> {
                    listView.onRefreshComplete();
                    listView.onReset();
                }, 500);
                super.failure(error);
            }

            @Override
            public void error(String msg, HttpResponse error) {
                listView.postDelayed(() -> {
                    listView.onRefreshComplete();
                    listView.onReset();
                }, 500);
                super.error(msg, error);
            }

            @Override
            public void success(NewSearchModule searchModule) {
                if (searchModule.getCode() == 0) {
                    // Only the first page clears the list, so later pages append to it.
                    if (page == 1) {
                        data.clear();
                    }
                    // Each successful page overwrites the cache that onCreateView reads, so the
                    // cache holds the most recent page only, not the whole list.
                    FileUtils.setShareString("data", new Gson().toJson(searchModule));
                    data.addAll(searchModule.getData().getList());
                    pageTotalCount = searchModule.getData().getPageCount();
                    // 展示问卷测试
                    if (!TextUtils.isEmpty(FileUtils.getToken()) && "UNFINISHED".equals(searchModule.getData().getIsTest()) && "1".equals(FileUtils.getRoleChoose())) {
                        tv_questionnaire.setVisibility(View.VISIBLE);
                    } else {
                        tv_questionnaire.setVisibility(View.GONE);
                    }
                    // Only the first row decides this flag; MyAdapter.getView later rewrites it
                    // for each row it binds.
                    if (data != null && data.size() > 0) {
                        // is_sns_auth字段="1"，则显示不能私聊。否则可以私聊
                        NewConsultationIndexInfo newConsultationIndexInfo = data.get(0);
                        if ("1".equals(newConsultationIndexInfo.getIs_sns_auth())) {
                            unableMsg = true;
                        } else {
                            unableMsg = false;
                        }
                    }
                    adapter.notifyDataSetChanged();
                    page++;
                    customWaitDialog.dismiss();
                    listView.onRefreshComplete();
                    listView.getRefreshableView().removeFooterView(footer);
                    listView.getRefreshableView().removeFooterView(footerSearch);
                    // Example: pageCount 2. After the first success page becomes 2, which is not
                    // past the total; after the second it becomes 3, so pull-up is disabled and
                    // the end footer is added. Both footers were removed just before, so it is
                    // never added twice.
                    if (page > pageTotalCount) {
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        listView.getRefreshableView().addFooterView(footer);
                    }
                } else {
                    ViewUtils.showMiddleToast(searchModule.getMsg());
                }
            }

        });

    }

    @Override
    public void onClick(View v) {
        // Cases without a break fall through on purpose: mainSelect continues into mainSelectShow,
        // and callPhone and callWord share the handling of voiceConsultant and
        // characterConsultant.
        switch (v.getId()) {
            case R.id.tv_questionnaire:
                if (!TextUtils.isEmpty(FileUtils.getToken())) {
                    startActivity(new Intent(getActivity(), QuestionnaireActivity.class));
                }
                break;
            case R.id.introSwitch:
                // The tag is the row's position, set in MyAdapter.getView, and it indexes
                // whichever list the current mode shows. The toggled flag decides whether that
                // row's intro is expanded on the next bind.
                int index = (int) v.getTag();
                if (isSearch) {
                    searchData.get(index).setZhankai(!searchData.get(index).isZhankai());
                } else {
                    data.get(index).setZhankai(!data.get(index).isZhankai());
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.mainSelect:  //排序
                searchLayout.setVisibility(View.VISIBLE);
                // Position 2 scrolls the headers out so the visible search bar takes their place;
                // there is no break, so the popup code below runs next.
                listView.getRefreshableView().setSelection(2);
            // Hides the keyboard first so the popup anchors to the search bar in its final
            // position.
            case R.id.mainSelectShow:
                if (getActivity().getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // Each sort choice dismisses the popup, resets searchPage and searches with the
                // new type. Default order with empty text instead returns to browse through
                // turnBack(false), which keeps the sort bar in view. Default order with text
                // searches again unsorted.
                if (popupWindow == null) {
                    View view = getActivity().getLayoutInflater().inflate(R.layout.popitem_consultationmain, null);
                    radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
                    radioGroup.setOnCheckedChangeListener((radioGroup, checkId) -> {
                        popupWindow.dismiss();
                        switch (checkId) {
                            case R.id.defaultOrder:  //默认排序
                                type = 0;
                                searchPage = 1;
                                if (TextUtils.isEmpty(searchEdit.getText())) {
                                    turnBack(false);
                                } else {
                                    isSearch = true;
                                    search();
                                }
                                break;
                            case R.id.commentMax:  // 评论数
                                isSearch = true;
                                type = 1;
                                searchPage = 1;
                                search();
                                break;
                            case R.id.qingtingMax: // 情听数
                                isSearch = true;
                                type = 2;
                                searchPage = 1;
                                search();
                                break;

                        }
                    });
                    // Width fixed at 165dp and height wrapping its content; it is focusable and
                    // has a background drawable, so a touch outside dismisses it.
                    popupWindow = new PopupWindow(view, ViewUtils.Dp2Px(165), ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupWindow.setFocusable(true);
                    popupWindow.setAnimationStyle(R.style.PopWindowStyle);
                    popupWindow.setBackgroundDrawable(new ColorDrawable());
                    // Every dismissal path, including the mask tap and the sort choice, removes
                    // the mask and calls cancelZhezhao, undoing what the show code below added.
                    popupWindow.setOnDismissListener(() -> {
                        frameLayout.removeView(getView);
                        callback.cancelZhezhao();
                    });
                }


                popupWindow.showAsDropDown(mainSelectShow);
                FrameLayout.LayoutParams layoutParams = null;
                // A search bar height of 0 means the bar has not been laid out yet, so the mask is
                // shortened by 57dp; otherwise it covers the whole frame.
                if (searchLayout.getHeight() == 0) {
                    layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            frameLayout.getHeight() - ViewUtils.Dp2Px(57));
                } else {
                    layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            frameLayout.getHeight());
                }
                // Removing before adding avoids an IllegalStateException from adding a view that
                // already has a parent, and keeps zhezhao and cancelZhezhao balanced when the
                // popup is opened again.
                frameLayout.removeView(getView);
                callback.cancelZhezhao();
                frameLayout.addView(getView, layoutParams);
                callback.zhezhao();
                break;
            case R.id.totop:  //往顶部滑
                listView.getRefreshableView().smoothScrollToPosition(0);
                break;
            case R.id.menuImageButton:  //头像
                callback.menuToggle();
                break;
            case R.id.newBack: // 返回
                searchEdit.setText(null);
                // Checking the default button runs the group's listener, which resets the sort
                // and itself returns to the list, so turnBack runs here only without a sort.
                if (type != 0 && radioGroup != null) {
                    ((RadioButton) radioGroup.findViewById(R.id.defaultOrder)).setChecked(true);
                } else {
                    turnBack(true);
                }
                break;
            case R.id.searchDelete: // 清空文本
                searchEdit.setText(null);
                break;
            case R.id.scanButton:  //扫一扫
                // Scanning requires a login; without a token the host's login dialog is shown
                // instead.
                if (TextUtils.isEmpty(FileUtils.getToken())) {
                    callback.showLoginDialog();
                } else {
                    startActivity(new Intent(getActivity(), QRCodeActivity.class));
                }
                break;
            case R.id.callPhone:  // 语音咨询
            case R.id.voiceConsultant:  //语音
                if (TextUtils.isEmpty(FileUtils.getToken())) {
                    callback.showLoginDialog();
                } else {
                    // The record-audio permission is requested before any call path. Denial shows
                    // a toast, and a grant continues asynchronously in accept.
                    RxPermissions rxPermission = new RxPermissions(ConsultationMainFragment.this);
                    rxPermission.request(Manifest.permission.RECORD_AUDIO).subscribe((new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) {
                            if (aBoolean) {
                                // The token is checked again after the permission result. Only
                                // when it is empty at that moment is the check-order request sent
                                // with the device id instead of a token. Check 1 opens the login
                                // dialog; anything else starts the message service with the
                                // returned token and goes to confideMatch(true).
                                if (TextUtils.isEmpty(FileUtils.getToken())) {
                                    Map<String, Object> value = new HashMap<>();
                                    value.put("tempid", AppUtils.getAndroidId(getActivity()));
                                    HttpUtil.http("https://api.consult.example/client2/v2/site/check-order", value, new ResHandler<OneKeyCheckOrder>() {
                                        @Override
                                        public void success(OneKeyCheckOrder oneKeyCheckOrder) {

                                            if (oneKeyCheckOrder.getCode() == 0) {
                                                // A value of 1 sends the user to login; any other
                                                // value proceeds with the returned token.
                                                if (oneKeyCheckOrder.getData().getCheck() == 1) {
                                                    callback.showLoginDialog();
                                                } else {
                                                    // 使用临时令牌启动消息服务
                                                    Intent intent = new Intent(getActivity(), MessageService.class);
                                                    intent.putExtra("fakeToken", oneKeyCheckOrder.getData().getToken());
                                                    getActivity().startService(intent);
                                                    confideMatch(true);
                                                }
                                            } else {
                                                ViewUtils.showMiddleToast(oneKeyCheckOrder.getMsg());
                                            }
                                        }
                                    });
                                } else {
                                    callConsult(null);
                                }
                            } else {
                                ViewUtils.showMiddleToast(getString(R.string.record_toast));
                            }
                        }
                    }));
                }
                break;
            case R.id.callWord:
            case R.id.characterConsultant:
                // unableMsg was last written by whichever row or page was processed most recently,
                // so this guard reflects that value.
                if (unableMsg) {
                    ViewUtils.showMiddleToast("该账户不支持此操作");
                    return;
                }
                if (TextUtils.isEmpty(FileUtils.getToken())) {
                    callback.showLoginDialog();
                } else {
                    Intent intent = new Intent(getActivity(), RandomMatchActivity.class);
                    intent.putExtra("type", 1);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Leaves search mode: clears footers, resets sort, both page counters and the text, re-anchors
     * the list under the top bar, restores the headers and reloads page 1. `turnBack` is true from
     * the back button and false from the default-order choice.
     */
    private void turnBack(boolean turnBack) {
        listView.getRefreshableView().removeFooterView(footer);
        listView.getRefreshableView().removeFooterView(footerSearch);
        isSearch = false;
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        type = 0;
        page = 1;
        searchPage = 1;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, R.id.maintop);
        listView.setLayoutParams(params);
        searchEdit.setText(null);

        // A count below 3 means the top header, and possibly header2, was removed. header2 is
        // removed again before re-adding so that header is always above header2.
        if (listView.getRefreshableView().getHeaderViewsCount() < 3) {
            listView.getRefreshableView().removeHeaderView(header2);
            listView.getRefreshableView().addHeaderView(header);
            listView.getRefreshableView().addHeaderView(header2);
        }
        // After a sort reset, position 2 keeps the search and sort bar in view; the back button
        // instead shows position 1, the start of header2.
        if (radioGroup != null && !turnBack) {
            listView.getRefreshableView().setSelection(2);
        } else {
            listView.getRefreshableView().setSelection(1);
        }
        // page was reset to 1 above, so this replaces the list with a fresh first page.
        getData();

        newBack.setVisibility(View.INVISIBLE);
        menuImageButton.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(FileUtils.getToken()) && "1".equals(FileUtils.getUnRead())) {
            ivMesagePrompt.setVisibility(View.VISIBLE);
        } else {
            ivMesagePrompt.setVisibility(View.GONE);
        }
    }

    /**
     * 设置弹出菜单头像图像
     */
    public void setMenuHeadImage() {
        if (menuImageButton != null) {
            ImageLoaderUtil.getInstance().loadCircleImage(FileUtils.getHeadUrl(), menuImageButton, R.mipmap.head_portrait);
        }
    }

    /**
     * Shows searchData in search mode and data otherwise; getItem and getItemId are unused, so
     * only positions identify rows.
     */
    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (isSearch) {
                return searchData.size();
            } else {
                return data.size();
            }
        }

        @Override
        public Object getItem(int position) {
            // Row data is always read from the lists by position inside getView.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder = null;

            // Rows are recycled through an ItemHolder stored as the view's tag, so every field set
            // below must be set again on each bind or it would show the previous row's value.
            if (convertView == null) {
                holder = new ItemHolder();
                convertView = View.inflate(getActivity(), R.layout.listitem_new_consultation, null);
                holder.flowLayout = (XCFlowOnlyTwoLinesLayout) convertView.findViewById(R.id.flowlayout);
                holder.consultantHeaderImage = (ImageView) convertView.findViewById(R.id.consultantHeaderImage);
                holder.consultantName = (TextView) convertView.findViewById(R.id.consultantName);
                holder.tv_sex = (TextView) convertView.findViewById(R.id.tv_sex);
                holder.onlineImage = (ImageView) convertView.findViewById(R.id.onlineImage);
                holder.consultantPrice = (TextView) convertView.findViewById(R.id.consultantPrice);
                holder.fen = (TextView) convertView.findViewById(R.id.fen);
                holder.consultantTime = (TextView) convertView.findViewById(R.id.consultantTime);
                holder.profile = (TextView) convertView.findViewById(R.id.profile);
                holder.status = (TextView) convertView.findViewById(R.id.status);
                holder.introSwitch = (ImageView) convertView.findViewById(R.id.introSwitch);
                holder.callImage = (ImageView) convertView.findViewById(R.id.callImage);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            // Recorded for getViewPostion. With recycling, this is the view most recently bound
            // for position 0.
            if (position == 0) {
                childAt = convertView;
            }

            holder.profile.setText("");

            NewConsultationIndexInfo info = null;
            if (isSearch) {
                info = searchData.get(position);
            } else {
                info = data.get(position);
            }
            List<String> advantage = info.getAdvantage();

            // Tags are rebuilt on every bind; without this a recycled row would gain the previous
            // row's tags as well.
            holder.flowLayout.removeAllViewsInLayout();
            if (info.getSex() == 1) {
                holder.tv_sex.setBackgroundResource(R.mipmap.man_bluebg);
                holder.tv_sex.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.mipmap.icon_man, null), null, null, null);
            } else {
                holder.tv_sex.setBackgroundResource(R.mipmap.woman_redbg);
                holder.tv_sex.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.mipmap.icon_woman, null), null, null, null);
            }
            // Sex value 1 gets the man badge and any other value the woman badge. The two spaces
            // leave room for the left drawable.
            holder.tv_sex.setText("  " + info.getBirthday());

            if (advantage.size() == 0) {
                holder.flowLayout.setVisibility(View.GONE);
            } else {
                holder.flowLayout.setVisibility(View.VISIBLE);
                for (int i = 0; i < advantage.size(); i++) {
                    TextView tv = new TextView(getActivity());
                    tv.setTextSize(12);
                    tv.setText(advantage.get(i));
                    tv.setTextColor(0xff999999);
                    tv.setBackgroundResource(R.drawable.tag_background_consultation);
                    holder.flowLayout.addView(tv, params);
                }
            }


            ImageLoaderUtil.getInstance().loadCircleImage(info.getAvatar(), holder.consultantHeaderImage, R.mipmap.common_default_avatar);
            int onlineStatus = info.getOnline_status();//0 离线 1在线 2 忙碌
            if (onlineStatus == 0) {
                holder.status.setText("[离线]");
            }
            if (onlineStatus == 1) {
                holder.status.setText("[在线]");
            }
            if (onlineStatus == 2) {
                holder.status.setText("[忙碌]");
            }
            // An is_call value of "1" gets the selected phone icon.
            if ("1".equals(info.getIs_call())) {
                holder.callImage.setImageResource(R.mipmap.talk_icon_phone_selected);
            } else {
                holder.callImage.setImageResource(R.mipmap.talk_icon_phone);
            }
            NewConsultationIndexInfo newConsultationIndexInfo = info;
            holder.consultantHeaderImage.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), ConsultantDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("info", newConsultationIndexInfo);
                intent.putExtras(bundle);
                startActivity(intent);
            });

            // 获取异常的账户
            if ("1".equals(newConsultationIndexInfo.getIs_sns_auth())) {
                // Overwrites the fragment-wide flag on every bind, so its value depends on which
                // row ListView bound last.
                unableMsg = true;
            } else {
                unableMsg = false;
            }

            // NoDoubleClickListener filters out rapid repeat taps. A granted permission calls
            // callConsult with this row's info, which can lead to a direct call to that
            // consultant.
            holder.callImage.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    if (TextUtils.isEmpty(FileUtils.getToken())) {
                        callback.showLoginDialog();
                    } else {
                        RxPermissions rxPermission = new RxPermissions(getActivity());
                        rxPermission.request(Manifest.permission.RECORD_AUDIO).subscribe((new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) {
                                if (aBoolean) {
                                    callConsult(newConsultationIndexInfo);
                                } else {
                                    ViewUtils.showMiddleToast(getString(R.string.record_toast));
                                }
                            }
                        }));
                    }
                }
            });

            holder.consultantName.setText(info.getUsername());
            // 如果价格过低，就可以屏蔽掉
            String price = info.getPrice();
            // A non-empty price must parse as a number or parseFloat throws. Prices under 0.001,
            // such as "0.00", hide the price and its unit; an empty price keeps both visible with
            // empty text.
            if (!TextUtils.isEmpty(price)) {
                float priceFloat = Float.parseFloat(price);
                if (priceFloat < 0.001) {
                    holder.consultantPrice.setVisibility(View.GONE);
                    holder.fen.setVisibility(View.GONE);
                } else {
                    holder.consultantPrice.setVisibility(View.VISIBLE);
                    holder.fen.setVisibility(View.VISIBLE);
                    holder.consultantPrice.setText(price);
                }
            } else {
                holder.consultantPrice.setVisibility(View.VISIBLE);
                holder.fen.setVisibility(View.VISIBLE);
                holder.consultantPrice.setText(price);
            }
            // Integer division turns seconds into whole minutes, for example 150 becomes 2.
            holder.consultantTime.setText(String.valueOf(info.getRecordtime() / 60));
            holder.profile.setText(String.format("简介:   %s", info.getIntro()));

            // Rows without an intro hide both the text and its toggle. Otherwise the stored
            // expansion flag picks the toggle icon and whether the text shows.
            if (TextUtils.isEmpty(info.getIntro())) {
                holder.profile.setVisibility(View.GONE);
                holder.introSwitch.setVisibility(View.GONE);
            } else {
                if (info.isZhankai()) {
                    holder.introSwitch.setImageResource(R.mipmap.introduction_close);
                    holder.profile.setVisibility(View.VISIBLE);
                } else {
                    holder.introSwitch.setImageResource(R.mipmap.introduction_open);
                    holder.profile.setVisibility(View.GONE);
                }
            }
            // Read back as the index in onClick's introSwitch case.
            holder.introSwitch.setTag(position);
            holder.introSwitch.setOnClickListener(ConsultationMainFragment.this);
            return convertView;
        }

        class ItemHolder {
            XCFlowOnlyTwoLinesLayout flowLayout;
            ImageView consultantHeaderImage;
            ImageView onlineImage;
            ImageView callImage;
            TextView consultantName;
            TextView tv_sex;
            TextView consultantPrice;
            TextView consultantTime;
            TextView profile;
            TextView fen;
            TextView status;
            ImageView introSwitch;
        }

    }

    /**
     * Asks the server whether an order is still pending. A pending order opens a payment screen;
     * otherwise a direct call starts for the given consultant, or a random match begins through
     * confideMatch(false) when the argument is null.
     */
    private void callConsult(NewConsultationIndexInfo newConsultationIndexInfo) {
        customWaitDialog.show();
        HttpUtil.httpGet("https://api.consult.example/client2/v1/counseling/check-order" + "?type=0&access-token=" + FileUtils.getToken(), null,
                new ResHandler<CheckOrderModule>() {

                    @Override
                    public void complete() {
                        customWaitDialog.dismiss();
                    }

                    @Override
                    public void success(CheckOrderModule checkOrderModule) {
                        if (checkOrderModule.getCode() == 0) {
                            // Check "1" means an order exists. Its duration in seconds becomes a
                            // date read in GMT, so the calendar fields give elapsed hours, minutes
                            // and seconds. Example: 3725 gives 1, 2 and 5.
                            if ("1".equals(checkOrderModule.getData().getCheck())) {
                                Calendar calendar = Calendar.getInstance();
                                TimeZone zone = TimeZone.getTimeZone("GMT");
                                calendar.setTimeZone(zone);
                                Date date = new Date(Long.parseLong(checkOrderModule.getData().getDuration()) * 1000);
                                calendar.setTime(date);

                                // Channel type "1" goes to RandomPayActivity with a split
                                // duration; any other value goes to CallingPayActivity with the
                                // server's formatted duration.
                                if ("1".equals(checkOrderModule.getData().getChannel_type())) {
                                    Intent intent = new Intent(getActivity(), RandomPayActivity.class);
                                    intent.putExtra("money", checkOrderModule.getData().getTotal());
                                    intent.putExtra("headerImage", checkOrderModule.getData().getAvatar());
                                    intent.putExtra("consultantname", checkOrderModule.getData().getCounselor_name());
                                    intent.putExtra("orderId", checkOrderModule.getData().getOrder_sn());
                                    intent.putExtra("is_comment", checkOrderModule.getData().getIs_comment());//是否已评价
                                    intent.putExtra("hour", calendar.get(Calendar.HOUR));
                                    intent.putExtra("minute", calendar.get(Calendar.MINUTE));
                                    intent.putExtra("second", calendar.get(Calendar.SECOND));
                                    intent.putExtra("userMoney", checkOrderModule.getData().getUser_money());
                                    intent.putExtra("amountPaid", checkOrderModule.getData().getAmount_paid());
                                    intent.putExtra("total", checkOrderModule.getData().getTotal());
                                    intent.putExtra("suggested_price", checkOrderModule.getData().getSuggested_price());
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(getActivity(), CallingPayActivity.class);
                                    intent.putExtra("money", checkOrderModule.getData().getTotal());
                                    intent.putExtra("headerImage", checkOrderModule.getData().getAvatar());
                                    intent.putExtra("consultantname", checkOrderModule.getData().getCounselor_name());
                                    intent.putExtra("orderId", checkOrderModule.getData().getOrder_sn());
                                    intent.putExtra("is_comment", checkOrderModule.getData().getIs_comment());
                                    intent.putExtra("time", checkOrderModule.getData().getFormat_duration());
                                    intent.putExtra("price", checkOrderModule.getData().getPrice());
                                    intent.putExtra("amountPaid", checkOrderModule.getData().getAmount_paid());
                                    intent.putExtra("userMoney", checkOrderModule.getData().getUser_money());
                                    startActivity(intent);
                                }

                            } else {
                                // 0可发起拨打
                                if (newConsultationIndexInfo != null) {
                                    // Call details go into the application-wide map rather than
                                    // the intent, which carries only the counselor id.
                                    Map<String, Object> params = PlayApplication.getMyApplication().getMap();
                                    // Off Wi-Fi, a 2G network class blocks the call with a toast;
                                    // other mobile networks proceed with G34G set to true.
                                    if (!AppUtils.isWifiOn()) {
                                        if (NetWorkUtil.NETWORK_CLASS_2_G == NetWorkUtil.getNetworkClass()) {
                                            // 非WIFI且网络较差时不进行通话
                                            ViewUtils.showMiddleToast("您的网络环境不稳定，无法连接通话");
                                            return;
                                        }
                                        params.put("G34G", true);
                                    } else {
                                        params.put("G34G", false);
                                    }

                                    params.put("consultantname", newConsultationIndexInfo.getUsername());
                                    params.put("headerImage", newConsultationIndexInfo.getAvatar());
                                    params.put("flag", "fix");

                                    params.put("price", newConsultationIndexInfo.getPrice());

                                    Intent intent = new Intent(getActivity(), CallingActivity.class);
                                    intent.putExtra("counselorId", newConsultationIndexInfo.getCounselor_id());
                                    startActivity(intent);
                                } else {
                                    // With no specific consultant, the flow moves on to a random
                                    // match without one-key mode.
                                    confideMatch(false);
                                }
                            }
                        } else {
                            ViewUtils.showMiddleToast(checkOrderModule.getMsg());
                        }
                    }

                });
    }

    /**
     * 进行信任测试
     */
    final void confideMatch(boolean onekeyCall) {
        // Once the stored flag is "1" the server is not asked again and the match starts at once;
        // the flag is set below when the server returns 0.
        if ("1".equals(FileUtils.getShareString("quested"))) {
            radar(onekeyCall);
            return;
        }
        customWaitDialog.show();
        HttpUtil.httpGet("https://api.consult.example/client2/v1/counseling/check-focus" + "?access-token=" + FileUtils.getToken(),
                null, new ResHandler<DataCommonMoudle>() {

                    @Override
                    public void complete() {
                        customWaitDialog.dismiss();
                    }

                    @Override
                    public void success(DataCommonMoudle basicResult) {
                        if (basicResult.getCode() == 0) {
                            // Data 0 marks the check as passed; any other value first sends the
                            // user to the test screen with the same one-key flag.
                            if (basicResult.getData() == 0) {
                                FileUtils.setShareString("quested", "1");
                                radar(onekeyCall);
                            } else {
                                Intent intent = new Intent(getActivity(), ConfideTestActivity.class);
                                // NO_HISTORY keeps the test screen off the back stack once it is
                                // left.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.putExtra("onekeyCall", onekeyCall);

                                startActivity(intent);
                            }
                        } else {
                            ViewUtils.showMiddleToast(basicResult.getMsg());
                        }
                    }

                });
    }


    /**
     * 进行匹配雷达
     */
    private void radar(boolean onekeyCall) {
        // Applies the same network rule as callConsult: 2G without Wi-Fi cancels with a toast.
        // G34G is added only off Wi-Fi, so on Wi-Fi the extra is absent.
        Intent intent = new Intent(getActivity(), RandomMatchActivity.class);
        if (!AppUtils.isWifiOn()) {
            if (NetWorkUtil.NETWORK_CLASS_2_G == NetWorkUtil.getNetworkClass()) {
                // 非WIFI且网络较差时不进行通话
                ViewUtils.showMiddleToast("您的网络环境不稳定，无法连接通话");
                return;
            }
            intent.putExtra("G34G", true);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra("onekeyCall", onekeyCall);
        startActivity(intent);
    }

    /**
     * Maps a negative swipe distance to the top area's layout in three ranges, using h =
     * ll_content_height and t = top_relativewlayout_height. Example with h = 900 and t = 180: -600
     * is in the first phase, -990 in the second, and -1080 or beyond is the final state.
     */
    private void moveAnimation(int displacement) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ll_content.getLayoutParams();
        // Below h + t in size, the area is still moving.
        if (Math.abs(displacement) < ll_content_height + top_relativewlayout_height) { // 都没有完全划出屏幕
            if (Math.abs(displacement) > ll_content_height) { // top_relativewlayout 已经划出屏幕
                // 完全划出屏幕是上边距正好高度，在内部过程，动画先添加上边距，后平移。开始过程相反
                float alpha = (float) (Math.abs(displacement) - ll_content_height) / top_relativewlayout_height;
                LinearLayout.LayoutParams rellayoutParams = (LinearLayout.LayoutParams) top_relativewlayout.getLayoutParams();
                rellayoutParams.setMargins(0, (int) ((1 - alpha) * top_relativewlayout_height), 0, 0);
                top_relativewlayout.setLayoutParams(rellayoutParams);
                split_white_line.setVisibility(View.VISIBLE);
                split_white_line.getLayoutParams().height = (int) (ViewUtils.Dp2Px(10) * alpha);

                int bottomMargin = ((LinearLayout.LayoutParams) ll_content.getLayoutParams()).bottomMargin;
                if (bottomMargin != -ll_content_height) {
                    layoutParams.setMargins(0, 0, 0, -ll_content_height);
                    ll_content.setLayoutParams(layoutParams);
                }
            } else { // 只有ll_content已经划出屏幕
                // First phase: a negative bottom margin lifts ll_content by the swipe distance.
                layoutParams.setMargins(0, 0, 0, displacement);
                split_white_line.setVisibility(View.GONE);
                float alpha = (float) Math.abs(displacement) / ll_content_height;
                // ll_content stays opaque for the first quarter of h, then fades to 0 at three
                // quarters. Example with h = 900 and -600: 1 - (600 - 225) / 450 ≈ 0.17.
                if (Math.abs(displacement) > ll_content_height / 4f) {
                    ll_content.setAlpha(1 - (Math.abs(displacement) - ll_content_height / 4f) / (ll_content_height / 2f));
                } else {
                    ll_content.setAlpha(1);
                }

                // Past a third of h, the call icons fade and scale in together by 2 * alpha - 1.
                // Example: -600 gives alpha 0.67 and a factor of 0.33, with the phone scaled from
                // its left edge and the word from its right.
                if (Math.abs(displacement) > ll_content_height / (float) 3) {
                    callWord.setVisibility(View.VISIBLE);
                    callPhone.setVisibility(View.VISIBLE);
                    callWord.setAlpha(2 * alpha - 1);
                    callPhone.setAlpha(2 * alpha - 1);
                    Matrix imageMatrix = callPhone.getImageMatrix();
                    imageMatrix.setScale(2 * alpha - 1, 2 * alpha - 1, 0, 0);
                    callPhone.setImageMatrix(imageMatrix);
                    imageMatrix = callWord.getImageMatrix();
                    imageMatrix.setScale(2 * alpha - 1, 2 * alpha - 1, callWord.getWidth(), 0);
                    callWord.setImageMatrix(imageMatrix);
                }
                ll_content.setLayoutParams(layoutParams);
            }
        } else { // 顶部向上平移了一整屏
            // Final state: content collapsed, icons at full size and opacity, and the white line
            // restored.
            LinearLayout.LayoutParams relllayoutParams = (LinearLayout.LayoutParams) ll_content.getLayoutParams();
            relllayoutParams.setMargins(0, 0, 0, -ll_content_height);
            ll_content.setLayoutParams(relllayoutParams);
            callWord.setAlpha(1);
            callPhone.setAlpha(1);
            Matrix imageMatrix = callPhone.getImageMatrix();
            imageMatrix.setScale(1, 1);
            callPhone.setImageMatrix(imageMatrix);
            imageMatrix = callWord.getImageMatrix();
            imageMatrix.setScale(1, 1);
            callWord.setImageMatrix(imageMatrix);
            // Removes the swipe handling so the collapsed area stays put until cloudAccount
            // installs the listener again.
            frameLayout.setOnTouchListener(null);
            split_white_line.setVisibility(View.VISIBLE);
            split_white_line.getLayoutParams().height = ViewUtils.Dp2Px(10);
            // Stops the automatic slide at its end; nulling the field lets the next long swipe
            // create a fresh timer.
            if (animationTimer != null) {
                animationTimer.cancel();
                animationTimer = null;
            }
        }

    }

    /**
     * Compares raw screen coordinates with the view's window position, edges included. The swipe
     * listener uses it to turn a still touch into a click on the right button.
     */
    private boolean inRangeOfView(View view, MotionEvent ev) {
        int location[] = new int[2];
        view.getLocationInWindow(location); //获取在当前窗口内的绝对坐标
        // Outside on any side means no hit.
        if (ev.getRawX() < location[0]
                || ev.getRawX() > location[0] + view.getWidth()
                || ev.getRawY() < location[1]
                || ev.getRawY() > location[1] + view.getHeight()) {
            return false;
        }
        return true;
    }

    /**
     * Timer ticks run on a background thread; this handler brings each step onto the thread that
     * created it, where view changes are allowed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each tick moves the area 4px further up. Example: from -400 it takes 170 ticks to
            // reach -1080, where moveAnimation cancels the timer.
            displacement = displacement - 4;
            moveAnimation(displacement);
        }
    };

    private float mPosX, mPosY;

    /**
     * When logged in with source "1", shows the full-height top area and installs the swipe
     * listener that slides it away. Otherwise it hides the area and restores the icons, the white
     * line and the bar margin to their final, fully visible layout.
     */
    private void cloudAccount() {
        // Both conditions are read again on every call, so a refresh or resume after login or
        // logout switches between the two layouts.
        if (!TextUtils.isEmpty(FileUtils.getToken()) && "1".equals(FileUtils.getShareString("source"))) {
            ll_content.setVisibility(View.VISIBLE);
            // Posted so that frameLayout has been measured; the heights computed inside depend on
            // its real size.
            ll_content.post(() -> {
                LinearLayout.LayoutParams relLayout = (LinearLayout.LayoutParams) top_relativewlayout.getLayoutParams();
                relLayout.setMargins(0, top_relativewlayout_height, 0, 0);
                top_relativewlayout.setLayoutParams(relLayout);
                if ("1".equals(FileUtils.getRoleChoose())) {
                    // The height left for ll_content is the frame height minus a fixed dp
                    // allowance and minus the bar height; the allowance is 134dp plus 48dp for
                    // role "1" and 86dp plus 48dp otherwise. Example: a 2000px frame at density 3
                    // with role "1" gives 2000 - 546 - 180 = 1274.
                    ll_content_height = frameLayout.getHeight() - ViewUtils.Dp2Px(48 + 134) - top_relativewlayout_height;
                } else {
                    ll_content_height = frameLayout.getHeight() - ViewUtils.Dp2Px(48 + 86) - top_relativewlayout_height;
                }
                // Example: 1274 gives 424, so a release more than 424px above the press starts the
                // automatic slide-out.
                criticalDistance = ll_content_height / 3;
                LinearLayout.LayoutParams recLayout = (LinearLayout.LayoutParams) ll_content.getLayoutParams();
                recLayout.height = ll_content_height;
                recLayout.setMargins(0, 0, 0, 0);
                ll_content.setLayoutParams(recLayout);
                ll_content.setAlpha(1);
                split_white_line.setVisibility(View.GONE);
                callWord.setVisibility(View.GONE);
                callPhone.setVisibility(View.GONE);
                frameLayout.performClick();
            });
            // This listener returns true for every event, so it consumes the frame's touches; that
            // is why a tap is mapped back to the two buttons by hand.
            frameLayout.setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 获取为按下
                        mPosY = event.getY();
                        mPosX = event.getX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        //向上划才执行活动，用displacement记录划过的距离
                        displacement = (int) (event.getY() - mPosY);
                        // 向下划时恢复原位
                        if (displacement < 0) {
                            // A downward drag resets the layout to the start.
                            moveAnimation(displacement);
                        } else {
                            moveAnimation(0);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A release at exactly the press point counts as a tap on whichever of the
                        // two buttons contains it.
                        if (mPosY == event.getY() && mPosX == event.getX()) {
                            // 没有移动时按点击处理
                            if (inRangeOfView(characterConsultant, event)) {
                                characterConsultant.performClick();
                            }
                            if (inRangeOfView(voiceConsultant, event)) {
                                voiceConsultant.performClick();
                            }
                        } else {
                            // Past the threshold, the timer ticks every 3ms until moveAnimation
                            // reaches the end and cancels it.
                            if (displacement < -criticalDistance) {  //超过一个阈值 就执行动画
                                if (animationTimer == null) {
                                    animationTimer = new Timer();
                                }
                                // schedule throws IllegalStateException on a cancelled Timer; the
                                // field is nulled whenever it is cancelled, so this call always
                                // gets a live one.
                                animationTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        handler.sendEmptyMessage(0);
                                    }
                                }, 0, 3);
                            } else {
                                // A short swipe springs back to the start.
                                moveAnimation(0);
                            }
                        }
                        break;
                }
                return true;
            });
        } else {
            // Removes the swipe handling and puts every element in the state moveAnimation's final
            // branch would leave it in, with the bar's top margin set to 0.
            ll_content.setVisibility(View.GONE);
            frameLayout.setOnTouchListener(null);
            split_white_line.setVisibility(View.VISIBLE);

            callWord.setVisibility(View.VISIBLE);
            callPhone.setVisibility(View.VISIBLE);
            callWord.setAlpha(1);
            callPhone.setAlpha(1);
            Matrix imageMatrix = callPhone.getImageMatrix();
            imageMatrix.setScale(1, 1);
            callPhone.setImageMatrix(imageMatrix);
            imageMatrix = callWord.getImageMatrix();
            imageMatrix.setScale(1, 1);
            callWord.setImageMatrix(imageMatrix);

            split_white_line.getLayoutParams().height = ViewUtils.Dp2Px(10);
            LinearLayout.LayoutParams relLayout = (LinearLayout.LayoutParams) top_relativewlayout.getLayoutParams();

            relLayout.setMargins(0, 0, 0, 0);
            top_relativewlayout.setLayoutParams(relLayout);
        }
    }
}
