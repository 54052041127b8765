/*
 * Shows a paged list of class courses for the type stored in the fragment arguments, loaded over
 * HTTP with a lastId cursor. Refresh resets the cursor so the first page replaces the list, while
 * load-more appends the next page. Both go through getDataWithType, which mutates classLiveDatas,
 * the same list the adapter draws. Local broadcasts and activity results update collect status or
 * mark a course finished in that list. A tap opens a detail, IM or playback screen depending on
 * whether the row is a regular or old entry and on its status.
 */
package com.renvovel.knarfytrebil.player.classlive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.ErrorViewFragment;
import com.renvovel.knarfytrebil.player.base.adapter.MultiItemTypeAdapter;
import com.renvovel.knarfytrebil.player.college.CollegeMainFragment;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.login.LoginActivity;
import com.renvovel.knarfytrebil.player.module.LiveDetailInfoModule;
import com.renvovel.knarfytrebil.player.module.LiveInfo;
import com.renvovel.knarfytrebil.player.module.classlive.ClassLiveItemInfo;
import com.renvovel.knarfytrebil.player.module.classlive.ClassLiveListModule;
import com.renvovel.knarfytrebil.player.third3.httpzoid.NetworkError;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClassroomListFragment extends ErrorViewFragment {

    /**
     * Set from the host context in onAttach, so the hosting activity must implement this callback
     * or the cast throws ClassCastException.
     */
    private CollegeMainFragment.NewCollegeCallBack callBack;
    private View rootView;
    private SmartRefreshLayout smartRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * Handed by reference to the adapter in onCreateView and never reassigned, so clearing or
     * adding here followed by notifyDataSetChanged is what updates the screen.
     */
    private List<ClassLiveItemInfo> classLiveDatas = new ArrayList<>();
    private ClassroomListAdapter classroomListAdapter;
    private BroadcastReceiver collectStatusReceiver;
    private CustomWaitDialog customWaitDialog;
    /**
     * Written by success or failure only when the list is empty, then read in complete as the text
     * for the error view.
     */
    private String showNoDataHint;
    /**
     * Paging cursor sent as the lastId parameter; 0 requests the first page and also tells success
     * to clear the old rows before adding new ones.
     */
    private long lastId;
    /**
     * Makes onResume trigger the automatic refresh only the first time this fragment instance
     * resumes.
     */
    private boolean isGetData;

    /**
     * getDataWithType reads "type" back from the arguments, so instances are meant to be built
     * here rather than with the bare constructor.
     */
    public static ClassroomListFragment newInstance(int type) {
        ClassroomListFragment classroomListFragment = new ClassroomListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        classroomListFragment.setArguments(bundle);
        return classroomListFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callBack = (CollegeMainFragment.NewCollegeCallBack) context;
        customWaitDialog = new CustomWaitDialog(context);
        // Keeps rows in sync with changes made on other screens, matching items by the courseId
        // extra, which defaults to 0.
        collectStatusReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                int courseId = intent.getIntExtra("courseId", 0);
                switch (intent.getAction()) {
                    case "com.renvovel.action.CLASSIM_COLLECT_STATUS":
                        for (ClassLiveItemInfo classLiveItemInfo : classLiveDatas) {
                            if (classLiveItemInfo.getCourseId() == courseId) {
                                // Only the stored value changes and the list is not redrawn; it
                                // matters when the row is next tapped, where it is passed to
                                // ClassIMActivity as collectStatus.
                                classLiveItemInfo.setIsCollect(intent.getIntExtra("collectStatus", 0));
                                break;
                            }
                        }
                        break;
                    case "BROADCAST_ACTION_OVER":
                        for (ClassLiveItemInfo classLiveItemInfo : classLiveDatas) {
                            if (classLiveItemInfo.getCourseId() == courseId) {
                                // Status 2 is the same value onActivityResult sets for a finished
                                // class; the row is redrawn so it shows that state.
                                classLiveItemInfo.setStatus(2);
                                classroomListAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                        break;
                }
            }
        };
        // Both actions handled in onReceive must be added here, or the receiver never sees them.
        IntentFilter filter = new IntentFilter("com.renvovel.action.CLASSIM_COLLECT_STATUS");
        filter.addAction("BROADCAST_ACTION_OVER");
        // Registered through LocalBroadcastManager, so it hears only broadcasts sent in-process
        // through the same manager; it stays registered until onDestroy.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(collectStatusReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(collectStatusReceiver);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated and wired only once per fragment instance; later calls reuse it.
        if (rootView == null) {
            // Inflated without a parent; the container attaches the returned view.
            rootView = inflater.inflate(R.layout.fragment_personality, null);
            smartRefreshLayout = rootView.findViewById(R.id.smartRefreshLayout);
            recyclerView = rootView.findViewById(R.id.listView);
            classroomListAdapter = new ClassroomListAdapter(getActivity(), classLiveDatas);
            classroomListAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {

                @Override
                public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                    // An empty token counts as logged out, so the tap only asks the host to show
                    // the login dialog.
                    if (TextUtils.isEmpty(FileUtils.getToken())) {
                        callBack.showLoginDialog();
                        return;
                    }
                    // Positions index straight into classLiveDatas because the adapter is backed
                    // by that same list.
                    ClassLiveItemInfo classLiveItemInfo = classLiveDatas.get(position);
                    // isOldData 0 marks rows from the response's main list; 1 marks rows that
                    // success builds from oldList.
                    if (classLiveItemInfo.getIsOldData() == 0) {
                        Intent intent;
                        // Status 0 and 2 open ClassDetailActivity and 1 opens ClassIMActivity with
                        // collect status and title; any other status ignores the tap.
                        switch (classLiveItemInfo.getStatus()) {
                            case 0:
                                intent = new Intent(getActivity(), ClassDetailActivity.class);
                                break;
                            case 1:
                                intent = new Intent(getActivity(), ClassIMActivity.class);
                                intent.putExtra("collectStatus", classLiveItemInfo.getIsCollect());
                                intent.putExtra("title", classLiveItemInfo.getTitle());
                                break;
                            case 2:
                                intent = new Intent(getActivity(), ClassDetailActivity.class);
                                break;
                            default:
                                return;
                        }
                        intent.putExtra("courseId", classLiveItemInfo.getCourseId());
                        startActivity(intent);
                    } else if (classLiveItemInfo.getIsOldData() == 1) {
                        // Old rows have no courseId route, so their live_id and the token are sent
                        // to the live-view endpoint first.
                        String url = "https://api.example/client2/v2/live/live-view?live_id=" + classLiveItemInfo.getLive_id() + "&quality=sd" + "&access-token=" + FileUtils.getToken();
                        customWaitDialog.show();
                        HttpUtil.httpGet(url, null, new ResHandler<LiveDetailInfoModule>() {
                            @Override
                            public void success(LiveDetailInfoModule res) {
                                // Only the response code is checked; the extras for
                                // RequestPlayActivity come from the list item, and only status 2
                                // rows open it, which all rows built from oldList are.
                                if (res.getCode() == 0) {
                                    if (2 == classLiveItemInfo.getStatus()) {
                                        Intent intent = new Intent(getActivity(), RequestPlayActivity.class);
                                        intent.putExtra("select_video_url", classLiveItemInfo.getSelect_video_url());
                                        intent.putExtra("avatar", classLiveItemInfo.getAvatar());
                                        intent.putExtra("anchor_name", classLiveItemInfo.getNickname());
                                        intent.putExtra("is_audio", classLiveItemInfo.getIs_audio());
                                        startActivity(intent);
                                    }
                                } else {
                                    ViewUtils.showMiddleToast(res.getMsg());
                                }
                            }

                            @Override
                            public void complete() {
                                // Runs after the request finishes either way, so the wait dialog
                                // shown before the request is closed.
                                customWaitDialog.dismiss();
                            }
                        });
                    }
                }

                @Override
                public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                    // Returning false leaves long presses unconsumed.
                    return false;
                }
            });
            recyclerView.setAdapter(classroomListAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
            smartRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
                @Override
                public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
                    // When logged out, the loading indicator is finished by hand so it does not
                    // keep spinning while the login screen is open.
                    if (TextUtils.isEmpty(FileUtils.getToken())) {
                        Intent intent = new Intent(getContext(), LoginActivity.class);
                        startActivity(intent);
                        smartRefreshLayout.finishLoadMore();
                    } else {
                        getDataWithType(false);
                    }
                }

                @Override
                public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                    if (TextUtils.isEmpty(FileUtils.getToken())) {
                        Intent intent = new Intent(getContext(), LoginActivity.class);
                        startActivity(intent);
                        smartRefreshLayout.finishRefresh();
                    } else {
                        // Resetting the cursor makes the request fetch the first page and makes
                        // success clear the existing rows.
                        lastId = 0;
                        getDataWithType(true);
                    }
                }
            });
        } else {
            // A View can have only one parent, so the cached root is detached from the old
            // container before being returned again; otherwise adding it would throw
            // IllegalStateException.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // smartRefreshLayout already exists because onCreateView runs before onResume; autoRefresh
        // fires onRefresh, which performs the first load.
        if (!isGetData) {
            isGetData = true;
            smartRefreshLayout.autoRefresh();
        }
    }

    /**
     * isRefresh only decides which finish method complete calls; whether rows are cleared depends
     * on lastId.
     */
    private void getDataWithType(boolean isRefresh) {
        customWaitDialog.show();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("lastId", String.valueOf(lastId));
        params.put("type", String.valueOf(getArguments().getInt("type")));
        HttpUtil.http("https://api.example/misc/course/user/list" + "?token=" + FileUtils.getToken(), params, new ResHandler<ClassLiveListModule>() {

            // Starts false and is set only on a successful response, so after a failure complete
            // ends the request in its no-more-data state.
            boolean hasMore;

            @Override
            public void success(ClassLiveListModule res) {
                super.success(res);
                // A response that is not successful but carries an error is shown as a toast and
                // leaves the list unchanged.
                if (res != null && res.isSuccess()) {
                    hasMore = res.getData().isHasMore();
                    // For example, a refresh sends lastId 0, the rows are cleared and the response
                    // sets lastId to 42; the next load-more sends 42 and the new rows are
                    // appended.
                    if (lastId == 0) {
                        classLiveDatas.clear();
                    }
                    lastId = res.getData().getLastId();
                    List<ClassLiveItemInfo> list = res.getData().getList();
                    // The main list is read without a null check, unlike oldList.
                    if (list.size() > 0) {
                        classLiveDatas.addAll(list);
                    }
                    // Each old entry becomes a row with isOldData 1 and status 2, so a tap goes to
                    // the playback branch of the click handler.
                    List<LiveInfo> oldList = res.getData().getOldList();
                    if (oldList != null && oldList.size() > 0) {
                        for (LiveInfo live : oldList) {
                            ClassLiveItemInfo classLiveItemInfo = new ClassLiveItemInfo();
                            classLiveItemInfo.setIsOldData(1);
                            classLiveItemInfo.setNickname(live.getNickname());
                            classLiveItemInfo.setStatus(2);
                            classLiveItemInfo.setAvatar(live.getAvatar());
                            classLiveItemInfo.setTitle(live.getTitle());
                            classLiveItemInfo.setDescription(live.getIntro());
                            classLiveItemInfo.setImg(live.getBanner());
                            // Looks and created_at arrive as strings; a non-numeric value throws
                            // NumberFormatException here.
                            classLiveItemInfo.setViewNum(Integer.parseInt(live.getLooks()));
                            classLiveItemInfo.setLiveTime(Long.decode(live.getCreated_at()));

                            classLiveItemInfo.setSelect_video_url(live.getSelect_video_url());
                            classLiveItemInfo.setIs_audio(live.getIs_audio());
                            classLiveItemInfo.setLive_id(live.getLive_id());

                            classLiveDatas.add(classLiveItemInfo);
                        }
                    }
                    // The hint is set only when the merged list is still empty; complete then
                    // shows it in the error view.
                    if (classLiveDatas.size() <= 0) {
                        showNoDataHint = "\u6682\u65e0\u6570\u636e,\u70b9\u51fb\u5237\u65b0";
                    }
                    classroomListAdapter.notifyDataSetChanged();
                } else if (res != null && res.getError() != null) {
                    ViewUtils.showMiddleToast(res.getError().getMessage());
                }
            }

            @Override
            public void failure(NetworkError error) {
                super.failure(error);
                // If rows are already shown, they stay in place and no hint is set.
                if (classLiveDatas.size() <= 0) {
                    showNoDataHint = "\u7f51\u7edc\u4e0d\u7ed9\u529b,\u70b9\u51fb\u5237\u65b0";
                }
            }

            @Override
            public void complete() {
                customWaitDialog.dismiss();
                // Picks one of four finish calls: refresh or load-more, each with or without
                // marking that there is no more data.
                if (isRefresh) {
                    if (hasMore) {
                        smartRefreshLayout.finishRefresh();
                    } else {
                        smartRefreshLayout.finishRefreshWithNoMoreData();
                    }
                } else {
                    if (hasMore) {
                        smartRefreshLayout.finishLoadMore();
                    } else {
                        smartRefreshLayout.finishLoadMoreWithNoMoreData();
                    }
                }
                // An empty list is replaced by the error view; tapping it restores the list view
                // and triggers a refresh, which starts the load again.
                if (classLiveDatas.size() <= 0) {
                    showNetErrorView(smartRefreshLayout, showNoDataHint);
                    setErrorViewOnClickListener(view -> {
                        showReplacedView();
                        smartRefreshLayout.autoRefresh();
                    });
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only request code 3 with result code 100 is handled; if isFinishClass is true, the
        // matching course gets status 2, just as the over broadcast does.
        if (resultCode == 100 && requestCode == 3) {
            boolean isFinishClass = data.getBooleanExtra("isFinishClass", false);
            if (isFinishClass) {
                int courseId = data.getIntExtra("courseId", 0);
                for (ClassLiveItemInfo classLiveItemInfo : classLiveDatas) {
                    if (courseId == classLiveItemInfo.getCourseId()) {
                        classLiveItemInfo.setStatus(2);
                        classroomListAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
