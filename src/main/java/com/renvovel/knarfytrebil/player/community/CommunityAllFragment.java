/*
 * Shows a paged, pull-to-refresh list of community entries and keeps each entry's love count
 * current from broadcasts. getData requests the page held in page, using one endpoint when no
 * token is stored and another with the token when one is. Its results replace or extend dataList
 * and set totalPage. The pull listeners move page and call getData again, and complete() adds the
 * end footer and turns off pull-up once the last page is loaded. The adapter draws each entry with
 * a type label and, for type "1", two option texts. A receiver registered with each new view finds
 * an entry by comm_id and adds the broadcast's love value to its count.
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

public class CommunityAllFragment extends Fragment {
    private PullToRefreshListView pullToRefreshListView;
    private View view;
    private MyPullToRefreshAdapter myPullToRefreshAdapter;
    private List<CommunityListInfo> dataList = new ArrayList<>();
    /**
     * One-based page number that getData requests: pull-down sets it to 1, pull-up adds one, and a
     * failed load past page 1 takes one back.
     */
    private int page = 1;
    /**
     * Page count from the last successful response; it stays 0 until one arrives.
     */
    private int totalPage = 0;
    /**
     * End-of-list footer, added by complete() on the last page and removed again by pull-down.
     */
    private View footView;
    /**
     * Host activity cast to the callback in onAttach; item taps use it to ask for login.
     */
    private CollegeMainFragment.NewCollegeCallBack callBack;

    private CustomWaitDialog dialog;
    private CommunityUpdataReceive communityUpdataReceive;
    /**
     * Retry panel, shown by failure() only when dataList is empty and hidden by success().
     */
    private LinearLayout ll_refresh;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated before the receiver is registered. A receiver left from an earlier view is
        // unregistered here, and the last one is unregistered in onDestroy.
        view = inflater.inflate(R.layout.fragment_community_all, container, false);
        pullToRefreshListView = view.findViewById(R.id.listView);
        ll_refresh = view.findViewById(R.id.ll_refresh);
        footView = View.inflate(getActivity(), R.layout.new_collect_list_foot_view, null);
        dialog = new CustomWaitDialog(getActivity());
        if (communityUpdataReceive != null) {
            getActivity().unregisterReceiver(communityUpdataReceive);
        }
        communityUpdataReceive = new CommunityUpdataReceive();
        getActivity().registerReceiver(communityUpdataReceive,new IntentFilter("com.renvovel.college._COMMUNITY_ACTION"));
        // BOTH allows pull-down (reload page 1) and pull-up (next page); complete() narrows this
        // to PULL_FROM_START on the last page.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        myPullToRefreshAdapter = new MyPullToRefreshAdapter();
        pullToRefreshListView.setAdapter(myPullToRefreshAdapter);

        // Loads the first page right away; listeners are attached afterwards, so this first load
        // does not come from a pull.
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
            // Scrolls back to the first row each time the fragment is shown again.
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
        // An empty token selects the site list request, which carries no access-token. Otherwise
        // the community list request adds the token, and both ask for 10 entries of the current
        // page.
        if (TextUtils.isEmpty(FileUtils.getToken())){
            url = "https://t-api.app.example/client2/v2/site/list?type=0&page=" +
                    page +
                    "&page_size=10";
        }else {
            url = "https://t-api.app.example/client2/v2/community/list?type=0&page=" +
                    page +
                    "&page_size=10&access-token="
                    + FileUtils.getToken();

        }
        // When the pull indicator is already showing, the wait dialog is skipped, so only one
        // progress sign appears.
        if (!pullToRefreshListView.isRefreshing()) {
            dialog.show();
        }
        HttpUtil.httpGet(url, null, new ResHandler<CommunityMainModule>() {
            @Override
            public void success(CommunityMainModule communityMainModule) {
                ll_refresh.setVisibility(View.GONE);
                if (null != communityMainModule) {
                    if (communityMainModule.getCode() == 0) {
                        if (null != communityMainModule.getData()) {
                            if (null != communityMainModule.getData().getList()) {
                                // Page 1 replaces the list, and later pages append. For example,
                                // two pages of 10 give 20 rows.
                                if (page == 1) {
                                    dataList.clear();
                                }
                                dataList.addAll(communityMainModule.getData().getList());
                                myPullToRefreshAdapter.notifyDataSetChanged();
                                totalPage = communityMainModule.getData().getPageCount();
                            }
                        }
                    } else {
                        // A nonzero code leaves the list as it was and only shows the server's
                        // message.
                        ViewUtils.showMiddleToast(communityMainModule.getMsg());
                    }
                }
            }

            @Override
            public void complete() {
                dialog.dismiss();
                pullToRefreshListView.onRefreshComplete();
                // While totalPage is 0 (no response has set it yet) nothing is added. For example,
                // with pageCount 3, loading page 3 adds the footer and disables pull-up.
                if (totalPage > 0 && page >= totalPage) {
                    pullToRefreshListView.getRefreshableView().addFooterView(footView, null, false);
                    pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }

            }

            @Override
            public void failure(NetworkError error) {
                // Puts page back so the next pull-up asks for the same page again. For example, a
                // failed page 3 returns page to 2, and the next pull-up requests 3.
                if (page > 1) {
                    page--;
                }
                // Resets the pull indicator after a 500 ms delay on the list's view.
                pullToRefreshListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pullToRefreshListView.onReset();
                    }
                }, 500);
                // With nothing loaded, the retry panel appears, and a tap reloads the current page
                // through getData.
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
                // Pull-down starts again from page 1. Restoring BOTH and removing the footer lets
                // pull-up work again after the last page had turned it off.
                page = 1;
                getData();
                pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                pullToRefreshListView.getRefreshableView().removeFooterView(footView);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Requests the next page; failure() undoes this increment if the load fails.
                page++;
                getData();
            }
        });
        pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a token the tap only prompts login and opens nothing.
                if (TextUtils.isEmpty(FileUtils.getToken())){
                    callBack.showLoginDialog();
                    return;
                }
                Intent intent = new Intent();
                // Row positions run one ahead of dataList indexes here, so row 1 maps to
                // dataList[0].
                intent.putExtra("comm_id", dataList.get(position-1).getComm_id());

                if (dataList.size() > (position - 1)) {
                    String type = dataList.get(position - 1).getType();
                    // The entry's type picks the activity to open, and any type other than "1",
                    // "2" or "3" opens nothing.
                    switch (type) {
                        case "1":
                            // 给力
                            intent.setClass(getActivity(), CommunityPKActivity.class);
                            startActivity(intent);
                            break;
                        case "2":
                            // 表态
                            intent.setClass(getActivity(), CommunityChoiceActivity.class);
                            startActivity(intent);
                            break;
                        case "3":
                            // 话题
                            intent.setClass(getActivity(), CommunityTopicActivity.class);
                            startActivity(intent);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Reads rows straight from dataList; getItem returns null and getItemId returns 0, so callers
     * index dataList themselves.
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
            // New rows are inflated once and keep their views in a ViewHolder tag; recycled rows
            // reuse them.
            if (null == convertView) {

                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_community_main, null);
                holder = new ViewHolder();
                holder.imageView = convertView.findViewById(R.id.imageView);
                holder.tv_praise_num = convertView.findViewById(R.id.tv_praise_num);
                holder.community_type = convertView.findViewById(R.id.community_type);
                holder.community_type.setVisibility(View.VISIBLE);
                holder.tv_content = convertView.findViewById(R.id.tv_content);
                holder.tv_left_option = convertView.findViewById(R.id.tv_left_option);
                holder.tv_right_option = convertView.findViewById(R.id.tv_right_option);
                holder.ll_option = convertView.findViewById(R.id.ll_option);
                holder.divisioniew = convertView.findViewById(R.id.divisioniew);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Every row shows its divider except the first.
            if (position ==0) {
                holder.divisioniew.setVisibility(View.GONE);
            }else {
                holder.divisioniew.setVisibility(View.VISIBLE);
            }
            String type = communityListInfo.getType();
            switch (type) {
                case "1":
                    // 给力
                    holder.community_type.setText("给力 ");
                    break;
                case "2":
                    // 表态
                    holder.community_type.setText("表态 ");
                    break;
                case "3":
                    // 话题
                    holder.community_type.setText("话题 ");
                    break;
            }
            // Shows the default image until the entry's image loads, or when it cannot be loaded.
            ImageLoaderUtil.getInstance().loadImage(communityListInfo.getImage(), holder.imageView, R.mipmap.item_commuty_default);
            holder.tv_praise_num.setText(communityListInfo.getLove());
            holder.tv_content.setText(communityListInfo.getTitle());
            // Only type "1" rows show the two options. Other rows hide the option bar, so a
            // recycled type "1" row does not keep it.
            if ("1".equals(communityListInfo.getType())) {
                holder.ll_option.setVisibility(View.VISIBLE);
                if (null != communityListInfo.getOption() && communityListInfo.getOption().size()>=2) {
                    holder.tv_left_option.setText(communityListInfo.getOption().get(0));
                    holder.tv_right_option.setText(communityListInfo.getOption().get(1));
                }
            }else {
                holder.ll_option.setVisibility(View.GONE);
            }

            return convertView;
        }


        class ViewHolder {
            ImageView imageView;
            TextView tv_praise_num;
            TextView tv_content;
            TextView community_type;
            TextView tv_left_option;
            TextView tv_right_option;
            LinearLayout ll_option;
            View divisioniew;
        }
    }

    /**
     * Adds num to the love count of the first entry whose comm_id matches, then redraws the list.
     * For example, love "12" with num 1 becomes "13". When no entry matches, nothing changes.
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
            // A broadcast without a "love" extra passes 0, which leaves the count unchanged.
            String comm_id = intent.getStringExtra("comm_id");
            int love = intent.getIntExtra("love", 0);
            changeCommentNum(comm_id, love);
        }
    }
}
