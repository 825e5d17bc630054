/*
 * Plays a MIDI sequence through javax.sound.midi behind the JSR-135 Player and VolumeControl
 * calls.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.SysexMessage;

/**
 * Stand-in for a phone's MIDI player (JSR-135), part of the Manager stand-in. An unconnected
 * javax.sound.midi Sequencer keeps the song's time; it is wired to a Synthesizer only when one
 * opens, so a machine with sound plays the music and one without still runs the game.
 */
final class MidiPlayer implements Player, VolumeControl {
    private static Synthesizer synth;
    private static boolean synthTried;

    private final Sequence sequence;
    private Sequencer sequencer;
    /**
     * A new player is already REALIZED here, and realize() does nothing. JSR-135's
     * Manager.createPlayer gives an UNREALIZED player instead.
     */
    private int state = REALIZED;
    private int loopCount = 1;
    private int level = 100;
    private boolean muted;
    private final Vector listeners = new Vector();

    MidiPlayer(InputStream stream) throws IOException, MediaException {
        try {
            sequence = MidiSystem.getSequence(new BufferedInputStream(stream));
        } catch (javax.sound.midi.InvalidMidiDataException e) {
            throw new MediaException(e.getMessage());
        }
    }

    private static synchronized Synthesizer openSynth() {
        if (!synthTried) {
            synthTried = true;
            try {
                synth = MidiSystem.getSynthesizer();
                synth.open();
            } catch (Throwable e) {
                synth = null;
            }
        }
        return synth;
    }

    public void realize() {
    }

    public synchronized void prefetch() throws MediaException {
        // A closed player throws MediaException here. JSR-135 specifies IllegalStateException.
        checkClosed();
        if (sequencer != null) {
            return;
        }
        try {
            sequencer = MidiSystem.getSequencer(false);
            sequencer.open();
            sequencer.setSequence(sequence);
            Synthesizer s = openSynth();
            if (s != null) {
                sequencer.getTransmitter().setReceiver(s.getReceiver());
            }
        } catch (Exception e) {
            throw new MediaException(String.valueOf(e));
        }
        state = PREFETCHED;
        applyVolume();
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        sequencer.setLoopCount(loopCount < 0 ? Sequencer.LOOP_CONTINUOUSLY : loopCount - 1);
        sequencer.start();
        state = STARTED;
        notifyListeners(PlayerListener.STARTED, new Long(getMediaTime()));
    }

    public synchronized void stop() {
        if (state == STARTED) {
            sequencer.stop();
            state = PREFETCHED;
            notifyListeners(PlayerListener.STOPPED, new Long(getMediaTime()));
        }
    }

    /**
     * In JSR-135, deallocate takes a PREFETCHED player back to REALIZED. Here the player is only
     * stopped.
     */
    public void deallocate() {
        stop();
    }

    public synchronized void close() {
        if (state == CLOSED) {
            return;
        }
        if (sequencer != null) {
            sequencer.close();
            sequencer = null;
        }
        state = CLOSED;
        notifyListeners(PlayerListener.CLOSED, null);
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        prefetch();
        long time = Math.max(0L, Math.min(now, getDuration()));
        sequencer.setMicrosecondPosition(time);
        return time;
    }

    public synchronized long getMediaTime() {
        return sequencer == null ? 0L : sequencer.getMicrosecondPosition();
    }

    // A started sequencer that has run past its last loop has reached the end of the media.
    public synchronized int getState() {
        // The end of media is noticed only when getState is called, and listeners get no
        // END_OF_MEDIA event, unlike a JSR-135 player.
        if (state == STARTED && !sequencer.isRunning()) {
            state = PREFETCHED;
        }
        return state;
    }

    public long getDuration() {
        return sequence.getMicrosecondLength();
    }

    public String getContentType() {
        return "audio/midi";
    }

    public void setLoopCount(int count) {
        loopCount = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public Control getControl(String type) {
        return "VolumeControl".equals(type) || "javax.microedition.media.control.VolumeControl".equals(type) ? this : null;
    }

    public void setMute(boolean mute) {
        muted = mute;
        applyVolume();
    }

    public boolean isMuted() {
        return muted;
    }

    public int setLevel(int value) {
        level = Math.max(0, Math.min(100, value));
        applyVolume();
        return level;
    }

    public int getLevel() {
        return level;
    }

    private void applyVolume() {
        Synthesizer s = synth;
        if (s == null || state == CLOSED) {
            return;
        }
        // The MIDI universal master volume message, 14 bits.
        int value = muted ? 0 : level * 16383 / 100;
        try {
            SysexMessage message = new SysexMessage();
            byte[] data = { (byte) 0xF0, 0x7F, 0x7F, 0x04, 0x01, (byte) (value & 0x7F), (byte) (value >> 7), (byte) 0xF7 };
            message.setMessage(data, data.length);
            s.getReceiver().send(message, -1);
        } catch (Exception e) {
        }
    }

    private void checkClosed() throws MediaException {
        if (state == CLOSED) {
            throw new MediaException("closed");
        }
    }

    private void notifyListeners(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }
}
