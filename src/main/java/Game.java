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
		// Cheat codes are read every frame.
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
					// sprites 9, 10 and 12 that every unload keeps, and the title image.
					setBank(bankId, 1);
					openResourceFile("/1");
					setupStage(4, 5);
					setupStage(6, 7);
					openResourceFile("/2");
					loadFrameSet(9, false);
					loadFrameSet(10, false);
					loadFrameSet(12, false);
					openResourceFile("/5");
					byte[] image = readChunk(0);
					blinkText = Image.createImage(image, 0, image.length);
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
				MenuScreen.drawSplash2();
				break;
			case 5:
				loadPhase = GameFlow.runMenuPhase(loadPhase);
				GameFlow.paintLoading();
				GameFlow.updateProgress();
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
				GameFlow.runStartupPhase();
				GameFlow.paintLoading();
				GameFlow.updateProgress();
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

	// ---- from Lead ----
	static void startFade(int channel, int id, int loops, int volume, int flags) throws Exception {
		if (musicOn) {
			MusicPlayer.playSound("/6", id);
			MusicPlayer.startPlayback(id, loops, volume);
		}
	}

	// ---- from Tables ----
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
	static int[] imageIds = {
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
	static int[] levelBitsB = {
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
	static int[] bonusOffsets = {26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 28};
	static int[][][] pulseData = {
		{{20, 40, 0}, {156, 40, 1}, {20, 120, 0}, {156, 120, 1}},
		{{30, 50, 0}, {146, 50, 1}, {30, 110, 0}, {146, 110, 1}},
		{{40, 60, 0}, {136, 60, 1}, {40, 100, 0}, {136, 100, 1}}
	};

	// ---- from Engine ----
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
	static void setupStage(int spr, int map) {
		fonts[spr] = createTileLayer(spr);
		fonts[spr].setKerningPairs((short[]) readObjectAt(map));
	}
	static SceneObject[] objects = new SceneObject[64];
	static int entityCount;
	static int stateIndex;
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
	static int getCurrentTime() {
		return 0;
	}
	static Image backgroundImage;
	static AnimationSequence[] overlays;
	static int overlayIndex;
	static int[] targets = new int[128];
	static void linkTarget(int srcNode, int target, int dstNode, int duration, int flags) {
	}

	// ---- from GameRenderer ----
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
	static boolean[] rowActive;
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
	static int goodHitsA;
	static int goodHitsB;
	static int goodHitsC;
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
	static int autoGain;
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
	static MusicPlayer[] pulseTrail;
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
	static MusicPlayer hitSpark;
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
	static boolean optionEnabled;
	static boolean confirmPending;
	static int textOffset;
	static int helpPage;
	static int pageCursor;
	static int startLevelOffset;
	static int infoTimer;
	static int focusIndex;
	static int focusRow;
	static int pendingCount;
	static int transitionStep;
	static int transitionTarget;
	static int textScrollX;
	static int scrollLimit;
	static boolean scrollRight;
	static MusicPlayer leftArrow;
	static MusicPlayer rightArrow;
	static MusicPlayer scrollLine;
	static MusicPlayer textNormal;
	static MusicPlayer textSelected;
	static int readPos;
	static void flush() {
	}
	static void initLevel() {
		readPos = 0;
		entityCount = 0;
	}
	static boolean isInterrupted() {
		return paused;
	}
	static void setPanelMode(int panelMode) {
		hudState = panelMode;
	}
	static void openMenu(int id) {
		dialogState = id;
		savedPanelMode = hudState;
		dialogChoice = 0;
	}
	static void setPointer(int id) {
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
	static void paintHelp() {
	}
	static void beginStartup() throws Exception {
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
	static void updateTimers() {
		int songLength;
		if (careerMode) {
			songLength = levelTable[(currentLevel << 2) + currentLevel + 1];
		} else {
			songLength = levelBitsB[(currentLevel << 1) + currentLevel + 1];
		}
		if (failed || elapsed >= songLength) {
			mode = 4;
			levelPhase = 1;
			stageTimer = 0;
		}
	}
	static void resetHud() {
		failed = false;
		failPosition = -1;
		meter = maxMeter >> 1;
		dangerBlink = 0;
		powerReadyTimer = -1;
	}
	static void resetCombo() {
		combo = 0;
		comboLocked = false;
		comboBumped = false;
	}
	static void reloadLevel() {
	}
	static void reloadHud() {
	}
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
		GameRenderer.registerCombo(true, lane);
	}
	static void onHit(boolean hit) {
		if (hit) {
			GameRenderer.updateMeter(true);
		} else {
			GameRenderer.registerCombo(false, -1);
		}
	}
	static void onFail() {
	}
	static void applyPenalty() {
		needsRefresh = false;
	}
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
	static void runAutoPlay() {
	}
	static void autoTap() {
	}
	static void autoFire() {
	}
	static void updateSpawn() {
	}
	static void updateCombo() {
	}
	static void updateCursor() {
	}
	static void updateLevelMeta() {
	}
	static void updateFailure() {
	}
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
	static void clearOverlay() {
		if (mode == 2) {
			MusicPlayer.stopIfPlaying(0);
			mode = 3;
			subState = 0;
			pauseCursor = 0;
		}
	}
	static void showOptions() {
		mode = 2;
		subState = 0;
		startTime = frameStartTime - elapsed;
		if (musicOn) {
			MusicPlayer.setPlaybackTime(0, elapsed * 1000L);
			MusicPlayer.startPlayback(MusicPlayer.loadedId, 1, MusicPlayer.volume);
		}
	}
	static void returnToLevelSelect() {
		GameFlow.exitState(9, 0);
		if (careerMode) {
			nextState = 2;
			selectState = 1;
		} else {
			nextState = 7;
		}
	}
	static void clearMenu() {
	}

	// ---- from GameFlow ----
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
	static byte[] bonusBuf;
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
	static void setBank(int bank, int part) {
		loadStrings("/7", part);
	}
	static void playMusic(String pack, int id, int loops) throws Exception {
		MusicPlayer.playSound(pack, id);
		MusicPlayer.startPlayback(id, loops, 100);
	}
	static void disposeFrame(int id) {
		if (frameSets[id] != null) {
			frameSets[id].releasePixelData();
			frameSets[id] = null;
		}
	}
	static void applyBuffer(byte[] data) {
		cutScene = new AnimationParser(data);
	}
	static void runScript(int n) throws Exception {
	}
	static void resetAll() {
	}
	static void clearPending(int id) {
	}
	static void prepareLayout() {
	}
	static void finishLayout() {
	}
	static void rebuildIcons() {
	}
	static void clearFrameSets() {
	}
	static void clearSprites() {
	}
	static void clearCaches() {
	}
	static void freeResources() {
	}
	static void releaseSound(int id) {
	}
	static void releaseAllSounds() {
	}
	static void unloadSounds() {
	}
	static AnimationSequence[] levelSounds;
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
	static void playClick() {
	}
	static void leaveScreen() {
	}
	static void resetProgress() {
	}
	static void resetSelection() {
	}
	static void setupMenu() {
	}
	static void prepareMenu() {
	}
	static void startMusic() {
	}
	static int careerBonusCount;
	static int totalScore;
	static int awardsUnlocked;
	static int gems;
	static int saveSlot;
	static int saveFlags;
	static int packSel;
	static int maxImageIndex;
	static int lastPlayed;
	static int stageOffset;
	static boolean dirty;
	static AnimationSequence[] unlockTracks;
	static void updateSaveFlags() {
	}

	// ---- from MenuScreen ----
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
	static int savedMenuState;
	static boolean animating;
	static int transitionState;
	static int loadStep;
	static int loadSubStep;
	static int playMode;
	static Image logoImage;
	static int splashTimer;
	static int splashFrame;
	static Image blinkText;
	static boolean titleShown;
	static boolean showDebug;
	static StringBuffer debugText = new StringBuffer();
	static AnimationSequence[] awardSprites;
	static int dancerFrame;
	static int dancerDelay;
	static int dancerPause;
	static int winFrames;
	static int careerPercent;
	static boolean showProgress;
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
	static int awardGroup;
	static int[] earnedList = new int[20];
	static int creditEntry;
	static int cheatCode;
	static boolean cheatEnabled;
	static boolean cheatToggle;
	static byte[] laneDisabled;
	static byte[] laneHit;
	static int[] laneFlash = new int[5];
	static long effectTimer;
	static boolean fastMode;
	static void unlockAward(int n) {
		awardsUnlocked |= 1 << n;
		awardsEarned |= 1 << n;
		newAwards |= 1 << n;
	}
	static void enterCheatDigit(int digit) {
		cheatCode = (cheatCode * 10 + digit) % 100000;
	}
	static void prepareHelp() {
		helpPage = 0;
	}
	static void updateOptions() {
		if (GameScreen.isKeyPressed(1) || GameScreen.isKeyPressed(2)) {
			cursor = (cursor + 1) & 1;
		}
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
	static void startStage() throws Exception {
		GameFlow.exitState(6, 0);
	}
	// up and down move the start prompt's cursor between its two choices
	static void refreshPanels() {
		if (isKeyPressed(1) || isKeyPressed(2)) {
			cursor ^= 1;
		}
	}
	static void releaseResources(int id) {
	}
	static void resume() {
	}
	static void updateScroll() {
	}
	static void updateHighlight() {
	}
	static void updateAwardBlink() {
	}
	static void updateDancers() {
	}
	static void updateSlides() {
	}
	static void updateFade() {
	}
	static void drawOverlayFx() {
	}
	static void drawBorder() {
	}
	static void drawSongInfo() {
	}
	static void drawAwardInfo() {
	}
	static void drawOptionsInfo() {
	}
	static void drawTransition() {
	}
	static void resetLayout() {
	}
	static void prepareSongMenu() {
	}
	static void prepareTitle() {
	}
	// the title is left for the menus, which load first
	static void enterMenu() {
		GameFlow.enterState(5, 0);
	}
	static void unloadMenu() {
	}
	static void startCareer() {
	}
	static void completeCareer() {
	}
	static void cheat77997() {
	}
	static void cheat13131() {
	}
	static void cheat31313() {
	}
	static void cheat19191() {
	}
	static void cheat99779() {
	}
}
