import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

// How the data files are read (DataReader) and how a track loop becomes the race's 300 segments
// (TrackBuilder).
public class TrackDataTest {

    @Test
    public void dataIsReadAsTheFilesHoldIt() throws Exception {
        // 600 bytes in reads of at most 100, so the whole file is kept past the first buffer.
        byte[] bytes = new byte[600];
        // 0xff reads as -1; 01 02 03 04 gives 0x01020304; 80 00 00 01 gives the negative
        // 0x80000001; 0xc8 counts as 200. That makes 1 + 4 + 4 + 1 = 10 bytes.
        byte[] head = {(byte) 0xff, 0x01, 0x02, 0x03, 0x04, (byte) 0x80, 0, 0, 0x01, (byte) 0xc8};
        System.arraycopy(head, 0, bytes, 0, head.length);
        bytes[599] = 0x7f;
        // Every read returns at most 100 bytes, so the reader has to loop six times to fill 600.
        DataReader in = new DataReader(new ByteArrayInputStream(bytes) {
            public int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 100));
            }
        });
        // A signed byte, big-endian 32-bit values, an unsigned count.
        assertEquals(600, in.length());
        assertEquals(-1, in.readByte());
        assertEquals(0x01020304, in.readValue());
        assertEquals(0x80000001, in.readValue());
        assertEquals(200, in.readCount());
        assertEquals(10, in.position());
        while (in.position() < 599) {
            in.readByte();
        }
        // The last byte comes from the sixth read.
        assertEquals(127, in.readByte());
    }

    @Test
    public void aLoopIsResampledEvenlyToTheSegmentCountAndClosed() throws Exception {
        Game game = Emulator.newGame();
        // Track 1's loop as TRACKS holds it: count, then per track a count and x, y, z values.
        DataReader in = game.openData("TRACKS");
        // Skips the track count, then track 0's points, three values each.
        in.readCount();
        for (int i = in.readCount() * 3; i > 0; i--) {
            in.readValue();
        }
        int[][] loop = new int[in.readCount()][3];
        double perimeter = 0;
        for (int i = 0; i < loop.length; i++) {
            for (int c = 0; c < 3; c++) {
                loop[i][c] = in.readValue();
            }
        }
        for (int i = 0; i < loop.length; i++) {
            // Distances use only x and y, and the modulo adds the closing edge from the last point
            // back to point 0.
            perimeter += Math.hypot(loop[(i + 1) % loop.length][0] - loop[i][0], loop[(i + 1) % loop.length][1] - loop[i][1]);
        }
        TrackBuilder track = new TrackBuilder(game), mirrored = new TrackBuilder(game);
        track.load("TRACKS", 1, false);
        track.setSegmentCount(300);
        mirrored.load("TRACKS", 1, true);
        mirrored.setSegmentCount(300);
        // Point 0 is the start line; every step, the last back to point 0 included, is 1/300 of
        // the loop (less only where it cuts a corner); a mirrored track has x negated.
        assertArrayEquals(loop[0], track.getPoint(0));
        double sum = 0;
        for (int i = 0; i < 300; i++) {
            int[] p = track.getPoint(i), q = track.getPoint((i + 1) % 300), m = mirrored.getPoint(i);
            double step = Math.hypot(q[0] - p[0], q[1] - p[1]);
            // The 2 allows for points rounded to whole numbers.
            assertTrue(i + ": " + step, step <= perimeter / 300 + 2);
            sum += step;
            assertArrayEquals(new int[] {-p[0], p[1], p[2]}, m);
        }
        // Within 1%, the 300 steps cover the whole loop.
        assertEquals(perimeter, sum, perimeter / 100);
        // A fresh array on every call, so a caller may change it.
        assertNotSame(track.getPoint(5), track.getPoint(5));
        // The minimap: n points inside size x size, each with the length to the next, together
        // the whole loop.
        int[] map = track.buildMinimap(44, 70);
        // Three values per point: 70 points give 210.
        assertEquals(210, map.length);
        int length = 0;
        for (int i = 0; i < 70; i++) {
            assertTrue(map[3 * i] >= 0 && map[3 * i] < 44 && map[3 * i + 1] >= 0 && map[3 * i + 1] < 44);
            assertTrue(map[3 * i + 2] > 0);
            length += map[3 * i + 2];
        }
        // The integer lengths add up to the perimeter truncated.
        assertEquals((int) perimeter, length);
    }
}
