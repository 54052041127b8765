/*
 * Callback for showing a sized, offset popup on a view for a topic id.
 */
package com.renvovel.knarfytrebil.player.my;

import android.view.View;

public interface PopupInterface {
	void showPopup(View parent, int popupWidth, int popupHeight,
			int positionX, String topicid);
}
