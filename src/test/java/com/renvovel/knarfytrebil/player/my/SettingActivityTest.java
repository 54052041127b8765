/*
 * Clicks each settings row and checks where it leads. Feedback and about start their activities,
 * the rating row shows a toast when no app market is installed, sharing keeps the screen open, and
 * back finishes it. No server or token is used.
 */
package com.renvovel.knarfytrebil.player.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.renvovel.knarfytrebil.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Settings: feedback and about open their screens, sharing goes to the share stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void rowsOpenTheirScreens() {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        a.findViewById(R.id.rl_feedback).performClick();
        // getNextStartedActivity removes the intent it returns, so the next call reads the one
        // started by the about row.
        assertEquals(FeedBackActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.rl_about).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // No app store here: the user is told so. Sharing shows the (empty) share panel.
        a.findViewById(R.id.rl_comment).performClick();
        assertEquals("抱歉,你手机中未安装任何应用市场,先去安装一个吧", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.rl_share).performClick();
        // Sharing leaves the settings screen open.
        assertFalse(a.isFinishing());
        a.findViewById(R.id.backImage).performClick();
        assertEquals(true, a.isFinishing());
    }
}
