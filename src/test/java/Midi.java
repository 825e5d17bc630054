/*
 * Assembles standard MIDI files in memory. track() closes any open track and starts a new one.
 * Events are given with absolute ticks and written with variable-length delta times and optional
 * running status. bytes() closes the last track and puts the 14-byte MThd header in front. Within
 * one track, ticks must not go down, since each delta is the tick minus the previous event's tick.
 */
import java.io.ByteArrayOutputStream;

/** Builds small standard MIDI files for the tests. */
final class Midi {
    private final ByteArrayOutputStream tracks = new ByteArrayOutputStream();
    private int trackCount;
    private final int format;
    private final int ppqn;
    private ByteArrayOutputStream track;
    /**
     * Absolute tick of the last event in the open track, used as the base for the next delta.
     */
    private int last;
    /**
     * Status byte last written in the open track; -1 makes the next channel event write its status
     * byte.
     */
    private int status;
    private boolean running = true;

    Midi(int format, int ppqn) {
        this.format = format;
        this.ppqn = ppqn;
    }

    /** Writes every status byte, even where running status could leave it out. */
    Midi noRunningStatus() {
        running = false;
        return this;
    }

    Midi track() {
        endTrack();
        track = new ByteArrayOutputStream();
        last = 0;
        status = -1;
        return this;
    }

    private void delta(int tick) {
        vlq(tick - last);
        last = tick;
    }

    private void vlq(int d) {
        // Packs seven bits per byte, lowest group first in buffer, with 0x80 set on every byte but
        // the last, then writes from the low byte up: 200 gives buffer 0x4881 and the bytes 0x81,
        // 0x48.
        int buffer = d & 0x7f;
        while ((d >>= 7) > 0) {
            buffer = (buffer << 8) | 0x80 | (d & 0x7f);
        }
        while (true) {
            track.write(buffer & 0xff);
            if ((buffer & 0x80) == 0) {
                break;
            }
            buffer >>= 8;
        }
    }

    Midi event(int tick, int st, int... data) {
        delta(tick);
        // Running status: the status byte is left out when it repeats the previous one, unless
        // noRunningStatus was called.
        if (!running || st != status) {
            track.write(st);
        }
        status = st;
        for (int b : data) {
            track.write(b);
        }
        return this;
    }

    Midi meta(int tick, int type, int... data) {
        delta(tick);
        // A meta event cancels running status, so the next channel event writes its status again.
        status = -1;
        track.write(0xff);
        track.write(type);
        vlq(data.length);
        for (int b : data) {
            track.write(b);
        }
        return this;
    }

    Midi tempo(int tick, int microsPerQuarter) {
        return meta(tick, 0x51, microsPerQuarter >> 16 & 0xff, microsPerQuarter >> 8 & 0xff, microsPerQuarter & 0xff);
    }

    /** A note on and, length ticks later, its note off as a note on with velocity 0. */
    Midi note(int channel, int tick, int length, int pitch) {
        event(tick, 0x90 | channel, pitch, 100);
        return event(tick + length, 0x90 | channel, pitch, 0);
    }

    Midi program(int channel, int tick, int program) {
        return event(tick, 0xc0 | channel, program);
    }

    Midi control(int channel, int tick, int controller, int value) {
        return event(tick, 0xb0 | channel, controller, value);
    }

    private void endTrack() {
        if (track == null) {
            return;
        }
        // End of Track meta, type 0x2F with no data, placed at the track's last tick.
        meta(last, 0x2f);
        byte[] t = track.toByteArray();
        tracks.write('M');
        tracks.write('T');
        tracks.write('r');
        tracks.write('k');
        int n = t.length;
        // Chunk length in big-endian order; write keeps only the low eight bits of each shifted
        // value.
        tracks.write(n >> 24);
        tracks.write(n >> 16);
        tracks.write(n >> 8);
        tracks.write(n);
        tracks.write(t, 0, n);
        trackCount++;
        track = null;
    }

    byte[] bytes() {
        endTrack();
        byte[] t = tracks.toByteArray();
        byte[] out = new byte[14 + t.length];
        // Format and track count take only the low byte of their two-byte fields; the division is
        // ppqn, high byte first.
        byte[] head = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, (byte) format, 0, (byte) trackCount, (byte) (ppqn >> 8), (byte) ppqn };
        System.arraycopy(head, 0, out, 0, 14);
        System.arraycopy(t, 0, out, 14, t.length);
        return out;
    }

    /**
     * A short format 1 song: a tempo track (120, then 150 quarter notes a minute from tick 1920),
     * a melody on channel 0 (quarter notes climbing, with a long note that becomes a hold) and a
     * bass on channel 1 (program 33), written with running status.
     */
    static byte[] song() {
        Midi m = new Midi(1, 96);
        m.track().tempo(0, 500000).tempo(1920, 400000);
        m.track().program(0, 0, 0).control(0, 0, 7, 100).control(0, 0, 10, 64);
        int[] melody = { 60, 62, 64, 65, 67, 65, 64, 62, 60, 64, 67, 72, 67, 64, 62, 60 };
        int t = 0;
        for (int i = 0; i < melody.length; i++) {
            m.note(0, t, 90, melody[i]);
            t += 96;
        }
        // After 16 quarters (tick 1536) comes a note of 288 ticks, then a rest to tick 1920, where
        // the tempo speeds up; the second phrase is eighths of 44 ticks and ends at tick 2688.
        m.note(0, t, 96 * 3, 67);
        t += 96 * 4;
        for (int i = 0; i < melody.length; i++) {
            m.note(0, t, 44, melody[melody.length - 1 - i]);
            t += 48;
        }
        m.track().program(1, 0, 33).control(1, 0, 7, 90).control(1, 0, 10, 64);
        // Bass notes fall every half note up to the melody's end, the last one at tick 2496.
        for (int b = 0; b < t; b += 192) {
            m.note(1, b, 180, 36);
        }
        return m.bytes();
    }
}
