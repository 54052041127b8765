/*
 * Response handler for login requests. It turns the first entry of a server error array into a
 * localized message by looking up a string resource with that name, and shows it as a toast.
 */
package com.renvovel.knarfytrebil.player.util;

import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.third3.httpzoid.HttpResponse;
import com.renvovel.knarfytrebil.player.third3.httpzoid.NetworkError;
import com.renvovel.knarfytrebil.player.third3.httpzoid.ResponseHandler;

public class ResLoginHandler<T> extends ResponseHandler<T> {

	public ResLoginHandler() {
	}


	@Override
	public void error(String message, HttpResponse response) {
		// The key is "error" when the body has no usable error array.
		String key = JsonUtils.getErrorMsg(message);
		String s = key;
		try {
			int id = PlayApplication.getContext().getResources()
					.getIdentifier(key, "string", PlayApplication.getContext().getPackageName());
			// If no resource matches the key, getString throws. The catch then shows the raw key
			// instead.
			s = PlayApplication.getContext().getString(id, key);
		} catch (Exception e) {
			s = key;
			e.printStackTrace();
		}
		
		ViewUtils.showMiddleToast(s);
	}

	@Override
	public void failure(NetworkError error) {
		ViewUtils.showMiddleToast("网络不能连接");
	}

	@Override
	public void complete() {
	}

}
