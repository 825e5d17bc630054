package org.microemu.app.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for MicroEmulator's resource stream, placed ahead of it on the class path. Phones
 * let reset() return a resource stream to its start, which ResourceArchive relies on;
 * MicroEmulator's own wrapper has no mark/reset. This one holds the resource's bytes, so
 * reset() goes back to the start.
 */
public class MIDletResourceInputStream extends ByteArrayInputStream {
    public MIDletResourceInputStream(InputStream is) throws IOException {
        // Reads the whole resource and closes it at once.
        super(readAll(is));
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            is.close();
        }
        return out.toByteArray();
    }
}
