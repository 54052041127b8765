/*
 * Covers QR login across QRCodeActivity and QRScanResultActivity against AppRun's server. The test
 * calls the scanner's analyzeCallback directly with decoded text. The scanner checks the code on
 * the server and then starts the result screen with the encoded code and the school name. The
 * result screen's login button confirms the code and opens the main screen. Failures show a toast
 * and start nothing. Each test signs in a fresh user in setUp, and some then swap the token or
 * skip seeding to reach the refusal paths.
 */
package com.renvovel.knarfytrebil.player.consultation.qrcodescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.TelluMainActivity;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * QR login: a code scanned in QRCodeActivity (the camera stood in for, so the test hands the
 * decoded text to the screen's own scan callback) is checked and then confirmed on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class QRLoginTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        FileUtils.setToken(run.server.addUser("13800000001", "abc12345"));
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    @Test
    public void scannedCodeIsConfirmedOnTheServer() throws Exception {
        // The code contains a space and an ampersand, which makes its encoding before it is passed
        // on visible.
        run.server.seedQrcode("web 1&a", "Sunny School");
        QRCodeActivity scanner = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        // The image argument is null because only the decoded text is used on this path.
        scanner.analyzeCallback.onAnalyzeSuccess(null, "web 1&a");
        Intent next = AppRun.nextStarted();
        assertEquals(QRScanResultActivity.class.getName(), next.getComponent().getClassName());
        // This is form-style encoding: the space becomes "+" and "&" becomes "%26", turning "web
        // 1&a" into "web+1%26a".
        assertEquals("web+1%26a", next.getStringExtra("qrcode"));
        assertEquals("Sunny School", next.getStringExtra("name"));

        QRScanResultActivity result = Robolectric.buildActivity(QRScanResultActivity.class, next).setup().get();
        // The name shown is a fixed prefix followed by the name extra from the intent.
        assertEquals("授权小冤家Sunny School", ((TextView) result.findViewById(R.id.tv_name)).getText().toString());
        result.findViewById(R.id.tv_qrscan_result_login).performClick();
        Intent main = AppRun.nextStarted();
        assertEquals(TelluMainActivity.class.getName(), main.getComponent().getClassName());
        // The flags are masked, so other flags may be set as well.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownCodeOrSignedOutUserIsRefused() throws Exception {
        QRCodeActivity scanner = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        scanner.analyzeCallback.onAnalyzeSuccess(null, "nobody-made-this");
        assertTrue(AppRun.await(() -> "this code is not valid".equals(ShadowToast.getTextOfLatestToast())));
        // A null here means the refused code opened no screen at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A code that passed the scan but is confirmed by a user the server no longer knows.
        run.server.seedQrcode("web-2", "Sunny School");
        // The server never issued this token, so confirming with it is refused.
        FileUtils.setToken("forgotten");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRScanResultActivity.class)
                .putExtra("qrcode", "web-2").putExtra("name", "Sunny School");
        // The result screen is built directly from an intent, so the scan step is skipped.
        QRScanResultActivity result = Robolectric.buildActivity(QRScanResultActivity.class, intent).setup().get();
        result.findViewById(R.id.tv_qrscan_result_login).performClick();
        assertTrue(AppRun.await(() -> "please log in".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Scanning nothing readable closes the scanner.
        scanner.analyzeCallback.onAnalyzeFailed();
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void aTipInReplyToLoginClosesTheWaitDialog() throws Exception {
        // The code is no longer known by the time the user confirms: the server answers a tip.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRScanResultActivity.class)
                .putExtra("qrcode", "web-3").putExtra("name", "Sunny School");
        QRScanResultActivity result = Robolectric.buildActivity(QRScanResultActivity.class, intent).setup().get();
        result.findViewById(R.id.tv_qrscan_result_login).performClick();
        // The wait dialog is already showing right after the click, before any answer has come
        // back.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppRun.await(() -> "this code is not valid".equals(ShadowToast.getTextOfLatestToast())));
        // The tip's toast and the closed dialog together show that a tip reply is treated as
        // finished, not left pending.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
