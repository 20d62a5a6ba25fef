import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// queues player commands (prepare, start, stop, pause, resume, close) per
// channel; run() executes them periodically

class SoundQueue implements Runnable {
	int posX;
	int posY;
	int transform;

	AnimationSequence sequence;
	int sequenceIndex;
	int frameIndex;

	public int elapsed; // time in milisseconds

	private int loopsLeft;

	private boolean finished;

	private static int tickScale = 55; // ms per animation tick

	private static final int playerCount = 1;

	static int tempCount;
	private static boolean soundEnabled;

	private static byte[][] soundData;
	private static int[] soundFormats;
	private static Player[] players;
	private static int[] currentSound;
	private static int[] loopLimits;
	private static int[] playerStates;
	private static int[] playerFlags;
	private static int[] loopCounts;
	private static Thread thread;
	private static int[] commandData;
	private static int[] queueHead;
	private static int[] queueSize;

	SoundQueue() {
		reset();
	}

	SoundQueue(AnimationSequence seq, int posX, int posY) {
		reset();

		this.posX = posX;
		this.posY = posY;

		setSequence(seq);
	}

	final void reset() {
		posX = posY = 0;
		sequenceIndex = -1;
		frameIndex = 0;
		sequence = null;

		transform = 0;

		elapsed = 0;
		loopsLeft = 1;
		finished = true;
	}

	final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	final void setSequence(AnimationSequence seq) {
		sequence = seq;

		setAnim(-1, -1);
	}

	final void startLooping(int sequenceIndex) {
		setAnim(sequenceIndex, -1);
	}

	final void setAnim(int sequenceIndex, int loopCount) {
		// A restart of the running sequence is ignored unless it has finished, so calling this
		// every tick keeps the current frame.
		if (finished || sequenceIndex != this.sequenceIndex) {
			this.sequenceIndex = sequenceIndex;

			setFrame(0);

			// A loopCount of -1 leaves loopsLeft at -2, which never reaches 0, so the sequence
			// loops forever; 1 plays once.
			loopsLeft = loopCount - 1;

			finished = false;
		}
	}

	final int setFrame(int frameIndex) {
		if (sequenceIndex < 0)
			return -1;

		int frameCount = getFrameCount();
		// Indices from frameCount up wrap around to the start of the sequence.
		while (frameIndex >= frameCount)
			frameIndex -= frameCount;

		this.frameIndex = frameIndex;
		elapsed = 0;

		return frameIndex;
	}

	// maps the stored transform id to the transform used for drawing
	final void setTransform(int transformId) {
		switch (transformId) {
		case 0:
			transform = 0;
			break;
		case 1:
			transform = 2;
			break;
		case 2:
			transform = 1;
			break;
		case 3:
			transform = 3;
			break;
		case 4:
			transform = 5;
			break;
		case 5:
			transform = 4;
			break;
		case 6:
			transform = 7;
			break;
		case 7:
			transform = 6;
			break;
		}
	}

	final int getFrameCount() {
		if (sequenceIndex < 0) {
			return -1;
		}

		return sequence.getCellCount(sequenceIndex);
	}

	final int getFrameDuration() {
		if (sequenceIndex >= 0) {
			return sequence.getCellDuration(sequenceIndex, frameIndex) * tickScale;
		}

		return 0;
	}

	final boolean isFinished() {
		if (sequenceIndex < 0) {
			return true;
		}

		// A negative loopsLeft means endless looping, so the sequence never reports finished.
		if (loopsLeft < 0) {
			return false;
		}

		return finished;
	}

	final void paint() {
		if (sequenceIndex < 0)
			return;

		sequence.drawCellAt(GameScreen.graphics, sequenceIndex, frameIndex, posX, posY,
				transform, 0, 0);
	}

	final void update() {
		update(GameScreen.frameDelta);
	}

	final void update(int ms) {
		if (finished || sequenceIndex < 0) {
			return;
		}

		elapsed += ms;

		int duration = getFrameDuration();

		// Several frames can be skipped in one call when ms covers more than one frame duration.
		while (elapsed >= duration) {
			elapsed -= duration;

			if (frameIndex < sequence.getCellCount(sequenceIndex) - 1) {
				frameIndex++;
			} else {
				// At the last frame with no loops left the sequence stops on that frame instead of
				// wrapping to 0.
				if (loopsLeft == 0) {
					finished = true;

					return;
				}

				if (loopsLeft > 0) {
					loopsLeft--;
				}

				frameIndex = 0;
			}

			duration = getFrameDuration();
		}
	}

	// ************************************************************************************

	// wraps the value into the range 0..6
	private static int wrapMod7(int value) {
		while (value >= 7) {
			value -= 7;
		}

		while (value < 0) {
			value += 7;
		}

		return value;
	}

	// each branch represent a queue of items for that branch
	// e.g.: branch 0 contains queueSize[0] items
	// use queueHead to know the offset of each branch on the array
	private static int commandIndex(int queue, int offset) {
		// Each queue owns 7 slots of 5 ints: command, soundId, loopCount, flags, loops. Queue 1
		// slot 2 starts at 35 + 10 = 45.
		return (queue * 7 * 5) + (offset * 5);
	}

	// return parameter ***offset*** of sound command ***queue number*** at the
	// current head position
	private static int getCommandField(int queue, int field) {
		return commandData[commandIndex(queue, queueHead[queue]) + field];
	}

	// synchronized with processQueue: the game thread enqueues while the runner pops
	private static synchronized void enqueueCommand(int queue, int command, int soundId,
			int loopCount, int flags, int loops) {
		if (!soundEnabled)
			return;

		// A full queue drops its oldest command to make room.
		if (queueSize[queue] == 7)
			popCommand(queue);

		int head = queueHead[queue]; // head == cursor
		int size = queueSize[queue];

		// wrap the value so it never goes beyond the queue size (7 items of
		// 5 fields each)
		int tail = wrapMod7(head + size);

		// Walks the queued slots from newest to oldest; a cleared command (0) is still popped
		// later but matches no case.
		for (int i = 0; i < size; i++) {
			// negative values will result in different blocks of memory to
			// wrap, so use a positive number
			int index = commandIndex(queue, wrapMod7(tail - i - 1));

			// drop an earlier identical command; prepare/start only when
			// its loop limit is not lower
			if (commandData[index + 0] == command) {
				if (command != 3 && command != 1) { // START_PLAYER &&
					// PREPARE_PLAYER
					commandData[index + 0] = 0; // invalidate command
				} else if (commandData[index + 2] >= loopCount) { // loopLimit
					commandData[index + 0] = 0; // invalidate command
				}
			}
		}

		// add a new item to the queue
		int index = commandIndex(queue, tail);

		commandData[index + 0] = command;
		commandData[index + 1] = soundId;
		commandData[index + 2] = loopCount;
		commandData[index + 3] = flags;
		commandData[index + 4] = loops;

		queueSize[queue]++;

	}

	private static void enqueueBasic(int queue, int command) {
		enqueueCommand(queue, command, -1, -1, -1, -1);
	}

	private static void popCommand(int queue) {
		queueHead[queue] = wrapMod7(queueHead[queue] + 1);
		queueSize[queue]--;
	}

	static void unloadSound(int soundId) throws Exception {
		if (!soundEnabled)
			return;

		if (soundId < 0)
			return;

		soundData[soundId] = null;

		GameScreen.collectGarbage();
	}

	static final void queueRelease(int queue) {
		enqueueCommand(queue, 2, -1, -1, -1, -1); // CLOSE_PLAYER
	}

	static final void queueStop(int queue) {
		enqueueBasic(queue, 4); // STOP_PLAYER
	}

	static final void queuePause(int queue) {
		enqueueBasic(queue, 5); // PAUSE_PLAYER
	}

	// ************************************************************************************

	// queue param is an index into the sound queue command object array
	private static void createPlayer(int queue) throws Exception {
		int soundId = getCommandField(queue, 1);
		int loopCount = getCommandField(queue, 2);

		// A playing sound whose loop limit is lower than the requested one is not replaced.
		if (playerStates[queue] == 2 && loopLimits[queue] < loopCount) { // PLAYING
			return;
		}

		// The same sound already open is reused instead of being created again.
		if (currentSound[queue] == soundId && playerStates[queue] != 0) { // not CLOSED
			return;
		}

		closePlayer(queue);

		players[queue] = Manager.createPlayer(new ByteArrayInputStream(
				soundData[soundId]), GameScreen
				.getTableString(soundFormats[soundId]));

		if (players[queue] == null) {
			return;
		}

		playerStates[queue] = 1; // OPEN
		currentSound[queue] = soundId;
	}

	private static void startPlayer(int queue) throws Exception {
		createPlayer(queue);

		if (playerStates[queue] != 1 || players[queue] == null) { // OPEN
			return;
		}

		int soundId = getCommandField(queue, 1);
		int loopCount = getCommandField(queue, 2);
		int loops = getCommandField(queue, 4);
		int flags = getCommandField(queue, 3);

		// A loops value of 0 in the command means play endlessly.
		if (loops == 0) {
			players[queue].setLoopCount(-1); // LOOP_INDEFINITE
		} else {
			players[queue].setLoopCount(loops);
		}

		players[queue].setMediaTime(0);
		players[queue].start();

		playerStates[queue] = 2; // PLAYING
		playerFlags[queue] = flags;
		loopCounts[queue] = loops;
		loopLimits[queue] = loopCount;
		currentSound[queue] = soundId;
	}

	private static void stopPlayer(int queue) throws Exception {
		if (players[queue] == null) {
			return;
		}

		players[queue].stop();

		// back to idle state
		playerStates[queue] = 1; // OPEN
	}

	private static void pausePlayer(int queue) throws Exception {
		if (playerStates[queue] != 2) // PLAYING
			return;

		if (players[queue] == null) {
			return;
		}

		players[queue].stop();

		playerStates[queue] = 3; // PAUSED
	}

	private static void resumePlayer(int queue) throws Exception {
		if (playerStates[queue] != 3) { // PAUSED
			return;
		}

		if (players[queue] == null) {
			return;
		}

		players[queue].start();

		playerStates[queue] = 2; // PLAYING
	}

	private static synchronized void processQueue() {
		if (!soundEnabled)
			return;

		for (int queue = 0; queue < playerCount; queue++) {
			if (queueSize[queue] > 0) // has commands to process
			{
				// A player that stopped on its own is marked OPEN so a following start command can
				// run.
				if (playerStates[queue] == 2) // PLAYING
				{
					boolean playing = false;

					try {
						playing = isPlaying(queue);
					} catch (Exception e) {
					}

					if (!playing) {
						playerStates[queue] = 1; // OPEN
					}
				}
			}

			// process elements one by one
			while (queueSize[queue] > 0) {
				// A failing command is dropped; the pop below always runs so the queue cannot
				// stall on it.
				try {
					int commandType = getCommandField(queue, 0); // command

					switch (commandType) {
					case 1: // PREPARE_PLAYER
						createPlayer(queue);

						break;
					case 2: // CLOSE_PLAYER
						closePlayer(queue);

						break;
					case 3: // START_PLAYER
						startPlayer(queue);

						break;
					case 4: // STOP_PLAYER
						stopPlayer(queue);

						break;
					case 5: // PAUSE_PLAYER
						pausePlayer(queue);

						break;
					case 6: // RESUME_PLAYER
						resumePlayer(queue);

						break;
					}
				} catch (Exception e) {
				}

				popCommand(queue);
			}
		}
	}

	public void run() {
		// The loop ends once thread is set to null; it checks the queues about every 55 ms.
		thread = Thread.currentThread();
		while (thread != null) {
			processQueue();

			try {
				Thread.sleep(55);
			} catch (Exception e) {
			}
		}
	}

	protected static boolean isPlaying(int queue) throws Exception {
		if (!soundEnabled) {
			return false;
		}

		if (players[queue] == null) {
			return false;
		}

		if (players[queue].getState() != Player.STARTED) {
			return false;
		}

		return true;
	}

	private static void closePlayer(int queue) throws Exception {
		if (!soundEnabled)
			return;

		if (players[queue] != null) {
			players[queue].stop();
			players[queue].close();

			players[queue] = null;

			GameScreen.collectGarbage();
		}

		playerStates[queue] = 0; // CLOSED
	}

	static void stopAll() {
		for (int queue = 0; queue < playerCount; queue++) {
			queueStop(queue);
		}
	}
}
