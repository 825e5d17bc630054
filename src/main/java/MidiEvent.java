/*
 * Parses one event of a Standard MIDI File track from a DataInputStream and renders it as a debug
 * line. The constructor reads the delta time and advances the track's running length to get the
 * absolute tick. It then resolves running status against the previous event and dispatches on the
 * status byte to the channel, meta or sysex reader. Each reader sets eventType to a single-bit
 * flag from toTypeFlag and fills param1/param2 or data, and describe switches on that flag. kind
 * records the branch taken: 0 channel, 1 meta, 2 sysex.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public final class MidiEvent {
	/**
	 * Absolute tick: the sum of all deltas read so far on the owning track.
	 */
	public int tick;
	public byte kind;
	public int eventType;
	public byte channel = -1;
	public short param1 = -1;
	public short param2 = -1;
	public short status;
	public byte[] data = null;
	/**
	 * Set when the status byte was omitted; it tells readChannelEvent that param1 already holds
	 * the first data byte.
	 */
	private boolean runningStatus = false;

	public MidiEvent(MidiTrack track, DataInputStream in, MidiEvent last)
			throws IOException {
		int delta = MidiReader.readVarLength(in);
		// track.length is shared state that each event advances by its delta, so events must be
		// constructed in stream order.
		tick = (track.length += delta);

		status = MidiReader.readUnsignedByte(in);
		// A byte below 128 is a data byte under running status: it is kept as param1 and the
		// previous event's status is reused, so last must be non-null whenever this happens.
		if (status < 128) {
			param1 = (short) status;
			status = last.status;
			runningStatus = true;
		}
		if (status == 255) {
			kind = 1;
			readMetaEvent(in);
		} else if ((status == 240) || (status == 247) || (status == 252)) {
			kind = 2;
			readSysexEvent(in);
		} else {
			kind = 0;
			readChannelEvent(in);
		}
	}

	/**
	 * Maps a channel-message high nibble (8 to 14), a meta type byte or a sysex status to a
	 * distinct power of two; any other value yields 0. Example: Note On status 0x93 has high
	 * nibble 9 and maps to 2.
	 */
	private static final int toTypeFlag(int value) {
		if (value == 9)
			return 2;
		if (value == 8)
			return 4;
		if (value == 10)
			return 8;
		if (value == 11)
			return 16;
		if (value == 12)
			return 32;
		if (value == 13)
			return 64;
		if (value == 14)
			return 128;
		if (value == 0)
			return 256;
		if (value == 1)
			return 512;
		if (value == 2)
			return 1024;
		if (value == 3)
			return 2048;
		if (value == 4)
			return 4096;
		if (value == 5)
			return 8192;
		if (value == 6)
			return 16384;
		if (value == 7)
			return 32768;
		if (value == 32)
			return 65536;
		if (value == 47)
			return 131072;
		if (value == 81)
			return 262144;
		if (value == 84)
			return 524288;
		if (value == 88)
			return 1048576;
		if (value == 89)
			return 2097152;
		if (value == 127)
			return 4194304;
		if ((value == 240) || (value == 247))
			return 8388608;
		return 0;
	}

	/**
	 * Builds one line that starts with the tick and is formatted per eventType; a few branches
	 * check the data length first, and a short or unknown event falls through to the generic line.
	 */
	public final String describe() {
		if (eventType == 2)
			return new StringBuffer()
					.append(" ST:")
					.append(tick)
					.append(", \tNote On\t{Note:")
					.append(param1)
					.append(",   Velocity:")
					.append(param2)
					.append(",   Channel:")
					.append(channel)
					.append("}")
					.toString();
		if (eventType == 4)
			return new StringBuffer().append(" ST:").append(tick)
					.append(", \tNote Off\t{Note:").append(param1)
					.append(",   Velocity:").append(param2)
					.append(",   Channel:").append(channel).append("}")
					.toString();
		if (eventType == 8)
			return new StringBuffer().append(" ST:").append(tick)
					.append(", \tNote after touch\t{Note:").append(param1)
					.append(",   Amount:").append(param2)
					.append(",   Channel:").append(channel).append("}")
					.toString();
		if (eventType == 16)
			return new StringBuffer().append(" ST:").append(tick)
					.append(", \tSet controller\t{Type:").append(param1)
					.append(",   Value:").append(param2)
					.append(",   Channel:").append(channel).append("}")
					.toString();
		if (eventType == 32)
			return new StringBuffer().append(" ST:").append(tick)
					.append(", \tSet program\t{Program:").append(param1)
					.append(",   Channel:").append(channel).append("}")
					.toString();
		if (eventType == 64)
			return new StringBuffer().append(" ST:").append(tick)
					.append(", \tChannel after touch\t{Amount:").append(param1)
					.append(",   Channel:").append(channel).append("}")
					.toString();
		if (eventType == 128)
			return new StringBuffer().append(" ST:").append(tick)
					.append(", \tPitch bend\t{").append("Value (LSB):")
					.append(param1).append(",   Value (MSB):").append(param2)
					.append(",   Channel:").append(channel).append("}")
					.toString();
		if (eventType == 256)
			return new StringBuffer()
					.append(" ST:")
					.append(tick)
					.append(", \tSequence number\t(")
					.append(MidiReader.bytesToUnsignedShort(data))
					.append(")").toString();
		if (eventType == 512)
			return new StringBuffer().append(" ST:").append(tick)
					.append(", \tText\t(\"").append(new String(data))
					.append("\")").toString();
		if (eventType == 1024)
			return new StringBuffer().append(" ST:").append(tick)
					.append(", \tCopyright notice\t(\"")
					.append(new String(data)).append("\")").toString();
		if (eventType == 2048)
			return new StringBuffer().append(" ST:").append(tick)
					.append(", \tTrack name\t(\"").append(new String(data))
					.append("\")").toString();
		if (eventType == 4096)
			return new StringBuffer()
					.append(" ST:")
					.append(tick)
					.append(", \tInstrument name\t(\"")
					.append(new String(data))
					.append("\")").toString();
		if (eventType == 8192)
			return new StringBuffer().append(" ST:").append(tick)
					.append(", \tLyrics\t(\"").append(new String(data))
					.append("\")").toString();
		if (eventType == 16384)
			return new StringBuffer().append(" ST:").append(tick)
					.append(", \tMarker\t(\"").append(new String(data))
					.append("\")").toString();
		if (eventType == 32768)
			return new StringBuffer().append(" ST:").append(tick)
					.append(", \tCue point\t(\"").append(new String(data))
					.append("\")").toString();
		if ((eventType == 65536) && (data.length >= 1))
			return new StringBuffer().append(" ST:").append(tick)
					.append(", \tChannel prefix\t(").append(data[0])
					.append(");").toString();
		if (eventType == 131072)
			return new StringBuffer().append(" ST:").append(tick)
					.append(", \tEnd of track\t()").toString();
		if (eventType == 262144)
			return new StringBuffer().append(" ST:").append(tick)
					.append(", \tSet tempo\t(")
					.append(MidiReader.bytesToInt(data)).append(")")
					.toString();
		if ((eventType == 524288) && (data.length >= 5))
			return new StringBuffer().append(" ST:").append(tick)
					.append(", \tSMPTE offset\t(Hour:").append(data[0])
					.append(",   Min:").append(data[1]).append(",   Sec:")
					.append(data[2]).append(",   Fr:").append(data[3])
					.append(",   SubFr:").append(data[4]).append(")")
					.toString();
		// The denominator byte is a power-of-two exponent, so a stored 2 prints as 4.
		if ((eventType == 1048576) && (data.length >= 4))
			return new StringBuffer()
					.append(" ST:")
					.append(tick)
					.append(", \tTime signature\t(Numer:")
					.append(MidiReader.unsignedByte(data[0]))
					.append(",   Denom:")
					.append(1 << MidiReader.unsignedByte(data[1]))
					.append(",   Metro:")
					.append(MidiReader.unsignedByte(data[2]))
					.append(",   32nds:")
					.append(MidiReader.unsignedByte(data[3]))
					.append(")").toString();
		if ((eventType == 2097152) && (data.length >= 2))
			return new StringBuffer().append(" ST:").append(tick)
					.append(", \tKey signature\t(Key:").append(data[0])
					.append(",   Scale:").append(data[1]).append(")")
					.toString();
		if (eventType == 4194304)
			return new StringBuffer().append(" ST:").append(tick)
					.append(", \tSequencer specific\t()").toString();
		if (eventType == 8388608)
			return new StringBuffer().append(" ST:").append(tick)
					.append(", \tSYSEX message\t[]").toString();
		return new StringBuffer().append(" ST:").append(tick)
				.append(",  \tUnkonwn T_T").toString();
	}

	private void readChannelEvent(DataInputStream in) throws IOException {
		eventType = toTypeFlag(status >> 4);
		channel = (byte) (status & 0xF);

		// These five messages carry two data bytes; program change and channel pressure carry one,
		// held in param1.
		if ((eventType == 2) || (eventType == 4) || (eventType == 8)
				|| (eventType == 16) || (eventType == 128)) {
			if (!runningStatus)
				param1 = MidiReader.readUnsignedByte(in);
			param2 = MidiReader.readUnsignedByte(in);
			// A Note On with velocity 0 is recorded under the Note Off flag 4, so it reads the
			// same as a Note Off wherever eventType is tested.
			if ((eventType == 2) && (param2 == 0))
				eventType = toTypeFlag(8);
		} else if (!runningStatus) {
			param1 = MidiReader.readUnsignedByte(in);
		}
	}

	private void readMetaEvent(DataInputStream in) throws IOException {
		eventType = toTypeFlag(MidiReader.readUnsignedByte(in));
		// Meta layout is a type byte, a variable-length size, then that many bytes; readFully
		// throws EOFException if the stream is short.
		data = new byte[MidiReader.readVarLength(in)];
		in.readFully(data);
	}

	private void readSysexEvent(DataInputStream in) throws IOException {
		// The status itself is the type key here, since sysex has no separate type byte.
		eventType = toTypeFlag(status);
		data = readBytes(in, MidiReader.readVarLength(in));
	}

	/**
	 * Copies length bytes in reads of at most 4096, so memory grows only as data actually arrives
	 * rather than being allocated from the declared length. Example: length 10000 uses a 4096-byte
	 * buffer and needs at least three reads. A negative length or an early end of stream throws.
	 */
	private static byte[] readBytes(DataInputStream in, int length)
			throws IOException {
		if (length < 0)
			throw new IOException("Invalid event length");
		int chunk = Math.min(length, 4096);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] buf = new byte[chunk];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(buf, 0, Math.min(remaining, buf.length));
			if (n < 0)
				throw new EOFException();
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
}
