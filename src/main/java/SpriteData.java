/*
 * Holds a sprite bank read by load and draws its frames with MIDP Graphics. regions is a table of
 * source rectangles, four values per region. Each frame is a list of 4-byte parts giving a region
 * index, per-part flip bits and signed x and y offsets. Sequences list frame indices for
 * animation, optionally with per-step tick counts. Bits of flags decide which sections are present
 * in the stream and how sequences are laid out, so load must run before any other method.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteData {
	public short[] regions;
	public byte[][] frames;
	public byte[] sequenceLengths;
	public byte[][] sequences;
	public byte[] frameRects;
	public byte[] altCoords;
	public byte[] extra;
	public short[] pixelShorts;
	public byte flags;

	public final void draw(Graphics g, Image image, int x1, int y1,
			boolean flipX1, boolean flipY1, int frameIndex)
	{
		// For each part, flips are XOR-combined with the sprite's own, offsets are mirrored about
		// (x1, y1) when the sprite is flipped, and a flipped part is shifted back by its width or
		// height so it covers the mirrored span. Example: x1 100, offset 10, width 20, sprite
		// flipped: the part is drawn from 70 to 90, mirroring 110 to 130. Anchor 20 is TOP | LEFT.
		byte[] groups = frames[frameIndex];
		for (int j = 0; j < groups.length; j += 4) {
			int id = (groups[j] & 0xff) << 2;
			int flag2 = groups[j + 1] & 0xff;
			int sx = regions[id];
			int sy = regions[(id + 1)];
			int sw = regions[(id + 2)];
			int sh = regions[(id + 3)];
			boolean flipX2 = flipX1 ^ ((flag2 & 1) != 0);
			boolean flipY2 = flipY1 ^ ((flag2 & 2) != 0);
			int tx = x1;
			int ty = y1;
			tx = flipX1 ? tx - groups[(j + 2)] : tx + groups[(j + 2)];
			ty = flipY1 ? ty - groups[(j + 3)] : ty + groups[(j + 3)];
			tx -= (flipX2 ? sw : 0);
			ty -= (flipY2 ? sh : 0);
			g.drawRegion(image, sx, sy, sw, sh, flipFlags(flipX2, flipY2), tx,
					ty, 20);
		}
	}

	public final void drawFrameFromBank(Graphics g, int imageId, int x1, int y1,
			boolean flipX1, boolean flipY1, int frameIndex) {
		// Same placement as draw, but the image comes from GameScreen.images by id.
		byte[] groups = frames[frameIndex];
		for (int j = 0; j < groups.length; j += 4) {
			int id = (groups[j] & 0xff) << 2;
			int flag2 = groups[j + 1] & 0xff;
			int sx = regions[id];
			int sy = regions[(id + 1)];
			int sw = regions[(id + 2)];
			int sh = regions[(id + 3)];
			boolean flipX2 = flipX1 ^ ((flag2 & 1) != 0);
			boolean flipY2 = flipY1 ^ ((flag2 & 2) != 0);
			int tx = x1;
			int ty = y1;
			tx = flipX1 ? tx - groups[(j + 2)] : tx + groups[(j + 2)];
			ty = flipY1 ? ty - groups[(j + 3)] : ty + groups[(j + 3)];
			tx -= (flipX2 ? sw : 0);
			ty -= (flipY2 ? sh : 0);
			// skip parts that fall entirely outside the 240x320 screen
			if ((ty <= 320) && (ty + sh >= 0) && (tx <= 240) && (tx + sw >= 0)) {
				int res = flipFlags(flipX2, flipY2);
				g.drawRegion(GameScreen.images[imageId], sx, sy, sw, sh, res, tx, ty,
						20);
			}
		}
	}

	/**
	 * frameRects exists only if flag bit 4 was clear at load; the four values are signed bytes.
	 */
	public final int[] getFrameRect(int index) {
		int[] res = new int[4];
		for (int i = 0; i < 4; i++) {
			res[i] = frameRects[(index * 4 + i)];
		}
		return res;
	}

	/**
	 * With flag bit 16 set every step lasts 1 tick; otherwise the ticks are the second byte of the
	 * step's pair. An out-of-range sequence or step gives -1.
	 */
	public final int getFrameTicks(int sequence, int step) {
		if ((sequence < 0) || (sequence >= sequenceLengths.length))
			return -1;
		if ((step < 0) || (step >= sequenceLengths[sequence]))
			return -1;
		if (hasFlag((byte) 16))
			return 1;
		return sequences[sequence][((step << 1) + 1)];
	}

	public final int frameAt(int sequence, int step) {
		if ((sequence < 0) || (sequence >= sequenceLengths.length))
			return -1;
		if ((step < 0) || (step >= sequenceLengths[sequence])) {
			return -1;
		}

		// Steps take one byte each under flag 16 and a (frame, ticks) pair otherwise; the frame is
		// read unsigned.
		return sequences[sequence][hasFlag((byte) 16) ? step : (step << 1)] & 0xFF;
	}

	private boolean hasFlag(byte mask) {
		return (flags & mask) != 0;
	}

	public final void load(DataInputStream dis) throws Exception {
		dis.readUnsignedShort();
		int flagBits = dis.readUnsignedByte();
		flags = ((byte) flagBits);
		int groupCount = dis.readUnsignedShort();
		// Four entries per region, read as signed shorts with flag 1 or as unsigned bytes without
		// it.
		regions = new short[groupCount << 2];
		if (hasFlag((byte) 1)) {
			for (int q = 0; q < groupCount; q++) {
				regions[(4 * q)] = dis.readShort();
				regions[(4 * q + 1)] = dis.readShort();
				regions[(4 * q + 2)] = dis.readShort();
				regions[(4 * q + 3)] = dis.readShort();

			}

		} else {
			for (int r = 0; r < groupCount; r++) {
				regions[(4 * r)] = ((short) (dis.readByte() & 0xFF));
				regions[(4 * r + 1)] = ((short) (dis.readByte() & 0xFF));
				regions[(4 * r + 2)] = ((short) (dis.readByte() & 0xFF));
				regions[(4 * r + 3)] = ((short) (dis.readByte() & 0xFF));
			}

		}

		int frameTotal = dis.readUnsignedShort();
		if (!hasFlag((byte) 4)) {
			frameRects = new byte[frameTotal << 2];
		}
		if (!hasFlag((byte) 2)) {
			altCoords = new byte[frameTotal << 2];
		}
		frames = new byte[frameTotal][];
		for (int i = 0; i < frameTotal; i++) {
			// One byte per frame is read and discarded before its part count.
			dis.readUnsignedByte();
			int partCount = dis.readUnsignedByte();
			frames[i] = new byte[partCount << 2];
			dis.readFully(frames[i], 0, partCount << 2);
			if (!hasFlag((byte) 4)) {
				dis.readFully(frameRects, i << 2, 4);
			}
			if (!hasFlag((byte) 2)) {
				dis.readFully(altCoords, i << 2, 4);
			}
		}
		int sequenceCount = dis.readUnsignedShort();
		sequenceLengths = new byte[sequenceCount];
		sequences = new byte[sequenceCount][];
		if (!hasFlag((byte) 8)) {
			extra = new byte[sequenceCount];
			pixelShorts = new short[sequenceCount << 2];
		}

		for (int i = 0; i < sequenceCount; i++) {
			int blockSize = dis.readUnsignedByte();
			int entryCount = dis.readUnsignedByte();
			sequenceLengths[i] = ((byte) entryCount);
			// Entries take 1 byte each under flag 16 and 2 otherwise, matching frameAt and
			// getFrameTicks.
			int paramLength = entryCount * (hasFlag((byte) 16) ? 1 : 2);
			sequences[i] = new byte[paramLength];
			dis.readFully(sequences[i], 0, paramLength);
			if (!hasFlag((byte) 8)) {
				extra[i] = ((byte) dis.readUnsignedByte());
				// The block size minus two single bytes and the entry bytes, halved, gives the
				// number of shorts; example: block size 12 with 6 entry bytes gives (12 - 1 - 6 -
				// 1) / 2 = 2. pixelShorts has 4 slots per sequence, and each keeps the short's
				// signed high byte.
				int shortCount = (blockSize - 1 - paramLength - 1) / 2;
				for (int j = 0; j < shortCount; j++) {
					pixelShorts[(i * 4 + j)] = ((short) (dis.readShort() >> 8));
				}
			}
		}

		// The stream is closed here, so the caller must not read from it afterwards.
		dis.close();
	}

	/**
	 * Values match the MIDP Sprite transforms: 0 none, 2 mirror, 1 vertical flip (mirror plus 180°
	 * rotation), and 3 for both flips, which equals a 180° rotation.
	 */
	private static final int flipFlags(boolean h, boolean v) {
		if ((!h) && (!v))
			return 0;
		if ((h) && (!v))
			return 2;
		if ((!h) && (v))
			return 1;
		return 3;
	}
}
