/*
 * Checks that TraceUtil shortens an over-long section name before opening the section, and that a
 * short name passes through unchanged.
 */
package app.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Trace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrace;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TraceUtilTest {
    @Test
    public void longSectionNameIsCutAndSectionOpened() {
        char[] chars = new char[200];
        Arrays.fill(chars, 'a');
        String longName = new String(chars);

        TraceUtil.beginSection(longName);

        String opened = ShadowTrace.getCurrentSections().getLast();
        // The 200-character name comes out at 127 characters, the last three of which are the
        // "..." marker.
        assertEquals(127, opened.length());
        assertTrue(opened.endsWith("..."));
        assertEquals("short", TraceUtil.truncateName("short"));
        // Closing the section keeps the shadow's section stack balanced after the test.
        Trace.endSection();
    }
}
