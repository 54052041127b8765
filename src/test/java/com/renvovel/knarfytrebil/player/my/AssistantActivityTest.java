/*
 * Runs the assistant chat with a server user. A whitespace-only message is refused with a toast. A
 * real message is added as the list's last row, and it is sent only when the adapter builds that
 * row's view. Opening the screen with a "hasNewMessage" extra loads the history from the server,
 * which must end with the sent text. Changing that row to an incoming message of an unknown type
 * and redrawing it shows such rows are hidden.
 */
package com.renvovel.knarfytrebil.player.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.module.my.AssistantInfo;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The assistant chat: a text is sent when its row is drawn and comes back in the history. */
@RunWith(RobolectricTestRunner.class)
public class AssistantActivityTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // The chat calls need a signed-in user's token.
        FileUtils.setToken(run.server.addUser("13800000001", "abc12345"));
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    @Test
    public void sentTextIsKeptAndOtherIncomingRowsHide() throws Exception {
        AssistantActivity a = Robolectric.buildActivity(AssistantActivity.class).setup().get();
        ListView list = a.findViewById(R.id.list);
        ((EditText) a.findViewById(R.id.edit_message)).setText("   ");
        // Three spaces are refused with a toast.
        a.findViewById(R.id.btn_send).performClick();
        assertEquals("不能发送空格", ShadowToast.getTextOfLatestToast());

        ((EditText) a.findViewById(R.id.edit_message)).setText("I can't sleep");
        a.findViewById(R.id.btn_send).performClick();
        // The new message is appended, so it is the last adapter position.
        int last = list.getAdapter().getCount() - 1;
        AssistantInfo sent = (AssistantInfo) list.getAdapter().getItem(last);
        // The list draws the row (as its layout pass would).
        list.getAdapter().getView(last, null, list);
        // The send starts from the row's getView and completes later, so the test polls until the
        // status reads 0.
        assertTrue("sent once its row is drawn", AppRun.await(() -> sent.getSendStatus() == 0));

        // Opened with news (as a push opens it), the screen loads the history.
        AssistantActivity again = Robolectric.buildActivity(AssistantActivity.class,
                new Intent().putExtra("hasNewMessage", true)).setup().get();
        // The history comes from the server, so its last entry must be the text sent above.
        ListView history = again.findViewById(R.id.list);
        assertTrue(AppRun.await(() -> history.getAdapter().getCount() > 0
                && "I can't sleep".equals(((AssistantInfo) history.getAdapter().getItem(history.getAdapter().getCount() - 1)).getContent())));

        // An incoming row of a type the app does not know is hidden (it has no failure icon).
        AssistantInfo other = (AssistantInfo) history.getAdapter().getItem(history.getAdapter().getCount() - 1);
        // Sender 2 with message type 4 makes this row an incoming message of a type the adapter
        // has no layout for.
        other.setSender(2);
        other.setMessageType(4);
        View row = history.getAdapter().getView(history.getAdapter().getCount() - 1, null, history);
        // Such a row is drawn with its root gone, so nothing of it shows.
        assertEquals(View.GONE, row.findViewById(R.id.ll_root).getVisibility());
    }
}
