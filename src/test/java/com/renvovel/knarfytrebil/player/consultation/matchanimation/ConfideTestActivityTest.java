/*
 * Drives ConfideTestActivity under Robolectric against AppRun's server. setUp signs a user in,
 * resets the saved question index and answers in FileUtils' shares, and puts the device on Wi-Fi.
 * The test answers three questions, destroys the screen, reopens it, and checks that progress
 * resumes from those shares. It then answers the last five, so the answers reach the server and
 * RandomMatchActivity is started. tearDown closes the run, so the next test starts from a fresh
 * server.
 */
package com.renvovel.knarfytrebil.player.consultation.matchanimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The eight-question trust test before random matching: saved progress, then the match. */
@RunWith(RobolectricTestRunner.class)
public class ConfideTestActivityTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        FileUtils.setToken(run.server.addUser("13800000001", "pw123456"));
        // This starts at the first question with no answers. The "4 / 8" label and the eight-entry
        // list checked later then count only this test's clicks.
        FileUtils.setShareInt("questionIndex", 0);
        FileUtils.setShareString("questionAnswers", "");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    @Test
    public void answersAreKeptAcrossVisitsAndTheLastOneSendsThemAndStartsMatching() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One left click followed by two right clicks is recorded as 0, 1, 1, as the list asserted
        // further down shows: left gives 0 and right gives 1.
        ActivityController<ConfideTestActivity> first = Robolectric.buildActivity(ConfideTestActivity.class).setup();
        first.get().findViewById(R.id.ll_left).performClick();
        first.get().findViewById(R.id.ll_right).performClick();
        first.get().findViewById(R.id.ll_right).performClick();
        // The whole lifecycle is torn down, so the reopened screen can only learn the progress
        // from what was saved, not from memory.
        first.pause().stop().destroy();

        // Back later: on question 4 with the three answers kept.
        ConfideTestActivity test = Robolectric.buildActivity(ConfideTestActivity.class).setup().get();
        // Three answers were saved, so the index stands at 3, and the label shows the index plus
        // one out of eight.
        assertEquals("4 / 8", ((TextView) test.findViewById(R.id.label)).getText().toString());
        // Five left clicks fill questions 4 to 8 with 0, giving [0, 1, 1, 0, 0, 0, 0, 0]. The
        // eighth answer is the one that sends the list and starts matching.
        for (int i = 0; i < 5; i++) test.findViewById(R.id.ll_left).performClick();
        assertEquals("[0, 1, 1, 0, 0, 0, 0, 0]", FileUtils.getShareString("questionAnswers"));

        Intent match = AppRun.nextStarted();
        assertEquals(RandomMatchActivity.class.getName(), match.getComponent().getClassName());
        // The default is true, so this passes only if the extra is present and set to false.
        assertFalse(match.getBooleanExtra("onekeyCall", true));
        assertEquals("1", FileUtils.getShareString("quested"));
        assertTrue(test.isFinishing());
        // The server now holds the answers: the consultation tab's check says the test is done.
        assertEquals(0, checkFocus());
    }

    private int checkFocus() throws Exception {
        // The URL carries the stored token. The answer's "data" field is read as an int, which
        // fails if the server leaves that field out.
        return AppRun.call("/client2/v1/counseling/check-focus?access-token=" + FileUtils.getToken()).get("data").getAsInt();
    }
}
