/*
 * Opens CustomRelevanceNameActivity with an oldName extra, types a name and presses save. An
 * accepted name finishes the screen with result code 200 and puts the name in a newName extra. A
 * rejected length keeps the screen open with a toast that carries the measured length. Length
 * counts a Chinese character as 2, so a two-character Chinese name reaches the minimum of 4. The
 * delete icon is shown only while the field holds text.
 */
package com.renvovel.knarfytrebil.player.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.renvovel.knarfytrebil.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A custom name for a bound account: 4 to 30 characters, a Chinese character counting 2. */
@RunWith(RobolectricTestRunner.class)
public class CustomRelevanceNameActivityTest {

    /**
     * A null oldName leaves the field empty, which the second test relies on when it checks the
     * hidden delete icon.
     */
    private static CustomRelevanceNameActivity open(String oldName) {
        Intent intent = new Intent().putExtra("oldName", oldName);
        return Robolectric.buildActivity(CustomRelevanceNameActivity.class, intent).setup().get();
    }

    private static void save(CustomRelevanceNameActivity a, String name) {
        ((EditText) a.findViewById(R.id.et_custom_name)).setText(name);
        a.findViewById(R.id.tv_save).performClick();
    }

    @Test
    public void savesANameOfFourToThirtyCharacters() {
        CustomRelevanceNameActivity a = open("妈妈");
        assertEquals("妈妈", ((EditText) a.findViewById(R.id.et_custom_name)).getText().toString());
        // Two Chinese characters count 2 each, 2 + 2 = 4, the smallest length accepted.
        save(a, "张三");
        assertTrue(a.isFinishing());
        assertEquals(200, shadowOf(a).getResultCode());
        assertEquals("张三", shadowOf(a).getResultIntent().getStringExtra("newName"));

        CustomRelevanceNameActivity b = open(null);
        // Thirty Latin letters count 30, the largest length accepted.
        save(b, "abcdefghijabcdefghijabcdefghij");
        assertTrue(b.isFinishing());
    }

    @Test
    public void refusesShorterOrLongerNamesAndClears() {
        CustomRelevanceNameActivity a = open(null);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.iv_delete).getVisibility());
        save(a, "abc");
        assertFalse(a.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(":3"));
        // Thirty letters plus one Chinese character count 30 + 2 = 32, so the toast reports 32
        // rather than 31.
        save(a, "abcdefghijabcdefghijabcdefghij张");
        assertFalse(a.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(":32"));

        // The field still holds the rejected text, so the icon stays shown until it is tapped.
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_delete).getVisibility());
        a.findViewById(R.id.iv_delete).performClick();
        assertEquals("", ((EditText) a.findViewById(R.id.et_custom_name)).getText().toString());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.iv_delete).getVisibility());
    }
}
