/*
 * Shows the user's collected items in a pull-to-refresh list that is loaded page by page over
 * HTTP, and lets each row be swiped sideways to reveal a delete button. getData appends each page
 * to the shared datas list and advances offset by the number of items received. A pull-down resets
 * offset to zero, so the next response replaces the list. Rows can be removed by the delete button
 * after a server call, by itemDeletetById, or by the broadcast receiver keyed on collect id.
 * Tapping a row opens a community or course screen chosen from the item's channel and type fields.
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

public class CollectAllFragment extends Fragment implements View.OnClickListener{

    private View view;
    /**
     * Created in onCreate because it needs the activity, so every later request can show it.
     */
    private CustomWaitDialog dialog = null;
    private MyCollectAdapter adapter;
    private PullToRefreshListView pullToRefreshListView;
    private LinearLayout tv_no_result;
    private View footView;//没有更多数据时显示的底部视图
    /**
     * Scroll view of the row most recently touched; set on ACTION_DOWN of a row's showView and
     * read by the same row's ACTION_UP handler to snap it open or closed.
     */
    private HorizontalScrollView horizontalScrollView = null;
    /**
     * Row currently snapped open to show its delete button, or null; touching a different row
     * closes it first.
     */
    private HorizontalScrollView selectedHorizontalScrollView = null;
    /**
     * Loaded items in display order; the adapter reads it directly, and positions stored in view
     * tags index into it.
     */
    private List<NewCollectInfo> datas = new ArrayList<>();
    /**
     * Count of items loaded so far, sent as the paging offset; after two pages of 10 it is 20, so
     * the next request asks for offset=20.
     */
    private int offset = 0;
    /**
     * Removes rows by collect id when the matching broadcast arrives; registered in onCreateView.
     */
    private DeleteItemReceiver receiver = new DeleteItemReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = new CustomWaitDialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_collect_all, container, false);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.listView);
        // Inflated once and reused; it is added when the last page arrives and removed again on
        // pull-down.
        footView = View.inflate(getActivity(),R.layout.new_collect_list_foot_view,null);
        ((TextView)footView.findViewById(R.id.tv)).setText("没有更多的收藏了");
        getActivity().registerReceiver(receiver, new IntentFilter("com.gracepay.action"));
        // BOTH allows pull-down refresh and pull-up load-more; getData switches to PULL_FROM_START
        // once a short page shows the end was reached.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        tv_no_result = (LinearLayout) view.findViewById(R.id.tv_no_result);
        // The adapter is attached before the first getData, so notifyDataSetChanged in the
        // callback reaches the list.
        adapter = new MyCollectAdapter();
        pullToRefreshListView.setAdapter(adapter);
        getData();
        setListener();
        return view;
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * 下拉刷新，上拉加载更多
     */
    public void setListener(){
        // OnRefreshListener2 reports pull-down and pull-up separately, which lets them treat
        // offset differently.
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // With offset at zero, the success callback clears datas before adding the new
                // first page.
                offset = 0;
                getData();
                //回复到原来
                pullToRefreshListView.getRefreshableView().removeFooterView(footView);
                pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // Offset is left as is, so this request continues after the items already shown.
                getData();
            }


        });
    }


    private void getData(){
        // During a pull gesture the list shows its own indicator, so the modal dialog appears only
        // for other loads such as the first one.
        if (!pullToRefreshListView.isRefreshing()){
            dialog.show();
        }

        // The type is fixed at 0, offset selects the page and the token comes from shared storage.
        String url = "https://api.example/" + "v2/usercenter/collection?type=" + 0 + "&offset=" + offset + "&access-token=" + FileUtils.getShareString("token");
        HttpUtil.httpGet(url, null, new ResHandler<CollectModule>() {
            @Override
            public void success(CollectModule data) {
                if (data != null){
                    // A non-zero code is treated as a server-side error: its message is shown and
                    // the list is left unchanged.
                    if (data.getCode() != 0){
                        ViewUtils.showMiddleToast(data.getMsg());
                    }else {
                        if(data.getData() != null && data.getData().getList() != null) {
                            // Fewer than 10 items marks the last page, so the non-selectable
                            // footer is added and pull-up is disabled. For example, a page of 4
                            // after 20 items leaves offset at 24 with no further pull-up.
                            if (data.getData().getList().size() < 10){
                                pullToRefreshListView.onRefreshComplete();
                                pullToRefreshListView.getRefreshableView().addFooterView(footView, null, false);
                                pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            }
                            // Offset zero means a first load or a pull-down, so the old rows are
                            // replaced instead of extended.
                            if (offset == 0){
                                datas.clear();
                            }
                            datas.addAll(data.getData().getList());
                            adapter.notifyDataSetChanged();
                            // Offset grows by the actual count received, not by a fixed page size.
                            offset += data.getData().getList().size();
                            // Checked after merging, so an empty later page does not hide rows
                            // that were already loaded.
                            if (datas.size() <= 0) {
                                tv_no_result.setVisibility(View.VISIBLE);
                                pullToRefreshListView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }

            @Override
            public void error(String message, HttpResponse response) {
                super.error(message, response);
                dialog.dismiss();
            }

            @Override
            public void complete() {
                // Ends the pull indicator and closes the dialog when the request finishes.
                pullToRefreshListView.onRefreshComplete();
                dialog.dismiss();
            }

            @Override
            public void failure(NetworkError error) {
                // On a network failure the list's pull state is reset through onReset after 500
                // ms, not through onRefreshComplete.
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
        // Both views carry their list position in the tag set by getView, so each case indexes
        // datas with it.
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
     * Removes only the first row whose collect id matches, then shows the no-result layout if
     * nothing remains; it is public, so code outside the fragment can call it.
     */
    public void itemDeletetById(String collect_id){
        for (int i = 0;i<datas.size();i++){
            if (datas.get(i).getCollect_id().equals(collect_id)){
                datas.remove(i);
                adapter.notifyDataSetChanged();
                if (datas.size() <= 0) {
                   tv_no_result.setVisibility(View.VISIBLE);
                   pullToRefreshListView.setVisibility(View.GONE);
                }
                break;
            }
        }
    }


    private void itemDeletetByPosition(final int position) {
        dialog.show();
        // The id is read before the request, so the URL and the host notification use the same id.
        final String collect_id = datas.get(position).getCollect_id();
        String url = "https://api.example/" + "v2/usercenter/delete-collect?collect_id=" + collect_id + "&access-token=" + FileUtils.getShareString("token");
        HttpUtil.httpGet(url, null, new ResHandler<PostModule>() {
            @Override
            public void success(PostModule data) {
                dialog.dismiss();
                // Any data value other than the string "0", including null, counts as success;
                // only a null response or "0" shows the failure toast.
                if (data != null && !"0".equals(data.getData())) {
                    ViewUtils.showMiddleToast("删除成功");
                    // Channel "1" is reported to the host as 1 and any other channel as 2; the
                    // cast requires the host activity to be NewMyCollectActivity.
                    if("1".equals(datas.get(position).getChannel())){
                        ((NewMyCollectActivity)getActivity()).deleteCollect(1,collect_id);
                    }else{
                        ((NewMyCollectActivity)getActivity()).deleteCollect(2,collect_id);
                    }
                    // The row is removed by its original position once the host has been told.
                    datas.remove(position);
                    adapter.notifyDataSetChanged();
                    if (datas.size() <= 0) {
                        tv_no_result.setVisibility(View.VISIBLE);
                        pullToRefreshListView.setVisibility(View.GONE);
                    }
                } else {
                    ViewUtils.showMiddleToast("删除失败");
                }
            }

            @Override
            public void error(String message, HttpResponse response) {
                super.error(message, response);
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
     * Reads datas directly; getItem and getItemId carry no data, so row clicks reach the fragment
     * through tag positions and onClick.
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            NewCollectInfo newCollectInfo = datas.get(position);
            final ViewHolder holder;
            // Rows are recycled, so inflating and child lookups happen only for new views and the
            // holder is reused afterwards.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(getActivity(), R.layout.item_collect_swipe_listview, null);
                View showView = convertView.findViewById(R.id.showView);
                // showView is given the full screen width, so the content alone fills the visible
                // row and anything after it in the row must be scrolled into view.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(((PlayApplication)getActivity().getApplication()).getScreenWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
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
            // A recycled row may keep a previous scroll offset, so it is reset to the start before
            // it is bound again.
            convertView.scrollTo(0, 0);

            // Tags are set on every bind because a recycled view can move to a new position.
            holder.deleteView.setTag(position);
            holder.deleteView.setOnClickListener(CollectAllFragment.this);
            holder.showView.setTag(position);
            holder.showView.setOnClickListener(CollectAllFragment.this);
            // Listeners are created anew on each bind so that they capture this row's holder.
            holder.showView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Climbs three parents from showView to reach the row's
                            // HorizontalScrollView, so this depends on the nesting in
                            // item_collect_swipe_listview.
                            horizontalScrollView = (HorizontalScrollView) v.getParent().getParent().getParent();
                            // If another row is open it is closed, and returning true keeps this
                            // touch from reaching showView's own click handling, so the tap only
                            // closes the other row.
                            if (selectedHorizontalScrollView != null && selectedHorizontalScrollView != horizontalScrollView) {
                                selectedHorizontalScrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        selectedHorizontalScrollView.smoothScrollTo(0, 0);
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
            // On release the row snaps fully open or fully closed, depending on how far it was
            // dragged.
            convertView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            // The threshold is half the delete button's width. With a 200px
                            // button, a release at scrollX 80 snaps closed, while a release at 130
                            // snaps open to 200 and records the row as selected.
                            if (v.getScrollX() < holder.deleteView.getWidth() / 2) {
                                selectedHorizontalScrollView = null;
                                // Uses the scroll view recorded by the last ACTION_DOWN on a
                                // showView; posting runs the scroll after the current touch event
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
                    // Returning false lets the scroll view still handle the drag itself.
                    return false;
                }

            });

            // The title goes to the nickname view and the from field to the content view.
            holder.nicknameText.setText(newCollectInfo.getTitle());
            holder.contentText.setText(newCollectInfo.getFrom());
            holder.date.setText(newCollectInfo.getAdd_time());
            return convertView;
        }

        /**
         * Caches the row's child views so that findViewById runs only when a row is inflated.
         */
        class ViewHolder {
            TextView nicknameText;
            TextView contentText;
            TextView date;
            LinearLayout showView;
            Button deleteView;
        }
    }

    /**
     * Channel "2" opens a community screen chosen by type "1", "2" or "3" and passes the id as
     * comm_id; other types start nothing. Any other channel opens course detail, using the H5
     * screen when lesson_type is "1".
     */
    private void itemClick(int position) {
        Log.d("qh",""+position);
        Intent intent = new Intent();
        NewCollectInfo newCollectInfo = datas.get(position);
        if("2".equals(newCollectInfo.getChannel())){
            if (datas.size() > position) {
                intent.putExtra("comm_id", newCollectInfo.getId());
                switch (newCollectInfo.getType()) {
                    case "1":
                        intent.setClass(getActivity(), CommunityPKActivity.class);
                        startActivity(intent);
                        break;
                    case "2":
                        intent.setClass(getActivity(),CommunityChoiceActivity.class);
                        startActivity(intent);
                        break;
                    case "3":
                        intent.setClass(getActivity(),CommunityTopicActivity.class);
                        startActivity(intent);
                        break;
                }

            }
        }else{
            if ("1".equals(newCollectInfo.getLesson_type())){
                intent.setClass(getActivity(), CourseDetailH5Activity.class);
                intent.putExtra("lesson_id", newCollectInfo.getId());
                intent.putExtra("from", newCollectInfo.getFrom());
                startActivity(intent);
            }else {
                intent.setClass(getActivity(), CourseDetailActivity.class);
                intent.putExtra("lesson_id", newCollectInfo.getId());
                intent.putExtra("from", newCollectInfo.getFrom());
                startActivity(intent);
            }
        }
    }

    /**
     * Ignores broadcasts whose collect_id extra is missing or empty.
     */
    public class DeleteItemReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
           String collectId = intent.getStringExtra("collect_id");
           if(!TextUtils.isEmpty(collectId)){
               deleteItem(collectId);
           }
        }
    }

    /**
     * Unlike itemDeletetById, it goes on scanning after a match and does not switch to the
     * no-result layout.
     */
    private void deleteItem(String collectId){
        for(int i=0;i<datas.size();i++){
            if(collectId.equals(datas.get(i).getCollect_id())){
                datas.remove(i);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Passes the result straight to the base class; no request code is handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
