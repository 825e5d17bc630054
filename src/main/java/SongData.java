/**
 * Static helpers over a four-short record: slot 0 holds a 16-bit key, and slot 1 packs an index
 * byte above a value byte. Slots 3 and 2 together hold up to four distinct non-zero bytes in
 * ascending order, with the lowest in the low byte of slot 3. create allocates a zeroed record,
 * insertValue and updateMinimum write it, and the getters unpack it. CandidateSelector reads slot
 * 0 as a note start and the low byte of slot 1 as its duration.
 */
public final class SongData {
	/**
	 * Keeps the smallest value seen, clamped to 255, together with its index; a slot 1 equal to 0
	 * counts as empty. Example: values 300 then 40 store 255, then 40.
	 */
	public static void updateMinimum(short[] slots, byte index, int value) {
		int v = value > 255 ? 255 : value;
		if ((slots[1] == 0) || (v < (slots[1] & 0xFF)))
			slots[1] = (short) ((index << 8) + v);
	}

	/**
	 * Inserts into the sorted byte list, ignoring 0, duplicates and a full list, with bytes
	 * compared as signed. Example: inserting 5, 3, 9, 7 gives slot 3 = 0x0503 and slot 2 = 0x0907,
	 * read back as 3, 5, 7, 9.
	 */
	public static void insertValue(short[] slots, byte value) {
		int size = getSize(slots);
		if ((value == 0) || (size == 4))
			return;
		if (size == 0) {
			slots[3] = (short) (value & 0xFF);
		} else if (size == 1) {
			byte b = getByte(slots, 0);
			if (value < b) {
				slots[3] = (short) (b << 8 | value & 0xFF);
			} else if (value > b) {
				slots[3] = (short) (value << 8 | b & 0xFF);
			} else
				return;
		} else if (size == 2) {
			byte b1 = getByte(slots, 0);
			byte b2 = getByte(slots, 1);
			if (value < b1) {
				slots[3] = (short) (b1 << 8 | value & 0xFF);
				slots[2] = (short) (b2 & 0xFF);
			} else if (value > b1 && value < b2) {
				slots[3] = (short) (value << 8 | b1 & 0xFF);
				slots[2] = (short) (b2 & 0xFF);
			} else if (value > b2) {
				slots[2] = (short) (value & 0xFF);
			} else
				return;
		} else if (size == 3) {
			byte b1 = getByte(slots, 0);
			byte b2 = getByte(slots, 1);
			byte b3 = getByte(slots, 2);
			if (value < b1) {
				slots[3] = (short) (b1 << 8 | value & 0xFF);
				slots[2] = (short) (b3 << 8 | b2 & 0xFF);
			} else if (value > b1 && value < b2) {
				slots[3] = (short) (value << 8 | b1 & 0xFF);
				slots[2] = (short) (b3 << 8 | b2 & 0xFF);
			} else if (value > b2 && value < b3) {
				slots[2] = (short) (b3 << 8 | value & 0xFF);
			} else if (value > b3)
				slots[2] = (short) ((value << 8) + slots[2]);
			else
				return;
		}
	}

	public static short[] create(short key) {
		short[] data = new short[4];
		data[0] = key;
		return data;
	}

	public static byte getLowByte(short[] slots) {
		return (byte) (slots[1] & 0xFF);
	}

	public static byte getHighByte(short[] slots) {
		return (byte) (slots[1] >> 8);
	}

	public static byte getByte(short[] slots, int index) {
		if (index == 0)
			return (byte) (slots[3] & 0xFF);
		if (index == 1)
			return (byte) (slots[3] >> 8);
		if (index == 2)
			return (byte) (slots[2] & 0xFF);
		if (index == 3)
			return (byte) (slots[2] >> 8);
		return -1;
	}

	/**
	 * The count comes from which halves are non-zero, which is why 0 can never be stored as a
	 * value.
	 */
	public static int getSize(short[] slots) {
		if (slots[3] == 0)
			return 0;
		if (slots[3] <= 255)
			return 1;
		if (slots[2] == 0)
			return 2;
		if (slots[2] <= 255)
			return 3;
		return 4;
	}

	/**
	 * Slot 2 becomes the upper 16 bits (sign-extended) and slot 3 the lower 16, computed as an int
	 * and then widened.
	 */
	public static long toLong(short[] slots) {
		return slots[2] << 16 | slots[3] & 0xFFFF;
	}

	public static int getFirstValue(short[] slots) {
		return slots[0] & 0xFFFF;
	}
}
