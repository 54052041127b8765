package com.renvovel.knarfytrebil.player.third3.mycooks.imgcache;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Circular image loaded from a url. post() calls made while detached are held back and replayed
 * once the view is attached to a window.
 */
public class RemoteCircularImageView extends CircularImage {

	public RemoteCircularImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RemoteCircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RemoteCircularImageView(Context context) {
		super(context);
	}

	public boolean attached;

	List<Runnable> postQueue = new ArrayList<Runnable>(); // Runnables that need to be posted after we're attached to the view.

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		// Post all the runnables that were skipped due to the object not being attached.
		for (Iterator<Runnable> iter = postQueue.iterator(); iter.hasNext();) {
			// Queued runnables are posted in the order they were added. Removing each one leaves
			// the list empty for the next attach.
			super.post(iter.next());
			iter.remove();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		attached = false;
		super.onDetachedFromWindow();
	}

	@Override
	public boolean post(Runnable action) {
		if (attached) {
			return super.post(action);
		} else {
			this.postQueue.add(action);
			// Reports success even though the runnable runs only after the next attach.
			return true;
		}
	}

	public void setUrl(String url) {
		ImageLoader.DisplayImage(url, this);
	}
}
