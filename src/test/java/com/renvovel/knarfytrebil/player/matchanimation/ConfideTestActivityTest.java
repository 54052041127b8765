/*
 * Runs the eight-question trust test end to end against the test server. A user token and a
 * connected Wi-Fi network are set up first, since the activity needs both before it can send
 * anything. The activity is started from an explicit intent that must resolve, which shows it is
 * declared in the manifest. Eight answer taps then send the answers, start the random match screen
 * and close the test. A direct check-focus call to the server confirms that the answers were
 * recorded.
 */
package com.renvovel.knarfytrebil.player.matchanimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import org.robolectric.shadows.ShadowNetworkInfo;

/** The older copy of the trust test, reached by intent: its answers go to the server, then matching starts. */
@RunWith(RobolectricTestRunner.class)
public class ConfideTestActivityTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        // Fresh harness and server for each test, closed in tearDown.
        run = new AppRun();
        FileUtils.setToken(run.server.addUser("13800000008", "pw123456"));
        // Marks the active network as connected Wi-Fi, so the activity sees a working network
        // before it sends anything.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    @Test
    public void sendsTheEightAnswersAndStartsMatching() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(app, ConfideTestActivity.class.getName());
        // Resolving the intent proves the activity is declared and can be reached by class name.
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        ConfideTestActivity test = Robolectric.buildActivity(ConfideTestActivity.class, intent).setup().get();
        // The label counts questions as current / total, starting at question one of eight.
        assertEquals("1 / 8", ((TextView) test.findViewById(R.id.label)).getText().toString());
        test.findViewById(R.id.ll_right).performClick();
        // One right answer and seven left answers make eight, which ends the test and sends the
        // answers.
        for (int i = 0; i < 7; i++) test.findViewById(R.id.ll_left).performClick();

        Intent match = AppRun.nextStarted();
        assertEquals(com.renvovel.knarfytrebil.player.consultation.matchanimation.RandomMatchActivity.class.getName(),
                match.getComponent().getClassName());
        // The activity stores "1" under "quested" once the answers are sent.
        assertEquals("1", FileUtils.getShareString("quested"));
        // The test screen finishes itself as matching starts.
        assertTrue(test.isFinishing());
        // The server holds the answers: its check now says the test is done.
        assertEquals(0, AppRun.call("/client2/v1/counseling/check-focus?access-token=" + FileUtils.getToken()).get("data").getAsInt());
    }
}
