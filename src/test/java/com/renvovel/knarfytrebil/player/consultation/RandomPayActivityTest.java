/*
 * Opens RandomPayActivity with the extras the call flow passes (order sn, call length, suggested
 * price and balance) and reads the amounts it shows. The first part checks the lowest-price rule
 * for several call lengths. The second part pays a bill for an order the test server seeded as
 * unpaid, then checks the screen after the payment fails.
 */
package com.renvovel.knarfytrebil.player.consultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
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

/** The bill of a random call: its lowest price from the length, and paying (answered unpaid). */
@RunWith(RobolectricTestRunner.class)
public class RandomPayActivityTest {

    private static final String PHONE = "13800000001";
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        FileUtils.setToken(run.server.addUser(PHONE, "pw123456"));
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /**
     * Each call builds a fresh activity. hour and amountPaid are always 0 here, so only minute,
     * second, suggested price and balance change the bill.
     */
    private static RandomPayActivity open(String sn, float suggested, int minute, int second, float userMoney) {
        return Robolectric.buildActivity(RandomPayActivity.class, new Intent(RuntimeEnvironment.getApplication(), RandomPayActivity.class)
                .putExtra("orderId", sn).putExtra("headerImage", "").putExtra("consultantname", "Lin").putExtra("is_comment", "0")
                .putExtra("hour", 0).putExtra("minute", minute).putExtra("second", second)
                .putExtra("suggested_price", suggested).putExtra("userMoney", userMoney).putExtra("amountPaid", 0f)).setup().get();
    }

    private static String selected(RandomPayActivity bill) {
        return ((TextView) bill.findViewById(R.id.selectedMoney)).getText().toString();
    }

    @Test
    public void lowestPriceFollowsTheLengthAndPayingLeavesTheBillOpen() throws Exception {
        int lin = run.server.seedCounselor("Lin", "Listens well", 8, true);
        // One seeded order sn is shared by every bill opened below.
        String sn = run.server.seedOrder(PHONE, lin, 200, 1);
        // Above a suggested 5: one per started minute (past 15 s) under five minutes, else 5.
        assertEquals("4元", selected(open(sn, 8f, 3, 20, 0f)));
        assertEquals("3元", selected(open(sn, 8f, 3, 10, 0f)));
        assertEquals("1元", selected(open(sn, 8f, 0, 40, 0f)));
        assertEquals("5元", selected(open(sn, 8f, 7, 0, 0f)));
        // Otherwise the suggested price, whole.
        assertEquals("3元", selected(open(sn, 3.8f, 3, 20, 0f)));

        // A balance of 1 towards 4 (used unless unticked): Alipay gets 3. The server takes
        // nothing (unpaid), Alipay fails, and the whole 4 is left for Alipay.
        RandomPayActivity bill = open(sn, 8f, 3, 20, 1f);
        CheckBox balance = bill.findViewById(R.id.userMoneyPay);
        assertTrue(balance.isChecked());
        assertEquals("  使用余额支付1.00元", balance.getText().toString());
        // The Alipay line is the second child of shouldPay.
        assertEquals("支付宝支付3.00元", ((TextView) ((LinearLayout) bill.findViewById(R.id.shouldPay)).getChildAt(1)).getText().toString());
        bill.findViewById(R.id.payButton).performClick();
        // The test waits for the balance box to be hidden after paying. Once it is hidden, the
        // balance no longer counts, so the Alipay line goes back to the full 4.
        assertTrue(Waits.await(() -> balance.getVisibility() == View.GONE));
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        // The pay button stays visible, so the bill can be paid again.
        assertEquals(View.VISIBLE, bill.findViewById(R.id.payButton).getVisibility());
        assertEquals("支付宝支付4.00元", ((TextView) ((LinearLayout) bill.findViewById(R.id.shouldPay)).getChildAt(1)).getText().toString());
    }
}
