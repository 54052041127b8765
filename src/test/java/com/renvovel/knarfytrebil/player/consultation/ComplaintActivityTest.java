/*
 * Walks ComplaintActivity through its checks and then reads the saved complaint on
 * ComplaintResultActivity. Submitting checks the cause before the explanation, and each missing
 * field shows its own toast and keeps the screen open. A valid complaint is posted to the AppRun
 * server for the seeded order and closes the screen. The result page, opened with the same
 * record_id, shows the cause, the text and the waiting reply. A second complaint on that order is
 * refused by the server.
 */
package com.renvovel.knarfytrebil.player.consultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A complaint about a call needs a cause and an explanation; its result page shows the reply. */
@RunWith(RobolectricTestRunner.class)
public class ComplaintActivityTest {

    private static final String PHONE = "13800000001";
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        FileUtils.setToken(run.server.addUser(PHONE, "pw123456"));
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    @Test
    public void needsACauseAndAnExplanationThenTheResultAwaitsAReply() throws Exception {
        int lin = run.server.seedCounselor("Lin", "Listens well", 3, true);
        String sn = run.server.seedOrder(PHONE, lin, 300, 0);
        Application app = RuntimeEnvironment.getApplication();
        // The counsellor id travels as a string, and record_id is the order number that the result
        // page and the server key the complaint on.
        ComplaintActivity screen = Robolectric.buildActivity(ComplaintActivity.class, new Intent(app, ComplaintActivity.class)
                .putExtra("counselor_id", String.valueOf(lin)).putExtra("record_id", sn)).setup().get();

        screen.findViewById(R.id.submit).performClick();
        assertEquals("请选择投诉原因", ShadowToast.getTextOfLatestToast());

        // The cause is picked from the drop-down list.
        screen.findViewById(R.id.choose_cause).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ll_bad_attitude).performClick();
        assertEquals("态度不好", ((EditText) screen.findViewById(R.id.et_cause)).getText().toString());
        screen.findViewById(R.id.submit).performClick();
        assertEquals("投诉说明不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.et_complaint_explain)).setText("Late and rude");
        // The counter shows length out of 200: "Late and rude" is 13 characters.
        assertEquals("13/200", ((TextView) screen.findViewById(R.id.tv_complaint_word_count)).getText().toString());
        screen.findViewById(R.id.submit).performClick();
        // Submission waits on the server, so finishing is polled for rather than asserted at once.
        assertTrue(Waits.await(screen::isFinishing));
        assertEquals("投诉成功", ShadowToast.getTextOfLatestToast());

        // The result: cause, explanation, and no reply yet.
        ComplaintResultActivity result = Robolectric.buildActivity(ComplaintResultActivity.class,
                new Intent(app, ComplaintResultActivity.class).putExtra("record_id", sn)).setup().get();
        TextView reply = result.findViewById(R.id.tv_reply);
        // The result page loads from the server by record_id, so the test waits until the reply
        // view has any text. With no reply stored yet, it shows the waiting message.
        assertTrue(Waits.await(() -> reply.getText().length() > 0));
        assertEquals("我们回尽快处理，请耐心等待......", reply.getText().toString());
        assertEquals("态度不好", ((TextView) result.findViewById(R.id.tv_complaint_cause)).getText().toString());
        assertEquals("Late and rude", ((TextView) result.findViewById(R.id.tv_complaint_content)).getText().toString());

        // A second complaint about the same call is refused by the server; the screen stays.
        ComplaintActivity again = Robolectric.buildActivity(ComplaintActivity.class, new Intent(app, ComplaintActivity.class)
                .putExtra("counselor_id", String.valueOf(lin)).putExtra("record_id", sn)).setup().get();
        again.findViewById(R.id.choose_cause).performClick();
        // A different cause is picked this time, which shows that the refusal depends on the order
        // rather than on repeating the same complaint.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ll_no_advice).performClick();
        ((EditText) again.findViewById(R.id.et_complaint_explain)).setText("Again");
        again.findViewById(R.id.submit).performClick();
        assertTrue(Waits.await(() -> "already complained".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertFalse(again.isFinishing());
    }
}
