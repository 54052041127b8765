/*
 * Lists the counsellors the user follows in a RecyclerView inside a SmartRefreshLayout, with
 * paging driven by a lastId cursor and a follow toggle on each row. Pulling to refresh resets
 * lastId to 0, so getDataWithLastId replaces the list. Loading more appends a page, using the
 * lastId returned with the previous page. Toggling follow posts to the follow endpoint and rebinds
 * only that row, with the new state as a payload. Tapping a row copies its fields into a
 * NewConsultationIndexInfo and opens the counsellor detail screen.
 */
package com.renvovel.knarfytrebil.player.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.ErrorViewActivity;
import com.renvovel.knarfytrebil.player.base.adapter.CommonAdapter;
import com.renvovel.knarfytrebil.player.base.adapter.MultiItemTypeAdapter;
import com.renvovel.knarfytrebil.player.base.adapter.ViewHolder;
import com.renvovel.knarfytrebil.player.consultation.ConsultantDetailActivity;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.NewConsultationIndexInfo;
import com.renvovel.knarfytrebil.player.module.my.AttentCounselorModel;
import com.renvovel.knarfytrebil.player.module.my.AttentInfo;
import com.renvovel.knarfytrebil.player.module.my.AttentModel;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;
import com.renvovel.knarfytrebil.player.view.AttentView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class MyAttentActivity extends ErrorViewActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private CommonAdapter attentAdapter;
    private SmartRefreshLayout smartRefreshLayout;
    private CustomWaitDialog customWaitDialog;
    /**
     * The adapter is built on this same list, so any change here followed by a notify call shows
     * on screen.
     */
    private LinkedList<AttentInfo> attentList=new LinkedList<>();
    /**
     * Paging cursor. 0 asks for the first page and makes the next success clear the list. Each
     * successful page replaces it with the server's lastId.
     */
    private int lastId=0;
    private String url;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attent);
        url=String.format("%scourse/follow/list?token=%s","https://t-api.service.example/misc/",FileUtils.getToken());
        initView();
        recyclerView.setAdapter(attentAdapter);
        // Triggers onRefresh, which performs the first load.
        smartRefreshLayout.autoRefresh();
    }

    private void initView() {
        customWaitDialog=new CustomWaitDialog(this);
        smartRefreshLayout=findViewById(R.id.smartRefreshLayout);
        recyclerView = findViewById(R.id.recyclerView);
        findViewById(R.id.backImage).setOnClickListener(view -> finish());
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        DividerItemDecoration dividerItemDecoration=new DividerItemDecoration(this,DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        attentAdapter =new CommonAdapter<AttentInfo>(this,R.layout.item_attent,attentList) {
            @Override
            protected void convert(ViewHolder holder, AttentInfo attentInfo, int position, List<Object> payloads) {
                AttentView attentView=holder. getView(R.id.attentCheck);
                // An empty payload list means a full bind. A payload from notifyItemChanged skips
                // to updating only the follow state below.
                if(payloads.size()==0) {
                    holder.setText(R.id.consultantName,attentInfo.getNickname());
                    ImageLoaderUtil.getInstance().loadCircleImage(attentInfo.getAvatar(), holder.getView(R.id.head_image));
                    TextView textView = holder.getView(R.id.tv_sex);
                    // Only sex 1 gets the male style. Any other value gets the female style.
                    if (attentInfo.getSex()==1){
                        textView.setBackgroundResource(R.mipmap.man_bluebg);
                        textView.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(),R.mipmap.icon_man,null),null,null,null);
                    } else{
                        textView.setBackgroundResource(R.mipmap.woman_redbg);
                        textView.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(),R.mipmap.icon_woman,null),null,null,null);
                    }
                    textView.setText(String.format("  %s",attentInfo.getAge()));
                    // Sends "1" when the row is not currently followed and "0" when it is, so each
                    // tap asks for the opposite state.
                    attentView.setOnClickListener(view -> attentCounselor(position,String.valueOf(!attentView.isAttent()?1:0)));
                }
                // Runs on both full and partial binds, so a payload rebind only refreshes the
                // toggle.
                attentView.setAttent(attentInfo.getIsFollow()==1);
            }
        };
        attentAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                NewConsultationIndexInfo info= new NewConsultationIndexInfo();
                // The clicked position indexes attentList directly, so the list must not change
                // between binding and clicking.
                AttentInfo attentInfo = attentList.get(position);
                info.setAvatar(attentInfo.getAvatar());
                info.setAdvantage(attentInfo.getAdvantages());
                info.setChannel(attentInfo.getChannel());
                info.setSex(attentInfo.getSex());
                info.setCounselor_id(attentInfo.getCounselorId());
                info.setUsername(attentInfo.getNickname());
                info.setIntro(attentInfo.getIntro());
                info.setRank(attentInfo.getRank());
                info.setRecordtime(attentInfo.getRecordtime());
                Intent intent=new Intent(MyAttentActivity.this,ConsultantDetailActivity.class);
                Bundle bundle=new Bundle();
                bundle.putSerializable("info",info);
                intent.putExtras(bundle);
                startActivity(intent);
            }
            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        smartRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                getDataWithLastId(false);
            }
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Resetting lastId makes the success handler clear the list before adding the
                // first page.
                lastId=0;
                getDataWithLastId(true);
            }
        });
    }

    private void getDataWithLastId(boolean isRefresh){
        customWaitDialog.show();
        HashMap<String,String> params=new HashMap<>();
        params.put("lastId",String.valueOf(lastId));
        HttpUtil.http(url, params, new ResHandler<AttentModel>() {
            // Belongs to this one request. It stays false if the request does not succeed, so
            // complete then reports no more data.
            private boolean hasMore;
            @Override
            public void success(AttentModel attentModel) {
                if (attentModel.isSuccess()){
                    // A lastId of 0 means this is the first page, so old entries are dropped.
                    if (lastId==0){
                        attentList.clear();
                    }
                    attentList.addAll(attentModel.getData().getList());
                    attentAdapter.notifyDataSetChanged();
                    hasMore=attentModel.getData().isHasMore();
                    // Saves the cursor that the next load-more sends.
                    lastId=attentModel.getData().getLastId();
                }else{
                    ViewUtils.showMiddleToast(attentModel.getError().getMessage());
                }
            }

            @Override
            public void complete() {
                super.complete();
                // Closes whichever gesture started the load, refresh or load-more, and marks the
                // end of the data when the server reports nothing more.
                if (isRefresh){
                    if (hasMore){
                        smartRefreshLayout.finishRefresh();
                    }else{
                        smartRefreshLayout.finishRefreshWithNoMoreData();
                    }
                }else{
                    if (hasMore){
                        smartRefreshLayout.finishLoadMore();
                    }else {
                        smartRefreshLayout.finishLoadMoreWithNoMoreData();
                    }
                }
                customWaitDialog.dismiss();
                // If the list is still empty after the load, the error view is shown with a "no
                // follow records yet" message.
                if(attentList.size()<=0){
                    showNetErrorView(smartRefreshLayout,"暂时没有关注记录");
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.backImage){
            finish();
        }
    }

    private void attentCounselor(int position,String isAttent){
        customWaitDialog.show();
        HashMap<String,String> params=new HashMap<>();
        // The counsellor id is read at request time from the position captured when the row was
        // bound.
        params.put("counselorId", String.valueOf(attentList.get(position).getCounselorId()));
        params.put("isFollow",isAttent);
        HttpUtil.http(String.format("%scourse/follow?token=%s","https://t-api.service.example/misc/",FileUtils.getToken()), params, new ResHandler<AttentCounselorModel>() {

            @Override
            public void success(AttentCounselorModel attentCounselorModel) {
                super.success(attentCounselorModel);
                if (attentCounselorModel.isSuccess()){
                    // Stores the server's follow result and passes it as a payload, so convert
                    // takes the partial path and only calls setAttent.
                    attentList.get(position).setIsFollow(attentCounselorModel.getData().getResult());
                    attentAdapter.notifyItemChanged(position,attentCounselorModel.getData().getResult());
                }else{
                    ViewUtils.showMiddleToast(attentCounselorModel.getError().getMessage());
                }
            }

            @Override
            public void complete() {
                super.complete();
                customWaitDialog.dismiss();
            }
        });
    }
}
