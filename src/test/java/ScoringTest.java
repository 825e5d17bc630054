/*
 * Drives the game's scoring and speed code through Phone, with no real play. The first two tests
 * end FF at the main menu, load song 001's data by hand and then call registerHit and changeSpeed
 * directly on the game state. The rank test runs a live game instead: it empties the lanes, writes
 * its own hit counts, and moves the play clock past the track's end so that the game itself makes
 * the result screen and its rank.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Scoring and speed: registerHit, changeSpeed, and the rank rules of the result. */
public class ScoringTest {
    private static long score(Phone p) throws Exception {
        return ((Long) p.get("score")).longValue();
    }

    @Test
    public void hitsScoreByQualityComboDifficultyAndStage() throws Exception {
        Phone p = Phone.stopped();
        p.gameData(2);
        p.call("registerHit", 4);   // 100 x combo 1 x difficulty 2 x 100%
        assertEquals(200, score(p));
        assertEquals(1, p.num("combo"));
        // One quality-4 hit moves speedPos from 182 to 184. After the quality-3 and quality-2 hits
        // that follow, it is 183.
        assertEquals(184, p.num("speedPos"));
        p.call("registerHit", 3);   // 50 x 2 x 2 x 100%
        assertEquals(400, score(p));
        p.call("registerHit", 2);   // ends the combo and scores nothing
        assertEquals(400, score(p));
        assertEquals(0, p.num("combo"));
        assertEquals(2, p.num("maxCombo"));
        assertEquals(183, p.num("speedPos"));
        // hitCounts is indexed by quality 0..4, so each of the three hits adds one to its own
        // slot.
        assertArrayEquals(new int[] { 0, 0, 1, 1, 1 }, (int[]) p.get("hitCounts"));
        // Every registerHit counts a ball, including the quality-2 hit that ends the combo.
        assertEquals(3, p.num("ballCount"));
        // stage 2 pays 150%: 100 x combo 10 x 2 x 150%
        p.set("speedPos", Integer.valueOf(350));
        p.set("speedStage", Integer.valueOf(2));
        p.set("combo", Integer.valueOf(9));
        p.call("registerHit", 4);
        // The combo goes from 9 to 10 before the hit is scored, so 3000 is added to the 400
        // already there.
        assertEquals(3400, score(p));
    }

    @Test
    public void speedStagesMoveOneBandAtATime() throws Exception {
        Phone p = Phone.stopped();
        // These cases set the bounds. 62 still counts as stage 0 but 63 is stage 1, and falling
        // back to 62 returns to stage 0. Leaving stage 3 drops speedPos from 406 to 354. At 406 in
        // stage 3, a rise changes nothing. speedPos never goes below 0.
        int[][] cases = {   // speedPos, stage, delta, new speedPos, new stage
            { 60, 0, 2, 62, 0 }, { 61, 0, 2, 63, 1 }, { 64, 1, -2, 62, 0 }, { 300, 1, 8, 308, 2 },
            { 310, 2, -8, 302, 1 }, { 404, 2, 2, 406, 3 }, { 406, 3, -2, 354, 2 }, { 406, 3, 2, 406, 3 },
            { 4, 0, -8, 0, 0 }, { 100, 1, -2, 98, 1 },
        };
        for (int i = 0; i < cases.length; i++) {
            int[] c = cases[i];
            p.set("speedPos", Integer.valueOf(c[0]));
            p.set("speedStage", Integer.valueOf(c[1]));
            p.call("changeSpeed", c[2]);
            assertEquals("case " + i, c[3], p.num("speedPos"));
            assertEquals("case " + i, c[4], p.num("speedStage"));
        }
    }

    @Test
    public void rankFollowsTheMissRate() throws Exception {
        // A full start is used rather than stopped(), because the result screen only comes from a
        // running game.
        Phone p = Phone.start();
        p.toMainMenu(0);
        // The hit-count cases mark the edges. With no balls the rank is 7. In 100 balls, 10 at
        // quality 2 give rank 4 but 11 give rank 2, and moving one of those 10 to quality 0 gives
        // rank 3.
        int[][] cases = {   // hit counts by quality 0..4, then the rank
            { 0, 0, 0, 0, 0, 7 }, { 0, 0, 0, 50, 10, 6 }, { 0, 0, 0, 51, 0, 5 }, { 0, 0, 10, 0, 90, 4 },
            { 1, 0, 9, 0, 90, 3 }, { 0, 0, 11, 0, 89, 2 }, { 10, 0, 10, 0, 80, 2 }, { 20, 0, 20, 0, 60, 1 },
            { 21, 0, 20, 0, 59, 0 },
        };
        p.startGame(0, 0);
        for (int i = 0; i < cases.length; i++) {
            int[] c = cases[i];
            // Each case after the first begins back on the song list (screen 2), reached with
            // SOFT_LEFT from the last result, and SELECT starts the same song again.
            if (i > 0) {
                p.waitScreen(2);
                p.press(Phone.SELECT);
                p.waitGame();
            }
            // no more balls; the counts are the case's, and the clock goes past the end
            p.set("rowCursor", Integer.valueOf(((Vector) p.get("noteEvents")).size()));
            ((Vector) p.get("notesLane0")).removeAllElements();
            ((Vector) p.get("notesLane1")).removeAllElements();
            ((Vector) p.get("notesLane2")).removeAllElements();
            ((Vector) p.get("speedHistory")).addElement(Integer.valueOf(182));   // one sample for the graph
            p.set("hitCounts", new int[] { c[0], c[1], c[2], c[3], c[4] });
            // ballCount must equal the sum of the counts, or the result would rate them against a
            // different total.
            p.set("ballCount", Integer.valueOf(c[0] + c[1] + c[2] + c[3] + c[4]));
            long length = ((Long) p.get("trackLength")).longValue();
            // Moving the start time back by the track length divided by 1000, plus 2.5 seconds,
            // puts the game's clock past the song's end.
            p.set("playStartTime", Long.valueOf(System.currentTimeMillis() - length / 1000 - 2500));
            p.waitResult();
            assertEquals("case " + i, c[5], p.num("rank"));
            p.press(Phone.SOFT_LEFT);
        }
        p.stop();
    }
}
