/*
 * Unit tests of how Playlist moves between tracks under each repeat and shuffle mode, of its
 * comparison and lookup methods, and of the builder's M3U expansion failing or being cancelled.
 * list() builds n asset tracks named t0.wav, t1.wav and so on with the given modes; the current
 * index starts at 0.
 */
package com.welrivik.brasileirosnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

/**
 * Playlist's navigation rules (repeat, shuffle) and the builder's M3U expansion errors and
 * cancellation.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistNavigationTest
{
    private static Playlist list(int n, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle)
    {
        String[] files = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++)
        {
            files[i] = "t" + i + ".wav";
            types[i] = "ASSET";
        }
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("owner", "name");
        b.repeatMode = repeat;
        b.shuffleMode = shuffle;
        // File names serve as titles and descriptions too, which is how indexOfUrl finds "t2.wav".
        return b.addTracks(files, files, files, types).build();
    }

    @Test
    public void repeatOffStopsAtTheEnds()
    {
        Playlist p = list(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        assertEquals(0, p.getCurrentIndex());
        // With repeat OFF, previous fails at the first track. At the last track a completed next
        // returns false and leaves the index at 2.
        assertFalse(p.previous());
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertTrue(p.isCurrent(2));
        assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void repeatOneReplaysAnEndedTrackButManualNextMovesOn()
    {
        Playlist p = list(2, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        // ONE_TRACK keeps index 0 after a completion and still returns true. A manual next moves
        // on to index 1.
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsBothWays()
    {
        Playlist p = list(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        // ALL_TRACKS wraps back from 0 to 2 and forward from 2 to 0.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne()
    {
        Playlist p = list(12, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // Shuffling starts from index 5 of 12. Because repeat is OFF the loop ends, and it must
        // have visited all 12 indices exactly once.
        p.setCurrentIndex(5);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Set<Integer> seen = new HashSet<Integer>();
        seen.add(p.getCurrentIndex());
        while (p.next(Playlist.AdvanceReason.COMPLETED))
            assertTrue("played twice", seen.add(p.getCurrentIndex()));
        assertEquals(12, seen.size());
        assertTrue(p.hasSameOrder(p));
        assertFalse(p.hasSameOrder(list(12, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL)));
        // going back retraces the shuffled order
        int last = p.getCurrentIndex();
        // A previous followed by a manual next lands back on the last shuffled track.
        assertTrue(p.previous());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(last, p.getCurrentIndex());
    }

    @Test
    public void sameListSameContent()
    {
        Playlist a = list(2, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        Playlist b = list(2, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        Playlist c = list(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // Lists of different lengths still match, while identity also needs the same content.
        assertTrue(a.matches(c));
        assertTrue(a.isIdentical(b));
        assertFalse(a.isIdentical(c));
        assertEquals(1, c.indexOf(c.getItem(1)));
        assertEquals(2, c.indexOfUrl("t2.wav"));
        // Index 3 is past the end of a three-track list, so getItem returns null.
        assertNull(c.getItem(3));
    }

    @Test
    public void unreachableM3uFailsTheBuild() throws Exception
    {
        int port;
        // The socket is closed again right away, so nothing listens on that port.
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("owner", "name");
        b.addTracks(new String[] { "http://localhost:" + port + "/playlist.m3u" },
                new String[] { "t" }, new String[] { "d" }, new String[] { "PLAYLIST" });
        // A failed fetch makes build() return null, and this failure is not reported as a
        // cancellation.
        assertNull(b.build());
        assertFalse(b.isCancelled());
    }

    @Test(timeout = 10000)
    public void cancelStopsAnExpansionWaitingOnTheNetwork() throws Exception
    {
        // The server accepts the connection but never answers, so the builder's fetch blocks until
        // it is cancelled.
        try (ServerSocket silent = new ServerSocket(0))
        {
            final Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("owner", "name");
            final String url = "http://localhost:" + silent.getLocalPort() + "/playlist.m3u";
            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    b.addTracks(new String[] { url }, null, null, new String[] { "PLAYLIST" });
                }
            });
            t.start();
            Socket held = silent.accept();
            // Cancels only once the builder reports itself running.
            while (!b.isRunning())
                Thread.sleep(10);
            b.cancel();
            // The thread must end within 5 s of the cancel, and the test's 10 s timeout bounds the
            // whole run.
            t.join(5000);
            held.close();
            assertFalse(t.isAlive());
            assertTrue(b.isCancelled());
        }
    }
}
