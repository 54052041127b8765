package com.renvovel.knarfytrebil.player.consultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.dialog.CommonRemindDialog;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.websocket.MessageService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.app.SipService;
import org.pjsip.pjsua2.app.CallStateListener;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * A voice call with a chosen counsellor. The SIP stand-in never connects a call, so the answered
 * and ended states are handed to the screen through the SIP service's call-state listener, as the
 * stack would; the screen's own rules (timer, hang-up, billing) run as they are.
 */
@RunWith(RobolectricTestRunner.class)
public class CallingActivityTest {

    private static final String PHONE = "13800000001";
    private AppRun run;
    private final TestScheduler clock = new TestScheduler();
    private ServiceController<MessageService> messages;
    private ServiceController<SipService> sip;
    private int counselor;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        Waits.onWifi();
        FileUtils.setToken(run.server.addUser(PHONE, "pw123456"));
        counselor = run.server.seedCounselor("Lin", "Listens well", 3, true, "family");
        // The screen's RxJava timers (match retries, time-outs, the wait before billing) on a test clock.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        messages = Robolectric.buildService(MessageService.class).create();
        sip = Robolectric.buildService(SipService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MessageService.class),
                new ComponentName(app, MessageService.class), messages.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SipService.class),
                new ComponentName(app, SipService.class), sip.get().onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        messages.destroy();
        sip.destroy();
        RxJavaPlugins.reset();
        run.close();
    }

    /** Opens the call as the counsellor list does. */
    private CallingActivity open() {
        Map<String, Object> details = PlayApplication.getMyApplication().getMap();
        details.put("consultantname", "Lin");
        details.put("headerImage", "");
        details.put("flag", "fix");
        details.put("price", "3");
        return Robolectric.buildActivity(CallingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CallingActivity.class).putExtra("counselorId", String.valueOf(counselor)))
                .setup().get();
    }

    /** Opens the call and waits for the server's order for it. */
    private CallingActivity call() throws Exception {
        CallingActivity screen = open();
        // The call request goes over the socket every 3 s until it is sent.
        assertTrue(Waits.await(() -> {
            clock.advanceTimeBy(3, TimeUnit.SECONDS);
            return !TextUtils.isEmpty(field(screen, "orderId"));
        }));
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private CallStateListener sipListener() throws Exception {
        Field f = SipService.class.getDeclaredField("callStateListener");
        f.setAccessible(true);
        return (CallStateListener) f.get(sip.get());
    }

    @Test
    public void answeredCallCountsSecondsThenHangsUpAndOpensTheBill() throws Exception {
        CallingActivity screen = call();
        String orderId = field(screen, "orderId");
        TextView time = screen.findViewById(R.id.timeRun);

        sipListener().confirmed(200);
        assertTrue(Waits.await(() -> "00:01".equals(time.getText().toString())));
        assertEquals(true, PlayApplication.getMyApplication().getMap().get("isCalling"));

        // Hung up by the counsellor: the dots run, and 2 s later the bill is asked for.
        Thread.sleep(1100);
        sipListener().disconnecting(200);
        TextView hangup = screen.findViewById(R.id.hangup);
        assertTrue(Waits.await(() -> hangup.getText().toString().startsWith("正在挂断.")));
        assertEquals(false, PlayApplication.getMyApplication().getMap().get("isCalling"));
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        Intent bill = Waits.nextStarted();
        assertEquals(CallingPayActivity.class.getName(), bill.getComponent().getClassName());
        assertEquals(orderId, bill.getStringExtra("orderId"));
        // At least one started minute at 3 a minute.
        assertTrue(bill.getFloatExtra("money", 0) >= 3f);
        assertEquals("Lin", bill.getStringExtra("consultantname"));
        assertTrue(Waits.await(screen::isFinishing));
    }

    @Test
    public void serverErrorEndsTheCallWithANoticeAndUnansweredCallsEnd() throws Exception {
        // A 5xx final answer: the counsellor went offline; a notice that only its button closes.
        CallingActivity screen = call();
        sipListener().confirmed(200);
        sipListener().disconnecting(503);
        assertTrue(Waits.await(() -> screen.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof CommonRemindDialog && f.isAdded())));
        assertFalse(screen.isFinishing());

        // Not answered: cancel closes the screen at once.
        CallingActivity second = call();
        second.findViewById(R.id.cancel).performClick();
        assertTrue(second.isFinishing());

        // No answer to the call request in 60 s: the screen closes by itself.
        CallingActivity third = call();
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        assertTrue(Waits.await(third::isFinishing));
    }

    private static long notices(CallingActivity screen) {
        return screen.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CommonRemindDialog && f.isAdded()).count();
    }

    @Test
    public void aCallEndedByALostNetworkShowsOneNoticeAndTheNextCallIsANewOne() throws Exception {
        CallingActivity screen = call();
        sipListener().confirmed(200);
        // Two connectivity changes while offline: each wait ends with a network-lost message.
        Handler handler = field(screen, "handler");
        int lost = field(screen, "DISNET");
        handler.sendEmptyMessage(lost);
        handler.sendEmptyMessage(lost);
        ShadowLooper.idleMainLooper();
        assertEquals(1, notices(screen));
        assertEquals(false, PlayApplication.getMyApplication().getMap().get("isCalling"));

        // Ended by a 5xx with its notice up, the network-lost message that follows adds none.
        CallingActivity second = call();
        sipListener().confirmed(200);
        sipListener().disconnecting(503);
        assertTrue(Waits.await(() -> notices(second) == 1));
        ((Handler) field(second, "handler")).sendEmptyMessage(lost);
        ShadowLooper.idleMainLooper();
        assertEquals(1, notices(second));
    }

    @Test
    public void aCallCancelledBeforeItsRequestIsSentIsNeverRequested() throws Exception {
        CallingActivity screen = open();
        screen.findViewById(R.id.cancel).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(Waits.await(() -> {
            clock.advanceTimeBy(3, TimeUnit.SECONDS);
            return !TextUtils.isEmpty(field(screen, "orderId"));
        }));
    }
}
