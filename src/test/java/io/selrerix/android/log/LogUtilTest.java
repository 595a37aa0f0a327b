/*
 * Checks that LogUtil writes "[module] message" under the tag "SelreRix" only at or above
 * SelreRixService.logLevel, and writes nothing while logEnabled is false. Both settings are static
 * and shared, so @After sets them back after each test.
 */
package io.selrerix.android.log;

import static org.junit.Assert.*;

import android.util.Log;

import io.selrerix.android.core.SelreRixService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogUtilTest {

    @After
    public void restore() {
        // Resets the shared statics so a changed level or a disabled log cannot leak into later
        // tests.
        SelreRixService.logEnabled = true;
        SelreRixService.logLevel = Log.WARN;
    }

    @Test
    public void writesModuleAndMessageUnderTheSdkTagAtOrAboveTheLevelWhenEnabled() {
        SelreRixService.logLevel = Log.DEBUG;
        LogUtil.error("push", "down");
        // A null throwable still produces a log entry.
        LogUtil.warn("push", "slow", null);
        LogUtil.debug("push", "up");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SelreRix");
        assertEquals(3, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("[push] down", logs.get(0).msg);
        assertEquals(Log.WARN, logs.get(1).type);
        assertEquals(Log.DEBUG, logs.get(2).type);

        SelreRixService.logLevel = Log.WARN;
        // DEBUG is below WARN, so nothing is added.
        LogUtil.debug("push", "dropped");
        assertEquals(3, ShadowLog.getLogsForTag("SelreRix").size());
        SelreRixService.logEnabled = false;
        // When logging is disabled, even errors with a throwable are dropped.
        LogUtil.error("push", "off", new RuntimeException());
        assertEquals(3, ShadowLog.getLogsForTag("SelreRix").size());
    }
}
