/*
 * Shows ConsultantInfoDialog on a bare FragmentActivity with its arguments filled in, then checks
 * the price, name and advantage grid it renders. The submit click must fire the callback exactly
 * once and dismiss the dialog. ImageLoader is set up before the dialog is shown and destroyed at
 * the end, so the singleton is not left configured for other tests.
 */
package com.renvovel.knarfytrebil.player.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.renvovel.knarfytrebil.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

/** The counsellor card: filled from its arguments; submit hands on to the caller and closes. */
@RunWith(RobolectricTestRunner.class)
public class ConsultantInfoDialogTest {

    @Test
    public void showsTheArgumentsAndSubmitCallsBackAndCloses() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The old screens that showed this card set Universal Image Loader up; no current one does.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(host));
        ConsultantInfoDialog dialog = new ConsultantInfoDialog();
        Bundle args = new Bundle();
        args.putStringArrayList("advantages", new ArrayList<>(Arrays.asList("family", "study")));
        args.putFloat("price", 2f);
        args.putString("intro", "Listens well");
        args.putString("consultantname", "Lin");
        args.putString("headerImage", "");
        dialog.setArguments(args);
        // A one-element counter lets the lambda count the calls.
        int[] submitted = {0};
        dialog.setCallback(() -> submitted[0]++);
        // show only queues the transaction. Running pending transactions and idling the looper
        // builds the view before it is read.
        dialog.show(host.getSupportFragmentManager(), "info");
        host.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();

        // The float 2f is printed as "2.0", between the currency sign and the per-minute unit.
        assertEquals("￥2.0元/分", ((TextView) dialog.getView().findViewById(R.id.price)).getText().toString());
        assertEquals("Lin", ((TextView) dialog.getView().findViewById(R.id.tv_consultantname)).getText().toString());
        // The two advantages give one grid cell each.
        assertEquals(2, ((GridView) dialog.getView().findViewById(R.id.advantage)).getAdapter().getCount());

        dialog.getView().findViewById(R.id.submit).performClick();
        host.getSupportFragmentManager().executePendingTransactions();
        assertEquals(1, submitted[0]);
        // isAdded is checked after running pending transactions, because the dismissal is itself a
        // queued transaction.
        assertFalse(dialog.isAdded());
        ImageLoader.getInstance().destroy();
    }
}
