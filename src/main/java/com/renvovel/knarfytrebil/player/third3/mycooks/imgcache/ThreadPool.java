/*
 * Lazily creates one fixed pool of five threads that ImageLoader shares for its background image
 * loads.
 */
package com.renvovel.knarfytrebil.player.third3.mycooks.imgcache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
	public static ExecutorService executorService = null;

	public static ExecutorService getExecutorService() {
		if (executorService == null) {
			executorService = Executors.newFixedThreadPool(5);
		}

		return executorService;
	}
}
