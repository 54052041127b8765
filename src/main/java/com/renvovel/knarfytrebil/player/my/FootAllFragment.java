/*
 * Shows the user's browsing history as a paged pull-to-refresh list fetched by GET. The page,
 * datas and footView fields tie the loading callbacks to the pull gestures. Pulling down resets to
 * page 1, while pulling up requests the page after the last one loaded. A reply with fewer than 10
 * items is treated as the last page: the end-of-list footer is added and pulling up is turned off
 * until the next pull-down. Tapping a row opens a detail activity chosen from the item's type and
 * lesson_type.
 */
package com.renvovel.knarfytrebil.player.my;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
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

public class FootAllFragment extends Fragment implements View.OnClickListener {
	private PullToRefreshListView pullToRefreshListView;
	private View view;
	private View footView;
	private CustomWaitDialog dialog = null;
	private List<MyFootInfo> datas = new ArrayList<>();
	/**
	 * Number of the next page to request. It starts at 1, rises only after a code-0 reply and is
	 * reset to 1 on pull-down.
	 */
	private int page=1;
	private MyCollectAdapter adapter;
	private LinearLayout tv_no_result;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here so it exists before onCreateView's first getData call shows it.
		dialog = new CustomWaitDialog(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_collect_all, container, false);
		pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.listView);
		// End-of-list footer, added when a short page arrives and removed again on pull-down.
		footView = View.inflate(getActivity(), R.layout.new_collect_list_foot_view, null);
		((TextView)footView.findViewById(R.id.tv)).setText(getString(R.string.no_more_foot));
		// Both directions start enabled; a short page later restricts the list to pull-down only.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);		
		tv_no_result = (LinearLayout) view.findViewById(R.id.tv_no_result);
		((TextView)tv_no_result.findViewById(R.id.tv_no_result_text)).setText(getString(R.string.no_foot));
		adapter=new MyCollectAdapter();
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
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// The page is reset before the request goes out. Footer removal and the mode reset
				// happen at once, not when the reply arrives.
				page=1;
				getData();
				pullToRefreshListView.getRefreshableView().removeFooterView(footView);
				pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Uses page as already advanced by the last successful load, so no increment is
				// needed here.
				getData();
			}
		});
	}
	
	private void getData() {
		// The dialog is shown only for loads not started by a pull gesture, such as the first
		// load.
		if (!pullToRefreshListView.isRefreshing()) {
			dialog.show();
		}
		//0=全部；1=课程；2=牌局；3=专题；
		String sendUrl = "https://api.example/v2/usercenter/history?type=0&page=" + page + "&access-token=" + FileUtils.getShareString("token");
		HttpUtil.httpGet(sendUrl, null, new ResHandler<FootModule>() {
			@Override
			public void success(FootModule data) {
				// A null body shows the empty-state view in place of the list.
				if (data == null) {
					tv_no_result.setVisibility(View.VISIBLE);
					pullToRefreshListView.setVisibility(View.GONE);
				} else if (data.getCode() != 0) {
					ViewUtils.showMiddleToast(data.getMsg());
				} else if (data.getCode() == 0) {
					// For example, page 3 returning 7 items ends refreshing, adds the footer and
					// disables pulling up.
					if(data.getData().getList().size()<10){
						pullToRefreshListView.onRefreshComplete();
						pullToRefreshListView.getRefreshableView().addFooterView(footView);
						pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					// Page 1 replaces the list, and later pages are appended to it.
					if(page==1){
						datas.clear();
					}
					datas.addAll(data.getData().getList());
					adapter.notifyDataSetChanged();
					page++;
					// For example, a first page with 0 items empties datas, so the empty view
					// replaces the list.
					if(datas.size()<=0){
						tv_no_result.setVisibility(View.VISIBLE);
						pullToRefreshListView.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void error(String message, HttpResponse response) {
				super.error(message, response);
				dialog.dismiss();
			}

			// Stops the pull indicator and closes the dialog; the success callback dismisses
			// neither itself.
			@Override
			public void complete() {
				pullToRefreshListView.onRefreshComplete();
				dialog.dismiss();
			}

			@Override
			public void failure(NetworkError error) {
				Log.d("FootAllFragment", "error--" + error.toString());
				// The list is reset after a 500 ms delay rather than at once.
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
	
	class MyCollectAdapter extends BaseAdapter{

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
			View view;
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				view = View.inflate(getActivity(), R.layout.item_footprint_listview, null);
				View showView=view.findViewById(R.id.showView);
				holder.contentText = (TextView) view.findViewById(R.id.tv_content);
				holder.nicknameText = (TextView) view.findViewById(R.id.tv_nickname);
				holder.date = (TextView) view.findViewById(R.id.date); 
				holder.showView = (LinearLayout) showView;
				holder.commentContent = (TextView) view.findViewById(R.id.foot_item_comment_content);
				holder.commentView = (LinearLayout) view.findViewById(R.id.foot_item_comment_layout);
				holder.foot_item_comment_number = (TextView)view.findViewById(R.id.foot_item_comment_number);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			
			// Recycled rows may keep a horizontal scroll offset, so each bind returns the row to
			// its origin.
			view.scrollTo(0, 0);
			// The row's position goes in the tag so onClick can look up the tapped item in datas.
			holder.showView.setTag(position);
			holder.showView.setOnClickListener(FootAllFragment.this);
			holder.nicknameText.setText(newCollectInfo.getTitle());
			holder.contentText.setText(newCollectInfo.getFrom());
			holder.date.setText(newCollectInfo.getTime());

			List<String> commentList = newCollectInfo.getComment_list();
			// The comment block is shown only when there is at least one comment, with the count
			// in its own view.
			if(commentList != null && commentList.size() > 0) {
				holder.commentView.setVisibility(View.VISIBLE);
				holder.foot_item_comment_number.setText("" + commentList.size());
				StringBuilder sb = new StringBuilder();
				for (String comment : commentList) {
					sb.append(comment + "\n");
				}
				// Each comment was followed by a newline, so the last character is cut off. For
				// example, ["a","b"] builds "a\nb\n" and shows "a\nb".
				holder.commentContent.setText(sb.toString().substring(0, sb.toString().length() - 1));
			} else {
				holder.commentView.setVisibility(View.GONE);
			}
			return view;
		}
		
		class ViewHolder {
			LinearLayout showView;
			TextView date;
			TextView contentText;
			TextView nicknameText;
			TextView commentContent;
			TextView foot_item_comment_number;
			LinearLayout commentView;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.showView:
			// 点击浏览详情
			int position=(Integer)v.getTag();
			itemClick(position);
			break;
		default:
			break;
		}
	}

	/**
	 * For type 1, lesson_type "1" opens the web detail and any other value opens the native
	 * detail, both keyed by lesson_id. For type 2, lesson_type "1", "2" or any other value opens
	 * one of three community screens keyed by comm_id. For type 3, no activity is started.
	 */
	private void itemClick(int position) {
		Intent intent =new Intent();
		MyFootInfo myFootInfo =datas.get(position);
		if(myFootInfo.getType() == 1){
			//1=课程,2=牌局,3=专题;
            intent.putExtra("lesson_id",myFootInfo.getId());
            intent.putExtra("from",myFootInfo.getFrom());
            if(myFootInfo.getLesson_type().equals("1")){
            	intent.setClass( getActivity(), CourseDetailH5Activity.class);
	  		 	startActivity(intent);;
            }else{
            	intent.setClass( getActivity(), CourseDetailActivity.class);
      		 	startActivity(intent);;
            }
      	}else if(myFootInfo.getType() == 2){
      		intent.putExtra("comm_id",myFootInfo.getId());
      		//1=牌局，2=选牌，3=议题；
            if(myFootInfo.getLesson_type().equals("1")){
            	intent.setClass( getActivity(), CommunityPKActivity.class);
	  		 	startActivity(intent);;
            }else if(myFootInfo.getLesson_type().equals("2")){
            	//选牌
            	intent.setClass( getActivity(), CommunityChoiceActivity.class);
	  		 	startActivity(intent);;
            }else{
            	//议题
            	intent.setClass( getActivity(), CommunityTopicActivity.class);
	  		 	startActivity(intent);;
            }
      	}else if(myFootInfo.getType() == 3){
      	    if(myFootInfo.getLesson_type().equals("1")){
            }
      	}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
