/*
 * Shows a paged grid of counselors fetched from the server and lets the user re-sort it through a
 * slide-down panel, open a counselor's detail dialog, and start a voice call. Paging state
 * (`page`, `totalPage`, `canLoad`) and the sort type `checkedIndex` are shared between the scroll
 * listener, pull-to-refresh, the filter rows and the two loaders `getData` and `getDataWithPage`.
 * A call goes through several steps. Tapping call runs check-order, then `getVoipnumber`, then
 * `registerSIP` and `addAccount`, which write a SIP account and set `callFlag`. The next
 * SHOULD_CALL broadcast then dials through the `ISipService` bound in `onCreate`.
 */
package com.renvovel.knarfytrebil.player.consultation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import androidx.fragment.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.csipsimple.api.ISipService;
import com.csipsimple.api.SipProfile;
import com.csipsimple.api.SipUri;
import com.csipsimple.db.DBProvider;
import com.csipsimple.service.SipService;
import com.csipsimple.utils.Log;
import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.dialog.CommonDialog;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.my.ConsultationLogActivity;
import com.renvovel.knarfytrebil.player.module.CheckOrderModule;
import com.renvovel.knarfytrebil.player.module.ConsultantDetailModule;
import com.renvovel.knarfytrebil.player.module.ConsultantMainInfo;
import com.renvovel.knarfytrebil.player.module.ConsultantMainModule;
import com.renvovel.knarfytrebil.player.module.GetVOIPModule;
import com.renvovel.knarfytrebil.player.third3.httpzoid.HttpResponse;
import com.renvovel.knarfytrebil.player.third3.httpzoid.NetworkError;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshBase;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshGridView;
import com.renvovel.knarfytrebil.player.util.AppUtils;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.NetWorkUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.view.InnerGridView;
import com.renvovel.knarfytrebil.player.view.RoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * One `onClick` switch serves every clickable view: the title bar, the filter rows, the detail
 * dialog's call button and the grid footer. `onItemClick` opens the detail dialog for a grid cell.
 */
public class VentActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

	private ConsultantMainInfo data;
	private PullToRefreshGridView gridView;
	private RelativeLayout rlTitle;
	private int screenHeight;

	private LinearLayout llChild;
	private LinearLayout ll;
	private ImageView ivCheck;
	/**
	 * Backing list handed to the adapter. While more pages remain, its last element is a null
	 * sentinel that stands for the load-more footer.
	 */
	private List<ConsultantMainInfo> datas = new ArrayList<ConsultantMainInfo>();
	/**
	 * Shared by every detail dialog's skill grid; each counselor-info response clears and refills
	 * it.
	 */
	private List<String> skills = new ArrayList<String>();
	private TextView tvFilter;
	private LinearLayout llFilter;

	private PopupWindow popupWindow;

	/**
	 * Selected sort type, 0 through 5, set by the six filter rows. It is sent as the `type` query
	 * parameter and picks which check mark is shown.
	 */
	private int checkedIndex = 0;
	private View customView = null;
	private ViewGroup viewGroup;
	private LinearLayout tvNoResult;
	private ProgressBar progressBar;

	/**
	 * Next page to request, starting at 1. Refresh and filter changes reset it; the scroll
	 * listener increments it.
	 */
	private int page = 1;
	private int pageCount = 10;
	/**
	 * Set false before an append request goes out and true again on success, so idle scroll events
	 * cannot queue a second load.
	 */
	private boolean canLoad = true;
	/**
	 * One past the last visible position, updated by `onScroll` and read when scrolling stops.
	 */
	private int visibleLastIndex = 0;
	/**
	 * Page count reported by the server; no further page is requested once `page` reaches it.
	 */
	private int totalPage = 1;
	private DisplayImageOptions options = null;
	private CommonDialog commonDialog = null;
	private CustomWaitDialog dialog = null;

	private ImageView ivArrow;
	private RotateAnimation animationDown;
	private RotateAnimation animationUp;

	/**
	 * Status bar height in pixels, subtracted from the screen height when sizing the popup.
	 */
	private int top;

	private View vFloat;

	private AnimatorSet setDown;
	private AnimatorSet setUp;

	/**
	 * True while the filter panel is up, so the next filter tap pulls it down. The end listeners
	 * of `setDown` and `setUp` flip it.
	 */
	private boolean isDown = true;


	private static final int CALL = 1;
	/**
	 * Set by `addAccount` and consumed by the SHOULD_CALL receiver, so each account registration
	 * leads to at most one dialed call.
	 */
	private boolean callFlag;
	/**
	 * SIP target returned by get-voip-num and dialed by the receiver.
	 */
	private String counselor;
	private ISipService service;
	String voip_add;
	String voip_pass;
	private String voipnumber;
	
	private final String mPageName = "VentActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_vent);
		findViewById(R.id.backImage).setOnClickListener(this);
		tvFilter = (TextView) findViewById(R.id.tvFilter);
		llFilter = (LinearLayout) findViewById(R.id.llFilter);
		ivArrow = (ImageView) findViewById(R.id.iv_arrow);
		llFilter.setOnClickListener(this);
		llFilter.setVisibility(View.GONE);
		findViewById(R.id.phone_record).setOnClickListener(this);
		findViewById(R.id.consultant_search).setOnClickListener(this);

		rlTitle = (RelativeLayout) findViewById(R.id.mainTop);

		top = getStatusHeight(this);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		screenHeight = metric.heightPixels;

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		dialog = new CustomWaitDialog(this);

		tvNoResult = (LinearLayout) findViewById(R.id.tv_no_result);

		gridView = (PullToRefreshGridView) findViewById(R.id.gv_consultant);
		gridView.setPullToRefreshOverScrollEnabled(false);
		gridView.setVisibility(View.GONE);
		gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.common_default_avatar)
				.showImageForEmptyUri(R.mipmap.common_default_avatar)
				.showImageOnFail(R.mipmap.common_default_avatar)
				.cacheInMemory(true).cacheOnDisk(true).build();

		// The adapter gets `datas` itself, so the loaders change that list in place and then call
		// `notifyDataSetChanged`.
		adapter = new MainGridAdapter(this, datas, checkedIndex);
		adapter.setOnFooterViewClickListener(this);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);

		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Worked case: 11 adapter items, with the first visible at 5 and 6 visible, gives
				// `visibleLastIndex` 11. Since 11 >= 10, a load starts if `page < totalPage`.
				int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
				int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& visibleLastIndex >= lastIndex - 1 && canLoad) {
					// 滚动到底部时加载下一页
					if (page < totalPage) {
						// `canLoad` is cleared before `page` is incremented, so extra idle events
						// during the request do nothing.
						canLoad = false;
						page++;
						getDataWithPage();
					}
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				visibleLastIndex = firstVisibleItem + visibleItemCount;
			}
		});

		gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				// A pull resets to the first page; `getData` then replaces the whole list instead
				// of appending.
				page = 1;
				pageCount = 10;
				getData();
			}
		});

		viewGroup = (ViewGroup) findViewById(R.id.viewGroup);
		vFloat = findViewById(R.id.v_float);
		vFloat.setOnClickListener(this);

		initAnimation();

		getData();

		// Binds to the SIP service with this activity passed as `outgoing_activity`. The
		// `connection` callback stores the binder in `service`, which the receiver needs before it
		// can dial.
		Intent intent = new Intent("com.csipsimple.service.SipService");
		intent.setPackage(getPackageName());
		intent.putExtra("outgoing_activity",
				new ComponentName(this, VentActivity.class));
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}
	private MainGridAdapter adapter;
	
	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is only registered between `onResume` and `onPause`, so a SHOULD_CALL
		// broadcast sent while paused is not seen here.
		this.registerReceiver(regStateReceiver,
				new IntentFilter("com.csipsimple.service.SHOULD_CALL"));
		MobclickAgent.onResume(this);

	}
	@Override
	protected void onPause() {
		super.onPause();
		this.unregisterReceiver(regStateReceiver);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Walks the filter rows and shows only the check mark at `checkedIndex`. Each row is a
	 * LinearLayout whose first child is the clickable inner row, and its second child is the check
	 * image. After the loop, the `ll`, `llChild` and `ivCheck` fields hold the last row.
	 */
	private void initViewGroup() {

		int count = viewGroup.getChildCount();
		for (int i = 0; i < count; i++) {
			ll = (LinearLayout) viewGroup.getChildAt(i);
			llChild = (LinearLayout) ll.getChildAt(0);
			ivCheck = (ImageView) llChild.getChildAt(1);
			llChild.setOnClickListener(this);

			if (i == checkedIndex) {
				ivCheck.setVisibility(View.VISIBLE);
			} else {
				ivCheck.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void initAnimation() {

		int colorFrom = getResources().getColor(R.color.transparent);
		int colorTo = getResources().getColor(R.color.semi_transparent);

		// `ofFloat` is given a single value, so each animator runs from the panel's current
		// `translationY` to that target.
		ObjectAnimator animatorDown = ObjectAnimator.ofFloat(viewGroup,
				"translationY", new float[] { ViewUtils.Dp2Px(342) });
		ObjectAnimator animatorUp = ObjectAnimator.ofFloat(viewGroup,
				"translationY", new float[] { ViewUtils.Dp2Px(-294) });

		// Fades the overlay `vFloat` from transparent to semi-transparent on the way down;
		// `colorAnimationUp` reverses it.
		ValueAnimator colorAnimationDown = ValueAnimator.ofObject(
				new ArgbEvaluator(), colorFrom, colorTo);

		colorAnimationDown
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animator) {
						vFloat.setBackgroundColor((Integer) animator
								.getAnimatedValue());
					}
				});

		ValueAnimator colorAnimationUp = ValueAnimator.ofObject(
				new ArgbEvaluator(), colorTo, colorFrom);

		colorAnimationUp
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animator) {
						vFloat.setBackgroundColor((Integer) animator
								.getAnimatedValue());
					}
				});

		// Panel slide and overlay fade run together. The overlay becomes visible at the start, and
		// `isDown` turns false only when the animation ends.
		setDown = new AnimatorSet();
		setDown.play(animatorDown).with(colorAnimationDown);
		setDown.setInterpolator(new DecelerateInterpolator());
		setDown.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				vFloat.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				isDown = false;
			}
		});
		setDown.setDuration(400);

		// The overlay is disabled while sliding up so a tap on it cannot restart the animation. At
		// the end it is hidden, re-enabled, and `isDown` goes back to true.
		setUp = new AnimatorSet();
		setUp.play(animatorUp).with(colorAnimationUp);
		setUp.setInterpolator(new AccelerateInterpolator());
		setUp.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				vFloat.setEnabled(false);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				vFloat.setVisibility(View.GONE);
				vFloat.setEnabled(true);
				isDown = true;
			}
		});

		// The arrow turns about its own centre, and `setFillAfter` keeps the final angle. The
		// duration of `animationUp` is set on each call by `pullUp` or `pullUpAtOnce`.
		animationDown = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animationDown.setDuration(400);
		animationDown.setFillAfter(true);

		animationUp = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animationUp.setFillAfter(true);
	}

	private void pullDown() {
		setDown.start();
		ivArrow.startAnimation(animationDown);
	}

	private void pullUp() {
		// The duration is set again on every call because `pullUpAtOnce` leaves both the set and
		// the arrow animation at 10 ms.
		setUp.setDuration(400);
		setUp.start();
		animationUp.setDuration(400);
		ivArrow.startAnimation(animationUp);
	}

	/**
	 * Used after a filter row is chosen, so the panel closes almost at once before the reload
	 * starts.
	 */
	private void pullUpAtOnce() {
		setUp.setDuration(10);
		setUp.start();
		animationUp.setDuration(10);
		ivArrow.startAnimation(animationUp);
	}

	/**
	 * Reads the top of the window's visible frame. If that is 0, it loads `status_bar_height` from
	 * the internal dimension class by reflection and converts it to pixels. If the reflection
	 * throws, the stack trace is printed and 0 is returned.
	 */
	public int getStatusHeight(Activity activity) {
		int statusHeight = 0;
		Rect localRect = new Rect();
		activity.getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(localRect);
		statusHeight = localRect.top;
		if (0 == statusHeight) {
			// Fall back to the internal status_bar_height dimension
			Class<?> localClass;
			try {
				localClass = Class.forName("com.android.internal.R$dimen");
				Object localObject = localClass.newInstance();
				int resourceId = Integer.parseInt(localClass
						.getField("status_bar_height").get(localObject)
						.toString());
				statusHeight = activity.getResources().getDimensionPixelSize(resourceId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return statusHeight;
	}

	/**
	 * Loads page `page` for the current sort type and replaces the list. The wait dialog, progress
	 * bar and pull-refresh state are cleared on success, error and failure alike.
	 */
	private void getData() {
		dialog.show();
		String url = "https://api.example/v1/counseling/counselor-list" + "?type=" +
				checkedIndex + "&page=" + page + "&page_size=" + pageCount + "&access-token=" + FileUtils.getShareString("token");
		HttpUtil.httpGet(url, null, new ResHandler<ConsultantMainModule>() {

			@Override
			public void success(ConsultantMainModule data) {
				dialog.dismiss();
				progressBar.setVisibility(View.GONE);
				if (null != gridView && gridView.isRefreshing()) {
					gridView.onRefreshComplete();
				}
				llFilter.setVisibility(View.VISIBLE);
				// An empty list shows the no-result view and leaves `datas` untouched. Otherwise
				// the list is cleared first so that a refresh or filter change replaces the rows.
				if (data != null && data.getData().getList().size() > 0) {
					datas.clear();
					gridView.setVisibility(View.VISIBLE);
					tvNoResult.setVisibility(View.GONE);
					canLoad = true;
					totalPage = data.getData().getPageCount();
					// Example: on page 1 of 3 the footer is enabled and a null is appended after
					// the rows. On page 3 of 3 there is no footer and no null.
					if (page >= totalPage) {
						adapter.setFootreViewEnable(false);
						datas.addAll(data.getData().getList());
						adapter.notifyDataSetChanged();
					} else {
						adapter.setFootreViewEnable(true);
						datas.addAll(data.getData().getList());
						datas.add(null);
						adapter.notifyDataSetChanged();
					}
				} else {
					tvNoResult.setVisibility(View.VISIBLE);
					gridView.setVisibility(View.GONE);
				}

			}

			@Override
			public void error(String message, HttpResponse response) {
				super.error(message, response);
				dialog.dismiss();
				progressBar.setVisibility(View.GONE);
				if (null != gridView && gridView.isRefreshing()) {
					gridView.onRefreshComplete();
				}
			}

			@Override
			public void failure(NetworkError error) {
				super.failure(error);
				dialog.dismiss();
				progressBar.setVisibility(View.GONE);
				if (null != gridView && gridView.isRefreshing()) {
					gridView.onRefreshComplete();
				}
			}
		});
	}

	/**
	 * Appends the next page. The footer status is 2 while the request is out and 3 after an error
	 * or failure; `foot_view_layout` only retries when it is 1.
	 */
	private void getDataWithPage() {
		dialog.show();
		adapter.setFooterViewStatus(2);
		String url = "https://api.example/v1/counseling/counselor-list" + "?type=" +
				checkedIndex + "&page=" + page + "&page_size=" + pageCount + "&access-token=" + FileUtils.getShareString("token");

		HttpUtil.httpGet(url, null, new ResHandler<ConsultantMainModule>() {

			@Override
			public void success(ConsultantMainModule data) {
				dialog.dismiss();
				if (data != null) {
					// Removes the trailing null sentinel before appending, so the footer stays
					// last. Example: 10 rows plus a null makes 11; removing the null gives 10,
					// adding 10 gives 20, and a new null follows if more pages remain.
					if (adapter.isFooterViewEnable()) {
						datas.remove(datas.get(datas.size() - 1));
					}
					canLoad = true;
					if (page >= totalPage) {
						adapter.setFootreViewEnable(false);
						datas.addAll(data.getData().getList());
						adapter.notifyDataSetChanged();
					} else {
						adapter.setFootreViewEnable(true);
						datas.addAll(data.getData().getList());
						datas.add(null);
						adapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void failure(NetworkError error) {
				super.failure(error);
				adapter.setFooterViewStatus(3);
				dialog.dismiss();
			}

			@Override
			public void error(String message, HttpResponse response) {
				super.error(message, response);
				adapter.setFooterViewStatus(3);
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backImage:
			// Back closes an open popup first and only finishes the activity when no popup is
			// showing.
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
				popupWindow = null;
			} else {
				VentActivity.this.finish();
			}
			break;
		case R.id.v_float:
			pullUp();
			break;
		// Each filter row closes the popup and the panel. Only a change of selection resets to
		// page 1, updates the adapter type and reloads; choosing the current row just closes the
		// panel.
		case R.id.ll_intelligent:
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			pullUpAtOnce();
			if (checkedIndex != 0) {
				checkedIndex = 0;
				tvFilter.setText("智能推荐");
				page = 1;
				adapter.setType(checkedIndex);
				progressBar.setVisibility(View.VISIBLE);
				getData();
			}
			break;
		case R.id.ll_comment_best:
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			pullUpAtOnce();
			if (checkedIndex != 1) {
				checkedIndex = 1;
				tvFilter.setText("评价最棒");
				page = 1;
				adapter.setType(checkedIndex);
				progressBar.setVisibility(View.VISIBLE);
				getData();
			}
			break;
		case R.id.ll_consultation_most:
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			pullUpAtOnce();
			if (checkedIndex != 2) {
				tvFilter.setText("咨询最多");
				checkedIndex = 2;
				page = 1;
				adapter.setType(checkedIndex);
				progressBar.setVisibility(View.VISIBLE);
				getData();
			}
			break;
		case R.id.ll_not_busy:
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			pullUpAtOnce();
			if (checkedIndex != 3) {
				tvFilter.setText("只看有空");
				checkedIndex = 3;
				page = 1;
				adapter.setType(checkedIndex);
				progressBar.setVisibility(View.VISIBLE);
				getData();
			}
			break;
		case R.id.ll_price_decrease:
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			pullUpAtOnce();
			if (checkedIndex != 4) {
				checkedIndex = 4;
				tvFilter.setText("价格最高");
				page = 1;
				adapter.setType(checkedIndex);
				progressBar.setVisibility(View.VISIBLE);
				getData();
			}
			break;
		case R.id.ll_price_increase:
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			pullUpAtOnce();
			if (checkedIndex != 5) {
				checkedIndex = 5;
				tvFilter.setText("价格最低");
				page = 1;
				adapter.setType(checkedIndex);
				progressBar.setVisibility(View.VISIBLE);
				getData();
			}
			break;
		case R.id.llFilter:
			// Check marks are refreshed from `checkedIndex` before the panel moves; `isDown`
			// decides the direction.
			initViewGroup();
			if (isDown) {
				pullDown();
			} else {
				pullUp();
			}
			break;
		case R.id.phone_record:
			startActivity(new Intent(VentActivity.this,
					ConsultationLogActivity.class));
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.consultant_search:// 进入搜索页面
			startActivity(new Intent(VentActivity.this,
					ConsultationSearchActivity.class));
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;

		case R.id.tv_call:// 点击拨打
			// If the app-wide map says a call is in progress, the calling screen is reopened
			// instead of starting a new order check.
			if (PlayApplication.getMyApplication().getMap().get("isCalling") != null) {
				if ((boolean) PlayApplication.getMyApplication().getMap()
						.get("isCalling")) {
					Intent callingIntent = new Intent(VentActivity.this,
							CallingActivity.class);
					startActivity(callingIntent);
					break;
				}
			}
			String url = "https://api.example/v1/counseling/check-order" + "?type=0"
					+ "&access-token=" + FileUtils.getShareString("token");
			HttpUtil.httpGet(url, null, new ResHandler<CheckOrderModule>() {
				@Override
				public void success(CheckOrderModule checkOrderModule) {
					// A refusal carries no data, only its message.
					if (checkOrderModule.getCode() != 0) {
						ViewUtils.showMiddleToast(checkOrderModule.getMsg());
						return;
					}
					// With check "1", the result goes to a pay screen picked by `channel_type`:
					// "1" leads to `NewRandomPayActivity` with split time fields, and any other
					// value leads to `CallingPayActivity` with the formatted duration. Any other
					// check value starts a new call.
					if ("1".equals(checkOrderModule.getData().getCheck())) {
						// Seconds become a GMT Calendar so its fields split the duration: 3725
						// gives 1 h, 2 min and 5 s. `Calendar.HOUR` runs from 0 to 11, so 13 hours
						// reads as 1.
						Calendar c = Calendar.getInstance();
						c.setTimeZone(TimeZone.getTimeZone("GMT"));
						c.setTime(new Date(Long.parseLong(checkOrderModule
								.getData().getDuration()) * 1000));
						Intent intent;
						if ("1".equals(checkOrderModule.getData()
								.getChannel_type())) {
							intent = new Intent(VentActivity.this,
									NewRandomPayActivity.class);
							intent.putExtra("money", checkOrderModule.getData()
									.getTotal());
							intent.putExtra("headerImage", checkOrderModule
									.getData().getAvatar());
							intent.putExtra("is_comment", checkOrderModule
									.getData().getIs_comment());
							intent.putExtra("consultantname",
									checkOrderModule.getData()
											.getCounselor_name());
							intent.putExtra("orderId", checkOrderModule
									.getData().getOrder_sn());
							int hour = c.get(Calendar.HOUR);
							int minute = c.get(Calendar.MINUTE);
							int second = c.get(Calendar.SECOND);
							intent.putExtra("hour", hour);
							intent.putExtra("minute", minute);
							intent.putExtra("second", second);
							intent.putExtra("userMoney", checkOrderModule
									.getData().getUser_money());
							intent.putExtra("amountPaid", checkOrderModule
									.getData().getAmount_paid());
							intent.putExtra("total", checkOrderModule.getData()
									.getTotal());
							intent.putExtra("suggested_price",
									checkOrderModule.getData()
											.getSuggested_price());
							startActivity(intent);
						} else {
							intent = new Intent(VentActivity.this,
									CallingPayActivity.class);
							intent.putExtra("money", checkOrderModule.getData()
									.getTotal());
							intent.putExtra("headerImage", checkOrderModule
									.getData().getAvatar());
							intent.putExtra("consultantname",
									checkOrderModule.getData()
											.getCounselor_name());
							intent.putExtra("orderId", checkOrderModule
									.getData().getOrder_sn());
							intent.putExtra("is_comment", checkOrderModule
									.getData().getIs_comment());
							intent.putExtra("time", checkOrderModule.getData()
									.getFormat_duration());
							intent.putExtra("price", checkOrderModule.getData()
									.getPrice());
							intent.putExtra("amountPaid", checkOrderModule
									.getData().getAmount_paid());
							intent.putExtra("userMoney", checkOrderModule
									.getData().getUser_money());
							startActivity(intent);
						}
					} else {
						Map<String, Object> map = PlayApplication
								.getMyApplication().getMap();
						// `view` here is the dialog's `tv_call`, whose tag is the map built in
						// `showDialog`.
						Map<String, Object> tag_m = (Map<String, Object>) view.getTag();
						// With Wi-Fi off, a 2G connection stops the call with a toast and any
						// other mobile class sets `G34G` true. With Wi-Fi on, `G34G` is set false.
						if (!AppUtils.isWifiOn()) {
							if (NetWorkUtil.NETWORK_CLASS_2_G == NetWorkUtil.getNetworkClass()) {
								ViewUtils.showMiddleToast("您的网络环境不稳定，无法连接通话");
								return;
							} else {
								map.put("G34G", true);
							}
						} else {
							map.put("G34G", false);
						}
						dialog.show();
						// `getVoipnumber` is asynchronous, so the counselor fields below are put
						// into the shared map right after the request starts, before any response.
						// Then the detail dialog closes.
						getVoipnumber(tag_m.get("counselorId").toString(), map);
						map.put("consultantname", tag_m.get("username"));
						map.put("headerImage", tag_m.get("imgAvatar"));
						map.put("flag", "fix");
						map.put("price", tag_m.get("price"));
						map.put("consultantId", tag_m.get("counselorId"));
						((Dialog) tag_m.get("dialog")).dismiss();
					}
				}

			});

			break;
		case R.id.foot_view_layout:
			// Tapping the footer reloads only in status 1, while `footview_button` reloads
			// unconditionally.
			if (adapter != null
					&& adapter.getFooterView().getStatus() == 1) {
				getDataWithPage();
			}
			break;
		case R.id.footview_button:
			getDataWithPage();
			break;
		}
	}

	private BroadcastReceiver regStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("sipdebug", "state change broadcast");
			// `callFlag` is cleared before dialing so repeated SHOULD_CALL broadcasts make only
			// one call. The wait dialog is dismissed only if `makeCallWithOptions` returns without
			// throwing.
			if (intent.getAction().equals("com.csipsimple.service.SHOULD_CALL")) {
				if (callFlag) {
					callFlag = false;
					try {
						service.makeCallWithOptions(counselor, CALL, null);
						dialog.dismiss();
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Holds the `ISipService` proxy while bound and clears it on disconnect. The receiver reads it
	 * when dialing.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.d("sipdebug", "service onServiceConnected");
			service = ISipService.Stub.asInterface(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	/**
	 * On code 0 with data, stores the SIP user, counselor target, address and password, copies the
	 * password into the shared map, and registers the account. Any other code shows the server
	 * message. `complete` dismisses the wait dialog either way.
	 */
	public void getVoipnumber(String consultantId, final Map<String, Object> map) {
		String url = "https://api.example/v1/counseling/get-voip-num" + "?counselor_id=" + consultantId +
				"&type=0&access-token=" + FileUtils.getShareString("token");
		HttpUtil.httpGet(url, null, new ResHandler<GetVOIPModule>() {
			@Override
			public void success(GetVOIPModule data) {
				if (data.getCode() == 0 && data.getData() != null){
					voipnumber = data.getData().getUser();
					counselor = data.getData().getCounselor();
					voip_add = data.getData().getVoip_add();
					voip_pass = data.getData().getVoip_pass();
					Log.d("sipdebug", "get voip ok " + voipnumber);
					map.put("voip_pass", voip_pass);
					registerSIP();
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
	 * Counts stored SIP accounts. With none, one is added. With exactly one, rows marked active=1
	 * are deleted first and a new one is added. With two or more nothing is added, so `callFlag`
	 * is not set and no call follows.
	 */
	public void registerSIP() {
		Cursor c = this.getContentResolver().query(SipProfile.ACCOUNT_URI,
				new String[] { "id" }, null, null, null);

		int count = 0;
		if (c != null) {
			try {
				count = c.getCount();
			} catch (Exception e) {
				Log.e("error", "Something went wrong while retrieving the account", e);
			} finally {
				c.close();
			}
		}
		if (count == 0) {
			addAccount();

		} else if (count == 1) {
			this.getContentResolver().delete(SipProfile.ACCOUNT_URI,
					"active" + "=?",
					new String[] { Integer.toString(1) });
			Log.d("sipdebug", "delete one account");
			addAccount();
		}
	}

	public void addAccount() {
		// Starts the SIP service and sets `callFlag` before the account is written, so the
		// SHOULD_CALL that follows registration finds the flag set.
		startService(new Intent(this, SipService.class));
		callFlag = true;

		SipProfile account = null;
		account = SipProfile.getProfileFromDbId(this, -1,
				DBProvider.ACCOUNT_FULL_PROJECTION);
		// The account always gets id 1. `acc_id` wraps the encoded user and host: user u at
		// address h gives `<sip:u@h>`, and the registrar and only proxy are `sip:h`.
		account.id = 1;
		account.display_name = voipnumber;
		account.acc_id = "<sip:" + SipUri.encodeUser(voipnumber) + "@"
				+ voip_add + ">";
		String regUri = "sip:" + voip_add;
		account.reg_uri = regUri;
		account.proxies = new String[] { regUri };
		account.realm = "*";
		account.username = voipnumber.trim();
		account.data = voip_pass;
		account.scheme = "Digest";
		account.datatype = 0;
		account.transport = 2;
		this.getContentResolver().insert(
				SipProfile.ACCOUNT_URI, account.getDbContentValues());
		Log.d("sipdebug", "add one account");
		// The stored id is read back from the first row and broadcast with ACCOUNT_CHANGED.
		Cursor c = this.getContentResolver().query(SipProfile.ACCOUNT_URI,
				new String[] { "id" }, null, null, null);
		if (c.moveToFirst()) {
			Long accountId = c.getLong(0);
			Intent intent = new Intent("com.csipsimple.service.ACCOUNT_CHANGED");
			intent.putExtra("id", accountId);
			sendBroadcast(intent);
		}
	}

	/**
	 * The popup view is inflated once and reused. The popup's height is the screen height minus
	 * the status bar minus `Dp2Px(48)`: 1920 − 72 − 144 = 1704 if that call returns 144.
	 */
	public void initPopupWindow() {
		if (customView == null) {
			customView = getLayoutInflater().inflate(
					R.layout.item_consultant_sort, null, false);
		}
		// From here on `viewGroup` refers to the popup's row group, while the animators built in
		// `initAnimation` keep their earlier target.
		viewGroup = (ViewGroup) customView.findViewById(R.id.viewGroup);

		if (popupWindow == null) {
			popupWindow = new PopupWindow(customView,
					RelativeLayout.LayoutParams.MATCH_PARENT, (screenHeight - top - ViewUtils.Dp2Px(48)), true);
		}
		// Any touch on the popup content dismisses it. Returning false lets the touch carry on to
		// the rows.
		customView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				return false;
			}
		});
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		int count = viewGroup.getChildCount();
		for (int i = 0; i < count; i++) {
			ll = (LinearLayout) viewGroup.getChildAt(i);
			llChild = (LinearLayout) ll.getChildAt(0);
			ivCheck = (ImageView) llChild.getChildAt(1);
			llChild.setOnClickListener(this);

			if (i == checkedIndex) {
				ivCheck.setVisibility(View.VISIBLE);
			} else {
				ivCheck.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The popup is dismissed and dropped before the SIP service is unbound.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		popupWindow = null;
		super.onDestroy();
		unbindService(connection);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		data = datas.get(position);
		float price = Float.parseFloat(data.getPrice());
		showDialog(data.getAvatar(), data.getUsername(), price,
				data.getOnline_status(), data.getCounselor_id());
	}

	private void showDialog(String imgAvatar, String username, float price,
							String onlineStatus, String counselorId) {
		View tempView = getLayoutInflater().inflate(
				R.layout.dialog_consultation_vent, null);
		final InnerGridView gvSkill = (InnerGridView) tempView
				.findViewById(R.id.gv_skill);
		RoundImageView ivAvatar = (RoundImageView) tempView
				.findViewById(R.id.iv_avatar);
		TextView tvUserName = (TextView) tempView.findViewById(R.id.tv_username);
		TextView tvPrice = (TextView) tempView.findViewById(R.id.tv_price);
		TextView tvCall = (TextView) tempView.findViewById(R.id.tv_call);
		TextView tvWait = (TextView) tempView.findViewById(R.id.tv_wait);
		final TextView tvIntro = (TextView) tempView.findViewById(R.id.tv_intro);
		final LinearLayout llLoading = (LinearLayout) tempView
				.findViewById(R.id.ll_load);
		final LinearLayout llNoResult = (LinearLayout) tempView
				.findViewById(R.id.ll_no_result);
		final ScrollView svContent = (ScrollView) tempView
				.findViewById(R.id.sv_content);
		tvUserName.setText(username);
		// A float is concatenated, so 2.5 shows as "2.5元/分" and 3 shows as "3.0元/分".
		tvPrice.setText(price + "元/分");
		// Online status "1" shows the call button; any other value shows the online-reminder
		// button.
		if ("1".equals(onlineStatus)) {
			tvCall.setVisibility(View.VISIBLE);
			tvWait.setVisibility(View.GONE);
		} else {
			tvCall.setVisibility(View.GONE);
			tvWait.setVisibility(View.VISIBLE);
		}
		ImageLoader.getInstance().displayImage(imgAvatar, ivAvatar, options);
		final SkillAdapter skillAdapter = new SkillAdapter(this, skills);
		gvSkill.setAdapter(skillAdapter);
		// This local dialog hides the wait-dialog field of the same name, and it is the one stored
		// in the tag map.
		final Dialog dialog = new Dialog(VentActivity.this, R.style.CustomDialog);
		dialog.setContentView(tempView);
		tempView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				return false;
			}
		});
		tempView.findViewById(R.id.ll_call).setOnClickListener(this);

		// `tvCall` carries everything the `tv_call` case in `onClick` needs, including the dialog
		// it must dismiss.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("imgAvatar", imgAvatar);
		map.put("username", username);
		map.put("price", price);
		map.put("counselorId", counselorId);
		map.put("dialog", dialog);

		tvCall.setTag(map);
		tvCall.setOnClickListener(this);
		tvWait.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {// 点击开通上线提醒按钮
				dialog.dismiss();
				ViewUtils.showMiddleToast("已开通上线提醒");
			}
		});
		dialog.show();
		String url = "https://api.example/v1/counseling/get-counselor-info" + "?counselor_id=" + counselorId +
				"&access-token=" + FileUtils.getShareString("token");

		HttpUtil.httpGet(url, null, new ResHandler<ConsultantDetailModule>() {
			@Override
			public void success(ConsultantDetailModule data) {
				// A null response replaces the loading view with the no-result view. Otherwise the
				// shared `skills` list is refilled and the intro shown.
				if (null == data) {
					llLoading.setVisibility(View.GONE);
					svContent.setVisibility(View.GONE);
					llNoResult.setVisibility(View.VISIBLE);
					return;
				}
				skills.clear();
				skills.addAll(data.getData().getAdvantage());
				skillAdapter.notifyDataSetChanged();
				tvIntro.setText(data.getData().getIntro());
				svContent.setVisibility(View.VISIBLE);
				llLoading.setVisibility(View.GONE);
				llNoResult.setVisibility(View.GONE);
			}
		});
	}
	
	
}
