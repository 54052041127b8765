/*
 * Signs in through QQ, WeChat or Weibo by setting a user for the platform through ShareSDK and
 * then tapping that platform's button on the login screen. On the first QQ sign-in the account is
 * not yet linked, so the app opens the SMS screen in bind mode, carrying the platform uid. Sending
 * the code and confirming it then links the account to a phone, and only that link produces a
 * stored token. The second sign-in with the same uid shows that the link is kept by the test
 * server: it returns the same token. A platform with no signed-in user ends in a failure toast and
 * stores no token.
 */
package com.renvovel.knarfytrebil.player.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

/** Sign-in through QQ, WeChat or Weibo, handed to the app's own third-party login. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest {

    /**
     * Phone number used both to request the SMS code and to read that code back from the test
     * server.
     */
    private static final String PHONE = "13800000001";
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() throws Exception {
        // Clears the signed-in user of all three platforms, so a user set in one test is not seen
        // by the next.
        for (String p : new String[]{QQ.NAME, Wechat.NAME, SinaWeibo.NAME}) ShareSDK.setSignedInUser(p, null, null, null, null);
        run.close();
    }

    @Test
    public void newQqAccountIsBoundToAPhoneThenLogsStraightIn() throws Exception {
        ShareSDK.setSignedInUser(QQ.NAME, "qq-openid-1", "Ann", "", "f");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Starts the QQ sign-in with the user set above.
        login.findViewById(R.id.loginqq).performClick();
        // Not bound yet: the phone binding screen, carrying the platform's user id.
        Intent bind = AppRun.nextStarted();
        assertEquals(MessageLoginActivity.class.getName(), bind.getComponent().getClassName());
        assertTrue(bind.getBooleanExtra("bind", false));
        assertEquals("qq-openid-1", bind.getStringExtra("uid"));
        // The account is not linked yet, so no token has been stored at this point.
        assertNull(FileUtils.getToken());

        // The bind screen is built from the very intent that was started, so the "bind" and "uid"
        // extras reach it.
        MessageLoginActivity screen = Robolectric.buildActivity(MessageLoginActivity.class, bind).setup().get();
        assertEquals("绑定手机号", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        ((EditText) screen.findViewById(R.id.username)).setText(PHONE);
        screen.findViewById(R.id.remainTime).performClick();
        // The code request finishes later, so the test polls for the success toast before reading
        // the code.
        assertTrue(AppRun.await(() -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast())));
        ((EditText) screen.findViewById(R.id.password)).setText(run.server.smsCode(PHONE));
        ((CheckBox) screen.findViewById(R.id.isCheck)).setChecked(true);
        // Submits the phone, the code and the checked agreement box, binding the QQ uid to that
        // phone.
        screen.findViewById(R.id.loginButton).performClick();
        Intent next = AppRun.nextStarted();
        assertEquals(InputPasswordActivity.class.getName(), next.getComponent().getClassName());
        // The next screen gets a "register" extra of 2.
        assertEquals(2, next.getIntExtra("register", 0));
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        String token = FileUtils.getToken();
        // Binding stores a non-empty token, which the second sign-in below must match.
        assertTrue(token != null && !token.isEmpty());

        // Bound now: the same QQ account logs in to that user.
        FileUtils.setToken(null);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        again.findViewById(R.id.loginqq).performClick();
        // Now linked, the same QQ uid goes straight to the main screen without the bind step.
        assertEquals(TelluMainActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        // The server returns the same user's token, so the stored value equals the one from
        // binding.
        assertEquals(token, FileUtils.getToken());
    }

    @Test
    public void platformWithoutASignedInUserFails() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.loginwx).performClick();
        // WeChat has no signed-in user here, so the login reports failure.
        assertTrue(AppRun.await(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast())));
        login.findViewById(R.id.loginwb).performClick();
        // The second failure shows the same text, so the toast count (2) is what proves the Weibo
        // tap also failed.
        assertTrue(AppRun.await(() -> ShadowToast.shownToastCount() == 2));
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        assertNull(FileUtils.getToken());
    }
}
