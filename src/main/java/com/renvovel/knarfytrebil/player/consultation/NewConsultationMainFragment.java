/*
 * Shows a pull-to-refresh list of consultants, paged from a remote search, and lets the user start
 * a text match, a voice match or a direct call to an online consultant. The lists data and
 * searchData hold the rows, and isSearch picks which one the adapter, the refresh listener and the
 * intro toggle use. A call first looks for an unpaid order, then fetches VoIP credentials, writes
 * a SIP account and dials when the SHOULD_CALL broadcast arrives. For logged-in users whose source
 * is "1", a header panel can be dragged upward to reveal the call buttons; a timer finishes the
 * slide.
 */
package com.renvovel.knarfytrebil.player.consultation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.core.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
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

import com.csipsimple.api.ISipService;
import com.csipsimple.api.SipProfile;
import com.csipsimple.api.SipUri;
import com.csipsimple.db.DBProvider;
import com.csipsimple.service.SipService;
import com.csipsimple.utils.Log;
import com.google.gson.Gson;
import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.consultation.qrcodescan.QRCodeActivity;
import com.renvovel.knarfytrebil.player.websocket.DBManager;
import com.renvovel.knarfytrebil.player.dialog.CommonDialog;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.consultation.matchanimation.ConfideTestActivity;
import com.renvovel.knarfytrebil.player.consultation.matchanimation.RandomMatchActivity;
import com.renvovel.knarfytrebil.player.module.CheckOrderModule;
import com.renvovel.knarfytrebil.player.module.DataCommonMoudle;
import com.renvovel.knarfytrebil.player.module.GetVOIPModule;
import com.renvovel.knarfytrebil.player.module.NewConsultationIndexInfo;
import com.renvovel.knarfytrebil.player.module.NewSearchModule;
import com.renvovel.knarfytrebil.player.module.OneKeyCheckOrder;
import com.renvovel.knarfytrebil.player.third3.httpzoid.HttpResponse;
import com.renvovel.knarfytrebil.player.third3.httpzoid.NetworkError;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshBase;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshListView;
import com.renvovel.knarfytrebil.player.util.AppUtils;
import com.renvovel.knarfytrebil.player.util.CheckAudioPermission;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.NetWorkUtil;
import com.renvovel.knarfytrebil.player.util.NoPermissionDealUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.view.XCFlowOnlyTwoLinesLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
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
 * The host activity must implement ConsultationShowLogin, because onAttach casts to it. Login
 * prompts, the menu toggle, the dim overlay and the menu avatar URL all come through that
 * callback.
 */
public class NewConsultationMainFragment extends Fragment implements View.OnClickListener {
	private ImageButton menuImageButton;
	public PullToRefreshListView listView;
	private MyAdapter adapter;
	private FrameLayout frameLayout;
	private View header, header2,footer,footerSearch;
	private RadioGroup radioGroup;
	private View mainSelectShow, getView;
	private CustomWaitDialog customWaitDialog;
	private ImageView callWord, callPhone, totop, searchDelete, newBack, ivMesagePrompt,faceImage, textImage;
	private EditText searchEdit;
	private LinearLayout searchLayout;
	/**
	 * isSearch selects searchData over data in the adapter, the refresh listener and the intro
	 * toggle. Only turnBack sets it back to false.
	 */
	boolean isSearch;
	private LinearLayout.LayoutParams params;
	private PopupWindow popupWindow;
	private View ll_content, split_white_line, top_relativewlayout, childAt;
	private RelativeLayout faceWrapper;
	private float mPosX,mPosY;
	/**
	 * Sort code sent with every list request: 0 for defaultOrder, 1 for commentMax, 2 for
	 * qingtingMax, 3 for onlyOnline, 4 for priceMax and 5 for priceLow, as set by the popup radio
	 * buttons in onClick.
	 */
	private int type;
	private View voiceConsultant;
	private View characterConsultant;
	private DBManager dBManager;
	private ISipService service;
	private String token;
	/**
	 * Rewritten on each row bind from that row's is_sns_auth, so it holds the value of the row
	 * bound last. While it is true, the text-match buttons only show a toast.
	 */
	private boolean unableMsg = false;
	/**
	 * The next 1-based page to request for each list. Each successful response increments it, and
	 * a pull-down, a new search or turnBack resets it to 1.
	 */
	private int page = 1,searchPage = 1;
	private final int PAGE_SIZE = 10;
	private List<NewConsultationIndexInfo> data = new ArrayList<NewConsultationIndexInfo>();
	private List<NewConsultationIndexInfo> searchData = new ArrayList<NewConsultationIndexInfo>();
	private DisplayImageOptions options = null;
	/**
	 * Page counts from the last response. Pull-up stops once the counter passes them: with a
	 * pageCount of 3, the counter is 4 after the third success and 4 > 3.
	 */
	private int pageTotalCount = 1,searchPageTotalCount = 1;
	/**
	 * Set by addAccount and cleared by the first SHOULD_CALL broadcast after it, so each
	 * registration places at most one call.
	 */
	private boolean callFlag = false;
	/**
	 * Filled by getVoipnumber: voipnumber becomes the SIP username, counselor is the number
	 * dialled, voip_add is the registrar host and voip_pass is the account password.
	 */
	private String voipnumber = null,counselor = null,voip_add,voip_pass;
	private DisplayImageOptions menuOptions = null;
	private LinearLayout mainSelect = null;
	private String url;
	/**
	 * criticalDistance starts at 100dp, but cloudAccount replaces it with a third of the measured
	 * panel height. top_relativewlayout_height is the 60dp band that the panel's top row slides
	 * through at the end of the drag.
	 */
	private int criticalDistance = ViewUtils.Dp2Px(100),top_relativewlayout_height = ViewUtils.Dp2Px(60);
	private ConsultationShowLogin callback = null;
	private Timer animationTimer;
	/**
	 * Each message moves the panel another 4 px upward. The timer posts one every 3 ms until
	 * moveAnimation passes the end and cancels it. Example: with a 1050 px panel and a 180 px
	 * band, a release at -400 takes 208 messages to reach -1232.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			displacement = displacement-4;
			moveAnimation(displacement);
		}
	};
	/**
	 * ll_content_height is measured in cloudAccount. The touch listener writes displacement as the
	 * raw finger offset and the handler keeps decreasing it; negative values mean the panel is
	 * dragged upward.
	 */
	private int ll_content_height,displacement;
	/**
	 * A fixed sample row appended after any cached rows, so the list has a row before the first
	 * load. A page-1 load clears it along with everything else.
	 */
	private NewConsultationIndexInfo guideCacheData;
	/**
	 * Parallel resource-id tables filled by initArray: index 0 holds the people pair and indices 1
	 * to 25 the numbered pairs.
	 */
	private int[] images;
	private int[] texts;
	/**
	 * Image indices that the header animation skips when roleChoose is "2".
	 */
	private ArrayList<Integer> parentsTextIndex;
	private CommonDialog commonDialog;
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		// Binding is asynchronous: service is only set once connection.onServiceConnected runs.
		// The intent names this fragment as outgoing_activity.
		dBManager = new DBManager(getActivity());
		Intent intent1 = new Intent("com.csipsimple.service.SipService");
		intent1.setPackage(getActivity().getPackageName());
		intent1.putExtra(
				"outgoing_activity",
				new ComponentName(getActivity(), NewConsultationMainFragment.class));
		getActivity().bindService(intent1, connection, Context.BIND_AUTO_CREATE);
		super.onCreate(savedInstanceState);
		// The same receiver is unregistered in onDestroy, so registration and removal stay paired
		// across the fragment's life.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.renvovel.consult.MESSAGE_REFRESH");
		intentFilter.addAction("com.csipsimple.service.SHOULD_CALL");
		getActivity().registerReceiver(regStateReceiver, intentFilter);
		// Avatar options for the menu button: the placeholder covers loading, failure and empty
		// URLs, and the image is decoded as RGB_565 and drawn round.
		menuOptions =new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.head_portrait)
				.showImageOnFail (R.mipmap.head_portrait).showImageForEmptyUri(R.mipmap.head_portrait).bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory(true).cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(360)).build();
		parentsTextIndex = new ArrayList<Integer>() {{
			add(3);
			add(4);
			add(5);
			add(6);
			add(10);
			add(11);
			add(14);
			add(15);
			add(22);
		}};
	}

	@Override
	public void onResume() {
		// Rebuilds the list's layout on every resume. The list sits below searchLayout while a
		// search is shown (newBack visible) and below the top bar otherwise. The 48dp bottom
		// margin applies unless roleChoose is "2".
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		if(newBack.getVisibility() == View.VISIBLE) {
			lp.addRule(RelativeLayout.BELOW,R.id.searchLayout);
		}else {
			lp.addRule(RelativeLayout.BELOW,R.id.maintop);
		}
		if("2".equals(FileUtils.getShareString("roleChoose"))) {
			lp.bottomMargin = 0;
		}else {
			lp.bottomMargin = ViewUtils.Dp2Px(48);
		}
		listView.setLayoutParams(lp);
		setMessagePrompt();
		// A stored token that differs from the last one seen, including the first non-empty one,
		// resets to the default listing through newBack and reconfigures the drag panel. The token
		// field starts null, so this is how a logged-in user's first load happens.
		if(token != null) {
			if(!token.equals(FileUtils.getShareString("token"))) {
				token = FileUtils.getShareString("token");
				newBack.performClick();
				cloudAccount();
			}
		}else {
			if(!TextUtils.isEmpty(FileUtils.getShareString("token"))) {
				token = FileUtils.getShareString("token");
				newBack.performClick();
				cloudAccount();
			}
		}
		super.onResume();
	}

    /**
     * The unread dot shows only while the menu button is visible, a token exists and unread is
     * "1".
     */
    public void setMessagePrompt(){
        if(menuImageButton != null) {
            if(menuImageButton.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(FileUtils.getShareString("token")) && "1".equals(FileUtils.getShareString("unread"))){
                ivMesagePrompt.setVisibility(View.VISIBLE);
            }else {
                ivMesagePrompt.setVisibility(View.GONE);
            }
        }
    }

	@Override
	public void onDestroy() {
		// Undoes onCreate: unbinds and stops the SIP service and removes the broadcast receiver.
		getActivity().unbindService(connection);
		Intent intent1 = new Intent("com.csipsimple.service.SipService");
		intent1.setPackage(getActivity().getPackageName());
		getActivity().stopService(intent1);
		getActivity().unregisterReceiver(regStateReceiver);
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity){
       super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement ConsultationShowLogin. The
		// URL it returns seeds the menu avatar in onCreateView.
		callback = (ConsultationShowLogin) activity;
		url = callback.getHeadImageUrl();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The headers and footers are inflated once and kept in fields, because search, getData
		// and turnBack remove and re-add these same instances.
		final View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_consultation_main_new, null);
		header = getActivity().getLayoutInflater().inflate(R.layout.header_consultation_main_new, null);
		header2 = getActivity().getLayoutInflater().inflate(R.layout.header_consultation_main_new2, null);
		footer = getActivity().getLayoutInflater().inflate(R.layout.consultation_main_footer, null);
		footerSearch = getActivity().getLayoutInflater().inflate(R.layout.consultation_main_footer_search, null);
		initView(view);
		initListener();
		// BOTH allows pull-down to refresh and pull-up for the next page. The load handlers switch
		// to PULL_FROM_START once the last page has arrived.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.getRefreshableView().addHeaderView(header);
		listView.getRefreshableView().addHeaderView(header2);
		initArray();
		initAnimation();
		// Restores the JSON of the last loaded page, so rows appear before the network answers.
		String dataString = FileUtils.getShareString("data");
		if(!TextUtils.isEmpty(dataString)) {
			NewSearchModule newSearchModule = new Gson().fromJson(dataString, NewSearchModule.class);
			data.addAll(newSearchModule.getData().getList());
		}


		// The adapter is created before the sample row is added; both lists are read live in
		// getCount and getView.
		adapter = new MyAdapter();
		guideCacheData = new NewConsultationIndexInfo();
		guideCacheData.setUsername("陈雨桐");
		guideCacheData.setSex(2);
		guideCacheData.setBirthday("38");
		guideCacheData.setPrice("1.00");
		guideCacheData.setAvatar("http://img01.example/avatar/default/consultant_007_bg.png");
		guideCacheData.setAdvantage(new ArrayList<String>() {{
			add("超强小宇宙");
			add("耐心超强待机");
			add("情感解密");
			add("高效学习");
			add("轻熟女");
		}});
		data.add(guideCacheData);
		listView.getRefreshableView().setAdapter(adapter);
		options =new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.common_default_avatar)
				.showImageForEmptyUri(R.mipmap.common_default_avatar).cacheInMemory(true).cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer(360)).build();
		// One shared layout-params object for every tag view in every row: 10dp of right spacing
		// and 6dp of bottom spacing.
		params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.rightMargin = ViewUtils.Dp2Px(10);
		params.bottomMargin = ViewUtils.Dp2Px(6);
		customWaitDialog = new CustomWaitDialog(getActivity());
		// Loads here only without a token. With a token, onResume's token check clicks newBack,
		// and turnBack performs the load.
		if(TextUtils.isEmpty(FileUtils.getShareString("token"))){
			getData();
		}

		ImageLoader.getInstance().displayImage(url,menuImageButton,menuOptions);

		// Decides from the token and source whether the drag panel is shown and active.
		cloudAccount();
		return view;
	}

	private void initView(View view) {
		ll_content = header.findViewById(R.id.ll_context);
		split_white_line = header.findViewById(R.id.split_white_line);
		top_relativewlayout = header.findViewById(R.id.top_relativewlayout);
		faceImage = (ImageView) header.findViewById(R.id.faceImage);
		textImage = (ImageView) header.findViewById(R.id.textImage);
		faceWrapper = (RelativeLayout) header.findViewById(R.id.faceWrapper);
		callPhone = (ImageView) header.findViewById(R.id.callPhone);
		callWord = (ImageView)header.findViewById(R.id.callWord);
		characterConsultant =  header.findViewById(R.id.characterConsultant);
		voiceConsultant =  header.findViewById(R.id.voiceConsultant);
		((AnimationDrawable) callPhone.getDrawable()).start();
		((AnimationDrawable) callWord.getDrawable()).start();
		mainSelect = (LinearLayout) header2.findViewById(R.id.mainSelect);
		//主页的布局
		menuImageButton = (ImageButton) view.findViewById(R.id.menuImageButton);
        ivMesagePrompt = (ImageView) view.findViewById(R.id.ivMesagePrompt);
		newBack = (ImageView) view.findViewById(R.id.newBack);
		searchDelete = (ImageView) view.findViewById(R.id.searchDelete);
		listView = (PullToRefreshListView) view.findViewById(R.id.listView);
		searchLayout = (LinearLayout) view.findViewById(R.id.searchLayout);
		searchEdit = (EditText) searchLayout.findViewById(R.id.searchEdit);
		frameLayout = (FrameLayout) view.findViewById(R.id.frameLayout);
		mainSelectShow = searchLayout.findViewById(R.id.mainSelectShow);
		totop = (ImageView) view.findViewById(R.id.totop);
		// getView is a dim overlay that onClick puts under the sort popup. Tapping it dismisses
		// the popup, whose dismiss listener removes the overlay again.
		totop.setAlpha(0.6f);
		getView = new View(getActivity());
		getView.setBackgroundColor(0xff232323);
		getView.setAlpha(0.6f);
		view.findViewById(R.id.scanButton).setOnClickListener(this);
	}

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
		getView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(popupWindow != null && popupWindow.isShowing())popupWindow.dismiss();
			}
		});
		listView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Three headers are present when both header and header2 are attached. Past the
				// first two rows, the pinned search bar and the back-to-top button appear. With
				// fewer headers only back-to-top reacts, and with one header it appears after the
				// first item.
				if(listView.getRefreshableView().getHeaderViewsCount() == 3) {
					if(firstVisibleItem >= 2) {
						searchLayout.setVisibility(View.VISIBLE);
						totop.setVisibility(View.VISIBLE);
					}else {
						searchLayout.setVisibility(View.INVISIBLE);
						totop.setVisibility(View.GONE);
					}
				}
				if(listView.getRefreshableView().getHeaderViewsCount() == 2) {
					if(firstVisibleItem >= 2) {
						totop.setVisibility(View.VISIBLE);
					}else {
						totop.setVisibility(View.GONE);
					}
				}
				if(listView.getRefreshableView().getHeaderViewsCount() == 1) {
					if(firstVisibleItem >= 1) {
						totop.setVisibility(View.VISIBLE);
					}else {
						totop.setVisibility(View.GONE);
					}
				}
			}
		});
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down restores BOTH, because a last page may have set PULL_FROM_START. It
				// then reloads page 1 of whichever list is shown, dropping the end footers in
				// search mode first.
				listView.setMode(PullToRefreshBase.Mode.BOTH);
				if(isSearch) {
					listView.getRefreshableView().removeFooterView(footer);
					listView.getRefreshableView().removeFooterView(footerSearch);
					searchPage = 1;
					search();
				}else {
					page = 1;
					getData();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up asks for the page already held in page or searchPage, without resetting
				// it.
				if(isSearch) {
					search();
				}else {
					getData();
				}
			}
		});
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The search key with text enters search mode: the top header is removed, the back
				// arrow replaces the menu button, the keyboard and popup close, and results
				// restart at page 1. Empty text only shows a toast and returns false.
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					String s = searchEdit.getText().toString();
					if(s.length() > 0) {
						newBack.setVisibility(View.VISIBLE);
						menuImageButton.setVisibility(View.GONE);
                        ivMesagePrompt.setVisibility(View.GONE);
						listView.getRefreshableView().removeHeaderView(header);
						isSearch = true;
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
						if(popupWindow != null && popupWindow.isShowing()){
							popupWindow.dismiss();
						}
						searchPage = 1;
						search();
						return true;
					}else {
						ViewUtils.showMiddleToast("搜索内容不能为空");
					}
				}
				return false;
			}
		});
		searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus && popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
	}

	/**
	 * Fills postions with the window position of the first row's call image, with y reduced by the
	 * status bar height. The array is left unchanged until row 0 has been bound.
	 */
	public void getViewPostion(float[] postions) {
		int[] callViewPostion = new int[2];
		if(childAt != null) {
			childAt.findViewById(R.id.callImage).getLocationInWindow(callViewPostion);
			postions[0] = callViewPostion[0];
			postions[1] = callViewPostion[1] - getStatusBarHeight();
		}
	}
	/**
	 * 获取状态栏高度
	 */
	public int getStatusBarHeight() {
		// Returns 0 when the platform defines no status_bar_height dimen.
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public void clearuideCache(){
		// Clears every row, cached rows included, but only while the sample row is still present.
		if(data.contains(guideCacheData)) {
			data.clear();
			adapter.notifyDataSetChanged();
		}
	}

	public void initAnimation() {
		// One alpha step: the view, its start and end alpha, and a duration in ms. A duration of 0
		// applies the end alpha at once.
		class AnimationStep {
			View view;
			int from,to,duration;

			AnimationStep(View view,int from,int to,int duration) {
				this.view = view;
				this.from = from;
				this.to = to;
				this.duration = duration;
			}
		}

		// Plays the steps in order forever: each animation's end listener calls startAnimation
		// again, and step wraps to 0 after the last entry.
		class AnimationWorker {
			private AnimationStep[] animationSteps;
			private int step = 0;
			private int count = 0;
			private int prev = 0;

			public AnimationWorker(AnimationStep[] animationSteps) {
				this.animationSteps = animationSteps;
			}

			public void startAnimation() {
				// Each cycle starts by choosing a face and text pair. Cycles 0, 6, 12 and so on
				// show pair 0; the others draw a random index different from the previous one.
				if(step == 0) {
					if(count++ % 6 == 0) {
						faceImage.setImageResource(images[0]);
						textImage.setImageResource(texts[0]);
					}else {
						int rand;
						if(!"2".equals(FileUtils.getShareString("roleChoose"))) {
							do {
								// With 26 entries, Math.random()*25+1 floors to a value from 1 to
								// 25, so index 0 is never drawn here.
								rand = (int) Math.floor(Math.random() * (images.length-1) + 1);
							} while (rand == prev);
						}else {
							// When roleChoose is "2", indices in parentsTextIndex are also
							// rejected. That leaves 16 candidates, minus the previous pick.
							do {
								rand = (int) Math.floor(Math.random() * (images.length-1) + 1);
							} while (rand == prev || parentsTextIndex.indexOf(rand) != -1);
						}
						prev = rand;
						faceImage.setImageResource(images[rand]);
						textImage.setImageResource(texts[rand]);
					}
				}
				Animation animation = new AlphaAnimation(animationSteps[step].from, animationSteps[step].to);
				animation.setInterpolator(new DecelerateInterpolator());
				animation.setDuration(animationSteps[step].duration);
				// setFillAfter keeps each step's end alpha after it finishes, so the instant steps
				// hold their result until a later step on the same view replaces it.
				animation.setFillAfter(true);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						startAnimation();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				animationSteps[step].view.startAnimation(animation);
				if(++step == animationSteps.length)step = 0;
			}
		}
		// One cycle: hide face and text instantly, show the wrapper, fade the face in (1.5 s),
		// then the text (1.5 s), hold the wrapper for 3 s and fade it out (1.5 s).
		new AnimationWorker(new AnimationStep[]{
				new AnimationStep(faceImage, 1, 0, 0),
				new AnimationStep(textImage, 1, 0, 0),
				new AnimationStep(faceWrapper, 0, 1, 0),
				new AnimationStep(faceImage, 0, 1, 1500),
				new AnimationStep(textImage,0,1,1500),
				new AnimationStep(faceWrapper,1, 1, 3000),
				new AnimationStep(faceWrapper, 1, 0, 1500)
		}).startAnimation();
	}

	public void initArray() {
		try {
			// Looks up the app's generated mipmap class by reflection. img_people and text_people
			// fill index 0; img_1 to img_25 and text_1 to text_25 fill 1 to 25. getInt ignores its
			// argument for static fields, and a missing field stops the loop, leaving later
			// entries 0.
			Class mipmap = Class.forName(getActivity().getPackageName() + ".R$mipmap");
			images = new int[26];
			texts = new int[26];
			Field img1 = mipmap.getField("img_people");
			Field text1 = mipmap.getField("text_people");
			texts[0] = text1.getInt("text_people");
			images[0] = img1.getInt("img_people");
			for(int i=1;i<=images.length-1;i++) {
				Field img_ = mipmap.getField("img_"+i);
				Field text_ = mipmap.getField("text_"+i);
				images[i] = img_.getInt("img_"+i);
				texts[i] = text_.getInt("text_"+i);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	public void search() {
		String username = "";
		// The username stays empty when the field is empty, so a sort chosen without a keyword
		// searches everything.
		if(!TextUtils.isEmpty(searchEdit.getText())) {
			username = searchEdit.getText().toString();
		}
		try {
			String s ;
			// The logged-in endpoint takes the access token. Both request 10 rows of searchPage
			// sorted by type, with the keyword URL-encoded as UTF-8.
			if(!TextUtils.isEmpty(FileUtils.getShareString("token"))) {
				s = "https://api.example/v2/counseling/search?access-token="+FileUtils.getShareString("token")+"&username="+URLEncoder.encode(username,"utf-8")+"&page="+searchPage+"&page_size=10&type="+type;
			}else {
				s = "https://api.example/v2/site/search?username="+ URLEncoder.encode(username,"utf-8") +"&page="+searchPage+"&page_size=10&type="+type;
			}
			HttpUtil.httpGet(s, null, new ResHandler<NewSearchModule>() {
				@Override
				public void success(NewSearchModule good) {
					listView.onRefreshComplete();
					// The first page replaces the results and re-enables pull-up; later pages
					// append.
					if(searchPage == 1) {
						listView.setMode(PullToRefreshBase.Mode.BOTH);
						searchData.clear();
					}
					searchData.addAll(good.getData().getList());
					searchPageTotalCount = good.getData().getPageCount();
					adapter.notifyDataSetChanged();
					searchPage++;
					listView.getRefreshableView().removeFooterView(footer);
					listView.getRefreshableView().removeFooterView(footerSearch);
					// Both headers are removed in search mode, so rows start at the top and
					// searchLayout stays pinned above the list.
					listView.getRefreshableView().removeHeaderView(header);
					listView.getRefreshableView().removeHeaderView(header2);
					searchLayout.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					if("2".equals(FileUtils.getShareString("roleChoose"))) {
						lp.bottomMargin = 0;
					}else {
						lp.bottomMargin = ViewUtils.Dp2Px(48);
					}
					lp.addRule(RelativeLayout.BELOW,R.id.searchLayout);
					listView.setLayoutParams(lp);
					// searchPage is 2 right after the first page arrives, so a sorted search jumps
					// to the top only on its first load.
					if(searchPage == 2 && type != 0) {
						listView.getRefreshableView().setSelection(0);
					}
					newBack.setVisibility(View.VISIBLE);
					menuImageButton.setVisibility(View.GONE);
                    ivMesagePrompt.setVisibility(View.GONE);
				}

				@Override
				public void complete() {
					customWaitDialog.dismiss();
					listView.onRefreshComplete();
					// After the last page, pull-up is disabled and footerSearch marks the end.
					// Both footers are removed first so the marker is never added twice.
					if(searchPage > searchPageTotalCount) {
						listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						listView.getRefreshableView().removeFooterView(footer);
						listView.getRefreshableView().removeFooterView(footerSearch);
						listView.getRefreshableView().addFooterView(footerSearch);
						if(searchPage == 2 && type != 0){
							listView.getRefreshableView().setSelection(0);
						}
					}
				}

				@Override
				public void failure(final NetworkError error) {
					// Resets the list's refresh state 500 ms later and closes the wait dialog.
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
			e.printStackTrace();
		}
	}

	public void getData() {
		// The wait dialog shows only when no pull gesture is in progress, because a pull has its
		// own indicator.
		if(!listView.isRefreshing()) {
			customWaitDialog.show();
		}
		String url;
		if(!TextUtils.isEmpty(FileUtils.getShareString("token"))){
			url = "https://api.example/v2/counseling/search?access-token="+FileUtils.getShareString("token")+"&page="+page+"&page_size=10&type="+type;
		}else {
			url = "https://api.example/v2/site/search?page="+page+"&page_size=10&type="+type;
		}
		HttpUtil.httpGet(url, null, new ResHandler<NewSearchModule>() {
			@Override
			public void success(NewSearchModule good) {
				// The first page clears data, which also drops the sample row.
				if(page == 1) {
					data.clear();
				}
				// Each response overwrites the cached data JSON, so the cache holds only the page
				// fetched most recently.
				FileUtils.setShareString("data", new Gson().toJson(good));
				data.addAll(good.getData().getList());
				pageTotalCount = good.getData().getPageCount();
				adapter.notifyDataSetChanged();
				page++;
				customWaitDialog.dismiss();
				listView.onRefreshComplete();
				listView.getRefreshableView().removeFooterView(footer);
				listView.getRefreshableView().removeFooterView(footerSearch);
				// Past the last page, pull-up is disabled and footer is appended as the end
				// marker.
				if(page > pageTotalCount) {
					listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					listView.getRefreshableView().addFooterView(footer);
				}
			}

			@Override
			public void complete() {
				customWaitDialog.dismiss();
				if(page > pageTotalCount){
					listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
			}

			@Override
			public void failure(final NetworkError error) {
				listView.postDelayed(new Runnable() {
					@Override
					public void run() {
						listView.onRefreshComplete();
						listView.onReset();
					}
				}, 500);
				super.failure(error);
			}

			@Override
			public void error(String message, HttpResponse response) {
				listView.postDelayed(new Runnable() {
					@Override
					public void run() {
						listView.onRefreshComplete();
						listView.onReset();
					}
				}, 500);
				super.error(message, response);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.menuImageButton:
				if(popupWindow  != null) {
					popupWindow.dismiss();
				}
				callback.menuToggle();
				break;
			case R.id.newBack:
				// Clears the keyword and, if a sort was active and the popup exists, rechecks
				// defaultOrder before turnBack reloads the default listing.
				searchEdit.setText(null);
				if(type != 0 && radioGroup != null) {
					RadioButton view = (RadioButton) radioGroup.findViewById(R.id.defaultOrder);
					((RadioButton) view.findViewById(R.id.defaultOrder)).setChecked(true);
				}
				turnBack();
				break;
			case R.id.scanButton:
				// Scanning needs a token; without one the host's login dialog opens.
				if(FileUtils.getShareString("token") == null) {
					callback.showLoginDialog();
				}else {
					startActivity(new Intent(getActivity(), QRCodeActivity.class));
				}
				break;
			case R.id.searchDelete:
				// While the menu is shown or a sort is active, the clear button only empties the
				// field. In a plain keyword search it also returns to the default listing.
				if(menuImageButton.getVisibility() == View.VISIBLE || type != 0) {
					searchEdit.setText(null);
				}else {
					turnBack();
				}
				break;
			case R.id.mainSelect:
				// Tapping the in-list sort bar scrolls past the headers and shows the pinned bar,
				// then falls through to open the same popup.
				searchLayout.setVisibility(View.VISIBLE);
				listView.getRefreshableView().setSelection(2);
			case R.id.mainSelectShow:
				if(getActivity().getCurrentFocus() !=  null) {
					InputMethodManager imm =(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				// The popup and its listeners are built once and reused. radioGroup stays null
				// until the first opening, which the newBack case checks.
				if(popupWindow == null) {
					View view = getActivity().getLayoutInflater().inflate(R.layout.popitem_consultationmain, null);
					radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
					view.findViewById(R.id.defaultOrder).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// defaultOrder drops the sort. With no keyword it returns to the
							// default listing; otherwise it reruns the keyword search from page 1.
							type = 0;
							searchPage = 1;
							if(TextUtils.isEmpty(searchEdit.getText())) {
								turnBack();
							}else {
								isSearch = true;
								search();
							}
						}
					});
					radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							popupWindow.dismiss();
							// Every sort option dismisses the popup, forces search mode and
							// restarts at page 1, even with an empty keyword.
							switch (checkedId) {
								case R.id.priceMax:
									isSearch = true;
									type = 4;
									searchPage = 1;
									search();
									break;
								case R.id.priceLow:
									isSearch = true;
									type = 5;
									searchPage = 1;
									search();
									break;
								case R.id.qingtingMax:
									isSearch = true;
									type = 2;
									searchPage = 1;
									search();
									break;
								case R.id.onlyOnline:
									isSearch = true;
									type = 3;
									searchPage = 1;
									search();
									break;
								case R.id.commentMax:
									isSearch = true;
									type = 1;
									searchPage = 1;
									search();
									break;
							}
						}
					});
					popupWindow = new PopupWindow(view, ViewUtils.Dp2Px(165), ViewGroup.LayoutParams.WRAP_CONTENT);
					popupWindow.setFocusable(true);
					popupWindow.setAnimationStyle(R.style.PopWindowStyle);
					popupWindow.setBackgroundDrawable(new ColorDrawable());
					popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							frameLayout.removeView(getView);
							callback.cancelZhezhao();
						}
					});
				}
				popupWindow.showAsDropDown(mainSelectShow);
				FrameLayout.LayoutParams params;
				// The overlay covers the frame below the bar. 117dp is subtracted while
				// searchLayout has no height yet, 60dp otherwise.
				if(searchLayout.getHeight() == 0) {
					params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,frameLayout.getHeight() - ViewUtils.Dp2Px(117));
				}else {
					params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,frameLayout.getHeight() - ViewUtils.Dp2Px(60));
				}
				// Removed before being added, because adding a view that already has a parent
				// throws IllegalStateException.
				frameLayout.removeView(getView);
				callback.cancelZhezhao();
				frameLayout.addView(getView, params);
				callback.zhezhao();
				break;
			case R.id.totop:
				listView.getRefreshableView().smoothScrollToPosition(0);
				break;
			case R.id.callWord:
			case R.id.characterConsultant:
				// Text matching opens RandomMatchActivity with type 1, but only for a logged-in
				// account without the sns restriction.
				if(unableMsg) {
					ViewUtils.showMiddleToast("该账户不支持此操作");
				}else {
					if(FileUtils.getShareString("token") == null) {
						callback.showLoginDialog();
					}else {
						Intent intent = new Intent(getActivity(), RandomMatchActivity.class);
						intent.putExtra("type",1);
						startActivity(intent);
					}
				}
				break;
			case R.id.callPhone:
			case R.id.voiceConsultant:
				// A record state of -2 opens the permission settings screen when the utility
				// provides one; nothing else happens.
				if(CheckAudioPermission.getRecordState() == -2) {
					Intent intent = NoPermissionDealUtil.getInstance().skipMainager();
					if (intent != null) {
						startActivity(intent);
					}
				}else {
					// Without a token, the Android ID is sent to check for one-key calling. Check
					// 1 asks for login, an ongoing call reopens CallingActivity, and anything else
					// starts matching in one-key mode.
					if(FileUtils.getShareString("token") == null) {
						Map<String, String> map = new HashMap<>();
						String androidId = AppUtils.getAndroidId(getActivity());
						map.put("tempid",androidId);
						HttpUtil.http("https://api.example/v2/site/check-order", map, new ResHandler<OneKeyCheckOrder>() {
							@Override
							public void success(OneKeyCheckOrder oneKeyCheckInfo) {
								if(oneKeyCheckInfo.getData().getCheck() == 1) {
									callback.showLoginDialog();
								}else if(PlayApplication.getMyApplication().getMap().get("isCalling") != null && (boolean)PlayApplication.getMyApplication().getMap().get("isCalling")) {
									startActivity(new Intent(getActivity(), CallingActivity.class));
								}else {
									confideMatch(true);
								}
							}
						});
					}else {
						if(PlayApplication.getMyApplication().getMap().get("isCalling") != null && (boolean)PlayApplication.getMyApplication().getMap().get("isCalling")) {
							startActivity(new Intent(getActivity(), CallingActivity.class));
						}else {
							customWaitDialog.show();
							// With a token, an unpaid voice order is looked for first. Check "1"
							// opens a payment screen, and anything else goes to matching.
							HttpUtil.httpGet("https://api.example/v1/counseling/check-order?type=1&access-token="+FileUtils.getShareString("token"),null, new ResHandler<CheckOrderModule>() {
								@Override
								public void success(CheckOrderModule checkOrderModule) {
									customWaitDialog.dismiss();
									// A refusal carries no data, only its message.
									if (checkOrderModule.getCode() != 0) {
										ViewUtils.showMiddleToast(checkOrderModule.getMsg());
										return;
									}
									if("1".equals(checkOrderModule.getData().getCheck())) {
										// duration is in seconds and is read as a GMT time of day
										// to split it. Example: "3725" becomes 01:02:05, so hour
										// 1, minute 2, second 5.
										Calendar calendar = Calendar.getInstance();
										calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
										calendar.setTime(new Date(Long.parseLong(checkOrderModule.getData().getDuration()) * 1000));
										// channel_type "1" opens NewRandomPayActivity with the
										// split time and price fields. Any other value opens
										// CallingPayActivity with the preformatted duration.
										if ("1".equals(checkOrderModule.getData().getChannel_type())){
											Intent intent = new Intent(getActivity(), NewRandomPayActivity.class);
											intent.putExtra("money",checkOrderModule.getData().getTotal());
											intent.putExtra("headerImage",checkOrderModule.getData().getAvatar());
											intent.putExtra("consultantname",checkOrderModule.getData().getCounselor_name());
											intent.putExtra("is_comment",checkOrderModule.getData().getIs_comment());
											intent.putExtra("orderId",checkOrderModule.getData().getOrder_sn());
											int hour = calendar.get(Calendar.HOUR);
											int min = calendar.get(Calendar.MINUTE);
											int sec = calendar.get(Calendar.SECOND);
											intent.putExtra("hour",hour);
											intent.putExtra("minute",min);
											intent.putExtra("second",sec);
											intent.putExtra("userMoney",checkOrderModule.getData().getUser_money());
											intent.putExtra("amountPaid",checkOrderModule.getData().getAmount_paid());
											intent.putExtra("total", checkOrderModule.getData().getTotal());
											intent.putExtra("suggested_price", checkOrderModule.getData().getSuggested_price());
											startActivity(intent);
										}else {
											Intent intent = new Intent(getActivity(), CallingPayActivity.class);
											intent.putExtra("money",checkOrderModule.getData().getTotal());
											intent.putExtra("headerImage",checkOrderModule.getData().getAvatar());
											intent.putExtra("consultantname",checkOrderModule.getData().getCounselor_name());
											intent.putExtra("orderId",checkOrderModule.getData().getOrder_sn());
											intent.putExtra("amountPaid",checkOrderModule.getData().getAmount_paid());
											intent.putExtra("is_comment",checkOrderModule.getData().getIs_comment());
											intent.putExtra("time",checkOrderModule.getData().getFormat_duration());
											intent.putExtra("price",checkOrderModule.getData().getPrice());
											intent.putExtra("userMoney",checkOrderModule.getData().getUser_money());
											startActivity(intent);
										}
									}else {
										confideMatch(false);
									}
								}


								@Override
								public void error(String message, HttpResponse response) {
									super.error(message, response);
									customWaitDialog.dismiss();
								}

								@Override
								public void failure(NetworkError error) {
									super.failure(error);
									customWaitDialog.dismiss();
								}
							});
						}
					}
				}
				break;
				case R.id.introSwitch:
					// The tag holds the row position set in getView. It indexes the list isSearch
					// selects, and redrawing after the toggle expands or collapses that row's
					// intro.
					int index = (int) v.getTag();
					if (isSearch) {
						searchData.get(index).setZhankai(!searchData.get(index).isZhankai());
					} else {
						data.get(index).setZhankai(!data.get(index).isZhankai());
					}
					adapter.notifyDataSetChanged();
					break;
			default:
				break;
		}
	}

	private void turnBack() {
		// Returns to the default listing: leaves search mode, clears the sort and both page
		// counters, loads page 1, restores the layout below the top bar, clears the keyword and
		// brings back the menu button and unread dot.
		listView.getRefreshableView().removeFooterView(footer);
		listView.getRefreshableView().removeFooterView(footerSearch);
		isSearch = false;
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		type = 0;
		page = 1;
		searchPage = 1;
		getData();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW,R.id.maintop);
		if("2".equals(FileUtils.getShareString("roleChoose"))) {
			lp.bottomMargin = 0;
		}else {
			lp.bottomMargin = ViewUtils.Dp2Px(48);
		}
		listView.setLayoutParams(lp);
		searchEdit.setText(null);
		// A count below 3 means header, and possibly header2, was removed, so header2 is removed
		// and both are added back in order. This keeps header above header2.
		if(listView.getRefreshableView().getHeaderViewsCount() < 3) {
			listView.getRefreshableView().removeHeaderView(header2);
			listView.getRefreshableView().addHeaderView(header);
			listView.getRefreshableView().addHeaderView(header2);
		}
		newBack.setVisibility(View.GONE);
		menuImageButton.setVisibility(View.VISIBLE);
		if(!TextUtils.isEmpty(FileUtils.getShareString("token")) && "1".equals(FileUtils.getShareString("unread"))){
			ivMesagePrompt.setVisibility(View.VISIBLE);
		}else{
			ivMesagePrompt.setVisibility(View.GONE);
		}
	}

	/**
	 * Supplied by the host: the login prompt, showing and removing the dim overlay behind the sort
	 * popup, toggling the menu, and the menu avatar URL.
	 */
	public interface ConsultationShowLogin {
		void showLoginDialog();
		void zhezhao();
		void cancelZhezhao();
		void menuToggle();
		String getHeadImageUrl();
	}

	class MyTextWatch implements TextWatcher{

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Text shows the clear button; an empty field hides both the clear button and the
			// keyboard.
			if(s.length() > 0) {
				searchDelete.setVisibility(View.VISIBLE);
			}else {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
				searchDelete.setVisibility(View.GONE);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The count follows isSearch, and getView reads the same list by position. The flag
			// and the list must therefore change together before notifyDataSetChanged.
			return isSearch ? searchData.size() : data.size();
		}

		@Override
		public Object getItem(int position) {
			// Items and ids are not used; rows are read from the lists directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ItemHolder itemHolder;
			// ItemHolder caches a row's views in its tag, so recycled rows skip findViewById.
			if(convertView == null) {
				itemHolder = new ItemHolder();
				convertView = View.inflate(getActivity(), R.layout.listitem_new_consultation, null);
				itemHolder.flowLayout = (XCFlowOnlyTwoLinesLayout) convertView.findViewById(R.id.flowlayout);
				itemHolder.consultantHeaderImage = (ImageView) convertView.findViewById(R.id.consultantHeaderImage);
				itemHolder.consultantName = (TextView) convertView.findViewById(R.id.consultantName);
				itemHolder.tv_sex = (TextView) convertView.findViewById(R.id.tv_sex);
				itemHolder.onlineImage = (ImageView) convertView.findViewById(R.id.onlineImage);
				itemHolder.consultantPrice = (TextView) convertView.findViewById(R.id.consultantPrice);
				itemHolder.consultantTime = (TextView) convertView.findViewById(R.id.consultantTime);
				itemHolder.profile = (TextView) convertView.findViewById(R.id.profile);
				itemHolder.status = (TextView) convertView.findViewById(R.id.status);
				itemHolder.introSwitch = (ImageView) convertView.findViewById(R.id.introSwitch);
				itemHolder.callImage = (ImageView) convertView.findViewById(R.id.callImage);
				convertView.setTag(itemHolder);
			}else {
				itemHolder = (ItemHolder) convertView.getTag();
			}
			// The view bound at position 0 is remembered for getViewPostion.
			if(position == 0) {
				childAt = convertView;
			}

			itemHolder.profile.setText("");
			final NewConsultationIndexInfo info;
			if(isSearch) {
				info = searchData.get(position);
			}else {
				info = data.get(position);
			}
			List<String> tags = info.getAdvantage();
			// A recycled row still holds the previous row's tag views, so the flow layout is
			// emptied before the current tags are added.
			itemHolder.flowLayout.removeAllViewsInLayout();
			// Sex 1 gets the blue badge with the man icon; every other value gets the red badge
			// with the woman icon.
			if (info.getSex() == 1){
				itemHolder.tv_sex.setBackgroundResource(R.mipmap.man_bluebg);
				itemHolder.tv_sex.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(),R.mipmap.icon_man, null), null, null, null);
			}else {
				itemHolder.tv_sex.setBackgroundResource(R.mipmap.woman_redbg);
				itemHolder.tv_sex.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat .getDrawable(getResources(),R.mipmap.icon_woman, null), null, null, null);
			}
			itemHolder.tv_sex.setText("  "+info.getBirthday());
			if(tags.size() == 0) {
				itemHolder.flowLayout.setVisibility(View.GONE);
			}else {
				itemHolder.flowLayout.setVisibility(View.VISIBLE);
				for(int i = 0;i < tags.size(); i++) {
					TextView textView = new TextView(getActivity());
					textView.setTextSize(12);
					textView.setText(tags.get(i));
					textView.setTextColor(0xff999999);
					textView.setBackgroundResource(R.drawable.tag_background_consultation);
					itemHolder.flowLayout.addView(textView, params);
				}
			}
			ImageLoader.getInstance().displayImage(info.getAvatar(), itemHolder.consultantHeaderImage, options);
			// Status 0, 1 and 2 set their labels. Any other value leaves the label a recycled row
			// already had.
			final int status = info.getOnline_status();
			if(status == 0) {
				itemHolder.status.setText("[离线]");
			}
			if(status == 1) {
				itemHolder.status.setText("[在线]");
			}
			if(status == 2) {
				itemHolder.status.setText("[忙碌]");
			}
			// is_call "1" switches the call image to its selected icon.
			if("1".equals(info.getIs_call())) {
				itemHolder.callImage.setImageResource(R.mipmap.talk_icon_phone_selected);
			}else {
				itemHolder.callImage.setImageResource(R.mipmap.talk_icon_phone);
			}
			itemHolder.consultantHeaderImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), ConsultantDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("info",info);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			if("1".equals(info.getIs_sns_auth())) {
				unableMsg = true;
			}else {
				unableMsg = false;
			}

			itemHolder.callImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(CheckAudioPermission.getRecordState() == -2) {
						Intent intent = NoPermissionDealUtil.getInstance().skipMainager();
						if (intent != null) {
							startActivity(intent);
						}
					}else {
						if(status == 0) {
							// An offline consultant brings up a reminder dialog. The dialog is
							// created once and shared by all rows, and its confirm only shows a
							// toast.
							if(commonDialog == null) {
								commonDialog = new CommonDialog();
								commonDialog.setContent("咨询师当前不在线，是否设置上线提醒");
								commonDialog.setCallBack(new CommonDialog.CallBack() {
									@Override
									public void confirm() {
										ViewUtils.showMiddleToast("已设置上线提醒");
									}
								});
							}
							commonDialog.show(getFragmentManager(),null);
						}else if(status == 2) {
							ViewUtils.showMiddleToast("咨询师正在忙碌中，请稍候再试");
						}else if(status == 1) {
							// For an online consultant: login is required, an ongoing call reopens
							// CallingActivity, and otherwise unpaid orders of type 0 are checked
							// first.
							if(FileUtils.getShareString("token") == null) {
								callback.showLoginDialog();
							}else if(PlayApplication.getMyApplication().getMap().get("isCalling") != null && (boolean)PlayApplication.getMyApplication().getMap().get("isCalling")) {
								startActivity(new Intent(getActivity(), CallingActivity.class));
							}else {
								customWaitDialog.show();
								HttpUtil.httpGet("https://api.example/v1/counseling/check-order?type=0&access-token="+FileUtils.getShareString("token"), null, new ResHandler<CheckOrderModule>() {
									@Override
									public void success(CheckOrderModule checkOrderModule) {
										// A refusal carries no data, only its message.
										if (checkOrderModule.getCode() != 0) {
											customWaitDialog.dismiss();
											ViewUtils.showMiddleToast(checkOrderModule.getMsg());
											return;
										}
										if("1".equals(checkOrderModule.getData().getCheck())) {
											customWaitDialog.dismiss();
											Calendar calendar = Calendar.getInstance();
											calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
											calendar.setTime(new Date(Long.parseLong(checkOrderModule.getData().getDuration()) * 1000));
											if ("1".equals(checkOrderModule.getData().getChannel_type())){
												Intent intent = new Intent(getActivity(), NewRandomPayActivity.class);
												intent.putExtra("money",checkOrderModule.getData().getTotal());
												intent.putExtra("headerImage",checkOrderModule.getData().getAvatar());
												intent.putExtra("consultantname",checkOrderModule.getData().getCounselor_name());
												intent.putExtra("orderId",checkOrderModule.getData().getOrder_sn());
												intent.putExtra("is_comment",checkOrderModule.getData().getIs_comment());
												int hour = calendar.get(Calendar.HOUR);
												int min = calendar.get(Calendar.MINUTE);
												int sec = calendar.get(Calendar.SECOND);
												intent.putExtra("hour",hour);
												intent.putExtra("minute",min);
												intent.putExtra("second",sec);
												intent.putExtra("userMoney",checkOrderModule.getData().getUser_money());
												intent.putExtra("amountPaid",checkOrderModule.getData().getAmount_paid());
												intent.putExtra("total", checkOrderModule.getData().getTotal());
												intent.putExtra("suggested_price", checkOrderModule.getData().getSuggested_price());
												startActivity(intent);
											}else {
												Intent intent = new Intent(getActivity(), CallingPayActivity.class);
												intent.putExtra("money",checkOrderModule.getData().getTotal());
												intent.putExtra("headerImage",checkOrderModule.getData().getAvatar());
												intent.putExtra("consultantname",checkOrderModule.getData().getCounselor_name());
												intent.putExtra("orderId",checkOrderModule.getData().getOrder_sn());
												intent.putExtra("is_comment",checkOrderModule.getData().getIs_comment());
												intent.putExtra("time",checkOrderModule.getData().getFormat_duration());
												intent.putExtra("price",checkOrderModule.getData().getPrice());
												intent.putExtra("amountPaid",checkOrderModule.getData().getAmount_paid());
												intent.putExtra("userMoney",checkOrderModule.getData().getUser_money());
												startActivity(intent);
											}
										}else {
											// No unpaid order: 2G connections are refused.
											// Otherwise G34G records whether mobile data is used,
											// credentials are requested, and the consultant's
											// name, avatar, price and id are stored in the
											// application map.
											final Map<String, Object> map = PlayApplication.getMyApplication().getMap();
											if (!AppUtils.isWifiOn()) {
												int net = NetWorkUtil.getNetworkClass();
												if(NetWorkUtil.NETWORK_CLASS_2_G == net) {
													customWaitDialog.dismiss();
													ViewUtils.showMiddleToast("您的网络环境不稳定，无法连接通话");
													return;
												}
												map.put("G34G", true);
											} else {
												map.put("G34G", false);
											}
											getVoipnumber(info.getCounselor_id(), map);
											map.put("consultantname",info.getUsername());
											map.put("headerImage",info.getAvatar().toString());
											map.put("flag","fix");
											map.put("price",info.getPrice());
											map.put("consultantId",info.getCounselor_id());
										}
									}

									@Override
									public void error(String message, HttpResponse response) {
										super.error(message, response);
										customWaitDialog.dismiss();
									}

									@Override
									public void failure(NetworkError error) {
										super.failure(error);
										customWaitDialog.dismiss();
									}
								});
							}
						}
					}
				}
			});
			itemHolder.consultantName.setText(info.getUsername());
			itemHolder.consultantPrice.setText(info.getPrice());
			// recordtime is divided by 60 with integer division, so 125 shows 2.
			itemHolder.consultantTime.setText(""+info.getRecordtime()/60);
			itemHolder.profile.setText("简介:   "+info.getIntro());
			// Without an intro, both the text and its toggle are hidden. Otherwise zhankai picks
			// the close or open icon and the text's visibility.
			if(TextUtils.isEmpty(info.getIntro())) {
				itemHolder.profile.setVisibility(View.GONE);
				itemHolder.introSwitch.setVisibility(View.GONE);
			}else {
				if(info.isZhankai()) {
					itemHolder.introSwitch.setImageResource(R.mipmap.introduction_close);
					itemHolder.profile.setVisibility(View.VISIBLE);
				}else {
					itemHolder.introSwitch.setImageResource(R.mipmap.introduction_open);
					itemHolder.profile.setVisibility(View.GONE);
				}
			}
			itemHolder.introSwitch.setTag(position);
			// All toggles share the fragment's onClick, which identifies the row through the tag
			// set above.
			itemHolder.introSwitch.setOnClickListener(NewConsultationMainFragment.this);
			return convertView;
		}

		class ItemHolder {
			ImageView consultantHeaderImage;
			TextView consultantName;
			TextView tv_sex;
			ImageView onlineImage;
			XCFlowOnlyTwoLinesLayout flowLayout;
			TextView consultantPrice;
			TextView consultantTime;
			TextView profile;
			TextView status;
			ImageView introSwitch;
			ImageView callImage;
		}
	}

	public void getVoipnumber(String counselor_id, final Map<String, Object> map) {
		// Shows the dialog only if it is not already open from the order check.
		if(!customWaitDialog.isShowing()) {
			customWaitDialog.show();
		}
		HttpUtil.httpGet("https://api.example/v1/counseling/get-voip-num?counselor_id="+counselor_id+"&type=0&access-token="+FileUtils.getShareString("token"), null, new ResHandler<GetVOIPModule>() {
			@Override
			public void success(GetVOIPModule good) {
				if(good != null) {
					// Code 0 with data stores the credentials, copies the password into the
					// application map and starts SIP registration. Other codes show the server
					// message, and a null response shows a generic error toast.
					if(good.getCode() == 0 && good.getData() != null) {
						voipnumber = good.getData().getUser();
						counselor = good.getData().getCounselor();
						voip_add = good.getData().getVoip_add();
						voip_pass = good.getData().getVoip_pass();
						map.put("voip_pass",voip_pass);
						registerSIP();
					}else {
						ViewUtils.showMiddleToast(good.getMsg());
					}
				}else {
					ViewUtils.showMiddleToast("服务器异常,请稍后再试");
				}
			}

			@Override
			public void complete() {
				customWaitDialog.dismiss();
			}
		});
	}

	private BroadcastReceiver regStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.csipsimple.service.SHOULD_CALL")) {
				// A call is placed only if addAccount has armed callFlag. The flag is cleared
				// before dialling, so a repeated broadcast does not dial again. Any exception from
				// the service is caught and printed.
				if(callFlag) {
					callFlag = false;
					try {
						service.makeCallWithOptions(counselor, 1, null);
						customWaitDialog.dismiss();
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else if(action.equals("com.renvovel.consult.MESSAGE_REFRESH")) {
			}
		}
	};

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			// service holds the SIP service interface while bound and is null before binding
			// completes or after disconnect.
			service = ISipService.Stub.asInterface(arg1);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			service = null;
		}
	};

	public void addAccount() {
		// Starts the SIP service and arms callFlag, then writes one account with id 1 built from
		// the fetched credentials. For user 1001 at host h, acc_id is <sip:1001@h> and the
		// registrar and proxy are sip:h. The account uses any realm and Digest, with the password
		// stored in data.
		Intent intent = new Intent(getActivity(), SipService.class);
		getActivity().startService(intent);
		callFlag = true;
		SipProfile account = SipProfile.getProfileFromDbId(getActivity(), -1L, DBProvider.ACCOUNT_FULL_PROJECTION);
		account.id = 1L;
		// A null number becomes the empty string before it is used in the account fields.
		if(voipnumber == null)voipnumber = "";
		account.display_name = voipnumber;
		account.acc_id = "<sip:" + SipUri.encodeUser(voipnumber) + "@" + voip_add + ">";
		String regUri = "sip:" + voip_add;
		account.reg_uri = regUri;
		account.proxies = new String[] {regUri};
		account.realm = "*";
		account.username = voipnumber.trim();
		account.data = voip_pass;
		account.scheme = "Digest";
		account.datatype = 0;
		account.transport = 2;
		getActivity().getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
		// Announces the change with the id of the first stored account row, so the service picks
		// up the new registration.
		Cursor c = getActivity().getContentResolver().query(SipProfile.ACCOUNT_URI, new String[] {"id"}, null, null, null);
		if(c.moveToFirst()) {
			Long id = c.getLong(0);
			Intent baseIntent = new Intent("com.csipsimple.service.ACCOUNT_CHANGED");
			baseIntent.putExtra("id", id);
			getActivity().sendBroadcast(baseIntent);
		}
	}

	public void registerSIP() {
		// Counts the stored accounts. With none, one is added; with one, active accounts are
		// deleted and a fresh one added; with more than one, nothing is registered.
		Cursor c = getActivity().getContentResolver().query(SipProfile.ACCOUNT_URI, new String[] {"id"}, null, null, null);
		int count = 0;
		try {
			if(c != null) {
				count = c.getCount();
			}
		} catch (Exception e) {
			Log.e("error", "Something went wrong while retrieving the account", e);
		} finally {
			if(c != null)c.close();
		}
		if(count == 0) {
			addAccount();
		}else if(count == 1) {
			getActivity().getContentResolver().delete(SipProfile.ACCOUNT_URI, "active=?", new String[] {"1"});
			addAccount();
		}
	}

	public void setMenuHeadImage(String url){
		//头像
		if(menuImageButton != null) {
			// An empty URL shows the placeholder. Before the view exists, the URL is kept in url
			// for onCreateView to load.
			if(!TextUtils.isEmpty(url)) {
				ImageLoader.getInstance().displayImage(url,menuImageButton,menuOptions);
			}else {
				menuImageButton.setImageResource(R.mipmap.head_portrait);
			}
		}else{
			this.url = url;
		}
	}

	private void confideMatch(final boolean onekeyCall) {
		// A quested value of "1" means the check already passed, so matching starts at once.
		// Otherwise the server is asked: one-key users by Android ID, others by token.
		if("1".equals(FileUtils.getShareString("quested"))) {
			radar(onekeyCall);
		}else {
			String url;
			if(onekeyCall) {
				url = "https://api.example/v1/site/check-temp?tempid="+AppUtils.getAndroidId(getActivity());
			}else {
				url = "https://api.example/v1/counseling/check-focus?access-token="+FileUtils.getShareString("token");
			}
			customWaitDialog.show();
			HttpUtil.httpGet(url, null, new ResHandler<DataCommonMoudle>() {
				@Override
				public void complete() {
					customWaitDialog.dismiss();
				}

				@Override
				public void success(DataCommonMoudle good) {
					// Data 0 records quested and starts matching. Any other value opens the
					// confide test in one-key or logged-in mode.
					if(good.getCode() != 0) {
						ViewUtils.showMiddleToast(good.getMsg());
					}else if(good.getData() == 0) {
						FileUtils.setShareString("quested", "1");
						radar(onekeyCall);
					}else {
						Intent intent = new Intent(getActivity(), ConfideTestActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						intent.putExtra("onekeyCall",onekeyCall);
						startActivity(intent);
					}
				}
			});
		}
	}
	private void radar(boolean onekeyCall) {
		// On 2G it shows a toast and stops. Mobile data adds the G34G extra, and NO_HISTORY keeps
		// the matching screen out of the back stack once the user leaves it.
		Intent intent = new Intent(getActivity(), RandomMatchActivity.class);
		if(!AppUtils.isWifiOn()) {
			int net = NetWorkUtil.getNetworkClass();
			if(NetWorkUtil.NETWORK_CLASS_2_G == net) {
				ViewUtils.showMiddleToast("您的网络环境不稳定，无法连接通话");
				return;
			}
			intent.putExtra("G34G", true);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtra("onekeyCall",onekeyCall);
		startActivity(intent);
	}

	private void moveAnimation(int displacement){
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll_content.getLayoutParams();
		// Three ranges of |displacement|, with h as the panel height and b as the 60dp band. Up to
		// h the panel slides and fades; between h and h+b the top row rises and the white line
		// grows; beyond that the end state is fixed.
		if (Math.abs(displacement) < ll_content_height+top_relativewlayout_height ) {
			if (Math.abs(displacement) > ll_content_height){
				// cVal runs from 0 to 1 across the band. The top margin shrinks from b to 0 and
				// the line grows to 10dp. Example: with h 1050 and b 180, |d| 1140 gives 0.5 and a
				// 90 px margin.
				float cVal =(float)(Math.abs(displacement)-ll_content_height)/top_relativewlayout_height;
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)top_relativewlayout.getLayoutParams();
				layoutParams.setMargins(0,(int)((1- cVal)*top_relativewlayout_height),0,0);
				top_relativewlayout.setLayoutParams(layoutParams);
				split_white_line.setVisibility(View.VISIBLE);
				split_white_line.getLayoutParams().height = (int)(ViewUtils.Dp2Px(10) * cVal);
				LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams)ll_content.getLayoutParams();
				if (layoutParam.bottomMargin != -ll_content_height) {
					params.setMargins(0, 0, 0, -ll_content_height);
					ll_content.setLayoutParams(params);
				}
			}else{
				// A negative bottom margin equal to displacement pulls the panel up by that many
				// pixels.
				params.setMargins(0, 0, 0, displacement);
				split_white_line.setVisibility(View.GONE);
				float cVal = (float) Math.abs(displacement)/ll_content_height;
				// Alpha stays 1 for the first quarter of h, then falls to 0 over the next half.
				// Example with h 1000: |d| 500 gives (500-250)/500, so alpha 0.5; |d| 750 gives
				// alpha 0.
				if(Math.abs(displacement) > ll_content_height/4.0f){
					float alphaCVal = (Math.abs(displacement) - ll_content_height/4.0f)/(ll_content_height/2.0f);
					ll_content.setAlpha(1-alphaCVal);
				}else {
					ll_content.setAlpha(1);
				}
				// Past a third of h the call buttons appear, with alpha and scale set to 2*cVal-1.
				// That value is 0 at half of h and 1 at h. The phone image scales from its left
				// edge, the word image from its right edge.
				if(Math.abs(displacement) > ll_content_height/3.0f) {
					callWord.setVisibility(View.VISIBLE);
					callPhone.setVisibility(View.VISIBLE);
					callWord.setAlpha(2 * cVal - 1);
					callPhone.setAlpha(2 * cVal - 1);
					Matrix imageMatrix1 = callPhone.getImageMatrix();
					imageMatrix1.setScale(2 * cVal - 1, 2 * cVal - 1,0,0);
					callPhone.setImageMatrix(imageMatrix1);
					Matrix imageMatrix = callWord.getImageMatrix();
					imageMatrix.setScale(2 * cVal - 1, 2 * cVal - 1, callWord.getWidth(), 0);
					callWord.setImageMatrix(imageMatrix);
				}
				ll_content.setLayoutParams(params);
			}
		}else {
			LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams)ll_content.getLayoutParams();
			// End state: the panel is fully hidden, the buttons are at full size and opacity,
			// dragging is disabled, the line is set to 10dp and the finishing timer is cancelled.
			layoutParam.setMargins(0,0,0,-ll_content_height);
			ll_content.setLayoutParams(layoutParam);
			callWord.setAlpha(1);
			callPhone.setAlpha(1);
			Matrix imageMatrix1 = callPhone.getImageMatrix();
			imageMatrix1.setScale(1,1);
			callPhone.setImageMatrix(imageMatrix1);
			Matrix imageMatrix = callWord.getImageMatrix();
			imageMatrix.setScale(1,1);
			callWord.setImageMatrix(imageMatrix);
			frameLayout.setOnTouchListener(null);
			split_white_line.setVisibility(View.VISIBLE);
			split_white_line.getLayoutParams().height = ViewUtils.Dp2Px(10);
			if(animationTimer != null) {
				animationTimer.cancel();
				animationTimer = null;
			}
		}
	}

	/**
	 * Inclusive bounds check of the event's raw coordinates against the view's position in the
	 * window.
	 */
	private boolean inRangeOfView(View view, MotionEvent ev) {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		return !(ev.getRawX() < location[0]) && !(ev.getRawX() > location[0] + view.getWidth())
				&& !(ev.getRawY() < location[1]) && !(ev.getRawY() > location[1] + view.getHeight());
	}

	private void cloudAccount() {
		// Without a token, or when source is not "1", the panel is hidden and the buttons and band
		// are put in the same end state moveAnimation reaches, with no drag listener.
		if (TextUtils.isEmpty(FileUtils.getShareString("token")) || !"1".equals(FileUtils.getShareString("source"))) {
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
			Matrix imageMatrix1 = callWord.getImageMatrix();
			imageMatrix1.setScale(1, 1);
			callWord.setImageMatrix(imageMatrix1);
			split_white_line.getLayoutParams().height = ViewUtils.Dp2Px(10);
			LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) top_relativewlayout.getLayoutParams();
			layoutParams1.setMargins(0, 0, 0, 0);
			top_relativewlayout.setLayoutParams(layoutParams1);
			return;
		}
		ll_content.setVisibility(View.VISIBLE);
		// Posted so frameLayout has its measured height. The panel is the frame height minus 182dp
		// (roleChoose "2") or 230dp, minus the band. Example: 1920 px at density 3, minus 690 and
		// 180, gives 1050 and a critical distance of 350.
		ll_content.post(new Runnable() {
			@Override
			public void run() {
				LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) top_relativewlayout.getLayoutParams();
				layoutParams1.setMargins(0, top_relativewlayout_height, 0, 0);
				top_relativewlayout.setLayoutParams(layoutParams1);
				if ("2".equals(FileUtils.getShareString("roleChoose"))) {
					ll_content_height = frameLayout.getHeight() - ViewUtils.Dp2Px(182) - top_relativewlayout_height;
				} else {
					ll_content_height = frameLayout.getHeight() - ViewUtils.Dp2Px(230) - top_relativewlayout_height;
				}
				criticalDistance = ll_content_height / 3;
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ll_content.getLayoutParams();
				layoutParams.height = ll_content_height;
				layoutParams.setMargins(0, 0, 0, 0);
				ll_content.setLayoutParams(layoutParams);
				ll_content.setAlpha(1);
				split_white_line.setVisibility(View.GONE);
				callWord.setVisibility(View.GONE);
				callPhone.setVisibility(View.GONE);
				frameLayout.performClick();
			}
		});
		frameLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true for ACTION_DOWN keeps the MOVE and UP events of the same gesture
				// coming to this listener.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mPosY = event.getY();
						mPosX = event.getX();
						break;
					case MotionEvent.ACTION_MOVE:
						// Offset from the touch-down point. Downward movement is clamped to 0, so
						// the panel only travels upward.
						displacement = (int) (event.getY() - mPosY);
						if (displacement < 0) {
							moveAnimation(displacement);
						} else {
							moveAnimation(0);
						}
						break;
					case MotionEvent.ACTION_UP:
						// a tap without movement is forwarded to the consultant buttons under the finger
						if (mPosY == event.getY() && mPosX == event.getX()) {
							if (inRangeOfView(characterConsultant, event)) {
								characterConsultant.performClick();
							}
							if (inRangeOfView(voiceConsultant, event)) {
								voiceConsultant.performClick();
							}
							return true;
						}
						// Released more than criticalDistance upward, the timer finishes the slide
						// through handler; otherwise the panel snaps back to its start.
						if (displacement < -criticalDistance) {
							if (animationTimer == null) {
								animationTimer = new Timer();
							}
							animationTimer.schedule(new TimerTask() {
								@Override
								public void run() {
									handler.sendEmptyMessage(0);
								}
							}, 0, 3);
						} else {
							moveAnimation(0);
						}
						break;
					default:
						break;
				}
				return true;
			}
		});
	}
}
