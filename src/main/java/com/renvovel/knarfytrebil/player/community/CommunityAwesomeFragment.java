/*
 * Shows a paged, pull-to-refresh list of community entries for type=1 requests and keeps their
 * love counts current from broadcasts. It pages like CommunityAllFragment: getData requests the
 * page in page, fills dataList, and records totalPage, while pull-down resets to page 1 and
 * pull-up moves forward. Every row shows its two option texts and has no type label. Each tap with
 * a stored token opens CommunityPKActivity for the tapped entry. A receiver registered with each
 * new view adds a broadcast love value to the matching entry's count.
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

public class CommunityAwesomeFragment extends Fragment {
    private PullToRefreshListView pullToRefreshListView;
    private View view;
    private MyPullToRefreshAdapter myPullToRefreshAdapter;
    private List<CommunityListInfo> dataList = new ArrayList<>();
    /**
     * One-based page that getData requests: 1 after pull-down, one more after pull-up, and one
     * less after a failed load past page 1.
     */
    private int page = 1;
    /**
     * Page count from the last successful response; it stays 0 until one arrives, and complete()
     * compares page against it.
     */
    private int totalPage = 0;
    /**
     * End-of-list footer, added on the last page and removed by pull-down.
     */
    private View footView;
    private CollegeMainFragment.NewCollegeCallBack callBack;

    private CustomWaitDialog dialog;
    private CommunityUpdataReceive communityUpdataReceive;
    /**
     * Retry panel, shown when a load fails with an empty list and hidden by a successful response.
     */
    private LinearLayout ll_refresh;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_community_all, container, false);
        pullToRefreshListView = view.findViewById(R.id.listView);
        ll_refresh = view.findViewById(R.id.ll_refresh);
        footView = View.inflate(getActivity(), R.layout.new_collect_list_foot_view, null);
        dialog = new CustomWaitDialog(getActivity());
        if (communityUpdataReceive != null) {
            getActivity().unregisterReceiver(communityUpdataReceive);
        }
        communityUpdataReceive = new CommunityUpdataReceive();
        // A receiver left from an earlier view is unregistered above; the last one in onDestroy.
        getActivity().registerReceiver(communityUpdataReceive,new IntentFilter("com.renvovel.college._COMMUNITY_ACTION"));
        // Both pull directions are enabled at first; complete() drops pull-up once page reaches
        // totalPage.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        myPullToRefreshAdapter = new MyPullToRefreshAdapter();
        pullToRefreshListView.setAdapter(myPullToRefreshAdapter);

        // Loads page 1 immediately, before the pull listeners are attached.
        getData();

        setListener();

        return view;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement NewCollegeCallBack.
        callBack=(CollegeMainFragment.NewCollegeCallBack)activity;

    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            // Returns to the first row whenever the fragment is shown again.
            pullToRefreshListView.getRefreshableView().setSelection(0);
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(communityUpdataReceive);
        super.onDestroy();
    }

    public void setRefresh() {
        pullToRefreshListView.setRefreshing();
    }

    private void getData() {
        String url = "";
        // No stored token selects the site list without access-token. A stored token selects the
        // community list with it, and both request 10 entries of the current page with type=1.
        if (TextUtils.isEmpty(FileUtils.getToken())){
            url = "https://t-api.app.example/client2/v2/site/list?type=1&page=" +
                    page +
                    "&page_size=10";
        }else {
            url = "https://t-api.app.example/client2/v2/community/list?type=1&page=" +
                    page +
                    "&page_size=10&access-token="
                    + FileUtils.getToken();

        }

        // The wait dialog appears only when the pull indicator is not already showing.
        if (!pullToRefreshListView.isRefreshing()) {
            dialog.show();
        }
        HttpUtil.httpGet(url, null, new ResHandler<CommunityMainModule>() {
            @Override
            public void success(CommunityMainModule communityMainModule) {
                if (communityMainModule.getCode() == 0) {
                    ll_refresh.setVisibility(View.GONE);
                    if (null != communityMainModule) {
                        if (communityMainModule.getCode() == 0) {
                            if (null != communityMainModule.getData()) {
                                if (null != communityMainModule.getData().getList()) {
                                    // Page 1 replaces dataList, and later pages append. For
                                    // example, a page 2 of 10 after page 1 of 10 leaves 20
                                    // entries.
                                    if (page == 1) {
                                        dataList.clear();
                                    }
                                    dataList.addAll(communityMainModule.getData().getList());
                                    myPullToRefreshAdapter.notifyDataSetChanged();
                                    totalPage = communityMainModule.getData().getPageCount();
                                }
                            }
                        } else {
                            ViewUtils.showMiddleToast(communityMainModule.getMsg());
                        }
                    }
                }else {
                    // Any nonzero code leaves the list unchanged and shows the server's message.
                    ViewUtils.showMiddleToast(communityMainModule.getMsg());
                }
            }

            @Override
            public void complete() {
                dialog.dismiss();
                pullToRefreshListView.onRefreshComplete();
                // Once page reaches the page count, for example page 4 of 4, the footer marks the
                // end and only pull-down remains.
                if (totalPage > 0 && page >= totalPage) {
                    pullToRefreshListView.getRefreshableView().addFooterView(footView, null, false);
                    pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }

            }

            @Override
            public void failure(NetworkError error) {
                // Resets the pull indicator 500 ms later, posted on the list's view.
                pullToRefreshListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pullToRefreshListView.onReset();
                    }
                }, 500);
                // A failed pull-up load returns page to the last loaded page.
                if (page > 1) {
                    page--;
                }
                // Closes the wait dialog on failure as well.
                dialog.dismiss();
                // Only an empty list gets the retry panel, whose tap reloads the current page.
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
                // Resets to page 1. BOTH and footer removal undo what complete() set on the last
                // page.
                page = 1;
                getData();
                pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                pullToRefreshListView.getRefreshableView().removeFooterView(footView);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Moves to the next page; failure() takes it back if the request fails.
                page++;
                getData();
            }
        });
        pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a token the tap only prompts login.
                if (TextUtils.isEmpty(FileUtils.getToken())){
                    callBack.showLoginDialog();
                    return;
                }
                // Row positions run one ahead of dataList indexes, so the entry is taken at
                // position-1.
                startActivity(new Intent(getActivity(), CommunityPKActivity.class).putExtra("comm_id",dataList.get(position-1).getComm_id()));

            }
        });
    }

    /**
     * Reads rows straight from dataList; getItem returns null and getItemId returns 0.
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
            ViewHolder holder;
            CommunityListInfo communityListInfo = dataList.get(position);
            // Inflates a row once and keeps its views in a ViewHolder tag; recycled rows reuse
            // them.
            if (null == convertView) {

                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_community_main, null);
                holder = new ViewHolder();
                holder.imageView = convertView.findViewById(R.id.imageView);
                holder.tv_praise_num = convertView.findViewById(R.id.tv_praise_num);
                holder.tv_content = convertView.findViewById(R.id.tv_content);
                holder.tv_left_option = convertView.findViewById(R.id.tv_left_option);
                holder.tv_right_option = convertView.findViewById(R.id.tv_right_option);
                holder.ll_option = convertView.findViewById(R.id.ll_option);
                holder.divisioniew = convertView.findViewById(R.id.divisioniew);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The divider is hidden on the first row only.
            if (position ==0) {
                holder.divisioniew.setVisibility(View.GONE);
            }else {
                holder.divisioniew.setVisibility(View.VISIBLE);
            }
            // The default image shows until the entry's image loads, or when it cannot be loaded.
            ImageLoaderUtil.getInstance().loadImage(communityListInfo.getImage(), holder.imageView, R.mipmap.item_commuty_default);
            holder.tv_praise_num.setText(communityListInfo.getLove());
            holder.tv_content.setText(communityListInfo.getTitle());
            // Every row shows the option bar. Texts are set only when at least two options exist,
            // from the first and second.
            holder.ll_option.setVisibility(View.VISIBLE);
            if (null != communityListInfo.getOption() && communityListInfo.getOption().size()>=2) {
                holder.tv_left_option.setText(communityListInfo.getOption().get(0));
                holder.tv_right_option.setText(communityListInfo.getOption().get(1));
            }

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
     * Adds num to the first entry with a matching comm_id, for example love "5" plus 2 gives "7",
     * then redraws. With no match nothing changes.
     */
    private void changeCommentNum(String comm_id, int num) {
        for (int i = 0; i <dataList.size() ; i++) {
            if (dataList.get(i).getComm_id().equals(comm_id)){
                int love = Integer.parseInt(dataList.get(i).getLove());
                dataList.get(i).setLove(String.valueOf(love + num));
                myPullToRefreshAdapter.notifyDataSetChanged();
                return;
            }
        }
    }
    public class CommunityUpdataReceive extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String comm_id = intent.getStringExtra("comm_id");
            // A missing "love" extra gives 0, so the count stays the same.
            int love = intent.getIntExtra("love", 0);
            changeCommentNum(comm_id, love);
        }
    }
}
