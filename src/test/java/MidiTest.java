/*
 * Checks the card-song pipeline on files built by Midi. It covers MidiFile's timing, sampling,
 * channels and refusals, CandidateSelector's choice of channel, PuzzleSolver's lanes, holds,
 * colours and gap filling, and SongData's sorted note slots. At 96 ticks a quarter, each sixteenth
 * is one row of 24 ticks, which is how tick positions in the files become the row numbers
 * asserted.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The card songs' beat map: MidiFile, CandidateSelector, PuzzleSolver and SongData. */
public class MidiTest {
    @BeforeClass
    public static void quiet() {
        // MidiFile and PuzzleSolver print empty lines as they go
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
            }
        }));
    }

    private static MidiFile read(byte[] file) throws IOException {
        return new MidiFile(new ByteArrayInputStream(file));
    }

    /** Format 0: two channels in one track, a note each on every quarter of 600000 us. */
    private static byte[] format0(boolean running) {
        Midi m = new Midi(0, 96);
        if (!running) {
            m.noRunningStatus();
        }
        m.track().tempo(0, 600000).program(0, 0, 0).program(2, 0, 40);
        for (int i = 0; i < 12; i++) {
            int t = i * 96;
            m.event(t, 0x90, 60 + i, 100).event(t, 0x92, 48 + i % 3, 80);
            m.event(t + 90, 0x90, 60 + i, 0).event(t + 90, 0x92, 48 + i % 3, 0);
        }
        return m.bytes();
    }

    @Test
    public void format1WithRunningStatusAndTempoChange() throws Exception {
        MidiFile midi = read(Midi.song());
        // 96 ticks a quarter divided by 4 gives 24 ticks a sixteenth; the melody's last note off
        // is at tick 2684.
        assertEquals(24, midi.samplingCycle);
        assertEquals(2684, midi.totalTicks);
        assertEquals(113, midi.sampleLength);   // 2684 / 24 rounded up, and one spare
        // 80 sixteenths at 120 a minute, then the rest at 150, plus the spare ones
        assertArrayEquals(new int[] { 80, 125000, 33, 100000 }, midi.timingPairs);
        assertEquals(2, midi.activeChannels.size());
        MidiChannel melody = (MidiChannel) midi.activeChannels.elementAt(0);
        MidiChannel bass = (MidiChannel) midi.activeChannels.elementAt(1);
        assertEquals(0, melody.patch);
        assertEquals(4, bass.patch);
        // 16 quarter notes, the long note, and the same 16 backwards as eighths; the 288-tick note
        // is the only long one.
        assertEquals(33, melody.notes.size());
        assertEquals(1, melody.longNotes);
        assertEquals(100, melody.volume);
        // the channel summary is printed whole
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream quiet = System.out;
        System.setOut(new PrintStream(out));
        melody.printInfo();
        System.setOut(quiet);
        String info = out.toString();
        // Channel numbers are printed from 1, so channel 0 shows as "Channel 1".
        assertTrue(info, info.startsWith("Channel 1:\tisUsed:true,\tPatch:"));
        assertTrue(info, info.contains(",\tLong Notes:1,") && info.contains(",\tNotes(No Chord) :33,"));
    }

    @Test
    public void format0ReadsTheSameWithOrWithoutRunningStatus() throws Exception {
        MidiFile a = read(format0(true));
        MidiFile b = read(format0(false));
        assertArrayEquals(new int[] { 49, 150000 }, a.timingPairs);   // 1146 ticks: 47 sixteenths and two more
        assertArrayEquals(a.timingPairs, b.timingPairs);
        assertEquals(a.sampleLength, b.sampleLength);
        assertEquals(2, a.activeChannels.size());
        // Index 1 is MIDI channel 2, with one note on each of the 12 quarters.
        assertEquals(12, ((MidiChannel) a.activeChannels.elementAt(1)).notes.size());
        // The two solvers' outputs are compared as text, event by event.
        assertEquals(entries(new PuzzleSolver(a, 3).entries), entries(new PuzzleSolver(b, 3).entries));
    }

    @Test
    public void aChannelWithOneShortNoteIsRead() throws Exception {
        Midi m = new Midi(1, 96);
        m.track().tempo(0, 500000);
        m.track();
        for (int t = 0; t < 96 * 16; t += 96) {
            m.note(0, t, 80, 60 + t / 96 % 5);
        }
        m.track().note(3, 384, 20, 49);   // a single crash, shorter than a sixteenth
        // Both channels count as active, including the one whose only note is 20 ticks long.
        assertEquals(2, read(m.bytes()).activeChannels.size());
    }

    @Test
    public void longMetaAndSysexEventsAreSkippedWhole() throws Exception {
        int[] notice = new int[200];
        for (int i = 0; i < notice.length; i++) {
            notice[i] = 'a' + i % 26;
        }
        Midi m = new Midi(0, 96);
        m.track().tempo(0, 600000).meta(0, 0x02, notice);   // its length takes two bytes
        // The sysex is 0xF0, a length of 4, then four data bytes ending in 0xF7; the escape
        // carries three bytes shaped like a note on, which must be skipped rather than read as a
        // note.
        m.event(0, 0xf0, 4, 0x7e, 0x7f, 0x09, 0xf7).event(0, 0xf7, 3, 0x90, 0x40, 0x7f);   // a sysex and an escape
        for (int i = 0; i < 12; i++) {
            m.note(0, i * 96, 90, 60 + i);
        }
        // The timing matches format0's, 12 quarters at 600000 us, so the skipped bytes were not
        // read as events.
        assertArrayEquals(new int[] { 49, 150000 }, read(m.bytes()).timingPairs);
    }

    @Test
    public void refusesWhatItCannotPlay() throws Exception {
        byte[] notMidi = "RIFF0000WAVEfmt ".getBytes();
        byte[] format2 = Midi.song();
        // Byte 9 is the low byte of the header's format field, after "MThd" and the four-byte
        // chunk length.
        format2[9] = 2;
        Midi silent = new Midi(1, 96);
        silent.track().meta(960, 0x01, 'h', 'i');
        Midi silentWithTempo = new Midi(1, 96);
        // Neither silent file has a note; one also has a tempo, and both get the same message.
        silentWithTempo.track().tempo(0, 500000).meta(960, 0x01, 'h', 'i');
        String[] messages = { "It's not a legal midi file!", "MIDI format:2 is not support!", "No valid channel to play.", "No valid channel to play." };
        byte[][] files = { notMidi, format2, silent.bytes(), silentWithTempo.bytes() };
        for (int i = 0; i < files.length; i++) {
            try {
                read(files[i]);
                fail("read file " + i);
            } catch (IOException e) {
                assertEquals(messages[i], e.getMessage());
            }
        }
    }

    @Test
    public void candidateSelectorPicksTheMelody() throws Exception {
        Midi m = new Midi(1, 96);
        m.track().tempo(0, 500000);
        m.track().program(0, 0, 0);
        // Melody notes come every 144 ticks, a dotted quarter, with the pitch cycling over five
        // steps.
        for (int t = 0; t < 96 * 32; t += 96 * 3 / 2) {
            m.note(0, t, 60, 60 + t / 96 % 5);
        }
        m.track().program(1, 0, 33);   // bass: left out while others remain
        for (int t = 0; t < 96 * 32; t += 96) {
            m.note(1, t, 80, 36);
        }
        m.track().control(9, 0, 10, 10);   // drums far to one side
        for (int t = 0; t < 96 * 32; t += 48) {
            m.note(9, t, 20, 42);
        }
        MidiFile midi = read(m.bytes());
        Vector channels = midi.activeChannels;
        assertEquals(3, channels.size());
        MidiChannel melody = (MidiChannel) channels.elementAt(0);
        assertSame(melody, CandidateSelector.pickBest(channels));
        // another channel for a stretch: one with notes there, none where no other has notes
        assertNotSame(melody, CandidateSelector.pickBestExcluding(channels, melody, 0, 64));
        // The notes end at tick 3072, sixteenth 128, so from 200 on there is nothing to choose.
        assertNull(CandidateSelector.pickBestExcluding(channels, melody, 200, 64));
    }

    @Test
    public void puzzleSolverLanesHoldsAndColours() throws Exception {
        MidiFile midi = read(Midi.song());
        for (int colours = 1; colours <= 3; colours++) {
            Vector entries = new PuzzleSolver(midi, colours).entries;
            assertEquals(33, entries.size());
            int used = 0;
            int last = -1;
            for (int i = 0; i < entries.size(); i++) {
                NoteEvent e = (NoteEvent) entries.elementAt(i);
                // Events must come in non-decreasing row order.
                assertTrue(e.row >= last);
                assertTrue(e.lane >= 0 && e.lane <= 2);
                used |= 1 << e.color;
                last = e.row;
                // the long note at sixteenth 64 is a hold of 12 in an outer lane
                if (e.row == 64) {
                    // The long note starts at tick 1536, which is row 64, and lasts 288 ticks,
                    // which is 12 rows.
                    assertEquals(12, e.length);
                    assertTrue(e.lane == 0 || e.lane == 2);
                } else {
                    assertEquals(0, e.length);
                }
            }
            // The mask must have exactly the low colours bits set, so each colour from 0 to
            // colours-1 is used and none above; with 3 colours that is 0b111 = 7.
            assertEquals((1 << colours) - 1, used);
        }
    }

    @Test
    public void emptyStretchesAreFilledFromAnotherChannel() throws Exception {
        Midi m = new Midi(1, 96);
        m.track().tempo(0, 500000);
        m.track().program(0, 0, 0);
        for (int t = 0; t < 96 * 24; t += 96) {
            // Melody rows are 0, 4, 8, 12 and then 80 to 92, which leaves rows 13 to 79 empty.
            if (t < 96 * 4 || t >= 96 * 20) {   // the melody rests for 16 quarters
                m.note(0, t, 80, 60 + t / 96 % 7);
            }
        }
        m.track().program(1, 0, 40);
        for (int t = 96 * 2; t < 96 * 22; t += 96 * 2) {
            m.note(1, t, 80, 70);
        }
        Vector entries = new PuzzleSolver(read(m.bytes()), 1).entries;
        int inGap = 0;
        for (int i = 0; i < entries.size(); i++) {
            int row = ((NoteEvent) entries.elementAt(i)).row;
            if (row > 12 && row < 80) {
                inGap++;
            }
        }
        // Channel 1 plays every 192 ticks, on rows 8, 16 up to 80; the eight from 16 to 72 fall in
        // the gap and fill it.
        assertEquals(8, inGap);
    }

    @Test
    public void songDataKeepsNotesInOrder() {
        short[] slot = SongData.create((short) 12);
        assertEquals(0, SongData.getSize(slot));
        byte[] pitches = { 64, 60, 67, 67, 0, 62, 70 };
        for (int i = 0; i < pitches.length; i++) {
            SongData.insertValue(slot, pitches[i]);
        }
        assertEquals(4, SongData.getSize(slot));   // the repeat, the 0 and the fifth are dropped
        // The kept pitches come back sorted from low to high.
        assertEquals(60, SongData.getByte(slot, 0));
        assertEquals(62, SongData.getByte(slot, 1));
        assertEquals(64, SongData.getByte(slot, 2));
        assertEquals(67, SongData.getByte(slot, 3));
        assertEquals(12, SongData.getFirstValue(slot));
        short[] low = SongData.create((short) 1);
        SongData.insertValue(low, (byte) 40);
        SongData.insertValue(low, (byte) 41);
        assertTrue(SongData.toLong(slot) > SongData.toLong(low));
        // a long note keeps the shortest length, with its pitch
        SongData.updateMinimum(slot, (byte) 50, 12);
        SongData.updateMinimum(slot, (byte) 52, 9);
        SongData.updateMinimum(slot, (byte) 54, 300);
        assertEquals(9, SongData.getLowByte(slot));
        // 300 is longer than 9, so it leaves the kept minimum and its pitch as they were.
        assertEquals(52, SongData.getHighByte(slot));
    }

    private static String entries(Vector v) {
        // Writes one text per event as row,lane,colour,length, so two solver results match only
        // when every field of every event does.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
            NoteEvent e = (NoteEvent) v.elementAt(i);
            sb.append(e.row).append(',').append(e.lane).append(',').append(e.color).append(',').append(e.length).append(' ');
        }
        return sb.toString();
    }
}
