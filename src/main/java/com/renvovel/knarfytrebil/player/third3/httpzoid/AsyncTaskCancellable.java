/*
 * Wraps an AsyncTask as a Cancellable. cancel() stops the task without interrupting its thread,
 * while cancel(boolean) passes the caller's choice on; both log before cancelling.
 */
package com.renvovel.knarfytrebil.player.third3.httpzoid;

import android.os.AsyncTask;
import android.util.Log;

public class AsyncTaskCancellable implements Cancellable {
    private AsyncTask task;

    public AsyncTaskCancellable(AsyncTask task) {
        this.task = task;
    }

    public void cancel() {
        Log.d("qh", "AsyncTaskCancellable");
        task.cancel(false);
    }

    public void cancel(final boolean interruptIfRunning) {
        Log.d("qh", "AsyncTaskCancellable111");
        task.cancel(interruptIfRunning);
    }
}
