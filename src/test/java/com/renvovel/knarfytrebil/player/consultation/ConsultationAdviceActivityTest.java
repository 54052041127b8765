/*
 * Opens ConsultationAdviceActivity with a SuggestionInfo built as the server's suggest answer
 * would be, plus the order and counsellor extras the screen reads. It checks how findings are
 * paired with their levels, the round trip to CommentActivity for a result, and the call-again
 * button. Each test signs a user in on a fresh AppRun, grants the microphone permission and
 * applies Waits.onWifi before any screen is built.
 */
package com.renvovel.knarfytrebil.player.consultation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.module.SuggestionInfo;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A counsellor's advice on a call: its findings by level, rating the call, calling again. */
@RunWith(RobolectricTestRunner.class)
public class ConsultationAdviceActivityTest {

    private static final String PHONE = "13800000001";
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        FileUtils.setToken(run.server.addUser(PHONE, "pw123456"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Waits.onWifi();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    @Test
    public void showsFindingsByLevelRatesTheCallAndCallsAgain() throws Exception {
        int lin = run.server.seedCounselor("Lin", "Listens well", 3, true);
        // An order of length 0 leaves nothing owed, so calling again goes straight to the call.
        String sn = run.server.seedOrder(PHONE, lin, 0, 0);
        // The advice as the pay-password screen hands it on (the server's "suggest" answer).
        SuggestionInfo advice = new Gson().fromJson("{content:'Sleep before midnight',type:['Anxiety','Mood'],"
                + "level:['2','4'],time:'1700000000'}", SuggestionInfo.class);
        Application app = RuntimeEnvironment.getApplication();
        ConsultationAdviceActivity screen = Robolectric.buildActivity(ConsultationAdviceActivity.class, new Intent(app, ConsultationAdviceActivity.class)
                .putExtra("info", advice).putExtra("order_sn", sn).putExtra("record_id", sn).putExtra("name", "Lin")
                .putExtra("avatar", "").putExtra("counselor_id", String.valueOf(lin)).putExtra("is_comment", "0")
                .putExtra("price", 3f).putExtra("total", 0f)).setup().get();
        assertEquals("Sleep before midnight", ((TextView) screen.findViewById(R.id.tv_content)).getText().toString());
        // Each type is joined with the label for its level by index: Anxiety with '2' and Mood
        // with '4'. The pairs are separated by a newline.
        assertEquals("Anxiety: 轻度\nMood: 重度", ((TextView) screen.findViewById(R.id.tv_type_level)).getText().toString());

        // Rating: the rating screen opens; once rated, the button shows the rating instead.
        TextView comment = screen.findViewById(R.id.to_comment);
        comment.performClick();
        // The rating screen is started for a result. receiveResult with 200 stands for a
        // successful rating and changes the button's label.
        Intent rate = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CommentActivity.class.getName(), rate.getComponent().getClassName());
        // from is "1" here, while the bill screen passes "3".
        assertEquals("1", rate.getStringExtra("from"));
        shadowOf(screen).receiveResult(rate, 200, null);
        assertEquals("查看评价", comment.getText().toString());

        // Calling again: nothing to pay, so the call starts.
        shadowOf(app).clearNextStartedActivities();
        screen.findViewById(R.id.consultation_again).performClick();
        Intent call = Waits.nextStarted();
        assertEquals(CallingActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("Lin", PlayApplication.getMyApplication().getMap().get("consultantname"));
    }
}
