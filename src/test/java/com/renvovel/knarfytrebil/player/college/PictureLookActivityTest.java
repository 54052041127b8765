/*
 * Drives PictureLookActivity in two modes. In one it shows a list of topic image addresses handed
 * over in the application's shared map under "topicImages", opening at the "current" index. In the
 * other it shows a FlashWork passed as an extra, whose images are followed by a page with its
 * "say" text and a closing page with its "str" text. Pages are built directly through the pager
 * adapter so their views can be checked without scrolling. Further checks cover the double-tap
 * close, the map entry being removed on destroy, a recreated screen keeping its images, and page
 * counts with and without texts.
 */
package com.renvovel.knarfytrebil.player.college;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.module.colleage.FlashWork;
import com.renvovel.knarfytrebil.player.view.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** Looking at pictures: a topic's images, or a flash work's pages with its between and end pages. */
@RunWith(RobolectricTestRunner.class)
public class PictureLookActivityTest {

    /**
     * The given extras are copied onto an explicit intent, so each test passes only the extras it
     * needs.
     */
    private static ActivityController<PictureLookActivity> open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PictureLookActivity.class).putExtras(extras);
        return Robolectric.buildActivity(PictureLookActivity.class, intent).setup();
    }

    /** A page as the pager builds it. */
    private static View page(PictureLookActivity a, int position) {
        ViewPager pager = a.findViewById(R.id.viewPager);
        return (View) pager.getAdapter().instantiateItem(pager, position);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void aTopicsImagesOpenAtTheTappedOneAndADoubleTapCloses() throws Exception {
        // Images reach the screen through the application's shared map, not through the intent.
        PlayApplication.getMyApplication().getMap().put("topicImages", Arrays.asList("http://img.example/1.jpg", "http://img.example/2.jpg", "http://img.example/3.jpg"));
        ActivityController<PictureLookActivity> c = open(new Intent().putExtra("current", 1));
        PictureLookActivity a = c.get();
        ViewPager pager = a.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        View picture = page(a, 1);
        assertTrue(picture instanceof TouchImageView);

        // Two taps far apart do not close; two quick ones do.
        picture.performClick();
        // 550 ms between two taps is too long to count as a double tap, so the screen stays open.
        Thread.sleep(550);
        picture.performClick();
        assertFalse(a.isFinishing());
        picture.performClick();
        picture.performClick();
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
        // Destroying the screen removes the image list from the shared map.
        assertNull(PlayApplication.getMyApplication().getMap().get("topicImages"));
    }

    @Test
    public void aTurnedTopicImageScreenStillShowsItsImages() {
        PlayApplication.getMyApplication().getMap().put("topicImages", Arrays.asList("http://img.example/1.jpg", "http://img.example/2.jpg"));
        ActivityController<PictureLookActivity> c = open(new Intent().putExtra("current", 1));
        // The entry is still in the map after recreation, so the new instance builds the same two
        // pages.
        c.recreate();
        ViewPager pager = c.get().findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        c.pause().stop().destroy();
    }

    @Test
    public void aFlashWorkWithWordsHasABetweenAndAnEndPage() {
        FlashWork work = new FlashWork();
        // The null address is dropped, leaving two images. With a "say" text a between page
        // follows the first image, and with a "str" text an end page comes last, so 2 + 1 + 1 = 4
        // pages.
        work.setUrl(Arrays.asList("http://img.example/a.jpg", null, "http://img.example/b.jpg"));
        work.setSay("Mum, you were right.");
        work.setStr("Thank you.");
        work.setLkry("01");
        work.setSex("10");
        work.setType("2");
        PictureLookActivity a = open(new Intent().putExtra("flashWork", work)).get();
        // Two images (the missing one dropped), the between page after the first, the end page last.
        assertEquals(4, ((ViewPager) a.findViewById(R.id.viewPager)).getAdapter().getCount());
        View between = page(a, 1);
        assertEquals(View.VISIBLE, between.findViewById(R.id.layout_between).getVisibility());
        assertEquals("Mum, you were right.", text(between, R.id.betweenText));
        View end = page(a, 3);
        assertEquals(View.VISIBLE, end.findViewById(R.id.layout_end).getVisibility());
        assertEquals("Thank you.", text(end, R.id.endText));
        // This background is what the end page uses for these field values.
        assertEquals(R.drawable.m_son, shadowOf(end.getBackground()).getCreatedFromResId());
        // Position 2 is the second image, and only the between page shows that layout.
        assertEquals(View.GONE, page(a, 2).findViewById(R.id.layout_between).getVisibility());
    }

    @Test
    public void aFlashWorkWithoutWordsEndsWithItsTextPage() {
        FlashWork work = new FlashWork();
        work.setUrl(Arrays.asList("http://img.example/a.jpg"));
        work.setStr("I was busy.");
        work.setSex("1");
        work.setType("1");
        PictureLookActivity a = open(new Intent().putExtra("flashWork", work)).get();
        // One image plus a text page holding "str", since this work has no "say" text: 2 pages.
        assertEquals(2, ((ViewPager) a.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(View.GONE, page(a, 0).findViewById(R.id.tv_flashWork).getVisibility());
        View last = page(a, 1);
        // The text page shows a fixed lead-in, then a line break, then "str".
        assertEquals("我想说:\"孩砸,原谅我这个臭老妈吧,因为...\nI was busy.", text(last, R.id.tv_flashWork));
        assertEquals(R.drawable.image_1_1, shadowOf(last.getBackground()).getCreatedFromResId());

        // Without a closing text there is no text page.
        FlashWork plain = new FlashWork();
        plain.setUrl(Arrays.asList("http://img.example/a.jpg"));
        plain.setStr("");
        plain.setType("1");
        // With an empty "str" no text page is added, leaving only the single image page.
        assertEquals(1, ((ViewPager) open(new Intent().putExtra("flashWork", plain)).get().findViewById(R.id.viewPager)).getAdapter().getCount());
    }
}
