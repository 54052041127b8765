/*
 * Checks ConsultantDetailActivity as the counsellor list opens it, passing a
 * NewConsultationIndexInfo row taken from the AppRun server's search. The first test reads the
 * page's fields and then presses the call button in three states: signed out, signed in with
 * nothing owed, and with an unpaid random-channel order. Each state leads to a different started
 * activity. The second test covers a counsellor with price 0. The microphone permission and
 * Waits.onWifi are applied before each test, and the sign-in state is switched through
 * FileUtils.setToken.
 */
package com.renvovel.knarfytrebil.player.consultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.login.LoginActivity;
import com.renvovel.knarfytrebil.player.module.NewConsultationIndexInfo;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Map;

/** A counsellor's page: what it shows, and its call button routed by the open orders. */
@RunWith(RobolectricTestRunner.class)
public class ConsultantDetailActivityTest {

    private static final String PHONE = "13800000001";
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // Granted before every test, so the call paths run with the microphone permission already
        // held.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Waits.onWifi();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /** The counsellor as the list hands it on: the first row of the server's search. */
    private NewConsultationIndexInfo listed(String token) throws Exception {
        // Parses the first row of the server's search answer with Gson, so the page gets the same
        // object the list would pass on. With one seeded counsellor, that row is always the one
        // under test.
        return new Gson().fromJson(AppRun.call("/client2/v2/counseling/search?access-token=" + token)
                .getAsJsonObject("data").getAsJsonArray("list").get(0), NewConsultationIndexInfo.class);
    }

    private static ConsultantDetailActivity open(NewConsultationIndexInfo info) {
        return Robolectric.buildActivity(ConsultantDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConsultantDetailActivity.class).putExtra("info", info)).setup().get();
    }

    @Test
    public void callButtonAsksForLoginThenCallsOrOpensTheBillOfARandomCall() throws Exception {
        String token = run.server.addUser(PHONE, "pw123456");
        // The trailing arguments are tags; with no rank yet, the page shows no_evaluate instead of
        // the star bar.
        int lin = run.server.seedCounselor("Lin", "Listens well", 3, true, "family", "study");
        NewConsultationIndexInfo info = listed(token);

        // Shown: name, price, both tags; no rank yet, so "no evaluation" instead of stars.
        ConsultantDetailActivity page = open(info);
        assertEquals("Lin", ((TextView) page.findViewById(R.id.nameTextView)).getText().toString());
        assertEquals("3", ((TextView) page.findViewById(R.id.priceTextView)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_evaluate).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.ratingbar_radish).getVisibility());

        // Signed out: the call button leads to the login.
        FileUtils.setToken("");
        page.findViewById(R.id.ll_voice).performClick();
        assertEquals(LoginActivity.class.getName(), Waits.nextStarted().getComponent().getClassName());

        // Signed in, nothing to pay: the call starts, its details in the application's map.
        FileUtils.setToken(token);
        page.findViewById(R.id.ll_voice).performClick();
        Intent call = Waits.nextStarted();
        assertEquals(CallingActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(String.valueOf(lin), call.getStringExtra("counselorId"));
        // Besides the intent extra, the call details are left in the application's shared map. The
        // test pins consultantname, flag and G34G there.
        Map<String, Object> details = PlayApplication.getMyApplication().getMap();
        assertEquals("Lin", details.get("consultantname"));
        assertEquals("fix", details.get("flag"));
        assertEquals(false, details.get("G34G"));

        // An unpaid random call (channel 1) of 1 h 2 min 5 s: its bill opens, the time split up.
        String sn = run.server.seedOrder(PHONE, lin, 3725, 1);
        page.findViewById(R.id.ll_voice).performClick();
        Intent pay = Waits.nextStarted();
        assertEquals(RandomPayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(sn, pay.getStringExtra("orderId"));
        assertEquals(1, pay.getIntExtra("hour", -1));
        assertEquals(2, pay.getIntExtra("minute", -1));
        assertEquals(5, pay.getIntExtra("second", -1));
    }

    @Test
    public void aFreeCounsellorShowsNoPrice() throws Exception {
        String token = run.server.addUser(PHONE, "pw123456");
        // Price 0 hides the price, its unit and the label row, and opening the page starts nothing
        // by itself.
        run.server.seedCounselor("Mei", "Free talks", 0, false);
        ConsultantDetailActivity page = open(listed(token));
        assertEquals(View.GONE, page.findViewById(R.id.priceTextView).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.fenTv).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.ll_lable).getVisibility());
        assertNull(Shadows.shadowOf(page).getNextStartedActivity());
    }
}
