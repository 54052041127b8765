/*
 * Exercises the About screen against the test server. A 300 KB file is written into the video
 * cache so the size label has something to show. The two info rows each start their own screen.
 * Update checks hit the server twice: first with no newer version seeded, then with one seeded.
 * The cache-cleanup row asks for confirmation in a dialog before it deletes anything. shownDialog
 * is the way to find the dialog each row opened.
 */
package com.renvovel.knarfytrebil.player.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.util.CacheUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** About: info screens, the update check against the server, the cache size and cleanup. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * Harness with its own server, closed after each test.
     */
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    private static DialogFragment shownDialog(AboutActivity a) {
        // Runs committed transactions first, so a dialog shown a moment ago is in the fragment
        // list; returns the first DialogFragment found, or null.
        a.getSupportFragmentManager().executePendingTransactions();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) return (DialogFragment) f;
        }
        return null;
    }

    @Test
    public void infoScreensUpdateCheckAndCacheCleanup() throws Exception {
        File dir = CacheUtil.getVideoCacheDir();
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "clip.mp4"))) {
            // 300 × 1024 bytes makes a size the label reports in KB.
            out.write(new byte[300 * 1024]);
        }
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView size = a.findViewById(R.id.cache_size);
        // The size is computed later, so the test waits for the label to end in "KB".
        assertTrue(AppRun.await(() -> size.getText().toString().endsWith("KB")));

        a.findViewById(R.id.rl_about_us).performClick();
        assertEquals(AboutUsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.rl_copyright).performClick();
        assertEquals(FunctionAboutUsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The server offers nothing newer than this build.
        a.findViewById(R.id.rl_check_update).performClick();
        // No version is seeded yet, so the server offers nothing newer and the "already latest"
        // toast appears.
        assertTrue(AppRun.await(() -> "当前已为最新版本".equals(ShadowToast.getTextOfLatestToast())));
        // A newer version is offered for download.
        run.server.seedVersion(80, "4.3.0", 0, "http://downloads.example/app.apk", "Faster calls");
        // With version 80 seeded, the same check offers a download in a dialog.
        a.findViewById(R.id.rl_check_update).performClick();
        assertTrue(AppRun.await(() -> shownDialog(a) != null));
        shownDialog(a).dismiss();
        // Removes the dismissed dialog now, so the next shownDialog call finds the cleanup dialog
        // instead of this one.
        a.getSupportFragmentManager().executePendingTransactions();

        a.findViewById(R.id.rl_consult_call).performClick();
        // Confirming the cleanup dialog deletes the cache; the label then reads "0K" and the
        // measured size is 0.
        shownDialog(a).getView().findViewById(R.id.confirm).performClick();
        assertTrue(AppRun.await(() -> "0K".equals(size.getText().toString())));
        assertEquals(0, CacheUtil.getVideoCacheSizes());
    }
}
