/*
 * Shows the user's footprint history as a paged pull-to-refresh list. onCreateView builds the list
 * and its "no more" footer, loads the first page and installs the refresh listener. getData
 * requests the current page, appends the result to datas and advances page. Pulling down resets to
 * page 1, and pulling up fetches the next page. A page with fewer than ten entries attaches the
 * footer and allows only pull-down, which the pull-down handler undoes. MyCollectAdapter renders
 * datas and sends clicks on a row's showView back to onClick, with the row position as the tag.
 */
package com.renvovel.knarfytrebil.player.my;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.my.FootModule;
import com.renvovel.knarfytrebil.player.module.my.MyFootInfo;
import com.renvovel.knarfytrebil.player.third3.httpzoid.HttpResponse;
import com.renvovel.knarfytrebil.player.third3.httpzoid.NetworkError;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshBase;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshListView;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @category 足迹fragment
 */
public class FootWorkFragment extends Fragment implements View.OnClickListener {

    private View view;
    private PullToRefreshListView pullToRefreshListView;
    private MyCollectAdapter adapter;
    private CustomWaitDialog dialog = null;
    private LinearLayout tv_no_result;
    private HorizontalScrollView horizontalScrollView = null;
    private HorizontalScrollView selectedHorizontalScrollView = null;
    /**
     * Written only by getData's success handler and read by the adapter; it is cleared only when a
     * page-1 response arrives, so rows stay visible while a refresh is in flight.
     */
    private List<MyFootInfo> datas = new ArrayList<>();
    /**
     * Number of the next page to request; it rises by one after each successful response and is
     * reset to 1 on pull-down.
     */
    private int page = 1;
    private View footView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so that it exists before onCreateView calls getData.
        dialog = new CustomWaitDialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_collect_all, container, false);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.listView);
        // Inflated without a parent and attached as the list footer only once a short page shows
        // that there is no more data.
        footView = View.inflate(getActivity(), R.layout.new_collect_list_foot_view, null);
        TextView tv = (TextView) footView.findViewById(R.id.tv);
        tv.setText(getString(R.string.no_more_foot));
        // BOTH enables pull-down (reload from page 1) and pull-up (load the next page).
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        tv_no_result = (LinearLayout) view.findViewById(R.id.tv_no_result);
        TextView tv_no_result_text = (TextView) tv_no_result.findViewById(R.id.tv_no_result_text);
        tv_no_result_text.setText(getString(R.string.no_foot));
        adapter = new MyCollectAdapter();
        pullToRefreshListView.setAdapter(adapter);
        getData();
        setListener();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setListener() {
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // page must be reset before getData, because getData builds the URL from page at
                // once.
                page = 1;
                getData();
                // Undoes what a short page did: the footer is removed and BOTH is restored so that
                // pull-up works again after the reload.
                pullToRefreshListView.getRefreshableView().removeFooterView(footView);
                pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // page was already advanced by the previous success, so this requests the
                // following page.
                getData();
            }
        });
    }

    private void getData() {
        // The wait dialog appears only for loads not started by a pull gesture, such as the first
        // load, since a pull shows its own indicator.
        if (!pullToRefreshListView.isRefreshing()) {
            dialog.show();
        }
        String url = "https://api.example/v2/usercenter/history?type=3&page=" + page + "&access-token=" + FileUtils.getShareString("token");
        HttpUtil.httpGet(url, null, new ResHandler<FootModule>() {
            @Override
            public void success(FootModule data) {
                if (data == null) {
                    tv_no_result.setVisibility(View.VISIBLE);
                    pullToRefreshListView.setVisibility(View.GONE);
                } else if (data.getCode() != 0) {
                    ViewUtils.showMiddleToast(data.getMsg());
                } else if (data.getCode() == 0) {
                    // Fewer than ten items counts as the last page. For example, 7 items attach
                    // the footer and switch to PULL_FROM_START, so pull-up stops. If the last page
                    // has exactly 10, pull-up stays on, and the next reply with 0 items triggers
                    // this branch.
                    if (data.getData().getList().size() < 10) {
                        pullToRefreshListView.onRefreshComplete();
                        pullToRefreshListView.getRefreshableView().addFooterView(footView);
                        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                    // A page-1 response replaces the list rather than appending, so a pull-down
                    // refresh does not duplicate rows.
                    if (page == 1) {
                        datas.clear();
                    }
                    datas.addAll(data.getData().getList());
                    adapter.notifyDataSetChanged();
                    // After page 1 loads, page becomes 2, so the next pull-up asks for page 2.
                    page++;
                    // Shows the empty view only when nothing at all has been loaded, for example
                    // when page 1 returns no items.
                    if (datas.size() <= 0) {
                        tv_no_result.setVisibility(View.VISIBLE);
                        pullToRefreshListView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void complete() {
                // Both the dialog and the pull indicator are ended here, whichever gesture started
                // the load.
                dialog.dismiss();
                pullToRefreshListView.onRefreshComplete();
            }

            @Override
            public void error(String message, HttpResponse response) {
                super.error(message, response);
                dialog.dismiss();
            }

            @Override
            public void failure(NetworkError error) {
                // Resets the pull header 500 ms after a network failure, leaving the indicator in
                // its idle state.
                pullToRefreshListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pullToRefreshListView.onReset();
                    }
                }, 500);
                dialog.dismiss();
                super.failure(error);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.showView:
                // The tag is the row position that getView set on showView.
                int position = (Integer) v.getTag();
                itemClick(position);
                break;
        }
    }

    private void itemClick(int position) {
    }

    /**
     * Reads datas directly, so any change to datas needs notifyDataSetChanged before the list
     * shows it.
     */
    class MyCollectAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MyFootInfo newCollectInfo = datas.get(position);
            final ViewHolder holder;
            // Child views are looked up once per inflated row and then reused through the tag when
            // the row is recycled.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(getActivity(), R.layout.item_footprint_listview, null);
                View showView = convertView.findViewById(R.id.showView);
                holder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
                holder.nicknameText = (TextView) convertView.findViewById(R.id.tv_nickname);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.showView = (LinearLayout) showView;
                holder.commentContent = (TextView) convertView.findViewById(R.id.foot_item_comment_content);
                holder.commentView = (LinearLayout) convertView.findViewById(R.id.foot_item_comment_layout);
                holder.foot_item_comment_number = (TextView) convertView.findViewById(R.id.foot_item_comment_number);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A recycled row may keep the scroll offset of the row it showed before, so it is
            // reset to the origin.
            convertView.scrollTo(0, 0);
            // The position tag is set again on every bind, because a recycled view may now show a
            // different position.
            holder.showView.setTag(position);
            holder.showView.setOnClickListener(FootWorkFragment.this);
            holder.nicknameText.setText(newCollectInfo.getTitle());
            holder.contentText.setText(newCollectInfo.getFrom());
            holder.date.setText(newCollectInfo.getTime());
            List<String> commentaryList = newCollectInfo.getComment_list();
            // A non-empty comment list shows the comment count and the comments joined one per
            // line; otherwise the comment area is hidden.
            if (commentaryList != null && commentaryList.size() > 0) {
                holder.commentView.setVisibility(View.VISIBLE);
                holder.foot_item_comment_number.setText(commentaryList.size() + "");
                StringBuilder sb = new StringBuilder();
                for (String commentary : commentaryList) {
                    sb.append(commentary + "\n");
                }
                // Drops the trailing newline: ["a","b"] gives "a\nb\n", then "a\nb". The list is
                // non-empty here, so the string always ends in a newline to remove.
                holder.commentContent.setText(sb.toString().substring(0, sb.toString().length() - 1));
            } else {
                holder.commentView.setVisibility(View.GONE);
            }
            return convertView;
        }

        class ViewHolder {
            TextView nicknameText;
            TextView contentText;
            TextView date;
            TextView foot_item_comment_number;
            TextView commentContent;
            LinearLayout showView;
            LinearLayout commentView;
        }
    }

}
