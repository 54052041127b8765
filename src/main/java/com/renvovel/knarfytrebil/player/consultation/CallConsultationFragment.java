/*
 * Shows the user's consultation history as a paged pull-to-refresh list, and starts voice calls to
 * counsellors through a bound SIP service. getData loads the current page and replaces the rows;
 * getDataWithPage appends the next page once scrolling stops at the end. Both share page,
 * totalPage and canLoad. Tapping a row's call icon first asks the server about an order that needs
 * paying. If there is none, it fetches VOIP credentials, writes a SIP account into the provider
 * and sets callFlag; the broadcast receiver dials once the service sends SHOULD_CALL. The same
 * receiver reloads the list after payment broadcasts and updates the password flag.
 */
package com.renvovel.knarfytrebil.player.consultation;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.csipsimple.api.ISipService;
import com.csipsimple.api.SipProfile;
import com.csipsimple.api.SipUri;
import com.csipsimple.db.DBProvider;
import com.csipsimple.service.SipService;
import com.csipsimple.utils.Log;
import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.CallInfoInfo;
import com.renvovel.knarfytrebil.player.module.CallInfoModule;
import com.renvovel.knarfytrebil.player.module.CheckOrderInfo;
import com.renvovel.knarfytrebil.player.module.CheckOrderModule;
import com.renvovel.knarfytrebil.player.module.ConsultationRecordInfo;
import com.renvovel.knarfytrebil.player.module.ConsultationRecordModule;
import com.renvovel.knarfytrebil.player.module.GetVOIPModule;
import com.renvovel.knarfytrebil.player.third3.httpzoid.HttpResponse;
import com.renvovel.knarfytrebil.player.third3.httpzoid.NetworkError;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshBase;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshListView;
import com.renvovel.knarfytrebil.player.util.AppUtils;
import com.renvovel.knarfytrebil.player.util.CheckAudioPermission;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.NetWorkUtil;
import com.renvovel.knarfytrebil.player.util.NoPermissionDealUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Also serves as the click listener for the footer's load-more button and for every row's call
 * icon, and onClick tells them apart by view id.
 */
public class CallConsultationFragment extends Fragment implements View.OnClickListener {

    /**
     * Remote SIP interface, set asynchronously when the bind started in onCreateView connects and
     * set back to null on disconnect, so it is null until that bind completes.
     */
    private ISipService service;
    /**
     * Set by addAccount and cleared by the receiver before it dials, so a repeated SHOULD_CALL
     * broadcast cannot place a second call.
     */
    private boolean callFlag;//确保只呼叫一次
    private CustomWaitDialog progressDialog;
    /**
     * Filled by getVoipnumber: voipnumber becomes the SIP user, voip_add the registrar host,
     * voip_pass the password, and counselor the number that gets dialled.
     */
    private String voipnumber;
    private String counselor;
    private String voip_add;
    private String voip_pass;
    /**
     * page is 1-based and is reset to 1 by pull-to-refresh and by payment broadcasts; pagesize
     * stays 10 in every path shown.
     */
    private int pagesize = 10;
    private int page = 1;
    private DisplayImageOptions options = null;
    private LinearLayout loading;
    private LinearLayout loadMore;
    private LinearLayout noContent;
    private View footer;
    private PullToRefreshListView listView = null;
    private LinearLayout tvNoResult;
    private List<ConsultationRecordInfo> datas = new ArrayList<>();
    private MyAdapter adapter = null;
    /**
     * Cleared before a scroll-triggered request and set again only by a successful response, so
     * after a failed page the load-more button is the only way to retry.
     */
    private boolean canLoad = true;
    /**
     * Position of the last visible row in the wrapped list, updated on every onScroll and compared
     * with the record count when scrolling stops.
     */
    private int visibleLastIndex = 0;
    /**
     * The server's page count; starting at 1 keeps the scroll listener from requesting page 2
     * before the first response arrives.
     */
    private int totalPage = 1;
    private String mobile;
    private final int COMMENT_REQUEST_CODE = 9;
    /**
     * Position of the row whose comment button was tapped last; onActivityResult uses it to mark
     * that row as commented.
     */
    private int lastCommentClickItme = -1;
    /**
     * Stays -1 until the first page arrives. When it is 0, an advice tap opens
     * SettingPasswordActivity with the mobile number; any other value opens UsingPassword.
     */
    private int check = -1;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call_consultation, container, false);
        tvNoResult = (LinearLayout) view.findViewById(R.id.tv_no_result);
        progressDialog = new CustomWaitDialog(getContext());
        // The footer holds three indicators: loading, load-more (retry) and no-more-content. The
        // load methods switch them on and off.
        footer = inflater.inflate(R.layout.footer, null);
        loading = (LinearLayout) footer.findViewById(R.id.loading);
        loadMore = (LinearLayout) footer.findViewById(R.id.load_more);
        noContent = (LinearLayout) footer.findViewById(R.id.noContent);
        loadMore.setOnClickListener(this);
        listView = (PullToRefreshListView) view.findViewById(R.id.listView);
        listView.setPullToRefreshOverScrollEnabled(false);
        // Only pull-down is enabled; further pages come from the scroll listener, not from a
        // pull-up gesture.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Added as non-selectable, so taps on the footer do not reach onItemClick; loadMore has
        // its own listener instead.
        listView.getRefreshableView().addFooterView(footer, null, false);
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.common_default_avatar)        //设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.common_default_avatar)    //设置图片Uri为空或是错误的时候显示的图片
                .cacheInMemory(true)                        //设置下载的图片是否缓存在内存中
                .cacheOnDisk(false)                        //设置下载的图片是否缓存在SD卡中
                .displayer(new RoundedBitmapDisplayer(360))  // 设置成圆角图片
                .build();
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // lastIndex equals the number of records. For example, with 10 records it is 10,
                // and a visibleLastIndex of 10 or more means the view has reached the end of the
                // records.
                int itemsLastIndex = adapter.getCount() - 1;
                int lastIndex = itemsLastIndex + 1;
                // Loads the next page only when scrolling has stopped at the end, no request is in
                // flight and more pages remain. With page 2 of 3 it requests page 3; with page 3
                // of 3 it does nothing.
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
                        && visibleLastIndex >= lastIndex && canLoad && page < totalPage) {
                    // Cleared before the request is sent, so further idle events during the
                    // request cannot increment page a second time.
                    canLoad = false;
                    page++;
                    getDataWithPage();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                visibleLastIndex = firstVisibleItem + visibleItemCount - 1;

            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down starts again from page 1, and getData replaces datas instead of
                // appending to it.
                page = 1;
                pagesize = 10;
                getData();
            }
        });
        // Hidden until the first non-empty page arrives; an empty response shows tvNoResult
        // instead.
        listView.setVisibility(View.GONE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Item positions are one ahead of datas indexes, so position 1 is datas index 0.
                // Only unpaid rows, where is_paid is "0", react to a tap.
                if ("0".equals(datas.get(position - 1).getIs_paid())) {
                    // The dialog is dismissed on success, error and failure alike, after the base
                    // handler has run.
                    progressDialog.show();
                    HashMap<String, String> map = new HashMap<>();
                    map.put("order_sn", datas.get(position - 1).getOrder_sn());
                    HttpUtil.httpGet("https://api.service.example/v2/counseling/get-not-pay-order?access-token=" + FileUtils.getShareString("token"), map, new ResHandler<CallInfoModule>() {
                        @Override
                        public void success(CallInfoModule data) {
                            progressDialog.dismiss();
                            // The unpaid order's type picks the screen: "1" opens the random-pay
                            // page, and any other value opens the standard pay page.
                            if ("1".equals(data.getData().getType())) {
                                jumpToRandomPayPage(data.getData());
                            } else {
                                jumpToPayPage(data.getData());
                            }
                        }

                        @Override
                        public void error(String message, HttpResponse response) {
                            super.error(message, response);
                            progressDialog.dismiss();
                        }

                        @Override
                        public void failure(NetworkError error) {
                            super.failure(error);
                            progressDialog.dismiss();
                        }

                    });
                }

            }
        });
        //列表设置完毕
        //语音电话模块
        Intent serviceIntent = new Intent("com.csipsimple.service.SipService");
        // Setting the package makes the service intent explicit; Android 5.0 and later reject
        // implicit intents in bindService.
        serviceIntent.setPackage(getActivity().getPackageName());
        serviceIntent.putExtra("outgoing_activity", new ComponentName(getActivity(), VentActivity.class));
        // BIND_AUTO_CREATE creates the service if it is not running. The connection fills service
        // asynchronously, and onDestroy unbinds it.
        getActivity().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        // The first page is requested while the service bind is still pending; the two do not
        // depend on each other.
        getData();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renvovel.action.update_consultationlog");
        filter.addAction("com.renvovel.action.update_pay");
        filter.addAction("com.renvovel.action.part_pay");
        // SHOULD_CALL comes from the SIP service and triggers the call that addAccount prepared.
        filter.addAction("com.csipsimple.service.SHOULD_CALL");
        // Registered on the host activity and matched by unregisterReceiver in onDestroy.
        getActivity().registerReceiver(UpdatePasswordFlag, filter);
        MobclickAgent.setDebugMode(true);
        return view;
    }

    /**
     * Requests the page held in page and replaces datas with the result. The first load,
     * pull-to-refresh and payment broadcasts all reach it with page at 1.
     */
    private void getData() {
        // During pull-to-refresh the list shows its own spinner, so the dialog appears only for
        // other loads.
        if (!listView.isRefreshing()) {
            progressDialog.show();
        }
        String url = "https://api.service.example/v1/counseling/log-sheet?page=" + page + "&page_size="
                + pagesize + "&access-token=" + FileUtils.getShareString("token");
        HttpUtil.httpGet(url, null, new ResHandler<ConsultationRecordModule>() {
            @Override
            public void success(ConsultationRecordModule data) {
                progressDialog.dismiss();
                // check and mobile arrive with every page and drive the advice-tap routing; mobile
                // is also saved to shared storage.
                check = data.getData().getCheck();
                mobile = data.getData().getMobile();
                FileUtils.setShareString("mobile", mobile);
                // The refresh state ends before the result is examined, so an empty result stops
                // the spinner too.
                if (listView != null && listView.isRefreshing()) {
                    listView.onRefreshComplete();
                }
                if (data != null && data.getData().getList().size() > 0) {
                    // Clearing first means a refresh after several appended pages drops them, so
                    // 30 rows shrink back to the 10 rows of page 1.
                    datas.clear();
                    datas.addAll(data.getData().getList());
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.VISIBLE);
                    tvNoResult.setVisibility(View.GONE);
                    canLoad = true;
                    // With a page count of 1, page 1 >= 1 hides the loading indicator at once; a
                    // larger count keeps it visible for the scroll loader.
                    totalPage = data.getData().getPageCount();
                    if (page >= totalPage) {
                        loading.setVisibility(View.GONE);
                    } else {
                        loading.setVisibility(View.VISIBLE);
                    }
                    // The no-more-content footer is hidden because the list starts again from the
                    // top.
                    noContent.setVisibility(View.GONE);
                } else {
                    tvNoResult.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);

                }
            }

            @Override
            public void error(String message, HttpResponse response) {
                super.error(message, response);
                progressDialog.dismiss();
            }

            @Override
            public void failure(NetworkError error) {
                super.failure(error);
                progressDialog.dismiss();
            }

        });
    }

    /**
     * Appends the page held in page to datas. The scroll listener has already incremented page;
     * the load-more button retries it unchanged.
     */
    private void getDataWithPage() {

        if (!listView.isRefreshing()) {
            progressDialog.show();
        }
        String url = "https://api.service.example/v1/counseling/log-sheet?page=" + page + "&page_size="
                + pagesize + "&access-token=" + FileUtils.getShareString("token");
        HttpUtil.httpGet(url, null, new ResHandler<ConsultationRecordModule>() {
            @Override
            public void success(ConsultationRecordModule data) {
                progressDialog.dismiss();
                if (data == null) {
                    // A null response hides the loading indicator but leaves canLoad false, so no
                    // further scroll load starts.
                    loading.setVisibility(View.GONE);

                } else {
                    datas.addAll(data.getData().getList());
                    adapter.notifyDataSetChanged();
                    canLoad = true;
                    totalPage = data.getData().getPageCount();
                    // On the last page, such as page 3 of 3, the loading indicator gives way to
                    // the no-more-content footer.
                    if (page >= totalPage) {
                        loading.setVisibility(View.GONE);
                        noContent.setVisibility(View.VISIBLE);
                    }
                }

            }

            @Override
            public void failure(NetworkError error) {
                super.failure(error);
                // On network failure the load-more button replaces the loading indicator. page
                // stays incremented, so tapping the button requests the same page again.
                loading.setVisibility(View.GONE);
                loadMore.setVisibility(View.VISIBLE);
                progressDialog.dismiss();
            }

            @Override
            public void error(String message, HttpResponse response) {
                super.error(message, response);
                progressDialog.dismiss();
            }

        });
    }

    /**
     * Adapter over datas. Rows are read straight from datas by position; getItem and getItemId
     * just return that position.
     */
    private class MyAdapter extends BaseAdapter {
        public MyAdapter() {

        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ListItem listItem = null;
            final ConsultationRecordInfo data = datas.get(position);
            // View-holder pattern: views are looked up once per inflated row, kept in a ListItem
            // tag and reused when convertView is recycled.
            if (convertView == null) {
                listItem = new ListItem();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_consultation_log, null);
                listItem.consultantHeaderImage = (ImageView) convertView.findViewById(R.id.consultantHeaderImage);
                listItem.name = (TextView) convertView.findViewById(R.id.name);
                listItem.time = (TextView) convertView.findViewById(R.id.time);
                listItem.money = (TextView) convertView.findViewById(R.id.money);
                listItem.llAdvice = convertView.findViewById(R.id.ll_advice);
                listItem.tvPaid = (TextView) convertView.findViewById(R.id.tv_paid);
                listItem.tvComment = (TextView) convertView.findViewById(R.id.tv_comment);
                listItem.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
                listItem.callImage = convertView.findViewById(R.id.callImage);
                listItem.tv_complaint = (TextView) convertView.findViewById(R.id.tv_complaint);
                convertView.setTag(listItem);
            } else {
                listItem = (ListItem) convertView.getTag();
            }
            listItem.name.setText("咨询师: " + data.getUsername());
            listItem.time.setText("倾诉时长: " + data.getDuration());
            // Underlines the complaint text and anti-aliases it so it reads as a link.
            listItem.tv_complaint.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            listItem.tv_complaint.getPaint().setAntiAlias(true);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // accesstime is in seconds and is multiplied by 1000 for Date, so 90 becomes 90000 ms.
            // The result is formatted in the device's time zone.
            Date date = new Date(data.getAccesstime() * 1000L);
            listItem.tvDate.setText(format.format(date));
            // total is a numeric string parsed as a float and shown with two decimals, so "12.5"
            // is shown as "￥12.50". A non-numeric string throws NumberFormatException.
            listItem.money.setText(String.format("￥%.2f", Float.valueOf(data.getTotal())));
            if ("0".equals(data.getIs_suggest())) {
                listItem.llAdvice.setVisibility(View.GONE);
            } else {
                listItem.llAdvice.setVisibility(View.VISIBLE);
            }
            // The listener is attached even when the advice area is hidden, so onClick checks
            // is_suggest again.
            listItem.llAdvice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!"0".equals(data.getIs_suggest())) {
                        // Unpaid rows only show a toast. Paid rows pass the order and counsellor
                        // details to whichever password screen check selects.
                        if ("0".equals(data.getIs_paid()))
                            ViewUtils.showMiddleToast("先支付才能够查看");
                        else {
                            Intent intent = null;
                            if (check == 0) {
                                intent = new Intent(getActivity(), SettingPasswordActivity.class);
                                intent.putExtra("mobile", mobile);
                            } else {
                                intent = new Intent(getActivity(), UsingPassword.class);
                            }
                            intent.putExtra("order_sn", data.getOrder_sn());
                            intent.putExtra("record_id", data.getRecord_id());
                            intent.putExtra("total", data.getTotal());
                            intent.putExtra("counselor_id", data.getCounselor_id());
                            intent.putExtra("avatar", data.getAvatar());
                            intent.putExtra("name", data.getUsername());
                            intent.putExtra("is_comment", data.getIs_comment());
                            intent.putExtra("price", data.getPrice());
                            startActivity(intent);
                        }
                    }
                }
            });

            ImageLoader.getInstance().displayImage(data.getAvatar(), listItem.consultantHeaderImage, options);
            // is_comment "1" turns the button into a grey view-comment button; any other value
            // gives the highlighted comment-now style.
            if ("1".equals(data.getIs_comment())) {
                listItem.tvComment.setText("查看评价");
                listItem.tvComment.setBackgroundResource(R.drawable.shape_gray);
                listItem.tvComment.setTextColor(Color.parseColor("#ff626366"));
            } else {
                listItem.tvComment.setText("立即评价");
                listItem.tvComment.setTextColor(Color.WHITE);
                listItem.tvComment.setBackgroundResource(R.drawable.shape_radiobutton_corner_checked);
            }
            if ("1".equals(data.getIs_paid())) {
                listItem.tvPaid.setText("已支付");
                listItem.tvPaid.setTextColor(Color.parseColor("#ff626366"));
            } else {
                listItem.tvPaid.setText("去付款>");
                listItem.tvPaid.setTextColor(Color.parseColor("#ffffad4c"));
            }
            // Longer usernames get smaller text: 3 characters get size 14, and 5 characters get
            // size 12.
            if (data.getUsername().length() <= 3) {
                listItem.name.setTextSize(14);
            } else if (data.getUsername().length() < 4) {
                listItem.name.setTextSize(13);
            } else {
                listItem.name.setTextSize(12);
            }


            // The shared onClick has no other link to the row, so the call icon's tag carries the
            // counsellor name, avatar, price and id that the call path reads.
            Map<String, Object> map = new HashMap<>();
            map.put("username", data.getUsername());
            map.put("imgAvatar", data.getAvatar());
            map.put("price", data.getPrice());
            map.put("counselorId", data.getCounselor_id());
            listItem.callImage.setTag(map);
            listItem.callImage.setOnClickListener(CallConsultationFragment.this);
            listItem.tv_complaint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // is_complaint "0" opens the complaint form, "1" shows a pending toast, and
                    // "2" opens the result; any other value does nothing.
                    if ("0".equals(data.getIs_complaint())) {
                        Intent intent = new Intent(getActivity(), ComplaintActivity.class);
                        intent.putExtra("counselor_id", data.getCounselor_id());
                        intent.putExtra("record_id", data.getRecord_id());
                        startActivity(intent);
                    } else if ("1".equals(data.getIs_complaint())) {
                        ViewUtils.showMiddleToast("投诉正在处理，不要着急哦");
                    } else if ("2".equals(data.getIs_complaint())) {
                        Intent intent = new Intent(getActivity(), ComplaintResultActivity.class);
                        intent.putExtra("record_id", data.getRecord_id());
                        startActivity(intent);
                    }
                }
            });
            listItem.tvComment.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), CommentActivity.class);
                    intent.putExtra("order_sn", data.getOrder_sn());
                    intent.putExtra("counselor_id", data.getCounselor_id());
                    intent.putExtra("avatar", data.getAvatar());
                    intent.putExtra("name", data.getUsername());
                    intent.putExtra("total", data.getTotal());
                    intent.putExtra("from", "0");
                    intent.putExtra("lookComment", "1".equals(data.getIs_comment()));
                    // Opens the comment screen in view mode when the row is already commented, and
                    // in write mode otherwise. The outcome comes back to onActivityResult.
                    startActivityForResult(intent, COMMENT_REQUEST_CODE);
                    // Saved when the screen is launched, so onActivityResult knows which row to
                    // update when the result arrives.
                    lastCommentClickItme = position;
                }
            });
            return convertView;
        }
    }

    private class ListItem {
        public View callImage;
        public ImageView consultantHeaderImage;
        public TextView name;
        public TextView time;
        public TextView money;
        public View llAdvice;
        public TextView tvPaid;
        public TextView tvComment;
        public TextView tvDate;
        public TextView tv_complaint;
    }

    /**
     * Releases the service bind and the receiver that onCreateView registered on the same
     * activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unbindService(connection);
        getActivity().unregisterReceiver(UpdatePasswordFlag);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.load_more:
                // Shows the loading indicator again and retries the current page.
                loading.setVisibility(View.VISIBLE);
                loadMore.setVisibility(View.GONE);
                getDataWithPage();
                break;
            case R.id.callImage:
                //启动电话咨询

                if (PlayApplication.getMyApplication().getMap().get("isCalling") != null && (Boolean) PlayApplication.getMyApplication().getMap().get("isCalling")) {

                    startActivity(new Intent(getActivity(), CallingActivity.class));
                } else {
                    // A record state of -2 ends the attempt. The permission helper may return a
                    // settings intent, which is opened only when it is non-null.
                    if (CheckAudioPermission.getRecordState() == -2) {
                        Intent intent = NoPermissionDealUtil.getInstance().skipMainager();
                        if (null != intent) {
                            startActivity(intent);
                        }
                        return;
                    }
                    // Before calling, the server is asked whether an order needs paying first.
                    HttpUtil.httpGet("https://api.service.example/v1/counseling/check-order?type=0&access-token=" + FileUtils.getShareString("token"), null, new ResHandler<CheckOrderModule>() {
                        @Override
                        public void success(CheckOrderModule checkOrderModule) {
                            // A refusal carries no data, only its message.
                            if (checkOrderModule.getCode() != 0) {
                                ViewUtils.showMiddleToast(checkOrderModule.getMsg());
                                return;
                            }
                            // check "1" sends the user to payment, to the random-pay page when
                            // channel_type is "1" and to the standard page otherwise. Any other
                            // value continues to the call.
                            if ("1".equals(checkOrderModule.getData().getCheck())) {
                                if ("1".equals(checkOrderModule.getData().getChannel_type())) {
                                    jumpToRandomPayPage(checkOrderModule.getData());
                                } else {
                                    jumpToPayPage(checkOrderModule.getData());
                                }
                            } else {
                                Map<String, Object> map = PlayApplication.getMyApplication().getMap();
                                Map<String, Object> tag = (Map<String, Object>) view.getTag();
                                // The network type decides the call route stored in G34G: Wi-Fi
                                // stores false, 3G and faster store true, and 2G ends the attempt
                                // with a toast.
                                if (!AppUtils.isWifiOn()) {
                                    //检测到不是wifi网络
                                    int networkClass = NetWorkUtil.getNetworkClass();
                                    if (NetWorkUtil.NETWORK_CLASS_2_G == networkClass) {
                                        //2g网络情况下不给拨打语音
                                        ViewUtils.showMiddleToast("您的网络环境不稳定，无法连接通话");
                                        return;
                                    } else {
                                        map.put("G34G", true);//走G34G方式
                                    }
                                } else {
                                    map.put("G34G", false);//走SIP方式
                                }
                                progressDialog.show();
                                // getVoipnumber is asynchronous, so the map entries below are
                                // written before its response arrives and therefore before
                                // registerSIP runs.
                                getVoipnumber(tag.get("counselorId").toString(), map);
                                //将拨打对方的用户名  和头像url  电话费标准 存入全局map
                                map.put("consultantname", tag.get("username"));
                                map.put("headerImage", tag.get("imgAvatar"));
                                map.put("flag", "fix");
                                map.put("price", tag.get("price"));
                                map.put("consultantId", tag.get("counselorId"));

                            }
                        }
                    });
                }
                break;
        }

    }

    /**
     * Requests VOIP credentials for the counsellor, stores them in fields, puts voip_pass into the
     * shared map and continues with registerSIP. A non-zero code or missing data only shows the
     * server message. The dialog shown by onClick is dismissed in complete.
     */
    public void getVoipnumber(String consultantId, final Map<String, Object> map) {
        HttpUtil.httpGet("https://api.service.example/v1/counseling/get-voip-num?&type=0&counselor_id=" + consultantId + "&access-token=" + FileUtils.getShareString("token"), null, new ResHandler<GetVOIPModule>() {

            @Override
            public void success(GetVOIPModule data) {
                if (data.getCode() == 0 && data.getData() != null) {
                    voipnumber = data.getData().getUser();
                    counselor = data.getData().getCounselor();
                    voip_add = data.getData().getVoip_add();
                    voip_pass = data.getData().getVoip_pass();

                    Log.d("dev", "get voip ok " + voipnumber);
                    map.put("voip_pass", voip_pass);
                    registerSIP();
                } else {
                    ViewUtils.showMiddleToast(data.getMsg());
                }
            }

            @Override
            public void complete() {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Counts the stored SIP accounts. With none it adds one; with exactly one it deletes the
     * active accounts and adds a new one. With two or more it does nothing, so callFlag stays
     * unset and no call follows.
     */
    public void registerSIP() {
        Cursor c = getActivity().getContentResolver().query(SipProfile.ACCOUNT_URI, new String[]{SipProfile.FIELD_ID}, null, null, null);
        int profileNbr = 0;
        if (c != null) {
            // The cursor is closed in finally even if getCount throws; profileNbr then stays 0,
            // which leads to addAccount.
            try {
                profileNbr = c.getCount();
            } catch (Exception e) {
                Log.e("error", "Something went wrong while retrieving the account", e);
            } finally {
                c.close();
            }
        }
        switch (profileNbr) {
            case 0:
                addAccount();
                break;
            case 1:
                getActivity().getContentResolver().delete(SipProfile.ACCOUNT_URI, SipProfile.FIELD_ACTIVE + "=?",
                        new String[]{"1"});
                addAccount();
                break;
            default:
                break;
        }
    }

    /**
     * Starts the SIP service, sets callFlag, inserts an account with id 1 built from the VOIP
     * fields, then broadcasts ACCOUNT_CHANGED with the id of the first stored account.
     */
    public void addAccount() {
        getActivity().startService(new Intent(getActivity(), SipService.class));
        callFlag = true;
        SipProfile account = SipProfile.getProfileFromDbId(getContext(), -1L, DBProvider.ACCOUNT_FULL_PROJECTION);
        account.id = 1L;
        account.display_name = voipnumber;
        // The user part is URI-encoded, so user 1001 at host h gives "<sip:1001@h>". The username
        // field is trimmed, but display_name and acc_id use the raw voipnumber.
        account.acc_id = "<sip:" + SipUri.encodeUser(voipnumber) + "@" + voip_add + ">";
        String regUri = "sip:" + voip_add;
        account.reg_uri = regUri;
        // The registrar host serves as both the registration URI and the single proxy.
        account.proxies = new String[]{regUri};
        account.realm = "*";
        account.username = voipnumber.trim();
        // The password is stored in the data field and used with the Digest scheme.
        account.data = voip_pass;
        account.scheme = "Digest";
        account.datatype = 0;
        account.transport = 2;
        getActivity().getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
        Cursor c = getActivity().getContentResolver().query(SipProfile.ACCOUNT_URI, new String[]{SipProfile.FIELD_ID},
                null, null, null);
        // The first row's id is sent with the broadcast so the service can pick up the new
        // account.
        if (c.moveToFirst()) {
            Long accountId = c.getLong(0);
            // Broadcast that new accounts have been created
            Intent intent = new Intent("com.csipsimple.service.ACCOUNT_CHANGED");
            intent.putExtra(SipProfile.FIELD_ID, accountId);
            getActivity().sendBroadcast(intent);
        }
    }


    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            service = ISipService.Stub.asInterface(arg1);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            service = null;
        }
    };


    private BroadcastReceiver UpdatePasswordFlag = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // update_consultationlog sets check to 1, so the next advice tap opens UsingPassword
            // without a reload.
            if ("com.renvovel.action.update_consultationlog".equals(intent.getAction())) {
                check = 1;
            }
            // Both payment broadcasts reload from page 1 so paid rows show their new state.
            if ("com.renvovel.action.update_pay".equals(intent.getAction()) || "com.renvovel.action.part_pay".equals(intent.getAction())) {
                page = 1;
                pagesize = 10;
                getData();
            }

            if (intent.getAction().equals("com.csipsimple.service.SHOULD_CALL")) {
                // Dials only after addAccount has set callFlag; clearing it first means later
                // SHOULD_CALL broadcasts are ignored. A null service throws and is caught by the
                // generic catch.
                if (callFlag) {
                    callFlag = false;
                    try {
                        service.makeCallWithOptions(counselor, 1, null);
                        progressDialog.dismiss();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * The duration in seconds is read as a time in GMT, so the time-zone offset does not shift it.
     * For example, 3725 gives hour 1, minute 2 and second 5, and each part goes into its own
     * extra.
     */
    private void jumpToRandomPayPage(CheckOrderInfo checkOrder) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        calendar.setTime(new Date(Long.parseLong(checkOrder.getDuration()) * 1000L));
        Intent intent = new Intent(getActivity(), NewRandomPayActivity.class);
        intent.putExtra("money", checkOrder.getTotal());
        intent.putExtra("headerImage", checkOrder.getAvatar());
        intent.putExtra("consultantname", checkOrder.getCounselor_name());
        intent.putExtra("is_comment", checkOrder.getIs_comment());
        intent.putExtra("orderId", checkOrder.getOrder_sn());
        int hour = calendar.get(Calendar.HOUR);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        intent.putExtra("hour", hour);
        intent.putExtra("minute", minute);
        intent.putExtra("second", second);
        intent.putExtra("userMoney", checkOrder.getUser_money());
        intent.putExtra("amountPaid", checkOrder.getAmount_paid());
        intent.putExtra("total", checkOrder.getTotal());
        intent.putExtra("suggested_price", checkOrder.getSuggested_price());
        startActivity(intent);
    }

    /**
     * Unlike the random-pay page, this screen gets the server's preformatted duration and the unit
     * price.
     */
    private void jumpToPayPage(CheckOrderInfo checkOrder) {

        Intent intent = new Intent(getActivity(), CallingPayActivity.class);
        intent.putExtra("money", checkOrder.getTotal());
        intent.putExtra("headerImage", checkOrder.getAvatar());
        intent.putExtra("consultantname", checkOrder.getCounselor_name());
        intent.putExtra("orderId", checkOrder.getOrder_sn());
        intent.putExtra("is_comment", checkOrder.getIs_comment());
        intent.putExtra("time", checkOrder.getFormat_duration());
        intent.putExtra("price", checkOrder.getPrice());
        intent.putExtra("amountPaid", checkOrder.getAmount_paid());
        intent.putExtra("userMoney", checkOrder.getUser_money());
        startActivity(intent);
    }

    /**
     * Same as the CheckOrderInfo overload, but fed by the unpaid-order lookup in onItemClick.
     */
    private void jumpToRandomPayPage(CallInfoInfo checkOrder) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        calendar.setTime(new Date(Long.parseLong(checkOrder.getDuration()) * 1000L));
        Intent intent = new Intent(getActivity(), NewRandomPayActivity.class);
        intent.putExtra("money", checkOrder.getTotal());
        intent.putExtra("headerImage", checkOrder.getAvatar());
        intent.putExtra("consultantname", checkOrder.getCounselor_name());
        intent.putExtra("is_comment", checkOrder.getIs_comment());
        intent.putExtra("orderId", checkOrder.getOrder_sn());
        int hour = calendar.get(Calendar.HOUR);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        intent.putExtra("hour", hour);
        intent.putExtra("minute", minute);
        intent.putExtra("second", second);
        intent.putExtra("userMoney", checkOrder.getUser_money());
        intent.putExtra("amountPaid", checkOrder.getAmount_paid());
        intent.putExtra("total", checkOrder.getTotal());
        intent.putExtra("suggested_price", checkOrder.getSuggested_price());
        startActivity(intent);
    }

    /**
     * Same as the CheckOrderInfo overload, but fed by the unpaid-order lookup in onItemClick.
     */
    private void jumpToPayPage(CallInfoInfo checkOrder) {
        Intent intent = new Intent(getActivity(), CallingPayActivity.class);
        intent.putExtra("money", checkOrder.getTotal());
        intent.putExtra("headerImage", checkOrder.getAvatar());
        intent.putExtra("consultantname", checkOrder.getCounselor_name());
        intent.putExtra("orderId", checkOrder.getOrder_sn());
        intent.putExtra("is_comment", checkOrder.getIs_comment());
        intent.putExtra("time", checkOrder.getFormat_duration());
        intent.putExtra("price", checkOrder.getPrice());
        intent.putExtra("amountPaid", checkOrder.getAmount_paid());
        intent.putExtra("userMoney", checkOrder.getUser_money());
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 200 from the comment screen marks the saved row as commented, so its
        // button switches to the view-comment style without a reload.
        if (requestCode == COMMENT_REQUEST_CODE && resultCode == 200) {
            datas.get(lastCommentClickItme).setIs_comment("1");
            adapter.notifyDataSetChanged();
        }
    }
}
