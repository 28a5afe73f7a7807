/*
 * Checks that TrackInfo2.parseReceivedData turns a Shoutcast status line into its numeric fields
 * and song title, whether wrapped in HTML body tags or bare, and returns null otherwise.
 */
package com.fenvetor.radioadultcontemporary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TrackInfo2Test {

    @Test
    public void statusLineInsideBodyTags() {
        // The title itself holds commas, so the test expects everything after the sixth comma as
        // the title, with &amp; decoded and outer spaces trimmed.
        TrackInfo2 info = TrackInfo2.parseReceivedData("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\">"
                + "</head><BODY> 3,0,7,50,12,96,Rock &amp; Roll, Part 2, Live </body></html>\n");

        assertEquals(3, info.currentListeners);
        assertEquals(0, info.online);
        assertEquals(7, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(12, info.uniqueListeners);
        assertEquals(96, info.bitrate);
        assertEquals("Rock & Roll, Part 2, Live", info.getSongTitle());
    }

    @Test
    public void bareLineAndEmptyTitle() {
        TrackInfo2 info = TrackInfo2.parseReceivedData("1,1,1,32,1,128,");

        assertEquals(128, info.bitrate);
        assertEquals("", info.getSongTitle());
    }

    @Test
    public void anythingElseIsNull() {
        // Each case lacks something: the comma before the title, a numeric third field, any text,
        // or a string at all.
        assertNull(TrackInfo2.parseReceivedData("1,1,1,32,1,128"));
        assertNull(TrackInfo2.parseReceivedData("<body>1,1,x,32,1,128,Title</body>"));
        assertNull(TrackInfo2.parseReceivedData(""));
        assertNull(TrackInfo2.parseReceivedData(null));
    }
}
