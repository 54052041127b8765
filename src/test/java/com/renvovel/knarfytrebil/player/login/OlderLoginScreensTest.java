/*
 * Covers NewLoginActivity and NewMessageLogin. The cases are password login, sms-code login that
 * goes on to InputPasswordActivity, WeChat sign-in that first binds a phone through
 * NewMessageLogin and later logs straight in, and the QQ button. Every test starts a fresh AppRun
 * whose server answers the screens. Results are read from toasts, from the token and username
 * FileUtils stores, from finishing state and from the intents AppRun.nextStarted returns. tearDown
 * clears the ShareSDK WeChat user that the bind test sets.
 */
package com.renvovel.knarfytrebil.player.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

/** The older login screens, NewLoginActivity and NewMessageLogin, reached by intent. */
@RunWith(RobolectricTestRunner.class)
public class OlderLoginScreensTest {

    /**
     * One phone number serves every test; each test registers it on its own new AppRun server.
     */
    private static final String PHONE = "13800000001";
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() throws Exception {
        // Signing the WeChat user out runs even after a failed test, so a later WeChat tap cannot
        // pick up the user set in weChatSignInIsBoundThenLogsIn.
        ShareSDK.setSignedInUser(Wechat.NAME, null, null, null, null);
        run.close();
    }

    /**
     * Server answers arrive later than the click, so this polls until the latest toast equals text
     * and returns false if await gives up first.
     */
    private static boolean toast(String text) throws InterruptedException {
        return AppRun.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void passwordLoginStoresTheLoginAndCloses() throws Exception {
        String token = run.server.addUser(PHONE, "abc12345");
        NewLoginActivity screen = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.username)).setText(PHONE);
        ((EditText) screen.findViewById(R.id.password)).setText("abc99999");
        screen.findViewById(R.id.loginButton).performClick();
        // The toast carries the server's error text, and no token is stored when login fails.
        assertTrue(toast("wrong phone number or password"));
        assertNull(FileUtils.getToken());

        ((EditText) screen.findViewById(R.id.password)).setText("abc12345");
        screen.findViewById(R.id.loginButton).performClick();
        // The right password finishes the screen once the asynchronous answer arrives, and the
        // token stored is the one addUser returned.
        assertTrue(AppRun.await(screen::isFinishing));
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(token, FileUtils.getToken());
        assertEquals(PHONE, FileUtils.getUsername());
    }

    @Test
    public void smsCodeLogsInThroughTheOlderCodeScreen() throws Exception {
        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(PHONE);
        // The dynamic-login link opens NewMessageLogin and passes the typed phone on in the extra
        // username.
        login.findViewById(R.id.dynamicLogin).performClick();
        Intent next = AppRun.nextStarted();
        assertEquals(NewMessageLogin.class.getName(), next.getComponent().getClassName());
        assertEquals(PHONE, next.getStringExtra("username"));

        NewMessageLogin screen = Robolectric.buildActivity(NewMessageLogin.class, next).setup().get();
        assertEquals(PHONE, ((EditText) screen.findViewById(R.id.username)).getText().toString());
        TextView send = screen.findViewById(R.id.remainTime);
        // Asking for a code starts a countdown that ticks each second from 60; matching 59s or 58s
        // allows one tick to pass before the poll reads it.
        send.performClick();
        assertTrue(toast("验证码发送成功"));
        assertTrue(AppRun.await(() -> send.getText().toString().matches("(59|58)s")));
        // The code button stays disabled while the countdown runs.
        assertFalse(send.isEnabled());
        EditText code = screen.findViewById(R.id.password);
        code.setText("12345");
        // Five digits keep login disabled; smsCode then reads back the code the server issued for
        // this phone.
        assertFalse(screen.findViewById(R.id.loginButton).isEnabled());
        code.setText(run.server.smsCode(PHONE));
        screen.findViewById(R.id.loginButton).performClick();
        next = AppRun.nextStarted();
        assertEquals(InputPasswordActivity.class.getName(), next.getComponent().getClassName());
        // register 1 marks the sms-login path; the WeChat bind below arrives with 2 instead.
        assertEquals(1, next.getIntExtra("register", 0));
        assertTrue(FileUtils.getToken() != null && !FileUtils.getToken().isEmpty());
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());

        // Its agreement link shows the service agreement.
        TextView links = screen.findViewById(R.id.dynamicLogin);
        Spanned text = (Spanned) links.getText();
        // The first clickable span of the link text opens the service agreement screen.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(links);
        next = AppRun.nextStarted();
        assertEquals(RegisterContractActivity.class.getName(), next.getComponent().getClassName());
        RegisterContractActivity contract = Robolectric.buildActivity(RegisterContractActivity.class, next).setup().get();
        assertEquals("服务协议", ((TextView) contract.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void weChatSignInIsBoundThenLogsIn() throws Exception {
        // Seeds a signed-in WeChat user, so the WeChat button gets uid wx-union-1 with no real
        // sign-in.
        ShareSDK.setSignedInUser(Wechat.NAME, "wx-union-1", "Bo", "", "m");
        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        login.findViewById(R.id.loginwx).performClick();
        Intent bind = AppRun.nextStarted();
        assertEquals(NewMessageLogin.class.getName(), bind.getComponent().getClassName());
        // An unbound WeChat uid is sent to bind a phone: bind true and the uid travel to
        // NewMessageLogin as extras.
        assertTrue(bind.getBooleanExtra("bind", false));
        assertEquals("wx-union-1", bind.getStringExtra("uid"));

        NewMessageLogin screen = Robolectric.buildActivity(NewMessageLogin.class, bind).setup().get();
        // In bind mode the code screen shows the bind-phone title instead of its login title.
        assertEquals("绑定手机号", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        ((EditText) screen.findViewById(R.id.username)).setText(PHONE);
        screen.findViewById(R.id.remainTime).performClick();
        assertTrue(toast("验证码发送成功"));
        ((EditText) screen.findViewById(R.id.password)).setText(run.server.smsCode(PHONE));
        screen.findViewById(R.id.loginButton).performClick();
        Intent next = AppRun.nextStarted();
        assertEquals(InputPasswordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("register", 0));
        String token = FileUtils.getToken();
        assertTrue(token != null && !token.isEmpty());

        // Bound now: WeChat logs straight in to that user.
        FileUtils.setToken(null);
        NewLoginActivity again = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        again.findViewById(R.id.loginwx).performClick();
        assertTrue(AppRun.await(again::isFinishing));
        // The same token as the bind produced shows WeChat logged in to the user the phone was
        // bound to.
        assertEquals(token, FileUtils.getToken());
    }

    @Test
    public void qqSignInIsNotAvailable() throws Exception {
        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        login.findViewById(R.id.loginqq).performClick();
        // The QQ button only raises an error toast; no token is stored and the screen stays open.
        assertTrue(toast("登录异常"));
        assertNull(FileUtils.getToken());
        assertFalse(login.isFinishing());
    }
}
