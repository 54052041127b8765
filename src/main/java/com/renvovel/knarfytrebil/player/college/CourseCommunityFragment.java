/*
 * Shows a paged, pull-to-refresh list of college courses fetched over HTTP, filtered by the form
 * and sort that the host activity supplies through NewCollegeMainFragment.NewCollegeCallBack.
 * onCreateView builds the list, registers three broadcast receivers and loads page 1. Pulling down
 * reloads page 1 and pulling up loads the next page. getData's handler appends or replaces rows,
 * records totalPage and switches between the list, an empty-state panel and a retry panel.
 * screeningConditions keeps the filter last applied, so onHiddenChanged can tell when the
 * activity's filter has changed, and broadcasts can update one course row or force a reload.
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

public class CourseCommunityFragment extends Fragment{
    private View view;
    private PullToRefreshListView pullToRefreshListView;
    /**
     * Rows shown by the adapter, also read by the item click listener and changed by the
     * course-update receiver. Page-1 loads and code 177 clear it, and later pages append to it.
     */
    private List<CollegeCourseInfo> dataList = new ArrayList<>();
    private MyPullToRefreshAdapter myPullToRefreshAdapter;
    private UpdataCommunityReceive updataReceive;
    private RefreshReceive refreshReceive;
    private NewCollegeMainFragment.NewCollegeCallBack callBack;
    private DisplayImageOptions options = null;
    private CustomWaitDialog dialog;
    private DismissCustomDialogReceiver dismissCustomDialogReceiver; // 广播接受者
    private LinearLayout ll_rabbit, ll_refresh;
    private TextView dataNullTextView;
    /**
     * One-based page of the request in flight or last loaded. Pull-up raises it before requesting,
     * and a nonzero code or a network failure lowers it by one again, never below 1.
     */
    private int page = 1;
    /**
     * Page count from the last successful response. While page >= totalPage, complete() shows the
     * footer and disables pull-up. It starts at 0, so a response without data also counts as the
     * last page.
     */
    private int totalPage = 0;
    private View footView;
    /**
     * Code of the last parsed response, kept unchanged after a network failure. complete() and the
     * empty-state click listener both test it for 177.
     */
    private int code;
    /**
     * Snapshot of the filter's form and sort, compared with callBack.getFilter() by equals in
     * onHiddenChanged.
     */
    private ScreeningConditions screeningConditions = new ScreeningConditions();
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callBack = (NewCollegeMainFragment.NewCollegeCallBack) activity;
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
        // Assumes the empty-state layout's second child is its TextView.
        dataNullTextView = (TextView) ll_rabbit.getChildAt(1);
        dataNullTextView.setText("还没有选择课程哦,点击添加");
        ll_refresh = (LinearLayout) view.findViewById(R.id.ll_refresh);
        dialog = new CustomWaitDialog(getActivity());
        dismissCustomDialogReceiver = new DismissCustomDialogReceiver(dialog);
        updataReceive = new UpdataCommunityReceive();
        refreshReceive = new RefreshReceive();
        // These three receivers are registered here and unregistered in onDestroyView; adding or
        // removing one must be done in both places.
        getActivity().registerReceiver(dismissCustomDialogReceiver, new IntentFilter("com.gracepay.action"));
        getActivity().registerReceiver(updataReceive, new IntentFilter("com.renvovel.college.COURSE_ACTION"));
        getActivity().registerReceiver(refreshReceive, new IntentFilter("com.renvovel.college._CHANGE_MAJOR"));
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.head_default)
                .showImageForEmptyUri(R.mipmap.head_default).cacheInMemory(true).cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(8)).build();//设置图片优化策略
        // BOTH allows pull-down and pull-up. complete() narrows this to PULL_FROM_START on the
        // last page, and onPullDownToRefresh restores it.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        myPullToRefreshAdapter = new MyPullToRefreshAdapter();
        pullToRefreshListView.setAdapter(myPullToRefreshAdapter);
        // Snapshot the filter before the first load, so showing the fragment again does not count
        // it as changed.
        screeningConditions.setForm(callBack.getFilter().getForm());
        screeningConditions.setSort(callBack.getFilter().getSort());
        page = 1;
        getData();
        setListener();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Reloads on becoming visible when the activity's filter differs from the snapshot. When
        // both checks hold, setRefreshing runs twice.
        if (!hidden&&!callBack.getFilter().equals(screeningConditions)) {
            setRefreshing();
        }

        if(!hidden&&ll_rabbit.getVisibility()==View.VISIBLE){
            //无数据页面可见时再次刷新数据
            setRefreshing();
        }

        super.onHiddenChanged(hidden);
    }

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(dismissCustomDialogReceiver); //解除广播
        getActivity().unregisterReceiver(updataReceive);
        getActivity().unregisterReceiver(refreshReceive);
        super.onDestroyView();
    }

    public void setRefreshing() {
        // Pull-up is switched off before the refresh starts, so the refresh is a pull-down one,
        // handled by onPullDownToRefresh, which resets page to 1. The snapshot is then taken from
        // the current filter.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefreshListView.setRefreshing();
        screeningConditions.setForm(callBack.getFilter().getForm());
        screeningConditions.setSort(callBack.getFilter().getSort());
    }

    private void getData() {
        // The modal wait dialog is shown only for loads not started by a pull gesture, so only one
        // loading indicator is ever visible.
        if (!pullToRefreshListView.isRefreshing()) {
            dialog.show();
        }
        // Sort and form are read from the live filter, not from screeningConditions, and page_size
        // is fixed at 10. For example, page=3 asks for rows 21 to 30.
        HttpUtil.httpGet("https://api.example/v2/college/course-list" + "?type=2&page=" + page + "&filter=" + callBack.getFilter().getSort()+"&form="+callBack.getFilter().getForm()+"&page_size=10" + "&access-token=" + FileUtils.getShareString("token"), null, new ResHandler<CollegeCourseMoudle>() {
            @Override
            public void success(CollegeCourseMoudle data) {
                // Any response hides the retry panel, even one with an error code.
                ll_refresh.setVisibility(View.GONE);
               if(data!=null ) {
                   code = data.getCode();
                   // On an error code the page increment is undone, so the next pull-up asks for
                   // the same page again. For example, a pull-up from 2 to 3 that fails leaves
                   // page at 2.
                   if(code!=0){
                       if (page > 1) {
                           page--;
                       }
                       // Code 177 empties the list without a toast, so complete() shows the
                       // add-a-course prompt. Any other error shows the server message and keeps
                       // the rows already shown.
                       if(177==code){
                           dataList.clear();
                       }else
                          ViewUtils.showMiddleToast(data.getMsg());
                   }else {

                       // A success code with a missing data or list object leaves dataList and the
                       // views as they are.
                       if (data.getData() != null && data.getData().getList() != null) {
                           // Page 1 replaces the rows and later pages append, so a pull-down after
                           // paging drops the older pages.
                           if (page == 1) {
                               dataList.clear();
                           }
                           pullToRefreshListView.setVisibility(View.VISIBLE);
                           ll_rabbit.setVisibility(View.GONE);
                           dataList.addAll(data.getData().getList());
                           myPullToRefreshAdapter.notifyDataSetChanged();
                           totalPage = data.getData().getPageCount();
                           // After a fresh first page the list jumps back to the top.
                           if (page == 1) {
                               pullToRefreshListView.getRefreshableView().setSelection(0);
                           }
                       }
                   }
               }
            }

            @Override
            public void complete() {
                dialog.dismiss();
                pullToRefreshListView.onRefreshComplete();
                // The footer is removed before it is added, so repeated last-page loads never
                // stack it twice. Adding it as not selectable keeps it from being clicked.
                if (page >= totalPage) {
                    pullToRefreshListView.getRefreshableView().removeFooterView(footView);
                    pullToRefreshListView.getRefreshableView().addFooterView(footView, null, false);
                    pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
                // With no rows the list is hidden behind the empty panel. Code 177 picks the
                // add-a-course text, and any other code picks the no-matching-courses text.
                if (dataList.size() <= 0) {
                    pullToRefreshListView.setVisibility(View.GONE);
                    ll_rabbit.setVisibility(View.VISIBLE);
                    if(code==177){
                        dataNullTextView.setText("还没有选择课程哦,点击添加");
                    }else{
                        dataNullTextView.setText("暂时没有符合条件的课程");
                    }

                }
            }

            @Override
            public void failure(NetworkError error) {
                // As with error codes, this undoes the page increment from a failed pull-up.
                if (page > 1) {
                    page--;
                }
                // The pull indicator is closed after a 500 ms delay, while the wait dialog is
                // dismissed at once.
                pullToRefreshListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pullToRefreshListView.onRefreshComplete();
                    }
                }, 500);
                dialog.dismiss();
                // The retry panel appears only when no rows are shown yet. A failed pull-up over
                // existing rows just keeps them.
                if (dataList.size() <= 0) {
                    pullToRefreshListView.setVisibility(View.GONE);
                    ll_refresh.setVisibility(View.VISIBLE);
                    ll_refresh.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retry reloads the current page and then takes a new snapshot of the
                            // filter. Each failure sets a new listener, which replaces the
                            // previous one.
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

    private void setListener() {
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down resets to page 1, re-enables pull-up and removes the last-page footer
                // that complete() may have added.
                page = 1;
                getData();
                pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                pullToRefreshListView.getRefreshableView().removeFooterView(footView);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up moves to the next page before the request, and the response handlers
                // undo this on failure.
                page++;
                getData();
            }
        });
        pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Without a stored token, the login dialog opens instead of a course.
                if (FileUtils.getShareString("token") == null) {
                    callBack.showLoginDialog();
                } else {
                    Intent intent;
                    // Rows are read at position-1, so list position 1 maps to dataList index 0.
                    // Lesson type "2" opens the native detail screen, and every other type opens
                    // the H5 one.
                    if("2".equals(dataList.get(position-1).getLesson_type())){
                        intent = new Intent(getActivity(), CourseDetailActivity.class);
                    }else{
                        intent = new Intent(getActivity(), CourseDetailH5Activity.class);
                    }
                    intent.putExtra("lesson_id",dataList.get(position-1).getLesson_id());
                    intent.putExtra("from",dataList.get(position-1).getFrom());
                    startActivity(intent);
                }
            }
        });
        ll_rabbit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the empty panel does something only when the last code was 177, in which
                // case it opens course selection.
                if(code==177){
                    startActivity(new Intent(getActivity(),CollegeElectiveActivity.class));
                }
            }
        });
    }

    /**
     * 课程更新后信息更新到本地dataList
     */
    private void changeCommentNum(String lesson_id, int commentNum, int loveNum) {
        // Linear search by lesson_id that updates only the first match. Setting is_do to "2" makes
        // getView show the has-learning label. A loveNum of -1 keeps the current like count, and
        // commentNum is not used.
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).getLesson_id().equals(lesson_id)) {
                dataList.get(i).setIs_do("2");
                myPullToRefreshAdapter.notifyDataSetChanged();
                if(loveNum!=-1){
                    dataList.get(i).setLove(loveNum);
                }
                myPullToRefreshAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    public class UpdataCommunityReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // love arrives as a string. A non-numeric value makes Integer.valueOf throw
            // NumberFormatException.
            String lesson_id = intent.getStringExtra("lesson_id");
            int commentNum = intent.getIntExtra("comment", 0);
            String love = intent.getStringExtra("love");
            // A missing or empty love extra becomes the -1 sentinel, so only the study label
            // changes.
            if (!TextUtils.isEmpty(love)) {
                changeCommentNum(lesson_id, commentNum, Integer.valueOf(love));
            } else {
                changeCommentNum(lesson_id, commentNum, -1);
            }
        }
    }

    public class RefreshReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast of this action reloads page 1 with the activity's current filter.
            setRefreshing();
        }
    }

    public class MyPullToRefreshAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // The row count always equals dataList.size(), so a change to the list shows only
            // after notifyDataSetChanged.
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
            CollegeCourseInfo collegeCourseInfo = dataList.get(position);
            // Recycled rows reuse their ViewHolder from the tag, and only new rows are inflated
            // and looked up.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_new_college_main, null);
                holder = new ViewHolder();
                holder.tvStudy = (TextView) convertView.findViewById(R.id.tvStudy);
                holder.imageViewPhoto =(ImageView) convertView.findViewById(R.id.imageViewPhoto);
                holder.imageViewMedia =(ImageView) convertView.findViewById(R.id.imageViewMedia);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.from= (TextView) convertView.findViewById(R.id.from);
                holder.commentNum= (TextView) convertView.findViewById(R.id.commentNum);
                holder.loveNum= (TextView) convertView.findViewById(R.id.loveNum);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.title.setText(collegeCourseInfo.getTitle());
            holder.from.setText(collegeCourseInfo.getFrom());
            // Counts are shown with a leading space as a separator from the icon.
            holder.commentNum.setText(" "+collegeCourseInfo.getComment());
            holder.loveNum.setText(" "+collegeCourseInfo.getLove());
            ImageLoader.getInstance().displayImage(collegeCourseInfo.getImage(), holder.imageViewPhoto, options);
            // The media icon is hidden for lesson type "1" and shown for every other type.
            // INVISIBLE keeps its space in the layout.
            if("1".equals(collegeCourseInfo.getLesson_type())){
                holder.imageViewMedia.setVisibility(View.INVISIBLE);
            }else{
                holder.imageViewMedia.setVisibility(View.VISIBLE);
            }
            // is_do values "0", "1" and "2" pick the go-to-class, do-homework and has-learning
            // labels with their colors. Any other value clears the text.
            switch (collegeCourseInfo.getIs_do()) {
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
            }
            return convertView;
        }
        /**
         * Holds the row's child views, so getView looks them up once per inflated row.
         */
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
}
