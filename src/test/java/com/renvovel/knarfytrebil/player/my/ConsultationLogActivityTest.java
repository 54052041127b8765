/*
 * Drives ConsultationLogActivity against the AppRun server, and each test first stores in
 * FileUtils the token of a fresh user, which the screen's requests then carry. The first test
 * seeds a counselor, two call orders and a message. It then works the call rows, unpaid first as
 * the newer one, through pay, advice, rating and complaint, switches to the text tab, and sets an
 * advice password over HTTP to see advice change screens. The helpers poll through await: next
 * waits for the next started Intent, and row gives a laid-out row or null. The last two tests
 * cover an empty reload and a recreated activity.
 */
package com.renvovel.knarfytrebil.player.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.consultation.CallingPayActivity;
import com.renvovel.knarfytrebil.player.consultation.CommentActivity;
import com.renvovel.knarfytrebil.player.consultation.ComplaintActivity;
import com.renvovel.knarfytrebil.player.consultation.IMActivity;
import com.renvovel.knarfytrebil.player.consultation.SettingPasswordActivity;
import com.renvovel.knarfytrebil.player.consultation.UsingPassword;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.function.BooleanSupplier;

/** The consultation records: calls (pay, advice, rating, complaint) and text chats. */
@RunWith(RobolectricTestRunner.class)
public class ConsultationLogActivityTest {

    private static final String PHONE = "13800000001";
    /**
     * A fresh server per test, made in setUp and closed in tearDown, so seeded records never carry
     * over between tests.
     */
    private AppRun run;
    private Application app;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        app = RuntimeEnvironment.getApplication();
        // The token must be stored before any activity is built, because the screen's list
        // requests carry it.
        FileUtils.setToken(run.server.addUser(PHONE, "pw123456"));
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /** AppRun.await with the clock moving, so the list's layout frames run. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        return AppRun.await(condition);
    }

    /**
     * A lambda cannot assign a local variable, so the one-slot array carries the Intent out.
     * Waiting matters because a click may start its screen only after a server reply, and the
     * result stays null if await gives up.
     */
    private static Intent next(Application app) throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Null until the RecyclerView has laid out that position, which is why callers wrap it in
     * await rather than reading it once.
     */
    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
        return h == null ? null : h.itemView;
    }

    @Test
    public void callRecordsLeadToPayingAdviceRatingAndComplaintAndTextRecordsToTheChat() throws Exception {
        int lin = run.server.seedCounselor("Lin", "Listens well", 3, true);
        // Older: a free call with advice (nothing to pay); newer: five minutes still to pay.
        String free = run.server.seedOrder(PHONE, lin, 0, 0);
        run.server.seedSuggestion(free, "Sleep before midnight", Collections.singletonList("Anxiety"), Collections.singletonList("2"));
        String unpaid = run.server.seedOrder(PHONE, lin, 300, 0);
        run.server.seedSuggestion(unpaid, "Walk daily", Collections.singletonList("Mood"), Collections.singletonList("1"));
        run.server.seedMessage(lin, PHONE, "Hello");

        ConsultationLogActivity log = Robolectric.buildActivity(ConsultationLogActivity.class).setup().get();
        RecyclerView calls = log.findViewById(R.id.recyclerView);
        // Both rows must be laid out before they are read. Position 0 is the newer, unpaid order
        // and position 1 the free one, so the list runs newest first.
        assertTrue(await(() -> row(calls, 0) != null && row(calls, 1) != null));
        View toPay = row(calls, 0);
        assertEquals("去付款>", ((TextView) toPay.findViewById(R.id.tv_paid)).getText().toString());
        assertEquals("￥15.00", ((TextView) toPay.findViewById(R.id.money)).getText().toString());
        assertEquals("已支付", ((TextView) row(calls, 1).findViewById(R.id.tv_paid)).getText().toString());

        // Advice is behind paying, then behind the advice password, first set when the server has none.
        toPay.findViewById(R.id.ll_advice).performClick();
        // The unpaid row refuses advice with a toast and starts nothing, so the next started
        // Intent below comes from the paid row.
        assertEquals("先支付才能够查看", ShadowToast.getTextOfLatestToast());
        row(calls, 1).findViewById(R.id.ll_advice).performClick();
        Intent password = next(app);
        assertEquals(SettingPasswordActivity.class.getName(), password.getComponent().getClassName());
        // The password screen gets the order id of the record whose advice was asked for.
        assertEquals(free, password.getStringExtra("record_id"));

        // The unpaid record opens its bill; rating and complaint open their screens.
        toPay.performClick();
        Intent bill = next(app);
        assertEquals(CallingPayActivity.class.getName(), bill.getComponent().getClassName());
        assertEquals(unpaid, bill.getStringExtra("orderId"));
        // The 300 seeded seconds reach the bill as the text 00:05:00.
        assertEquals("00:05:00", bill.getStringExtra("time"));
        toPay.findViewById(R.id.tv_comment).performClick();
        assertEquals(CommentActivity.class.getName(), next(app).getComponent().getClassName());
        toPay.findViewById(R.id.tv_complaint).performClick();
        assertEquals(ComplaintActivity.class.getName(), next(app).getComponent().getClassName());

        // Text records: the conversation with Lin opens the chat.
        TabLayout tabs = log.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        // Selecting the tab only schedules the fragment; running the pending transactions makes it
        // findable in the fragment list.
        log.getSupportFragmentManager().executePendingTransactions();
        RecyclerView chats = log.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TextConsultationFragment).findFirst().get().getView().findViewById(R.id.recyclerView);
        assertTrue(await(() -> row(chats, 0) != null));
        assertEquals("Lin", ((TextView) row(chats, 0).findViewById(R.id.user_name)).getText().toString());
        row(chats, 0).performClick();
        assertEquals(IMActivity.class.getName(), next(app).getComponent().getClassName());

        // Once the server holds an advice password, advice asks for it.
        AppRun.call("/client2/v2/usercenter/send-sms?access-token=" + FileUtils.getToken());
        AppRun.call("/client2/v2/usercenter/handle-password?password=advice_123&verify=" + run.server.smsCode(PHONE)
                + "&access-token=" + FileUtils.getToken());
        // A newly built activity loads the records again now that the password exists on the
        // server.
        RecyclerView again = Robolectric.buildActivity(ConsultationLogActivity.class).setup().get().findViewById(R.id.recyclerView);
        assertTrue(await(() -> row(again, 1) != null));
        row(again, 1).findViewById(R.id.ll_advice).performClick();
        assertEquals(UsingPassword.class.getName(), next(app).getComponent().getClassName());
    }

    @Test
    public void emptyRefreshTakesTheShownRowsAway() throws Exception {
        run.server.seedOrder(PHONE, run.server.seedCounselor("Lin", "Listens well", 3, true), 0, 0);
        ConsultationLogActivity log = Robolectric.buildActivity(ConsultationLogActivity.class).setup().get();
        RecyclerView calls = log.findViewById(R.id.recyclerView);
        assertTrue(await(() -> row(calls, 0) != null));
        // Another user, with no records, is signed in when the list reloads.
        FileUtils.setToken(run.server.addUser("13800000002", "pw123456"));
        app.sendBroadcast(new Intent("com.renvovel.action.refresh_consultation_record"));
        // Both conditions are needed: the empty view alone would not show that the stale rows were
        // taken out of the adapter.
        assertTrue(await(() -> log.findViewById(R.id.tv_no_result).getVisibility() == View.VISIBLE && row(calls, 0) == null));
    }

    @Test
    public void recreatedScreenKeepsOneCallPage() throws Exception {
        ActivityController<ConsultationLogActivity> screen = Robolectric.buildActivity(ConsultationLogActivity.class).setup();
        // Recreation restores saved fragments, and the count of 1 checks that the activity does
        // not add a second call page on top of the restored one.
        screen.recreate();
        screen.get().getSupportFragmentManager().executePendingTransactions();
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CallConsultationFragment).count());
    }
}
