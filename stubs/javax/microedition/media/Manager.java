package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for MicroEmulator's JSR-135 Manager, placed ahead of it on the class path. Its own
 * MIDI player gives no duration and needs a sound card; this one plays MIDI through the JDK's
 * javax.sound.midi (MidiPlayer). Other content types, such as AMR, are not decoded and throw
 * MediaException, as on a phone without that codec.
 */
public final class Manager {
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("no stream");
        }
        // Null type throws; JSR-135 detects the type instead.
        if (!"audio/midi".equals(type)) {
            throw new MediaException("unsupported content type: " + type);
        }
        return new MidiPlayer(stream);
    }
}
