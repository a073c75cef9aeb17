package com.synolix.boxiptv.util;

import static org.junit.Assert.assertEquals;

import com.synolix.boxiptv.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Callers parse or log what fetch gives, so a failure gives "", never null nor an error page. */
@RunWith(RobolectricTestRunner.class)
public class HttpFetcherTest {

    @Test
    public void failingUrlGivesEmptyText() {
        TestSupport.server();
        // Nothing listens on port 1, so the connection itself fails.
        assertEquals("", new HttpFetcher().fetch("http://127.0.0.1:1/player_api.php"));
        assertEquals("", new HttpFetcher().fetch(TestSupport.SERVER + "/none"));
    }
}
