/*
 * Checks the college record screen against the in-process AppRun server. Each test registers a
 * user, stores its token through FileUtils so the screen's request is signed in, and builds the
 * activity through its whole lifecycle. It then polls with AppRun.await until the asynchronous
 * answer has filled the list, and reads the course row back through the adapter. A fresh AppRun
 * per test, closed afterwards, keeps seeded users and electives from carrying over.
 */
package com.renvovel.knarfytrebil.player.college;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowToast;

/** The college record: the major first, then the chosen electives, three to a row, and the total. */
@RunWith(RobolectricTestRunner.class)
public class CollegeRecordActivityTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    @Test
    public void theRecordListsTheMajorThenTheElectives() throws Exception {
        String token = run.server.addUser("13800000007", "pw");
        FileUtils.setToken(token);
        int a1 = run.server.seedElective("Psychology");
        int a2 = run.server.seedElective("Education");
        // The electives are chosen through the HTTP API rather than seeded as chosen, so the
        // record shows what the server stored after a real choose-elective call; each id goes in
        // as an indexed elective_id[n] parameter.
        AppRun.call("/client2/v2/college/choose-elective?access-token=" + token + "&elective_id[0]=" + a1 + "&elective_id[1]=" + a2);

        CollegeRecordActivity a = Robolectric.buildActivity(CollegeRecordActivity.class).setup().get();
        ListView list = a.findViewById(R.id.listview);
        // The list's header and footer views sit around the rows.
        assertTrue(AppRun.await(() -> list.getAdapter().getCount() == 3));
        // A count of 3 is header, one course row and footer; the total is found by searching the
        // whole ListView, which reaches into its footer.
        assertEquals("合计  0学分", ((TextView) list.findViewById(R.id.tvTotalScore)).getText().toString());
        // Position 1 skips the header; a null convertView makes the adapter inflate a fresh row.
        View row = list.getAdapter().getView(1, null, list);
        // Each cell reads a name, a newline, then the credits; the major cell always carries its
        // fixed label.
        assertEquals("主修课\n0", ((TextView) row.findViewById(R.id.tvMajorClass)).getText().toString());
        assertEquals("Psychology\n0", ((TextView) row.findViewById(R.id.tvEat)).getText().toString());
        assertEquals("Education\n0", ((TextView) row.findViewById(R.id.tvEmotionalQuotient)).getText().toString());
    }

    @Test
    public void withOnlyTheMajorTheOtherCellsKeepTheirPlace() throws Exception {
        FileUtils.setToken(run.server.addUser("13800000007", "pw"));
        CollegeRecordActivity a = Robolectric.buildActivity(CollegeRecordActivity.class).setup().get();
        ListView list = a.findViewById(R.id.listview);
        // With no electives there is still one row, because the major alone fills its first cell.
        assertTrue(AppRun.await(() -> list.getAdapter().getCount() == 3));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvMajorClass).getVisibility());
        // INVISIBLE rather than GONE keeps the empty cells' width, so the major stays in the first
        // third of the row.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.tvEat).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.tvEmotionalQuotient).getVisibility());
    }

    @Test
    public void signedOutTheServersMessageShows() throws Exception {
        // No token is stored, so the server refuses the request; only the appearance of some toast
        // is checked, not its wording.
        Robolectric.buildActivity(CollegeRecordActivity.class).setup();
        assertTrue(AppRun.await(() -> ShadowToast.getTextOfLatestToast() != null));
    }
}
