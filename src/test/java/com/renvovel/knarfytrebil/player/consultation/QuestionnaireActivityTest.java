/*
 * Fills in QuestionnaireActivity step by step and presses submit after each step. The same refusal
 * toast must come back until every shown question has an answer, including the follow-ups and the
 * text of the other choice. Success is checked on both sides: the activity finishes with its
 * success toast, and the server's counselling search turns isTest from UNFINISHED to FINISHED.
 */
package com.renvovel.knarfytrebil.player.consultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The questionnaire: follow-up questions open with their answer, every shown one is required. */
@RunWith(RobolectricTestRunner.class)
public class QuestionnaireActivityTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        FileUtils.setToken(run.server.addUser("13800000001", "pw123456"));
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /** What the consultation tab reads: "UNFINISHED" until the questionnaire is in. */
    private String isTest() throws Exception {
        // Uses the token stored in setUp, so the flag belongs to the same user the activity
        // submits as.
        return AppRun.call("/client2/v2/counseling/search?access-token=" + FileUtils.getToken())
                .getAsJsonObject("data").get("isTest").getAsString();
    }

    @Test
    public void everyShownQuestionIsRequiredThenTheAnswersAreSent() throws Exception {
        // The flag is checked before the activity opens, which proves that the FINISHED at the end
        // comes from this submit.
        assertEquals("UNFINISHED", isTest());
        QuestionnaireActivity q = Robolectric.buildActivity(QuestionnaireActivity.class).setup().get();
        // An empty form is refused.
        q.findViewById(R.id.submit).performClick();
        assertEquals("请完善答案", ShadowToast.getTextOfLatestToast());

        // "Yes" to the first question opens its two follow-ups, which must then be answered.
        ((RadioGroup) q.findViewById(R.id.first_one)).check(R.id.first_one_a);
        ((RadioGroup) q.findViewById(R.id.first_two)).check(R.id.first_two_b);
        ((CheckBox) q.findViewById(R.id.first_three_one)).setChecked(true);
        // Choosing first_one_a reveals two follow-up groups that are still unanswered, so the
        // submit is refused again.
        q.findViewById(R.id.submit).performClick();
        assertEquals("请完善答案", ShadowToast.getTextOfLatestToast());
        RadioGroup followUp1 = q.findViewById(R.id.first_one_second_one);
        RadioGroup followUp2 = q.findViewById(R.id.first_one_second_two);
        // The follow-up choices are picked by child index, reached through their group.
        followUp1.check(followUp1.getChildAt(1).getId());
        followUp2.check(followUp2.getChildAt(0).getId());

        // "Other" needs its text.
        ((CheckBox) q.findViewById(R.id.first_three_two)).setChecked(true);
        // Ticking the other option without any text makes the form incomplete again, and the
        // activity stays open.
        q.findViewById(R.id.submit).performClick();
        assertEquals("请完善答案", ShadowToast.getTextOfLatestToast());
        assertFalse(q.isFinishing());
        ((EditText) q.findViewById(R.id.first_three_editText)).setText("  Sleep  ");
        q.findViewById(R.id.submit).performClick();
        // Text padded with spaces is accepted. Sending is asynchronous, so the finish is polled.
        assertTrue(Waits.await(q::isFinishing));
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertEquals("FINISHED", isTest());
    }
}
