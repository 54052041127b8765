/*
 * Gives each Robolectric test its own server, published through the player.server system property,
 * and records the lifecycle stage of every activity the test opens. close then takes the run down
 * in a fixed order. The constructor runs before any screen is built, because it sets both the
 * property and the lifecycle callbacks, and close runs last, from @After in the tests shown. The
 * static Rx schedule hook and the closed counter are shared across tests, so a task scheduled in
 * one test does nothing if it fires after that test closed. call, await and nextStarted are
 * helpers the tests use in between.
 */
package com.renvovel.knarfytrebil.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvovel.knarfytrebil.player.util.HttpUtil;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.StandInServer;

/**
 * Test support: the server stand-in behind the app's server setting, waiting for answers, and
 * ending what the test's screens left running.
 */
public final class AppRun {

    /** Counts the tests that AppRun has closed: an Rx task scheduled before a close never runs after it. */
    private static volatile int closed;
    /** The Rx tasks running now. */
    private static final AtomicInteger rxRunning = new AtomicInteger();

    static {
        // Every scheduled Rx task is wrapped. born captures the close count when the task is
        // scheduled, and the wrapper runs the task only if no close has happened since. For
        // example, a timer scheduled while closed is 3 that fires after close has made it 4 is
        // skipped. rxRunning counts the wrappers in flight so that close can wait for them.
        RxJavaPlugins.setScheduleHandler(task -> {
            int born = closed;
            return () -> {
                rxRunning.incrementAndGet();
                try {
                    if (born == closed) task.run();
                } finally {
                    // Decremented in finally, so an exception thrown by the task cannot leave the
                    // count high and stall the wait in close.
                    rxRunning.decrementAndGet();
                }
            };
        });
    }

    /**
     * One server per AppRun; the address returned by start becomes the player.server property.
     */
    public final StandInServer server = new StandInServer();
    /** The threads that ran before this test: the ones it starts are the others. */
    private final Set<Thread> earlier = new HashSet<>(Thread.getAllStackTraces().keySet());
    /** Each screen the test opened and has not destroyed, with how far it got: created, started or resumed. */
    private final Map<Activity, String> screens = new LinkedHashMap<>();

    public AppRun() throws Exception {
        // Set before any screen exists, so the app reaches this test's server; close clears it
        // again.
        System.setProperty("player.server", server.start());
        (RuntimeEnvironment.getApplication()).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    // Pause and stop step back to started and created, so each entry always holds
                    // the highest stage still to undo; leave relies on exactly these three values.
                    @Override public void onActivityCreated(Activity a, Bundle saved) { screens.put(a, "created"); }
                    @Override public void onActivityStarted(Activity a) { screens.put(a, "started"); }
                    @Override public void onActivityResumed(Activity a) { screens.put(a, "resumed"); }
                    @Override public void onActivityPaused(Activity a) { screens.put(a, "started"); }
                    @Override public void onActivityStopped(Activity a) { screens.put(a, "created"); }
                    @Override public void onActivitySaveInstanceState(Activity a, Bundle state) { }
                    // Destroyed screens are dropped, so close never takes a screen down twice.
                    @Override public void onActivityDestroyed(Activity a) { screens.remove(a); }
                });
    }

    /**
     * Ends the test's run of the app, so that nothing of it reaches a later test. The server
     * stops, and the app's requests still under way fail and their callbacks run here. The
     * screens still open are then left as a user leaves them (paused, stopped, destroyed), which
     * ends the timers and threads that their onStop or onDestroy ends. Last, the timers that no
     * screen ends (a code countdown ticks on for 60 s) are cancelled, and the Rx timers that
     * screens and services never dispose are stopped once their runs under way end. The main
     * looper is not run after the screens are left: what they posted is dropped with it when the
     * test ends.
     */
    public void close() throws Exception {
        server.shutdown();
        // The static client in HttpUtil is private, so reflection reads it in order to watch its
        // dispatcher. The field name must match the one in HttpUtil.
        Field client = HttpUtil.class.getDeclaredField("client");
        client.setAccessible(true);
        okhttp3.Dispatcher calls = ((OkHttpClient) client.get(null)).dispatcher();
        // await idles the main looper while it waits, so failure callbacks posted there run now,
        // while the screens are still open. The result is ignored: after about 250 turns close
        // carries on regardless.
        await(() -> calls.runningCallsCount() == 0);
        // Copied first, because leaving a screen fires onActivityDestroyed, which removes that
        // screen from screens while the loop runs.
        List<Activity> open = new ArrayList<>(screens.keySet());
        // LinkedHashMap keeps creation order even when a stage is overwritten, so walking
        // backwards leaves the newest screen first, the order in which a user backs out.
        for (int i = open.size() - 1; i >= 0; i--) leave(open.get(i), screens.get(open.get(i)));
        // Requests a screen sent as it closed: their callbacks post to the main looper.
        for (int i = 0; i < 250 && calls.runningCallsCount() > 0; i++) Thread.sleep(20);
        // Only Timer threads started during this test are cancelled; threads that existed before
        // it are excluded by the snapshot taken at construction. The match is by class name
        // because the thread class is not public.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!earlier.contains(t) && t.getClass().getName().equals("java.util.TimerThread")) cancelTimer(t);
        }
        // Raised only after the screens and timers are done, so every wrapped Rx task scheduled
        // until now does nothing when it fires.
        closed++;
        // Then waits up to about 5 s for wrappers that are already inside a task to finish.
        for (int i = 0; i < 250 && rxRunning.get() > 0; i++) Thread.sleep(20);
        // Cleared so that code run later without an AppRun does not reach this shut-down server.
        System.clearProperty("player.server");
    }

    /** Takes a screen from its stage down through onPause, onStop and onDestroy, and off the window. */
    private static void leave(Activity screen, String stage) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Only a resumed screen needs onPause; a started or created screen is already past it.
        if (stage.equals("resumed")) instrumentation.callActivityOnPause(screen);
        if (!stage.equals("created")) {
            // performStop is not public API, so it is called by reflection with its boolean and
            // reason arguments. A screen that was only created was never started, so it skips this
            // step.
            ReflectionHelpers.callInstanceMethod(Activity.class, screen, "performStop",
                    ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "test over"));
        }
        instrumentation.callActivityOnDestroy(screen);
        // peekDecorView returns null rather than creating a decor, so a screen that never showed a
        // window is skipped. Removing an attached decor detaches its views.
        View decor = screen.getWindow().peekDecorView();
        if (decor != null && decor.isAttachedToWindow()) screen.getWindowManager().removeViewImmediate(decor);
    }

    /**
     * Cancels a java.util.Timer through its thread, as Timer.cancel does, and waits for the thread
     * to end: no task of it runs afterwards. (java.util is opened to the tests in the pom.)
     */
    private static void cancelTimer(Thread timer) throws Exception {
        // Timer keeps its state on its TimerThread: queue holds the pending tasks, and
        // newTasksMayBeScheduled keeps the thread's loop waiting for more.
        Field queueField = timer.getClass().getDeclaredField("queue");
        Field more = timer.getClass().getDeclaredField("newTasksMayBeScheduled");
        queueField.setAccessible(true);
        more.setAccessible(true);
        Object queue = queueField.get(timer);
        Method clear = queue.getClass().getDeclaredMethod("clear");
        clear.setAccessible(true);
        // Done under the queue's lock: the flag is cleared and the queue emptied, then notify
        // wakes the waiting thread, which finds no tasks and leaves its loop.
        synchronized (queue) {
            more.setBoolean(timer, false);
            clear.invoke(queue);
            queue.notify();
        }
        // join returns after 1 s even if a task is still running.
        timer.join(1000);
    }

    /** The server's answer to a GET of path (with its query), as a screen or another device calls it. */
    public static JsonObject call(String path) throws IOException {
        // A new OkHttpClient rather than the one in HttpUtil, so these calls never count toward
        // the dispatcher that close waits on. try-with-resources closes the response.
        try (Response r = new OkHttpClient().newCall(new Request.Builder()
                .url(System.getProperty("player.server") + path).build()).execute()) {
            // Any status other than 200 fails the test before the body is parsed.
            assertEquals(200, r.code());
            return JsonParser.parseString(r.body().string()).getAsJsonObject();
        }
    }

    /** The permissions SplashActivity asks for, granted as a user would. */
    public static void grantStartPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Runs the main looper until the condition holds (answers arrive from OkHttp's threads). The
     * clock moves 20 ms a turn: with frames paused, a pending layout pass holds answers back
     * until it does.
     */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // At most 250 turns: the looper clock moves 5 s in all, and each turn also sleeps 20 ms so
        // OkHttp threads can deliver. The method returns false rather than failing, so callers
        // assert on the result.
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            // Checked after idling, so even a condition that is already true idles the looper
            // once.
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** The next activity the app started, waiting for it. */
    public static Intent nextStarted() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // A one-slot array lets the lambda keep the intent it found. If nothing starts within the
        // turns await allows, null is returned.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }
}
