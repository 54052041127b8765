/*
 * Shows a paged list of community items in a pull-to-refresh list: pulling down reloads page 1 and
 * pulling up appends the next page. getData builds the request URL from the page field and the
 * stored token, and its response handler merges the results into dataList, which the inner adapter
 * renders. Once the last reported page has loaded, a footer is added and pulling up is turned off
 * until the next pull-down. A broadcast receiver registered in onCreateView changes one item's
 * love count by its id. onAttach must run first, because item clicks use the host activity as the
 * login callback.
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

public class CommunityDeclareFragment extends Fragment {
    /**
     * Backs the adapter. It is cleared only when a page-1 response succeeds, so a failed refresh
     * keeps the rows already shown.
     */
    private List<CommunityListInfo> dataList = new ArrayList<>();
    private PullToRefreshListView pullToRefreshListView;
    private MyPullToRefreshAdapter myPullToRefreshAdapter;
    /**
     * page is 1-based. totalPage stays 0 until a successful response reports a page count, so
     * until then no page counts as the last one.
     */
    private int page = 1, totalPage = 0;
    /**
     * Inflated once per view. It is added as a non-selectable footer when the last page has
     * loaded, and removed again on pull-down.
     */
    private View footView;
    private View view;
    /**
     * The host activity, cast in onAttach. A host that does not implement NewCollegeCallBack fails
     * there with a ClassCastException.
     */
    private CollegeMainFragment.NewCollegeCallBack callBack;
    private CommunityUpdataReceive communityUpdataReceive;
    /**
     * Retry panel, shown only when a request fails while no rows are loaded.
     */
    private LinearLayout ll_refresh;
    /**
     * Set in onResume from the screen width at a 330:186 ratio.
     */
    private int imageHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_community_all, container, false);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.listView);
        ll_refresh = (LinearLayout) view.findViewById(R.id.ll_refresh);
        footView = View.inflate(getActivity(), R.layout.new_collect_list_foot_view, null);
        // Created before getData runs, because getData shows it on the first load.
        dialog = new CustomWaitDialog(getActivity());
        if (communityUpdataReceive != null) {
            getActivity().unregisterReceiver(communityUpdataReceive);
        }
        communityUpdataReceive = new CommunityUpdataReceive();
        // The receiver is registered against the activity, not the fragment. One left from an
        // earlier view is unregistered above, and the unregister in onDestroy ends the last one.
        getActivity().registerReceiver(communityUpdataReceive, new IntentFilter("com.renvovel.college._COMMUNITY_ACTION"));
        // BOTH lets the user pull from either end. complete() narrows this to PULL_FROM_START once
        // the last page is reached.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        myPullToRefreshAdapter = new MyPullToRefreshAdapter();
        pullToRefreshListView.setAdapter(myPullToRefreshAdapter);
        getData();
        setListener();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callBack = (CollegeMainFragment.NewCollegeCallBack) activity;
    }

    @Override
    public void onResume() {
        double width = ViewUtils.getScreenWidth() - ViewUtils.Dp2Px(20F);
        // Example: screen width 1080 px minus 20 dp (60 px at 3x density) gives 1020, and 1020 *
        // 186 / 330 truncates to 574.
        imageHeight = (int) (width * 186 / 330);
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            // Scrolls back to the top each time the fragment is shown again.
            pullToRefreshListView.getRefreshableView().setSelection(0);
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onDestroy() {
        // Ends the registration made in onCreateView, so the activity stops delivering broadcasts
        // to this fragment.
        getActivity().unregisterReceiver(communityUpdataReceive);
        super.onDestroy();
    }

    /**
     * Puts the list into its refreshing state. Because getData checks isRefreshing, a load started
     * this way skips the wait dialog.
     */
    public void setRefresh() {
        pullToRefreshListView.setRefreshing();
    }

    private void getData() {
        // With no token the site list endpoint is used. With a token, the community list endpoint
        // is used and the token is sent as access-token. Both ask for 10 items of the current
        // page.
        String url = "";
        if (TextUtils.isEmpty(FileUtils.getToken())) {
            url = "https://api.service.example/client2/v2/site/list?type=2&page=" + page + "&page_size=10";
        } else {
            url = "https://api.service.example/client2/v2/community/list?type=2&page=" + page + "&page_size=10&access-token=" + FileUtils.getToken();
        }
        // Pull gestures show the list's own indicator, so the blocking dialog appears only for
        // loads not started by a pull, such as the first one.
        if (!pullToRefreshListView.isRefreshing()) {
            dialog.show();
        }
        HttpUtil.httpGet(url, null, new ResHandler<CommunityMainModule>() {
            @Override
            public void success(CommunityMainModule msg) {
                // Hidden on any parsed response, including one whose code reports an error.
                ll_refresh.setVisibility(View.GONE);
                if (msg != null) {
                    if (msg.getCode() == 0) {
                        if (msg.getData() != null && msg.getData().getList() != null) {
                            // Page 1 replaces the rows and later pages append. For example, a
                            // page-2 result of 10 items follows the first 10 rows, giving 20.
                            if (page == 1) {
                                dataList.clear();
                            }
                            dataList.addAll(msg.getData().getList());
                            myPullToRefreshAdapter.notifyDataSetChanged();
                            // totalPage changes only on code 0 with a non-null list, so an error
                            // response leaves the last-page check as it was.
                            totalPage = msg.getData().getPageCount();
                        }
                    } else {
                        // A non-zero code shows the server's message and leaves the list and
                        // paging state unchanged.
                        ViewUtils.showMiddleToast(msg.getMsg());
                    }


                }
            }

            @Override
            public void complete() {
                dialog.dismiss();
                pullToRefreshListView.onRefreshComplete();
                // Example: with totalPage 3, reaching page 3 adds the footer and switches to
                // pull-from-start, which blocks further pull-ups. While totalPage is 0 this never
                // fires.
                if (totalPage > 0 && page >= totalPage) {
                    pullToRefreshListView.getRefreshableView().addFooterView(footView, null, false);
                    pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
            }

            @Override
            public void failure(NetworkError error) {
                // A failed later page is requested again by the next pull-up.
                if (page > 1) {
                    page = page - 1;
                }
                // The delayed onReset returns the pull header to its idle state 500 ms after a
                // failure.
                pullToRefreshListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pullToRefreshListView.onReset();
                    }
                }, 500);

                dialog.dismiss();
                // The retry panel appears only when nothing is loaded yet. Tapping it calls
                // getData with the current page, which is 1 here unless a later page failed with
                // an empty list.
                if (dataList.size() <= 0) {
                    ll_refresh.setVisibility(View.VISIBLE);
                    ll_refresh.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getData();
                        }
                    });
                }
                // After the local cleanup, the error is passed on to the base handler's failure
                // handling.
                super.failure(error);
            }

        });


    }

    private void setListener() {
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // page must be reset before getData because the URL reads it. getData is
                // asynchronous, so the mode reset and footer removal below run before the response
                // arrives.
                page = 1;
                getData();
                pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                pullToRefreshListView.getRefreshableView().removeFooterView(footView);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is advanced before the request. The failure handler steps it back, so a
                // failed page is fetched again.
                page = page + 1;
                getData();
            }
        });
        pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a null token opens the login dialog through the activity callback.
                if (FileUtils.getToken() == null) {
                    callBack.showLoginDialog();
                } else {
                    // position 0 is taken by the pull-to-refresh header
                    startActivity(new Intent(getActivity(), CommunityChoiceActivity.class)
                            .putExtra("comm_id", dataList.get(position - 1).getComm_id())
                    );
                }
            }
        });
    }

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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reads dataList directly by position, since getItem returns null and cannot be used
            // for lookups.
            final CommunityListInfo bean = dataList.get(position);
            ViewHolder viewHolder;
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
            // The first row hides its divider, so no separator appears above the top item.
            if (position == 0) {
                viewHolder.divisioniew.setVisibility(View.GONE);
            } else {
                viewHolder.divisioniew.setVisibility(View.VISIBLE);
            }

            ImageLoaderUtil.getInstance().loadImage(bean.getImage(), viewHolder.imageView, R.mipmap.item_commuty_default);
            viewHolder.tv_praise_num.setText(bean.getLove());
            viewHolder.tv_content.setText(bean.getTitle());
            // The option row is always hidden in this list.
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
     * Created in onCreateView and shared by getData and its response callbacks.
     */
    private CustomWaitDialog dialog;

    public class CommunityUpdataReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects comm_id as a string and love as an int delta. A missing love extra defaults
            // to 0, which leaves the count unchanged.
            String comm_id = intent.getStringExtra("comm_id");
            int love = intent.getIntExtra("love", 0);
            changeCommentNum(comm_id, love);
        }
    }

    /**
     * Finds the first item whose comm_id equals id and adds love to its stored string count. For
     * example, "12" with love 1 becomes "13", and with -1 becomes "11". The loop stops at the
     * first match, and no match leaves the list untouched. A love value that is not an integer
     * string makes parseInt throw NumberFormatException.
     */
    private void changeCommentNum(String id, int love) {
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).getComm_id().equals(id)) {
                int lloves = Integer.parseInt(dataList.get(i).getLove()) + love;
                dataList.get(i).setLove(String.valueOf(lloves));
                myPullToRefreshAdapter.notifyDataSetChanged();
                return;
            }
        }
    }
}
