/*
 * Reads entries from an archive resource laid out as a big-endian entry count, one 4-byte
 * big-endian end offset per entry, then the entry bytes back to back. Each public read rewinds the
 * stream with reset, rereads the count and offset table, and skips to the wanted entry. It returns
 * that entry's bytes as an Image, a UTF-8 String or sprite data. An image entry can itself be an
 * archive, whose entry 0 is the image and whose other entries can replace a section of it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourceArchive {

    private DataInputStream stream;
    public int entryCount;
    private byte[] offsets = null;

    private ResourceArchive() {
        this.entryCount = 0;
    }

    /**
     * buf is itself an archive: entry 0 holds the image bytes, and entry paletteIdx holds the
     * replacement. The replacement is copied over a copy of the image from offset 41, but only if
     * its length equals the big-endian int at offset 33 plus 4. With paletteIdx 0 or a length
     * mismatch the image bytes are decoded unchanged, and entries under 49 bytes give null.
     */
    private Image buildImage(byte[] buf, int paletteIdx) throws Exception {
        byte[] imageData = this.readEntryFromBytes(buf, 0);
        if (imageData != null && imageData.length >= 49) {
            int dataLen = imageData.length;
            int paletteLength = readBigEndianInt(imageData, 33);
            int paletteWithCrc = paletteLength + 4;
            byte[] result = new byte[dataLen];
            System.arraycopy(imageData, 0, result, 0, dataLen);
            byte[] paletteData;
            if (paletteIdx > 0) {
                paletteData = this.readEntryFromBytes(buf, paletteIdx);
                if (paletteWithCrc == paletteData.length) {
                    System.arraycopy(paletteData, 0, result, 41, paletteData.length);
                }
            }

            return Image.createImage(result, 0, result.length);
        } else {
            return null;
        }
    }

    public final void close() throws Exception {
        this.offsets = null;
        this.entryCount = 0;
        this.stream.close();
        this.stream = null;
    }

    /**
     * Entry n ends at offset n and starts where entry n - 1 ends, or at 0 for the first: offsets
     * 100, 250, 400 make entry 1 150 bytes long.
     */
    private int entrySize(int n) {
        int prevOffset = 0;
        if (n > 0) {
            prevOffset = readBigEndianInt(this.offsets, (n - 1) * 4);
        }

        return readBigEndianInt(this.offsets, n * 4) - prevOffset;
    }

    public final void loadAnimation(SpriteData sprite, int entryIndex) throws Exception {
        // reset has to bring the stream back to the archive's start, since readEntry reads the
        // count and offset table again on every call.
        this.stream.reset();
        byte[] entryData = readEntry(this.stream, entryIndex);
        sprite.load(new DataInputStream(new ByteArrayInputStream(entryData)));
    }

    public final Image getImage(int entryIndex, int paletteIdx) throws Exception {
        this.stream.reset();
        byte[] buf = readEntry(this.stream, entryIndex);
        // A negative paletteIdx decodes the entry directly; zero or more treats it as a nested
        // archive.
        if (paletteIdx < 0) {
            return Image.createImage(buf, 0, buf.length);
        } else {
            return this.buildImage(buf, paletteIdx);
        }
    }

    public final String getString(int entryIndex) throws Exception {
        this.stream.reset();
        byte[] entryData = readEntry(this.stream, entryIndex);
        return new String(entryData, "UTF-8");
    }

    public static ResourceArchive open(String path) throws Exception {
        ResourceArchive archive = new ResourceArchive();
        archive.stream = new DataInputStream(archive.getClass().getResourceAsStream(path));
        return archive;
    }

    private byte[] readEntry(DataInputStream input, int entryIndex) throws Exception {
        this.entryCount = input.readUnsignedShort();
        this.offsets = new byte[this.entryCount * 4];
        input.readFully(this.offsets, 0, this.entryCount * 4);
        int skipBytes = 0;
        if (entryIndex > 0) {
            skipBytes = readBigEndianInt(this.offsets, (entryIndex - 1) * 4);
        }

        // skip may move fewer bytes than asked, or none; reading one byte then keeps the loop
        // advancing and throws at end of stream.
        while (skipBytes > 0) {
            int skipped = (int) input.skip(skipBytes);
            if (skipped <= 0) {
                input.readByte();
                skipped = 1;
            }
            skipBytes -= skipped;
        }
        byte[] entryData = new byte[this.entrySize(entryIndex)];
        input.readFully(entryData, 0, entryData.length);
        return entryData;
    }

    private byte[] readEntryFromBytes(byte[] data, int idx) throws Exception {
        return this.readEntry(new DataInputStream(new ByteArrayInputStream(data)), idx);
    }

    private static int readBigEndianInt(byte[] b, int offset) {
        return ((255 & b[offset]) << 24) + ((255 & b[offset + 1]) << 16) + ((255 & b[offset + 2]) << 8) +
                (255 & b[offset + 3]);
    }
}
