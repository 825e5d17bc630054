import static org.junit.Assert.*;

import java.lang.reflect.Constructor;

import org.junit.BeforeClass;
import org.junit.Test;

/** Hit windows: a ball against the band at each speed level, and holds. */
public class NoteTest {
    private static Phone p;
    private static Class note;
    private static final int KEY_1 = 2;   // key bit of '1', lane 0

    @BeforeClass
    public static void setUp() throws Exception {
        // Stopping the MIDlet first leaves no frame thread to change the fields these tests set
        // and read by hand.
        p = Phone.stopped();
        p.gameData(1);
        note = p.cls("Note");
    }

    /** A ball (span 0) or hold in lane 0 at sixteenth 20, at the given speed level. */
    private static Object ball(int level, int span) throws Exception {
        // setSpeedLevel is static, so the target is null.
        Phone.call(null, p.gs.getClass(), "setSpeedLevel", new Object[] { Integer.valueOf(level) });
        Constructor c = note.getConstructor(int.class, int.class);
        Object n = c.newInstance(Integer.valueOf(p.num("halfBlock")), Integer.valueOf(p.num("halfTile")));
        Phone.call(n, note, "setup", 0, 20, 0, span);
        // Counts and combo are reset for every ball, so hit() finds the one quality this ball
        // scored.
        p.set("hitCounts", new int[5]);
        p.set("combo", Integer.valueOf(0));
        return n;
    }

    /** One frame with the ball yRel pixels above the band; keys pressed this frame and held. */
    private static void frame(Object n, int yRel, int pressed, int held) throws Exception {
        // This is the band's y for row 20. update gets the ball's y, so yRel 0 is on the band,
        // positive is above it and negative is past it.
        int screenY = 20 * p.num("halfTile") + p.num("halfBlock");
        p.set("keysPressed", Integer.valueOf(pressed));
        p.set("keysHeld", Integer.valueOf(held));
        Phone.call(n, note, "update", screenY - yRel);
    }

    /** The quality a hit with the key at yRel gets: 0..4, -1 for none. */
    private static int hit(int level, int yRel, int keys) throws Exception {
        Object n = ball(level, 0);
        frame(n, yRel, keys, keys);
        int[] counts = (int[]) p.get("hitCounts");
        for (int q = 0; q < 5; q++) {
            // One frame scores at most one hit, so the first count of 1 is the quality.
            if (counts[q] == 1) {
                return q;
            }
        }
        return -1;
    }

    @Test
    public void bandAtEachSpeedLevel() throws Exception {
        int[][] thresholds = (int[][]) Phone.stat(note, "thresholds");
        for (int level = 0; level < 4; level++) {
            int[] t = thresholds[level];
            String at = "speed level " + level;
            // Outside the widest window the press stays in keysPressed, as the next line checks.
            assertEquals(at, -1, hit(level, t[0] + 1, KEY_1));   // too far: the key is not taken
            assertEquals(at, KEY_1, p.num("keysPressed"));
            assertEquals(at, 2, hit(level, t[2] + 1, KEY_1));    // early
            assertEquals(at, 3, hit(level, t[3] + 1, KEY_1));    // a little early
            // The best grade covers yRel from t[4] + 1 up to t[3].
            assertEquals(at, 4, hit(level, t[3], KEY_1));        // on the band
            assertEquals(at, 4, hit(level, t[4] + 1, KEY_1));
            assertEquals(at, 3, hit(level, t[4], KEY_1));        // a little late
            assertEquals(at, 0, hit(level, t[6], 0));            // missed
            assertEquals(at, -1, hit(level, t[7], 0));           // gone
            assertEquals(at, -1, hit(level, 0, 4));              // another lane's key
        }
    }

    /** Grabs a hold of 8 sixteenths on the band at speed level 1. */
    private static Object grab() throws Exception {
        Object n = ball(1, 8);
        frame(n, 0, KEY_1, KEY_1);
        // State 2 is a grabbed hold; each miss below leaves state 3.
        assertEquals(2, ((Integer) Phone.get(n, "state")).intValue());
        return n;
    }

    @Test
    public void holds() throws Exception {
        // held to the end: scores the grade of the grab
        Object n = grab();
        // The -400 bound ends the loop even if the note never dies.
        for (int y = -16; ((Boolean) Phone.get(n, "alive")).booleanValue() && y > -400; y -= 16) {
            frame(n, y, 0, KEY_1);
        }
        assertEquals(1, ((int[]) p.get("hitCounts"))[4]);
        assertEquals(1, p.num("combo"));
        // the same note set up again for a new hold: released early is still a miss
        Phone.call(n, note, "setup", 0, 20, 0, 8);
        frame(n, 0, KEY_1, KEY_1);
        frame(n, -16, 0, KEY_1);
        frame(n, -32, 0, 0);
        assertEquals(1, ((int[]) p.get("hitCounts"))[0]);
        assertEquals(3, ((Integer) Phone.get(n, "state")).intValue());
        // released while the tail is far off: a miss
        n = grab();
        frame(n, -16, 0, KEY_1);
        frame(n, -32, 0, 0);
        assertEquals(1, ((int[]) p.get("hitCounts"))[0]);
        assertEquals(3, ((Integer) Phone.get(n, "state")).intValue());
        // never grabbed: a miss once the head is past the band
        n = ball(1, 8);
        // At level 1's t[6], with no key, the head is past the band.
        frame(n, ((int[][]) Phone.stat(note, "thresholds"))[1][6], 0, 0);
        assertEquals(1, ((int[]) p.get("hitCounts"))[0]);
        assertEquals(3, ((Integer) Phone.get(n, "state")).intValue());
    }
}
