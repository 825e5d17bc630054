/*
 * Builds raw beat-map files byte by byte, writes them into the emulator's home directory and runs
 * loadBallMap on them. The built-in maps and two edge-case maps must load with 0. Each corrupt map
 * must give -1 and leave both noteEvents and timeline null, even straight after a good map has
 * loaded.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.File;
import java.util.Vector;

import org.junit.Test;

/** loadBallMap: the built-in maps load, and each kind of bad map is refused. */
public class BallMapTest {
    /** A map with two timeline ints, the given row count and one event. */
    private static byte[] map(int magic, int rows, int row, int lane, int kind, int length, boolean whole) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The first byte is fixed at 70 and the second is the magic value under test; the first
        // bad map shows that 71 there is refused.
        out.writeByte(70);
        out.writeByte(magic);
        out.writeByte(0);
        out.writeShort(2);
        out.writeInt(rows - 1);
        out.writeInt(125000);
        out.writeShort(rows);
        out.writeInt(2);
        out.writeShort(0);
        out.writeByte(0);
        out.writeShort(0);
        if (whole) {
            out.writeShort(row);
            // Lane sits in the high nibble and kind in the low one, so lane 2 with kind 2 gives
            // 0x22; a lane or kind of 3 is refused.
            out.writeByte(lane << 4 | kind);
            out.writeShort(length);
        }
        return bytes.toByteArray();
    }

    @Test
    public void acceptsGoodMapsAndRefusesBadOnes() throws Exception {
        Phone p = Phone.stopped();
        for (int song = 1; song <= 9; song++) {
            for (int difficulty = 1; difficulty <= 3; difficulty++) {
                assertEquals(0, p.call("loadBallMap", "/00" + song + "." + difficulty + ".dat"));
            }
        }
        assertEquals(0, p.call("loadBallMap", "/001.1.dat"));
        assertEquals(2, ((int[]) p.get("timeline")).length);
        assertEquals(221, ((Vector) p.get("noteEvents")).size());

        // Both maps sit on the edge of the 16 rows: row 15 is the last one, and a hold of 6 from
        // row 10 ends at 16, the row count, while a length of 7 ends at 17 and is refused below.
        byte[][] good = { map(70, 16, 15, 2, 2, 1, true), map(70, 16, 10, 0, 0, 6, true) };
        byte[][] bad = {
            map(71, 16, 4, 0, 0, 0, true),    // magic
            map(70, 16, 16, 0, 0, 0, true),   // row past the row count
            map(70, 16, -1, 0, 0, 0, true),   // negative row
            map(70, 16, 4, 3, 0, 0, true),    // lane
            map(70, 16, 4, 0, 3, 0, true),    // kind
            map(70, 16, 4, 0, 0, -1, true),   // negative length
            map(70, 16, 10, 0, 0, 7, true),   // hold running past the last row
            map(70, 16, 4, 0, 0, 0, false),   // cut short
        };
        for (int i = 0; i < good.length; i++) {
            write(p, "good" + i + ".dat", good[i]);
            assertEquals("good " + i, 0, p.call("loadBallMap", "/good" + i + ".dat"));
            assertEquals(2, ((Vector) p.get("noteEvents")).size());
        }
        for (int i = 0; i < bad.length; i++) {
            write(p, "bad" + i + ".dat", bad[i]);
            assertEquals("bad " + i, -1, p.call("loadBallMap", "/bad" + i + ".dat"));
            assertNull(p.get("noteEvents"));
            assertNull(p.get("timeline"));
        }
    }

    private static void write(Phone p, String name, byte[] data) throws Exception {
        // Maps are written straight into p.home and then asked for as "/" plus the file name.
        FileOutputStream out = new FileOutputStream(new File(p.home, name));
        out.write(data);
        out.close();
    }
}
