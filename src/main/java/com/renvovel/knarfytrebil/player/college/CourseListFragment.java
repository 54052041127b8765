/*
 * Shows one tag's courses in a pull-to-refresh RecyclerView and opens a lesson's detail screen on
 * tap. The host activity must implement CollegeMainFragment.NewCollegeCallBack, which supplies the
 * sort and form filters for every request and the login dialog. The first onResume calls
 * setRefreshing, whose autoRefresh fires onRefresh; that listener and onLoadMore set page and call
 * getData. getData fills dataList, which the adapter shows directly, and sets totalPage to decide
 * when loading stops. A local receiver, registered in onCreate and removed in onDestroy, patches a
 * single lesson or reloads from page one.
 */
package com.renvovel.knarfytrebil.player.college;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.ErrorViewFragment;
import com.renvovel.knarfytrebil.player.base.adapter.CommonAdapter;
import com.renvovel.knarfytrebil.player.base.adapter.MultiItemTypeAdapter;
import com.renvovel.knarfytrebil.player.base.adapter.ViewHolder;
import com.renvovel.knarfytrebil.player.module.colleage.CollegeCourseInfo;
import com.renvovel.knarfytrebil.player.module.colleage.CollegeCourseMoudle;
import com.renvovel.knarfytrebil.player.module.colleage.ScreeningConditions;
import com.renvovel.knarfytrebil.player.third3.httpzoid.NetworkError;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CourseListFragment extends ErrorViewFragment {

    /**
     * Argument key under which newInstance stores the tag id; onCreateView reads it back and
     * getData sends it as "type".
     */
    public static final String tagIdKey = "tagId";
    private View view;
    private SmartRefreshLayout smartRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * The 1-based page last requested. getData sends it, and steps it back when a load more fails.
     */
    private int page = 1;
    /**
     * Page count from the last successful response. complete compares page with it to stop further
     * loading.
     */
    private int totalPage = 0;
    private boolean hasLoadData;
    private CommonAdapter commonAdapter;
    private CollegeMainFragment.NewCollegeCallBack callBack;
    /**
     * The adapter holds this same list, so every change here must be followed by a notify call.
     */
    private List<CollegeCourseInfo> dataList = new ArrayList<>();
    private String tagId;
    private RefreshReceive refreshReceive;
    /**
     * Snapshot of the filter taken in setRefreshing; getData reads the callback's filter directly,
     * not this copy.
     */
    private ScreeningConditions screeningConditions = new ScreeningConditions();

    /**
     * The tag id travels in the arguments Bundle, so it is still available when the system
     * re-creates the fragment.
     */
    public static CourseListFragment newInstance(String tagId) {
        CourseListFragment courseListFragment = new CourseListFragment();
        Bundle bundle = new Bundle();
        bundle.putString(tagIdKey, tagId);
        courseListFragment.setArguments(bundle);
        return courseListFragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so broadcasts are received for the
        // fragment's whole life, even while its view is rebuilt.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvovel.college.COURSE_ACTION");
        intentFilter.addAction("com.renvovel.college._CHANGE_MAJOR");
        refreshReceive = new RefreshReceive();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceive, intentFilter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException unless the host activity implements NewCollegeCallBack; every
        // request and every logged-out tap depends on this reference.
        callBack = (CollegeMainFragment.NewCollegeCallBack) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tagId = getArguments().getString(tagIdKey);
        view = inflater.inflate(R.layout.fragment_course, container, false);
        smartRefreshLayout = (SmartRefreshLayout) view.findViewById(R.id.smartRefreshLayout);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        initEvent();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // commonAdapter exists here only because initEvent has just built it.
        recyclerView.setAdapter(commonAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the first resume loads, so returning from a detail screen keeps the list as it was.
        // Later reloads come from a pull or the major-change broadcast.
        if (!hasLoadData) {
            hasLoadData = true;
            setRefreshing();
        }
    }

    private void initEvent() {
        commonAdapter = new CommonAdapter<CollegeCourseInfo>(getContext(), R.layout.item_new_college_main, dataList) {
            @Override
            protected void convert(ViewHolder holder, CollegeCourseInfo collegeCourseInfo, int position,List<Object> paloads) {
                holder.setText(R.id.title, collegeCourseInfo.getTitle());
                holder.setText(R.id.from, collegeCourseInfo.getFrom());
                // Counts above 1000 show one decimal and a k. For example, 1500 becomes " 1.5k",
                // while 1000 stays " 1000". String.format uses the default locale, so the decimal
                // separator follows it.
                holder.setText(R.id.commentNum, collegeCourseInfo.getViews() > 1000 ? String.format(" %.1fk", collegeCourseInfo.getViews() / 1000f) : String.format(" %d", collegeCourseInfo.getViews()).toLowerCase());
                ImageLoaderUtil.getInstance().loadCornerImage(collegeCourseInfo.getImage(), (ImageView) holder.getView(R.id.imageViewPhoto), ViewUtils.Dp2Px(5));
                // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not
                // shift between lesson types.
                holder.setVisibility(R.id.imageViewMedia, "1".equals(collegeCourseInfo.getLesson_type()) ? View.INVISIBLE : View.VISIBLE);
                TextView tvStudy=(TextView)holder.getView(R.id.tvStudy);
                // Values "0", "1" and "2" each pick a label and color; any other value clears the
                // text.
                switch(collegeCourseInfo.getIs_do()){
                    case "0":
                        tvStudy.setText(R.string.college_go_class);
                        tvStudy.setTextColor(getResources().getColor(R.color.college_go_class_color));
                        break;
                    case "1":
                        tvStudy.setText(R.string.college_go_do_homework);
                        tvStudy.setTextColor(getResources().getColor(R.color.college_go_do_homework_color));
                        break;
                    case "2":
                        tvStudy.setText(R.string.college_has_learning);
                        tvStudy.setTextColor(getResources().getColor(R.color.college_has_learning_color));
                        break;
                    default:
                        tvStudy.setText("");
                        break;
                }
            }
        };

        commonAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                if (TextUtils.isEmpty(FileUtils.getToken())) {//没有登录,显示登录界面
                    callBack.showLoginDialog();
                } else {
                    Intent intent ;
                    // Lesson type "2" opens CourseDetailActivity; any other value, null included,
                    // opens the H5 detail screen.
                    if("2".equals(dataList.get(position).getLesson_type())){
                        intent = new Intent(getActivity(), CourseDetailActivity.class);
                    }else {
                        intent = new Intent(getActivity(), CourseDetailH5Activity.class);
                    }
                    intent.putExtra("lesson_id", dataList.get(position).getLesson_id());
                    intent.putExtra("from", dataList.get(position).getFrom());
                    startActivity(intent);
                    // The row is marked learned locally right away, without any server call.
                    dataList.get(position).setIs_do("2");
                    commonAdapter.notifyItemChanged(position);//点击了才更新.
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });

        smartRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                //加载下一页的数据
                page++;
                getData(false);
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                //加载第一页的数据
                page = 1;
                getData(true);
            }
        });


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceive);
    }

    /**
     * isPull tells a refresh from a load more: it decides whether a failure steps page back and
     * which finish call complete makes.
     */
    private void getData(final boolean isPull) {
        HashMap<String, String> params = new HashMap<>();
        params.put("type", tagId);
        params.put("page", String.valueOf(page));
        params.put("filter",String.valueOf(callBack.getFilter().getSort()));
        params.put("form",String.valueOf(callBack.getFilter().getForm()));
        String url = "https://api.example/client2/v2/college/course-list"+"?access-token="+FileUtils.getToken();
        HttpUtil.httpGet(url, params, new ResHandler<CollegeCourseMoudle>() {
            int code;

            @Override
            public void success(CollegeCourseMoudle p) {
                code = p.getCode();
                // A failed load more steps page back. For example, a failure on page 2 returns it
                // to 1, so the next load more asks for page 2 again; a pull leaves page at 1.
                if (code != 0 && !isPull) {
                    page--;
                }
                if (code == 0) {
                    if (p.getData()!=null&&p.getData().getList()!=null) {
                        // Page 1 replaces the list and later pages append to it; a null data or
                        // list leaves the rows untouched.
                        if (page == 1) {
                            dataList.clear();
                        }
                        dataList.addAll(p.getData().getList());
                        commonAdapter.notifyDataSetChanged();
                        totalPage = p.getData().getPageCount();
                    }
                    if(dataList.size()==0){//没有数据了
                        showNetErrorView(smartRefreshLayout, "暂时没有符合条件的课程");
                        setErrorViewOnClickListener(null);
                    }

                } else if(code==177){// 177: no course selected yet
                    // Rows are cleared so that only the prompt shows; tapping it opens
                    // CollegeElectiveActivity.
                    dataList.clear();
                    commonAdapter.notifyDataSetChanged();
                    showNetErrorView(smartRefreshLayout, "还没有选择课程哦,点击添加");
                    setErrorViewOnClickListener(v -> {
                        if(code==177)
                        startActivity(new Intent(getActivity(), CollegeElectiveActivity.class));
                    });
                }else {
                    ViewUtils.showMiddleToast(p.getMsg());
                }
            }

            @Override
            public void failure(NetworkError e) {
                super.failure(e);
                if (!isPull) {
                    page--;
                }
                // With rows already shown, a failure keeps them in place; the error view with a
                // retry tap appears only for an empty list.
                if (dataList.size() == 0) {
                    showNetErrorView(smartRefreshLayout, "网络不给力,点击刷新");
                    setErrorViewOnClickListener(v -> setRefreshing());
                }
            }

            @Override
            public void complete() {
                // With totalPage 3, reaching page 3 calls the no-more-data variant, so the footer
                // stops offering more; at page 2 it stays open.
                if (isPull) {
                    if (page >= totalPage) {
                        smartRefreshLayout.finishRefreshWithNoMoreData();
                    } else {
                        smartRefreshLayout.finishRefresh();
                    }
                } else {
                    if (page >= totalPage) {
                        smartRefreshLayout.finishLoadMoreWithNoMoreData();
                    } else {
                        smartRefreshLayout.finishLoadMore();
                    }
                }
            }
        });
    }

    /**
     * Copies the current filter, calls showReplacedView, then autoRefresh, which fires onRefresh
     * and so reloads from page 1.
     */
    public void setRefreshing() {
        screeningConditions.setForm(callBack.getFilter().getForm());
        screeningConditions.setSort(callBack.getFilter().getSort());
        showReplacedView();
        smartRefreshLayout.autoRefresh();
    }

    /**
     * Updates only the first row whose lesson id matches, setting it learned with the new love
     * count; no match changes nothing.
     */
    private void changeLoveNum(String lessonId, int totalLoveNum) {
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).getLesson_id().equals(lessonId)) {
                dataList.get(i).setIs_do("2");
                dataList.get(i).setLove(totalLoveNum);
                commonAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    public class RefreshReceive extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // COURSE_ACTION patches one row, using a love count of 0 when the extra is absent;
            // _CHANGE_MAJOR reloads the whole list.
            switch (intent.getAction()) {
                case "com.renvovel.college.COURSE_ACTION":
                    changeLoveNum(intent.getStringExtra("lesson_id"), intent.getIntExtra("love", 0));
                    break;
                case "com.renvovel.college._CHANGE_MAJOR":
                    setRefreshing();
                    break;
            }
        }
    }
}
