/*
 * Shows the visit history tied to the stored token as a paged list, and opens the visited item
 * when a row is tapped. onCreate builds the request address, wires the views in initView and
 * starts an automatic refresh, which reaches the refresh listener. Both refresh and load-more go
 * through getDataWithLastId. That method sends the current lastId cursor and appends the returned
 * rows to myFootInfos, which the adapter displays. The cursor is shared state: refresh resets it
 * to 0, and each successful page replaces it with the server's value for the next request.
 */
package com.renvovel.knarfytrebil.player.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.base.adapter.CommonAdapter;
import com.renvovel.knarfytrebil.player.base.adapter.MultiItemTypeAdapter;
import com.renvovel.knarfytrebil.player.base.adapter.ViewHolder;
import com.renvovel.knarfytrebil.player.college.CourseDetailActivity;
import com.renvovel.knarfytrebil.player.college.CourseDetailH5Activity;
import com.renvovel.knarfytrebil.player.community.CommunityChoiceActivity;
import com.renvovel.knarfytrebil.player.community.CommunityPKActivity;
import com.renvovel.knarfytrebil.player.community.CommunityTopicActivity;
import com.renvovel.knarfytrebil.player.module.my.FootModule;
import com.renvovel.knarfytrebil.player.module.my.MyFootInfo;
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
import java.util.Map;

public class MyFootprintActivity extends BaseActivity {

    private RecyclerView footprintList;

    /**
     * Rows shown by the adapter; getDataWithLastId clears and appends to this list in place, then
     * calls notifyDataSetChanged.
     */
    private List<MyFootInfo> myFootInfos = new ArrayList<>();
    private CommonAdapter<MyFootInfo> commonAdapter;

    private SmartRefreshLayout smartRefreshLayout;

    private String url;
    /**
     * Paging cursor sent as the lastId query parameter; 0 asks for the first page and makes the
     * next successful response clear the list before appending.
     */
    private int lastId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_footmark);
        // The token is read once here; every later request reuses this string and adds only the
        // lastId parameter.
        url = String.format("%scourse/visit/list?token=%s", "https://t-api.example/misc/", FileUtils.getToken());
        initView();
        // Fires onRefresh through the listener set in initView, so the first page loads without a
        // user pull; initView must have run first so the layout and its listener exist.
        smartRefreshLayout.autoRefresh();
    }

    private void initView() {
        smartRefreshLayout = findViewById(R.id.smartRefreshLayout);
        footprintList = findViewById(R.id.footmark_list);
        footprintList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        footprintList.setLayoutManager(new LinearLayoutManager(this));
        smartRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Reset before the request so it asks for the first page and a successful reply
                // replaces the old rows instead of adding to them.
                lastId = 0;
                getDataWithLastId(true);
            }

            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Continues from the lastId stored by the previous successful page.
                getDataWithLastId(false);
            }
        });
        commonAdapter = new CommonAdapter<MyFootInfo>(this, R.layout.item_footprint_listview, myFootInfos) {
            @Override
            protected void convert(ViewHolder holder, MyFootInfo myFootInfo, int position, List<Object> payloads) {
                // Each row shows the entry's title, description and time.
                holder.setText(R.id.tv_nickname, myFootInfo.getTitle());
                holder.setText(R.id.tv_content, myFootInfo.getDescription());
                holder.setText(R.id.look_time, myFootInfo.getTime());
            }
        };

        commonAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                itemClick(position);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {

                // Returning false leaves long presses unconsumed.
                return false;
            }
        });
        footprintList.setAdapter(commonAdapter);
        this.findViewById(R.id.backImage).setOnClickListener(v -> finish());
    }

    private void getDataWithLastId(boolean isRefresh) {
        Map<String, String> map = new HashMap<>();
        map.put("lastId", String.valueOf(lastId));
        HttpUtil.httpGet(url, map, new ResHandler<FootModule>() {
            // Starts false and is set only by a successful response, so an error response or a
            // failed request ends the refresh or load-more in the no-more-data state.
            boolean hasMore;

            @Override
            public void success(FootModule footModule) {
                if (footModule.isSuccess()) {
                    // Checks the cursor before it is overwritten below; e.g. a refresh sends
                    // lastId 0, clears the rows, appends the page, then stores the returned lastId
                    // for the next load-more.
                    if (MyFootprintActivity.this.lastId == 0) {
                        myFootInfos.clear();
                    }
                    myFootInfos.addAll(footModule.getData().getList());
                    commonAdapter.notifyDataSetChanged();
                    hasMore = footModule.getData().isHasMore();
                    lastId = footModule.getData().getLastId();
                } else {
                    ViewUtils.showMiddleToast(footModule.getError().getMessage());
                }
            }

            @Override
            public void complete() {
                // Runs after success or failure and picks the finish call that matches the gesture
                // that started the request, using the isRefresh flag captured from the call.
                super.complete();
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
            }
        });
    }

    private void itemClick(int position) {
        Intent intent = new Intent();
        MyFootInfo myFootInfo = myFootInfos.get(position);
        // Type 1 opens a course detail with lesson_id and from: lesson_type "1" uses the H5
        // screen, and any other value uses the native one.
        if (myFootInfo.getType() == 1) {
            intent.putExtra("lesson_id", myFootInfo.getId());
            intent.putExtra("from", myFootInfo.getFrom());
            if (myFootInfo.getLesson_type().equals("1")) {
                intent.setClass(MyFootprintActivity.this, CourseDetailH5Activity.class);
                startActivity(intent);
            } else {
                intent.setClass(MyFootprintActivity.this, CourseDetailActivity.class);
                startActivity(intent);
            }
        } else if (myFootInfo.getType() == 2) {
            intent.putExtra("comm_id", myFootInfo.getId());
            if (myFootInfo.getLesson_type().equals("1")) {
                intent.setClass(MyFootprintActivity.this, CommunityPKActivity.class);
                startActivity(intent);
            } else if (myFootInfo.getLesson_type().equals("2")) {
                intent.setClass(MyFootprintActivity.this, CommunityChoiceActivity.class);
                startActivity(intent);
            } else {
                intent.setClass(MyFootprintActivity.this, CommunityTopicActivity.class);
                startActivity(intent);
            }
        }
    }
}
