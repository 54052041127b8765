/*
 * Shows a paged, pull-to-refresh list of college courses fetched over HTTP, filtered by a sort and
 * form taken from the host activity's callback. onCreateView and pull-down load page 1 and replace
 * dataList. Pull-up loads the next page and appends to it. dataList backs the adapter, the item
 * clicks and the broadcast updates. screeningConditions records the filter last loaded, so the
 * list reloads on becoming visible only when the activity's filter has changed. page and totalPage
 * decide when the end footer appears and load-more is switched off.
 */
package com.renvovel.knarfytrebil.player.college;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

///常规
public class CourseMajorFragment extends Fragment {
    private RefreshReceive refreshReceive;
    private UpdataMajorReceive updataReceive;
    private DismissCustomDialogReceiver dismissCustomDialogReceiver;
    private LinearLayout ll_rabbit, ll_refresh;
    private NewCollegeMainFragment.NewCollegeCallBack callBack;
    private CustomWaitDialog dialog;
    private View view, footView;
    private PullToRefreshListView pullToRefreshListView;
    private MyPullToRefreshAdapter myPullToRefreshAdapter;
    /**
     * The adapter's only backing store; adapter position n shows dataList entry n, and
     * changeCommentNum edits entries in place.
     */
    private List<CollegeCourseInfo> dataList = new ArrayList<>();
    private DisplayImageOptions options = null;
    /**
     * page is the 1-based page last requested. totalPage comes from the latest successful response
     * and starts at 0, so before any response complete() treats every page as the last.
     */
    private int page = 1, totalPage = 0;
    /**
     * Bookkeeping only: getData reads the filter from callBack directly, and this copy exists so
     * onHiddenChanged can tell whether the activity's filter moved on.
     */
    private ScreeningConditions screeningConditions = new ScreeningConditions();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement NewCollegeCallBack or this cast throws; the callback
        // supplies the filter and the login dialog.
        callBack = (NewCollegeMainFragment.NewCollegeCallBack) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        ViewUtils.getScreenWidthNew();
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_course_all, container, false);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.listView);
        // Inflated once without a parent so the same view can be added to and removed from the
        // list as the end-of-list footer.
        footView = View.inflate(getActivity(), R.layout.new_collect_list_foot_view, null);
        ll_rabbit = (LinearLayout) view.findViewById(R.id.ll_rabbit);
        ll_refresh = (LinearLayout) view.findViewById(R.id.ll_refresh);
        dialog = new CustomWaitDialog(getActivity());
        refreshReceive = new RefreshReceive();
        dismissCustomDialogReceiver = new DismissCustomDialogReceiver(dialog);
        updataReceive = new UpdataMajorReceive();
        // These three receivers are registered each time the view is created and unregistered in
        // onDestroyView. Each registration needs its matching unregister.
        getActivity().registerReceiver(dismissCustomDialogReceiver,
                new IntentFilter("com.gracepay.action"));
        getActivity().registerReceiver(updataReceive,
                new IntentFilter("com.renvovel.college.COURSE_ACTION"));
        getActivity().registerReceiver(refreshReceive,
                new IntentFilter("com.renvovel.college._CHANGE_MAJOR"));
        // Placeholder for loading and empty URIs, memory and disk caching, and corners rounded
        // with radius 8.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.head_default)
                .showImageForEmptyUri(R.mipmap.head_default)
                .cacheInMemory(true).cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(8)).build();
        // BOTH enables pull-down refresh and pull-up load-more; complete() narrows this to
        // PULL_FROM_START once the last page has loaded.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        myPullToRefreshAdapter = new MyPullToRefreshAdapter();
        pullToRefreshListView.setAdapter(myPullToRefreshAdapter);
        // Record the filter used by the first load so a later change can be detected.
        screeningConditions.setForm(callBack.getFilter().getForm());
        screeningConditions.setSort(callBack.getFilter().getSort());
        page = 1;
        getData();
        setListener();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Reloads only when the fragment becomes visible and the activity's filter no longer
        // equals the recorded one, so this depends on ScreeningConditions.equals.
        if (!hidden && !callBack.getFilter().equals(screeningConditions)) {
            setRefreshing();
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

    public void  setRefreshing(){
        // Pull-up is switched off before the refresh starts; onPullDownToRefresh puts BOTH back.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefreshListView.setRefreshing();
        // The new filter is recorded after the refresh has been started.
        screeningConditions.setForm(callBack.getFilter().getForm());
        screeningConditions.setSort(callBack.getFilter().getSort());
    }

    private void getData() {
        // The blocking wait dialog appears only when no pull refresh is active, such as on the
        // first load or the retry click, since a pull shows its own indicator.
        if (!pullToRefreshListView.isRefreshing()) {
            dialog.show();
        }
        // Each request carries the current page, the callback's current sort (as filter) and form,
        // a fixed page size of 10 and the stored token.
        HttpUtil.httpGet("https://api.example/v2/college/course-list" + "?type=1&page=" + page
                        + "&filter=" + callBack.getFilter().getSort() + "&form="
                        + callBack.getFilter().getForm() + "&page_size=10&access-token="
                        + FileUtils.getShareString("token"), null,
                new ResHandler<CollegeCourseMoudle>() {
                    @Override
                    public void success(CollegeCourseMoudle data) {
                        // Any success response hides the retry panel, even one with an error code.
                        ll_refresh.setVisibility(View.GONE);
                        if (data != null) {
                            // A non-zero code leaves the list untouched, shows the server
                            // message and steps a load-more page back.
                            if (data.getCode() != 0) {
                                if (page > 1) {
                                    page--;
                                }
                                ViewUtils.showMiddleToast(data.getMsg());
                            } else {
                                // A missing body or list returns without touching dataList or
                                // page.
                                if (data.getData() == null || data.getData().getList() == null
                                        ) {
                                    return;
                                }
                                // Page 1 replaces the list, and later pages append. For example,
                                // with two pages of 10 already shown, a page-3 response of 4 items
                                // leaves 24 entries.
                                if (page == 1) //刷新
                                    dataList.clear();
                                pullToRefreshListView.setVisibility(View.VISIBLE);
                                ll_rabbit.setVisibility(View.GONE);
                                dataList.addAll(data.getData().getList());
                                myPullToRefreshAdapter.notifyDataSetChanged();
                                // Refreshed on every successful load and read by complete() to
                                // detect the last page.
                                totalPage = data.getData().getPageCount();
                                if (page == 1) {
                                    ListView listView = pullToRefreshListView.getRefreshableView();
                                    listView.setSelection(0);
                                }
                            }
                        }
                    }

                    @Override
                    public void complete() {
                        dialog.dismiss();
                        pullToRefreshListView.onRefreshComplete();
                        // With totalPage 3, loading page 3 gives 3 >= 3, so the footer is shown
                        // and pull-up is disabled. If totalPage is still 0 after an error code,
                        // any page passes this check.
                        if (page >= totalPage) {
                            ListView listView = pullToRefreshListView.getRefreshableView();
                            // Removing first keeps repeated completions from adding the footer
                            // twice; adding it with isSelectable false keeps it from being
                            // clicked.
                            listView.removeFooterView(footView);
                            listView.addFooterView(footView, null, false);
                            pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                        // An empty list swaps the list for the ll_rabbit empty view.
                        if (dataList.size() <= 0) {
                            pullToRefreshListView.setVisibility(View.GONE);
                            ll_rabbit.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void failure(NetworkError error) {
                        // A failed load-more steps back so the next pull-up asks for the same page
                        // again; page never drops below 1.
                        if (page > 1) {
                            page--;
                        }
                        // The pull indicator is ended 500 ms later through the list's message
                        // queue rather than at once.
                        pullToRefreshListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pullToRefreshListView.onRefreshComplete();
                            }
                        }, 500);
                        dialog.dismiss();
                        // The retry panel appears only when nothing is on screen; items that are
                        // already shown stay visible after a failure.
                        if (dataList.size() <= 0) {
                            pullToRefreshListView.setVisibility(View.GONE);
                            ll_refresh.setVisibility(View.VISIBLE);
                            ll_refresh.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Retry records the current filter and reloads the page that
                                    // failed, and the wait dialog shows because no pull refresh is
                                    // running.
                                    screeningConditions.setForm(callBack.getFilter().getForm());
                                    screeningConditions.setSort(callBack.getFilter().getSort());
                                    getData();
                                }
                            });
                        }
                        super.failure(error);
                    }
                });
    }

    private void setListener() {
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down empties the list at once and resets to page 1, then removes the end
                // footer and restores BOTH so load-more works again.
                dataList.clear();
                myPullToRefreshAdapter.notifyDataSetChanged();
                page = 1;
                getData();
                ListView listView = pullToRefreshListView.getRefreshableView();
                listView.removeFooterView(footView);
                pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Incremented before the fetch; the error-code and failure paths undo it.
                page++;
                getData();
            }
        });
        pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null token counts as logged out, so the login dialog opens instead of the
                // course.
                if (FileUtils.getShareString("token") == null) {
                    callBack.showLoginDialog();
                } else {
                    Intent intent;
                    // Item positions run one ahead of dataList, so position 1 is dataList entry 0.
                    // Lesson type "2" opens the native detail screen and every other type opens
                    // the H5 one.
                    if ("2".equals(dataList.get(position - 1).getLesson_type())) {
                        intent = new Intent(getActivity(), CourseDetailActivity.class);
                    } else {
                        intent = new Intent(getActivity(), CourseDetailH5Activity.class);
                    }
                    intent.putExtra("lesson_id", dataList.get(position - 1).getLesson_id());
                    intent.putExtra("from", dataList.get(position - 1).getFrom());
                    startActivity(intent);
                }
            }
        });
    }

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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled through the ViewHolder tag, so each text and visibility below is
            // set again on every bind to overwrite the previous item's values.
            final CollegeCourseInfo moudle = dataList.get(position);
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_new_college_main, null);
                holder = new ViewHolder();
                holder.tvStudy = (TextView) convertView.findViewById(R.id.tvStudy);
                holder.imageViewPhoto = (ImageView) convertView.findViewById(R.id.imageViewPhoto);
                holder.imageViewMedia = (ImageView) convertView.findViewById(R.id.imageViewMedia);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.from = (TextView) convertView.findViewById(R.id.from);
                holder.commentNum = (TextView) convertView.findViewById(R.id.commentNum);
                holder.loveNum = (TextView) convertView.findViewById(R.id.loveNum);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.title.setText(moudle.getTitle());
            holder.from.setText(moudle.getFrom());
            holder.commentNum.setText(" " + moudle.getComment());
            holder.loveNum.setText(" " + moudle.getLove());
            ImageLoader.getInstance().displayImage(moudle.getImage(), holder.imageViewPhoto, options);
            // Type "1" hides the media icon but keeps its space, because INVISIBLE still takes up
            // layout.
            if ("1".equals(moudle.getLesson_type())) {
                holder.imageViewMedia.setVisibility(View.INVISIBLE);
            } else {
                holder.imageViewMedia.setVisibility(View.VISIBLE);
            }
            // Maps the study state to a label and colour: "0" is go to class, "1" is do homework,
            // "2" is already learned; any other value leaves the label blank.
            switch (moudle.getIs_do()) {
                case "0":
                    holder.tvStudy.setText(R.string.college_go_class); // 去上课
                    holder.tvStudy.setTextColor(getResources().getColor(R.color.college_go_class_color));
                    break;
                case "1":
                    holder.tvStudy.setText(R.string.college_go_do_homework);// 去做作业
                    holder.tvStudy.setTextColor(getResources().getColor(R.color.college_go_do_homework_color));
                    break;
                case "2":
                    holder.tvStudy.setText(R.string.college_has_learning);// 已学习
                    holder.tvStudy.setTextColor(getResources().getColor(R.color.college_has_learning_color));
                    break;
                default:
                    holder.tvStudy.setText("");
                    break;
            }
            return convertView;
        }

        class ViewHolder {
            TextView tvStudy, title, from, commentNum, loveNum;
            ImageView imageViewPhoto, imageViewMedia;
        }
    }

    /*刷新页面界面*/
    public class RefreshReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            setRefreshing();
        }
    }

    /*更新学习状态和点赞数*/
    public class UpdataMajorReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // love arrives as a string. If it is missing, empty or not numeric it becomes -1,
            // which changeCommentNum treats as leaving the like count unchanged.
            String lesson_id = intent.getStringExtra("lesson_id");
            int commentNum = intent.getIntExtra("comment", 0);
            String love = intent.getStringExtra("love");
            int loveNum = -1;
            if (!TextUtils.isEmpty(love)) {
                try {
                    loveNum = Integer.valueOf(love);
                } catch (NumberFormatException e) {
                    loveNum = -1;
                }
            }
            changeCommentNum(lesson_id, commentNum, loveNum);
        }
    }

    /**
     * Marks the first course whose lesson_id matches as studied ("2") and sets its like count
     * unless loveNum is -1, then stops. For example, love "15" sets 15, while love "abc" changes
     * only the study state. When no id matches, the list is left untouched.
     */
    private void changeCommentNum(String lesson_id, int commentNum, int loveNum) {
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).getLesson_id().equals(lesson_id)) {
                dataList.get(i).setIs_do("2");
                myPullToRefreshAdapter.notifyDataSetChanged();
                if (loveNum != -1) {
                    dataList.get(i).setLove(loveNum);
                }
                myPullToRefreshAdapter.notifyDataSetChanged();
                break;
            }
        }
    }
}
