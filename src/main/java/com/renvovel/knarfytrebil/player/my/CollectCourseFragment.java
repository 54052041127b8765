/*
 * Lists the user's collected courses and community posts with offset paging, deletes them on the
 * server, and opens the matching screen when a row is tapped. onCreate registers a local broadcast
 * receiver that removes a course row when its collection is turned off elsewhere, and onDestroy
 * unregisters it. onCreateView wires the adapter to the shared datas list and starts a refresh.
 * getData requests the page at the current offset, appends it, and advances offset by the number
 * of rows received. itemDeletetById lets an outside caller remove rows by collection id.
 */
package com.renvovel.knarfytrebil.player.my;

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
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.ErrorViewFragment;
import com.renvovel.knarfytrebil.player.base.adapter.CommonAdapter;
import com.renvovel.knarfytrebil.player.base.adapter.ViewHolder;
import com.renvovel.knarfytrebil.player.college.CourseDetailActivity;
import com.renvovel.knarfytrebil.player.college.CourseDetailH5Activity;
import com.renvovel.knarfytrebil.player.community.CommunityChoiceActivity;
import com.renvovel.knarfytrebil.player.community.CommunityPKActivity;
import com.renvovel.knarfytrebil.player.community.CommunityTopicActivity;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.HttpCommonModule;
import com.renvovel.knarfytrebil.player.module.my.CollectModule;
import com.renvovel.knarfytrebil.player.module.my.NewCollectInfo;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.util.ArrayList;
import java.util.List;

public class CollectCourseFragment extends ErrorViewFragment {
    private RecyclerView recyclerView;
    private SmartRefreshLayout smartRefreshLayout;
    private CustomWaitDialog dialog = null;
    /**
     * The adapter reads this list directly; every change here is followed by notifyDataSetChanged.
     */
    private List<NewCollectInfo> datas = new ArrayList<>();
    /**
     * Count of rows already loaded, sent as the offset query value. A refresh resets it to 0,
     * which also makes the handler clear the list before adding.
     */
    private int offset = 0;
    private CommonAdapter adapter;
    private BroadcastReceiver collectStatusReceiver;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = new CustomWaitDialog(getActivity());
        collectStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a false collectStatus leads to removal, and false is also the default when
                // the extra is missing; true means the course is still collected.
                boolean collectStatus = intent.getBooleanExtra("collectStatus",false);
                if (collectStatus){
                    return;
                }
                String lessonId = intent.getStringExtra("lesson_id");
                // An empty or missing lesson_id has nothing to match, so it is ignored.
                if (!TextUtils.isEmpty(lessonId)) {
                    deleteItem(lessonId);
                }
            }
        };
        // Paired with the unregister in onDestroy; only broadcasts with this exact action arrive.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(collectStatusReceiver,new IntentFilter("com.renvovel.action.BROADCAST_ACTION_COUSE_COLLECT_STATUS"));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collect_all,container,false);
        smartRefreshLayout = view.findViewById(R.id.smartRefreshLayout);
        recyclerView = view.findViewById(R.id.recyclerView);

        adapter = new CommonAdapter<NewCollectInfo>(getActivity(),R.layout.item_collect_listview,datas) {
            @Override
            protected void convert(ViewHolder holder, NewCollectInfo info, int position, List<Object> payloads) {
                holder.setText(R.id.tv_nickname,info.getTitle());
                    holder.setText(R.id.tv_content,info.getFrom());
                    // Title, source and add time are shown as the server sent them, with no
                    // formatting.
                    holder.setText(R.id.date,info.getAdd_time());
                    holder.getView(R.id.tv_delete).setOnClickListener(v -> itemDeletetByPosition(position));
                    holder.getView(R.id.convertView).setOnClickListener(v -> itemClick(position));
            }
        };

        DividerItemDecoration decoration = new DividerItemDecoration(getContext(),DividerItemDecoration.VERTICAL);
        decoration.setDrawable(ContextCompat.getDrawable(getContext(),R.drawable.collect_item_divider));

        recyclerView.addItemDecoration(decoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // Refresh restarts from offset 0; load-more requests from the current offset.
        smartRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                getData(false);
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                offset = 0;
                getData(true);
            }
        });
        smartRefreshLayout.autoRefresh();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(collectStatusReceiver);
    }

    private void getData(boolean isRefresh){
        // type=1, the offset and the token all travel in the query string, so no parameter map is
        // passed to httpGet.
        String url = "https://api.learning-host.example" + "/client2/v2/usercenter/collection?type=1&offset="+offset+"&access-token="+FileUtils.getToken();
        HttpUtil.httpGet(url,null,new ResHandler<CollectModule>(){
            // A fresh handler is made per request, so hasMore begins false and stays false when
            // the code is non-zero or the data or list is null; complete then ends paging with no
            // more data.
            boolean hasMore ;
            @Override
            public void success(CollectModule module) {

                if (module.getCode() == 0){
                    if (module.getData() != null && module.getData().getList() != null){
                        // fewer than 10 items means the last page was reached
                        if (module.getData().getList().size() <10){
                            hasMore = false;
                        }else {
                            hasMore = true;
                        }
                        // offset is read at response time; a refresh set it to 0, so the old rows
                        // go first.
                        if (offset == 0){
                            datas.clear();
                        }
                        datas.addAll(module.getData().getList());
                        adapter.notifyDataSetChanged();
                        // offset advances by the rows received: a first page of 10 sets it to 10
                        // with hasMore true, then a page of 4 sets it to 14 with hasMore false.
                        offset+= module.getData().getList().size();
                    }

                }else {
                    ViewUtils.showMiddleToast(module.getMsg());
                }
            }

            @Override
            public void complete() {
                // Ends whichever animation started the request, and hasMore decides whether
                // load-more stays enabled.
                if (isRefresh){
                    if (hasMore){
                        smartRefreshLayout.finishRefresh();
                    }else {
                        smartRefreshLayout.finishRefreshWithNoMoreData();
                    }
                }else {
                    if (hasMore){
                        smartRefreshLayout.finishLoadMore();
                    }else {
                        smartRefreshLayout.finishLoadMoreWithNoMoreData();
                    }
                }

                // Checked on every completion, so an empty list shows the empty-state view.
                if (datas.size() <= 0){
                    showNetErrorView(smartRefreshLayout,"暂时没有收藏记录");
                }
            }
        });
    }

    private void itemDeletetByPosition(int position){
        dialog.show();
        // The tapped row's collection id and the token go in the delete request's query string,
        // and the wait dialog stays up until complete.
        HttpUtil.httpGet("https://api.learning-host.example" + "/client2/v2/usercenter/delete-collect?collect_id=" + datas.get(position).getCollect_id() + "&access-token="+ FileUtils.getToken(), null, new ResHandler<HttpCommonModule>(){
            @Override
            public void success(HttpCommonModule module) {
                if (module.getCode() == 0){
                    // The row is removed locally only once the server returns code 0; otherwise
                    // the server's message is shown and the list is unchanged.
                    datas.remove(position);
                    adapter.notifyDataSetChanged();
                    if (datas.size() <= 0){
                        showNetErrorView(smartRefreshLayout,"暂时没有收藏记录");
                    }
                }else {
                    ViewUtils.showMiddleToast(module.getMsg());
                }
            }

            @Override
            public void complete() {
                dialog.dismiss();
            }
        });
    }

    /** Drops the row of a collection deleted in another tab (NewMyCollectActivity.deleteCollect). */
    public void itemDeletetById(String collect_id){
        // collect_id must not be null, since equals is called on it. removeIf drops every row with
        // that id, and the adapter is refreshed only if something was removed.
        if (datas.removeIf(info -> collect_id.equals(info.getCollect_id()))) adapter.notifyDataSetChanged();
    }

    private void itemClick(int position){
        // The intent starts without a target; each branch sets the class, and a branch that sets
        // none starts nothing.
        Intent intent = new Intent();
        NewCollectInfo info = datas.get(position);
        // Putting the constant first in the equals call keeps a null channel from throwing and
        // sends such rows to the course branches.
        if ("2".equals(info.getChannel())){//圈子
            if (datas.size() > position) {
                intent.putExtra("comm_id", info.getId());
                // Community rows open a screen chosen by type "1", "2" or "3", each given the row
                // id as comm_id; any other type does nothing.
                switch (info.getType()){
                    case "1":
                        intent.setClass(getActivity(), CommunityPKActivity.class);
                        startActivity(intent);
                        break;
                    case "2":
                        intent.setClass(getActivity(), CommunityChoiceActivity.class);
                        startActivity(intent);
                        break;
                    case "3":
                        intent.setClass(getActivity(), CommunityTopicActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        }else if ("1".equals(info.getLesson_type())){
            intent.setClass(getActivity(),CourseDetailH5Activity.class);
            intent.putExtra("lesson_id", info.getId());
            intent.putExtra("from", info.getFrom());
            startActivity(intent);
        }else {
            intent.setClass(getActivity(),CourseDetailActivity.class);
            intent.putExtra("lesson_id",info.getId());
            intent.putExtra("from",info.getFrom());
            startActivity(intent);
        }
    }
    private void deleteItem(String lessonId){
        // Removes only the first row whose id equals lessonId and then stops, so the loop never
        // continues over shifted indices.
        for (int i = 0; i< datas.size(); i++){
            if (lessonId.equals(datas.get(i).getId())){
                datas.remove(i);
                adapter.notifyDataSetChanged();
                if (datas.size() <= 0){
                    showNetErrorView(smartRefreshLayout,"暂时没有收藏记录");
                }
                break;
            }
        }
    }
}
