/*
 * Shows the signed-in user's course history as a paged pull-to-refresh list and opens a course
 * detail screen when a row is tapped. getData fetches one page with type=2 replaced by type=1, and
 * its handler clears datas on page 1, appends the new rows, refreshes MyCollectAdapter and
 * advances page. Pull-down reloads from page 1 and restores two-way pulling, and pull-up asks for
 * the next page. A short page of under 10 items stops paging and adds the "no more" footer. Taps
 * reach itemClick through the position stored in each row's tag.
 */
package com.renvovel.knarfytrebil.player.my;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.college.CourseDetailActivity;
import com.renvovel.knarfytrebil.player.college.CourseDetailH5Activity;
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

public class FootCourseFragment extends Fragment implements View.OnClickListener {
    private View view;
    private CustomWaitDialog dialog = null;
    private PullToRefreshListView pullToRefreshListView;
    private MyCollectAdapter adapter;
    /**
     * Rows currently shown; getView and itemClick both index it by the list position.
     */
    private List<MyFootInfo> datas = new ArrayList<MyFootInfo>();
    /**
     * Page to request next: set back to 1 on pull-down and advanced only after a code-0 response.
     */
    private int page = 1;
    private View footView;
    private LinearLayout tv_no_result;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before onCreateView runs, since the first getData call there shows it.
        dialog = new CustomWaitDialog(getActivity());
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_collect_all, container, false);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.listView);
        footView = View.inflate(getActivity(), R.layout.new_collect_list_foot_view, null);
        ((TextView)footView.findViewById(R.id.tv)).setText(getString(R.string.no_more_foot));
        // Starts in BOTH so pull-up paging is allowed; a short page later narrows this to
        // pull-from-start.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        tv_no_result = (LinearLayout) view.findViewById(R.id.tv_no_result);
        ((TextView)tv_no_result.findViewById(R.id.tv_no_result_text)).setText(getString(R.string.no_foot));
        adapter = new MyCollectAdapter();
        pullToRefreshListView.setAdapter(adapter);
        // The initial request happens outside a pull, so the wait dialog is shown for it.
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
             // Page 1 makes the next success replace datas, and restoring BOTH with the footer
             // removed undoes what a previous short page set.
             page = 1;
             getData();
             pullToRefreshListView.getRefreshableView().removeFooterView(footView);
             pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Uses page as already advanced by the last successful load.
                getData();
            }
        });
    }
    @Override
    public void onClick(View v) {
        int i = v.getId();
        switch (i) {
            case R.id.showView:
                // Reads back the Integer position that getView put on the clicked row.
                int positon = (int) v.getTag();
                itemClick(positon);
                break;
        }
    }
    private void itemClick(int position){
        Intent intent=new Intent();
        MyFootInfo myFootInfo = datas.get(position);
        // The course detail screens receive the item id as "lesson_id" and the row's from value as
        // "from".
        intent.putExtra("lesson_id",myFootInfo.getId());
        intent.putExtra("from",myFootInfo.getFrom());
        // Lesson type "1" goes to CourseDetailH5Activity; every other value goes to
        // CourseDetailActivity.
        if(myFootInfo.getLesson_type().equals("1")){
            intent.setClass(getActivity(), CourseDetailH5Activity.class);
            startActivity(intent);
        }else{
            intent.setClass(getActivity(), CourseDetailActivity.class);
            startActivity(intent);
        }
    }
    private void getData(){
        // While a pull is active its indicator already shows progress, so the dialog is skipped.
        if(!pullToRefreshListView.isRefreshing()){
            dialog.show();
        }
        String lessonUrl="https://api.example/v2/usercenter/history?type=1&page="+page+"&access-token="+FileUtils.getShareString("token");
        HttpUtil.httpGet(lessonUrl, null, new ResHandler<FootModule>() {
            @Override
            public void success(FootModule data) {
                if (data == null) {
                    tv_no_result.setVisibility(View.VISIBLE);
                    pullToRefreshListView.setVisibility(View.GONE);
                } else {
                    // A non-zero code only shows the message; rows and page stay as they were, so
                    // a retry requests the same page.
                    if (data.getCode() != 0) {
                        ViewUtils.showMiddleToast(data.getMsg());
                    } else {
                        if (data.getCode() == 0) {
                            // Under 10 items is treated as the end of the data; with 4 items the
                            // refresh ends, the footer is added and only pull-down remains, while
                            // 10 items keep paging open.
                            if (data.getData().getList().size() < 10) {
                                pullToRefreshListView.onRefreshComplete();
                                pullToRefreshListView.getRefreshableView().addFooterView(footView);
                                pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            }
                            // Page 1 means a fresh load, so old rows are dropped before the new
                            // ones are added.
                            if (page == 1) {
                                datas.clear();
                            }
                            datas.addAll(data.getData().getList());
                            adapter.notifyDataSetChanged();
                            page++;
                            // With no rows after the merge, the placeholder replaces the list.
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
                dialog.dismiss();
                // Hides the dialog and ends the pull indicator for both dialog-started and
                // pull-started loads.
                pullToRefreshListView.onRefreshComplete();
            }
            @Override
            public void error(String message, HttpResponse response) {
                super.error(message, response);
                dialog.dismiss();
            }
            @Override
            public void failure(NetworkError error) {
                // onReset runs after a 500 ms delay through a posted Runnable.
                pullToRefreshListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pullToRefreshListView.onReset(); // 重置样式
                    }
                }, 500);
                dialog.dismiss();
                super.failure(error);
            }
        });
    }

    /**
     * Row data comes from datas; getItem and getItemId return fixed values since clicks use the
     * row tag.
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
            // Child lookups happen only when a row is first inflated; recycled rows get them from
            // the ViewHolder stored in their tag.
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
            // Puts a reused row back at scroll offset 0 before it is bound to new data.
            convertView.scrollTo(0, 0);
            // Rebound each time because a recycled row can now show another position.
            holder.showView.setTag(position);
            holder.showView.setOnClickListener(FootCourseFragment.this);
            holder.nicknameText.setText(newCollectInfo.getTitle());
            holder.contentText.setText(newCollectInfo.getFrom());
            List<String> commentList = newCollectInfo.getComment_list();
            if (commentList != null && commentList.size()>0) {
                holder.commentView.setVisibility(View.VISIBLE);
                holder.foot_item_comment_number.setText(commentList.size() + "");
                StringBuilder builder = new StringBuilder();
                for (String comment : commentList) {
                    builder.append(comment + "\n");
                }
                // Joins the comments with newlines and trims the final one, so ["x"] builds "x\n"
                // and shows "x".
                holder.commentContent.setText(builder.toString().substring(0, builder.toString().length() - 1));
            } else {
                // Null or empty lists hide the comment block.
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
