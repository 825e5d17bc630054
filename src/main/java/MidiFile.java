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
    public Vector activeChannels = new Vector();
    public int sampleLength;
    private int durationMs;
    private int format;
    public int totalTicks = -1;
    private int maxVolumeCache = -1;
    private int trackCount;
    public int samplingCycle;
    public EventList events;
    public int[] timingPairs = null;
    private MidiTrack[] tracks;

    public MidiFile(InputStream is) throws IOException {
        readFile(new DataInputStream(is));
    }

    public final void addEvent(MidiEvent ev) {
        this.events.insertSorted(ev);
    }

    private void computeDuration() {
        // Number of sampling cycles, rounded up plus one spare slot
        this.sampleLength = this.totalTicks % this.samplingCycle == 0
                ? this.totalTicks / this.samplingCycle + 1
                : this.totalTicks / this.samplingCycle + 2;
        int q = 500000;
        if (!this.events.isEmpty()) {
            Vector p1p2Values = new Vector();
            int remainderTicks = 0;
            int remainderTime = 0;
            int prevTick = 0;
            for (int i = 0; i < this.events.size(); i++) {
                MidiEvent nEv = this.events.get(i);
                int tick = nEv.tick;
                int dTick = tick - prevTick;
                this.durationMs += (q / this.ppqn * dTick) / 1000;
                if (dTick != 0) {
                    if (remainderTicks == 0) {
                        int samples = dTick / this.samplingCycle;
                        remainderTicks = dTick % this.samplingCycle;
                        remainderTime = (q / this.ppqn) * remainderTicks;
                        if (samples > 0) {
                            int quarterDur = q / 4;
                            p1p2Values.addElement(new Integer(samples));
                            p1p2Values.addElement(new Integer(quarterDur));
                        }
                    } else if (dTick + remainderTicks < this.samplingCycle) {
                        remainderTicks += dTick;
                        remainderTime += (q / this.ppqn) * dTick;
                    } else {
                        int firstSampleTicks = this.samplingCycle - remainderTicks;
                        int firstSampleDur = remainderTime + (q / this.ppqn) * firstSampleTicks;
                        p1p2Values.addElement(new Integer(1));
                        p1p2Values.addElement(new Integer(firstSampleDur));
                        int remainingTicks = dTick - firstSampleTicks;
                        int fullSamples = remainingTicks / this.samplingCycle;
                        remainderTicks = remainingTicks % this.samplingCycle;
                        remainderTime = (q / this.ppqn) * remainderTicks;
                        if (fullSamples > 0) {
                            int fullSampleDur = q / 4;
                            p1p2Values.addElement(new Integer(fullSamples));
                            p1p2Values.addElement(new Integer(fullSampleDur));
                        }
                    }
                }
                q = MidiReader.bytesToInt(nEv.data);
                prevTick = tick;
            }
            int trailingTicks = this.totalTicks - prevTick;
            this.durationMs += (divide(q, this.ppqn) * trailingTicks) / 1000;
            if (trailingTicks != 0) {
                if (remainderTicks == 0) {
                    int lastSamples = trailingTicks / this.samplingCycle;
                    if (lastSamples > 0) {
                        int lastSampleDur = q / 4;
                        p1p2Values.addElement(new Integer(lastSamples));
                        p1p2Values.addElement(new Integer(lastSampleDur));
                    }
                } else if (trailingTicks + remainderTicks >= this.samplingCycle) {
                    int firstSampleTicks = this.samplingCycle - remainderTicks;
                    int firstSampleValue = remainderTime + (q / this.ppqn) * firstSampleTicks;
                    p1p2Values.addElement(new Integer(1));
                    p1p2Values.addElement(new Integer(firstSampleValue));
                    int remainingTicks = trailingTicks - firstSampleTicks;
                    int fullSamples = remainingTicks / this.samplingCycle;
                    if (fullSamples > 0) {
                        int fullSampleDur = q / 4;
                        p1p2Values.addElement(new Integer(fullSamples));
                        p1p2Values.addElement(new Integer(fullSampleDur));
                    }
                }
            }
            if (p1p2Values.isEmpty()) {
                // No full sampling cycle: the count is only the spare slots added below
                p1p2Values.addElement(new Integer(0));
                p1p2Values.addElement(new Integer(q / 4));
            }
            this.timingPairs = MidiReader.toIntArray(p1p2Values);
            this.timingPairs[this.timingPairs.length - 2] = this.totalTicks % this.samplingCycle == 0
                    ? this.timingPairs[this.timingPairs.length - 2] + 1
                    : this.timingPairs[this.timingPairs.length - 2] + 2;
        } else {
            this.durationMs = (divide(q, this.ppqn) * this.totalTicks) / 1000;
            this.timingPairs = new int[2];
            this.timingPairs[0] = this.sampleLength;
            this.timingPairs[1] = q / 4;
        }
        String durStr = "MIDI Duration:" + this.sampleLength;
        durStr = "MIDI Duration:" + this.sampleLength;
        int durM = (this.durationMs / 1000) / 60;
        int durS = (this.durationMs / 1000) % 60;
        int durSS = this.durationMs % 1000;
        String durStrTime = "MIDI Duration Time: " + durM + ":" + durS + ":" + durSS;
        durStrTime = "MIDI Duration Time: " + durM + ":" + durS + ":" + durSS;
        printTimings();
        System.out.println();
    }

    private void readFile(DataInputStream dis) throws IOException {
        byte[] idBytes = new byte[4];
        dis.readFully(idBytes);
        String idStr = new String(idBytes);
        if (!idStr.equals("MThd")) {
            throw new IOException("It's not a legal midi file!");
        } else {
            dis.readInt();
            this.format = dis.readShort();
            String formatStr = "MIDI Format:" + this.format;
            formatStr = "MIDI Format:" + this.format;
            if (this.format == 0 || this.format == 1) {
                this.trackCount = MidiReader.readUnsignedShort(dis);
                this.tracks = new MidiTrack[this.trackCount];
                String tracksStr = "Number of tracks:" + this.trackCount;
                tracksStr = "Number of tracks:" + this.trackCount;
                this.ppqn = MidiReader.readUnsignedShort(dis);
                String ppqnStr = "PPQN:" + this.ppqn;
                ppqnStr = "PPQN:" + this.ppqn;
                this.samplingCycle = this.ppqn / 4;
                String cycleStr = "Sampling Cycle:" + this.samplingCycle;
                cycleStr = "Sampling Cycle:" + this.samplingCycle;
                this.channels = new MidiChannel[16];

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
                        String decodingTrackStr = "Decoding track " + (trackIndex + 1) + "...";
                        decodingTrackStr = "  Decoding track " + (trackIndex + 1) + "...";
                        byte[] trackData = readBlock(dis, trackLength);
                        DataInputStream trackDis = new DataInputStream(new ByteArrayInputStream(trackData));
                        this.tracks[trackIndex] = new MidiTrack(this, trackIndex, trackDis);
                    }
                }

                this.prepareEvents();
                this.computeDuration();
                String maxVolStr = "Max Volume:" + this.getMaxVolume() + "\n";
                this.collectChannels();
                this.printChannels();
                this.tracks = null;
                System.gc();
                System.out.println();
            } else {
                String unsupportedStr = "MIDI format:" + this.format + " is not support!";
                unsupportedStr = "MIDI format:" + this.format + " is not support!";
                throw new IOException("MIDI format:" + this.format + " is not support!");
            }
        }
    }

    private int getMaxVolume() {
        if (this.maxVolumeCache == -1) {
            for (int i = 0; i < this.channels.length; i++) {
                if (this.channels[i].used && this.channels[i].volume > this.maxVolumeCache) {
                    this.maxVolumeCache = this.channels[i].volume;
                }
            }
        }
        return this.maxVolumeCache;
    }

    private static int divide(int dividend, int divisor) {
        return dividend / divisor;
    }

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

    private void printTimings() {
        for (int i = 0; i < this.timingPairs.length; i += 2) {
            String timingStr = "{" + this.timingPairs[i] + "," + this.timingPairs[i + 1] + "},";
            timingStr = "{" + this.timingPairs[i] + "," + this.timingPairs[i + 1] + "},";
        }
    }

    private void collectChannels() throws IOException {
        StringBuffer activeChannelsStr = new StringBuffer();

        for (int i = 0; i < this.channels.length; i++) {
            if (this.channels[i].used) {
                this.channels[i].buildNoteTable();
                this.activeChannels.addElement(this.channels[i]);
                activeChannelsStr.append((i + 1) + ",");
            }
        }

        if (this.activeChannels.size() == 0) {
            throw new IOException("No valid channel to play.");
        } else {
            String activeStr = "The number of valid channels:" + activeChannelsStr.toString();
            activeStr = "The number of valid channels:" + activeChannelsStr.toString();
            System.out.println();
            System.gc();
        }
    }
}
