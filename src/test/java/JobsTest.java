/*
 * Drives the MIDlet end to end through Phone: each test starts it, steps through the menus with
 * key presses, and reads or sets its private fields by name to check the game, the pause menu,
 * settings, help, about and exit. Waits poll a Check until it holds or its timeout passes. The
 * card-song tests first write files built by Midi into a fresh home's emulated file system. Their
 * beat map is then compared with what MidiFile and PuzzleSolver make of the same bytes.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Test;

/** One test for each job, through the MIDlet running in the emulator. */
public class JobsTest {
    private Phone p;

    @After
    public void tearDown() throws Exception {
        // Stops the phone only if a test started one and the MIDlet's instance field is still
        // non-null.
        if (p != null && Phone.get(p.midlet, "instance") != null) {
            p.stop();
        }
    }

    private static int key(int lane) {
        // Lane keys are the digits from '1': lane 0 is '1' (49) and lane 2 is '3' (51).
        return '1' + lane;
    }

    @Test
    public void start() throws Exception {
        p = Phone.start();
        assertEquals(3, p.num("state"));
        p.toMainMenu(0);
        assertEquals("PLAY", p.text(13));
        Phone.waitFor("the menu music", 5000, new Phone.Check() {
            public boolean ok() throws Exception {
                return ((Boolean) p.get("menuMusicStarted")).booleanValue();
            }
        });
    }

    @Test
    public void builtInSong() throws Exception {
        p = Phone.start();
        p.toMainMenu(0);
        p.startGame(0, 0);
        Vector events = (Vector) p.get("noteEvents");
        Object first = events.elementAt(0);
        Object second = events.elementAt(1);
        // the first ball of song 001 is a single ball, hit on its sixteenth
        assertEquals(0, ((Number) Phone.get(first, "length")).intValue());
        p.waitBeat(((Number) Phone.get(first, "row")).intValue());
        p.press(key(((Number) Phone.get(first, "lane")).intValue()));
        int[] hits = (int[]) p.get("hitCounts");
        // Either of the two top qualities, 3 or 4, is accepted for the timed press.
        assertEquals(1, hits[3] + hits[4]);
        assertEquals(1, p.num("combo"));
        final long score = ((Long) p.get("score")).longValue();
        assertTrue(score >= 50);
        // the second goes by unplayed and counts as a miss
        p.waitBeat(((Number) Phone.get(second, "row")).intValue() + 3);
        assertEquals(1, ((int[]) p.get("hitCounts"))[0]);
        assertEquals(0, p.num("combo"));
        // on to the end of the track: the result and the record
        long length = ((Long) p.get("trackLength")).longValue();
        // Moves the start time back so that the elapsed time passes the track length. trackLength
        // is in microseconds, so dividing by 1000 gives milliseconds, and 1500 ms more carries
        // play past the end: a 60,000,000 us track puts the start 61,500 ms back.
        p.set("playStartTime", Long.valueOf(System.currentTimeMillis() - length / 1000 - 1500));
        p.waitResult();
        assertEquals(1, p.num("maxCombo"));
        DataInputStream record = p.record("FF_MUSICRECORD");
        // The record holds an int 9, then the score, then two longs that are not checked here,
        // then the rank byte.
        assertEquals(9, record.readInt());
        assertEquals(score, record.readLong());
        record.readLong();
        record.readLong();
        assertEquals(p.num("rank"), record.readByte());
        p.press(Phone.SOFT_LEFT);
        p.waitScreen(2);
    }

    @Test
    public void songListOpensEachSongAtExpert() throws Exception {
        p = Phone.start();
        p.toMainMenu(0);
        p.toSongList(0, 2);
        for (int i = 0; i < 9; i++) {
            final int song = i;
            if (i > 0) {
                p.press(Phone.DOWN);
            }
            // the open item previews its song and shows the player's duration
            Phone.waitFor("song " + i + " to open and play", 10000, new Phone.Check() {
                public boolean ok() throws Exception {
                    return p.num("songSel") == song && p.num("slideState") == 0 && p.num("animTick") > 5
                            && p.get("player") != null;
                }
            });
        }
        assertEquals("2'24''90", Phone.get(((Vector) p.get("builtinSongs")).elementAt(8), "info"));
    }

    @Test
    public void cardSong() throws Exception {
        File home = Phone.newHome();
        // The memory card is the emulator's filesystem folder e, with songs under FF; the next
        // test puts the tones root in folder c.
        File card = new File(home, ".microemulator/filesystem/e/FF");
        card.mkdirs();
        byte[] song = Midi.song();
        FileOutputStream out = new FileOutputStream(new File(card, "mine.mid"));
        out.write(song);
        out.close();
        p = Phone.start(home);
        p.toMainMenu(0);
        p.startGame(1, 2);
        Vector list = (Vector) p.get("currentSongs");
        assertEquals(1, list.size());
        assertEquals("mine.mid", Phone.get(list.elementAt(0), "title"));
        // the beat map is the one MidiFile and PuzzleSolver make of the file, in three colours
        MidiFile midi = new MidiFile(new java.io.ByteArrayInputStream(song));
        assertArrayEquals(midi.timingPairs, (int[]) p.get("timeline"));
        // Only the number of note events is compared, not the events themselves.
        assertEquals(new PuzzleSolver(midi, 3).entries.size(), ((Vector) p.get("noteEvents")).size());
        p.waitBeat(2);
        Object player = p.get("player");
        // 400 is Player.STARTED in the J2ME media API, so the song is playing by beat 2.
        assertEquals(400, ((Number) Phone.call(player, player.getClass(), "getState")).intValue());
    }

    @Test
    public void cardSongThatCannotBePlayed() throws Exception {
        // the tones root is listed before the memory card, so its file is the first song: a text
        // file, then a playable song
        byte[][] firstSongs = { "not a MIDI file".getBytes(), Midi.song() };
        // Run 0 puts an unreadable text file first and run 1 a playable song; in both runs
        // Silent.mid comes second and must fail to play.
        for (int run = 0; run < 2; run++) {
            File home = Phone.newHome();
            File tones = new File(home, ".microemulator/filesystem/c/FF");
            tones.mkdirs();
            FileOutputStream out = new FileOutputStream(new File(tones, "first.mid"));
            out.write(firstSongs[run]);
            out.close();
            File card = new File(home, ".microemulator/filesystem/e/FF");
            card.mkdirs();
            out = new FileOutputStream(new File(card, "Silent.mid"));
            // A tempo track and an empty track, with no note in any track, so this file cannot be
            // played.
            out.write(new Midi(1, 96).track().tempo(0, 500000).track().bytes());
            out.close();
            // The previous run's phone is stopped before a new one starts on the new home.
            if (p != null) {
                p.stop();
            }
            p = Phone.start(home);
            p.toMainMenu(0);
            p.toSongList(1, 0);
            Phone.Check open = new Phone.Check() {
                public boolean ok() throws Exception {
                    return p.num("state") == 2 && p.num("screenId") == 2 && p.num("slideState") == 0
                            && p.num("animTick") > 5;
                }
            };
            // One DOWN moves from the first song to Silent.mid.
            p.press(Phone.DOWN);
            Phone.waitFor("Silent.mid to open", 10000, open);
            p.press(Phone.SELECT);
            Phone.waitFor("the dialog", 20000, new Phone.Check() {
                public boolean ok() throws Exception {
                    return p.num("screenId") == 2 && p.num("dialogState") == 1;
                }
            });
            // one OK closes it, and the list is back with nothing loaded; in the first run a select
            // in the same frame, while the text file's item opens, does nothing either
            if (run == 0) {
                p.call("keyPressed", Phone.SELECT);
                p.call("keyReleased", Phone.SELECT);
            }
            p.press(Phone.SOFT_LEFT);
            Phone.waitFor("the list", 10000, open);
            // errorCode back at 0, with trackName still ending in Silent.mid, shows the list is
            // back on that item with no error left pending.
            assertEquals(0, p.num("errorCode"));
            assertTrue(((String) p.get("trackName")).endsWith("Silent.mid"));
            if (run == 0) {
                // nor once it is open
                p.press(Phone.SELECT);
                // Half a second gives the select time to act; state 2 afterwards means no game
                // began.
                Thread.sleep(500);
                assertEquals(2, p.num("state"));
                assertTrue(((String) p.get("trackName")).endsWith("Silent.mid"));
            }
        }
    }

    @Test
    public void pauseMenu() throws Exception {
        p = Phone.start();
        p.toMainMenu(0);
        p.startGame(0, 0);
        p.waitBeat(8);
        p.press(Phone.SOFT_RIGHT);
        assertTrue(((Boolean) p.get("paused")).booleanValue());
        // Pausing releases the player field. After resume, the new player's media time is checked
        // against playPosUs to within 1,000,000 us.
        assertNull(p.get("player"));
        // resume: the music goes on where the game is
        p.press(Phone.SELECT);
        Phone.waitFor("resume", 5000, new Phone.Check() {
            public boolean ok() throws Exception {
                return !((Boolean) p.get("paused")).booleanValue();
            }
        });
        Object player = p.get("player");
        long media = ((Long) Phone.call(player, player.getClass(), "getMediaTime")).longValue();
        assertTrue(Math.abs(media - ((Long) p.get("playPosUs")).longValue()) < 1000000L);
        // restart: the song begins again with its lead-in
        p.press(Phone.SOFT_RIGHT);
        // In the pause menu, one DOWN from the first item reaches restart, and four DOWN reach the
        // song-list item below.
        p.press(Phone.DOWN);
        p.press(Phone.SELECT);
        p.waitGame();
        // A negative beatIndex means the lead-in before the first beat is running again.
        assertTrue(p.num("beatIndex") < 0);
        assertEquals(0L, ((Long) p.get("score")).longValue());
        // back to the song list
        p.press(Phone.SOFT_RIGHT);
        p.press(Phone.DOWN, 4);
        p.press(Phone.SELECT);
        p.waitScreen(2);
    }

    @Test
    public void settings() throws Exception {
        p = Phone.start();
        p.toMainMenu(0);
        p.chooseMain(2);
        p.waitScreen(3);
        assertEquals(50, p.num("volume"));
        p.press(Phone.RIGHT);
        assertEquals(75, p.num("volume"));
        // Volume moves in steps of 25 and stops at 0: from 75, four presses give 50, 25, 0, 0.
        p.press(Phone.LEFT, 4);
        assertEquals(0, p.num("volume"));
        p.press(Phone.RIGHT);
        assertEquals(25, p.num("volume"));
        // a new language reloads the texts and the song titles
        p.press(Phone.DOWN);
        // DOWN then SELECT opens the language choice, and DOWN then SELECT picks the second
        // language, index 1.
        p.press(Phone.SELECT);
        p.press(Phone.DOWN);
        p.press(Phone.SELECT);
        p.waitScreen(3);
        assertEquals(1, p.num("langIndex"));
        assertEquals("\u8bbe\u7f6e", p.text(15));
        assertEquals("\u6668\u8dd1", Phone.get(((Vector) p.get("builtinSongs")).elementAt(0), "title"));
        // the volume is kept in the options record after exit
        p.press(Phone.SOFT_RIGHT);
        p.waitScreen(0);
        // Main menu item 5 is exit; the other tests use item 2 for settings, 3 for help and 4 for
        // about.
        p.chooseMain(5);
        p.waitExit(false);
        // The first byte of the options record is the volume; exitFromPauseMenu finds the starting
        // 50 there.
        assertEquals(25, p.record("FF_OPTIONECORD").readByte());
    }

    @Test
    public void help() throws Exception {
        p = Phone.start();
        p.toMainMenu(0);
        p.chooseMain(3);
        p.waitScreen(4);
        p.press(Phone.DOWN);
        p.press(Phone.SELECT);
        p.waitScreen(5);
        Vector lines = (Vector) p.get("wrapLines");
        assertTrue(lines.size() > 3);
        // The help page's first wrapped line is the start of text 26, so the wrapping splits that
        // text from its beginning.
        assertTrue(p.text(26).startsWith((String) lines.elementAt(0)));
    }

    @Test
    public void about() throws Exception {
        p = Phone.start();
        p.toMainMenu(0);
        p.chooseMain(4);
        p.waitScreen(6);
        // The jar must already be built at target/ff.jar; its manifest supplies the expected name,
        // version and vendor.
        Manifest manifest = new JarFile("target/ff.jar").getManifest();
        assertEquals(manifest.getMainAttributes().getValue("MIDlet-Name"), p.get("appName"));
        assertEquals(manifest.getMainAttributes().getValue("MIDlet-Version"), p.get("appVersion"));
        assertEquals(manifest.getMainAttributes().getValue("MIDlet-Vendor"), p.get("appVendor"));
    }

    @Test
    public void exitFromPauseMenu() throws Exception {
        p = Phone.start();
        p.toMainMenu(0);
        p.startGame(0, 0);
        p.press(Phone.SOFT_LEFT);
        p.press(Phone.UP);
        p.press(Phone.SELECT);
        // SOFT_LEFT during play, then UP and SELECT, bring the pause menu to state 6, where
        // another SOFT_LEFT leads to the exit.
        assertEquals(6, p.num("pauseState"));
        p.press(Phone.SOFT_LEFT);
        p.waitExit(false);
        // The volume was never changed, yet exit still leaves the options record holding the
        // starting 50.
        assertEquals(50, p.record("FF_OPTIONECORD").readByte());
    }
}
