/*
 * Shows the college's courses as a paged pull-to-refresh list, fetched over HTTP with the filter
 * that the host activity supplies through its callback. onCreateView builds the list and image
 * options, registers three broadcast receivers, copies the filter into screeningConditions and
 * loads page 1. Pulling down resets the page to 1 and pulling up asks for the next page. getData's
 * callbacks then replace or append rows, stop the refresh and turn off pulling up once the last
 * page has loaded. Broadcasts either update one course's state and like count or start a full
 * reload.
 */
package com.renvovel.knarfytrebil.player.college;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.community.DismissCustomDialogReceiver;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.colleage.CollegeCourseInfo;
import com.renvovel.knarfytrebil.player.module.colleage.CollegeCourseMoudle;
import com.renvovel.knarfytrebil.player.module.colleage.ScreeningConditions;
import com.renvovel.knarfytrebil.player.third3.httpzoid.NetworkError;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshBase;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshListView;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 学院所有的课程
 *
 */
public class CourseAllFragment extends Fragment {

	/**
	 * Shared by the adapter, the click handler and changeCommentNum; a page-1 result replaces its
	 * contents and later pages append to it.
	 */
	private List<CollegeCourseInfo> dataList = new ArrayList<>();
	private DisplayImageOptions options = null;
	private MyPullToRefreshAdapter myPullToRefreshAdapter;

	private CustomWaitDialog dialog;

	/**
	 * Raised before a pull-up request and lowered again on failure or a nonzero code, but never
	 * below 1.
	 */
	private int page = 1;// 请求数据或的页码值
	/**
	 * Stays 0 until a successful response sets it, so page >= totalPage holds for any page before
	 * that.
	 */
	private int totalPage = 0;//总页码值
	private View view;
	private PullToRefreshListView pullToRefreshListView;
	private View footView;
	private DismissCustomDialogReceiver dismissCustomDialogReceiver;
	private UpdataReceive updataReceive;
	private RefreshReceive refreshReceive;
	/**
	 * Form and sort of the filter at the last reload; onHiddenChanged compares it with the host's
	 * current filter to decide whether to reload.
	 */
	private ScreeningConditions screeningConditions = new ScreeningConditions();

	private NewCollegeMainFragment.NewCollegeCallBack callBack;
	private LinearLayout ll_rabbit;
	private LinearLayout ll_refresh;

	@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// Throws ClassCastException unless the host activity implements NewCollegeCallBack;
			// onCreateView and every handler after it depend on callBack being set here.
			callBack = (NewCollegeMainFragment.NewCollegeCallBack)activity;
		}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_course_all, container, false);
		pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.listView);
		footView = View.inflate(getActivity(), R.layout.new_collect_list_foot_view, null);
		ll_rabbit = (LinearLayout) view.findViewById(R.id.ll_rabbit);
		ll_refresh = (LinearLayout) view.findViewById(R.id.ll_refresh);
		dialog = new CustomWaitDialog(getActivity());
		//注册挂起动态做注册生成挂起弹出窗口的广播对象
		updataReceive = new UpdataReceive();
		refreshReceive = new RefreshReceive();
		//创建挂起弹出窗口关闭广播对象并注册挂起弹出窗口关闭广播对象
		dismissCustomDialogReceiver = new DismissCustomDialogReceiver(dialog);
		// Registered here and unregistered in onDestroyView, so each receiver lives exactly as
		// long as this fragment's view.
		getActivity().registerReceiver(dismissCustomDialogReceiver, new IntentFilter("com.gracepay.action"));
		getActivity().registerReceiver(updataReceive, new IntentFilter("com.renvovel.college.COURSE_ACTION"));
		getActivity().registerReceiver(refreshReceive, new IntentFilter("com.renvovel.college._CHANGE_MAJOR"));

		//定义图片展示格式
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.head_default) // resource or drawable
				.showImageForEmptyUri(R.mipmap.head_default) // resource or drawable
				.showImageOnFail(R.mipmap.head_default) // resource or drawable
				.cacheInMemory(false)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(8))
				.build();

		// BOTH allows pull-down reload and pull-up paging; complete() narrows it to
		// PULL_FROM_START after the last page.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		myPullToRefreshAdapter = new MyPullToRefreshAdapter();
		pullToRefreshListView.setAdapter(myPullToRefreshAdapter);
		// Records the filter before the first request, so showing the fragment again with an
		// unchanged filter does not reload.
		screeningConditions.setForm(callBack.getFilter().getForm());
		screeningConditions.setSort(callBack.getFilter().getSort());
		page = 1;
		getData();
		setListener();

		return view;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if(!hidden) {
			// Reloads only when the fragment becomes visible and the host's filter differs from
			// the one last recorded.
			if(!callBack.getFilter().equals(screeningConditions)) {
				setRefreshing();
			}
		}
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(dismissCustomDialogReceiver);
		getActivity().unregisterReceiver(updataReceive);
		getActivity().unregisterReceiver(refreshReceive);
		super.onDestroyView();
	}

	/**
	 * 整个界面从新刷新  从第一页开始获取
	 */
	public void setRefreshing() {
		// The mode is limited to pulling from the start, so the programmatic refresh is a
		// pull-down one, whose handler resets page to 1 and restores BOTH.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullToRefreshListView.setRefreshing();
		// getData reads the host filter directly; this copy only records what was requested, for
		// the check in onHiddenChanged.
		screeningConditions.setForm(callBack.getFilter().getForm());
		screeningConditions.setSort(callBack.getFilter().getSort());
	}
	/**
	 * 获取数据
	 */

	private void getData() {
		// A pull gesture already shows the list's own progress indicator, so the wait dialog
		// appears only for other loads, such as the first one.
		if (!pullToRefreshListView.isRefreshing()) {
			dialog.show();
		}
		// Requests 10 courses per page using the current page, the host filter's sort and form,
		// and the token from shared storage.
		String url = "https://api.example/v2/college/course-list?type=0&page=" + page +"&filter=" + callBack.getFilter().getSort() + "&form=" + callBack.getFilter().getForm() + "&page_size=10&access-token=" + FileUtils.getShareString("token");
		HttpUtil.httpGet(url, null, new ResHandler<CollegeCourseMoudle>() {

			@Override
			public void success(CollegeCourseMoudle data) {
				ll_refresh.setVisibility(View.GONE);
				if (data != null) {
					// A nonzero code rolls the page back so the next pull-up retries it; for
					// example, a failed page 3 leaves page at 2, and pulling up asks for 3 again.
					if (data.getCode() != 0) {
						if (page > 1) {
							page--;
						}
						ViewUtils.showMiddleToast(data.getMsg());
					} else {
						// A response without a list leaves the current rows untouched.
						if (data.getData() != null && data.getData().getList() != null) {
							if (page==1){
								dataList.clear();
							}
							pullToRefreshListView.setVisibility(View.VISIBLE);
							ll_rabbit.setVisibility(View.GONE);
							//在dataList后面追加   所有的课程的数据
							dataList.addAll(data.getData().getList());
							//提示数据改变 重新刷新数据
							myPullToRefreshAdapter.notifyDataSetChanged();
							//获取到总页数的页码值
							totalPage = data.getData().getPageCount();
							// After a fresh first page the list jumps back to the top instead of
							// keeping an old scroll position.
							if (page == 1){
								pullToRefreshListView.getRefreshableView().setSelection(0);
							}
						}
					}
				}
			}

			//完成
			@Override
			public void complete() {
				//不让出现等待提醒窗
				dialog.dismiss();
				//停止刷新
				pullToRefreshListView.onRefreshComplete();

				//如果页码值查过了总页码值则添加foot并设置Mode显示为下啦刷新状态，提示没有更多数据了
				if(page>=totalPage){
					// Removing the footer first keeps it from being added twice; for example, with
					// totalPage 3, after page 3 the footer appears and pulling up is turned off.
					// The false flag makes the footer row unselectable.
					pullToRefreshListView.getRefreshableView().removeFooterView(footView);
					pullToRefreshListView.getRefreshableView().addFooterView(footView,null,false);
					pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}

				// With no rows at all, the placeholder view replaces the list.
				if(dataList.size() <= 0){
					pullToRefreshListView.setVisibility(View.GONE);
					ll_rabbit.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void failure(NetworkError error) {
				if (page > 1) {
					page--;
				}
				// The refresh indicator is stopped half a second later, posted to the list view's
				// thread.
				pullToRefreshListView.postDelayed(new Runnable() {
					@Override
					public void run() {
						pullToRefreshListView.onRefreshComplete();
					}
				}, 500);
				dialog.dismiss();
				// Only when nothing has been loaded does the retry view take the list's place;
				// with existing rows, the list stays as it is.
				if(dataList.size() <= 0){
					pullToRefreshListView.setVisibility(View.GONE);
					ll_refresh.setVisibility(View.VISIBLE);
					ll_refresh.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Retries with the current page value, which the rollback above keeps
							// at 1 when a first load failed, then records the filter as a reload
							// does.
							getData();
							screeningConditions.setForm(callBack.getFilter().getForm());
							screeningConditions.setSort(callBack.getFilter().getSort());
						}
					});
				}
				super.failure(error);
			}
		});
	}

	/**
	 * pullToRefreshListView的监听方法
	 */
	private void setListener() {
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Resetting to page 1, restoring BOTH and dropping the footer re-enable paging
				// after a previous load reached the last page.
				page = 1;
				getData();
				pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
				pullToRefreshListView.getRefreshableView().removeFooterView(footView);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Raised before the request; getData lowers it again if the request fails.
				page++;
				getData();
			}
		});

		//pullToRefreshListView的条目的点击事件监听方法
		pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// No stored token means the user is not logged in, so the host's login dialog is
				// shown instead of opening the course.
				if(FileUtils.getShareString("token") == null){
					callBack.showLoginDialog();
				}else {
					//点击条目后往新的界面传入对应的条目的课程ID
					Intent intent;
					// List positions are one greater than dataList indices, so position - 1 maps
					// the tapped row to its course. Lesson type "2" opens CourseDetailActivity and
					// any other type opens the H5 page.
					if("2".equals(dataList.get(position - 1).getLesson_type())){
						intent = new Intent(getActivity(),CourseDetailActivity.class);
					}else {
						intent= new Intent(getActivity(),CourseDetailH5Activity.class);
					}
					intent.putExtra("lesson_id",dataList.get(position - 1).getLesson_id());
					intent.putExtra("from",dataList.get(position - 1).getFrom());
					startActivity(intent);
				}
			}
		});
	}

	
	/**
	 * Reads dataList directly; getItem and getItemId return placeholders, which is why the click
	 * handler indexes dataList itself.
	 */
	public class MyPullToRefreshAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			CollegeCourseInfo data = dataList.get(position);
			final ViewHolder holder;
			// Rows are recycled: a new row is inflated and given a holder only when no convertView
			// is passed in; otherwise the stored holder is reused.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.item_new_college_main, null);
				holder = new ViewHolder();

				holder.tvStudy = (TextView) convertView.findViewById(R.id.tvStudy);
				holder.imageViewPhoto = (ImageView) convertView.findViewById(R.id.imageViewPhoto);;
				holder.imageViewMedia	= (ImageView) convertView.findViewById(R.id.imageViewMedia);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.from = (TextView) convertView.findViewById(R.id.from);
				holder.commentNum = (TextView) convertView.findViewById(R.id.commentNum);
				holder.loveNum = (TextView) convertView.findViewById(R.id.loveNum);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.title.setText(data.getTitle());
			holder.from.setText(data.getFrom());
			holder.commentNum.setText(" " + data.getComment());
			holder.loveNum.setText(" " +data.getLove());

			ImageLoader.getInstance().displayImage(data.getImage(), holder.imageViewPhoto, options);
			// Type "1" hides the media icon with INVISIBLE, so the row keeps its layout space.
			if("1".equals(data.getLesson_type())){
				holder.imageViewMedia.setVisibility(View.INVISIBLE);
			}else {
				holder.imageViewMedia.setVisibility(View.VISIBLE);
			}

			//是否完成课程右上角状态显示
			switch (data.getIs_do()) {
				case "0":
					holder.tvStudy.setText(R.string.college_go_class);
					holder.tvStudy.setTextColor(getResources().getColor(R.color.college_go_class_color));
					break;
				case "1":
					holder.tvStudy.setText(R.string.college_go_do_homework);
					holder.tvStudy.setTextColor(getResources().getColor(R.color.college_go_do_homework_color));
					break;
				case "2":
					holder.tvStudy.setText(R.string.college_has_learning);
					holder.tvStudy.setTextColor(getResources().getColor(R.color.college_has_learning_color));
					break;
				default:
					holder.tvStudy.setText("");
					break;
			}

			return convertView;
		}

		class ViewHolder {
			TextView tvStudy;
			ImageView imageViewPhoto;
			ImageView imageViewMedia;
			TextView title;
			TextView from;
			TextView commentNum;
			TextView loveNum;
		}
	}

	/**
	 * 课程详情页面 去做单独的更新点赞 和 评论数
	 */
	private void changeCommentNum(String lesson_id, int commentNum,int loveNum) {
		// Linear search that stops at the first course with a matching lesson_id; it marks that
		// course as learned ("2") and changes its like count only when loveNum is not -1.
		for(int i = 0; i < dataList.size(); i++){
			if (dataList.get(i).getLesson_id().equals(lesson_id)){
				dataList.get(i).setIs_do("2");
				myPullToRefreshAdapter.notifyDataSetChanged();
				if (loveNum!=-1){
					dataList.get(i).setLove(loveNum);
				}
				myPullToRefreshAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	public class UpdataReceive extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {

			// A missing, empty or non-numeric "love" extra leaves loveNum at -1, which
			// changeCommentNum reads as "keep the current count"; for example, " 12 " is trimmed
			// and parsed to 12.
			String id = intent.getStringExtra("lesson_id");
			int comment = intent.getIntExtra("comment",0);
			String love = intent.getStringExtra("love");
			int loveNum = -1;
			if (!TextUtils.isEmpty(love)) {
				try {
					loveNum = Integer.parseInt(love.trim());
				} catch (NumberFormatException e) {
					loveNum = -1;
				}
			}
			changeCommentNum(id, comment, loveNum);

		}
	}
	public class RefreshReceive extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each broadcast starts a full reload from page 1 with the host's current filter.
			setRefreshing();
		}
	}
}
