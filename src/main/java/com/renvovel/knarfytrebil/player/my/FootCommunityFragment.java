/*
 * Shows the signed-in user's community history as a paged pull-to-refresh list and opens the
 * matching community screen when a row is tapped. getData requests one page from the history
 * endpoint with type=2, and its handler either replaces (page 1) or appends to the shared datas
 * list before notifying MyCollectAdapter. Pull-down resets page to 1 and re-enables paging, and
 * pull-up requests the current page. A page shorter than 10 items ends paging by switching the
 * list to pull-from-start and adding the "no more" footer. Row clicks reach onClick through a
 * position tag that getView sets on each row.
 */
package com.renvovel.knarfytrebil.player.my;

import android.content.Intent;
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
import com.renvovel.knarfytrebil.player.community.CommunityChoiceActivity;
import com.renvovel.knarfytrebil.player.community.CommunityPKActivity;
import com.renvovel.knarfytrebil.player.community.CommunityTopicActivity;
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

public class FootCommunityFragment extends Fragment implements View.OnClickListener {
    private View view;
    private CustomWaitDialog dialog = null;
    private PullToRefreshListView pullToRefreshListView;
    private HorizontalScrollView horizontalScrollView = null;
    private HorizontalScrollView selectedHorizontalScrollView = null;
    private MyCollectAdapter adapter;
    /**
     * Backing list shared by the adapter and itemClick; the position tags set in getView index
     * straight into it.
     */
    private List<MyFootInfo> datas = new ArrayList<MyFootInfo>();
    /**
     * Next page number to request: reset to 1 by pull-down and raised by one after each response
     * with code 0.
     */
    private int page = 1;
    /**
     * Footer that shows the "no more" text, attached by getData once a short page arrives.
     */
    private View footView;
    /**
     * Placeholder shown in place of the list when a response is null or no rows remain.
     */
    private LinearLayout tv_no_result;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, which runs before onCreateView, so the dialog exists before the
        // first getData call shows it.
        dialog=new CustomWaitDialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_collect_all, container, false);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.listView);
        //添加底部显示
        footView = View.inflate(getActivity(), R.layout.new_collect_list_foot_view, null);
        ((TextView)footView.findViewById(R.id.tv)).setText(getString(R.string.no_more_foot));
        // BOTH allows pull-down to reload and pull-up to load the next page until a short page
        // switches the mode.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        tv_no_result = (LinearLayout) view.findViewById(R.id.tv_no_result);
        ((TextView)tv_no_result.findViewById(R.id.tv_no_result_text)).setText(getString(R.string.no_foot));
        adapter = new MyCollectAdapter();
        pullToRefreshListView.setAdapter(adapter);
        // First load runs with page 1 while no pull is in progress, so getData shows the wait
        // dialog.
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
              // Page 1 makes the success handler clear datas instead of appending; the footer is
              // removed and BOTH restored so pull-up paging works again after a short page.
              page = 1;
              getData();
                pullToRefreshListView.getRefreshableView().removeFooterView(footView);
                pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Requests the current page, which already holds the next number because success
                // raises it.
                getData();
            }
        });
    }
   @Override
   public void onClick(View v) {
       int i = v.getId();
       switch (i) {
           case R.id.showView:
               // The tag holds the adapter position stored by getView; the cast unboxes it back to
               // an int.
               int positon = (int) v.getTag();
               itemClick(positon);
               break;
       }
   }
   private void itemClick(int position){
       Intent intent=new Intent();
       MyFootInfo myFootInfo = datas.get(position);
       intent.putExtra("comm_id", myFootInfo.getId());
       // Lesson type "1" opens CommunityPKActivity, "2" opens CommunityChoiceActivity, and any
       // other value opens CommunityTopicActivity, each with the same comm_id extra.
       if(myFootInfo.getLesson_type().equals("1")){
           intent.setClass(getActivity(), CommunityPKActivity.class);
           startActivity(intent);
       }else if(myFootInfo.getLesson_type().equals("2")){
           intent.setClass(getActivity(), CommunityChoiceActivity.class);
           startActivity(intent);
       }else{
           intent.setClass(getActivity(), CommunityTopicActivity.class);
           startActivity(intent);
       }
   }
    private void getData() {
        // During a pull gesture the list's own indicator shows progress, so the dialog appears
        // only for loads not started by a pull.
        if(!pullToRefreshListView.isRefreshing()){
            dialog.show();
        }
        String url="https://api.example/v2/usercenter/history?type=2&page="+page+"&access-token="+FileUtils.getShareString("token");
        HttpUtil.httpGet(url, null, new ResHandler<FootModule>() {
            @Override
            public void success(FootModule data) {
                if (data == null) {
                    tv_no_result.setVisibility(View.VISIBLE);
                    pullToRefreshListView.setVisibility(View.GONE);
                } else {
                    // A non-zero code shows the server message and leaves datas and page
                    // unchanged, so the next pull asks for the same page.
                    if (data.getCode() != 0) {
                        ViewUtils.showMiddleToast(data.getMsg());
                    } else {
                        if (data.getCode() == 0) {
                            // Fewer than 10 items marks the last page; for example 7 items end the
                            // refresh, limit the list to pull-down, and add the footer, while
                            // exactly 10 keeps BOTH.
                            if (data.getData().getList().size() < 10) {
                                pullToRefreshListView.onRefreshComplete();
                                pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                pullToRefreshListView.getRefreshableView().addFooterView(footView);
                            }
                            if (page == 1) {
                                datas.clear();
                            }
                            // Appends after the optional clear, so page 1 replaces the rows and
                            // later pages extend them.
                            datas.addAll(data.getData().getList());
                            adapter.notifyDataSetChanged();
                            page++;
                            // Checked after merging, so an empty first page shows the placeholder,
                            // while an empty later page leaves the earlier rows in view.
                            if (datas.size() <= 0) {
                                tv_no_result.setVisibility(View.VISIBLE);
                                pullToRefreshListView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
            @Override
            public void complete() {
                // Ends the pull indicator and hides the dialog, whichever loading state the
                // request began in.
                pullToRefreshListView.onRefreshComplete();
                dialog.dismiss();
            }

            @Override
            public void error(String message, HttpResponse response) {
                super.error(message, response);
                dialog.dismiss();
            }

            @Override
            public void failure(NetworkError error) {
                // The list's onReset runs 500 ms later from a posted Runnable rather than inline
                // in this callback.
                pullToRefreshListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pullToRefreshListView.onReset(); // 重置样式
                    }
                }, 500);
                super.failure(error);
                dialog.dismiss();
            }
        });
    }

    /**
     * Reads datas directly; getItem and getItemId return fixed values because clicks go through
     * the position tag rather than item ids.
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
            MyFootInfo newCollectInfo = datas.get(position);
            ViewHolder holder;
            // Inflates the row and looks up its child views once, caching them in a ViewHolder
            // stored as the row's tag for reuse on recycled rows.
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
            // Resets any scroll offset a recycled row may still carry from its previous use.
            convertView.scrollTo(0, 0);
            // Set on every bind because a recycled row may now stand for a different position.
            holder.showView.setTag(position);
            holder.showView.setOnClickListener(FootCommunityFragment.this);
            holder.nicknameText.setText(newCollectInfo.getTitle());
            holder.contentText.setText(newCollectInfo.getFrom());
            holder.date.setText(newCollectInfo.getTime());
            List<String> commentList = newCollectInfo.getComment_list();
            if (commentList != null && commentList.size()>0) {
                holder.commentView.setVisibility(View.VISIBLE);
                holder.foot_item_comment_number.setText(commentList.size() + "");
                StringBuilder builder = new StringBuilder();
                for (String comment : commentList) {
                    builder.append(comment + "\n");
                }
                // Each comment gets a trailing newline and the last one is cut off; for example
                // ["a","b"] builds "a\nb\n" and shows "a\nb". The non-empty check above ensures
                // there is a character to cut.
                holder.commentContent.setText(builder.toString().substring(0, builder.toString().length() - 1));
            } else {
                // A null or empty comment list hides the whole comment block, count included.
                holder.commentView.setVisibility(View.GONE);
            }
            return convertView;
        }

        class ViewHolder {
            TextView contentText;
            TextView nicknameText;
            TextView date;
            LinearLayout commentView;
            TextView commentContent;
            TextView foot_item_comment_number;
            LinearLayout showView;
        }
    }
}
