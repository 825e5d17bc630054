import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** A sprite's sequences: two bytes per entry (frame, parameter), or only the frame with flag 16. */
public class SpriteTest {
    private static SpriteData load(int flags, byte[] params) throws Exception {
        // no regions, no frames, one sequence of three entries, no extra bytes (flag 8)
        byte[] head = { 0, 0, (byte) (flags | 8), 0, 0, 0, 0, 0, 1, (byte) (params.length + 2), 3 };
        byte[] data = new byte[head.length + params.length];
        System.arraycopy(head, 0, data, 0, head.length);
        System.arraycopy(params, 0, data, head.length, params.length);
        SpriteData sprite = new SpriteData();
        sprite.load(new DataInputStream(new ByteArrayInputStream(data)));
        return sprite;
    }

    @Test
    public void sequenceEntries() throws Exception {
        // Entry bytes read unsigned: (byte) 200 comes back as frame 200.
        SpriteData pairs = load(0, new byte[] { 5, 2, 6, 3, (byte) 200, 4 });
        SpriteData frames = load(16, new byte[] { 5, 6, (byte) 200 });
        int[] expected = { 5, 6, 200 };
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], pairs.frameAt(0, i));
            assertEquals(expected[i], frames.frameAt(0, i));
            // In pairs, the second byte gives the ticks (2, 3, 4). With flag 16 every entry lasts
            // 1 tick.
            assertEquals(i + 2, pairs.getFrameTicks(0, i));
            assertEquals(1, frames.getFrameTicks(0, i));
        }
        // An index past the sequence's last entry gives frame -1.
        assertEquals(-1, frames.frameAt(0, 3));
    }
}
