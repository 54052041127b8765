/*
 * Response handler for paged list loads. On an HTTP error or network failure it ends the list's
 * load-more state and shows a toast. On a 401 it follows a separate path: it stops push delivery
 * and broadcasts a logout action, and it does not touch the list.
 */
package com.renvovel.knarfytrebil.player.util;

import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.third3.httpzoid.HttpResponse;
import com.renvovel.knarfytrebil.player.third3.httpzoid.NetworkError;
import com.renvovel.knarfytrebil.player.third3.httpzoid.ResponseHandler;
import com.renvovel.knarfytrebil.player.third3.mycooks.list.LoadMoreListView;

public class ResLoadMoreHandler<T> extends ResponseHandler<T> {

	public LoadMoreListView loadMoreListView = null;

	public ResLoadMoreHandler(LoadMoreListView loadMoreListView) {
		this.loadMoreListView = loadMoreListView;
	}

	@Override
	public void error(String message, HttpResponse response) {

		Log.d("error", message);
		Log.d("errorcode", "" + response.getCode());
		// A 401 means the session is no longer valid. The user is told that the account has logged
		// in on another phone.
		if (response.getCode() == 401) {
			ViewUtils.showMiddleToast("此账号在其他手机上登录过,请重新登录!");
			
			//logout Jpush
			JPushInterface.stopPush(PlayApplication.getContext());
			
			
			// The extra "com.gracepay.action.cat" with value 1 goes to whatever receiver handles
			// this action.
			Intent intent = new Intent("com.gracepay.action");
			intent.putExtra("com.gracepay.action.cat", 1);
			PlayApplication.getContext().sendBroadcast(intent);
		} else {
			// Ends the load-more indicator before showing the toast. The toast shows the body's
			// "error" field, which is null if that field is missing.
			loadMoreListView.onLoadMoreComplete();
			ViewUtils.showMiddleToast(JsonUtils.getStringFiled(message, "error"));
		}

	}

	/**
	 * A network failure also ends load-more, then shows a cannot-connect toast.
	 */
	@Override
	public void failure(NetworkError error) {
		Log.d("NetworkError", error + "---");
		loadMoreListView.onLoadMoreComplete();
		ViewUtils.showMiddleToast("网络不能连接");
	}

}
