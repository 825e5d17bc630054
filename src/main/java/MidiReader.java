/*
 * Static helpers for reading big-endian and variable-length integers from MIDI data and for
 * unboxing Integer vectors. MidiFile calls them, and each read method consumes its bytes from the
 * given DataInputStream.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class MidiReader {
    public static int[] toIntArray(Vector v) {
        int size = v.size();
        int[] array = new int[size];
        for (int i = 0; i < size; i++) {
            array[i] = ((Integer) v.elementAt(i)).intValue();
        }
        return array;
    }

    public static int bytesToInt(byte[] bytes) {
        int ret = 0;
        for (int i = 0; i < bytes.length; i++) {
            // Joins bytes big-endian as unsigned values: {1, 2} gives 258, and an empty array
            // gives 0.
            ret += unsignedByte(bytes[i]) << (8 * (bytes.length - i - 1));
        }
        return ret;
    }

    public static short readUnsignedByte(DataInputStream dis) throws IOException {
        return unsignedByte(dis.readByte());
    }

    public static short unsignedByte(byte b) {
        return (short) (b & 0xFF);
    }

    public static int readUnsignedShort(DataInputStream dis) throws IOException {
        short v1 = unsignedByte(dis.readByte());
        short v2 = unsignedByte(dis.readByte());
        // Combines two bytes big-endian into 0 to 65535, unlike DataInputStream.readShort, which
        // is signed.
        return (v1 << 8) + v2;
    }

    public static int bytesToUnsignedShort(byte[] bytes) {
        int v1 = (bytes[0] & 0xFF) << 8;
        int v2 = bytes[1] & 0xFF;
        return v1 + v2;
    }

    /**
     * Reads bytes until one has its top bit clear, then joins their low 7 bits most significant
     * first: 0x81 then 0x00 gives 128.
     */
    public static int readVarLength(DataInputStream dis) throws IOException {
        Vector v = new Vector();
        byte b;
        do {
            b = dis.readByte();
            v.addElement(new Byte(b));
        } while ((b & 0x80) != 0);

        int ret = 0;
        int count = v.size();

        for (int i = 0; i < count; i++) {
            b = ((Byte) v.elementAt(i)).byteValue();
            ret += (b & 0x7F) << (7 * (count - i - 1));
        }
        return ret;
    }
}
