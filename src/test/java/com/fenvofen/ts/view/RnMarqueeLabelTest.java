/*
 * Mounts RnMarqueeLabel through Host and checks its only MarqueeView child. The "sources" strings
 * are joined into one line that scrolls as looper time advances and wraps back in from the right,
 * and an empty array clears it. The "visable" prop switches the marquee between INVISIBLE and
 * VISIBLE.
 */
package com.fenvofen.ts.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.facebook.react.bridge.JavaOnlyArray;
import com.fenvofen.ts.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RnMarqueeLabelTest {
    private final Host host = new Host();

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void sourcesScrollAsOneLineOverAndOver() {
        RnMarqueeLabel label = host.mount("RnMarqueeLabel", "sources", JavaOnlyArray.of("a", "b"));
        MarqueeView marquee = (MarqueeView) label.getChildAt(0);
        // The sources ["a", "b"] are joined with two spaces.
        assertEquals("a  b", marquee.getText());
        idle(100);
        assertTrue(marquee.getScrollX() > 0);
        // Without the re-entry from the right, 1 s would carry it some 120 px off.
        idle(1000);
        // After 1100 ms the offset is under 60 px only because the text has wrapped around.
        assertTrue(marquee.getScrollX() < 60);
        host.update(label, "sources", new JavaOnlyArray());
        assertEquals("", marquee.getText());
    }

    @Test
    public void visableHidesAndShows() {
        RnMarqueeLabel label = host.mount("RnMarqueeLabel", "visable", false);
        View marquee = label.getChildAt(0);
        // false leaves the marquee INVISIBLE rather than GONE, so it keeps its place in the
        // layout.
        assertEquals(View.INVISIBLE, marquee.getVisibility());
        host.update(label, "visable", true);
        assertEquals(View.VISIBLE, marquee.getVisibility());
    }
}
