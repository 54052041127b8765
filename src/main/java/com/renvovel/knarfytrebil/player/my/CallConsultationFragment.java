/*
 * Shows the user's past call consultations as a paged list from the server, with pull-to-refresh
 * and load-more. Taps on a row lead to payment, comments, complaints, the consultation receipt or
 * a new call. onCreateView wires the refresh layout, builds the adapter over the shared `datas`
 * list, starts the first refresh and registers a broadcast receiver. getDataWithPage fills `datas`
 * and copies the server's `check` value, which the receipt click reads to choose password setup or
 * password entry. Unpaid-row taps and call taps both end in one of the two jumpTo pairs, picked by
 * a type flag in the server reply.
 */
package com.renvovel.knarfytrebil.player.my;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.adapter.CommonAdapter;
import com.renvovel.knarfytrebil.player.base.adapter.MultiItemTypeAdapter;
import com.renvovel.knarfytrebil.player.base.adapter.ViewHolder;
import com.renvovel.knarfytrebil.player.consultation.CallingActivity;
import com.renvovel.knarfytrebil.player.consultation.CallingPayActivity;
import com.renvovel.knarfytrebil.player.consultation.CommentActivity;
import com.renvovel.knarfytrebil.player.consultation.ComplaintActivity;
import com.renvovel.knarfytrebil.player.consultation.ComplaintResultActivity;
import com.renvovel.knarfytrebil.player.consultation.RandomPayActivity;
import com.renvovel.knarfytrebil.player.consultation.SettingPasswordActivity;
import com.renvovel.knarfytrebil.player.consultation.UsingPassword;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.CallInfoInfo;
import com.renvovel.knarfytrebil.player.module.CallInfoModule;
import com.renvovel.knarfytrebil.player.module.CheckOrderInfo;
import com.renvovel.knarfytrebil.player.module.CheckOrderModule;
import com.renvovel.knarfytrebil.player.module.ConsultationRecordInfo;
import com.renvovel.knarfytrebil.player.module.ConsultationRecordModule;
import com.renvovel.knarfytrebil.player.util.AppUtils;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.NetWorkUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;
import com.renvovel.knarfytrebil.player.util.permission.RxPermissions;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * 通话咨询记录
 */
public class CallConsultationFragment extends Fragment implements View.OnClickListener {


    private SmartRefreshLayout smartRefreshLayout;
    private RecyclerView recyclerView;
    private CommonAdapter commonAdapter;
    private CustomWaitDialog customWaitDialog;
    /**
     * Page last requested. Load-more raises it before the request, complete() lowers it again if
     * that request fails, and refresh sets it back to 1.
     */
    private int page = 1;
    /**
     * Page count from the last successful non-empty response. It starts at 1, so before any data
     * arrives page 1 is treated as the last page.
     */
    private int totalPage = 1;
    /**
     * Empty-state view. It is made visible only when page 1 comes back with an empty list.
     */
    private LinearLayout tvNoResult;
    /**
     * Backing list handed to the adapter by reference. It is changed in place and followed by
     * notifyDataSetChanged, so replacing the field with a new list would leave the adapter on the
     * old one.
     */
    private List<ConsultationRecordInfo> datas = new ArrayList<>();
    /**
     * Holds -1 until the first successful load. After that it is overwritten by every successful
     * page response, and it is set to 1 by the update_consultationlog broadcast.
     */
    private int check = -1;//是否已经有密码

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call_consultation, container, false);
        smartRefreshLayout = view.findViewById(R.id.smartRefreshLayout);
        recyclerView = view.findViewById(R.id.recyclerView);
        tvNoResult = view.findViewById(R.id.tv_no_result);
        // Load-more raises page before requesting it, and refresh sets page to 1 so the success
        // handler clears the list before filling it.
        smartRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                page++;
                getDataWithPage(false);
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                page = 1;
                getDataWithPage(true);
            }
        });
        // Must run before setAdapter below, because commonAdapter stays null until initAdapter
        // assigns it.
        initAdapter();
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.shape_consultation_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(commonAdapter);

        // The first load goes through the same onRefresh path as a manual pull, requesting page 1
        // with isRefresh true.
        smartRefreshLayout.autoRefresh();

        customWaitDialog = new CustomWaitDialog(getActivity());
        // The wait dialog covers the initial load and is dismissed in the complete() callback of
        // getDataWithPage.
        customWaitDialog.show();
        // Listens for four actions. One marks the password as set, and the other three reload the
        // list from page 1.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvovel.action.update_consultationlog");
        intentFilter.addAction("com.renvovel.action.update_pay");
        intentFilter.addAction("com.renvovel.action.part_pay");
        intentFilter.addAction("com.renvovel.action.refresh_consultation_record");
        // Registered on the host activity, and removed again in onDestroy.
        getActivity().registerReceiver(UpdatePasswordFlag, intentFilter);
        return view;
    }

    private void initAdapter() {
        // Binds one consultation record per row. A single date formatter is created per adapter
        // and reused for every bind.
        commonAdapter = new CommonAdapter<ConsultationRecordInfo>(getActivity(), R.layout.listitem_consultation_log, datas) {

            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            @Override
            protected void convert(ViewHolder holder, ConsultationRecordInfo item, int position, List<Object> payloads) {
                //咨询师头像
                ImageLoaderUtil.getInstance().loadCircleImage(item.getAvatar(), (ImageView) holder.getView(R.id.consultantHeaderImage), R.mipmap.common_default_avatar);
                //咨询师名字
                holder.setText(R.id.name, "咨询师: " + item.getUsername());
                // 时间
                holder.setText(R.id.time, "倾诉时长: " + item.getDuration());
                // accesstime is in seconds, so it is multiplied by 1000L into milliseconds as a
                // long. For example, 1,600,000,000 becomes 1,600,000,000,000 ms, which is then
                // formatted in the device's default time zone.
                holder.setText(R.id.tv_date, simpleDateFormat.format(new Date(item.getAccesstime() * 1000L)));
                //花费的钱
                if (item.getTotal() < 0.01) {
                    holder.setText(R.id.money, null);
                } else {
                    holder.setText(R.id.money, String.format("￥%.2f", item.getTotal()));
                }
                //投诉
                TextView tvComplaint = holder.getView(R.id.tv_complaint);
                // setFlags replaces every paint flag with underline alone, so anti-aliasing has to
                // be switched back on after it.
                tvComplaint.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                tvComplaint.getPaint().setAntiAlias(true);
                //咨询回执
                View adviceImg = holder.getView(R.id.ll_advice);
                // Only the exact string "0" hides the receipt entry. Any other value, including
                // null, shows it.
                if ("0".equals(item.getIs_suggest())) {
                    adviceImg.setVisibility(View.GONE);
                } else {
                    adviceImg.setVisibility(View.VISIBLE);
                }
                // The listener checks is_suggest again, then blocks unpaid records with a toast
                // before opening any password screen.
                adviceImg.setOnClickListener(v -> {
                    if (!"0".equals(item.getIs_suggest())) {
                        //咨询是否支付
                        if ("0".equals(item.getIs_paid())) {
                            ViewUtils.showMiddleToast("先支付才能够查看");
                        } else {
                            Intent intent;
                            // A value of 0 (no password on the server) opens password setup. Any
                            // other value, including the initial -1 and the 1 set by the
                            // broadcast receiver, opens UsingPassword.
                            if (check == 0) {
                                intent = new Intent(getActivity(), SettingPasswordActivity.class);
                            } else {
                                intent = new Intent(getActivity(), UsingPassword.class);
                            }
                            // These extras carry the record's identity and pricing to whichever
                            // password screen was chosen.
                            intent.putExtra("order_sn", item.getOrder_sn());
                            intent.putExtra("record_id", item.getRecord_id());
                            intent.putExtra("total", item.getTotal());
                            intent.putExtra("counselor_id", item.getCounselor_id());
                            intent.putExtra("avatar", item.getAvatar());
                            intent.putExtra("name", item.getUsername());
                            intent.putExtra("is_comment", item.getIs_comment());
                            intent.putExtra("price", item.getPrice());
                            startActivity(intent);
                        }
                    }
                });
                //是否评价
                TextView tvComment = holder.getView(R.id.tv_comment);
                // "1" means a comment already exists, so the button switches to a grey
                // view-comment style. Any other value shows the white prompt to comment.
                if ("1".equals(item.getIs_comment())) {
                    tvComment.setText("查看评价");
                    tvComment.setBackgroundResource(R.drawable.shape_gray);
                    tvComment.setTextColor(Color.parseColor("#ff626366"));
                } else {
                    tvComment.setText("立即评价");
                    tvComment.setTextColor(Color.WHITE);
                    tvComment.setBackgroundResource(R.drawable.shape_radiobutton_corner_checked);
                }
                //去支付
                TextView tvPaid = holder.getView(R.id.tv_paid);
                // Paid rows show a grey paid label. Anything other than "1" shows the orange
                // go-to-pay label.
                if ("1".equals(item.getIs_paid())) {
                    tvPaid.setText("已支付");
                    tvPaid.setTextColor(Color.parseColor("#ff626366"));
                } else {
                    tvPaid.setText("去付款>");
                    tvPaid.setTextColor(Color.parseColor("#ffffad4c"));
                }
                // Row data is stored as the call button's tag, so the shared onClick can reach it
                // without a position lookup. callConsult reads these four keys.
                Map<String, Object> map = new HashMap<>();
                map.put("username", item.getUsername());
                map.put("imgAvatar", item.getAvatar());
                map.put("price", item.getPrice());
                map.put("counselorId", item.getCounselor_id());
                View callImg = holder.getView(R.id.callImage);
                callImg.setTag(map);
                // The fragment itself handles the click, and onClick filters by view id.
                callImg.setOnClickListener(CallConsultationFragment.this);
                // 投诉点击
                holder.getView(R.id.tv_complaint).setOnClickListener(v -> {
                    if ("0".equals(item.getIs_complaint())) {
                        Intent intent = new Intent(getActivity(), ComplaintActivity.class);
                        intent.putExtra("counselor_id", item.getCounselor_id());
                        intent.putExtra("record_id", item.getRecord_id());
                        startActivity(intent);
                    } else if ("1".equals(item.getIs_complaint())) {
                        ViewUtils.showMiddleToast("投诉正在处理，不要着急哦");
                    } else if ("2".equals(item.getIs_complaint())) {
                        Intent intent = new Intent(getActivity(), ComplaintResultActivity.class);
                        intent.putExtra("record_id", item.getRecord_id());
                        startActivity(intent);
                    }
                });
                //评价点击
                holder.getView(R.id.tv_comment).setOnClickListener(v -> {
                    // lookComment is true when a comment already exists, so the same screen serves
                    // both writing and viewing.
                    Intent intent = new Intent(getActivity(), CommentActivity.class);
                    intent.putExtra("order_sn", item.getOrder_sn());
                    intent.putExtra("counselor_id", item.getCounselor_id());
                    intent.putExtra("avatar", item.getAvatar());
                    intent.putExtra("name", item.getUsername());
                    intent.putExtra("total", item.getTotal());
                    intent.putExtra("from", "0");
                    intent.putExtra("lookComment", "1".equals(item.getIs_comment()));
                    startActivity(intent);
                });
            }
        };
        // Only unpaid rows react to a tap. The open order is fetched by order_sn, and its type
        // chooses between the random-pay and normal pay screens.
        commonAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                if ("0".equals(datas.get(position).getIs_paid())) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("order_sn", datas.get(position).getOrder_sn());
                    HttpUtil.http("https://api.counseling.example/client2/v2/counseling/get-not-pay-order?access-token=" + FileUtils.getToken(), params, new ResHandler<CallInfoModule>() {

                        @Override
                        public void success(CallInfoModule callInfoModule) {
                            // Any code other than 0 ends the tap with no screen change and no
                            // message.
                            if (callInfoModule.getCode() == 0) {
                                CallInfoInfo callInfoInfo = callInfoModule.getData();
                                if ("1".equals(callInfoInfo.getType())) {
                                    jumpToRandomPayPage(callInfoInfo);
                                } else {
                                    jumpToPayPage(callInfoInfo);
                                }
                            }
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
    }

    private void getDataWithPage(boolean isRefresh) {
        // The current page value is read into the URL when the request is built, so later changes
        // to page do not affect a request already sent.
        HttpUtil.httpGet("https://api.counseling.example/client2/v1/counseling/log-sheet?page=" + page + "&access-token=" + FileUtils.getToken(), null, new ResHandler<ConsultationRecordModule>() {
            // Set only when this request returns code 0. complete() uses it to undo the page
            // increment of a failed load-more.
            private boolean loaded;

            @Override
            public void success(ConsultationRecordModule consultationRecordModule) {
                if (consultationRecordModule.getCode() == 0) {
                    loaded = true;
                    // The password flag is refreshed from every successful page, not only page 1.
                    check = consultationRecordModule.getData().getCheck();
                    // On page 1 the list is cleared first, so a refresh replaces rows instead of
                    // duplicating them. An empty page 1 returns early, before totalPage is
                    // updated.
                    if (page == 1) {
                        datas.clear();
                        if (consultationRecordModule.getData().getList().size() <= 0) {
                            tvNoResult.setVisibility(View.VISIBLE);
                            commonAdapter.notifyDataSetChanged();
                            return;
                        } else {
                            tvNoResult.setVisibility(View.GONE);
                        }
                    }
                    datas.addAll(consultationRecordModule.getData().getList());
                    totalPage = consultationRecordModule.getData().getPageCount();
                    commonAdapter.notifyDataSetChanged();
                } else {
                    // Non-zero codes show the server's message, and loaded stays false.
                    ViewUtils.showMiddleToast(consultationRecordModule.getMsg());
                }
            }

            @Override
            public void complete() {
                // Dismisses the initial-load dialog on every completion, whether it was a refresh
                // or a load-more.
                customWaitDialog.dismiss();
                // A failed load-more moves page back so the next attempt asks for the same page
                // again. For example, page 2 goes to 3, the request fails, and page returns to 2.
                if (!isRefresh && !loaded) {
                    page--;
                }
                // The footer shows no more data once page reaches totalPage. For example, with
                // pageCount 3, loading page 3 gives 3 >= 3, and further load-more is turned off.
                if (isRefresh) {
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreateView.
        getActivity().unregisterReceiver(UpdatePasswordFlag);
    }

    @Override
    public void onClick(View view) {
        // Only the call button of a row routes here, through the listener set in convert.
        if (view.getId() == R.id.callImage) {
            // The microphone permission is requested first. The call starts only if it is granted;
            // otherwise a toast explains why.
            RxPermissions rxPermissions = new RxPermissions(this);
            rxPermissions
                    .request(Manifest.permission.RECORD_AUDIO)
                    .subscribe(aBoolean -> {
                        if (aBoolean) {
                            // The tag is the per-row map that convert built.
                            callConsult((Map<String, Object>) view.getTag());
                        } else {
                            ViewUtils.showMiddleToast(getString(R.string.record_toast));
                        }
                    });
        }
    }

    private void callConsult(Map<String, Object> tag) {
        // Shown here and dismissed in this request's complete().
        customWaitDialog.show();
        HttpUtil.httpGet("https://api.counseling.example/client2/v1/counseling/check-order?type=0&access-token=" + FileUtils.getToken(), null, new ResHandler<CheckOrderModule>() {
            @Override
            public void success(CheckOrderModule checkOrderModule) {
                if (checkOrderModule.getCode() != 0) {
                    ViewUtils.showMiddleToast(checkOrderModule.getMsg());
                    return;
                }
                // A check value of "1" means an order is still pending, so the user is sent to pay
                // it, with channel_type "1" choosing random pay, instead of starting a new call.
                if ("1".equals(checkOrderModule.getData().getCheck())) {
                    if ("1".equals(checkOrderModule.getData().getChannel_type())) {
                        jumpToRandomPayPage(checkOrderModule.getData());
                    } else {
                        jumpToPayPage(checkOrderModule.getData());
                    }
                } else {
                    // Call details go to CallingActivity through this application-wide map. Only
                    // counselorId travels in the intent itself.
                    Map<String, Object> map = PlayApplication.getMyApplication().getMap();
                    // On mobile data a 2G connection stops the call with a toast. Otherwise G34G
                    // is true on mobile data and false on Wi-Fi.
                    if (!AppUtils.isWifiOn()) {
                        if (NetWorkUtil.NETWORK_CLASS_2_G == NetWorkUtil.getNetworkClass()) {
                            ViewUtils.showMiddleToast("您的网络环境不稳定，无法连接通话");
                            return;
                        }
                        map.put("G34G", true);
                    } else {
                        map.put("G34G", false);
                    }
                    map.put("consultantname", tag.get("username"));
                    map.put("headerImage", tag.get("imgAvatar"));
                    map.put("price", tag.get("price"));
                    Intent intent = new Intent(getActivity(), CallingActivity.class);
                    // toString turns whatever object the row stored for the counselor id into the
                    // string extra the call screen receives.
                    intent.putExtra("counselorId", tag.get("counselorId").toString());
                    startActivity(intent);
                }
            }

            @Override
            public void complete() {
                customWaitDialog.dismiss();
            }
        });
    }

    /**
     * One action marks the password as set, and the three payment or record actions reload the
     * list from page 1.
     */
    private BroadcastReceiver UpdatePasswordFlag = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.renvovel.action.update_consultationlog".equals(intent.getAction())) {
                // Once check is 1, the next receipt tap opens UsingPassword instead of
                // SettingPasswordActivity.
                check = 1;
            } else if ("com.renvovel.action.update_pay".equals(intent.getAction())
                    || "com.renvovel.action.part_pay".equals(intent.getAction())
                    || "com.renvovel.action.refresh_consultation_record".equals(intent.getAction())) {
                // The receiver can fire before onCreateView has assigned the layout, hence the
                // null check.
                if (smartRefreshLayout != null) {
                    smartRefreshLayout.autoRefresh();
                }

            }
        }
    };

    //跳转抽奖支付页面
    private void jumpToRandomPayPage(CheckOrderInfo checkOrderInfo) {
        // The duration string is read as seconds and placed on a GMT calendar so its time fields
        // read directly as elapsed time. For example, "3725" gives 3,725,000 ms, which splits into
        // 1 hour, 2 minutes and 5 seconds. A non-numeric or empty duration makes Long.parseLong
        // throw NumberFormatException.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        calendar.setTime(new Date(Long.parseLong(checkOrderInfo.getDuration()) * 1000));
        Intent intent = new Intent(getActivity(), RandomPayActivity.class);
        intent.putExtra("money", checkOrderInfo.getTotal()); //支付金额
        intent.putExtra("headerImage", checkOrderInfo.getAvatar()); //头像
        intent.putExtra("consultantname", checkOrderInfo.getCounselor_name()); //咨询师名字
        intent.putExtra("is_comment", checkOrderInfo.getIs_comment());
        intent.putExtra("orderId", checkOrderInfo.getOrder_sn());
        int hour = calendar.get(Calendar.HOUR);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        intent.putExtra("hour", hour);
        intent.putExtra("minute", minute);
        intent.putExtra("second", second);

        intent.putExtra("userMoney", checkOrderInfo.getUser_money());
        intent.putExtra("amountPaid", checkOrderInfo.getAmount_paid());
        intent.putExtra("total", checkOrderInfo.getTotal());
        intent.putExtra("suggested_price", checkOrderInfo.getSuggested_price());
        startActivity(intent);
    }

    // 跳转支付页面
    private void jumpToPayPage(CheckOrderInfo checkOrderInfo) {
        // Unlike the random-pay screen, this one receives the preformatted duration string and the
        // unit price instead of split time fields.
        Intent intent = new Intent(getActivity(), CallingPayActivity.class);
        intent.putExtra("money", checkOrderInfo.getTotal());
        intent.putExtra("headerImage", checkOrderInfo.getAvatar()); //头像
        intent.putExtra("consultantname", checkOrderInfo.getCounselor_name()); //咨询师名字
        intent.putExtra("orderId", checkOrderInfo.getOrder_sn());
        intent.putExtra("is_comment", checkOrderInfo.getIs_comment());
        intent.putExtra("time", checkOrderInfo.getFormat_duration());
        intent.putExtra("price", checkOrderInfo.getPrice());
        intent.putExtra("amountPaid", checkOrderInfo.getAmount_paid());
        intent.putExtra("userMoney", checkOrderInfo.getUser_money());
        startActivity(intent);
    }

    //跳转抽奖支付页面
    private void jumpToRandomPayPage(CallInfoInfo callInfoInfo) {
        // Builds the same random-pay extras as the CheckOrderInfo overload, taken from the
        // unpaid-order response of a row tap.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        calendar.setTime(new Date(Long.parseLong(callInfoInfo.getDuration()) * 1000));
        Intent intent = new Intent(getActivity(), RandomPayActivity.class);
        intent.putExtra("money", callInfoInfo.getTotal()); //支付金额
        intent.putExtra("headerImage", callInfoInfo.getAvatar()); //头像
        intent.putExtra("consultantname", callInfoInfo.getCounselor_name()); //咨询师名字
        intent.putExtra("is_comment", callInfoInfo.getIs_comment());
        intent.putExtra("orderId", callInfoInfo.getOrder_sn());
        int hour = calendar.get(Calendar.HOUR);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        intent.putExtra("hour", hour);
        intent.putExtra("minute", minute);
        intent.putExtra("second", second);

        intent.putExtra("userMoney", callInfoInfo.getUser_money());
        intent.putExtra("amountPaid", callInfoInfo.getAmount_paid());
        intent.putExtra("total", callInfoInfo.getTotal());
        intent.putExtra("suggested_price", callInfoInfo.getSuggested_price());
        startActivity(intent);
    }

    // 跳转支付页面
    private void jumpToPayPage(CallInfoInfo callInfoInfo) {
        // Builds the same normal-pay extras as the CheckOrderInfo overload, taken from the
        // unpaid-order response.
        Intent intent = new Intent(getActivity(), CallingPayActivity.class);
        intent.putExtra("money", callInfoInfo.getTotal());
        intent.putExtra("headerImage", callInfoInfo.getAvatar()); //头像
        intent.putExtra("consultantname", callInfoInfo.getCounselor_name()); //咨询师名字
        intent.putExtra("orderId", callInfoInfo.getOrder_sn());
        intent.putExtra("is_comment", callInfoInfo.getIs_comment());
        intent.putExtra("time", callInfoInfo.getFormat_duration());
        intent.putExtra("price", callInfoInfo.getPrice());
        intent.putExtra("amountPaid", callInfoInfo.getAmount_paid());
        intent.putExtra("userMoney", callInfoInfo.getUser_money());
        startActivity(intent);
    }
}
