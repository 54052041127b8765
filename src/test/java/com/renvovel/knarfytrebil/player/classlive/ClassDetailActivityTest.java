/*
 * Drives ClassDetailActivity against the AppRun test server, with a seeded counselor, class tag
 * and classes. The open helper builds the screen for a course id and waits until the counselor's
 * name appears, which marks the detail as loaded. The tests then check several things: the
 * recorded audio handed to the MediaPlayer, the intent that starts ClassIMActivity, the disabled
 * entry of a class that has not started, and the collect and follow toggles, which follow the
 * server and are read back when the screen is reopened. They also check the share dialog,
 * including that it is gone after the activity is recreated. Private activity fields are read
 * through the reflective field helper.
 */
package com.renvovel.knarfytrebil.player.classlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.dialog.ShareCommandDialog;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.view.AttentView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

/** A class's detail: what it shows, its recorded audio, collect, follow, share and the way in. */
@RunWith(RobolectricTestRunner.class)
public class ClassDetailActivityTest {

    private AppRun run;
    /**
     * Base address of the test server, read from a system property. Clip URLs are built from it so
     * the test can compare them exactly with the player's data source.
     */
    private String base;
    /**
     * Id returned by the server for the seeded counselor "Lin"; every class in these tests uses
     * this counselor.
     */
    private int lin;
    /**
     * Id of the seeded class tag that each seeded class is filed under.
     */
    private int tag;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        base = System.getProperty("player.server");
        FileUtils.setToken(run.server.addUser("13800000021", "pw"));
        lin = run.server.seedCounselor("Lin", "Listens well", 2, true, "family");
        tag = run.server.seedClassTag("Growth");
        // Every media source reports 30000 ms of length and a preparation delay of 0, so the
        // shadow player prepares as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /**
     * Waiting for the counselor's name makes sure the server's detail reply has been applied
     * before any assertion about buttons or audio.
     */
    private ClassDetailActivity open(int courseId) throws InterruptedException {
        ClassDetailActivity detail = Robolectric.buildActivity(ClassDetailActivity.class,
                new Intent().putExtra("courseId", courseId)).setup().get();
        TextView name = detail.findViewById(R.id.consultantName);
        assertTrue(ClassLiveTabTest.await(() -> "Lin".equals(name.getText().toString())));
        return detail;
    }

    @Test
    public void aRecordedClassPlaysItsAudioThroughTheCacheAndOpensItsPlayback() throws Exception {
        // In these tests a class seeded with 2 in this position can be entered and has playable
        // audio, while one seeded with 0 (next test) has not started yet.
        int course = run.server.seedClass(tag, lin, "Sleep well", "Rest", 2, null);
        // Two messages are seeded: a text message, and one whose content is an audio address on
        // the test server. The audio one becomes the clip the detail plays.
        run.server.seedClassMessage(course, 1, "Welcome");
        run.server.seedClassMessage(course, 3, base + "/files/part1.mp3?x=30");
        ClassDetailActivity detail = open(course);
        assertEquals("Sleep well", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(detail.findViewById(R.id.classModuleBtn).isEnabled());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.audio_control).getVisibility());

        // Play: the clip goes to the player through the cache proxy (the file is not cached yet,
        // so its address on the server is handed out) and starts once prepared.
        detail.findViewById(R.id.play_button).performClick();
        // The player is private to the activity, so it is read by reflection. The test then works
        // on the same instance the screen uses.
        MediaPlayer player = field(detail, "mMediaPlayer");
        // The address is expected unchanged because nothing is cached yet, so the cache proxy
        // hands out the server address itself.
        assertEquals(DataSource.toDataSource(base + "/files/part1.mp3?x=30"), shadowOf(player).getDataSource());
        // Preparing completes through the main looper, so playback only starts after the looper is
        // idled inside await.
        assertTrue(ClassLiveTabTest.await(player::isPlaying));

        // The class room opens in playback mode, and the audio here pauses.
        detail.findViewById(R.id.classModuleBtn).performClick();
        Intent room = shadowOf(detail).getNextStartedActivity();
        assertEquals(ClassIMActivity.class.getName(), room.getComponent().getClassName());
        assertTrue(room.getBooleanExtra("isPlayBack", false));
        // The room gets the same course id and title that the detail loaded, together with the
        // playback flag.
        assertEquals(course, room.getIntExtra("courseId", 0));
        assertEquals("Sleep well", room.getStringExtra("title"));
        assertFalse(player.isPlaying());
    }

    @Test
    public void aComingClassCannotBeEnteredYetAndHasNoAudio() throws Exception {
        // Status 0 gives a class that has not started yet.
        ClassDetailActivity detail = open(run.server.seedClass(tag, lin, "Eat well", "", 0, null));
        TextView enter = detail.findViewById(R.id.classModuleBtn);
        assertFalse(enter.isEnabled());
        assertEquals("即将开始", enter.getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.audio_control).getVisibility());
        // The view count is hidden for this class, along with the audio controls.
        assertEquals(View.GONE, detail.findViewById(R.id.tv_viewNum).getVisibility());
    }

    @Test
    public void collectAndFollowFollowTheServerAndShareCopiesTheCommand() throws Exception {
        int course = run.server.seedClass(tag, lin, "Sleep well", "", 2, null);
        ClassDetailActivity detail = open(course);

        CheckBox collect = detail.findViewById(R.id.collect_check);
        assertFalse(collect.isChecked());
        // Each answer of the server flips the state; the box shows it.
        collect.performClick();
        // collectStatus is expected to rise by one for each answered click. Waiting for 1, then 2,
        // then 3 therefore waits for each server reply in turn, and after odd counts the box is
        // checked.
        assertTrue(ClassLiveTabTest.await(() -> collectStatus(detail) == 1));
        assertTrue(collect.isChecked());
        collect.performClick();
        assertTrue(ClassLiveTabTest.await(() -> collectStatus(detail) == 2));
        assertFalse(collect.isChecked());

        AttentView follow = detail.findViewById(R.id.attentCheck);
        follow.performClick();
        assertTrue(ClassLiveTabTest.await(follow::isAttent));
        // Reopened, the detail reads both states back from the server.
        collect.performClick();
        // A third collect is made so that the reopened screen has both collect and follow set on
        // the server and can read them back.
        assertTrue(ClassLiveTabTest.await(() -> collectStatus(detail) == 3));
        // A second, independent screen for the same course. Its states can only come from the
        // server, not from the first screen's views.
        ClassDetailActivity again = open(course);
        assertTrue(((AttentView) again.findViewById(R.id.attentCheck)).isAttent());
        assertTrue(((CheckBox) again.findViewById(R.id.collect_check)).isChecked());

        // Share: the command dialog copies the class's command to the clipboard.
        detail.findViewById(R.id.share_btn).performClick();
        // The dialog is added through a fragment transaction, so pending transactions are run
        // first or the search below would not find it.
        detail.getSupportFragmentManager().executePendingTransactions();
        ShareCommandDialog share = (ShareCommandDialog) detail.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ShareCommandDialog).findFirst().get();
        // The dialog's view is created on the looper; this waits for it but does not assert,
        // because the next line needs the view anyway.
        ClassLiveTabTest.await(() -> share.getView() != null);
        share.getView().findViewById(R.id.copy_command).performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        String command = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied command embeds the class title and its id between # marks, around fixed text.
        assertEquals("【Sleep well】复制这条口令#" + course + "#，打开App即可查看该课程", command);
        // Copying also closes the dialog; the wait lets the dismissal run before isAdded is
        // checked.
        ClassLiveTabTest.await(() -> !share.isAdded());
        assertFalse(share.isAdded());
    }

    /**
     * Wraps the reflective read so it can be used inside a BooleanSupplier lambda, which cannot
     * throw checked exceptions. Any reflection failure becomes an AssertionError and fails the
     * test.
     */
    private static int collectStatus(ClassDetailActivity detail) {
        try {
            return ClassDetailActivityTest.<Integer>field(detail, "collectStatus");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    @Test
    public void aShareDialogShowingWhenTheScreenTurnsCloses() throws Exception {
        int course = run.server.seedClass(tag, lin, "Sleep well", "", 2, null);
        ActivityController<ClassDetailActivity> c = Robolectric.buildActivity(ClassDetailActivity.class,
                new Intent().putExtra("courseId", course)).setup();
        c.get().findViewById(R.id.share_btn).performClick();
        c.get().getSupportFragmentManager().executePendingTransactions();
        // recreate destroys the activity and builds a new one, as a rotation does. The dialog that
        // was showing must not be restored in the new instance.
        c.recreate();
        c.get().getSupportFragmentManager().executePendingTransactions();
        assertFalse(c.get().getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ShareCommandDialog));
    }
}
