package com.renvovel.knarfytrebil.player.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.adapter.CommonAdapter;
import com.renvovel.knarfytrebil.player.base.adapter.MultiItemTypeAdapter;
import com.renvovel.knarfytrebil.player.base.adapter.ViewHolder;
import com.renvovel.knarfytrebil.player.consultation.IMActivity;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.RandomSmsBean;
import com.renvovel.knarfytrebil.player.module.UnreadInfo;
import com.renvovel.knarfytrebil.player.module.newapi.ConsultationInfo;
import com.renvovel.knarfytrebil.player.module.newapi.ConsultationLogModule;
import com.renvovel.knarfytrebil.player.module.newapi.ConversationInfo;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;
import com.renvovel.knarfytrebil.player.websocket.DBManager;
import com.renvovel.knarfytrebil.player.websocket.IMActivityInfo;
import com.renvovel.knarfytrebil.player.websocket.MessageService;
import com.renvovel.knarfytrebil.player.websocket.module.MessageInfo;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 聊天消息列表
 */
public class TextConsultationFragment extends Fragment {
    private SmartRefreshLayout smartRefreshLayout;
    private RecyclerView recyclerView;
    private LinearLayout tvNoResult;
    private List<ConversationInfo> datas = new ArrayList<>();
    private CommonAdapter adapter;
    private CustomWaitDialog progressDialog;
    private long lastUpdateAt;
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private DBManager dbManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renvovel.consult.MESSAGE_REFRESH");
        getActivity().registerReceiver(regStateReceiver, filter);
        getActivity().startService(new Intent(getActivity(),MessageService.class));
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(regStateReceiver);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text_consultation, container, false);
        smartRefreshLayout = (SmartRefreshLayout) view.findViewById(R.id.smartRefreshLayout);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        tvNoResult = (LinearLayout) view.findViewById(R.id.tv_no_result);

        progressDialog = new CustomWaitDialog(getContext());

        dbManager = DBManager.getInstance(getContext());

        smartRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                lastUpdateAt = 0;
                getDataWithPage(true);
            }

            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                getDataWithPage(false);

            }
        });
        adapter = new CommonAdapter<ConversationInfo>(getActivity(), R.layout.listitem_consultation_message, datas) {
            @Override
            protected void convert(ViewHolder holder, ConversationInfo conversationInfo, int position, List<Object> payloads) {
              // the other member of the conversation
              ConsultationInfo info = null;
              for (int i = 0; i < conversationInfo.getMembers().size(); i++) {
                  if (conversationInfo.getSelfUserId() != conversationInfo.getMembers().get(i).getUserId()) {
                      info = conversationInfo.getMembers().get(i);
                      break;
                  }
              }
                ImageLoaderUtil.getInstance().loadCircleImage(info.getAvatar(),holder.getView(R.id.consultantHeaderImage), R.mipmap.common_default_avatar);
                holder.setText(R.id.user_name, info.getName());
                holder.setText(R.id.creat_time,  format.format(conversationInfo.getUpdateAt() * 1000L));
                TextView view = holder.getView(R.id.messageNum);
                if(conversationInfo.getUnReadCount() > 0){
                    view.setVisibility(View.VISIBLE);
                    view.setText(String.valueOf(conversationInfo.getUnReadCount()));
                }else {
                    view.setVisibility(View.INVISIBLE);
                }
                ImageView buttonMessage = holder.getView(R.id.buttonMessage);
                if(info.getIsOnline() == 0){
                    buttonMessage.setImageResource(R.mipmap.talk_icon_word_gray);
                }else {
                    buttonMessage.setImageResource(R.mipmap.talk_icon_word);
                }
            }
        };
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                ConversationInfo conversationInfo = datas.get(position);
                ConsultationInfo info = null;
                for (int i = 0; i < conversationInfo.getMembers().size(); i++) {
                    info = conversationInfo.getMembers().get(i);
                    if(conversationInfo.getSelfUserId() != info.getUserId()){
                        break;
                    }
                }
                conversationInfo.setUnReadCount(0);
                IMActivityInfo iMActivityInfo = new IMActivityInfo();
                Intent intent = new Intent(getActivity(), IMActivity.class);
                Bundle bundle = new Bundle();
                iMActivityInfo.setAvatar(info.getAvatar());
                iMActivityInfo.setName(info.getName());
                iMActivityInfo.setIsOnline(info.getIsOnline());
                iMActivityInfo.setConversationId(conversationInfo.getConversationId());
                iMActivityInfo.setSeqId(conversationInfo.getSeqId());
                iMActivityInfo.setUserId(conversationInfo.getSelfUserId());
                bundle.putSerializable("iMActivityInfo",iMActivityInfo);
                intent.putExtras(bundle);
                startActivity(intent);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        smartRefreshLayout.autoRefresh();
        progressDialog.show();

        return view;
    }

    @Override
    public void onStart() {
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("BROADCAST_ACTION_RECONNECT_WEBSOCKET"));
        calculateUnread();
        super.onStart();
    }

    private void getDataWithPage(boolean isRefresh) {
        String netUrl = "https://t-api.example/misc/conversation/list?token=" + FileUtils.getToken();
        HashMap map = new HashMap<>();
        map.put("lastUpdateAt", String.valueOf(lastUpdateAt));
        map.put("pageSize", String.valueOf(20));
        HttpUtil.http(netUrl, map, new ResHandler<ConsultationLogModule>() {
            boolean hasMore;

            @Override
            public void success(ConsultationLogModule consultationLogModule) {
                if (consultationLogModule.isSuccess()) {
                    if (lastUpdateAt == 0) {
                        datas.clear();
                    }
                    lastUpdateAt = consultationLogModule.getData().getLastUpdateAt();
                    datas.addAll(dealConversationInfo(consultationLogModule.getData().getList()));
                    removeDuplicate(datas);
                    calculateUnread();
                    hasMore = consultationLogModule.getData().isHasMore();
                    adapter.notifyDataSetChanged();
                } else {
                    ViewUtils.showMiddleToast(consultationLogModule.getError().getMessage());
                }
            }

            @Override
            public void complete() {
                progressDialog.dismiss();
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
                if (datas.size() <= 0) {
                    tvNoResult.setVisibility(View.VISIBLE);
                    smartRefreshLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    private BroadcastReceiver regStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.renvovel.consult.MESSAGE_REFRESH")) {
                long cid = intent.getLongExtra("conversationId", 0);
                for (int i = 0; i < datas.size(); i++) {
                    if (cid == datas.get(i).getConversationId()) {
                        calculateUnread();
                        return;
                    }
                }
                getSingleConversationInfo(cid);
            }
        }
    };

    private void calculateUnread() {
        if(datas != null){
            HashMap<Long, UnreadInfo> countUnreadMsg = dbManager.getCountUnreadMsg();
            for (int i = 0; i < datas.size(); i++) {
                if(countUnreadMsg.containsKey(datas.get(i).getConversationId())){
                    datas.get(i).setUnReadCount(countUnreadMsg.get(datas.get(i).getConversationId()).getNum());
                    datas.get(i).setUpdateAt(countUnreadMsg.get(datas.get(i).getConversationId()).getLastTime());
                }else {
                    datas.get(i).setUnReadCount(0);
                }
            }
            Collections.sort(datas, (o1,o2) -> (int) (o2.getUpdateAt() - o1.getUpdateAt()));
            adapter.notifyDataSetChanged();
        }
    }

    private void getSingleConversationInfo(long cid) {
        String url = "https://t-api.example/misc/conversation/info?token=" + FileUtils.getToken();
        HashMap map = new HashMap<>();
        map.put("conversationId", String.valueOf(cid));
        HttpUtil.http(url, map, new ResHandler<RandomSmsBean>() {
            @Override
            public void success(RandomSmsBean randomSmsBean) {
                if (randomSmsBean != null && randomSmsBean.isSuccess()) {
                    datas.add(0, randomSmsBean.getData());
                    calculateUnread();
                }
            }
        });
    }

    private List<ConversationInfo> dealConversationInfo(List<ConversationInfo> list) {
        for (ConversationInfo info : list) {
            MessageInfo message = info.getLastMessage();
            if (message != null) {
                dbManager.insertMessageInfo(dealWidthHeightForMessage(message));
            }
        }
        return list;
    }
    // reads the image size from a "?x=WIDTHxHEIGHT" suffix of an image message's content
    private MessageInfo dealWidthHeightForMessage(MessageInfo info){
        if(info.getMessageType() == 2){
            String s;
            String content = info.getContent();
            boolean isExist = false;
            if(content.contains("?x=")){
                s = "?x=";
                isExist = true;
            }else if(content.contains("?X=")){
                s = "?X=";
                isExist = true;
            }else {
                s = null;
            }
            if(isExist){
                String substring = content.substring(content.indexOf(s));

                int i = substring.lastIndexOf("x");
                if(s.length() < i){
                    info.setWidth(Integer.parseInt(substring.substring(s.length(), i)));
                    info.setHeight(Integer.parseInt(substring.substring(i + 1)));
                }
            }
        }
        return info;
    }
    private void removeDuplicate(List<ConversationInfo> list) {
        LinkedHashSet<ConversationInfo> set = new LinkedHashSet<ConversationInfo>(list.size());
        set.addAll(list);
        list.clear();
        list.addAll(set);
    }
}
