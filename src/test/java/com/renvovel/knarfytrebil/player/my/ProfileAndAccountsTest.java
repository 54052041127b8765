/*
 * Exercises the profile and account screens against the AppRun server with one registered user. It
 * covers nickname checking and saving, the balance display, and binding a second account with a
 * wrong then a right password. It also covers choosing sex in the dialog. Each saved value is
 * checked again on a newly opened screen, so it must have come back from the server.
 */
package com.renvovel.knarfytrebil.player.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.dialog.SexSelectDialog;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Profile nickname and sex, the account balance and binding another account, through the server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileAndAccountsTest {

    private static final String PHONE = "13800000001";
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        FileUtils.setToken(run.server.addUser(PHONE, "abc12345"));
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    @Test
    public void nicknameIsCheckedSavedAndShownInTheProfile() throws Exception {
        ModifyNicknameActivity edit = Robolectric.buildActivity(ModifyNicknameActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.contentText)).setText("Tom 1");
        // "Tom 1" has a space inside it and is rejected. The toast is read at once with no wait,
        // and the screen stays open.
        edit.findViewById(R.id.save).performClick();
        assertEquals("请填写汉字、字母或数字", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        ((EditText) edit.findViewById(R.id.contentText)).setText(" 小明Tom1 ");
        // The outer spaces are trimmed: the profile later shows the value without them.
        edit.findViewById(R.id.save).performClick();
        assertTrue(AppRun.await(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast())));

        MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
        TextView nick = info.findViewById(R.id.tv_nickname);
        assertTrue(AppRun.await(() -> "小明Tom1".equals(nick.getText().toString())));
        // Only the tail of the phone number is checked.
        assertTrue(((TextView) info.findViewById(R.id.tv_mobile)).getText().toString().contains("0001"));
    }

    @Test
    public void balanceShowsAndAnotherAccountBinds() throws Exception {
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        TextView money = account.findViewById(R.id.tv_money);
        // A new user's balance shows two decimals, and tv_radish shows 0.
        assertTrue(AppRun.await(() -> "0.00".equals(money.getText().toString())));
        assertEquals("0", ((TextView) account.findViewById(R.id.tv_radish)).getText().toString());

        // The second user must exist on the server before the bind.
        run.server.addUser("13800000002", "def12345");
        AddBindedAccountActivity add = Robolectric.buildActivity(AddBindedAccountActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.username)).setText("13800000002");
        ((EditText) add.findViewById(R.id.password)).setText("wrong");
        add.findViewById(R.id.bindButton).performClick();
        // A wrong password gives some toast other than the success text. Its wording is not
        // checked, only that the screen stays open.
        assertTrue(AppRun.await(() -> ShadowToast.getTextOfLatestToast() != null && !"绑定成功".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(add.isFinishing());
        ((EditText) add.findViewById(R.id.password)).setText("def12345");
        add.findViewById(R.id.bindButton).performClick();
        // A correct bind finishes the screen with RESULT_OK.
        assertTrue(AppRun.await(add::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        BindedAccountActivity bound = Robolectric.buildActivity(BindedAccountActivity.class).setup().get();
        RecyclerView list = bound.findViewById(R.id.recyclerView);
        // The adapter may still be null until the list loads, so it is null-checked inside the
        // poll.
        assertTrue(AppRun.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 1));
    }
    @Test
    public void sexIsChosenInTheDialogAndKept() throws Exception {
        MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
        TextView mobile = info.findViewById(R.id.tv_mobile);
        // Waits until the profile has loaded, with the mobile row filled, before opening the
        // dialog.
        assertTrue(AppRun.await(() -> mobile.getText().toString().contains("0001")));
        info.findViewById(R.id.sexLayout).performClick();
        // The dialog is a fragment. Running pending transactions adds it, so the loop below can
        // find it by type; if it is not found, sex stays null and the test fails.
        info.getSupportFragmentManager().executePendingTransactions();
        SexSelectDialog sex = null;
        for (Fragment f : info.getSupportFragmentManager().getFragments()) {
            if (f instanceof SexSelectDialog) sex = (SexSelectDialog) f;
        }
        ((RadioButton) sex.getView().findViewById(R.id.woman)).setChecked(true);
        sex.getView().findViewById(R.id.confirm).performClick();
        TextView shown = info.findViewById(R.id.tv_sex);
        assertTrue(AppRun.await(() -> "女".equals(shown.getText().toString())));

        MyInfoActivity again = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
        TextView kept = again.findViewById(R.id.tv_sex);
        assertTrue(AppRun.await(() -> "女".equals(kept.getText().toString())));
    }
}
