/*
 * Checks DateUtil's age labels, duration strings, date reformatting and mobile check, and
 * JsonUtils' error and field lookups, by comparing returned text with known answers. Times
 * relative to now come from ago, so the expected labels hold whatever the clock reads.
 */
package com.renvovel.knarfytrebil.player.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The date, phone and JSON rules the screens format server answers with. */
@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {

    /**
     * Formats the moment millis before now in the server's pattern, with no zone; a negative
     * millis gives a future time.
     */
    private static String ago(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() - millis));
    }

    @Test
    public void dateDiffLabelsHowLongAgo() {
        assertEquals("---", DateUtil.dateDiff(null));
        assertEquals("---", DateUtil.dateDiff("null"));
        assertEquals("---", DateUtil.dateDiff("yesterday"));
        // An hour in the future still gets the shortest label rather than the placeholder.
        assertEquals("几秒前", DateUtil.dateDiff(ago(-3_600_000L)));
        // The extra 500 ms keeps the age from dropping under a unit boundary while the test runs;
        // the seconds are not shown.
        assertEquals("2小时5分钟前", DateUtil.dateDiff(ago(2 * 3_600_000L + 5 * 60_000L + 500)));
        assertEquals("3天4小时前", DateUtil.dateDiff(ago(3 * 86_400_000L + 4 * 3_600_000L + 500)));
        assertEquals("12天前", DateUtil.dateDiff(ago(12 * 86_400_000L + 500)));
    }

    @Test
    public void durationsAndReformatting() {
        // 93_784_000 ms is 1 day 2 h 3 min 4 s, and only the two largest units appear.
        assertEquals("1天2小时", DateUtil.getTimeString(93_784_000L));
        assertEquals("3分钟4秒", DateUtil.getTimeString(184_000L));
        // The result is the second time minus the first, so 10:00 minus 10:01 gives -60_000; a
        // null time gives 0.
        assertEquals(-60_000L, DateUtil.getDiffTime("2020-01-01T10:01:00", "2020-01-01T10:00:00"));
        assertEquals(0L, DateUtil.getDiffTime(null, "2020-01-01T10:00:00"));
        assertEquals("2020.03.04", DateUtil.getDateStringPress("2020-03-04T15:06:07"));
        assertEquals("2020.03.04 15:06", DateUtil.getDateStringConsultants("2020-03-04T15:06:07"));
        assertEquals("--", DateUtil.getDateStringPress("2020/03/04"));
        // todayComp turns true between 47 and 49 hours back.
        assertFalse(DateUtil.todayComp(ago(47 * 3_600_000L)));
        assertTrue(DateUtil.todayComp(ago(49 * 3_600_000L)));
    }

    @Test
    public void mobileNumbersNeedElevenDigitsWithAKnownPrefix() {
        assertTrue(DateUtil.isMobile("13812345678"));
        assertFalse(DateUtil.isMobile("12812345678"));
        assertFalse(DateUtil.isMobile("1381234567"));
        assertFalse(DateUtil.isMobile(""));
    }

    @Test
    public void jsonErrorKeysAndFields() {
        assertEquals("token expired", JsonUtils.getErrorMsg("{\"error\":[\"token expired\",\"x\"]}"));
        // An empty error array or text that is not JSON both return the literal "error".
        assertEquals("error", JsonUtils.getErrorMsg("{\"error\":[]}"));
        assertEquals("error", JsonUtils.getErrorMsg("not json"));
        // A numeric value comes back as its string; a missing key, or an index past the array's
        // end, gives null.
        assertEquals("7", JsonUtils.getStringFiled("{\"code\":7}", "code"));
        assertNull(JsonUtils.getStringFiled("{\"code\":7}", "msg"));
        assertEquals("b", JsonUtils.getBackRealValue("[\"a\",\"b\"]", 1));
        assertNull(JsonUtils.getBackRealValue("[\"a\"]", 3));
    }
}
