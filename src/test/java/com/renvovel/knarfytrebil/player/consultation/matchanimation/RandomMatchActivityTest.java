/*
 * Tests RandomMatchActivity for both match types against AppRun's server, on Wi-Fi. setUp also
 * reports RandomMatchActivity as the top activity of the only task and pauses frame callbacks. A
 * local polling loop moves the main looper on while HTTP answers arrive on other threads. The text
 * test relies on a delayed request and on a started IMActivity. The voice test sends RxJava's
 * computation scheduler to a TestScheduler and binds a real MessageService, so the test sets the
 * pace of the socket retries.
 */
package com.renvovel.knarfytrebil.player.consultation.matchanimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.consultation.IMActivity;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.websocket.IMActivityInfo;
import com.renvovel.knarfytrebil.player.websocket.MessageService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/** Random matching: text over HTTP opens a chat; a voice match is asked over the socket (type 0). */
@RunWith(RobolectricTestRunner.class)
public class RandomMatchActivityTest {

    private AppRun run;
    private Application app;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        app = RuntimeEnvironment.getApplication();
        FileUtils.setToken(run.server.addUser("13800000001", "pw123456"));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The screen acts only while it is the task's top activity.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, RandomMatchActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        // With frames paused, frame callbacks wait instead of running on every looper idle.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() throws Exception {
        // The voice test replaced the computation scheduler, so RxJava's hooks are reset here and
        // later tests get the real schedulers back.
        RxJavaPlugins.reset();
        run.close();
    }

    /**
     * This makes up to 300 rounds. Each round idles the main looper for 20 ms of looper time,
     * tests the condition, then sleeps 20 ms of real time so background replies can land. That
     * gives at most 6 s of looper time, well past the 3 s delay. On timeout it returns false
     * rather than throwing, and a condition with side effects runs once per round.
     */
    private static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void textMatchOpensAChatWithAnOnlineCounsellorOrEndsWithTheServersReason() throws Exception {
        RandomMatchActivity none = Robolectric.buildActivity(RandomMatchActivity.class,
                new Intent(app, RandomMatchActivity.class).putExtra("type", 1)).setup().get();
        // Asked 3 s after opening; nobody is online.
        assertTrue(await(none::isFinishing));
        assertEquals("no counsellor is online", ShadowToast.getTextOfLatestToast());

        // The second screen is built after this seeding, so only its request can find a
        // counsellor.
        run.server.seedCounselor("Lin", "Listens well", 3, true);
        RandomMatchActivity match = Robolectric.buildActivity(RandomMatchActivity.class,
                new Intent(app, RandomMatchActivity.class).putExtra("type", 1)).setup().get();
        // The one-element array lets the lambda keep the intent. getNextStartedActivity removes
        // the intent it returns, so asking again would give null.
        Intent[] chat = new Intent[1];
        assertTrue(await(() -> (chat[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(IMActivity.class.getName(), chat[0].getComponent().getClassName());
        IMActivityInfo info = (IMActivityInfo) chat[0].getSerializableExtra("iMActivityInfo");
        assertEquals("Lin", info.getName());
        assertTrue(match.isFinishing());
    }

    @Test
    public void voiceMatchAsksOverTheSocketAndEndsWhenNobodyIsOnline() throws Exception {
        TestScheduler clock = new TestScheduler();
        // From here on, all computation-scheduler work waits on this TestScheduler and runs only
        // when the test advances it.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        // The service is only created, never started. Binding to the MessageService intent returns
        // this instance's own binder, so the activity's bindService connects to it.
        ServiceController<MessageService> messages = Robolectric.buildService(MessageService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MessageService.class),
                new ComponentName(app, MessageService.class), messages.get().onBind(null));
        RandomMatchActivity match = Robolectric.buildActivity(RandomMatchActivity.class,
                new Intent(app, RandomMatchActivity.class).putExtra("type", 0)).setup().get();
        // The request goes out every 3 s until the socket takes it; the server answers no match.
        assertTrue(await(() -> {
            clock.advanceTimeBy(3, TimeUnit.SECONDS);
            return match.isFinishing();
        }));
        assertEquals("no counsellor is online", ShadowToast.getTextOfLatestToast());
        // The service is destroyed at the end so it does not outlive the test.
        messages.destroy();
    }
}
