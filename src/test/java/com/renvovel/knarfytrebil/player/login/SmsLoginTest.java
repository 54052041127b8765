/*
 * Exercises MessageLoginActivity: asking for a code, the countdown, and how phone, code and
 * agreement gate the login button. It also covers the server refusing a code, the wait dialog in
 * one-key-call mode, and the two agreement links that open RegisterContractActivity. Every test
 * starts a fresh AppRun whose server issues codes that smsCode reads back. Toasts raised by server
 * answers are polled through toast(), because those answers arrive after the click.
 */
package com.renvovel.knarfytrebil.player.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login by sms code (MessageLoginActivity) and the agreement texts it links to. */
@RunWith(RobolectricTestRunner.class)
public class SmsLoginTest {

    private static final String PHONE = "13800000001";
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /**
     * Polls until the latest toast equals text; false means await gave up first.
     */
    private static boolean toast(String text) throws InterruptedException {
        return AppRun.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void codeStartsTheCountdownAndLogsIn() throws Exception {
        MessageLoginActivity screen = Robolectric.buildActivity(MessageLoginActivity.class).setup().get();
        EditText phone = screen.findViewById(R.id.username);
        EditText code = screen.findViewById(R.id.password);
        TextView send = screen.findViewById(R.id.remainTime);
        View login = screen.findViewById(R.id.loginButton);
        phone.setText(PHONE);
        // An eleven-digit phone enables the code button.
        assertTrue(send.isEnabled());
        send.performClick();
        assertTrue(toast("验证码发送成功"));
        // The countdown runs each second from 60 and blocks another request meanwhile.
        assertTrue(AppRun.await(() -> send.getText().toString().matches("(59|58)s")));
        assertFalse(send.isEnabled());

        code.setText(run.server.smsCode(PHONE));
        // A valid code alone is not enough; the agreement box must be ticked as well.
        assertFalse("agreement not ticked", login.isEnabled());
        ((CheckBox) screen.findViewById(R.id.isCheck)).setChecked(true);
        assertTrue(login.isEnabled());
        login.performClick();
        Intent next = AppRun.nextStarted();
        assertEquals(InputPasswordActivity.class.getName(), next.getComponent().getClassName());
        // register 1 sends the new user on to set a password, and the token and username are
        // stored first.
        assertEquals(1, next.getIntExtra("register", 0));
        assertTrue(FileUtils.getToken() != null && !FileUtils.getToken().isEmpty());
        assertEquals(PHONE, FileUtils.getUsername());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void malformedPhoneOrWrongCodeIsRefused() throws Exception {
        MessageLoginActivity screen = Robolectric.buildActivity(MessageLoginActivity.class).setup().get();
        EditText phone = screen.findViewById(R.id.username);
        EditText code = screen.findViewById(R.id.password);
        View login = screen.findViewById(R.id.loginButton);
        ((CheckBox) screen.findViewById(R.id.isCheck)).setChecked(true);
        phone.setText("1380000000");
        // Ten digits keep the code button disabled, so no request can be made.
        assertFalse("10 digits: no code can be asked for", screen.findViewById(R.id.remainTime).isEnabled());
        phone.setText("12800000001");
        screen.findViewById(R.id.remainTime).performClick();
        // Eleven digits starting with 12 pass the length gate, but the tap fails the format check
        // and raises a toast instead of sending.
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        code.setText("123456");
        login.performClick();
        // The login tap checks the phone format too, with a toast of its own, before anything is
        // sent.
        assertEquals("输入的手机号码格式不正确", ShadowToast.getTextOfLatestToast());
        code.setText("12345");
        // A five-digit code disables login again; the six-digit code above kept it enabled.
        assertFalse("code of 5", login.isEnabled());

        phone.setText(PHONE);
        code.setText("000000");
        login.performClick();
        // A well-formed phone with a code the server never issued is refused by the server, and no
        // token is stored.
        assertTrue(toast("wrong verification code"));
        assertNull(FileUtils.getToken());
    }

    @Test
    public void wrongCodeInOneKeyCallModeDismissesTheWaitDialog() throws Exception {
        Intent onekey = new Intent(RuntimeEnvironment.getApplication(), MessageLoginActivity.class).putExtra("onekeyCall", true);
        MessageLoginActivity screen = Robolectric.buildActivity(MessageLoginActivity.class, onekey).setup().get();
        ((CheckBox) screen.findViewById(R.id.isCheck)).setChecked(true);
        ((EditText) screen.findViewById(R.id.username)).setText(PHONE);
        ((EditText) screen.findViewById(R.id.password)).setText("000000");
        screen.findViewById(R.id.loginButton).performClick();
        // The wait dialog is shown at once on the tap, and the refusal must dismiss it again.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(toast("wrong verification code"));
        assertFalse("the user can try again", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void agreementLinksShowTheServiceOrPrivacyText() throws Exception {
        Intent register = new Intent(RuntimeEnvironment.getApplication(), MessageLoginActivity.class).putExtra("fromRegister", true);
        MessageLoginActivity screen = Robolectric.buildActivity(MessageLoginActivity.class, register).setup().get();
        // fromRegister true switches the title to the registration text.
        assertEquals("注册示例应用", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        TextView links = screen.findViewById(R.id.dynamicLogin);
        Spanned text = (Spanned) links.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        String[][] expected = {{"service", "服务协议"}, {"privacy", "隐私政策"}};
        for (int i = 0; i < 2; i++) {
            // The test does not rely on the order getSpans returns; it orders the two spans by
            // start offset, so the earlier link is checked as service and the later as privacy.
            ClickableSpan span = text.getSpanStart(spans[0]) < text.getSpanStart(spans[1]) ? spans[i] : spans[1 - i];
            span.onClick(links);
            Intent next = AppRun.nextStarted();
            assertEquals(RegisterContractActivity.class.getName(), next.getComponent().getClassName());
            // The PRIVACY_SERVICE extra chooses which title and text RegisterContractActivity
            // shows.
            assertEquals(expected[i][0], next.getStringExtra("PRIVACY_SERVICE"));
            RegisterContractActivity contract = Robolectric.buildActivity(RegisterContractActivity.class, next).setup().get();
            assertEquals(expected[i][1], ((TextView) contract.findViewById(R.id.tv_title)).getText().toString());
            // The contract body must be non-empty for both texts.
            assertTrue(((TextView) contract.findViewById(R.id.tv_contract)).getText().length() > 0);
        }
    }
}
