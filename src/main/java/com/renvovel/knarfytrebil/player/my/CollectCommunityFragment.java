/*
 * Shows the user's saved collection entries in a pull-to-refresh list. It pages through them from
 * a server endpoint, and each row can be opened or swiped sideways to reveal a delete button.
 * getData fetches one page at the current offset and appends it to datas, which the inner adapter
 * renders. Pull-down resets the offset to zero, while pull-up continues from it. Entries leave
 * datas through the row's delete button (server call, then removal by position), through
 * itemDeletetById, or through a broadcast handled by DeleteItemReceiver. Two HorizontalScrollView
 * fields shared by all rows track the last touched row and the row left open.
 */
package com.renvovel.knarfytrebil.player.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.college.CourseDetailActivity;
import com.renvovel.knarfytrebil.player.college.CourseDetailH5Activity;
import com.renvovel.knarfytrebil.player.community.CommunityChoiceActivity;
import com.renvovel.knarfytrebil.player.community.CommunityPKActivity;
import com.renvovel.knarfytrebil.player.community.CommunityTopicActivity;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.PostModule;
import com.renvovel.knarfytrebil.player.module.my.CollectModule;
import com.renvovel.knarfytrebil.player.module.my.NewCollectInfo;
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

public class CollectCommunityFragment extends Fragment implements View.OnClickListener {
    /**
     * Blocking wait dialog, shown for the first load, button-triggered deletes and non-gesture
     * loads, and dismissed by the request callbacks.
     */
    private CustomWaitDialog dialog = null;

    /**
     * Row most recently touched on showView; the row's ACTION_UP handler snaps this row open or
     * closed.
     */
    private HorizontalScrollView horizontalScrollView = null;
    /**
     * Row currently swiped open to show its delete button, or null when every row is closed.
     */
    private HorizontalScrollView selectedHorizontalScrollView = null;
    private PullToRefreshListView pullToRefreshListView;
    private View view;
    private MyCollectAdapter adapter;
    private LinearLayout tv_no_result;
    /**
     * Backing list for the adapter; pages are appended here, and all three removal paths edit it
     * in place.
     */
    private List<NewCollectInfo> datas = new ArrayList<>();
    /**
     * Number of entries already received, sent as the offset query parameter so the next page
     * continues after them.
     */
    private int offset = 0;
    /**
     * End-of-list footer, inflated once and attached only after a short page arrives.
     */
    private View footView;

    private DeleteItemReceiver receiver = new DeleteItemReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it already exists when onCreateView calls getData, which may show it.
        dialog = new CustomWaitDialog(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_collect_all, container, false);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.listView);
        // Registration here is paired with unregisterReceiver in onDestroy.
        getActivity().registerReceiver(receiver, new IntentFilter("com.gracepay.action"));
        footView = View.inflate(getActivity(),R.layout.new_collect_list_foot_view,null);
        TextView tv = (TextView) footView.findViewById(R.id.tv);
        tv.setText("没有更多的收藏了");
        // BOTH allows pull-down to reload from the start and pull-up to fetch the next page.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        tv_no_result = (LinearLayout) view.findViewById(R.id.tv_no_result);
        adapter = new MyCollectAdapter();
        pullToRefreshListView.setAdapter(adapter);
        // Initial load runs with offset 0, so success clears datas first.
        getData();
        setListener();

        return view;
    }

    @Override
    public void onDestroy() {
        // Releases the receiver registered in onCreateView.
        getActivity().unregisterReceiver(receiver);
        super.onDestroy();
    }

    public void setListener(){
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resetting to zero makes the success handler clear datas before appending, so the
                // list restarts from the first page.
                offset = 0;
                getData();
                // Undo the end-of-list state a short page may have set, so paging works again
                // after the reload.
                pullToRefreshListView.getRefreshableView().removeFooterView(footView);
                pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Offset is left as is, so the request continues after the rows already shown.
                getData();

            }
        });
    }
    private void getData() {
        // A pull gesture already shows the list's own indicator, so the dialog appears only for
        // loads not started by a pull.
        if(!pullToRefreshListView.isRefreshing()){
            dialog.show();
        }

        // The current offset and the stored token are appended as query parameters.
        String url = "https://api.example/v2/usercenter/collection?type=2&offset=" + offset + "&access-token="
                + FileUtils.getShareString("token");
        HttpUtil.httpGet(url, null, new ResHandler<CollectModule>() {
            @Override
            public void success(CollectModule data) {
                if (data == null)
                    return;
                // A nonzero code is treated as a server-side refusal and its message is shown as a
                // toast.
                if (data.getCode() != 0) {
                    ViewUtils.showMiddleToast(data.getMsg());
                } else {
                    if (data.getData() != null && data.getData().getList() != null){
                        // A page of fewer than 10 rows counts as the last one. For example, with
                        // offset 10, a page of 4 rows adds the footer, switches to pull-down only
                        // and moves offset to 14.
                        if( data.getData().getList().size()<10){
                            pullToRefreshListView.onRefreshComplete();
                            pullToRefreshListView.getRefreshableView().addFooterView(footView, null, false);
                            pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                        // Zero offset means a fresh load, so stale rows are dropped before the new
                        // page is appended.
                        if (offset == 0)
                            datas.clear();
                        datas.addAll(data.getData().getList());
                        adapter.notifyDataSetChanged();
                        // Offset advances by the rows actually received, not by a fixed page size.
                        offset = offset+data.getData().getList().size();

                        // With nothing to show, the list is hidden and the no-result layout is
                        // displayed instead.
                        if (datas.size() > 0) {
                        } else {
                            tv_no_result.setVisibility(View.VISIBLE);
                            pullToRefreshListView.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void complete() {
                // Clears both loading indicators once the request finishes.
                dialog.dismiss();
                pullToRefreshListView.onRefreshComplete();
            }

            @Override
            public void error(String message, HttpResponse res) {
                super.error(message, res);
                dialog.dismiss();
            }

            @Override
            public void failure(NetworkError error) {
                // The pull header is reset after a 500 ms delay on network failure.
                pullToRefreshListView.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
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
        // Both views carry the row position as their tag, set on every bind in getView.
        switch (v.getId()) {
            case R.id.showView:
                itemClick((Integer) v.getTag());
                break;
            case R.id.deleteView:
                itemDeletetByPosition((Integer) v.getTag());
                break;
        }
    }


    /**
     * Removes the first entry whose collect_id matches and stops. If the list becomes empty, it
     * switches to the no-result layout.
     */
    public void itemDeletetById(String collect_id){
        for (int i = 0; i < datas.size(); i++) {
            if(datas.get(i).getCollect_id().equals(collect_id)){
                datas.remove(i);
                adapter.notifyDataSetChanged();
                if (datas.size() > 0) {
                } else {
                    tv_no_result.setVisibility(View.VISIBLE);
                    pullToRefreshListView.setVisibility(View.GONE);
                }
                break;
            }
        }

    }

    /**
     * Asks the server to delete the entry at the given row. On success, it removes that position
     * locally and tells the host activity.
     */
    private void itemDeletetByPosition(final int position) {
        dialog.show();
        // The id is read before the request is sent, so it is available to pass to the host
        // activity in the callback.
        final String collect_id = datas.get(position).getCollect_id();
        String url = "https://api.example/v2/usercenter/delete-collect?collect_id=" + collect_id + "&access-token="
                + FileUtils.getShareString("token");
        HttpUtil.httpGet(url, null, new ResHandler<PostModule>() {
            @Override
            public void success(PostModule data) {
                dialog.dismiss();
                // A null response or a data value of "0" is reported as a failed deletion, and
                // nothing is removed.
                if (data == null || "0".equals(data.getData())) {
                    ViewUtils.showMiddleToast("删除失败");
                } else {
                    ViewUtils.showMiddleToast("删除成功");
                    ((NewMyCollectActivity) getActivity()).deleteCollect(0, collect_id);
                    // Removes by the position captured when the button was tapped.
                    datas.remove(position);
                    adapter.notifyDataSetChanged();
                    if (datas.size() > 0) {
                    } else {
                        tv_no_result.setVisibility(View.VISIBLE);
                        pullToRefreshListView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void error(String message, HttpResponse res) {
                super.error(message, res);
                dialog.dismiss();
            }

            @Override
            public void failure(NetworkError error) {
                super.failure(error);
                dialog.dismiss();
            }
        });

    }

    /**
     * Opens the community post or lesson for the clicked row.
     *
     * @param position
     */
    private void itemClick(int position) {
        Log.d("qh", position + "");
        Intent intent = new Intent();
        // Entry is fetched before the channel check, so the position must be within datas.
        NewCollectInfo newCollectInfo = datas.get(position);
        // Channel "2" opens a community screen chosen by type ("1", "2" or "3"), and any other
        // type starts nothing. Every other channel opens a lesson.
        if ("2".equals(newCollectInfo.getChannel())) {
            if (datas.size() > position) {
                intent.putExtra("comm_id", newCollectInfo.getId());
                switch (newCollectInfo.getType()) {
                    case "1":
                        intent.setClass(getActivity(), CommunityPKActivity.class);
                        startActivity(intent);
                        break;
                    case "2":
                        intent.setClass(getActivity(), CommunityChoiceActivity.class);
                        startActivity(intent);
                        break;
                    case "3":
                        intent.setClass(getActivity(), CommunityTopicActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        } else {
            // Lesson type "1" goes to the H5 detail screen, and any other value goes to the native
            // detail screen. Both receive the id and the from value.
            if ("1".equals(newCollectInfo.getLesson_type())) {
                intent.setClass(getActivity(), CourseDetailH5Activity.class);
                intent.putExtra("lesson_id", newCollectInfo.getId());
                intent.putExtra("from", newCollectInfo.getFrom());
                startActivity(intent);
            } else {
                intent.setClass(getActivity(), CourseDetailActivity.class);
                intent.putExtra("lesson_id", newCollectInfo.getId());
                intent.putExtra("from", newCollectInfo.getFrom());
                startActivity(intent);
            }
        }
    }

    /**
     * Removes every entry matching collectId and refreshes the list, but unlike the other removal
     * paths it leaves the no-result layout untouched. Calling equals on the argument avoids a null
     * id from the list.
     */
    private void deleteItem(String collectId) {
        for (int i = 0; i < datas.size(); i++) {
            if (collectId.equals(datas.get(i).getCollect_id())) {
                datas.remove(i);
                adapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Handles broadcasts registered under the action in onCreateView. Intents with a missing or
     * empty collect_id are ignored.
     */
    public class DeleteItemReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String collectId = intent.getStringExtra("collect_id");
            if (!TextUtils.isEmpty(collectId)) {
                deleteItem(collectId);
            }
        }
    }


    /**
     * Renders datas directly; getItem and getItemId return placeholders, so callers must read
     * entries from datas by position.
     */
    class MyCollectAdapter extends BaseAdapter {

        class ViewHolder {
            TextView nicknameText;
            TextView contentText;
            TextView date;
            Button deleteView;
            LinearLayout showView;
        }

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
        public View getView(final int position, View convertView, ViewGroup parent) {
            final NewCollectInfo newCollectInfo = datas.get(position);
            final ViewHolder holder;
            // Holder pattern: lookups and layout setup run only when a new row is inflated, and
            // recycled rows reuse the holder stored in their tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(getActivity(), R.layout.item_collect_swipe_listview, null);
                View showView = convertView.findViewById(R.id.showView);
                // Sizing the content to the full screen width pushes the delete button past the
                // right edge, so it appears only when the row scrolls horizontally.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(((PlayApplication) (getActivity().getApplication())).getScreenWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
                showView.setLayoutParams(params);

                holder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
                holder.nicknameText = (TextView) convertView.findViewById(R.id.tv_nickname);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.showView = (LinearLayout) showView;
                holder.deleteView = (Button) convertView.findViewById(R.id.deleteView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A recycled row may have been left open, so it is scrolled back to the closed
            // position before reuse.
            convertView.scrollTo(0, 0);
            // Position tags are refreshed on every bind because recycled views move to new
            // positions.
            holder.deleteView.setTag(position);
            holder.deleteView.setOnClickListener(CollectCommunityFragment.this);
            holder.showView.setTag(position);
            holder.showView.setOnClickListener(CollectCommunityFragment.this);
            holder.showView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The row's HorizontalScrollView sits three levels above showView
                            horizontalScrollView = (HorizontalScrollView) v.getParent().getParent().getParent();
                            // When another row is open, a tap here closes that row instead of
                            // opening this item; returning true consumes the press.
                            if (selectedHorizontalScrollView != null && selectedHorizontalScrollView != horizontalScrollView) {

                                selectedHorizontalScrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        selectedHorizontalScrollView.smoothScrollTo(0, 0);
                                        // Cleared inside the posted task, after the scroll is
                                        // started, so the field stays set until the close runs.
                                        selectedHorizontalScrollView = null;

                                    }
                                });
                                return true;
                            }
                            break;

                    }
                    return false;
                }
            });
            // On finger release, the row snaps either fully closed or fully open, depending on how
            // far it was dragged.
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:

                            int scrollX = v.getScrollX();
                            // Half the delete button's width is the threshold. For example, with a
                            // 200 px button, a release at scrollX 80 closes the row and one at 120
                            // opens it.
                            if (scrollX < holder.deleteView.getWidth() / 2) {

                                selectedHorizontalScrollView = null;
                                // The scroll is posted so it runs after the current touch event
                                // has been handled.
                                horizontalScrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        horizontalScrollView.smoothScrollTo(0, 0);
                                    }
                                });
                            } else {

                                selectedHorizontalScrollView = horizontalScrollView;

                                horizontalScrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        horizontalScrollView.smoothScrollTo(holder.deleteView.getWidth(), 0);
                                    }
                                });
                            }
                            break;

                    }
                    // Returning false lets the scroll view keep processing the gesture itself.
                    return false;

                }
            });
            // Title fills the nickname view and the from value fills the content view.
            holder.nicknameText.setText(newCollectInfo.getTitle());
            holder.contentText.setText(newCollectInfo.getFrom());
            holder.date.setText(newCollectInfo.getAdd_time());
            return convertView;
        }

    }
}
