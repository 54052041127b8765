/*
 * Shows a paged list of live classes with pull-to-refresh and pull-up loading, and lets each row
 * open a stream or set a reminder. initData builds the request from page, the host's sort type and
 * the stored token if there is one. Its success handler replaces or extends liveInfos and advances
 * page. Its complete handler hides the wait dialog, decides whether pull-up loading stays on and
 * toggles the empty view. The host activity must implement
 * NewCollegeMainFragment.NewCollegeCallBack, which supplies the sort order and the login dialog. A
 * refresh broadcast reloads the list while the view exists.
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

public class AttentionFragment extends Fragment {

    /**
     * This is the page name passed to MobclickAgent in onResume and onPause to time this screen.
     */
    private final String mPageName = "AttentionFragment";
    /**
     * This list backs LiveAdapter directly. A page-1 response clears it, and later pages are
     * appended to it.
     */
    private java.util.List<LiveInfo> liveInfos = new ArrayList<>();
    private PullToRefreshListView listView;
    private LiveAdapter liveAdapter = new LiveAdapter();
    private NewCollegeMainFragment.NewCollegeCallBack callBack;
    private CustomWaitDialog dialog;

    private DisplayImageOptions options;
    private DisplayImageOptions avatar_options;
    /**
     * This is the next page to request. It starts at 1, is reset to 1 by pull-down, and goes up by
     * one after each successful response.
     */
    private int page = 1;
    /**
     * This is the total page count from the last successful response. It stays 0 until one
     * arrives.
     */
    private int pageCount = 0;
    private int screen_width;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
    private SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    private SimpleDateFormat formatToday = new SimpleDateFormat("HH:mm");
    /**
     * One Date is reused for every row. Each branch in getView sets its time before formatting it.
     */
    private Date date = new Date();
    private View ll_no_data;
    /**
     * This holds the user info from the latest list response and is passed to MyPlayActivity when
     * a stream opens.
     */
    private UserInfo userInfo;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the host activity does not implement NewCollegeCallBack, this cast throws a
        // ClassCastException.
        callBack = (NewCollegeMainFragment.NewCollegeCallBack) getActivity();
        dialog = new CustomWaitDialog(getActivity());
        // The screen width is kept so that banner heights can be set to 16:9 in getView.
        screen_width = ViewUtils.getScreenWidthNew();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.item_commuty_default)
                .showImageForEmptyUri(R.mipmap.item_commuty_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        avatar_options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.common_default_avatar)
                .showImageForEmptyUri(R.mipmap.common_default_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(360))
                .build();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The receiver is registered here and unregistered in onDestroyView, so each view lifetime
        // has exactly one registration. onReceive runs on the main thread, so listView is assigned
        // before any broadcast is handled.
        View view = inflater.inflate(R.layout.fragment_live_class, null);
        getActivity().registerReceiver(receiverRefresh, new IntentFilter("com.renvovel.action.refresh_my_main"));

        listView = (PullToRefreshListView) view.findViewById(R.id.listView);
        ll_no_data = view.findViewById(R.id.ll_no_data);
        listView.setAdapter(liveAdapter);
        // Both directions are enabled at first. complete() narrows this to pull-down only once the
        // last page has loaded.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Going back to page 1 makes the success handler clear the list before adding, so
                // pull-down replaces the list instead of extending it.
                page = 1;
                initData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // page already holds the next page number, so pull-up requests it without changing
                // page.
                initData();
            }
        });
        initData();
        return view;
    }

    public void setRefresh() {
        listView.setRefreshing();
    }

    private BroadcastReceiver receiverRefresh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again here even though the filter admits only this action.
            if ("com.renvovel.action.refresh_my_main".equals(intent.getAction())) {
                setRefresh();
            }
        }
    };

    public void initData() {
        String url;
        // With a stored token, the request goes to the live-list path and appends the token.
        // Without one, it goes to the site-list path without a token. Both include page, type=1
        // and the host's sort order.
        if (!TextUtils.isEmpty(FileUtils.getShareString("token"))) {
            url = "https://api.example/v2/live/live-list?page=" + page + "&type=1&orderby=" + callBack.getLiveSortType() + "&access-token=" + FileUtils.getShareString("token");
        } else {
            url = "https://api.example/v2/site/live-list?page=" + page + "&type=1&orderby=" + callBack.getLiveSortType();
        }
        dialog.show();
        HttpUtil.httpGet(url, null, new ResHandler<LiveListModule>() {
            @Override
            public void success(LiveListModule data) {
                // Code 0 means success. Any other code shows the server message and leaves page
                // and the list unchanged.
                if (data.getCode() == 0) {
                    // Page 1 replaces the list, and any later page is appended to it.
                    if (page == 1) {
                        liveInfos.clear();
                    }
                    pageCount = data.getData().getPageCount();
                    userInfo = data.getData().getUserinfo();
                    liveInfos.addAll(data.getData().getList());
                    liveAdapter.notifyDataSetChanged();
                    // With page=1 and pageCount=3, this success makes page 2, which is what the
                    // next pull-up requests.
                    page++;
                } else {
                    ViewUtils.showMiddleToast(data.getMsg());
                }
            }

            @Override
            public void complete() {
                dialog.dismiss();
                listView.onRefreshComplete();
                // With pageCount=3, loading the third page makes page 4, which is greater than 3,
                // so pull-up is switched off. If no load has succeeded, pageCount is 0 and page 1
                // is greater than 0, so only pull-down stays enabled.
                if (page > pageCount) {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                } else {
                    listView.setMode(PullToRefreshBase.Mode.BOTH);
                }
                // The empty-state view is shown whenever the list holds no items after a request.
                if (liveInfos != null && liveInfos.size() > 0) {
                    ll_no_data.setVisibility(View.GONE);
                } else {
                    ll_no_data.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(mPageName);
    }

    @Override
    public void onDestroyView() {
        // This pairs with the registration in onCreateView. Unregistering a receiver that was
        // never registered would throw an IllegalArgumentException.
        getActivity().unregisterReceiver(receiverRefresh);
        super.onDestroyView();
    }

    /**
     * The adapter reads liveInfos directly, so every change to that list must be followed by
     * notifyDataSetChanged.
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
            // Child views are looked up only when a row is first inflated. Recycled rows get their
            // holder back from the view's tag.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.live_list_item, null);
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

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.item_vedio.getLayoutParams();
                // With integer math, a 1080 px width gives 1080×9/16 = 607. This is set once per
                // inflated row because the screen width does not change.
                params.height = screen_width * 9 / 16;
                holder.item_vedio.setLayoutParams(params);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // This is final so that both click listeners below use the LiveInfo bound to this row.
            final LiveInfo info = liveInfos.get(position);

            ImageLoader.getInstance().displayImage(info.getBanner(), holder.item_vedio, options);
            ImageLoader.getInstance().displayImage(info.getAvatar(), holder.item_avatar, avatar_options);

            holder.item_username.setText(info.getNickname());
            holder.item_title.setText(info.getTitle());
            holder.class_content.setText(info.getIntro());
            holder.item_number.setText(info.getLooks() + "人观看");
            holder.class_time.setText(getClassTime(info.getClassTime()));
            // Only the status values "0", "1" and "2" are handled. They decide whether the
            // reminder button, the viewer count, the play button and the class-duration row are
            // visible.
            switch (info.getStatus()) {
                case "0":
                    holder.remind_button.setVisibility(View.GONE);
                    holder.item_number.setVisibility(View.VISIBLE);
                    holder.vedio_play_button.setVisibility(View.VISIBLE);
                    holder.ll_class_time.setVisibility(View.GONE);
                    holder.watch_time.setText("正在上课");
                    break;
                case "1":
                    holder.remind_button.setVisibility(View.VISIBLE);
                    holder.item_number.setVisibility(View.GONE);
                    holder.vedio_play_button.setVisibility(View.GONE);
                    holder.ll_class_time.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(info.getCreated_at())) {
                        // created_at is parsed as seconds and multiplied by 1000 to get the
                        // milliseconds Date expects. The result is a long, so it does not
                        // overflow. Text that is not a number throws a NumberFormatException.
                        date.setTime(Long.parseLong(info.getCreated_at()) * 1000);
                        // A time on today's date shows as the "今天" label plus HH:mm. Any other day
                        // shows the full date and time.
                        if (DateUtils.isToday(date.getTime())) {
                            holder.watch_time.setText("今天 " + formatToday.format(date));
                        } else {
                            holder.watch_time.setText(format.format(date));
                        }
                    } else {
                        holder.watch_time.setText("");
                    }

                    break;
                case "2":
                    holder.remind_button.setVisibility(View.GONE);
                    holder.item_number.setVisibility(View.VISIBLE);
                    holder.vedio_play_button.setVisibility(View.VISIBLE);
                    holder.ll_class_time.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(info.getCreated_at())) {
                        date.setTime(Long.parseLong(info.getCreated_at()) * 1000);
                        holder.watch_time.setText(sdf.format(date));
                    } else {
                        holder.watch_time.setText("");
                    }
                    break;
            }

            // A new listener is set on each bind, so a recycled row never keeps a previous row's
            // position.
            holder.vedio_play_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a token, the host is asked to show its login dialog and no request
                    // is sent.
                    if (TextUtils.isEmpty(FileUtils.getShareString("token"))) {
                        callBack.showLoginDialog();
                        return;
                    }
                    dialog.show();
                    // The stream is requested in sd quality for this row's live_id, with the
                    // stored token attached.
                    String url = "https://api.example/v2/live/live-view?live_id=" + liveInfos.get(position).getLive_id() + "&quality=sd&access-token=" + FileUtils.getShareString("token");
                    HttpUtil.httpGet(url, null, new ResHandler<LiveDetailInfoModule>() {
                        @Override
                        public void success(LiveDetailInfoModule data) {
                            // On success, MyPlayActivity opens with three extras: the stream
                            // details, the userInfo from the last list load, and this row's
                            // LiveInfo. The LiveInfo is cast to Serializable, and that cast throws
                            // if LiveInfo does not implement it.
                            if (data.getCode() == 0) {
                                LiveDetailInfo liveDetailInfo = data.getData().getInfo();
                                Intent intent = new Intent(getActivity(), MyPlayActivity.class);
                                intent.putExtra("liveDetailInfo", liveDetailInfo);
                                intent.putExtra("userinfo", userInfo);
                                intent.putExtra("liveinfo", (Serializable) liveInfos.get(position));
                                startActivity(intent);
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

            // A value of "1" shows a greyed, disabled button. A value of "0" shows an enabled
            // button with the reminder label and white text.
            if ("1".equals(info.getIs_remind())) {
                holder.remind_button.setBackgroundResource(R.drawable.shape_solid_college_grey);
                holder.remind_button.setEnabled(false);
                holder.remind_button.setText("已设置提醒");
                holder.remind_button.setTextColor(Color.argb(255, 135, 137, 140));
            } else if ("0".equals(info.getIs_remind())) {
                holder.remind_button.setBackgroundResource(R.drawable.shape_radiobutton_corner_checked);
                holder.remind_button.setEnabled(true);
                holder.remind_button.setText("提醒");
                holder.remind_button.setTextColor(Color.WHITE);
            }

            holder.remind_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(FileUtils.getShareString("token"))) {
                        callBack.showLoginDialog();
                        return;
                    }
                    dialog.show();
                    // The reminder request sends the token and the row's live_id, and the wait
                    // dialog stays up until complete runs.
                    HttpUtil.httpGet("https://api.example/v2/live/remind?access-token=" + FileUtils.getShareString("token") + "&live_id=" + info.getLive_id(), null, new ResHandler<RemindModule>() {
                        @Override
                        public void success(RemindModule data) {
                            // The row is marked only when the response data equals "1". Redrawing
                            // the list then takes the branch that disables the button, and any
                            // other response changes nothing.
                            if ("1".equals(data.getData())) {
                                info.setIs_remind("1");
                                liveAdapter.notifyDataSetChanged();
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
         * Holds one row's child views, so that getView skips findViewById on recycled rows.
         */
        class ViewHolder {
            ImageView item_avatar, item_vedio;
            TextView item_number, item_title, item_username, watch_time, class_content, class_time;
            ImageButton vedio_play_button;
            Button remind_button;
            LinearLayout ll_class_time;
        }
    }

    // Formats a duration given in seconds as hours and minutes.
    private String getClassTime(String classtime) {
        String class_time = "";
        if (!TextUtils.isEmpty(classtime)) {
            // A string that is not a number throws a NumberFormatException here.
            int l = Integer.parseInt(classtime);
            int h = l / 3600;
            int m = l % 3600 / 60;
            // Traced through the code, "5400" gives h=1 and m=30, so the result is "1小时30分".
            // "3600" gives h=1 and m=0, so the result is "1小时", because the else-if needs h==0.
            // "45" gives "小于1分钟". An empty or null string gives "0分".
            if (h != 0)
                class_time += h + "小时";
            if (m != 0)
                class_time += m + "分";
            else if (h == 0)
                class_time = "小于1分钟";
        } else {
            class_time = "0分";
        }
        return class_time;
    }
}
