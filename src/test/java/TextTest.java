/*
 * Tests FF's text helpers by calling them by reflection on a MIDlet that has been stopped once for
 * the whole class. wrapWords and wrapCjk are called as static methods with the text, a width and
 * the game's own small font. Each line they return is then measured with that same font and
 * checked against the break rules. The same stopped MIDlet also supplies the Song class and the
 * record-store reader for the duration and record checks.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** Line wrapping for English and Chinese, and the song's duration text and record layout. */
public class TextTest {
    /**
     * One Phone is shared by every test here. Its MIDlet is already ended, so only its classes and
     * static methods are used.
     */
    private static Phone p;
    /**
     * This is the font the game wraps with, so the widths checked below are the widths the game
     * sees.
     */
    private static Font font;

    @BeforeClass
    public static void setUp() throws Exception {
        p = Phone.stopped();
        font = (Font) p.get("smallFont");
    }

    private static Vector wrap(String method, String text, int width) throws Exception {
        // A null target works because Phone.call matches by name and argument count, and these
        // wrap methods are static.
        return (Vector) Phone.call(null, p.gs.getClass(), method, new Object[] { text, Integer.valueOf(width), font });
    }

    @Test
    public void englishBreaksAtSpacesWithinTheWidth() throws Exception {
        String[] texts = { "Balls fall down three lanes in time with the music. Press a key of a ball's lane when it crosses the band.",
                // the last piece is shorter than the estimated line length, yet wider than the width
                "lil lil lil lil lil lil lil lil lil lil lil lil lil MMMM WWWW MMMM WWWW MMMM" };
        for (int t = 0; t < texts.length; t++) {
            Vector lines = wrap("wrapWords", texts[t], 120);
            StringBuffer joined = new StringBuffer();
            for (int i = 0; i < lines.size(); i++) {
                String line = (String) lines.elementAt(i);
                assertTrue(line, font.stringWidth(line) <= 120);
                if (i < lines.size() - 1) {
                    // The breaking space stays at the end of the line before the break. That is
                    // why joining the lines gives back the text exactly.
                    assertTrue(line, line.endsWith(" "));
                }
                joined.append(line);
            }
            // More than two lines at width 120 shows the text was really wrapped.
            assertTrue(lines.size() > 2);
            assertEquals(texts[t], joined.toString());
        }
        // a newline ends a line
        Vector two = wrap("wrapWords", "first line\nsecond line here", 200);
        // The newline itself appears in neither line.
        assertEquals("first line", two.elementAt(0));
        assertEquals("second line here", two.elementAt(1));
    }

    @Test
    public void chineseBreaksAnywhereButNotBeforeClosingMarks() throws Exception {
        String text = "\u5c0f\u7403\u968f\u7740\u97f3\u4e50\u6cbf\u4e09\u6761\u8f68\u9053\u843d\u4e0b\u3002\u5c0f\u7403\u7ecf\u8fc7\u5224\u5b9a\u5e26\u65f6\uff0c\u6309\u4e0b\u8be5\u8f68\u9053\u7684\u6309\u952e\uff0c\u8d8a\u63a5\u8fd1\u8d8a\u597d\u3002\u957f\u6761\u8981\u4e00\u76f4\u6309\u4f4f\u3002";
        // Eleven widths, from 60 to 120 in steps of 6, move the break points across the text.
        for (int width = 60; width <= 120; width += 6) {
            Vector lines = wrap("wrapCjk", text, width);
            StringBuffer joined = new StringBuffer();
            for (int i = 0; i < lines.size(); i++) {
                String line = (String) lines.elementAt(i);
                assertTrue(line, font.stringWidth(line) <= width);
                // No line may begin with either of the two punctuation marks in this string.
                assertEquals(line, -1, "\uff0c\u3002".indexOf(line.charAt(0)));
                joined.append(line);
            }
            // Joining the lines gives back the whole text, so no character is lost or added at a
            // break.
            assertEquals(text, joined.toString());
        }
    }

    @Test
    public void songDurationAndRecords() throws Exception {
        Class songClass = p.cls("Song");
        Object song = songClass.newInstance();
        // The duration is in microseconds. 127,100,000 is 127.1 s, which prints as 2 minutes, 7
        // seconds and 10 hundredths.
        Phone.call(song, songClass, "setDuration", 127100000L);
        assertEquals("2'7''10", Phone.get(song, "info"));
        Phone.call(song, songClass, "setDuration", -1L);
        assertEquals("?'??''??", Phone.get(song, "info"));
        // the first start writes the empty record: the song count, then for each song three high
        // scores and three ranks, -1 for none
        DataInputStream empty = p.record("FF_MUSICRECORD");
        // The record is 247 bytes: a 4-byte song count, then 27 bytes for each of 9 songs (three
        // 8-byte scores and three rank bytes).
        assertEquals(4 + 9 * (3 * 8 + 3), empty.available());
        assertEquals(9, empty.readInt());
        assertEquals(0L, empty.readLong());
        // This skips the first song's other two scores, so the next byte read is its first rank.
        empty.skipBytes(16);
        assertEquals(-1, empty.readByte());
        // a record written from the songs reads back into them
        Vector songs = (Vector) p.get("builtinSongs");
        Object third = songs.elementAt(2);
        Phone.call(third, songClass, "setHighScore", 12345L, 2);
        Phone.call(third, songClass, "setRank", (byte) 6, 2);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) p.call("createSongRecord")));
        assertEquals(9, in.readInt());
        Object copy = null;
        // Three songs are read in turn, so copy ends as the third song, the one given a score
        // above.
        for (int i = 0; i < 3; i++) {
            copy = songClass.newInstance();
            Phone.call(copy, songClass, "readRecord", in);
        }
        assertEquals(12345L, Phone.call(copy, songClass, "getHighScore", 2));
        assertEquals((byte) 6, Phone.call(copy, songClass, "getRank", 2));
        // Slot 1 of the third song was never set, so it keeps -1.
        assertEquals((byte) -1, Phone.call(copy, songClass, "getRank", 1));
    }
}
