import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas. Every other class reads and writes the game's state through the static
 * fields here; updateFrame runs the code of the current engine state once per frame.
 */
final class Game extends GameScreen {

	/** The engine state of the previous frame; a state's entry code runs on its first frame. */
	static int lastState = -1;

	Game(MIDlet midlet, Display display) {
		super(midlet, display);
		// MicroEmulator shows the canvas later, on its event thread. Wait for it: the loop's own
		// setCurrent would otherwise show it a second time, and the host then hides it again.
		for (int i = 0; i < 100 && display.getCurrent() != this; i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	void updateFrame() throws Exception {
		stateEntered = state != lastState;
		lastState = state;
		// A key pressed in the previous state is not read again by the new one.
		if (stateEntered) {
			clearKeys();
		}
		// Cheat codes are read every frame (behind cheatEnabled, which nothing sets).
		MenuScreen.handleKeys();
		switch (state) {
			case 0:
				if (stateEntered) {
					AnimationSequence.allocateCache(1);
					AnimationSequence.initCache(0, 100);
					MenuScreen.loadSplash();
					redraw = true;
					GameFlow.loadSaveData();
					// What the start prompt and the title show: the text, fonts 4 and 6, the
					// sprites 9, 10 and 12 that the menu unload keeps, and the title image.
					loadStringPart(bankId, 1);
					openResourceFile("/1");
					setupFont(4, 5);
					setupFont(6, 7);
					openResourceFile("/2");
					loadFrameSet(9, false);
					loadFrameSet(10, false);
					loadFrameSet(12, false);
					openResourceFile("/5");
					byte[] image = readChunk(0);
					titleImage = Image.createImage(image, 0, image.length);
					closeStream();
				}
				// falls through: a first start without a save (state 2) shows the splash too
			case 2:
				MenuScreen.tickSplash();
				break;
			case 1:
				MenuScreen.handleSelect();
				break;
			case 12:
				MenuScreen.updateTitle();
				break;
			case 5:
				// Phase 9 is the last of the menu load; the menus open after it.
				if (loadPhase <= 9) {
					loadPhase = GameFlow.runMenuPhase(loadPhase);
				} else {
					GameFlow.updateProgress();
				}
				GameFlow.paintLoading();
				break;
			case 7:
				MenuScreen.update();
				break;
			case 8:
				// Phase 18 is the end of the level load.
				if (loadPhase < 18) {
					loadPhase = GameFlow.runLoadPhase(loadPhase);
				} else {
					progress = 100;
				}
				GameFlow.paintLoading();
				GameFlow.updateProgress();
				break;
			case 17:
				// Once loaded, the stage's scene plays under the prompt until its sequences are
				// done or 5 is released; its tear-down (18) then leads back to the menus.
				if (!GameFlow.runStartupPhase()) {
					GameFlow.paintLoading();
					GameFlow.updateProgress();
					break;
				}
				cutScene.update(frameDelta);
				AnimationParser.drawFrame();
				MenuScreen.drawCenteredText(0, getString(319), 88, 195, 3);
				boolean sceneDone = true;
				for (int i = 0; i < AnimationParser.sequenceDone.length; i++) {
					sceneDone &= AnimationParser.sequenceDone[i];
				}
				if (sceneDone || isKeyReleased(5)) {
					GameFlow.exitState(18, 0);
				}
				break;
			case 6:
				GameFlow.unloadAll();
				GameRenderer.exitToMenu();
				break;
			case 9:
				// The level unload ends after its phase 5; the menus load next.
				if (stateEntered) {
					loadPhase = 0;
				}
				loadPhase = GameFlow.runUnloadPhase(loadPhase);
				if (loadPhase > 5) {
					GameFlow.enterState(5, 0);
				}
				break;
			case 18:
				GameFlow.finishLoading();
				GameFlow.enterState(5, 0);
				break;
			case 10:
				GameRenderer.update();
				break;
			case 11:
				GameFlow.handleInput();
				break;
		}
	}

	// ---- music ----
	// starts the loaded music of id's slot while the music is on; callers load it first
	static void startLoadedMusic(int channel, int id, int loops, int volume, int flags) throws Exception {
		if (musicOn) {
			MusicPlayer.startPlayback(id, loops, volume);
		}
	}

	// ---- data tables: levels, songs, screens, awards, keys ----
	static int[] levelTable = {
		0, 30000, 0, -1, 0, 3, 30000, 0, -1, 0, 6, 30000, 0, -1, 0, 9, 30000, 0, -1, 0,
		12, 30000, 1, -1, 0, 15, 30000, 1, -1, 0, 18, 30000, 1, -1, 0, 21, 30000, 1, -1, 0,
		24, 30000, 2, -1, 0, 27, 30000, 2, -1, 0, 0, 30000, 2, -1, 0, 3, 30000, 2, -1, 0,
		6, 30000, 3, -1, 0, 9, 30000, 3, -1, 0, 12, 30000, 3, -1, 0, 15, 30000, 3, -1, 0,
		19, 30000, 4, -1, 0, 22, 30000, 4, -1, 0, 25, 30000, 4, -1, 0, 28, 30000, 4, -1, 0,
		1, 30000, 5, -1, 0, 4, 30000, 5, -1, 0, 7, 30000, 5, -1, 0, 10, 30000, 5, -1, 0,
		13, 30000, 6, -1, 0, 16, 30000, 6, -1, 0, 19, 30000, 6, -1, 0, 22, 30000, 6, -1, 0,
		26, 30000, 7, -1, 0, 29, 30000, 7, -1, 0, 2, 30000, 7, -1, 0, 5, 30000, 7, -1, 0,
		8, 30000, 8, -1, 0, 11, 30000, 8, -1, 0, 14, 30000, 8, -1, 0, 17, 30000, 8, -1, 0,
		20, 30000, 9, -1, 0, 23, 30000, 9, -1, 0, 26, 30000, 9, -1, 0, 29, 30000, 9, -1, 0
	};
	static int[] songTable = {
		0, 24, 10, 0, 0, 25, 5, 0, 0, 26, 1, 0,
		1, 27, 10, 0, 1, 28, 5, 0, 1, 29, 1, 0,
		2, 30, 10, 0, 2, 31, 5, 0, 2, 32, 1, 0,
		3, 33, 10, 0, 3, 34, 5, 0, 3, 35, 1, 0,
		4, 36, 10, 0, 4, 37, 5, 0, 4, 38, 1, 0,
		5, 39, 10, 0, 5, 40, 5, 0, 5, 41, 1, 0,
		6, 42, 10, 0, 6, 43, 5, 0, 6, 44, 1, 0,
		7, 45, 10, 0, 7, 46, 5, 0, 7, 47, 1, 0,
		8, 48, 10, 0, 8, 49, 5, 0, 8, 50, 1, 0,
		9, 51, 10, 0, 9, 52, 5, 0, 9, 53, 1, 0
	};
	static int[] freeLevelTable = {
		0, 30000, 0, 1, 30000, 0, 2, 30000, 0,
		3, 30000, 0, 4, 30000, 0, 5, 30000, 0,
		6, 30000, 0, 7, 30000, 0, 8, 30000, 0,
		9, 30000, 0, 10, 30000, 0, 11, 30000, 0,
		12, 30000, 0, 13, 30000, 0, 14, 30000, 0,
		15, 30000, 0, 16, 30000, 0, 17, 30000, 0,
		18, 30000, 0, 19, 30000, 0, 20, 30000, 0,
		21, 30000, 0, 22, 30000, 0, 23, 30000, 0,
		24, 30000, 0, 25, 30000, 0, 26, 30000, 0,
		27, 30000, 0, 28, 30000, 0, 29, 30000, 0
	};
	static int[] packTable = {
		0, 3, 362, 372, 4, 7, 363, 373, 8, 11, 364, 374, 12, 15, 365, 375, 16, 19, 366, 376,
		20, 23, 367, 377, 24, 27, 368, 378, 28, 31, 369, 379, 32, 35, 370, 380, 36, 39, 371, 381
	};
	static int levelCount = 40;
	static int stageCount = 30;
	static int levelScoreOff = 56;
	static int stageFlagOff = 216;
	static int stageScoreOff = 246;
	static int bonusOff = 366;
	static int defaultImage = 0;
	static int[] paramTable = {40, 33, 27, 25};
	static int[] laneKeysA = {16, 3, 5, 4, 17};
	static int[] laneKeysB = {0, 7, 1, 9, 0};
	static int[] laneKeysC = {0, 13, 2, 15, 0};
	static int[][] screenTable = {
		{-1, -1, 0, 0, 6, 1, 8, 8, 10, 5, 11, 10, 12, 12, 13, 11, 14, 0}, // 0 main menu
		{0, 15, 1, 0, 20, 2, 21, 2, 22, 2},                                 // 1 DJ select (one item per slideIds entry)
		{1, -1, 2, 0},                                                      // 2 career level menu
		{-1, 248, 3, 0},                                                    // 3 results
		{0, -1, 4, 0, 389, 0},                                              // 4 unused portrait screen
		{0, 249, 5, 0},                                                     // 5 award grid
		{-1, 250, 6, 0},                                                    // 6 awards earned
		{1, 16, 7, 0},                                                      // 7 song list
		{0, 18, 0, 0, 294, 1, 295, 1, 296, 1},                              // 8 difficulty select
		{7, 17, 9, 0, 389, 0, 390, 0},                                      // 9 play mode (one item per previewIds entry)
		{0, 251, 10, 0},                                                    // 10 options
		{0, 252, 11, 0},                                                    // 11 credits
		{0, 253, 12, 0},                                                    // 12 help
		{-1, 254, 13, 0},                                                   // 13 career completed
		{0, -1, 8, 0}                                                       // 14 unused
	};
	static int[] awardTable = {
		0, 0, 0, 341, 341, 0, 0, 0, 1, 342, 342, 1, 0, 0, 2, 343, 343, 2, 0, 0, 3, 344, 344, 3,
		0, 0, 4, 345, 345, 4, 0, 0, 5, 346, 346, 5, 0, 0, 6, 347, 347, 6, 0, 0, 7, 348, 348, 7,
		0, 0, 8, 349, 349, 8, 0, 0, 9, 350, 350, 9, 0, 0, 10, 351, 351, 10, 0, 0, 11, 352, 352, 11,
		0, 0, 12, 353, 353, 12, 0, 0, 13, 354, 354, 13, 0, 0, 14, 355, 355, 14, 0, 0, 15, 356, 356, 15,
		0, 0, 16, 357, 357, 16, 0, 0, 17, 358, 358, 17, 0, 0, 18, 359, 359, 18, 0, 0, 19, 360, 360, 19
	};
	static int[] creditRanges = {204, 207, 210, 213, 216, 219, 222, 225, 228, 231, 234};
	static int[][] dancerPositions = {{40, 200, 0}, {88, 200, 1}, {136, 200, 2}};
	static int[] slideIds = {24, 25, 26};
	static int[] previewIds = {28, 29};
	static int[] effectDelays = {200, 100};
	static int[] menuSprites = {1, 9, 10, 12, 13, 23};
	static int[] stageSprites = {0, 2, 3, 4, 5, 6, 7, 8, 11, 27};
	static int[] extraFrameIds = {};
	static int[] imageList = {15, 15, 15, 15, 15, 15, 15, 15, 15, 15};
	static int[] stageList = {25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 27};
	static int[] cutSceneChunks = {26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 28};
	static int[][][] pulseData = {
		{{20, 40, 0}, {156, 40, 1}, {20, 120, 0}, {156, 120, 1}},
		{{30, 50, 0}, {146, 50, 1}, {30, 110, 0}, {146, 110, 1}},
		{{40, 60, 0}, {136, 60, 1}, {40, 100, 0}, {136, 100, 1}}
	};

	// ---- sprites, fonts, scene objects and cut-scenes ----
	static TileLayer[] frameSets = new TileLayer[43];
	static TileLayer[] fonts = new TileLayer[10];

	static TileLayer createTileLayer(int key) {
		TileLayer layer = new TileLayer();
		layer.loadFont(readChunk(key), 0);
		// TileLayers keep their images in ring cache slot 0, which stores into images[palette]
		layer.images = new Image[layer.paletteCount][layer.frameCount];
		return layer;
	}

	static void loadFrameSet(int key, boolean prepare) {
		frameSets[key] = createTileLayer(key);
		for (int p = 0; prepare && p < frameSets[key].paletteCount; p++) {
			frameSets[key].prepareImages(p, 0, -1, -1);
		}
	}

	static void setupFont(int font, int bucketIndex) {
		fonts[font] = createTileLayer(font);
		fonts[font].setGlyphBuckets((short[]) readObjectAt(bucketIndex));
	}

	static SceneObject[] objects = new SceneObject[64];
	static int entityCount;
	static int markerX;
	static boolean sequenceRequested;

	static void adjustBrightness(int[] argb, int alphaShift, int brightness) {
		for (int i = 0; i < argb.length; i++) {
			int c = argb[i];
			argb[i] = c >>> alphaShift << alphaShift
					| ((c >> 16 & 255) * brightness >> 8) << 16
					| ((c >> 8 & 255) * brightness >> 8) << 8
					| (c & 255) * brightness >> 8;
		}
	}

	// how far the song has played, 0..100: the dancers liven up as it goes on
	static int songProgress() {
		if (state != 10 || elapsed <= 0) {
			return 0;
		}
		return (int) (elapsed * 100 / songLength());
	}

	static Image backgroundImage;
	static AnimationSequence[] overlays;
	static int overlayIndex;
	static int[] targets = new int[128];

	// called by AnimationParser: nothing in the code shows what it should do
	static void linkTarget(int srcNode, int target, int dstNode, int duration, int flags) {
	}

	// ---- playing a level ----
	static final int maxMeter = FIXED_ONE;
	static final int smoothing = FIXED_HALF;
	static boolean stateEntered;
	static int mode;
	static int levelPhase;
	static int stageTimer;
	static int subState;
	static int exitFlag;
	static int debugFps;
	static boolean failed;
	static long failPosition = -1;
	static long elapsed;
	static long startTime;
	static boolean startedFlag;
	static boolean introPending;
	static int startDelay;
	static int speedLevel;
	static boolean autoMode;
	static boolean autoTapPending;
	static int lastLane;
	static boolean helpVisible;
	static boolean fading;
	static MusicPlayer fadeLeft;
	static MusicPlayer fadeRight;
	static boolean careerMode;
	static int currentLevel;
	static int[] levelParams;
	static int[] notes;
	static int[] beats;
	static boolean[] notePressed;
	static int difficulty;
	static int freeDifficulty;
	static int songIndex;
	static int stepSize;
	static int totalNotes;
	static int hasChains;
	static byte careerStage;
	static int[] levelPercent = new int[40];
	static int[] levelScore = new int[40];
	static int[] songStats = new int[30];
	static int[] stageScore = new int[30];
	static boolean allCleared;
	static boolean allUnlocked;
	static boolean highScoreFlag;
	static int maxLevel;
	static int stage;
	static short[] laneBits;
	static boolean[] rowHit;
	static int[] pairBuf;
	static byte[] laneState;
	static byte[] laneSnap;
	static byte[] laneAction;
	static byte[] laneType;
	static byte[] laneFlagA;
	static byte[] laneFlagB;
	static int[] laneTime;
	static boolean[] laneDone;
	static int[] laneRow;
	static int noteIndex;
	static int noteCursor;
	static int beatCursor;
	static int rowIndex;
	static int laneIndex;
	static long windowStart;
	static long windowEnd;
	static int tickPhase;
	static int cellValue;
	static int pairIndex;
	static int drawLane;
	static int meterChange;
	static boolean needsRefresh;
	static boolean chainActive;
	static int[][] rowBounds;
	static int[] rowYs;
	static int rowCount;
	static MusicPlayer[] rows;
	static int barSpan;
	static int[] barSteps;
	static int[] laneX;
	static int[] laneYs;
	static int score;
	static int scoreBonus;
	static int correctHits;
	static int longHits;
	static int chainHits;
	static int shortHits;
	static int missCount;
	static int extraHits;
	static int combo;
	static int comboLevel;
	static boolean comboBumped;
	static boolean comboLocked;
	static boolean forceComboUpdate;
	static int multiplier;
	static int pointsLong;
	static int pointsChain;
	static int pointsShort;
	static int missStreak;
	static int lastHand;
	static int meter;
	static int gainFactor;
	static int drainFactor;
	static int missFactor;
	// auto play fills the meter as play does
	static int autoGain = FIXED_ONE;
	static int meterDisplay;
	static int meterFrame;
	static int dangerBlink;
	static int powerMeter;
	static int powerGain;
	static int powerCount;
	static int powerDisplay;
	static int powerReadyTimer;
	static int powerAnimState;
	static long cooldownUntil;
	static int recoil;
	static int bonusCount;
	static int bonusIndex;
	static int[] bonusTable;
	static int bonusState;
	static int bonusTimer;
	static int bonusHits;
	static long bonusEnd;
	static int pendingEvent;
	static int flashTimer;
	static int eventFrame;
	static int eventTimer;
	static int hitFlashTimer;
	static boolean flashPending;
	static boolean flashDone;
	static boolean screenShake;
	static int shakeOffset;
	static boolean introReady;
	static int introCount;
	static int introStep;
	static MusicPlayer[] pulseTrail = new MusicPlayer[4];
	static int blinkTimer;
	static int blinkPhase;
	static int frameCounter;
	static Image splashImage;
	static Image loadImage;
	static Graphics bufferA;
	static Graphics bufferB;
	static boolean layersFreed;
	static MusicPlayer leftLayer;
	static MusicPlayer rightLayer;
	static MusicPlayer topLayer;
	static MusicPlayer bottomLayer;
	static MusicPlayer statusPanel;
	static MusicPlayer timerBar;
	static MusicPlayer timerFill;
	static MusicPlayer progressBar;
	static MusicPlayer hitFlash;
	static MusicPlayer drumFlame;
	static MusicPlayer bassFlame;
	static MusicPlayer tambFlame;
	static MusicPlayer[] laneSprites;
	static MusicPlayer[] rightBars;
	static boolean drawEntities = true;
	static int iconX;
	static int iconY;
	static int iconDrawX;
	static int spotX;
	static int spotY;
	static int endY;
	static int animFrame;
	static int flameAnim;
	static int palette;
	static int paletteIndex;
	static int laneSlot;
	static int arrowAnim;
	static int hudState;
	static int savedPanelMode;
	static boolean hideHud;
	static int shownMultiplier;
	static int shownBubbles;
	static int cursor;
	static int pauseCursor;
	static int countdown;
	static int dialogState;
	static int dialogChoice;
	static int screen;
	static int nextState;
	static int selectState;
	static boolean musicOn = true;
	static int musicPos;
	static boolean confirmPending;
	static int textOffset;
	static int helpPage;
	static int pageCursor;
	static int startLevelOffset;
	static int infoTimer;
	static int focusIndex;
	static int savedVolume;
	static int pendingCount;
	static int transitionStep;
	static int transitionTarget;
	static int textScrollX;
	static int scrollLimit;
	static boolean scrollRight;
	static MusicPlayer leftArrow;
	static MusicPlayer rightArrow;
	static MusicPlayer starIcon;
	static MusicPlayer selectedStarIcon;
	static int readPos;

	// called by GameRenderer: nothing in the code shows what it should do
	static void flush() {
	}

	static void initLevel() {
		readPos = 0;
		entityCount = 0;
	}

	// the game is hidden (hideNotify, pauseApp)
	static boolean isInterrupted() {
		return paused;
	}

	static void setPanelMode(int panelMode) {
		hudState = panelMode;
	}

	static void openDialog(int id) {
		dialogState = id;
		savedPanelMode = hudState;
		dialogChoice = 0;
	}

	// A list's cursor was moved, or the list opened (0): the chosen song's preview starts once
	// musicDelay has run out. -1, a screen without previews, drops a waiting one.
	static void schedulePreview(int id) {
		musicDelay = id == -1 ? 0 : 1000;
	}

	static int textWidth(String text, AnimationSequence font) {
		font.measureText(text);
		return AnimationSequence.getMaxLineWidth();
	}

	static int starCount(int percent) {
		if (percent <= 0) return 0;
		if (percent < 30) return 1;
		if (percent < 50) return 2;
		if (percent < 80) return 3;
		if (percent < 90) return 4;
		return 5;
	}

	// called by GameRenderer: nothing in the code shows what it should do
	static void paintHelp() {
	}

	static void beginStartup() throws Exception {
		// the play mode chosen before a quick-play song: 1 lets the song play itself
		autoMode = !careerMode && playMode == 1;
		GameRenderer.paintGame();
		if (++startDelay >= 0) {
			GameRenderer.updateTick();
		}
	}

	static void tickClock() {
		if (!startedFlag) {
			elapsed += frameDelta;
		}
	}

	static void advanceClock() {
		if (startedFlag) {
			elapsed = frameStartTime - startTime;
		}
	}

	static void resetTimers() {
		stageTimer = 0;
		eventTimer = 0;
		hitFlashTimer = 0;
	}

	static int songLength() {
		if (careerMode) {
			return levelTable[(currentLevel << 2) + currentLevel + 1];
		}
		return freeLevelTable[(currentLevel << 1) + currentLevel + 1];
	}

	// play ends with the song, or once the failure's text has been shown
	static void updateTimers() {
		if (failed && flashTimer == 0 || elapsed >= songLength()) {
			mode = 4;
			levelPhase = 1;
			stageTimer = 0;
		}
	}

	static void resetHud() {
		failed = false;
		failPosition = -1;
		perfectCount = 0;
		passedNote = 0;
		meter = maxMeter >> 1;
		dangerBlink = 0;
		powerReadyTimer = -1;
	}

	static void resetCombo() {
		combo = 0;
		comboLocked = false;
		comboBumped = false;
	}

	// a restart ends as a load does after its reset (setupLevel): the meter's first step up
	static void reloadLevel() {
		onHit(true);
	}

	// called by GameRenderer: nothing in the code shows what it should do
	static void reloadHud() {
	}

	// called by GameRenderer: nothing in the code shows what it should do
	static void layoutMenu() {
	}

	static void computeSpot(int lane, int row) {
		iconY = 150 + ((row - 30) << 2);
		iconX = 88 + (lane - 2) * (10 + (iconY >> 2));
	}

	static void computeLaneOffset(int row) {
		computeSpot(0, row);
	}

	static void computeRowSpot(int lane, int row) {
		computeSpot(lane, row);
	}

	static void computeLevelGeometry() {
		rowYs = new int[50];
		for (int row = 0; row < 50; row++) {
			computeSpot(2, row);
			rowYs[row] = iconY;
		}
	}

	static int laneOf(int note) {
		int type = notes[(note << 1) + note + 1];
		if (type <= 2) return type + 1;
		if (type == 3) return 0;
		if (type == 4) return 4;
		return -1;
	}

	static void setLaneFlag(int note, int value, byte[] flags) {
		int lane = laneOf(note);
		if (lane >= 0) {
			flags[lane] = (byte) value;
		}
	}

	static void markRow(int note, int row, int kind) {
		int lane = laneOf(note);
		if (lane >= 0) {
			laneBits[row] |= (short) (kind << (12 - (lane << 1)));
		} else if (notes[(note << 1) + note + 1] == 6) {
			laneBits[row] |= (short) kind;
		}
	}

	static void prepareNotes() {
		for (int i = 0; i < 5; i++) {
			if (laneType[i] == 0) {
				laneDone[i] = false;
				// a struck or let-go lane rests once its note has left the line: a key held on
				// does not take the lane's next note
				if (laneState[i] > 0 && (laneBits[30] >> 12 - (i << 1) & 3) == 0) {
					laneState[i] = 0;
				}
			}
			laneType[i] = 0;
			laneFlagA[i] = 0;
			laneFlagB[i] = 0;
			laneAction[i] = 0;
		}
	}

	static void updateLane(int lane) throws Exception {
		GameRenderer.handleKeyPress(lane);
		GameRenderer.handleKeyRelease(lane);
	}

	static void scoreLane(int lane) throws Exception {
		if (lane >= 1 && lane <= 3) {
			GameRenderer.missLane(lane);
		}
	}

	static void resetLane(int lane) {
		laneState[lane] = 0;
	}

	static void awardLane(int lane) {
		laneDone[lane] = true;
		correctHits++;
		// struck in the middle half of the window: perfect
		if (Math.abs(elapsed - laneTime[lane]) < (autoMode ? levelParams[1] : levelParams[0]) >> 2) {
			perfectCount++;
		}
		GameRenderer.registerCombo(true, lane);
	}

	static void onHit(boolean hit) {
		if (hit) {
			GameRenderer.updateMeter(true);
		} else {
			// a miss breaks the combo, the bonus section and the power's double points
			GameRenderer.registerCombo(false, -1);
			GameRenderer.handleBonus(false);
			multiplier = 1;
		}
	}

	// called by GameRenderer: nothing in the code shows what it should do
	static void onFail() {
	}

	static void applyPenalty() {
		needsRefresh = false;
	}

	// called by GameRenderer: nothing in the code shows what it should do
	static void resetCooldown() {
	}

	static void rewardHit() {
		powerMeter += powerGain;
		if (powerMeter > maxMeter) {
			powerMeter = maxMeter;
		}
	}

	static void useBonus() {
		powerMeter = 0;
		multiplier = 2;
	}

	static int dangerLevel() {
		return meter * 10 / maxMeter;
	}

	static void drawNote(int pal, int x, int y) {
		frameSets[0].setPalette(pal);
		frameSets[0].paintFrame(graphics, 0, x, y, 0);
	}

	static void drawNoteGlow(int pal, int x, int y) {
		frameSets[0].setPalette(pal);
		frameSets[0].paintFrame(graphics, 1, x, y, 0);
	}

	// auto play strikes the lanes whose note is in the window and holds the long notes
	static void runAutoPlay() {
		MenuScreen.updateEffects();
		autoTapPending = laneState[1] == 1 || laneState[2] == 1 || laneState[3] == 1;
	}

	// the notes auto play struck are taken, as by a key press
	static void autoTap() {
		for (int i = 1; i < 4; i++) {
			if (laneState[i] == 1) {
				notePressed[laneRow[i]] = true;
				laneAction[i] = 5;
			}
		}
		autoTapPending = false;
	}

	// auto play spends a full power meter at once
	static void autoFire() {
		if (powerMeter == maxMeter) {
			useBonus();
		}
	}

	// called by GameRenderer: nothing in the code shows what it should do
	static void updateSpawn() {
	}

	// called by GameRenderer: nothing in the code shows what it should do
	static void updateCombo() {
	}
	// the next note to pass the line; one whose window has gone by untaken is a miss
	static int passedNote;

	static void updateCursor() throws Exception {
		int window = autoMode ? levelParams[1] : levelParams[0];
		while (passedNote < notes.length / 3
				&& notes[(passedNote << 1) + passedNote] <= elapsed - (window >> 1)) {
			int lane = laneOf(passedNote);
			// a note struck together with the note before it shares that note's row and judging
			boolean chord = passedNote > 0 && laneOf(passedNote - 1) >= 0
					&& notes[3 * passedNote] == notes[3 * passedNote - 3];
			if (lane >= 1 && lane <= 3 && !notePressed[passedNote] && !chord) {
				GameRenderer.missLane(lane);
			}
			passedNote++;
		}
	}

	// called by GameRenderer: nothing in the code shows what it should do
	static void updateLevelMeta() {
	}

	// called by GameRenderer: nothing in the code shows what it should do
	static void updateFailure() {
	}

	// called by GameRenderer: nothing in the code shows what it should do
	static void clearRows() {
	}

	static void updateLaneTargets() throws Exception {
		updateHud();
	}

	static void updateHud() throws Exception {
		GameRenderer.drawMeter();
		GameRenderer.drawProgress();
		GameRenderer.drawPowerBar();
		GameRenderer.drawCombo();
		GameRenderer.drawEvents();
	}

	static void updateSprites() {
		GameRenderer.paintEntities();
	}

	static void commitFrame() {
		GameRenderer.drawHudFrame();
	}

	// the pause menu (mode 3), opened from play by the left soft key or a return from hideNotify;
	// the song and the clock stop where they are
	static void openPauseMenu() {
		if (mode == 2) {
			MusicPlayer.stopIfPlaying(0);
			mode = 3;
			subState = 0;
			pauseCursor = 0;
		}
	}

	// pause item 0: play goes on; the clock skips the pause, the song goes on from the clock
	static void resumePlay() {
		mode = 2;
		subState = 0;
		startTime = frameStartTime - elapsed;
		if (musicOn) {
			MusicPlayer.setPlaybackTime(0, elapsed * 1000L);
			MusicPlayer.startPlayback(MusicPlayer.loadedId, 1, MusicPlayer.volume);
		}
	}

	// pause item 6: back to the level menu (career) or the song list
	static void returnToLevelSelect() {
		GameFlow.exitState(9, 0);
		if (careerMode) {
			nextState = 2;
			selectState = 1;
		} else {
			nextState = 7;
		}
	}

	// called by GameRenderer: nothing in the code shows what it should do
	static void clearMenu() {
	}

	// ---- loading, saving and the loading screen ----
	static int step;
	static int loadIdx;
	static int loadPhase;
	static int phaseWeight;
	static int progress;
	static int loadTicks;
	static int loadMode;
	static int unloadArg;
	static boolean busy;
	static boolean skipBar;
	static boolean showTitle;
	static boolean pauseFlag;
	static String titleText;
	static String titleSub;
	static String detailText;
	static String loadingText;
	static int bgIndex;
	static int imageIndex;
	static int bankId;
	static byte[] loadBuffer;
	static byte[] cutSceneData;
	static boolean keepFrames;
	static AnimationParser cutScene;

	static void advance() {
		if (state == 5) {
			state = 7;
		} else if (state == 8 || state == 17) {
			loadMode = 18;
		}
	}

	static void initGame() throws Exception {
		showTitle = true;
		loadingText = getString(4);
	}

	static void loadStringPart(int bank, int part) {
		loadStrings("/7", part);
	}

	// the music of entry id of another pack (the loading music of "/9"), while the music is on
	static void playMusic(String pack, int id, int loops) throws Exception {
		if (musicOn) {
			MusicPlayer.prepareSound(pack, id);
			startLoadedMusic(0, id, loops, 100, 0);
		}
	}

	static void disposeFrame(int id) {
		if (frameSets[id] != null) {
			frameSets[id].releasePixelData();
			frameSets[id] = null;
		}
	}

	// the stage's cut-scene, drawn over the title picture with frame 0 of the sprite that its
	// scene objects load into frameSets[22] (finishLoading drops it)
	static void loadCutScene(byte[] data) {
		cutScene = new AnimationParser(data);
		backgroundImage = titleImage;
		overlays = frameSets;
		overlayIndex = 22;
	}

	// called by GameFlow and MenuScreen: nothing in the code shows what it should do
	static void runScript(int n) throws Exception {
	}

	// called by GameFlow: nothing in the code shows what it should do
	static void resetAll() {
	}

	// called by GameFlow: nothing in the code shows what it should do
	static void clearPending(int id) {
	}

	// a new level paints its side layers and HUD into the buffers afresh
	static void prepareLayout() {
		layersFreed = false;
		// the music's volume, which the end of the level fades out and then gives back
		savedVolume = MusicPlayer.volume;
		laneDisabled = new byte[5];
	}

	// play shows its own soft keys
	static void finishLayout() {
		setPanelMode(-1);
	}

	// called by GameFlow: nothing in the code shows what it should do
	static void rebuildIcons() {
	}

	static void clearFrameSets() {
		collectGarbage();
	}

	// the floor rows and the level's scene go with the level
	static void clearSprites() {
		rows = null;
		for (int i = 0; i < entityCount; i++) {
			objects[i] = null;
		}
		entityCount = 0;
	}

	// the unload's last step: what it dropped is collected before the next load
	static void clearCaches() {
		collectGarbage();
	}

	// the cut-scene's tear-down drops its parser, pictures and scene objects
	static void freeResources() {
		cutScene = null;
		backgroundImage = null;
		overlays = null;
		for (int i = 0; i < entityCount; i++) {
			objects[i] = null;
		}
		entityCount = 0;
	}

	// the level unload frees the music over three phases: the players of slots 0 and 2, then
	// every player, then what was loaded
	static void releaseSound(int slot) {
		MusicPlayer.releasePlayer(slot);
	}

	static void releaseAllSounds() {
		for (int i = 0; i < MusicPlayer.mediaPlayers.length; i++) {
			MusicPlayer.releasePlayer(i);
		}
	}

	static void unloadSounds() {
		MusicPlayer.loadedId = -1;
		MusicPlayer.volumeControl = null;
	}

	static AnimationSequence[] slideSprites;
	static int character;
	static SceneObject[][] entityGrid;
	static int gridIndex;
	static MusicPlayer barPanel;
	static MusicPlayer iconPanel;
	static MusicPlayer upArrow;
	static MusicPlayer downArrow;
	static boolean backBufferReady;
	static int songPage;
	static int cursorX;
	static int menuIndex;
	static int menuChoice;
	static int lastChoice;
	static int menuScroll;
	static int menuOffset;
	static boolean optionsOn;
	static boolean introDone;
	static boolean firstTime = true;

	// called by GameFlow: nothing in the code shows what it should do
	static void playClick() {
	}

	// select on the level list page: back to the menus it lies over
	static void leaveScreen() {
		state = 7;
	}

	// the progress that follows from the saved results: the highest open level and its stage
	static void resetProgress() {
		GameRenderer.computeMaxLevel();
		stage = maxLevel >> 2;
	}

	// the level menu opens again at the newest open level (setScreen reads -1 so)
	static void resetSelection() {
		savedCursor[2] = -1;
	}

	// the first menu frame picks the soft keys of its screen
	static void setupMenu() {
		setPanelMode(-1);
	}

	// the award screens draw their icons from sprite 13; the menus' text is loaded, so dialogs
	// show theirs (textState 42)
	static void prepareMenu() {
		awardSprites = new AnimationSequence[] {frameSets[13]};
		textState = 42;
	}

	// the title music, looped, while the intro is not done
	static void startMusic() throws Exception {
		MusicPlayer.prepareSound("/6", 0);
		startLoadedMusic(0, 0, 999, 100, 0);
	}

	static int careerBonusCount;
	static int totalScore;
	static int awardsUnlocked;
	static int gems;
	static int saveSlot;
	static int packSel;
	static int maxImageIndex;
	static int lastPlayed;
	static int stageOffset;
	static boolean dirty;
	static AnimationSequence[] unlockTracks;

	// after the progress is read or saved: the share of career levels passed, shown beside the career item
	static void updateCareerPercent() {
		int passed = 0;
		for (int i = 0; i < levelCount; i++) {
			if (levelPercent[i] > 0) {
				passed++;
			}
		}
		careerPercent = passed * 100 / levelCount;
	}

	// ---- menus ----
	static boolean stateChanged;
	static int[] savedCursor = new int[15];
	static int scrollTop;
	static boolean redraw;
	static Graphics savedGraphics;
	static int hintId = -1;
	static int hintLines;
	static int hintTimer;
	static int textState;
	static int musicDelay;
	static int fadeT;
	static int fadeLevel;
	static int slideX;
	static int slideY;
	static int slideZ;
	static int itemOffsetY;
	static int highlightRow;
	static boolean loading;
	static boolean loadingShown;
	static int loadedSlide;
	static int slideTimer;
	static int savedColor;
	static boolean animating;
	static int transitionState;
	static int loadStep;
	static int loadSubStep;
	static int playMode;
	static Image logoImage;
	static int splashTimer;
	static int splashFrame;
	static Image titleImage;
	static boolean showDebug;
	static StringBuffer debugText = new StringBuffer();
	static AnimationSequence[] awardSprites;
	static int dancerFrame;
	static int dancerDelay;
	static int dancerPause;
	static int winFrames;
	static int careerPercent;
	static int unlockedSongs;
	static int perfectCount;
	static int pendingBonus;
	static int rating;
	static int resultPhase;
	static int resultTimer;
	static int awardsEarned;
	static int newAwards;
	static int awardCursor;
	static int awardShake;
	static int awardBlink;
	static int[] earnedList = new int[20];
	static int creditEntry;
	static int cheatCode;
	static boolean cheatEnabled;
	static boolean cheatToggle;
	static byte[] laneDisabled;
	static int[] laneFlash = new int[5];
	static long effectTimer;
	static boolean fastMode;

	static void unlockAward(int award) {
		awardsUnlocked |= 1 << award;
		awardsEarned |= 1 << award;
		newAwards |= 1 << award;
	}

	static void enterCheatDigit(int digit) {
		cheatCode = (cheatCode * 10 + digit) % 100000;
	}

	static void prepareHelp() {
		helpPage = 0;
	}

	// up and down move the options' cursor between its two items, as on the start prompt
	static void updateOptions() {
		refreshPanels();
	}

	static void updateAwards() {
		if (awardShake > 0) {
			awardShake--;
		}
	}

	static void clearBuffer() {
		GameScreen.setColor(0x00000000);
		GameScreen.fillRect(0, 0, 176, 220);
	}

	// A career stage opens with its cut-scene: the menus are left (6), GameRenderer.exitToMenu
	// loads the scene (17), and the career level menu follows it.
	static void startStage() throws Exception {
		nextState = 2;
		GameFlow.exitState(6, 0);
	}

	// up and down move the start prompt's cursor between its two choices
	static void refreshPanels() {
		if (isKeyPressed(1) || isKeyPressed(2)) {
			cursor ^= 1;
		}
	}

	// the player of slot id, freed before the menu music is loaded again
	static void releaseResources(int id) {
		releaseSound(id);
	}

	// back from a list to the DJ select: the menus get back the award icons its exit freed
	static void resume() {
		if (frameSets[13] == null) {
			openResourceFile("/2");
			loadFrameSet(13, false);
			closeStream();
		}
		prepareMenu();
	}

	// After a list's keys: a cursor that just moved (infoTimer 0) scrolls a long name from the
	// left again; infoTimer then counts how long the cursor rests.
	static void updateScroll() {
		if (infoTimer == 0) {
			textScrollX = 4;
		}
		if (infoTimer >= 0) {
			infoTimer += frameDelta;
		}
	}

	// the lists draw their highlight bar in palette 0; a dialog leaves it on palette 1
	static void updateHighlight() {
		frameSets[10].setPalette(0);
	}

	// new awards show 4 frames and hide 4
	static void updateAwardBlink() {
		awardBlink = frameCount >> 2 & 1;
	}

	// called by MenuScreen: nothing in the code shows what it should do
	static void updateDancers() {
	}

	// DJ select: slideTimer counts how long the slide has stood; after a second the DJ's text
	// comes up under it (infoTimer -1)
	static void updateSlides() {
		slideTimer += frameDelta;
		if (slideTimer >= 1000) {
			infoTimer = -1;
		}
	}

	// fadeT runs from 50, set on every screen change, by 25 a frame: the new screen comes up
	// from black, fadeLevel percent dark, until it passes 250
	static void updateFade() {
		if (fadeT > 250) {
			fadeT = 0;
		}
		fadeLevel = fadeT == 0 ? 0 : (250 - fadeT) / 2;
	}

	// over the finished frame: the lists' status bar, then the fade
	static void drawOverlayFx() throws Exception {
		if (screenTable[screen][2] == 2 || screenTable[screen][2] == 7) {
			MenuScreen.drawStatusBar();
		}
		// the fade blacks out up to 4 of every 4 lines, as many as fadeLevel asks
		setColor(0);
		for (int y = 0; y < 220; y++) {
			if ((y & 3) < fadeLevel * 4 / 100) {
				fillRect(0, y, 176, 1);
			}
		}
	}

	// the menu frame's edge, in the colour of the dialog boxes
	static void drawBorder() {
		setColor(0x009D3ABD);
		drawRect(0, 0, 175, 219);
	}

	// the bar behind the chosen song; rows are 26 apart from y 40
	static void drawSongInfo() {
		frameSets[10].paintFrame(graphics, 5, 0, 40 + 26 * cursor, 0);
	}

	// a box around the chosen award of the 5 by 4 grid, and the soft key
	static void drawAwardInfo() {
		setColor(0x009D3ABD);
		drawRect(15 + cursor % 5 * 30 - 3, 40 + cursor / 5 * 25 - 3, 26, 26);
		GameRenderer.drawHudFrame();
	}

	// the bar behind the chosen option; the lines are 16 apart from y 101
	static void drawOptionsInfo() {
		frameSets[10].paintFrame(graphics, 5, 0, 98 + 16 * cursor, 0);
	}

	// The game-completed screen asks for 5; its select is read once this has been drawn.
	static void drawTransition() throws Exception {
		MenuScreen.drawCenteredText(0, getString(319), 88, 110, 3);
		transitionState = 1;
	}

	// a new screen shows "Loading" before it reads its slide or preview, and nothing shakes yet
	static void resetLayout() {
		loadingShown = false;
		slideTimer = 0;
		awardShake = 0;
	}

	// the song list holds every song: the last one the list may reach
	static void prepareSongMenu() {
		unlockedSongs = songStats.length / 3 - 1;
	}

	// called by MenuScreen: nothing in the code shows what it should do
	static void prepareTitle() {
	}

	// the title is left for the menus, which load first
	static void enterMenu() {
		GameFlow.enterState(5, 0);
	}

	// leaving the DJ select for the lists: the award icons are needed only on the main menu's screens
	static void unloadMenu() {
		disposeFrame(13);
		awardSprites = null;
	}

	// a new career visit opens the level menu at the newest open level
	static void startCareer() {
		resetSelection();
	}

	// the game-completed screen was confirmed: a later pass leads to the level menu again
	static void completeCareer() {
		allCleared = false;
	}

	// called by MenuScreen: nothing in the code shows what it should do
	static void cheat77997() {
	}

	// called by MenuScreen: nothing in the code shows what it should do
	static void cheat13131() {
	}

	// called by MenuScreen: nothing in the code shows what it should do
	static void cheat31313() {
	}

	// called by MenuScreen: nothing in the code shows what it should do
	static void cheat19191() {
	}

	// called by MenuScreen: nothing in the code shows what it should do
	static void cheat99779() {
	}
}
