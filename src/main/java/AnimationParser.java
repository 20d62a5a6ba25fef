public final class AnimationParser {
	private int elapsed;

	static boolean stopped;

	private int[] commands = new int[20]; // 20 initial commands
	private int commandCount;
	private int pendingJump;

	private static int frameTime; // stored ms
	static boolean[] sequenceDone;

	short[][] trackData;
	short[][][] keyFrames;

	private byte[] bytes;
	private int readPos;

	private final int readByte() {
		return bytes[readPos++];
	}

	private final int readShort() {
		// the | (logical or) concatenation is the same as + (arithmetic sum)
		return (readByte() & 0xFF) + (readByte() << 8);
	}

	private final int readInt() {
		// the | (logical or) concatenation is the same as + (arithmetic sum)
		return (readByte() & 0xFF) + ((readByte() & 0xFF) << 8)
				+ ((readByte() & 0xFF) << 16) + (readByte() << 24);
	}

	private final void readTrackEntry(int track, int offset) { // short[][]
		short[] dest = trackData[track];
		int type = readByte();
		dest[offset + 1] = (short) readByte(); // flags

		switch (type) {
		case 0:
		case 1:
			dest[offset + 2] = -1; // no entity
			break;
		case 2: // entity referenced by id
			dest[offset + 2] = -1;

			int id = readShort();

			// Stores the index of the first object with this id; stays -1 if none matches.
			for (int i = 0; i < Game.entityCount; i++) {
				if (Game.objects[i].objectId == id) {
					dest[offset + 2] = (short) i;

					break;
				}
			}

			break;
		case 3:
			dest[offset + 2] = (short) readShort();

			break;
		}

		// flag bit 0 chains the position commands of this track
		if ((dest[offset + 1] & 1) == 1) {
			pendingJump = -1;
		} else {
			pendingJump = -2;
		}

		trackData[track][offset + 0] = (short) type;
		// Starting at -3 makes the first update look at keyframe field offset 0.
		trackData[track][offset + 3] = -3; // commandPos
	}

	private final void readKeyFrameEntry(int track, int entry, int offset) { // short[][][]
		short[] dest = keyFrames[track][entry];

		// Keyframe times are stored in 50 ms units; 20 becomes 1000 ms. The result is also kept
		// for the next SET_NODE command.
		frameTime = readShort() * 50; // ms

		dest[offset + 0] = (short) (frameTime / 50); // time (50 ms units)
		dest[offset + 1] = (short) readByte(); // commandCount
		// Records where this keyframe's commands begin in the shared command array.
		dest[offset + 2] = (short) commandCount;
	}

	private final void appendCommand(int value) {
		if (commandCount == commands.length) // array is full
		{
			// Grows by 20 ints each time the array is full.
			int[] dest = new int[commands.length + 20]; // expand by 20
			System.arraycopy(commands, 0, dest, 0, commands.length);

			commands = dest;
		}

		commands[commandCount++] = value;
	}

	// overwrites the value of a previous item on the array
	private final void patchCommand(int index, int value) {
		commands[index] = value;
	}

	private final void trimCommands() {
		if (commandCount < commands.length) {
			int[] dest = new int[commandCount];
			System.arraycopy(commands, 0, dest, 0, commandCount);
			commands = dest;
		}
	}

	private final void readCommand() {
		int command = readByte();
		int pos = commandCount;

		appendCommand(command); // each command has its parameter appended to
		// the array

		switch (command) {
		case 21: // SET_NODE
		case 41:
			appendCommand(readShort()); // x
			appendCommand(readShort()); // y

			// Filled later with the position of the next SET_NODE on the same track, so movement
			// can target it.
			appendCommand(-1); // altParamPos
			appendCommand(frameTime);

			// link the previous position command of this track to this one
			if (pendingJump != -2) {
				if (pendingJump != -1) {
					// The +3 skips command id, x and y to reach the altParamPos slot of the
					// earlier node.
					patchCommand(pendingJump + 3, pos);
				}

				pendingJump = pos;
			}

			break;
		case 22: // SET_ANIM
		case 42:
			appendCommand(readByte()); // animId

			break;
		case 23: // SET_FLAGS
		case 43:
			appendCommand(readInt()); // flags

			break;
		case 24: // UNSET_FLAGS
		case 44:
			appendCommand(readInt()); // flags

			break;
		case 101: // PRINT_STRING
			appendCommand(readShort()); // strId

			break;
		case 102: // PLAY_SEQUENCE
			appendCommand(readShort()); // mediaId
			appendCommand(readShort()); // loopCount

			break;
		case 103: // START_TRACK_FW
			appendCommand(readShort()); // forwardDuration

			break;
		case 104: // START_TRACK_REV
			appendCommand(readShort()); // reverseDuration

			break;
		case 105: // SPAWN_PAR_BACK
			appendCommand(readShort()); // emitterId
			appendCommand(readShort()); // x
			appendCommand(readShort()); // y
			appendCommand(readShort()); // z
			appendCommand(readShort()); // alignment
			appendCommand(readShort()); // loops

			break;
		case 106: // SET_CLIP
			appendCommand(readShort()); // x
			appendCommand(readShort()); // y
			appendCommand(readShort()); // width
			appendCommand(readShort()); // height

			break;
		case 107: // RESET_CLIP
			break;
		case 108: // SET_FRAME
			appendCommand(readShort()); // frame

			break;
		case 109: // SET_CLIP_PLUS
			appendCommand(readShort()); // x
			appendCommand(readShort()); // y
			appendCommand(readShort()); // width
			appendCommand(readShort()); // height

			break;
		case 110: // SET_TARGET
			appendCommand(readByte()); // srcNode
			appendCommand(readByte()); // dstTrack
			appendCommand(readByte()); // dstNode
			appendCommand(readByte()); // duration

			appendCommand(readByte()); // flags

			break;
		default:
			// Unknown ids add no parameters, so the bytes after them are read as a new command.
			break;
		}
	}

	AnimationParser(byte[] array) {
		// initialize variables
		bytes = array;
		readPos = 0;

		int count = readByte(); // trackCount
		final short[][] trackArray = trackData = new short[count][];

		final short[][][] keyFrameArray = keyFrames = new short[count][][];
		sequenceDone = new boolean[count];

		for (int track = 0; track < count; track++) {
			readShort(); // headerSize (redundant data)
			int containerCount = readByte(); // containerCount

			int pos = 0;

			trackArray[track] = new short[containerCount * 4]; // each entry has 4
			// parameters
			keyFrameArray[track] = new short[containerCount][]; // 2D array

			for (int container = 0; container < containerCount; container++) {
				readTrackEntry(track, pos); // fill array

				int keyFrameCount = readShort(); // masterFrameCount
				keyFrameArray[track][container] = new short[keyFrameCount * 3]; // each
				// entry
				// has
				// 3
				// parameters

				int offset = 0;

				for (int frame = 0; frame < keyFrameCount; frame++) {
					readKeyFrameEntry(track, container, offset); // fill
					// array

					short numCommands = keyFrameArray[track][container][offset + 1];

					// Command count is read from the keyframe entry that was just filled.
					for (int i = 0; i < numCommands; i++) {
						readCommand();
					}

					offset += 3;
				}

				pos += 4;
			}
		}

		// remove the empty spaces from allocated changed in the commands array;
		trimCommands();

		// The source bytes are released once all tracks are parsed.
		bytes = null;

		readPos = 0;

		stopped = false;
	}

	private final void executeCommands(int trackObjId, int commandPtr,
			int commandCount) {
		for (int i = 0; i < commandCount; i++) {
			int commandId = commands[commandPtr++];

			if (commandId < 100) // object thread command
			{
				switch (commandId) {
				case 21: // SET_NODE
				case 41:
					int x = commands[commandPtr++];
					int y = commands[commandPtr++];

					Game.objects[trackObjId].setPosition(x, y);

					int altParamPos = commands[commandPtr++];

					if (altParamPos != -1) {
						altParamPos++; // +1 for commandId

						int destX = commands[altParamPos++];
						int destY = commands[altParamPos++];
						altParamPos++; // skip the link to the next node
						int duration = commands[altParamPos];

						// Duration is the target node's keyframe time minus time already elapsed,
						// so the move ends on time.
						duration -= elapsed;

						Game.objects[trackObjId].setTarget(destX, destY,
								duration);
					}

					// Skips the stored frame time of this node.
					commandPtr++;

					break;
				case 22: // SET_ANIM
				case 42:
					int animId = commands[commandPtr++];

					Game.objects[trackObjId].setAnimation(animId);

					break;
				case 23: // SET_FLAGS
				case 43:
					int setFlags = commands[commandPtr++];

					Game.objects[trackObjId].addFlags(setFlags);

					break;
				case 24: // UNSET_FLAGS
				case 44:
					int unsetFlags = commands[commandPtr++];

					Game.objects[trackObjId].removeFlags(unsetFlags);
					break;
				default: // oops, invalid command
					break;
				}
			} else // track thread command
			{
				switch (commandId) {
				case 101: // PRINT_STRING
					int stringId = commands[commandPtr++];

					break;
				case 102: // PLAY_SEQUENCE
					int seqId = commands[commandPtr++];
					int loopCount = commands[commandPtr++];

					Game.objects[trackObjId].playAnimation(seqId, loopCount);

					break;
				case 103: // START_TRACK_FW
					int forwardDuration = commands[commandPtr++];

					Game.objects[trackObjId].startForward(forwardDuration);

					break;
				case 104: // START_TRACK_REV
					int reverseDuration = commands[commandPtr++];

					Game.objects[trackObjId].startReverse(reverseDuration);

					break;
				case 105: // SPAWN_PAR_BACK
					int emitterId = commands[commandPtr++];
					int x = commands[commandPtr++];
					int y = commands[commandPtr++];
					int z = commands[commandPtr++];
					int alignment = commands[commandPtr++];
					int loops = commands[commandPtr++];

					// switch off all particle entries (7 values each)
					for (int p = 0; p < SceneObject.particleData.length; p += 7) {
						SceneObject.particleData[p] = -1;
					}

					Game.objects[trackObjId].spawnParticle(emitterId, x,
							y, z, alignment, loops); // spawn new particles

					// Sequence time stays frozen from here on, since the parser only clears this
					// flag when built.
					stopped = true; // stop advancing the sequence time

					break;
				case 106: // SET_CLIP
					int clipX = commands[commandPtr++];
					int clipY = commands[commandPtr++];
					int clipW = commands[commandPtr++];
					int clipH = commands[commandPtr++];

					Game.objects[trackObjId]
							.setClip(clipX, clipY, clipW, clipH);

					break;
				case 107: // RESET_CLIP
					Game.objects[trackObjId].resetClip();

					break;
				case 108: // SET_FRAME
					int frame = commands[commandPtr++];

					Game.objects[trackObjId].setFrame(frame);

					break;
				case 109: // SET_CLIP_PLUS
					int clipXplus = commands[commandPtr++];
					int clipYplus = commands[commandPtr++];
					int clipWplus = commands[commandPtr++];
					int clipHplus = commands[commandPtr++];

					SceneObject.setGlobalClip(clipXplus, clipYplus, clipWplus,
							clipHplus);

					break;
				case 110: // SET_TARGET
					int srcTrack = commands[commandPtr++];
					int dstTrack = commands[commandPtr++];

					int dstEntity = commands[commandPtr++];
					int duration = commands[commandPtr++];

					int flags = commands[commandPtr++];

					Game.linkTarget(srcTrack,
							Game.targets[dstTrack], dstEntity,
							duration, flags);

					break;
				default: // oops, invalid command
					break;
				}
			}
		}
	}

	final void update(int dt) {
		if (!stopped) {
			elapsed += dt;
		}

		int trackCount = trackData.length;

		for (int track = 0; track < trackCount; track++) {
			int finishedCount = 0;
			short[] entries = trackData[track];
			int containerCount = keyFrames[track].length;
			int cursor = 0;

			for (int container = 0; container < containerCount; container++) {
				// entries[cursor + 3] holds the offset of the last executed keyframe; adding 3
				// steps to the next entry.
				int commandPos = 3 + entries[cursor + 3];
				short[] masterFrame = keyFrames[track][container];

				if (commandPos >= masterFrame.length) // no remaining commands
				{
					cursor += 4;

					finishedCount++;
				} else {
					int trackObjId = entries[cursor + 2]; // entity index

					// At most one keyframe per container runs per update, even if several are due.
					if (masterFrame[commandPos + 0] * 50 <= elapsed) // time
					{
						executeCommands(trackObjId, masterFrame[commandPos + 2],
								masterFrame[commandPos + 1]);

						entries[cursor + 3] = (short) commandPos;
					}

					cursor += 4;
				}
			}

			// A track counts as done only when every container has run its last keyframe.
			if (finishedCount == containerCount) {
				sequenceDone[track] = true;
			}
		}

		GameRenderer.updateEntities();
	}

	static void drawFrame() {
		GameScreen.setColor(0);

		GameScreen.fillRect(0, 0, 240, 320);

		GameScreen.graphics.drawImage(Game.backgroundImage, 0, 0, 0);

		Game.overlays[Game.overlayIndex].drawCellSimple(GameScreen.graphics, 0, 0, 22, 0);

		GameRenderer.paintEntities();
	}
}
