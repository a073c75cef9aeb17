/*
 * Checks AppUtils.minutesBetween on times parsed with HH:mm, once for a pair within one day and
 * once for a pair whose end falls after midnight.
 */
package com.synolix.boxiptv.util;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The minutes between two times of day, across midnight too. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void minutesBetweenTimesCountsOnOverMidnight() throws Exception {
        SimpleDateFormat time = new SimpleDateFormat("HH:mm");
        assertEquals(90, AppUtils.minutesBetween(time.parse("10:00"), time.parse("11:30")));
        // That is 60 minutes up to midnight plus 60 after it, giving 120.
        assertEquals(120, AppUtils.minutesBetween(time.parse("23:00"), time.parse("01:00")));
    }
}
