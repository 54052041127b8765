/*
 * Shows a paged list of community articles in a pull-to-refresh list, loading ten per page from
 * one of two endpoints depending on whether a login token is stored. getData fetches the page held
 * in the page field: pull-down resets it to 1 and replaces dataList, pull-up increments it and
 * appends, and a failed request steps it back. When the last page arrives, a footer is added and
 * load-more is switched off until the next pull-down. A broadcast receiver on the host activity
 * adjusts one article's like count in place. Tapping an article opens its detail screen, or asks
 * the host to show a login dialog when no token is stored.
 */
package com.renvovel.knarfytrebil.player.community;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.college.CollegeMainFragment;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.community.CommunityListInfo;
import com.renvovel.knarfytrebil.player.module.community.CommunityMainModule;
import com.renvovel.knarfytrebil.player.third3.httpzoid.NetworkError;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshBase;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshListView;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 社区文章列表
 */
public class CommunityTopicFragment extends Fragment {
    private PullToRefreshListView pullToRefreshListView;
    private MyPullToRefreshAdapter myPullToRefreshAdapter;
    private LinearLayout ll_refresh;
    private View view;
    private View footView;
    /**
     * Single source for the adapter. It is cleared only when page 1 arrives, so later pages are
     * appended to it.
     */
    private List<CommunityListInfo> dataList = new ArrayList<>();//显示列表数据;
    private CustomWaitDialog dialog;
    /**
     * 1-based page to request. It is changed before getData runs and is stepped back on failure.
     */
    private int page = 1;
    /**
     * Page count from the last successful response. It stays 0 until then, which keeps the
     * last-page check in complete from firing.
     */
    private int totalPage = 0;
    /**
     * Host activity, cast in onAttach. It is used to ask for login when no token is stored.
     */
    private CollegeMainFragment.NewCollegeCallBack callBack;

    private CommunityUpdataReceive communityUpdataReceive;

    /**
     * Applies a like-count change to one article: comm_id picks the item, and love is the signed
     * amount added to its count (0 when the extra is missing).
     */
    public class CommunityUpdataReceive extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String comm_id = intent.getStringExtra("comm_id");
            int love = intent.getIntExtra("love", 0);
            changeCommentNum(comm_id, love);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_community_all, container, false);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.listView);
        ll_refresh = (LinearLayout) view.findViewById(R.id.ll_refresh);
        footView = View.inflate(getActivity(), R.layout.new_collect_list_foot_view, null);
        dialog = new CustomWaitDialog(getActivity());
        // onCreateView can run again on the same instance when the view is rebuilt. Dropping the
        // previous receiver first keeps it from being registered twice on the activity.
        if (communityUpdataReceive != null) {
            getActivity().unregisterReceiver(communityUpdataReceive);
        }
        communityUpdataReceive = new CommunityUpdataReceive();
        // Not exported, so only broadcasts from within the app arrive. It is registered on the
        // host activity and unregistered from it when the view is rebuilt or in onDestroy, so the
        // calls must use the same context.
        getActivity().registerReceiver(communityUpdataReceive, new IntentFilter("com.renvovel.college._COMMUNITY_ACTION"));
        // BOTH allows pull-down refresh and pull-up load-more. complete narrows this to pull-down
        // only once the last page is loaded.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        myPullToRefreshAdapter = new MyPullToRefreshAdapter();
        pullToRefreshListView.setAdapter(myPullToRefreshAdapter);
        // Loads the page currently held in page (1 on first creation) before the refresh listeners
        // are attached.
        getData();
        setListener();
        return view;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement NewCollegeCallBack, otherwise this cast throws
        // ClassCastException.
        callBack = (CollegeMainFragment.NewCollegeCallBack) activity;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Each time the fragment is shown again, the list jumps back to its first row.
        if (!hidden) {
            pullToRefreshListView.getRefreshableView().setSelection(0);
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreateView on the same activity.
        getActivity().unregisterReceiver(communityUpdataReceive);
        super.onDestroy();
    }

    /**
     * Reads dataList directly by position. Rows are inflated from item_community_main and reused
     * through ViewHolder.
     */
    class MyPullToRefreshAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dataList.size();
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
            ViewHolder viewHolder;
            CommunityListInfo item = dataList.get(position);
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_community_main, null);
                viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                viewHolder.tv_praise_num = (TextView) convertView.findViewById(R.id.tv_praise_num);
                viewHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
                viewHolder.tv_left_option = (TextView) convertView.findViewById(R.id.tv_left_option);
                viewHolder.tv_right_option = (TextView) convertView.findViewById(R.id.tv_right_option);
                viewHolder.ll_option = (LinearLayout) convertView.findViewById(R.id.ll_option);
                viewHolder.divisioniew = convertView.findViewById(R.id.divisioniew);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The divider sits above each row, so the first row hides it.
            if (position == 0) {
                viewHolder.divisioniew.setVisibility(View.GONE);
            } else {
                viewHolder.divisioniew.setVisibility(View.VISIBLE);
            }
            ImageLoaderUtil.getInstance().loadImage(item.getImage(), viewHolder.imageView, R.mipmap.item_commuty_default);

            // getLove returns a string, so this uses the setText(CharSequence) overload rather
            // than a resource id.
            viewHolder.tv_praise_num.setText(item.getLove());
            viewHolder.tv_content.setText(item.getTitle());
            // The option bar in the shared row layout is never used in this list.
            viewHolder.ll_option.setVisibility(View.GONE);
            return convertView;
        }

        class ViewHolder {
            ImageView imageView;
            TextView tv_praise_num;
            TextView tv_content;
            TextView tv_left_option;
            TextView tv_right_option;
            LinearLayout ll_option;
            View divisioniew;
        }
    }

    /**
     * Lets the host put the list into its refreshing state from outside.
     */
    public void setRefresh() {
        pullToRefreshListView.setRefreshing();
    }

    private void getData() {
        // Without a token, the site/list endpoint is used; with one, community/list receives it as
        // access-token. Both ask for type 3 and ten items of the current page.
        final String UrlID = TextUtils.isEmpty(FileUtils.getToken()) ? "https://api.counsel.example/client2/v2/site/list?type=3&page=" + page + "&page_size=10" :
                "https://api.counsel.example/client2/v2/community/list?type=3&page=" + page + "&page_size=10&access-token=" +
                        FileUtils.getToken();
        // A pull gesture already shows the list's own indicator, so the wait dialog covers only
        // other loads, such as the first load or the retry tap.
        if (!pullToRefreshListView.isRefreshing()) {
            dialog.show();
        }
        HttpUtil.httpGet(UrlID, null, new ResHandler<CommunityMainModule>() {
            @Override
            public void success(CommunityMainModule res) {
                if (res.getCode() == 0) {
                    ll_refresh.setVisibility(View.GONE);
                    if (res != null) {
                        if (res.getCode() != 0) {
                            ViewUtils.showMiddleToast(res.getMsg());
                        } else {
                            if (res.getData() != null && res.getData().getList() != null) {
                                // Page 1 replaces the list; any later page is appended. For
                                // example, page 2 adds items 11 to 20 after the first ten.
                                if (page == 1) {
                                    dataList.clear();
                                }
                                dataList.addAll(res.getData().getList());
                                myPullToRefreshAdapter.notifyDataSetChanged();
                                // Kept for complete, which compares it with page.
                                totalPage = res.getData().getPageCount();
                            }
                        }
                    }
                } else {
                    ViewUtils.showMiddleToast(res.getMsg());
                }
            }

            @Override
            public void complete() {
                dialog.dismiss();
                pullToRefreshListView.onRefreshComplete();
                // On the last page (for example page 3 of 3), the no-more footer is added and only
                // pull-down stays enabled. onPullDownToRefresh undoes both.
                if (totalPage > 0 && page >= totalPage) {
                    pullToRefreshListView.getRefreshableView().addFooterView(footView, null, false);
                    pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
            }

            @Override
            public void failure(NetworkError error) {
                // The list's refresh header is reset 500 ms after the failed load.
                pullToRefreshListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pullToRefreshListView.onReset();
                    }
                }, 500);
                // Undoes the increment from onPullUpToRefresh so the next pull-up asks for the
                // same page. A failed page 3 leaves page at 2, and the next pull-up requests 3
                // again. Page never drops below 1.
                if (page > 1) {
                    page--;
                }
                dialog.dismiss();
                // The retry view appears only when nothing has loaded yet. Tapping it calls
                // getData with the current page.
                if (dataList.size() <= 0) {
                    ll_refresh.setVisibility(View.VISIBLE);
                    ll_refresh.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getData();
                        }
                    });
                }
                super.failure(error);
            }
        });

    }

    private void setListener() {
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down always restarts from page 1, so the response replaces dataList.
                page = 1;
                getData();
                // Re-enables load-more and removes the last-page footer that complete may have
                // added.
                pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                pullToRefreshListView.getRefreshableView().removeFooterView(footView);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Advances the page before requesting; a failure in getData steps it back.
                page++;
                getData();
            }
        });
        pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a stored token, the host is asked to show its login dialog instead of
                // opening the article.
                if (TextUtils.isEmpty(FileUtils.getToken())) {
                    callBack.showLoginDialog();
                } else {
                    // The click position counts one row ahead of dataList, so position 1 is
                    // dataList item 0.
                    startActivity(new Intent(getActivity(), CommunityTopicActivity.class).putExtra("comm_id", dataList.get(position - 1).getComm_id()));
                }
            }
        });
    }

    /**
     * Finds the first item with a matching comm_id and adds love to its count, which is stored as
     * a decimal string. For example, "12" with love 1 becomes "13", and with -1 becomes "11". An
     * unknown id changes nothing.
     */
    private void changeCommentNum(String comm_id, int love) {
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).getComm_id().equals(comm_id)) {
                int num = Integer.parseInt(dataList.get(i).getLove()) + love;
                dataList.get(i).setLove(String.valueOf(num));
                myPullToRefreshAdapter.notifyDataSetChanged();
                break;
            }
        }
    }
}
