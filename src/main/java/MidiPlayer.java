/**
 * Parses a standard MIDI file into per-track byte arrays, then steps through the first track's
 * events as playback time advances, turning note events into per-channel activity levels. load
 * checks the header, copies each track chunk into trackData and calls reset, which points the read
 * cursor (data, position) at track 0, so advance needs a successful load first. Each advance call
 * decays every level by the elapsed milliseconds, then consumes events whose time has been
 * reached. Tempo meta events update tempoMicros, which all later delta-time conversions use.
 */
public final class MidiPlayer {

	/**
	 * Bit n enables level updates for channel n; 15 selects channels 0 to 3.
	 */
	public int channelMask = 15;
	public int channelCount;
	public int[] channelLevels;
	private int maxLevel;
	private int velocityShift;
	private int decayShift;
	private int releaseStep;

	private static final byte[] HEADER_TAG = "MThd".getBytes();

	private static final byte[] TRACK_TAG = "MTrk".getBytes();

	private byte[][] trackData;

	private byte[] data;

	private int position;

	private int trackCount;

	private int ticksPerQuarter;

	/**
	 * Microseconds per quarter note; 500000 is the MIDI default of 120 beats per minute.
	 */
	private int tempoMicros = 500000;

	public long playbackTime = 0;

	/**
	 * Sum of the converted delta times of consumed events, in microseconds, compared against
	 * playbackTime.
	 */
	private long trackTime = 0;

	public long loopTime = 0;

	/**
	 * Kept across calls so that events without their own status byte reuse the last one.
	 */
	private int runningStatus = 0;

	private int metaType = 0;

	public MidiPlayer(int channels, int maxLevel, int velocityShift, int decayShift, int releaseStep) {
		channelLevels = new int[channels];
		channelCount = channels;
		this.maxLevel = maxLevel;
		this.velocityShift = velocityShift;
		this.decayShift = decayShift;
		this.releaseStep = releaseStep;
	}

	private int peekByte() {
		return data[position] & 0xff;
	}

	private int readByte() {
		return data[position++] & 0xff;
	}

	private int readUnsignedShort() {
		int i = ((data[position + 0] & 0xff) << 8) | ((data[position + 1] & 0xff) << 0);
		position += 2;
		return i;
	}

	private int readInt() {
		int i = ((data[position + 0] & 0xff) << 24) | ((data[position + 1] & 0xff) << 16) | ((data[position + 2] & 0xff) << 8) | ((data[position + 3] & 0xff) << 0);
		position += 4;
		return i;
	}

	private int readUnsignedMedium() {
		int i = ((data[position + 0] & 0xff) << 16) | ((data[position + 1] & 0xff) << 8) | ((data[position + 2] & 0xff) << 0);
		position += 3;
		return i;
	}

	// MIDI variable-length quantity: 7 bits per byte, high bit set means more bytes follow
	private int readVarLength() {
		int i = 0;
		do {
			byte b = data[position++];
			i = (i << 7) + (b & 127);
			if ((b & 0x80) != 0x80) {
				break;
			}
		}
		while (true);
		return i;
	}

	/**
	 * Loads and parses the MIDI data
	 * 
	 * @param data Raw MIDI data
	 * @return 0 = Success, 1 = Error parsing header or magic number is not matched, 2 = Error parsing track data, 3 = garbage at end of file
	 */
	public final int load(byte[] data) {
		position = 0;
		this.data = data;

		// The header needs 14 bytes (tag, length 6, format, track count, division); inputs shorter
		// than 16 bytes are rejected as error 1.
		if (position + 16 > data.length) {
			return 1;
		}

		for (int i = 0; i < HEADER_TAG.length; i++) {
			if (HEADER_TAG[i] != readByte()) {
				return 1;
			}
		}
		if (readInt() != 6) {
			return 1;
		}

		// The format field is read and ignored.
		readUnsignedShort();
		trackCount = readUnsignedShort();
		this.ticksPerQuarter = readUnsignedShort();
		trackData = new byte[trackCount][];
		for (int i = 0; i < trackCount; i++) {
			if (position + 8 > data.length) {
				return 2;
			}
			for (int j = 0; j < TRACK_TAG.length; j++) {
				if (TRACK_TAG[j] != readByte()) {
					return 2;
				}
			}
			int chunkLength = readInt();
			// Rejects negative lengths (values of 2^31 or more) and chunks running past the end,
			// before allocating.
			if (chunkLength < 0 || chunkLength > data.length - position) {
				return 2;
			}
			trackData[i] = new byte[chunkLength];
			System.arraycopy(this.data, position, trackData[i], 0, chunkLength);
			position += chunkLength;
		}
		if (position < this.data.length) {
			return 3;
		}
		this.data = null;
		reset();
		return 0;
	}

	/**
	 * Rewinds to the start of the first track and clears the playback and track times.
	 */
	private void reset() {
		position = 0;
		data = trackData[0];
		playbackTime = 0;
		trackTime = 0;
	}

	/**
	 * Advances the player until it gets to the specified time
	 * 
	 * @param timeMicro Microseconds to seek to
	 * @return 0
	 */
	public final int advance(long timeMicro) {
		long delta = timeMicro - playbackTime;

		playbackTime = timeMicro;
		int velocity;
		// Time moved backwards but is still positive: rewind and resume from loopTime, e.g.
		// loopTime 0 and timeMicro 3000 gives delta 3000, replaying the first 3 ms of events.
		if (delta < 0 && timeMicro > 0) {
			reset();

			playbackTime = loopTime;
			delta = timeMicro - playbackTime;
		} else if (delta == 0 || (delta < 0 && timeMicro < 0)) {
			for (int i = 0; i < channelLevels.length; i++) {
				channelLevels[i] = 0;
			}
			return 0;
		}

		for (int i = 0; i < channelLevels.length; i++) {
			// Each whole millisecond removes 1 << decayShift; e.g. delta 2500 and decayShift 2
			// remove 2 << 2 = 8, clamped at 0.
			channelLevels[i] -= (delta / 1000) << decayShift;
			if (channelLevels[i] < 0) {
				channelLevels[i] = 0;
			}
		}

		if (position >= data.length) {
			return 0;
		}

		for (;;) {
			int savedPosition = position;

			long duration = ticksToDuration(readVarLength());

			// The event lies in the future, so the cursor is restored and the same delta is reread
			// next call.
			if (playbackTime < trackTime + duration) {
				position = savedPosition;
				break;
			}
			trackTime += duration;

			if ((peekByte() & 0x80) == 0x80) {
				runningStatus = readByte() & 0xff;
			}
			int channel = runningStatus & 0xf;
			switch (runningStatus & 0xf0) {
				case 0x80: {
					readByte();
					readByte();
					if (((1 << channel) & channelMask) != 0) {
						channelLevels[channel] -= releaseStep;
						if (channelLevels[channel] < 0) {
							channelLevels[channel] = 0;
						}
					}
					break;
				}
				case 0x90: {
					readByte();
					// Note-on with velocity 0 acts as a note-off; otherwise velocity <<
					// velocityShift is added and capped at maxLevel, e.g. velocity 100 with shift
					// 2 adds 400.
					if ((velocity = readByte()) == 0 && ((1 << channel) & channelMask) != 0) {
						channelLevels[channel] -= releaseStep;
						if (channelLevels[channel] < 0) {
							channelLevels[channel] = 0;
						}
					}
					if (((1 << channel) & channelMask) != 0) {
						channelLevels[channel] += velocity << velocityShift;
						if (channelLevels[channel] > maxLevel) {
							channelLevels[channel] = maxLevel;
						}
					}
					break;
				}
				case 0xA0: {
					readByte();
					readByte();
					break;
				}
				case 0xB0: {
					readByte();
					readByte();
					break;
				}
				case 0xC0: {
					readByte();
					break;
				}
				case 0xD0: {
					readByte();
					break;
				}
				case 0xE0: {
					readByte();
					readByte();
					break;
				}
				case 0xF0: {
					switch (runningStatus) {
						case 0xff: {
							metaType = readByte();

							// The meta length is one byte; tempo reads a 3-byte value, other meta
							// events skip length bytes.
							int length = readByte();
							switch (metaType) {
								case 0x51: {
									tempoMicros = readUnsignedMedium();
									break;
								}
								default: {
									position += length;
									break;
								}
							}
							break;
						}
						default: {
							// system-exclusive (F0, F7): a length, then that many bytes
							position += readVarLength();
							break;
						}
					}
					break;
				}
				default: {
					System.out.println("\t!!! ERROR - Unsupported m_event");
				}
			}
			// At the end of the track later calls return early until a rewind.
			if (position >= data.length) {
				break;
			}
		}
		return 0;
	}

	private long ticksToDuration(long ticks) {
		long duration = 0;
		long divisor;
		// The divisor is beats per minute times ticksPerQuarter: tempo 500000 and 480 ticks give
		// 120 × 480 = 57600, so 480 ticks map to 480 × 60000000 / 57600 = 500000 µs. A zero
		// divisor gives duration 0.
		if ((divisor = (60000000L / tempoMicros) * ticksPerQuarter) != 0) {
			duration = (ticks * 60000000L) / divisor;
		}
		return duration;
	}
}
