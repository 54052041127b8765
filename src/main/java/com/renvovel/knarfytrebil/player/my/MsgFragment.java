/*
 * Lists the user's messages of one type, taken from the fragment arguments, and supports copying
 * or deleting a message. Three loaders share page, pagesize, totalPage and canLoad. getData loads
 * a page and replaces the list. getDataWithPage appends the next page and is triggered by
 * scrolling to the end or by the load-more button. refreshData reloads every item loaded so far in
 * a single request. A "refresh_msg_list" broadcast calls refresh, and deleteById sends that
 * broadcast after a successful delete, so the list reloads itself. showPopup opens a copy/delete
 * popup whose buttons carry the content and position to onClick in their tags.
 */
package com.renvovel.knarfytrebil.player.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.PostModule;
import com.renvovel.knarfytrebil.player.module.msg.MsgInfo;
import com.renvovel.knarfytrebil.player.module.msg.MsgModule;
import com.renvovel.knarfytrebil.player.third3.httpzoid.HttpResponse;
import com.renvovel.knarfytrebil.player.third3.httpzoid.NetworkError;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshBase;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshListView;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @category 消息Fragment
 */
public class MsgFragment extends Fragment implements PopupInterface, View.OnClickListener {

    private View rootView;
    private PullToRefreshListView lvMsg;
    private LinearLayout tvNoResult;
    private LinearLayout loading, loadMore;
    private ProgressBar progressBar;
    /**
     * The last page requested; scroll loading raises it before each request, and refreshData
     * recomputes it from the number of loaded items.
     */
    private int page = 1;
    /**
     * Normally 10; refresh sets it to the current item count for a single request.
     */
    private int pagesize = 10;
    private int type = 0;
    private List<MsgInfo> datas = new ArrayList<>();
    private MyMsgAdapter adapter;

    private View customView = null;
    private PopupWindow popupWindow;
    /**
     * Set to false before a scroll-triggered request and back to true only after a successful
     * response, so repeated idle events cannot request the same page twice.
     */
    private boolean canLoad = true;
    /**
     * Updated in onScroll as one past the last visible row.
     */
    private int visibleLastIndex = 0;
    /**
     * The page count from the server; scroll loading stops once page reaches it.
     */
    private int totalPage = 1;
    private LinearLayout noMore = null;
    private CustomWaitDialog dialog = null;
    /**
     * Registered in onCreate and unregistered in onDestroy on the same activity, so it receives
     * broadcasts for the fragment's whole lifetime.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("refresh_msg_list")) {
                refresh();
            }
        }
    };
    private View footer = null;
    private ClipboardManager cmb;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refresh_msg_list");
        getActivity().registerReceiver(myReceiver, intentFilter);
        Bundle extras = getArguments();
        // Bundle.getInt returns 0 when the "type" key is missing.
        type = extras.getInt("type");

    }
    private final String mPageName = "MsgFragment";
    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause, so analytics record the time the page is visible.
        MobclickAgent.onPageStart(mPageName);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_msg, null);

        lvMsg = (PullToRefreshListView) rootView.findViewById(R.id.lv_msg);
        lvMsg.setPullToRefreshOverScrollEnabled(false);
        // The list stays hidden until the first non-empty response makes it visible.
        lvMsg.setVisibility(View.GONE);

        footer = LayoutInflater.from(getActivity()).inflate(R.layout.footer, null);
        loading = (LinearLayout) footer.findViewById(R.id.loading);
        loadMore = (LinearLayout) footer.findViewById(R.id.load_more);
        noMore = (LinearLayout) footer.findViewById(R.id.noContent);
        loadMore.setOnClickListener(this);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        dialog = new CustomWaitDialog(getActivity());
        tvNoResult = (LinearLayout) rootView.findViewById(R.id.tv_no_result);
        adapter = new MyMsgAdapter(getActivity(), datas, this);
        // The footer is added before setAdapter, which older ListView versions require.
        lvMsg.getRefreshableView().addFooterView(footer);
        lvMsg.setAdapter(adapter);
        //滑动加载更多
        lvMsg.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
                // lastIndex equals the number of data rows. With 10 rows, an idle scroll stop
                // where first plus visible is at least 9 requests page 2, provided totalPage is
                // greater than 1.
                int lastIndex = itemsLastIndex + 1;           // 加上底部的loadMoreView项
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && visibleLastIndex >= lastIndex - 1 && canLoad && page < totalPage) {
                    canLoad = false;
                    page++;
                    getDataWithPage();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                visibleLastIndex = firstVisibleItem + visibleItemCount;
            }
        });

        lvMsg.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                // A pull-down reloads page 1 at the normal size, and the success handler replaces
                // the whole list.
                page = 1;
                pagesize = 10;
                getData();
            }
        });

        // The legacy android.text ClipboardManager, used by the copy action.
        cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        getData();
        return rootView;
    }


    private void getData() {
        dialog.show();
        String url = "https://api.example/v1/usercenter/message?type=" + type + "&page=" + page + "&page_size=" + pagesize + "&access-token=" + FileUtils.getShareString("token");
        HttpUtil.httpGet(url, null, new ResHandler<MsgModule>() {
            @Override
            public void success(MsgModule data) {
                dialog.dismiss();
                progressBar.setVisibility(View.GONE);
                if (lvMsg != null && lvMsg.isRefreshing()) {
                    lvMsg.onRefreshComplete();
                }
                // A null reply or an empty list shows the no-result view and keeps the current
                // rows.
                if (data != null && data.getData().getList().size() > 0) {
                    datas.clear();
                    datas.addAll(data.getData().getList());
                    adapter.notifyDataSetChanged();
                    lvMsg.setVisibility(View.VISIBLE);
                    tvNoResult.setVisibility(View.GONE);
                    canLoad = true;
                    // The loading footer stays visible only while more pages exist. For example,
                    // page 1 of 3 shows it.
                    totalPage = data.getData().getPageCount();
                    if (page >= totalPage) {
                        loading.setVisibility(View.GONE);
                    } else {
                        loading.setVisibility(View.VISIBLE);
                    }
                    noMore.setVisibility(View.GONE);
                } else {
                    tvNoResult.setVisibility(View.VISIBLE);
                    lvMsg.setVisibility(View.GONE);
                }
            }

            @Override
            public void error(String message, HttpResponse response) {
                super.error(message, response);
                dialog.dismiss();
                if (lvMsg != null && lvMsg.isRefreshing()) {
                    lvMsg.onRefreshComplete();
                }
            }

            @Override
            public void failure(NetworkError error) {
                super.failure(error);
                dialog.dismiss();
                if (lvMsg != null && lvMsg.isRefreshing()) {
                    lvMsg.onRefreshComplete();
                }
            }
        });

    }

    //滑动加载更多，不能刷新
    private void getDataWithPage() {
        dialog.show();
        String url = "https://api.example/v1/usercenter/message?type=" + type + "&page=" + page + "&page_size=" + pagesize + "&access-token=" + FileUtils.getShareString("token");
        HttpUtil.httpGet(url, null, new ResHandler<MsgModule>() {
            @Override
            public void success(MsgModule data) {
                dialog.dismiss();
                if (data != null) {
                    // Appends rather than replaces. When the new page reaches totalPage, the
                    // loading indicator is swapped for the no-more view.
                    datas.addAll(data.getData().getList());
                    adapter.notifyDataSetChanged();
                    canLoad = true;
                    totalPage = data.getData().getPageCount();
                    if (page >= totalPage) {
                        loading.setVisibility(View.GONE);
                        noMore.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void failure(NetworkError error) {
                super.failure(error);
                // The load-more button appears after a failure. canLoad stays false, so further
                // loads come from tapping the button, which retries the same page because page is
                // not rolled back.
                loadMore.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
                noMore.setVisibility(View.GONE);
                dialog.dismiss();
            }

            @Override
            public void error(String message, HttpResponse response) {
                super.error(message, response);
                dialog.dismiss();
            }
        });

    }

    //按已加载的条数重新拉取数据
    private void refreshData() {
        // Called from refresh with page 1 and pagesize equal to the loaded count, so one response
        // holds every loaded item.
        dialog.show();
        String url = "https://api.example/v1/usercenter/message?type=" + type + "&page=" + page + "&page_size=" + pagesize + "&access-token=" + FileUtils.getShareString("token");
        HttpUtil.httpGet(url, null, new ResHandler<MsgModule>() {
            @Override
            public void success(MsgModule data) {
                dialog.dismiss();
                if (data != null && data.getData().getList().size() > 0) {
                    datas.clear();
                    datas.addAll(data.getData().getList());
                    adapter.notifyDataSetChanged();
                    canLoad = true;
                    int pageTemp = data.getData().getPageCount();
                    // Converts the item count back to a page number, rounding up: 23 items give 3
                    // and 20 items give 2. The next scroll load then continues at page+1 with size
                    // 10.
                    page = datas.size() % 10 == 0 ? datas.size() / 10 : datas.size() / 10 + 1;
                    // One oversized request usually reports at most one page. In that case
                    // totalPage becomes page, which makes page < totalPage false and stops scroll
                    // loading.
                    if (pageTemp <= 1) {
                        loading.setVisibility(View.GONE);
                        totalPage = page;
                    }
                    noMore.setVisibility(View.GONE);
                } else {
                    tvNoResult.setVisibility(View.VISIBLE);
                    lvMsg.setVisibility(View.GONE);
                }
            }

            @Override
            public void error(String message, HttpResponse response) {
                super.error(message, response);
                dialog.dismiss();
            }

            @Override
            public void failure(NetworkError error) {
                super.failure(error);
                dialog.dismiss();

            }
        });

    }

    private void refresh() {
        page = 1;
        // refreshData builds its URL before it returns, so restoring 10 afterwards does not change
        // this request's page_size.
        pagesize = datas.size();
        refreshData();
        pagesize = 10;
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(myReceiver);
        super.onDestroy();
    }


    @Override
    public void showPopup(View v, int position, int left, int top, String content) {
        initPopupWindow(content, position);
        // The x offset centres the anchor under a point 62dp left of the popup's edge, and -60dp
        // lifts the popup 60dp above the anchor's bottom edge.
        popupWindow.showAsDropDown(v, v.getWidth() / 2 - ViewUtils.Dp2Px(62.0f), -ViewUtils.Dp2Px(60.0f));
    }

    public void initPopupWindow(String content, int position) {
        // The view and the window are created once and reused; each call only updates the button
        // tags and listeners.
        if (customView == null) {
            customView = LayoutInflater.from(getActivity()).inflate(R.layout.item_msg_popup, null, false);
        }
        if (popupWindow == null) {
            popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        }
        TextView tvCopy = (TextView) customView.findViewById(R.id.tv_copy);
        tvCopy.setTag(content);
        tvCopy.setOnClickListener(this);
        TextView tvDelete = (TextView) customView.findViewById(R.id.tv_delete);
        tvDelete.setTag(position);
        tvDelete.setOnClickListener(this);
        // PopupWindow dismisses on outside touches only when a background is set, so an empty
        // drawable is assigned.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.load_more:
                // Retries the current page after a failed scroll load; page is not advanced here.
                loading.setVisibility(View.VISIBLE);
                loadMore.setVisibility(View.GONE);
                getDataWithPage();
                break;
            case R.id.tv_copy:
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                String content = (String) v.getTag();
                cmb.setText(content);

                break;
            case R.id.tv_delete:
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                // The position was stored when the popup opened and indexes datas as it was then.
                int position = (int) v.getTag();
                String messageId = datas.get(position).getMessage_id();
                deleteById(messageId);
                break;
            default:

                break;
        }
    }

    private void deleteById(String messageId) {
        dialog.show();
        String url = "https://api.example/v1/usercenter/delete-message?access-token="+FileUtils.getShareString("token");
        Map<String ,String>data = new HashMap<>();
        // The message id is sent as request data and the access token goes in the URL.
        data.put("message_id",messageId);
        HttpUtil.http(url, data, new ResHandler<PostModule>() {
            @Override
            public void success(PostModule data) {
                dialog.dismiss();

                // A data value of "1" means the delete succeeded. The broadcast reaches this
                // fragment's own receiver, which reloads all loaded items.
                if(data.getData().equals("1")){
                    ViewUtils.showMiddleToast("删除成功");
                    getActivity().sendBroadcast(new Intent("refresh_msg_list"));
                }else{
                    ViewUtils.showMiddleToast("删除失败");
                }
            }
            @Override
            public void error(String message, HttpResponse response) {
                super.error(message, response);
                dialog.dismiss();
            }

            @Override
            public void failure(NetworkError error) {
                super.failure(error);
                dialog.dismiss();

            }
        });
    }

    @Override
    public void onDestroyView() {
        if(popupWindow != null && popupWindow.isShowing()){
            popupWindow.dismiss();
        }
        // Clearing the window makes the next showPopup create a new window around the kept
        // customView.
        popupWindow = null;
        super.onDestroyView();

    }
}
