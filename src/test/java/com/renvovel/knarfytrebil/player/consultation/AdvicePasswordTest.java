/*
 * Runs the advice-password screens in Robolectric against the test server. SettingPasswordActivity
 * sets or changes the password using a code the server sends, and UsingPassword checks the
 * password before starting ConsultationAdviceActivity. setUp signs a user in, stores their mobile,
 * and seeds a counsellor, an order and that order's advice. The tests expect that advice's content
 * in the info extra of the started screen. Local rule checks read the latest toast at once, while
 * checks that wait on the server poll it through toast.
 */
package com.renvovel.knarfytrebil.player.consultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.module.SuggestionInfo;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The password that guards a counsellor's advice: set or changed with an sms code
 * (SettingPasswordActivity), then used to open the advice (UsingPassword).
 */
@RunWith(RobolectricTestRunner.class)
public class AdvicePasswordTest {

    private static final String PHONE = "13800000001";
    private AppRun run;
    private String order;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        FileUtils.setToken(run.server.addUser(PHONE, "login1234"));
        // The stored mobile is what the setting screen fills into its username field.
        FileUtils.setMobile(PHONE);
        int counselor = run.server.seedCounselor("Lin", "Listens well", 3, true);
        order = run.server.seedOrder(PHONE, counselor, 300, 0);
        run.server.seedSuggestion(order, "Sleep before midnight", Arrays.asList("Anxiety"), Arrays.asList("2"));
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    private static boolean toast(String text) throws InterruptedException {
        // Polls until the latest toast equals text, for messages that appear only after the server
        // has answered.
        return AppRun.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private Intent record(Class<?> screen) {
        // The same order id goes in as both record_id and order_sn.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("record_id", order).putExtra("order_sn", order);
    }

    @Test
    public void passwordSetWithSmsCodeOpensTheAdvice() throws Exception {
        SettingPasswordActivity screen = Robolectric.buildActivity(SettingPasswordActivity.class, record(SettingPasswordActivity.class)).setup().get();
        assertEquals(PHONE, ((EditText) screen.findViewById(R.id.username)).getText().toString());
        TextView send = screen.findViewById(R.id.remainTime);
        send.performClick();
        assertTrue(toast("验证码发送成功"));
        // The countdown starts near 60 seconds; accepting 60, 59 or 58 lets a couple of seconds
        // pass before the poll matches.
        assertTrue(AppRun.await(() -> send.getText().toString().matches("(60|59|58)S")));
        assertFalse(send.isEnabled());

        EditText code = screen.findViewById(R.id.codeEdit);
        EditText password = screen.findViewById(R.id.password);
        View button = screen.findViewById(R.id.loginButton);
        // The code is taken from the server's record of what it sent to PHONE.
        code.setText(run.server.smsCode(PHONE));
        password.setText("abc-1234");
        // The button is enabled once there is a code and an eight-character password, yet the
        // hyphen brings the local refusal toast on click.
        assertTrue(button.isEnabled());
        button.performClick();
        assertEquals("密码只能包含8-16位数字或字母", ShadowToast.getTextOfLatestToast());
        // This password is accepted, and the advice screen starts with the order id and the seeded
        // advice.
        password.setText("advice_123");
        button.performClick();
        Intent next = AppRun.nextStarted();
        assertEquals(ConsultationAdviceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(order, next.getStringExtra("record_id"));
        assertEquals("Sleep before midnight", ((SuggestionInfo) next.getParcelableExtra("info")).getContent());

        // The saved password now opens the advice; a wrong one gets the server's answer.
        UsingPassword using = Robolectric.buildActivity(UsingPassword.class, record(UsingPassword.class)).setup().get();
        EditText typed = using.findViewById(R.id.password);
        View open = using.findViewById(R.id.loginButton);
        typed.setText("advice1");
        // Seven characters keep the open button disabled.
        assertFalse("under 8", open.isEnabled());
        typed.setText("advice-1");
        // Eight characters with a hyphen are refused on the device without a server call, so the
        // toast is checked at once.
        open.performClick();
        assertEquals("密码不正确，请重新输入", ShadowToast.getTextOfLatestToast());
        typed.setText("advice_999");
        open.performClick();
        // A well-formed but wrong password goes to the server, whose message is polled for.
        assertTrue(toast("wrong password"));
        typed.setText("advice_123");
        open.performClick();
        next = AppRun.nextStarted();
        assertEquals(ConsultationAdviceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Sleep before midnight", ((SuggestionInfo) next.getParcelableExtra("info")).getContent());
    }

    @Test
    public void forgottenPasswordIsChangedWithACode() throws Exception {
        UsingPassword using = Robolectric.buildActivity(UsingPassword.class, record(UsingPassword.class)).setup().get();
        TextView forget = using.findViewById(R.id.forgetpassword);
        Spanned link = (Spanned) forget.getText();
        // The forget link is a clickable span inside the text, and its onClick is called directly.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(forget);
        Intent modify = AppRun.nextStarted();
        assertEquals(SettingPasswordActivity.class.getName(), modify.getComponent().getClassName());
        assertTrue(modify.getBooleanExtra("modifyPassword", false));

        // Built from the intent that was started, the screen shows the change title checked next.
        SettingPasswordActivity screen = Robolectric.buildActivity(SettingPasswordActivity.class, modify).setup().get();
        assertEquals("修改密码", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        screen.findViewById(R.id.remainTime).performClick();
        assertTrue(toast("验证码发送成功"));
        EditText code = screen.findViewById(R.id.codeEdit);
        ((EditText) screen.findViewById(R.id.password)).setText("newpass_1");
        code.setText("12345");
        // Five digits keep the button disabled.
        assertFalse("code of 5", screen.findViewById(R.id.loginButton).isEnabled());
        // Picks six digits that surely differ from the code sent: 111111 when the real code is
        // 000000, otherwise 000000.
        code.setText("000000".equals(run.server.smsCode(PHONE)) ? "111111" : "000000");
        screen.findViewById(R.id.loginButton).performClick();
        assertTrue(toast("wrong verification code"));
        code.setText(run.server.smsCode(PHONE));
        screen.findViewById(R.id.loginButton).performClick();
        // The right code changes the password, shows the toast and finishes the screen.
        assertTrue(toast("密码修改成功"));
        assertTrue(screen.isFinishing());
    }
}
