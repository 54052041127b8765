/*
 * Shows the user's collected live classes in a pull-to-refresh list that pages with a server
 * cursor, and keeps that list in step with other screens. onCreate registers a local broadcast
 * receiver that drops a row when its class is uncollected elsewhere, and onDestroy unregisters it.
 * onCreateView binds the shared datas list to the adapter and starts the first refresh. That
 * refresh runs getData, whose handler fills datas and ends the refresh or load-more animation.
 * Tapping a row either deletes the collection on the server or opens a class screen chosen by the
 * class status.
 */
package com.renvovel.knarfytrebil.player.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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
import com.renvovel.knarfytrebil.player.classlive.ClassDetailActivity;
import com.renvovel.knarfytrebil.player.classlive.ClassIMActivity;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.my.CourseCollectInfo;
import com.renvovel.knarfytrebil.player.module.my.CourseCollectModule;
import com.renvovel.knarfytrebil.player.module.newapi.BaseModel;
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

public class CollectClassLiveFragment extends ErrorViewFragment {
    private RecyclerView recyclerView;
    private SmartRefreshLayout smartRefreshLayout;
    private CustomWaitDialog dialog = null;
    /**
     * The adapter reads this list directly, so every add or remove here must be followed by
     * notifyDataSetChanged for the rows to redraw.
     */
    private List<CourseCollectInfo> datas = new ArrayList<>();
    /**
     * Paging cursor sent as lastId. A value of 0 asks for the first page and also tells the
     * response handler to clear datas before adding, and each successful response replaces it with
     * the server's next cursor.
     */
    private long lastId ;
    private BroadcastReceiver collectStatusReceiver;
    private CommonAdapter adapter;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = new CustomWaitDialog(getActivity());
        collectStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing courseId extra reads as 0, which only matches a row whose course id is
                // 0.
                int courseId = intent.getIntExtra("courseId",0);
                for (CourseCollectInfo info : datas){
                    if (info.getCourseId() == courseId){
                        // an even status means the course is no longer collected
                        if (intent.getIntExtra("collectStatus",0) % 2 == 0){
                            // Removing while iterating works only because the loop breaks right
                            // after, so the iterator is never advanced again; without the break
                            // the for-each would throw ConcurrentModificationException.
                            datas.remove(info);
                            adapter.notifyDataSetChanged();
                            // Once the last row is gone, the empty-state view replaces the refresh
                            // layout.
                            if (datas.size() <= 0){
                                showNetErrorView(smartRefreshLayout,"暂时没有收藏记录");
                            }
                            break;
                        }
                    }
                }
            }
        };
        // Paired with the unregister in onDestroy; only broadcasts sent with exactly this action
        // string reach the receiver.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(collectStatusReceiver,new IntentFilter("com.renvovel.action.CLASSIM_COLLECT_STATUS"));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collect_all,container,false);
        smartRefreshLayout = view.findViewById(R.id.smartRefreshLayout);
        recyclerView = view.findViewById(R.id.recyclerView);

        adapter = new CommonAdapter<CourseCollectInfo>(getActivity(),R.layout.item_collect_course,datas) {
            @Override
            protected void convert(ViewHolder holder, CourseCollectInfo info, int position, List<Object> payloads) {
                    holder.setText(R.id.title,info.getTitle());
                    holder.setText(R.id.description,info.getDescription());
                    // Counts above 1000 are shown in thousands with one decimal: 1500 gives
                    // 1500/1000f = 1.5, formatted as "1.5 k". Exactly 1000 is not above the limit
                    // and shows as "1000".
                    String text = info.getViewNum()>1000?String.format("%.1f",info.getViewNum()/1000f)+" k":String.valueOf(info.getViewNum());
                    holder.setText(R.id.tv_viewNum, " "+text);
                    // createAt holds seconds. Multiplying by 1000L keeps the product in long
                    // arithmetic and gives the milliseconds DateUtils expects, shown relative to
                    // now, such as "3 hours ago".
                    CharSequence timeText = DateUtils.getRelativeTimeSpanString(info.getCreateAt()*1000L);
                    holder.setText(R.id.createAtTime,timeText);
                    ImageLoaderUtil.getInstance().loadCornerImage(info.getImg(),(ImageView) holder.getView(R.id.img),R.mipmap.item_commuty_default, ViewUtils.Dp2Px(5.0F));
                    // Both listeners capture the position given at bind time, and
                    // itemDeletetByPosition and itemClick index datas with it.
                    holder.getView(R.id.tv_delete).setOnClickListener(v -> itemDeletetByPosition(position));
                holder.getView(R.id.convertView).setOnClickListener(v -> itemClick(position));
            }
        };


        DividerItemDecoration decoration = new DividerItemDecoration(getContext(),DividerItemDecoration.VERTICAL);
        decoration.setDrawable(ContextCompat.getDrawable(getContext(),R.drawable.collect_item_divider));

        recyclerView.addItemDecoration(decoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // Pull-down resets the cursor before loading so the handler starts a fresh list, while
        // load-more keeps the current cursor to fetch the next page.
        smartRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                getData(false);
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                lastId = 0;
                getData(true);
            }
        });
        // autoRefresh plays the pull animation and fires onRefresh, which makes the first request.
        smartRefreshLayout.autoRefresh();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
       // Without this, the local broadcast manager would keep holding the receiver, and through it
       // this fragment, after destruction.
       LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(collectStatusReceiver);
    }

    private void getData(boolean isRefresh){
        // The token goes in the query string, while lastId is sent through the parameter map.
        String url = "https://api.learning-host.example" + "/misc/course/collect/list?"+"token="+FileUtils.getToken();
        HashMap<String,String> param = new HashMap<>();
        param.put("lastId",String.valueOf(lastId));
        HttpUtil.http(url,param,new ResHandler<CourseCollectModule>(){
            // Each request gets its own handler, so hasMore starts false and stays false when
            // success is not reached or the response is not successful; complete then marks the
            // list as having no more data.
            private boolean hasMore;
            @Override
            public void success(CourseCollectModule module) {
               if (module.isSuccess()){
                   // lastId is checked when the response arrives, not when the request was sent; a
                   // refresh has set it to 0, so the old rows are dropped first.
                   if (lastId == 0){
                       datas.clear();
                   }
                   lastId = module.getData().getLastId();
                   hasMore = module.getData().isHasMore();
                   if (module.getData().getList() != null){
                       datas.addAll(module.getData().getList());
                       adapter.notifyDataSetChanged();
                   }

               }else {
                   ViewUtils.showMiddleToast(module.getError().getMessage());
               }
            }

            @Override
            public void complete() {
                // isRefresh, captured from the call, decides which animation is ended, and hasMore
                // decides whether further loading stays enabled.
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

                // Checked in complete rather than in success, so the empty-state view also appears
                // when success made no change to an empty list.
                if (datas.size() <= 0){
                    showNetErrorView(smartRefreshLayout,"暂时没有收藏记录");
                }
            }
        });
    }

    private void itemDeletetByPosition(int position){
        dialog.show();
        HashMap<String,String> param =  new HashMap<>();
        // The row's course id is read before the request and sent as the id parameter of the
        // delete call.
        String courseId = String.valueOf(datas.get(position).getCourseId());
        param.put("id",courseId);
        String url = "https://api.learning-host.example" + "/misc/course/collect?"+"token="+FileUtils.getToken();
        HttpUtil.http(url, param, new ResHandler<BaseModel>(){
            @Override
            public void success(BaseModel model) {
                super.success(model);
                if (model.isSuccess()){
                    ViewUtils.showMiddleToast("删除成功");
                    // The row is removed only after the server confirms, by the same position the
                    // tap was bound with.
                    datas.remove(position);
                    adapter.notifyDataSetChanged();
                    if (datas.size() <= 0){
                        showNetErrorView(smartRefreshLayout,"暂时没有收藏记录");
                    }
                }else {
                    ViewUtils.showMiddleToast(model.getError().getMessage());
                }
            }

            @Override
            public void complete() {
                // Closes the wait dialog opened at the start of itemDeletetByPosition, whatever
                // success did.
                dialog.dismiss();
            }
        });
    }

    private void itemClick(int position){
        CourseCollectInfo info = datas.get(position);
        Intent intent = null;
        // Status 0 or 2 opens the class detail screen with only the course id; status 1 opens the
        // class chat screen with the collect status and title as well; any other status makes the
        // tap do nothing.
        switch (info.getStatus()){
            case 0:
            case 2:
                intent = new Intent(getActivity(),ClassDetailActivity.class);
                intent.putExtra("courseId",info.getCourseId());
                startActivity(intent);
                break;
            case 1:
                intent = new Intent(getActivity(),ClassIMActivity.class);
                intent.putExtra("collectStatus",info.getIsCollect());
                intent.putExtra("title",info.getTitle());
                intent.putExtra("courseId",info.getCourseId());
                startActivity(intent);
                break;

        }
    }
}
