/*
 * Holds one song's title, path, formatted length and records for three stages. The stage getters
 * and setters take stage numbers 1 to 3 and index their three-element arrays at stageNo - 1.
 * readRecord fills times and levelA from stored data, and init sets title, path, length text and
 * rawBytes in one call.
 */
import java.io.DataInputStream;

public final class Song {

    public String localTitle;
    public String path;
    public String title;
    public String info;
    public long[] times = new long[]{0, 0, 0};
    public byte[] levelA = new byte[]{-1, -1, -1};
    public byte[] levelB = new byte[]{2, 2, 2};
    public byte[] rawBytes;

    public Song() {
        this.rawBytes = new byte[3];
    }

    public final byte getLevel(int stageNo) {
        // stageNo 1 reads rawBytes[0]; 0 or anything above 3 falls outside the array.
        return this.rawBytes[stageNo - 1];
    }

    public final byte getRank(int stageNo) {
        return this.levelA[stageNo - 1];
    }

    public final long getHighScore(int stageNo) {
        return this.times[stageNo - 1];
    }

    public final byte getState(int stageNo) {
        return this.levelB[stageNo - 1];
    }

    public final void init(String text, String info, long time, byte[] data, int start) {
        this.setTitle(text);
        this.path = info;
        this.setDuration(time);
        if (data != null) {
            System.arraycopy(data, start, this.rawBytes, 0, this.rawBytes.length);
        }
    }

    public final void readRecord(DataInputStream dis) throws Exception {
        // Reads three longs into times, then up to three bytes into levelA.
        this.times[0] = dis.readLong();
        this.times[1] = dis.readLong();
        this.times[2] = dis.readLong();
        dis.read(this.levelA, 0, 3);
    }

    /**
     * Formats as minutes'seconds''hundredths without padding: 125,430,000 gives 2'5''43, and a
     * negative value gives the placeholder.
     */
    public final void setDuration(long microseconds) {
        if (microseconds < 0) {
            this.info = "?'??''??";
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append(microseconds / 60000000L).append("'");
            sb.append(microseconds % 60000000L / 1000000L).append("''");
            sb.append(microseconds % 1000000L / 10000L);
            this.info = sb.toString();
        }
    }

    public final void setTitle(String text) {
        this.title = text;
        // Titles wider than 132 pixels in smallFont get a shortened localTitle; null means the
        // full title fits.
        if (GameScreen.smallFont.stringWidth(text) > 132) {
            int index = 8;
            StringBuffer sb = new StringBuffer();
            sb.append(text.substring(0, index));
            sb.append("...");

            // Starts from 8 characters plus "..." and inserts one more character before the "..."
            // until the width reaches 132, so the result can end just past 132.
            while (GameScreen.smallFont.stringWidth(sb.toString()) < 132) {
                sb.insert(sb.length() - 3, text.substring(index, ++index));
            }

            this.localTitle = sb.toString();
        } else {
            this.localTitle = null;
        }

    }

    public final void setRank(byte level, int stageNo) {
        this.levelA[stageNo - 1] = level;
    }

    public final void setHighScore(long time, int stageNo) {
        this.times[stageNo - 1] = time;
    }

    public final void setState(byte level, int stageNo) {
        this.levelB[stageNo - 1] = level;
    }
}
