/*
 * Checks Playlist's index cursor on a three-item list built by expanding parallel arrays of files,
 * titles, descriptions and track types. It covers lookups by index, item and URI, then how next()
 * and previous() move under each repeat mode and under shuffle.
 */
package com.fenvetor.radioadultcontemporary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The cursor rules of Playlist that the stations and the player rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts from this fresh list
     * at index 0, whatever modes another test set.
     */
    private final Playlist playlist = new Playlist.PlaylistExpander("owner", "name")
            .expand(new String[] {"a.mp3", "http://localhost/b", "http://localhost/c"},
                    new String[] {"A", "B", "C"}, new String[] {"", "", ""},
                    new String[] {"ASSET", "REMOTE", "STREAM"})
            .build();

    @Test
    public void indexesAreValidInsideTheListAndFoundByItemOrUri() {
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.isCurrentIndex(0));
        assertFalse(playlist.isCurrentIndex(1));
        // Valid indexes are 0 to size - 1, here 0 to 2; getItem(3) gives null instead of throwing.
        assertFalse(playlist.isValidIndex(-1));
        assertTrue(playlist.isValidIndex(2));
        assertFalse(playlist.isValidIndex(3));
        assertNull(playlist.getItem(3));
        assertEquals(1, playlist.indexOf(playlist.getItem(1)));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
        assertEquals(2, playlist.indexOfUri("http://localhost/c"));
        assertEquals(-1, playlist.indexOfUri("http://localhost/d"));
        assertEquals("http://localhost/b", playlist.getItemUri(1));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // From the last index under the mode the list was built with, a manual next stays at 2, an
        // automatic next ends with -1, and previous at 0 stays at 0.
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK repeats only on automatic advance; a manual next still moves 0 to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: 2 becomes 0 on next, and 0 becomes 2 on previous.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleMovesToAnotherTrack() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Twenty automatic steps starting from index 0; each must land on a different, valid index
        // of the three.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            playlist.next(Playlist.AdvanceReason.AUTOMATIC);
            assertNotEquals(before, playlist.getCurrentIndex());
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
        }
    }
}
