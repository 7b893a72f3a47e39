/*
 * Checks that LogUtils writes nothing while debug mode is off and, once it is on, writes one entry
 * per call at the matching level under the tag the test filters on, reading the entries back from
 * Robolectric's ShadowLog.
 */
package com.tortebex.easylink.util;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogUtilsTest {

    @After
    public void tearDown() {
        // Debug mode lives on the shared LogUtils instance, so it is switched back off after each
        // test; otherwise a later test would start with logging on.
        LogUtils.getInstance().setDebugMode(false);
    }

    private static void logEachLevel() {
        LogUtils.i("info");
        LogUtils.d("debug");
        LogUtils.e("error");
        // The overload that takes an exception is expected to log at ERROR too, giving the fourth
        // entry.
        LogUtils.e("failure", new Exception("x"));
    }

    private static List<Integer> levels() {
        List<Integer> levels = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyLinkSdkManager")) {
            levels.add(item.type);
        }
        return levels;
    }

    @Test
    public void logsOnlyInDebugMode() {
        logEachLevel();
        // ShadowLog keeps every entry logged in the test, so this empty check is what lets the
        // later list hold only the second round.
        assertEquals(List.of(), levels());
        LogUtils.getInstance().setDebugMode(true);
        logEachLevel();
        assertEquals(List.of(Log.INFO, Log.DEBUG, Log.ERROR, Log.ERROR), levels());
    }
}
