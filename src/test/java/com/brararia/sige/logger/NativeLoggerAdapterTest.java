/*
 * Checks that NativeLoggerAdapter, the logger that SLF4J hands out here, writes to the Android log
 * while its static level is 0, and after initialize writes to the engine through writeLog,
 * dropping info below the level and empty messages.
 */
package com.brararia.sige.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import enginestub.Engine;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RunWith(RobolectricTestRunner.class)
public class NativeLoggerAdapterTest {
    private final Logger m_log = LoggerFactory.getLogger(NativeLoggerAdapterTest.class);

    /**
     * Runs before and after the test so that neither the static level that initialize sets nor the
     * recorded engine calls carry over into another test.
     */
    @Before
    @After
    public void levelZero() {
        Engine.reset();
        ReflectionHelpers.setStaticField(NativeLoggerAdapter.class, "s_loggingLevel", 0);
    }

    @Test
    public void theLevelRoutesMessagesToTheEngineToAndroidOrNowhere() {
        assertTrue(m_log instanceof NativeLoggerAdapter);
        m_log.warn("to android {}", 1);
        assertEquals("to android 1", ShadowLog.getLogsForTag(NativeLoggerAdapterTest.class.getName()).get(0).msg);

        ShadowLog.setLoggable("AVeryLongTagForTheGame", Log.WARN);
        // With the tag's first 22 characters loggable at WARN, asking for level 2 gives 3, and
        // asking for 5 gives 5.
        assertEquals(3, NativeLoggerAdapter.initialize("AVeryLongTagForTheGameEngine", 2));
        assertEquals(5, NativeLoggerAdapter.initialize("AVeryLongTagForTheGameEngine", 5));
        NativeLoggerAdapter.initialize("AVeryLongTagForTheGameEngine", 2);
        m_log.warn("{} lives left", 3);
        m_log.info("not written");
        m_log.error("");
        m_log.error("failed", new IllegalStateException("boom"));
        List<List<Object>> written = Engine.callsOf("writeLog");
        assertEquals(2, written.size());
        assertEquals(List.of(3, "3 lives left"), written.get(0));
        assertTrue(((String) written.get(1).get(1)).startsWith("failed\njava.lang.IllegalStateException: boom"));
        // The Android log still holds only the first warning, as the later messages went to the
        // engine.
        assertEquals(1, ShadowLog.getLogsForTag(NativeLoggerAdapterTest.class.getName()).size());
    }
}
