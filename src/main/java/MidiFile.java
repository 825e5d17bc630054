/*
 * Parses a format 0 or 1 MIDI stream in the constructor and leaves per-channel results and timing
 * tables in public fields. readFile checks the header and buffers each track chunk. MidiTrack then
 * routes the events into the 16 MidiChannel objects and, through addEvent, into the tick-sorted
 * events list. After all tracks are read, prepareEvents, computeDuration, collectChannels and
 * printChannels run in that order. The duration needs totalTicks and the sorted events, and
 * printing needs the note tables that collectChannels builds.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class MidiFile {
    private int ppqn;
    public MidiChannel[] channels;
    /**
     * Channels with at least one valid note, in channel order, filled by collectChannels.
     */
    public Vector activeChannels = new Vector();
    public int sampleLength;
    private int format;
    /**
     * Largest tick seen on a type-2 or type-4 event; -1 until one is read.
     */
    public int totalTicks = -1;
    private int trackCount;
    /**
     * A quarter of ppqn ticks, e.g. ppqn 480 gives 120; note starts, lengths and sampleLength are
     * counted in these cycles.
     */
    public int samplingCycle;
    public EventList events;
    /**
     * Flat (count, value) pairs: count consecutive sampling cycles, each given the value computed
     * from the tempo in force.
     */
    public int[] timingPairs = null;
    private MidiTrack[] tracks;

    public MidiFile(InputStream is) throws IOException {
        readFile(new DataInputStream(is));
    }

    public final void addEvent(MidiEvent ev) {
        // Sorted insertion keeps events in tick order, which the single forward pass in
        // computeDuration depends on.
        this.events.insertSorted(ev);
    }

    /**
     * Splits the ticks from 0 to totalTicks into sampling cycles. A whole cycle at one tempo is
     * worth tempo / 4, because it spans ppqn / 4 ticks at tempo / ppqn each. A cycle cut by a
     * tempo change is summed tick by tick from both tempos.
     */
    private void computeDuration() {
        // Number of sampling cycles, rounded up plus one spare slot
        this.sampleLength = this.totalTicks % this.samplingCycle == 0
                ? this.totalTicks / this.samplingCycle + 1
                : this.totalTicks / this.samplingCycle + 2;
        // Tempo in force before the first event changes it, and for the whole song when the list
        // is empty.
        int tempo = 500000;
        if (!this.events.isEmpty()) {
            Vector pairs = new Vector();
            int remainderTicks = 0;
            int remainderTime = 0;
            int prevTick = 0;
            for (int i = 0; i < this.events.size(); i++) {
                MidiEvent event = this.events.get(i);
                int tick = event.tick;
                int dTick = tick - prevTick;
                if (dTick != 0) {
                    // No partial cycle pending: whole cycles become one pair and leftover ticks
                    // start a new partial cycle, e.g. dTick 250 with cycle 120 gives pair (2,
                    // tempo / 4) and leaves 10 ticks pending.
                    if (remainderTicks == 0) {
                        int samples = dTick / this.samplingCycle;
                        remainderTicks = dTick % this.samplingCycle;
                        remainderTime = (tempo / this.ppqn) * remainderTicks;
                        if (samples > 0) {
                            pairs.addElement(new Integer(samples));
                            pairs.addElement(new Integer(tempo / 4));
                        }
                    } else if (dTick + remainderTicks < this.samplingCycle) {
                        remainderTicks += dTick;
                        remainderTime += (tempo / this.ppqn) * dTick;
                    } else {
                        int firstSampleTicks = this.samplingCycle - remainderTicks;
                        int firstSampleDur = remainderTime + (tempo / this.ppqn) * firstSampleTicks;
                        pairs.addElement(new Integer(1));
                        pairs.addElement(new Integer(firstSampleDur));
                        int remainingTicks = dTick - firstSampleTicks;
                        int fullSamples = remainingTicks / this.samplingCycle;
                        remainderTicks = remainingTicks % this.samplingCycle;
                        remainderTime = (tempo / this.ppqn) * remainderTicks;
                        if (fullSamples > 0) {
                            pairs.addElement(new Integer(fullSamples));
                            pairs.addElement(new Integer(tempo / 4));
                        }
                    }
                }
                // Read after the gap is handled, so ticks before an event use the previous tempo;
                // events with dTick 0 only replace the tempo, so at equal ticks the last one wins.
                tempo = MidiReader.bytesToInt(event.data);
                prevTick = tick;
            }
            // Ticks after the last event up to totalTicks are split the same way, except that a
            // partial cycle left at the end is not emitted.
            int trailingTicks = this.totalTicks - prevTick;
            if (trailingTicks != 0) {
                if (remainderTicks == 0) {
                    int lastSamples = trailingTicks / this.samplingCycle;
                    if (lastSamples > 0) {
                        pairs.addElement(new Integer(lastSamples));
                        pairs.addElement(new Integer(tempo / 4));
                    }
                } else if (trailingTicks + remainderTicks >= this.samplingCycle) {
                    int firstSampleTicks = this.samplingCycle - remainderTicks;
                    int firstSampleValue = remainderTime + (tempo / this.ppqn) * firstSampleTicks;
                    pairs.addElement(new Integer(1));
                    pairs.addElement(new Integer(firstSampleValue));
                    int remainingTicks = trailingTicks - firstSampleTicks;
                    int fullSamples = remainingTicks / this.samplingCycle;
                    if (fullSamples > 0) {
                        pairs.addElement(new Integer(fullSamples));
                        pairs.addElement(new Integer(tempo / 4));
                    }
                }
            }
            if (pairs.isEmpty()) {
                // No full sampling cycle: the count is only the spare slots added below
                pairs.addElement(new Integer(0));
                pairs.addElement(new Integer(tempo / 4));
            }
            this.timingPairs = MidiReader.toIntArray(pairs);
            // Adds the same one or two spare cycles that sampleLength adds to the count of the
            // last pair.
            this.timingPairs[this.timingPairs.length - 2] = this.totalTicks % this.samplingCycle == 0
                    ? this.timingPairs[this.timingPairs.length - 2] + 1
                    : this.timingPairs[this.timingPairs.length - 2] + 2;
        } else {
            // Without tempo events the whole length is one pair at the default tempo.
            this.timingPairs = new int[2];
            this.timingPairs[0] = this.sampleLength;
            this.timingPairs[1] = tempo / 4;
        }
        System.out.println();
    }

    private void readFile(DataInputStream dis) throws IOException {
        byte[] idBytes = new byte[4];
        dis.readFully(idBytes);
        String idStr = new String(idBytes);
        if (!idStr.equals("MThd")) {
            throw new IOException("It's not a legal midi file!");
        } else {
            // Header chunk length is consumed; format, track count and ppqn follow.
            dis.readInt();
            this.format = dis.readShort();
            // Only formats 0 and 1 continue; any other value ends in the IOException below.
            if (this.format == 0 || this.format == 1) {
                this.trackCount = MidiReader.readUnsignedShort(dis);
                this.tracks = new MidiTrack[this.trackCount];
                this.ppqn = MidiReader.readUnsignedShort(dis);
                this.samplingCycle = this.ppqn / 4;
                this.channels = new MidiChannel[16];

                // Channels must exist before any track is read because MidiTrack dispatches into
                // them while parsing.
                for (int trackIndex = 0; trackIndex < 16; ++trackIndex) {
                    this.channels[trackIndex] = new MidiChannel(this, trackIndex);
                }

                this.events = new EventList();

                for (int trackIndex = 0; trackIndex < this.trackCount; ++trackIndex) {
                    byte[] trackMagicBytes = new byte[4];
                    dis.readFully(trackMagicBytes);
                    String trackMagic = new String(trackMagicBytes);
                    if (!trackMagic.equals("MTrk")) {
                        throw new IOException("It's not a legal midi file!");
                    } else {
                        int trackLength = dis.readInt();
                        // Each track is buffered whole, so the event parser reads only from its
                        // own chunk.
                        byte[] trackData = readBlock(dis, trackLength);
                        DataInputStream trackDis = new DataInputStream(new ByteArrayInputStream(trackData));
                        this.tracks[trackIndex] = new MidiTrack(this, trackIndex, trackDis);
                    }
                }

                this.prepareEvents();
                this.computeDuration();
                this.collectChannels();
                this.printChannels();
                // Tracks are needed only during parsing; clearing them lets their buffers be
                // collected.
                this.tracks = null;
                System.gc();
                System.out.println();
            } else {
                throw new IOException("MIDI format:" + this.format + " is not support!");
            }
        }
    }

    /**
     * Reads exactly length bytes in chunks of at most 8192; a negative length is rejected and an
     * early end of stream raises EOFException.
     */
    private static byte[] readBlock(DataInputStream dis, int length) throws IOException {
        if (length < 0) {
            throw new IOException("It's not a legal midi file!");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buf = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int n = dis.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    private void printChannels() {
        for (int i = 0; i < 16; i++) {
            this.channels[i].printInfo();
        }
        System.out.println();
    }

    private void prepareEvents() {
        this.events.prepareAll();
        System.out.println();
    }

    private void collectChannels() throws IOException {
        for (int i = 0; i < this.channels.length; i++) {
            // Only channels flagged used by noteEvent get a note table and join activeChannels.
            if (this.channels[i].used) {
                this.channels[i].buildNoteTable();
                this.activeChannels.addElement(this.channels[i]);
            }
        }

        // A file with no valid notes on any channel fails construction.
        if (this.activeChannels.size() == 0) {
            throw new IOException("No valid channel to play.");
        } else {
            System.out.println();
            System.gc();
        }
    }
}
