/*
 * Shows a paged, pull-to-refresh list of live classes, loading each page from a signed-in or a
 * guest endpoint depending on whether a stored token exists. onCreateView wires the list,
 * registers a broadcast receiver that refreshes it, and starts the first load. initData appends
 * each page to liveInfos, advances page, and switches the list between two-way and pull-down-only
 * modes against pageCount. LiveAdapter draws each LiveInfo by its status string, and its play and
 * remind buttons call further endpoints that open a player activity or mark the row reminded.
 */
package com.renvovel.knarfytrebil.player.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.classlive.RequestPlayActivity;
import com.renvovel.knarfytrebil.player.college.NewCollegeMainFragment;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.LiveDetailInfo;
import com.renvovel.knarfytrebil.player.module.LiveDetailInfoModule;
import com.renvovel.knarfytrebil.player.module.LiveInfo;
import com.renvovel.knarfytrebil.player.module.LiveListModule;
import com.renvovel.knarfytrebil.player.module.RemindModule;
import com.renvovel.knarfytrebil.player.module.UserInfo;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshBase;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshListView;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 介绍：直播课程列表
 */

public class ClassFragment extends Fragment {

    /**
     * One wait dialog shared by list loads and both row buttons; each request shows it and
     * dismisses it in its complete callback.
     */
    private CustomWaitDialog dialog;
    /**
     * Taken from the host activity by a cast, so that activity must implement this interface or
     * onCreate throws ClassCastException; it supplies the sort order for list requests and the
     * login prompt for guests.
     */
    private NewCollegeMainFragment.NewCollegeCallBack callBack;
    private PullToRefreshListView listView;
    private DisplayImageOptions options; //imageloader配置
    private DisplayImageOptions avatar_options;
    /**
     * Filled from the most recent successful list response and passed on to MyPlayActivity when a
     * live row is played.
     */
    private UserInfo userInfo;
    /**
     * Read once in onCreate and used to give each cover image a 16:9 height.
     */
    private int screen_width;
    private final String mPageName = "ClassFragment";
    /**
     * Backing list of liveAdapter; it is cleared only when a page-1 response succeeds, so a failed
     * refresh keeps the rows already shown.
     */
    private List<LiveInfo> liveInfos = new ArrayList<>();
    private ClassFragment.LiveAdapter liveAdapter = new ClassFragment.LiveAdapter();
    /**
     * Holds the next page to request, not the last one loaded: starts at 1, rises by one after
     * each successful page, and is reset to 1 by a pull-down.
     */
    private int page = 1;//当前页数
    /**
     * Stays 0 until the first successful response, so a failed first load leaves page (1) above
     * it.
     */
    private int pageCount = 0;//总页数
    private View ll_no_data;
    /**
     * Date only, used for replay rows; format is used for upcoming rows on other days and
     * formatToday for upcoming rows later today.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
    private SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    private SimpleDateFormat formatToday = new SimpleDateFormat("HH:mm");
    /**
     * A single Date reused by every getView call: each row calls setTime and formats it at once,
     * so the value is only meaningful right after that call.
     */
    private Date date = new Date();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callBack = (NewCollegeMainFragment.NewCollegeCallBack) getActivity();
        dialog = new CustomWaitDialog(getActivity());
        screen_width = ViewUtils.getScreenWidthNew();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.item_commuty_default) // 加载图片时的图片
                .showImageForEmptyUri(R.mipmap.item_commuty_default) // 没有图片资源时的图片
                .cacheInMemory(true) // 缓存至内存
                .cacheOnDisk(true) // 缓存至sd卡
                .build();

        // The large corner radius given to RoundedBitmapDisplayer makes avatars draw rounded,
        // while covers use the plain options above.
        avatar_options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.common_default_avatar) // 加载图片时的图片
                .showImageForEmptyUri(R.mipmap.common_default_avatar) // 没有图片资源时的图片
                .cacheInMemory(true) // 缓存至内存
                .cacheOnDisk(true) // 缓存至sd卡
                .displayer(new RoundedBitmapDisplayer(360))
                .build();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_class, null);
        // The filter action matches the one checked in receiverRefresh. The receiver is removed in
        // onDestroyView.
        getActivity().registerReceiver(receiverRefresh, new IntentFilter("com.renvovel.action.refresh_my_main"));
        listView = (PullToRefreshListView) view.findViewById(R.id.listView);
        ll_no_data = view.findViewById(R.id.ll_no_data);
        TextView tv = (TextView) view.findViewById(R.id.tv);
        // The leading line breaks push the empty-state message down inside ll_no_data.
        tv.setText("\n\n\n\n\n小伙伴们,老师正在路上,\n请先看其他内容吧");
        listView.setAdapter(liveAdapter);
        // BOTH allows pull-down refresh and pull-up load-more; complete() in initData narrows this
        // to pull-down only when no pages remain.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // With page back at 1, the success handler clears liveInfos before adding the
                // fresh first page.
                page = 1;
                initData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // No change to page here, because page already names the next unloaded page.
                initData();
            }
        });
        // First load requests page 1.
        initData();
        return view;
    }

    /**
     * Puts the list into its refreshing state; called from receiverRefresh when the refresh
     * broadcast arrives.
     */
    public void setRefresh() {
        listView.setRefreshing();
    }

    /**
     * Builds the request for the current page and sort order, shows the dialog, and on a zero code
     * merges the page into liveInfos.
     */
    public void initData() {
        //判断是否是游客模式
        String url1;
        // A stored token selects the live endpoint with access-token appended; without one the
        // site endpoint is used and no token is sent, e.g. page 2 as a guest requests
        // site/live-list?page=2&type=0&orderby=<sort>.
        if (!TextUtils.isEmpty(FileUtils.getShareString("token"))) {
            url1 = "https://api.college.example/"
                    + "v2/live/live-list?page=" + page + "&type=" + 0 + "&orderby=" + callBack.getLiveSortType()
                    + "&access-token=" + FileUtils.getShareString("token");
        } else {
            url1 = "https://api.college.example/"
                    + "v2/site/live-list?page=" + page + "&type=" + 0 + "&orderby=" + callBack.getLiveSortType();
        }
        dialog.show();
        HttpUtil.httpGet(url1, null, new ResHandler<LiveListModule>() {
            @Override
            public void success(LiveListModule data) {
                // A non-zero code leaves liveInfos and page unchanged and only shows the server
                // message.
                if (data.getCode() == 0) {
                    if (page == 1) liveInfos.clear();
                    pageCount = data.getData().getPageCount();
                    userInfo = data.getData().getUserinfo();
                    liveInfos.addAll(data.getData().getList());
                    liveAdapter.notifyDataSetChanged();
                    // Example: pageCount 3 and page 1 succeeds, so page becomes 2 and the next
                    // pull-up asks for page 2.
                    page++;
                } else {
                    ViewUtils.showMiddleToast(data.getMsg());
                }
            }

            @Override
            public void complete() {
                // Recomputes the list mode and the empty view from the fields as they now stand,
                // whatever this response contained.
                dialog.dismiss();
                listView.onRefreshComplete();
                // Example with pageCount 3: after page 3 loads, page is 4 > 3 and pull-up is
                // turned off; a pull-down resets page to 1, and once that page loads page is 2 ≤ 3
                // and BOTH returns.
                if (page > pageCount) {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                } else {
                    listView.setMode(PullToRefreshBase.Mode.BOTH);
                }

                // The empty-state view appears only when no rows are held, so a failed load over
                // existing rows keeps it hidden.
                if (liveInfos != null && liveInfos.size() > 0) {
                    ll_no_data.setVisibility(View.GONE);
                } else {
                    ll_no_data.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    //统计子页面数据
    @Override
    public void onPause() {
        super.onPause();
        // Paired with onPageStart in onResume under the same page name, so analytics counts the
        // time this fragment is visible.
        MobclickAgent.onPageEnd(mPageName);
    }

    //统计子页面数据
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(mPageName);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the registerReceiver call in onCreateView; each new view registers again, so
        // the two calls must stay in these paired callbacks.
        getActivity().unregisterReceiver(receiverRefresh);
    }

    //显示时间
    private String getClassTime(String classtime) {
        // classtime is a count of seconds parsed as an int; a non-numeric string throws
        // NumberFormatException, and leftover seconds below a minute are dropped.
        String s = "";
        if (!TextUtils.isEmpty(classtime)) {
            String timeStr = "";
            int l = Integer.parseInt(classtime);
            int h = l / 3600;
            int m = (l % 3600) / 60;
            if (h != 0) timeStr += h + "小时";
            if (m != 0) { //课程时间分钟不为0
                timeStr += m + "分";
            }
            // Example: 3725 gives h=1, m=2 and "1小时2分"; 3600 gives "1小时"; 45 gives "小于1分钟"; an
            // empty or null value gives "0分" above.
            s = (m != 0 || h != 0) ? timeStr : "小于1分钟";

        } else {
            s = "0分";
        }
        return s;
    }

    /**
     * Adapter over liveInfos that uses the row position as the item id.
     */
    class LiveAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return liveInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return liveInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are looked up once when a row is inflated and cached in a ViewHolder on the
            // tag, so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.live_list_item, null);
                holder = new ViewHolder();
                holder.item_avatar = (ImageView) convertView.findViewById(R.id.item_avatar);
                holder.item_number = (TextView) convertView.findViewById(R.id.item_number);
                holder.item_title = (TextView) convertView.findViewById(R.id.item_title);
                holder.item_username = (TextView) convertView.findViewById(R.id.item_username);
                holder.item_vedio = (ImageView) convertView.findViewById(R.id.item_vedio);
                holder.vedio_play_button = (ImageButton) convertView.findViewById(R.id.vedio_play_button);
                holder.watch_time = (TextView) convertView.findViewById(R.id.watch_time);
                holder.class_content = (TextView) convertView.findViewById(R.id.class_content);
                holder.class_time = (TextView) convertView.findViewById(R.id.class_time);
                holder.remind_button = (Button) convertView.findViewById(R.id.remind_button);
                holder.ll_class_time = (LinearLayout) convertView.findViewById(R.id.ll_class_time);
                //动态设置封面
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.item_vedio.getLayoutParams();
                // 16:9 cover height, e.g. a width of 1080 gives 1080 * 9 / 16 = 607 in integer
                // division.
                params.height = screen_width * 9 / 16;
                holder.item_vedio.setLayoutParams(params);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Captured as final so the click listeners below act on this row's item.
            final LiveInfo info = liveInfos.get(position);
            ImageLoader.getInstance().displayImage(info.getBanner(), holder.item_vedio, options);
            ImageLoader.getInstance().displayImage(info.getAvatar(), holder.item_avatar, avatar_options);
            holder.item_username.setText(info.getNickname());
            holder.item_title.setText(info.getTitle());
            if (TextUtils.isEmpty(info.getIntro())) {
                holder.class_content.setVisibility(View.GONE);
            } else {
                holder.class_content.setVisibility(View.VISIBLE);
                holder.class_content.setText(info.getIntro());
            }
            holder.item_number.setText(info.getLooks() + "人观看");
            holder.class_time.setText(getClassTime(info.getClassTime()));
            // "0" shows a playable live row, "1" an upcoming row with a remind button, and "2" a
            // playable replay with its duration; other values change no views, so a recycled row
            // keeps its previous state.
            switch (info.getStatus()) {
                case "0": {
                    holder.remind_button.setVisibility(View.GONE);
                    holder.item_number.setVisibility(View.VISIBLE);
                    holder.vedio_play_button.setVisibility(View.VISIBLE);
                    holder.ll_class_time.setVisibility(View.GONE);
                    holder.watch_time.setText("正在上课");
                    break;
                }
                case "1": {
                    holder.remind_button.setVisibility(View.VISIBLE);
                    holder.item_number.setVisibility(View.GONE);
                    holder.vedio_play_button.setVisibility(View.GONE);
                    holder.ll_class_time.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(info.getCreated_at())) {
                        // created_at holds seconds since the epoch and is multiplied by 1000 for
                        // Date's milliseconds.
                        date.setTime(Long.parseLong(info.getCreated_at()) * 1000L);
                        // isToday compares against the device's current day, so a start later
                        // today shows "今天 HH:mm" and any other day shows the full date and time.
                        if (DateUtils.isToday(date.getTime())) {
                            holder.watch_time.setText("今天 " + formatToday.format(date));
                        } else {
                            holder.watch_time.setText(format.format(date));
                        }
                    } else {
                        holder.watch_time.setText("");
                    }
                    // Only "1" and "0" set the button; any other is_remind value leaves the button
                    // as the recycled row had it.
                    if ("1".equals(info.getIs_remind())) { //已经设置了提醒
                        holder.remind_button.setBackgroundResource(R.drawable.shape_solid_college_grey);
                        holder.remind_button.setEnabled(false);
                        holder.remind_button.setText("已设置提醒");
                        holder.remind_button.setTextColor(Color.argb(255, 135, 137, 140));
                    } else if ("0".equals(info.getIs_remind())) { //没有设置提醒
                        // Example: a start 300 s from now gives 300 < 600, so the button is greyed
                        // and disabled as "即将开始"; a start already past gives a negative difference
                        // and the same result.
                        if (!TextUtils.isEmpty(info.getCreated_at())
                                && (Long.parseLong(info.getCreated_at()) - (System.currentTimeMillis() / 1000)) < 600) { //直播开始前10分钟
                            holder.remind_button.setBackgroundResource(R.drawable.shape_solid_college_grey);
                            holder.remind_button.setEnabled(false);
                            holder.remind_button.setText("即将开始");
                            holder.remind_button.setTextColor(Color.argb(255, 135, 137, 140));
                        } else {
                            holder.remind_button.setBackgroundResource(R.drawable.shape_radiobutton_corner_checked);
                            holder.remind_button.setEnabled(true);
                            holder.remind_button.setText("提醒");
                            holder.remind_button.setTextColor(Color.WHITE);
                        }
                    }
                    break;
                }
                case "2": {
                    holder.remind_button.setVisibility(View.GONE);
                    holder.item_number.setVisibility(View.VISIBLE);
                    holder.vedio_play_button.setVisibility(View.VISIBLE);
                    holder.ll_class_time.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(info.getCreated_at())) {
                        date.setTime(Long.parseLong(info.getCreated_at()) * 1000L);
                        holder.watch_time.setText(sdf.format(date));
                    } else {
                        holder.watch_time.setText("");
                    }
                    break;
                }
            }
            // Listeners are set again on every bind so that a recycled row acts on its current
            // position rather than the one it was first built for.
            holder.vedio_play_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guests get the login prompt and no request is made.
                    if (TextUtils.isEmpty(FileUtils.getShareString("token"))) {
                        callBack.showLoginDialog();
                        return;
                    }
                    dialog.show();
                    String url1 = "https://api.college.example/"
                            + "v2/live/live-view?live_id=" + liveInfos.get(position).getLive_id() + "&quality=sd&access-token=" + FileUtils.getShareString("token");
                    HttpUtil.httpGet(url1, null, new ResHandler<LiveDetailInfoModule>() {
                        @Override
                        public void success(LiveDetailInfoModule data) {
                            if (data.getCode() == 0) {
                                // A replay opens RequestPlayActivity with the list item's playback
                                // URL, a live class opens MyPlayActivity with the fetched detail,
                                // userInfo and the list item; for any other status a successful
                                // response opens nothing.
                                if ("2".equals(info.getStatus())) {
                                    Intent intent = new Intent(getActivity(), RequestPlayActivity.class);
                                    intent.putExtra("select_video_url", info.getSelect_video_url());  //回放地址
                                    intent.putExtra("avatar", info.getAvatar());
                                    intent.putExtra("anchor_name", info.getNickname());
                                    startActivity(intent);
                                } else if ("0".equals(info.getStatus())) {
                                    LiveDetailInfo liveDetailInfo = data.getData().getInfo();
                                    Intent intent = new Intent(getActivity(), MyPlayActivity.class);
                                    intent.putExtra("liveDetailInfo", liveDetailInfo);
                                    intent.putExtra("userinfo", userInfo);
                                    // The list item is passed as a Serializable extra, so the cast
                                    // throws ClassCastException if LiveInfo is not Serializable.
                                    intent.putExtra("liveinfo", (Serializable) liveInfos.get(position));
                                    startActivity(intent);
                                }
                            } else {
                                ViewUtils.showMiddleToast(data.getMsg());
                            }
                        }

                        @Override
                        public void complete() {
                            dialog.dismiss();
                        }
                    });
                }
            });

            // Same guest check as the play button, then a remind request for this row's live_id.
            holder.remind_button.setOnClickListener(new View.OnClickListener() {//设置提醒
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(FileUtils.getShareString("token"))) {
                        callBack.showLoginDialog();
                        return;
                    }
                    dialog.show();
                    String url1 = "https://api.college.example/" + "v2/live/remind?" +
                            "access-token=" + FileUtils.getShareString("token") + "&live_id=" + info.getLive_id();
                    HttpUtil.httpGet(url1, null, new ResHandler<RemindModule>() {
                        @Override
                        public void success(RemindModule data) {
                            // A data value of "1" means the reminder was set: the item is updated
                            // in place and the list redrawn, so the row shows "已设置提醒" without
                            // reloading any page.
                            if ("1".equals(data.getData())) {
                                info.setIs_remind("1");
                                liveAdapter.notifyDataSetChanged();
                            } else if (!TextUtils.isEmpty(data.getMsg())) {
                                ViewUtils.showMiddleToast(data.getMsg());
                            }
                        }

                        @Override
                        public void complete() {
                            dialog.dismiss();
                        }
                    });
                }
            });
            return convertView;
        }

        /**
         * Holds the views of one row, cached on the row's tag in getView.
         */
        class ViewHolder {
            ImageView item_avatar;
            ImageView item_vedio;
            TextView item_username;
            TextView watch_time;
            TextView item_number;
            TextView item_title;
            ImageButton vedio_play_button;
            TextView class_content;
            TextView class_time;
            Button remind_button;
            LinearLayout ll_class_time;
        }
    }

    /**
     * Starts a list refresh whenever the refresh broadcast arrives while the view exists.
     */
    private BroadcastReceiver receiverRefresh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the filter registered in onCreateView
            // already limits delivery to it.
            if ("com.renvovel.action.refresh_my_main".equals(intent.getAction())) {
                setRefresh();
            }

        }
    };
}
