/*
 * Checks the app-update path end to end against the AppRun server. A seeded version record makes
 * the main, about and organisation screens offer an update; confirming it downloads the seeded
 * package bytes and starts the system installer with a content URI. The main screen's path goes
 * through ApkUpdateService, which the tests build and start by hand from the intent the screen
 * started. They then watch for the finished file, the install intent, the cleared notification and
 * the service stopping itself. Other tests cover a forced update that cannot be dismissed, a
 * package the server does not have, a version that is not newer, a downloaded file that is not
 * handed to the installer, and a restart with a null intent. setUp seeds a fixed pseudo-random
 * package, mounts external storage, pauses frames and clears FileProvider's cached roots before
 * each test.
 */
package com.renvovel.knarfytrebil.player.http.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.OrganizationActivity;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.TelluMainActivity;
import com.renvovel.knarfytrebil.player.dialog.CommonDialog;
import com.renvovel.knarfytrebil.player.my.AboutActivity;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.Downloads;

/**
 * The version check offers a newer package from the server; the update downloads it with
 * progress from the stand-in's download host and hands it to the installer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppRun run;
    private byte[] apk;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        FileUtils.setRoleChoose("1");
        // 300 KB from Random seeded with 1, so every run serves the same bytes and the
        // byte-for-byte comparisons below mean something. The file is seeded under the name that
        // the URLs in the tests end with.
        apk = new byte[300 * 1024];
        new Random(1).nextBytes(apk);
        Downloads.seedFile(run.server, "player-80.apk", apk);
        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES);
        // Mounted, because the downloads are written under getExternalStorageDirectory().
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowChoreographer.setPaused(true);
        forgetFileProviderRoots();
    }

    /**
     * FileProvider keeps each authority's roots in a static cache for the life of the process, but
     * every Robolectric test has its own storage folders: roots cached by an earlier test (a camera
     * photo's) would refuse this test's package file, and the service would delete it unopened.
     */
    private static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        // Holds the map's own monitor while clearing it, as FileProvider does when it reads or
        // fills this cache.
        synchronized (cache.get(null)) {
            ((Map<?, ?>) cache.get(null)).clear();
        }
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /**
     * Like AppRun.await, moving the clock too: frames are paused (endless animations), and a shown
     * dialog's pending frame holds the main looper's other work until the clock moves.
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        return AppRun.await(condition);
    }

    /** The update prompt the screen shows, once the version answer is in. */
    private static CommonDialog prompt(FragmentActivity screen) throws InterruptedException {
        // A one-slot array, so the lambda can hand out the dialog it finds.
        CommonDialog[] found = new CommonDialog[1];
        await(() -> {
            // Runs pending fragment transactions on each poll, so a dialog committed since the
            // last check already counts as added.
            screen.getSupportFragmentManager().executePendingTransactions();
            screen.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof CommonDialog && f.isAdded())
                    .findFirst().ifPresent(f -> found[0] = (CommonDialog) f);
            return found[0] != null;
        });
        // Null if the wait ran out before any prompt appeared.
        return found[0];
    }

    private static File downloaded(String name) {
        // The folder under the external storage root where the service and the about screen are
        // expected to save packages; the caller picks the file name.
        return new File(new File(Environment.getExternalStorageDirectory(), "xiaoyuanjia"), name);
    }

    private ServiceController<ApkUpdateService> update(Intent start) {
        // Built with the start intent the screen produced, so onCreate and onStartCommand see what
        // a real start would. startCommand(0, 1) passes flags 0 and start id 1.
        ServiceController<ApkUpdateService> c = Robolectric.buildService(ApkUpdateService.class, start).create();
        c.startCommand(0, 1);
        return c;
    }

    @Test
    public void mainScreenOffersTheNewVersionAndTheServiceDownloadsAndInstallsIt() throws Exception {
        // Version code 80 is above the app's 79 (see the about test), so an offer is due. The
        // third argument is 0 here and 1 in the forced test below. The URL's last segment names
        // the file seeded in setUp.
        run.server.seedVersion(80, "4.3.0", 0, "https://download.app.example/files/player-80.apk", "新版本");
        TelluMainActivity main = Robolectric.buildActivity(TelluMainActivity.class).setup().get();
        CommonDialog dialog = prompt(main);
        // Not a forced update, so the prompt can be dismissed.
        assertTrue(dialog.isCancelable());
        dialog.getView().findViewById(R.id.confirm).performClick();

        // The prompt starts the service instead of downloading by itself, and the URL travels in
        // the REQUEST_URL_DATA extra.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ApkUpdateService.class.getName(), start.getComponent().getClassName());
        assertEquals("https://download.app.example/files/player-80.apk", start.getStringExtra(ApkUpdateService.REQUEST_URL_DATA));

        ApkUpdateService service = update(start).get();
        Intent[] install = new Intent[1];
        File file = downloaded("player-80.apk");
        // Polls until the install intent has been seen and the file is complete. Once found, the
        // intent is kept: getNextStartedActivity removes each intent it returns, so a later poll
        // would get null.
        assertTrue(await(() -> (install[0] != null || (install[0] = shadowOf(app).getNextStartedActivity()) != null)
                && file.length() == apk.length));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("content", install[0].getData().getScheme());
        // The whole URI is the failure message, so a wrong path shows in full.
        assertTrue(install[0].getData().toString(), install[0].getData().getPath().endsWith("/xiaoyuanjia/player-80.apk"));
        // Done: the progress notification is gone and the service has stopped.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void forcedUpdateCannotBeDismissedAndAMissingPackageStopsTheService() throws Exception {
        // Version 81 with the forced value 1, and a URL whose file was never seeded, so the
        // download cannot succeed.
        run.server.seedVersion(81, "4.4.0", 1, "https://download.app.example/files/gone.apk", "");
        TelluMainActivity main = Robolectric.buildActivity(TelluMainActivity.class).setup().get();
        CommonDialog dialog = prompt(main);
        assertFalse(dialog.isCancelable());
        dialog.getView().findViewById(R.id.confirm).performClick();

        ApkUpdateService service = update(shadowOf(app).getNextStartedService()).get();
        // Even after the failed download the service stops itself; no installer is started and no
        // file is left behind.
        assertTrue(await(() -> shadowOf(service).isStoppedBySelf()));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(downloaded("gone.apk").exists());
    }

    @Test
    public void aboutScreenChecksTheVersionAndDownloadsTheOfferedPackage() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Not newer than the app (79): nothing to offer.
        run.server.seedVersion(79, "4.2.9", 0, "https://download.app.example/files/player-80.apk", "");
        about.findViewById(R.id.rl_check_update).performClick();
        assertTrue(await(() -> "当前已为最新版本".equals(ShadowToast.getTextOfLatestToast())));

        // With version 80 seeded, the same button now brings up the prompt.
        run.server.seedVersion(80, "4.3.0", 0, "https://download.app.example/files/player-80.apk", "");
        about.findViewById(R.id.rl_check_update).performClick();
        prompt(about).getView().findViewById(R.id.confirm).performClick();
        // The about screen saves under its own fixed file name, not the one at the end of the URL.
        File file = downloaded("xiaoyuanjia.apk");
        assertTrue(await(() -> file.length() == apk.length));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // The file is no package signed like the app, so the installer is not opened.
        assertTrue(await(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The organisation screen's update offer, once the version answer is in. */
    private static AlertDialog offer() throws InterruptedException {
        // The organisation screen shows its offer as a platform AlertDialog, not as a CommonDialog
        // fragment, so it is found through Robolectric's record of alert dialogs.
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void organizationScreenDownloadsTheOfferedPackageForTheInstaller() throws Exception {
        run.server.seedVersion(80, "4.3.0", 0, "https://download.app.example/files/player-80.apk", "新版本");
        // The controller is not kept, because the offer is reached through the alert-dialog
        // record.
        Robolectric.buildActivity(OrganizationActivity.class).setup();
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] install = new Intent[1];
        // This screen saves straight under the external storage root, not in the folder the
        // service uses.
        File file = new File(Environment.getExternalStorageDirectory(), "xiaoyuanjia.apk");
        // The file is read only after the installer intent is seen, which marks the download as
        // finished.
        assertTrue(await(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("content", install[0].getData().getScheme());
        assertTrue(install[0].getData().getPath().endsWith("/xiaoyuanjia.apk"));
    }

    @Test
    public void organizationScreensForcedUpdateStaysAndAFailedDownloadInstallsNothing() throws Exception {
        run.server.seedVersion(81, "4.4.0", 1, "https://download.app.example/files/gone.apk", "");
        Robolectric.buildActivity(OrganizationActivity.class).setup();
        AlertDialog offer = offer();
        // Back is sent to the dialog itself, as a back press would be while the dialog has focus.
        offer.onBackPressed();
        assertTrue(offer.isShowing());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aStickyRestartWithoutItsIntentStartsNothing() throws Exception {
        // Created with no start intent.
        ServiceController<ApkUpdateService> c = Robolectric.buildService(ApkUpdateService.class).create();
        // Killed mid-download, the sticky service is started again by the system with no intent.
        c.get().onStartCommand(null, 0, 1);
        // With a null intent neither a download nor the installer is started.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Destroyed here, because tearDown only closes the run.
        c.destroy();
    }
}
