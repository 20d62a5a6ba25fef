/*
 * Runs the menu layer of the game: the splash and title screens, the two-choice start page, and
 * every menu screen described by a row of Game.screenTable. In each row, entry [0] is the back
 * target, [1] the title string, [2] the screen type, [3] the script id, and pairs from entry 4
 * hold an item's string id and target screen. Each frame, update() advances timers and music,
 * render() draws the back buffer, the background and the content for the screen type, and
 * handleCursorMove() reads the keys for that type. confirmSelection() and handleAction() act on
 * the chosen item, and setScreen() sets up the state of the next screen. All shared state lives in
 * static fields of Game and GameScreen, and the text helpers at the end are used throughout.
 */
import javax.microedition.lcdui.Image;

/**
 * Every member is static and reads or writes the static state of Game and GameScreen, so results
 * depend on the order in which the frame loop calls them.
 */
final class MenuScreen {

	/** Loads the splash screen image from resource pack 5 and resets the splash timer. */
	static void loadSplash() throws Exception {
		GameScreen.openResourceFile("/5");
		byte[] buffer;
		// The image is decoded from the bytes of chunk 1; buffer is assigned inside the call so
		// that its length can be passed in the same expression.
		Game.logoImage = Image.createImage(buffer = GameScreen.readChunk(1), 0, buffer.length);
		GameScreen.closeStream();
		// Resetting the timer makes tickSplash measure the splash duration from this load.
		Game.splashTimer = 0;
		GameScreen.setColor(0x00FFFFFF);
	}

	/** Advances the splash timer; after 1.5 seconds switches the engine to state 1. */
	static void tickSplash() throws Exception {
		Game.splashTimer += GameScreen.frameDelta;
		// splashTimer collects frameDelta, so the splash lasts until more than 1500 ms of frame
		// time has passed; it is drawn once more in the frame where the state changes.
		if (Game.splashTimer > 3000 / 2) {
			GameScreen.state = 1;
		}
		// drawSplash paints only while Game.redraw is set, so the logo is not redrawn on every
		// tick.
		drawSplash();
	}

	/** Draws the splash screen image centered on the canvas. */
	private static void drawSplash() throws Exception {
		if (Game.redraw) {
			GameScreen.graphics.setColor(0x00FFFFFF);
			// 176 by 220 is the full canvas, and 88,110 is its center, where the logo goes.
			GameScreen.fillRect(0, 0, 176, 220);
			GameScreen.drawImage(Game.logoImage, 88, 110, 3);
			// Clearing redraw keeps the splash from being repainted until something else requests
			// a redraw.
			Game.redraw = false;
		}
	}

	/**
	 * Handles the start page: when key 18 or 5 is held, the highlighted choice blinks and the
	 * engine goes to state 12. Cursor 1 turns the dancer animation off and cursor 0 turns it on;
	 * otherwise the page is just drawn.
	 */
	static void handleSelect() throws Exception {
		// The panels are refreshed before anything is drawn this frame.
		Game.refreshPanels();
		// With countdown at 0, drawMenuPage draws both choices without the blink palette unless a
		// choice is confirmed below.
		Game.countdown = 0;
		if ((GameScreen.isKeyHeld(18) || GameScreen.isKeyHeld(5)) && Game.cursor == 1) {
			// The current graphics color is saved before the blink frames change it.
			Game.savedColor = GameScreen.graphics.getColor();
			Game.countdown = 6;
			// countdown is decremented before drawing, so the frames see 5 down to 0. The item is
			// drawn in font 3 on 4 and 2, giving two blinks.
			while (Game.countdown > 0) {
				Game.countdown--;
				drawMenuPage();
				GloftDJMT.canvas.repaint();
			}
			// After the blink, state 12 takes over and the panel mode is set to -1; the cursor is
			// reset so the next menu starts on its first item.
			GameScreen.state = 12;
			Game.animating = false;
			Game.setPanelMode(-1);
			Game.cursor = 0;
			return;
		}
		if ((GameScreen.isKeyHeld(18) || GameScreen.isKeyHeld(5)) && Game.cursor == 0) {
			Game.savedColor = GameScreen.graphics.getColor();
			Game.countdown = 6;
			while (Game.countdown > 0) {
				Game.countdown--;
				drawMenuPage();
				GloftDJMT.canvas.repaint();
			}
			GameScreen.state = 12;
			Game.animating = true;
			Game.cursor = 0;
			Game.setPanelMode(-1);
			return;
		}
		// No confirm key is held, so the page is drawn with the current cursor and no blink.
		drawMenuPage();
	}

	/** Draws the two-choice start page with its header text. */
	private static void drawMenuPage() throws Exception {
		// The title image fills the background centered on the canvas before the box is drawn over
		// it.
		GameScreen.drawImage(Game.titleImage, 88, 110, 3);
		String header = GameScreen.getString(0);
		String authGame = GameScreen.getString(2);
		String exit = GameScreen.getString(3);
		// wrap(...)[0] is the number of lines the header takes at 150 px, and each line takes 10
		// px; a header of 3 lines gives y = 60 + 30 + 10 = 100.
		int y = 60 + 10 * Game.fonts[4].wrap(header, 150)[0] + 10;
		// The selection bar moves 18 px per choice, matching the 18 px between the two choice
		// lines drawn at y + 18 and y + 36.
		int selectY = y + 18 * Game.cursor + 2;
		// borderHeight is y - 4, so the box drawn from y 40 with height borderHeight + 18 ends at
		// y + 54; with y = 100 it spans 40 to 154 and encloses both choices.
		int borderHeight = y + 36 - 40;

		GameScreen.setColor(0x00000000);
		GameScreen.fillRect(10, 40, 156, borderHeight + 18);
		GameScreen.setColor(0x009D3ABD);
		GameScreen.drawRect(10, 40, 156, borderHeight + 18);
		drawFitText(0, Game.fonts[4], header, 12, 50, 150, 20, 0, 20);
		drawText(11, Game.fonts[6], GameScreen.getString(1), 12, y, 36);
		// The bar frame is clipped to the band of the selected row so that only that slice of the
		// frame shows; the full-screen clip is restored right after.
		GameScreen.clip(11, selectY, 155, selectY + 20);
		Game.frameSets[10].paintFrame(GameScreen.graphics, 5, 11, selectY, 0);
		GameScreen.clip(0, 0, 176, 220);
		// Cursor 0 highlights the first choice with palette 1 and draws the other with palette 0;
		// the else branch swaps them.
		if (Game.cursor == 0) {
			int palette = 1;
			// Only even countdown values above 0 switch to palette 3, so the blink shows on
			// alternate frames of the confirm loop.
			if (Game.countdown > 0 && Game.countdown % 2 == 0) {
				palette = 3;
			}
			drawText(palette, Game.fonts[6], authGame, 20, y + 18, 36);
			drawText(0, Game.fonts[6], exit, 20, y + 36, 36);
			return;
		}
		int palette = 1;
		if (Game.countdown > 0 && Game.countdown % 2 == 0) {
			palette = 3;
		}
		drawText(0, Game.fonts[6], authGame, 20, y + 18, 36);
		drawText(palette, Game.fonts[6], exit, 20, y + 36, 36);
	}

	/** Draws the level list of the current page with its title. */
	static void drawList() throws Exception {
		int charHeight;
		// packTable has 4 entries per page: first level, last level, title string id and a second
		// string id. Levels 4 to 7 with a 12 px font give height 48, list top 86, box top 74 and
		// title box top 50.
		int height = (charHeight = GameScreen.graphics.getFont().getHeight())
				* (Game.packTable[Game.pageCursor * 4 + 1] - Game.packTable[Game.pageCursor * 4 + 0] + 1);
		// The list is centered on y 110: a height of 48 gives anchory 86.
		int anchory = 110 - (height >> 1);
		// The box is half a line taller than the list so that the last name keeps a margin at the
		// bottom.
		int anchorh = height + (charHeight >> 1);
		// The box begins one line above the first name.
		int y1 = anchory - charHeight;
		GameScreen.setColor(0x00000000);
		GameScreen.fillRect(0, 0, 176, 220);
		GameScreen.setColor(0x00000000);
		GameScreen.fillRect(2, y1, 171, anchorh);
		// A second, smaller box for the title sits two lines above the list box and is 1.5 lines
		// tall.
		GameScreen.fillRect(2, y1 - charHeight * 2, 171, charHeight * 3 / 2);
		GameScreen.setColor(0x00FF00FF);
		GameScreen.drawRect(2, y1, 171, anchorh);
		GameScreen.drawRect(2, y1 - charHeight * 2, 171, charHeight * 3 / 2);
		GameScreen.setColor(0x00FFFFFF);
		// The page title is string packTable[page * 4 + 2], drawn one line above the list box's
		// top edge.
		GameScreen.drawString(GameScreen.getString(Game.packTable[Game.pageCursor * 4 + 2]), 88, y1 - charHeight, 65);
		for (int i = Game.packTable[Game.pageCursor * 4 + 0]; i <= Game.packTable[Game.pageCursor * 4 + 1]; i++) {
			// The current level is drawn in yellow and the others in white, so the yellow color
			// marks the selection.
			if (i == Game.currentLevel) {
				GameScreen.setColor(0x00FFFF00);
			} else {
				GameScreen.setColor(0x00FFFFFF);
			}
			// levelTable has 5 entries per level and songTable 4 per song. String 238 plus the
			// song's first entry is the name shown, the same ids drawResults reads as 238 +
			// songIndex.
			GameScreen.drawString(GameScreen.getString(Game.songTable[(Game.levelTable[(i << 2) + i + 0] << 2) + 0] + 238), 88,
					anchory, 65);
			// Each name moves down by one font height, which matches the height used to size the
			// box.
			anchory += charHeight;
		}
		// The same arrow frame is drawn at both side edges; the x values mirror each other across
		// the 176 px width.
		Game.frameSets[9].paintFrame(GameScreen.graphics, 1, Game.frameSets[9].getBoundsWidth(1), 110, 0);
		Game.frameSets[9].paintFrame(GameScreen.graphics, 1, 176 - Game.frameSets[9].getBoundsWidth(1), 110, 1);
	}

	/** Changes to a new menu screen, initializing the data that screen needs. */
	static void setScreen(int newScreen) {
		// The screen being left is remembered so that its cursor can be stored and so that the
		// cases below can act on where the player came from.
		int prevScreen = Game.screen;
		Game.screen = newScreen;
		// Saving the old cursor lets screens 2, 7, 8 and 9 restore it through savedCursor when
		// they are entered again.
		Game.savedCursor[prevScreen] = Game.cursor;
		// On entering the song list from anywhere other than screen 1, the cursor is rebuilt from
		// songIndex within its page of 4; songIndex 6 on songPage 1 gives cursor 2. Screen 9 keeps
		// the cursor because its case reads it to pick the song.
		if (Game.screen == 7 && prevScreen != 1) {
			Game.cursor = Game.songIndex - 4 * Game.songPage;
		} else if (Game.screen != 9) {
			Game.cursor = 0;
		}
		// scrollTop, the slide offsets and fadeT are restarted; update() then grows fadeT by 25
		// per frame from this 50.
		Game.scrollTop = 0;
		GameFlow.switchFrameSet(Game.screen);
		Game.slideX = Game.slideY = 0;
		Game.fadeT = 50;
		// Clearing keys stops the key that caused the switch from acting again on the new screen.
		GameScreen.clearKeys();

		Game.resetLayout();

		// A back target other than -1 means the screen sits inside the level or song flow, so
		// panel mode 2 is used and pageCursor and currentLevel are given valid values in place of
		// -1.
		if (Game.screenTable[Game.screen][0] != -1) {
			Game.setPanelMode(2);
			if (Game.pageCursor == -1) {
				Game.pageCursor = 0;
				Game.currentLevel = 0;
			}
			if (Game.currentLevel == -1) {
				Game.currentLevel = 0;
			}
		} else if (GameScreen.state == 7) {
			Game.setPanelMode(0);
		}

		// Leaving screen 2 restores arrow animations 2 and 3, which case 2 replaces with 6 and 5.
		if (prevScreen == 2) {
			Game.leftArrow.setAnim(2, -1);
			Game.rightArrow.setAnim(3, -1);
		}

		switch (Game.screen) {
		case 0:
			if (prevScreen == 5) {
				// Leaving the award screen clears the newAwards bits, which stops the blinking of
				// new awards in drawAwardGrid.
				Game.newAwards = 0;
			}
			Game.character = -1;
			Game.schedulePreview(-1);
			break;
		case 1:
			Game.cursor = 0;
			if (Game.infoTimer == -1) {
				Game.infoTimer = 0;
			}
			// Coming from the song list or the level select, the level resources are released and
			// sound "/6" is loaded again before the menu music restarts; exceptions are swallowed
			// so the screen switch still completes without sound.
			try {
				if (prevScreen == 7 || prevScreen == 2) {
					Game.releaseResources(5);
					MusicPlayer.stopIfPlaying(0);
					MusicPlayer.prepareSound("/6", 0);
					MusicPlayer.stopIfPlaying(0);
				}
				Game.startLoadedMusic(0, 0, 999, 100, 0);
				MusicPlayer.stopIfPlaying(0);
			} catch (Exception e) {
			}
			Game.schedulePreview(-1);
			break;
		case 2: {
			if (Game.stage == 0 && !Game.allUnlocked) {
				Game.cursor = 0;
			}
			// maxLevel is the highest level that can be reached; levelPageIndex is its row within
			// a stage of 4 and stage its stage number, so maxLevel 9 gives stage 2 and row 1.
			GameRenderer.computeMaxLevel();
			int levelPageIndex = Game.maxLevel % 4;
			Game.stage = Game.maxLevel >> 2;

			// Coming back from screen 1 with a stored cursor keeps the row the player left.
			if (prevScreen == 1 && Game.savedCursor[2] != -1) {
				Game.cursor = Game.savedCursor[Game.screen];
			} else if (levelPageIndex == 1 && Game.levelPercent[Game.maxLevel - 1] == 0) {
				Game.cursor = 0;
				Game.currentLevel = Game.maxLevel - 1;
				Game.pageCursor = Game.maxLevel / 4;
			} else {
				// Otherwise the newest level is preselected, on page maxLevel / 4.
				Game.cursor = levelPageIndex;
				Game.currentLevel = Game.maxLevel;
				Game.pageCursor = Game.maxLevel / 4;
			}
			// selectState 1 is the plain browsing state; update() blinks faster in state 2 and
			// counts winFrames in state 5.
			Game.selectState = 1;
			Game.infoTimer = 1000;
			Game.setPanelMode(2);
			Game.schedulePreview(0);
			Game.textScrollX = 4;
			Game.leftArrow.setAnim(6, -1);
			Game.rightArrow.setAnim(5, -1);
			Game.rightArrow.setPosition(165, 19);
			break;
		}
		case 3:
			// A failed run scores nothing and goes straight to phase 2, where drawResults shows
			// the two-choice box.
			if (Game.failPosition != -1L) {
				Game.score = 0;
				Game.resultPhase = 2;
			} else {
				// totalNotes must be nonzero here. 45 hits of 50 notes gives 90 and rating 4; the
				// thresholds are 90, 80, 50 and 30 percent.
				int percent = Game.correctHits * 100 / Game.totalNotes;
				// The earned score becomes pendingBonus, which updateResults counts into
				// totalScore step by step.
				Game.pendingBonus = Game.score;
				Game.resultPhase = 0;
				if (percent >= 90) {
					Game.rating = 4;
				} else if (percent >= 80) {
					Game.rating = 3;
				} else if (percent >= 50) {
					Game.rating = 2;
				} else if (percent >= 30) {
					Game.rating = 1;
				} else {
					Game.rating = 0;
				}
			}
			// textScrollX is set to 176 and resultTimer to 0, so phase 0 holds back the counting
			// for its full delay.
			Game.textScrollX = 176;
			Game.resultTimer = 0;
			Game.schedulePreview(-1);
			break;
		case 5:
			Game.setPanelMode(3);
			Game.awardCursor = 0;
			Game.schedulePreview(-1);
			break;
		case 6:
			Game.highScoreFlag = false;
			break;
		case 7:
			Game.prepareSongMenu();
			Game.cursor = Game.savedCursor[Game.screen];
			Game.infoTimer = 0;
			Game.schedulePreview(0);
			Game.textScrollX = 4;
			break;
		case 8:
			Game.careerMode = false;
			Game.cursor = Game.savedCursor[Game.screen];
			Game.schedulePreview(-1);
			break;
		case 9:
			// Uses the cursor as the song list left it; currentLevel has 3 slots per song, one per
			// difficulty.
			Game.songIndex = Game.cursor + 4 * Game.songPage;
			Game.currentLevel = 3 * Game.songIndex + Game.freeDifficulty;
			Game.cursor = Game.savedCursor[Game.screen];
			Game.schedulePreview(-1);
			break;
		case 10:
			// The current hudState is kept so that updateInputState can restore it when the dialog
			// closes.
			Game.savedPanelMode = Game.hudState;
			Game.setPanelMode(2);
			Game.schedulePreview(-1);
			break;
		case 11:
			// Entry 0 is the scrolling list; entries 1 to 10 are single credit pages.
			Game.creditEntry = 0;
			Game.setPanelMode(3);
			Game.cursor = 0;
			Game.schedulePreview(-1);
			break;
		case 12:
			Game.prepareHelp();
			break;
		case 13:
			Game.schedulePreview(-1);
			Game.setPanelMode(20);
			break;
		case 14:
			Game.schedulePreview(-1);
			break;
		default:
			break;
		}

		try {
			// Each screen may run a script, whose id is entry [3] of its row; a failing script is
			// ignored so the screen still opens.
			Game.runScript(Game.screenTable[Game.screen][3]);
		} catch (Exception e) {
		}
	}

	/**
	 * Acts on the confirmed choice of the current screen after playing its confirm blink, then
	 * switches screen, starts a stage or changes the engine state.
	 */
	private static void handleAction() throws Exception {
		// Each pass renders a full frame before the decrement, so a countdown of 6 draws frames
		// with 6 down to 1, and the even values 6, 4 and 2 use the blink palette.
		while (Game.countdown > 0) {
			render();
			GloftDJMT.canvas.repaint();
			Game.countdown--;
		}
		switch (Game.screen) {
		case 0:
			// An item whose string id is 14 opens dialog 2 in place of a screen switch, unless a
			// dialog in state 1 or 2 is already open.
			if (Game.screenTable[Game.screen][4 + Game.cursor * 2 + 0] == 14) {
				if (Game.dialogState != 2 && Game.dialogState != 1) {
					Game.openDialog(2);
					return;
				}
				break;
			}
			setScreen(Game.screenTable[Game.screen][4 + Game.cursor * 2 + 1]);
			return;
		case 1:
			// Leaving the image view frees the tile layer, the sprite cache, every slide sprite
			// and every slide frame set before the menu is unloaded.
			TileLayer.clearLayer(0);
			AnimationSequence.initCache(0, 100);
			if (Game.slideSprites != null) {
				for (int i = 0; i < Game.slideSprites.length; i++) {
					if (Game.slideSprites[i] != null) {
						Game.slideSprites[i].releasePixelData();
						Game.slideSprites[i] = null;
					}
				}
			}
			for (int i = 0; i < Game.slideIds.length; i++) {
				if (Game.frameSets[Game.slideIds[i]] != null) {
					Game.frameSets[Game.slideIds[i]].releasePixelData();
					Game.frameSets[Game.slideIds[i]] = null;
				}
			}
			Game.unloadMenu();
			// In career mode, the stage reached is computed again: if it equals careerStage and
			// that stage exists in stageList it starts right away; otherwise the level select
			// opens.
			if (Game.careerMode) {
				GameRenderer.computeMaxLevel();
				Game.stage = Game.maxLevel >> 2;
				if (Game.stage == Game.careerStage && Game.careerStage < Game.stageList.length) {
					Game.startStage();
					return;
				}
				setScreen(2);
				return;
			}
			setScreen(7);
			return;
		case 2:
			// The first confirm on the level select switches selectState to 5 and panel mode -2; a
			// confirm while already in state 5 does nothing here.
			if (Game.selectState != 5) {
				Game.winFrames = 0;
				Game.setPanelMode(-2);
				Game.selectState = 5;
				return;
			}
			break;
		case 3:
		case 6:
			// Failed run: cursor 0 calls exitState(6, 0) and cursor 1 returns to screen 0.
			if (Game.failPosition != -1L) {
				if (Game.cursor == 0) {
					GameFlow.exitState(6, 0);
					return;
				}
				setScreen(0);
				return;
			}
			// Screen 6 clears highScoreFlag when entered, so confirming there carries on to the
			// career or free-play steps below.
			if (Game.highScoreFlag) {
				setScreen(6);
				return;
			}
			if (Game.careerMode) {
				if (Game.allCleared) {
					setScreen(13);
					return;
				}
				if (Game.failPosition == -1L) {
					Game.focusIndex = Game.currentLevel;
					Game.pendingCount = 0;
					Game.selectState = 2;
				} else {
					Game.selectState = 1;
				}

				GameRenderer.computeMaxLevel();

				Game.stage = Game.maxLevel >> 2;
				// A stage higher than careerStage advances the career by one stage, as long as
				// careerStage is still an index inside stageList.
				if (Game.stage > Game.careerStage && Game.careerStage < Game.stageList.length) {
					Game.careerStage++;
					Game.startStage();
				} else if (Game.currentLevel == 39) {
					// the last level was cleared
					Game.careerStage = (byte) (Game.stageList.length - 1);
					Game.startStage();
				} else {
					setScreen(2);
				}
			} else {
				setScreen(7);
			}
			// The save is written after the career and free-play paths; the fail, high score and
			// all-cleared paths return before this line.
			GameFlow.writeSaveData();
			return;
		case 5:
			setScreen(Game.screenTable[Game.screen][4 + Game.cursor * 2 + 1]);
			return;
		case 7:
			// The back buffer is marked stale so that the title of screen 9 is drawn on the next
			// render.
			Game.backBufferReady = false;
			TileLayer.clearLayer(0);
			AnimationSequence.initCache(0, 100);
			setScreen(9);
			return;
		case 8:
			// The cursor on screen 8 becomes the difficulty, one of the 3 slots per song used by
			// currentLevel and songStats.
			Game.freeDifficulty = Game.cursor;
			setScreen(Game.screenTable[Game.screen][4 + Game.cursor * 2 + 1]);
			return;
		case 9:
			// The cursor on screen 9 picks the play mode, and loadStep and loadSubStep restart
			// loading from its first step in engine state 6.
			Game.playMode = Game.cursor;
			Game.loadStep = 0;
			Game.loadSubStep = 0;
			GameScreen.state = 6;
			return;
		case 10:
			GameRenderer.selectOption();
			return;
		case 13:
			// The save is written before completeCareer runs, and then the last stage in stageList
			// is started.
			GameFlow.writeSaveData();
			Game.completeCareer();
			Game.careerStage = (byte) (Game.stageList.length - 1);
			try {
				Game.startStage();
				return;
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		default:
			break;
		}
	}

	/**
	 * With vertical true, keys 2 and 1 move the cursor forward and back; with false, keys 4 and 3 do.
	 * Returns whether a key moved it; an exception is printed and reported as no move.
	 */
	private static boolean moveCursor(boolean vertical) throws Exception {
		try {
			boolean moved = false;
			if ((vertical && GameScreen.isKeyPressed(2)) || (!vertical && GameScreen.isKeyPressed(4))) {
				moved = true;
				Game.cursor++;
				Game.redraw = true;
				// The number of items is (row length - 4) / 2; in a row of length 10 with 3 items,
				// moving forward from 2 wraps to 0.
				if (Game.cursor >= (Game.screenTable[Game.screen].length - 4) >> 1) {
					Game.cursor = 0;
				}
				// scrollTop is raised until the cursor is at most 9 rows below it, so the
				// selection stays in the visible window.
				while ((Game.cursor - Game.scrollTop) > 9) {
					Game.scrollTop++;
				}
			} else if ((vertical && GameScreen.isKeyPressed(1)) || (!vertical && GameScreen.isKeyPressed(3))) {
				moved = true;
				Game.cursor--;
				Game.redraw = true;
				if (Game.cursor < 0) {
					// Moving back from the first item wraps to the last one.
					Game.cursor = ((Game.screenTable[Game.screen].length - 4) >> 1) - 1;
				}
				while ((Game.cursor - Game.scrollTop) > 9) {
					Game.scrollTop++;
				}
			}
			return moved;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Moves the cursor with keys 4 and 3 over the items of the current row, wrapping at both ends,
	 * and resets infoTimer so the item's description is hidden again. Both keys are tested, so
	 * pressing both in one frame cancels the movement but still reports a move.
	 */
	private static boolean moveCursorHorizontal() throws Exception {
		boolean moved = false;
		if (GameScreen.isKeyPressed(4)) {
			moved = true;
			Game.cursor++;
			if (Game.cursor >= (Game.screenTable[Game.screen].length - 4) >> 1) {
				Game.cursor = 0;
			}
			Game.infoTimer = 0;
			Game.redraw = true;
		}
		if (GameScreen.isKeyPressed(3)) {
			moved = true;
			Game.cursor--;
			if (Game.cursor < 0) {
				Game.cursor = ((Game.screenTable[Game.screen].length - 4) >> 1) - 1;
			}
			Game.infoTimer = 0;
			Game.redraw = true;
		}
		return moved;
	}

	/** Handles the input of the current screen type, then the select and back keys. */
	private static void handleCursorMove() throws Exception {
		// Dispatches on the screen type in entry [2]; the confirm and back keys are handled after
		// this switch for all types that do not return early.
		switch (Game.screenTable[Game.screen][2]) {
		case 0:
			Game.scrollTop = 0;
			moveCursor(true);
			// Items with string id -1 are spacers; calling this method again moves the cursor once
			// more so that it does not stay on one.
			if (Game.screenTable[Game.screen][4 + Game.cursor * 2 + 0] == -1) {
				handleCursorMove();
			}
			break;
		case 1:
			if (moveCursorHorizontal()) {
				Game.loadingShown = false;
				// A new slide restarts its timer and the loading message, so drawImageView shows
				// "loading" before the next image is read.
				Game.slideTimer = 0;
			}
			break;
		case 2:
			GameRenderer.updateLevelSelect();
			// While selectState is 5, the confirm and back keys are not read at all.
			if (Game.selectState == 5) {
				return;
			}
			Game.updateScroll();
			break;
		case 3:
			updateResults();
			break;
		case 5:
			handleAwardKeys();
			break;
		case 7:
			handleSongSelect();
			Game.updateScroll();
			break;
		case 8:
			confirmSelection();
			break;
		case 9: {
			Game.scrollTop = 0;
			boolean moved = moveCursor(false);
			if (moved) {
				Game.loadingShown = false;
			}
			if (Game.screenTable[Game.screen][4 + Game.cursor * 2 + 0] == -1) {
				handleCursorMove();
			}
			break;
		}
		case 10:
			Game.updateOptions();
			break;
		case 11:
			handleCreditsKeys();
			break;
		case 12:
			handleHelpKeys();
			break;
		case 13:
			// Transition screens ignore all keys until transitionState leaves 0.
			if (Game.transitionState == 0) {
				return;
			}
			break;
		default:
			break;
		}
		// Confirm is key 18 or a negative prevKeyState[5]; it is ignored while hudState is 3,
		// while a hint is shown (hintId not -1), and on award screens, whose keys are handled in
		// handleAwardKeys.
		if (Game.hudState != 3 && (GameScreen.isKeyPressed(18) || GameScreen.prevKeyState[5] < 0) && Game.hintId == -1
				&& Game.screenTable[Game.screen][2] != 5) {
			// On the results screen, the first confirm during phases 0 and 1 skips the count: a
			// pendingBonus of 3450 is added to totalScore at once and phase 2 begins.
			if (Game.screenTable[Game.screen][2] == 3 && Game.pendingBonus != 0 && Game.failPosition == -1L
					&& Game.resultPhase <= 1) {
				Game.totalScore += Game.pendingBonus;
				Game.pendingBonus = 0;
				Game.resultPhase = 2;
				return;
			}
			confirmSelection();
			Game.redraw = true;
			// The back buffer is marked stale because the title can differ on the next screen.
			Game.backBufferReady = false;
		}
		// Back is ignored while confirmPending, which is set once a quit has been confirmed.
		if (Game.hudState != 0 && !Game.confirmPending && GameScreen.isKeyPressed(19)) {
			if (Game.screenTable[Game.screen][0] == 1) {
				// Returning to screen 1 needs its images loaded again, so the loading flag is set.
				Game.loading = true;
			}
			if (Game.screenTable[Game.screen][0] != -1) {
				// Outside career mode, the image view goes back to screen 8 instead of the target
				// in its row.
				if (Game.screenTable[Game.screen][2] == 1 && !Game.careerMode) {
					setScreen(8);
				} else {
					if (Game.screenTable[Game.screen][0] == 1) {
						// When going back to screen 1, fadeLevel is set to 100 and resume() is
						// called before the screen changes.
						Game.fadeLevel = 100;
						Game.loading = true;
						Game.resume();
					}
					setScreen(Game.screenTable[Game.screen][0]);
				}
			}
			Game.redraw = true;
			Game.backBufferReady = false;
		}
	}

	/**
	 * Confirms the current item: rows with items may start a career or set the character first,
	 * then handleAction performs the move. The key state is cleared afterwards in every case.
	 */
	static void confirmSelection() throws Exception {
		// Rows longer than 5 entries have at least one item pair; shorter rows go straight to the
		// action with a blink.
		if (Game.screenTable[Game.screen].length > 5) {
			// An item with string id 6 starts a new career from page 0 and level 0.
			if (Game.screenTable[Game.screen][4 + Game.cursor * 2 + 0] == 6) {
				Game.careerMode = true;
				Game.pageCursor = 0;
				Game.currentLevel = 0;
				Game.startCareer();
			}
			if (Game.screenTable[Game.screen][2] == 1) {
				// On an image view, the cursor becomes the chosen character and that slide's
				// pixels are freed, since the next screen does not draw from slideSprites through
				// this slot.
				Game.character = Game.cursor;
				if (Game.slideSprites[Game.cursor] != null) {
					Game.slideSprites[Game.cursor].releasePixelData();
					Game.slideSprites[Game.cursor] = null;
				}
			}
			// countdown 6 makes handleAction draw the blinking confirmation frames first; type 1
			// screens skip that.
			if (Game.screenTable[Game.screen][2] != 1) {
				Game.countdown = 6;
			}
			handleAction();
		} else {
			Game.countdown = 6;
			handleAction();
		}

		// Clearing the keys after the action keeps the confirm key from acting again on the screen
		// that was just opened.
		GameScreen.clearKeys();
	}

	/** Draws the visible part of the menu item list. */
	private static void drawMenuItems() throws Exception {
		GameScreen.graphics.setClip(0, 0, 176, 220);
		// Drawing starts at the first visible item and stops after 9 rows or at the end of the
		// row's items.
		int i = Game.scrollTop;
		for (int j = 0; i < (Game.screenTable[Game.screen].length - 4 >> 1) && j < 9; j++, i++) {
			// Spacer items use up a row index j but draw nothing, which leaves a blank 16 px gap.
			if (Game.screenTable[Game.screen][4 + i * 2 + 0] != -1) {
				String buf;
				if (Game.screenTable[Game.screen][4 + i * 2 + 0] == 6) {
					// The career item shows its label with the career percent added, for example "
					// 45%", only when dirty is set and the percent is nonzero; otherwise string 7
					// is shown.
					if (Game.dirty && Game.careerPercent != 0) {
						buf = GameScreen.getString(Game.screenTable[Game.screen][4 + i * 2 + 0]) + " " + Game.careerPercent
								+ "%";
					} else {
						buf = GameScreen.getString(7);
					}
				} else {
					buf = GameScreen.getString(Game.screenTable[Game.screen][4 + i * 2 + 0]);
				}

				// The selected item uses palette 5, or palette 3 on even countdown frames; other
				// items use palette 2. All items slide sideways by slideX + slideZ.
				if (i == Game.cursor) {
					int palette = 5;
					if (Game.countdown > 0 && Game.countdown % 2 == 0) {
						palette = 3;
					}
					drawText(palette, Game.fonts[6], buf, 5 + Game.slideX + Game.slideZ,
							j * 16 + 40 + 3 + Game.itemOffsetY, 20);
				} else {
					drawText(2, Game.fonts[6], buf, 5 + Game.slideX + Game.slideZ,
							j * 16 + 40 + 3 + Game.itemOffsetY, 20);
				}
			}
		}
	}

	/** Draws the selected slide image, loading it from pack 2 when needed. */
	private static void drawImageView() throws Exception {
		Game.updateSlides();
		// scrollTop is reused here as a value that falls by 6 each frame until it reaches 0.
		Game.scrollTop -= 6;
		if (Game.scrollTop < 0) {
			Game.scrollTop = 0;
		}
		if (Game.cursor < Game.slideSprites.length) {
			// The first frame only paints the loading message and returns, so the message is on
			// screen before the slow load on the next frame.
			if (!Game.loadingShown) {
				GameScreen.graphics.fillRect(0, 100, 176, 20);
				GameScreen.graphics.setColor(0);
				Game.fonts[4].drawString(GameScreen.graphics, GameScreen.getString(4), 88, 110, 3);
				Game.loadingShown = true;
				Game.loading = true;
				return;
			}
			// A different slide, or a freed one, is loaded from pack 2; the slide held before is
			// freed first, so at most one slide image keeps pixel data.
			if (Game.loadedSlide != Game.cursor || Game.slideSprites[Game.cursor] == null) {
				if (Game.loadedSlide < Game.slideIds.length && Game.slideSprites[Game.loadedSlide] != null) {
					Game.slideSprites[Game.loadedSlide].releasePixelData();
					Game.slideSprites[Game.loadedSlide] = null;
				}
				GameScreen.openResourceFile("/2");
				Game.slideSprites[Game.cursor] = new AnimationSequence();
				Game.slideSprites[Game.cursor].loadFont(GameScreen.readChunk(Game.slideIds[Game.cursor]), 0);
				GameScreen.closeStream();
				Game.loadedSlide = Game.cursor;
			}
			Game.loading = false;
			Game.slideSprites[Game.cursor].drawCellSimple(GameScreen.graphics, 0, 170, 157, 0);
			// textState 42 is the value drawTitle, drawHeader, drawDialog and drawStatusBar check
			// before drawing text.
			Game.textState = 42;
			if (Game.infoTimer == -1) {
				// The description, string 25 + cursor with NAME replaced, is shown only while
				// infoTimer is -1.
				drawCenteredBlock(2, formatString(25 + Game.cursor), 88, 183, 141, 42, 0);
			}
		}
	}

	/**
	 * Draws the main content for the screen type; types 4 and 9 both show the portrait, and type 8
	 * and unknown types draw nothing here.
	 */
	private static void drawContent() throws Exception {
		switch (Game.screenTable[Game.screen][2]) {
		case 0:
			drawMenuItems();
			return;
		case 1:
			drawImageView();
			return;
		case 2:
			GameRenderer.drawLevelList();
			return;
		case 3:
			drawResults();
			return;
		case 4:
			drawPortrait();
			return;
		case 5:
			drawAwardGrid();
			return;
		case 6:
			drawEarnedAwards();
			return;
		case 7:
			drawSongList();
			return;
		case 9:
			drawPortrait();
			return;
		case 10:
			GameRenderer.drawOptions();
			return;
		case 11:
			drawCreditsList();
			return;
		case 12:
			drawHelp();
			return;
		case 13:
			Game.drawTransition();
			break;
		default:
			break;
		}
	}

	/** Draws the highlight bar behind the selected menu item. */
	private static void drawHighlightBar() throws Exception {
		// Rows of length 5 have no items, so no bar is drawn.
		if (Game.screenTable[Game.screen].length == 5) {
			return;
		}
		if (Game.dialogState != 2 && Game.dialogState != 1) {
			// Rows sit 16 px apart from y 40 plus itemOffsetY, as in drawMenuItems; the two line
			// up while scrollTop is 0.
			int y = Game.cursor * 16 + 72 - 32 + Game.itemOffsetY;
			Game.frameSets[10].paintFrame(GameScreen.graphics, 5, 0, y, 0);
			return;
		}
	}

	/** Draws a text on a bar stretched from sprite frames 2, 3 and 4 to the text width. */
	private static void drawBarText(String str, AnimationSequence font, int palette, int x, int y, int padding)
			throws Exception {
		// measureText stores the widest line in static state, which getMaxLineWidth reads on the
		// next line.
		font.measureText(str);
		// The bar is the text width plus padding on both sides: 100 px of text with padding 14
		// gives a 128 px bar.
		int barWidth = AnimationSequence.getMaxLineWidth() + (padding << 1);
		int barHeight = Game.frameSets[10].getBoundsHeight(2);
		Game.frameSets[10].setPalette(0);
		Game.frameSets[10].paintFrame(GameScreen.graphics, 2, x, y, 0);
		int tileX = x + Game.frameSets[10].getBoundsWidth(2);
		int endX = x + barWidth - Game.frameSets[10].getBoundsWidth(2);
		// The middle frame is tiled under a clip that ends where the right cap starts, so the last
		// tile cannot overlap the cap.
		GameScreen.clip(tileX, y, endX - tileX, barHeight);
		for (; tileX < endX; tileX += Game.frameSets[10].getBoundsWidth(3)) {
			Game.frameSets[10].paintFrame(GameScreen.graphics, 3, tileX, y, 0);
		}
		GameScreen.clip(0, 0, 176, 220);
		Game.frameSets[10].paintFrame(GameScreen.graphics, 4, endX, y, 0);
		// The text starts after the left padding and is placed at the vertical middle of the bar.
		drawText(palette, font, str, x + padding, y + (barHeight >> 1), 6);
	}

	/** Draws the label of the selected item with the left and right arrows. */
	private static void drawDetail() throws Exception {
		if (Game.screenTable[Game.screen].length == 5) {
			return;
		}
		// The label is the string of the selected item in the current row.
		String buf = GameScreen.getString(Game.screenTable[Game.screen][4 + Game.cursor * 2 + 0]);
		Game.frameSets[23].paintFrame(GameScreen.graphics, 1, 0, 145, 0);
		drawBarText(buf, Game.fonts[6], 6, 6, 120, 14);
		Game.leftArrow.setPosition(20, 145);
		// Each arrow is moved, advanced by the frame time and painted in this order, so its
		// animation follows real time.
		Game.leftArrow.update(GameScreen.frameDelta);
		Game.leftArrow.paint();

		Game.rightArrow.setPosition(155, 145);
		Game.rightArrow.update(GameScreen.frameDelta);
		Game.rightArrow.paint();
	}

	/**
	 * Draws the parts that go with the content for each screen type: highlight bars, cursors, info
	 * text and the HUD frame.
	 */
	private static void drawHeaderText() throws Exception {
		switch (Game.screenTable[Game.screen][2]) {
		case 0:
			drawHighlightBar();
			GameRenderer.drawHudFrame();
			return;
		case 1:
			// The label and arrows appear only after the slide for the cursor has been loaded.
			if (Game.loadedSlide == Game.cursor) {
				drawDetail();
				return;
			}
			break;
		case 2:
			GameRenderer.drawLevelCursor();
			GameRenderer.drawHudFrame();
			return;
		case 3:
			return;
		case 5:
			Game.drawAwardInfo();
			return;
		case 6:
			return;
		case 7:
			Game.drawSongInfo();
			GameRenderer.drawHudFrame();
			return;
		case 10:
			Game.drawOptionsInfo();
			GameRenderer.drawHudFrame();
			break;
		default:
			break;
		}
	}

	/** Draws the complete menu frame, refreshing the back buffer when it is out of date. */
	private static void render() throws Exception {
		// Title, border and background go into the back buffer only when backBufferReady is false.
		// GameScreen.graphics points at the buffer while they draw and is restored afterwards.
		if (!Game.backBufferReady) {
			// The screen graphics are saved so that they can be restored after drawing into
			// bufferA.
			Game.savedGraphics = GameScreen.graphics;
			GameScreen.graphics = Game.bufferA;
			Game.clearBuffer();
			drawOverlay();
			Game.drawBorder();
		}
		if (!Game.backBufferReady) {
			// The buffer now matches the current screen until some code sets backBufferReady to
			// false again.
			Game.backBufferReady = true;
			GameScreen.graphics = Game.savedGraphics;
			Game.savedGraphics = null;
		}
		// splashImage is drawn full screen at 0,0 as the base of each menu frame.
		GameScreen.graphics.drawImage(Game.splashImage, 0, 0, 0);
		if (Game.screen == 0 && Game.frameSets[12] != null) {
			// Screen 0 shows three dancers; each row of dancerPositions holds the x and y in
			// entries [0] and [1] and the index passed first to drawCell in entry [2].
			for (int i = 0; i < 3; i++) {
				Game.frameSets[12].drawCell(GameScreen.graphics, Game.dancerPositions[i][2], Game.dancerFrame,
						Game.dancerPositions[i][0], Game.dancerPositions[i][1], 0);
			}
		}
		// For types 3 and 1, the content is drawn first so that the labels and arrows of
		// drawHeaderText appear on top; other types draw the header layer first.
		if (Game.screenTable[Game.screen][2] == 3 || Game.screenTable[Game.screen][2] == 1) {
			drawContent();
			drawHeaderText();
		} else {
			drawHeaderText();
			drawContent();
		}
		Game.drawOverlayFx();
		// showDebug is toggled by cheat 37373 in processCheat.
		if (Game.showDebug) {
			drawDebugInfo();
		}
	}

	/** Updates the menu each frame: timers, music, drawing and input. */
	static void update() throws Exception {
		// countdown only lives within a frame, because the blink loops set and drain it in the
		// same call.
		Game.countdown = 0;
		// A hudState of -1 means no panel mode is set; the level and song lists use mode 2 and
		// other screens use mode 0.
		if (Game.hudState == -1) {
			if (Game.screen != 2 && Game.screen != 7) {
				Game.setPanelMode(0);
			} else {
				Game.setPanelMode(2);
			}
		}

		Game.blinkTimer += GameScreen.frameDelta;
		// While selectState is 2 the level list blinks every 250 ms, otherwise every 500 ms;
		// winFrames counts the slow blinks in state 5.
		if (Game.screenTable[Game.screen][2] == 2 && Game.selectState == 2) {
			// Each flip of blinkPhase between 0 and 1 restarts blinkTimer, so the phase changes at
			// most once per frame.
			if (Game.blinkTimer >= 250) {
				Game.blinkPhase = (Game.blinkPhase + 1) & 1;
				Game.blinkTimer = 0;
			}
		} else if (Game.screenTable[Game.screen][2] == 2 && Game.blinkTimer >= 500) {
			Game.blinkPhase = (Game.blinkPhase + 1) & 1;
			Game.blinkTimer = 0;
			if (Game.screenTable[Game.screen][2] == 2 && Game.selectState == 5) {
				Game.winFrames++;
			}
		}
		updateAnimation();

		// The slide and fade values run only once started with a nonzero value; setScreen sets
		// slideX and slideY to 0, which stops them, and sets fadeT to 50, which then grows to 75,
		// 100 and so on.
		if (Game.slideX != 0) {
			Game.slideX += 40;
		}
		if (Game.slideY != 0) {
			Game.slideY += 25;
		}
		if (Game.fadeT != 0) {
			Game.fadeT += 25;
		}

		Game.updateFade();
		render();

		// musicDelay is a countdown in milliseconds of frame time; it fires once and is then set
		// to -1.
		if (Game.musicDelay > 0) {
			Game.musicDelay -= GameScreen.frameDelta;
			if (Game.musicDelay <= 0) {
				// Level and song list screens call showSelection instead of starting music
				// directly.
				if (Game.screenTable[Game.screen][2] != 2 && Game.screenTable[Game.screen][2] != 7) {
					if (Game.screen == 10) {
						Game.startLoadedMusic(0, 0, 999, 100, 0);
					} else if (Game.careerMode) {
						// In career mode the song is read through levelTable, which has 5 entries
						// per level, and songTable, which has 4 per song.
						Game.startLoadedMusic(0, Game.songTable[(Game.levelTable[(Game.currentLevel << 2) + Game.currentLevel + 0] << 2) + 0], 0,
								100, 0);
					} else {
						// freeLevelTable has 3 entries per currentLevel, and currentLevel has 3 per song: songIndex 2 on
						// difficulty 1 reads entry 21.
						Game.startLoadedMusic(0, Game.songTable[(Game.freeLevelTable[((3 * Game.songIndex + Game.freeDifficulty) << 1)
								+ 3 * Game.songIndex + Game.freeDifficulty + 0] << 2) + 0], 0, 100, 0);
						try {
							Game.runScript(Game.screenTable[Game.screen][3]);
						} catch (Exception e) {
						}
					}
				} else {
					GameFlow.showSelection();
				}
				// Setting -1 keeps this block from firing again until something sets a new
				// positive delay.
				Game.musicDelay = -1;
			}
		}

		switch (Game.screen) {
		case 0: {
			int i = 0;
			// highlightRow becomes the position of the cursor among the visible items that are not
			// spacers.
			for (int j = Game.scrollTop; j < (Game.screenTable[Game.screen].length - 4 >> 1) && i < 9; j++) {
				if (Game.screenTable[Game.screen][4 + j * 2 + 0] != -1) {
					if (j == Game.cursor) {
						Game.highlightRow = i;
					}
					i++;
				}
			}
			Game.updateHighlight();
			break;
		}
		case 2:
		case 7:
		case 10:
			Game.updateHighlight();
			break;
		case 5:
			Game.updateAwards();
			break;
		case 8:
			// Screen 8 has no spacers or scrolling, so the cursor is already the highlighted row.
			Game.highlightRow = Game.cursor;
			Game.updateHighlight();
			break;
		default:
			break;
		}

		// While a dialog is in state 1 or 2, normal screen input is skipped and only the dialog's
		// keys are read.
		if (Game.dialogState != 2 && Game.dialogState != 1) {
			handleCursorMove();
		} else {
			updateInputState();
			if (Game.screenTable[Game.screen][2] == 0) {
				// On type 0 screens, dialog state 3 stops the game through GameScreen.stop and
				// state 4 returns to the first item.
				drawDialog(307);
				if (Game.dialogState == 3) {
					GameScreen.stop();
					return;
				}
				if (Game.dialogState == 4) {
					Game.cursor = 0;
					return;
				}
			} else if (Game.screenTable[Game.screen][2] == 10) {
				if (Game.dialogState == 2) {
					drawDialog(306);
					return;
				}
				if (Game.dialogState == 3) {
					// A confirmed quit on screen type 10 plays the blink frames, leaves to the
					// title and opens dialog 5; confirmPending then blocks the back key.
					while (Game.countdown > 0) {
						Game.countdown--;
						drawDialog(306);
						GloftDJMT.canvas.repaint();
					}
					GameFlow.quitToTitle();
					Game.cursor = 0;
					Game.openDialog(5);
					Game.confirmPending = true;
					Game.setPanelMode(20);
					return;
				}
				if (Game.dialogState == 4) {
					while (Game.countdown > 0) {
						Game.countdown--;
						drawDialog(306);
						GloftDJMT.canvas.repaint();
					}
				}
			} else if (Game.screenTable[Game.screen][2] == 2) {
				// Level select screens show dialog 412 and do not read screen keys while it is
				// open.
				drawDialog(412);
				return;
			}
		}
	}

	/** Advances the dancer animation, pausing a random time between loops. */
	private static void updateAnimation() {
		// While animating, the dancers advance one cell per call; at the end of the loop they
		// start again at cell 0 after a pause chosen by randomRange(5, 50).
		Game.updateDancers();
		if (Game.frameSets[12] != null) {
			if (Game.animating) {
				if (Game.dancerFrame < Game.frameSets[12].getCellCount(0) - 1) {
					// On type 0 screens the pause is counted at the start of each loop:
					// dancerDelay climbs to dancerPause before the first cell advances, and then
					// stays there for the rest of the loop.
					if (Game.screenTable[Game.screen][2] == 0 && Game.dancerDelay < Game.dancerPause) {
						Game.dancerDelay++;
						return;
					}
					Game.dancerFrame++;
					return;
				}
				Game.dancerFrame = 0;
				// The random generator is seeded with the current time before each new pause is
				// drawn.
				GameScreen.seedRandom(System.currentTimeMillis());
				Game.dancerPause = GameScreen.randomRange(5, 50);
				Game.dancerDelay = 0;
				return;
			}
			// When not animating, the dancers stay on cell 0.
			Game.dancerFrame = 0;
		}
	}

	/** Returns true when every level of the current stage has a result. */
	static boolean isStageComplete() {
		// The last row of packTable never counts as complete; with 40 entries there are 10
		// stages, and stage 9 returns false.
		if (Game.stage >= Game.packTable.length / 4 - 1) {
			return false;
		}
		int count = 0;
		// A level counts as done when levelPercent is above 0; levels 8 to 11 all done gives count
		// 4, which equals 11 - 8 + 1.
		for (int i = Game.packTable[Game.stage * 4 + 0]; i <= Game.packTable[Game.stage * 4 + 1]; i++) {
			if (Game.levelPercent[i] > 0) {
				count++;
			}
		}
		if (count == Game.packTable[Game.stage * 4 + 1] - Game.packTable[Game.stage * 4 + 0] + 1) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the display state of each of the 5 lanes from its disabled flag, a two-bit field of
	 * laneBits[30] and a shared effect timer.
	 */
	static void updateEffects() {
		Game.effectTimer -= GameScreen.frameDelta;
		boolean triggered = false;
		for (int i = 0; i < 5; i++) {
			if (Game.laneDisabled[i] == 1) {
				Game.laneState[i] = -1;
			} else if (((Game.laneBits[30] >> (12 - (i << 1))) & 3) == 2) {
				Game.laneState[i] = 7;
			} else if (Game.laneType[i] == 1 && Game.effectTimer <= 0L) {
				Game.laneState[i] = 1;
				Game.laneFlash[i] = 5;
				triggered = true;
			} else {
				Game.laneState[i] = 0;
			}
		}

		if (triggered) {
			// The timer is reloaded only when some lane fired, using the fast delay in fastMode,
			// so it stays at or below 0 until a type 1 lane exists.
			Game.effectTimer = Game.fastMode ? Game.effectDelays[1] : Game.effectDelays[0];
		}
	}

	private static void processCheat() {
		// cheatCode is the number entered through handleKeys; only the listed values have an
		// effect.
		switch (Game.cheatCode) {
		case 37373:
			Game.showDebug = !Game.showDebug;
			break;
		case 77997:
			Game.cheat77997();
			break;
		case 13131:
			Game.cheat13131();
			break;
		case 79797:
			Game.allUnlocked = true;
			// Every level except the last one gets percent 1 if it has no result yet, which
			// unlocks it without changing any existing result.
			for (int i = 0; i < Game.levelCount - 1; i++) {
				if (Game.levelPercent[i] <= 0) {
					Game.levelPercent[i] = 1;
				}
			}
			Game.cheatCode = 0;
			return;
		case 31313:
			Game.cheat31313();
			break;
		case 99999:
			Game.cheatToggle = !Game.cheatToggle;
			break;
		case 39393:
			break;
		case 33333:
			Game.cheatCode = 0;
			return;
		case 19191:
			Game.cheat19191();
			break;
		case 99779:
			Game.cheat99779();
			break;
		default:
			// A code that matches nothing returns without clearing cheatCode.
			return;
		}
		Game.cheatCode = 0;
	}

	/**
	 * Maps keys to cheat digits while cheats are enabled: keys 6 to 15 give digits 0 to 9, keys 1,
	 * 3, 4 and 2 also give 2, 4, 6 and 8, and key 16 submits the code.
	 */
	static void handleKeys() {
		if (!Game.cheatEnabled) {
			return;
		}
		if (GameScreen.isKeyPressed(6)) {
			Game.enterCheatDigit(0);
		}

		if (GameScreen.isKeyPressed(7)) {
			Game.enterCheatDigit(1);
		}

		if (GameScreen.isKeyPressed(8) || GameScreen.isKeyPressed(1)) {
			Game.enterCheatDigit(2);
		}

		if (GameScreen.isKeyPressed(9)) {
			Game.enterCheatDigit(3);
		}

		if (GameScreen.isKeyPressed(10) || GameScreen.isKeyPressed(3)) {
			Game.enterCheatDigit(4);
		}

		if (GameScreen.isKeyPressed(11)) {
			Game.enterCheatDigit(5);
		}

		if (GameScreen.isKeyPressed(12) || GameScreen.isKeyPressed(4)) {
			Game.enterCheatDigit(6);
		}

		if (GameScreen.isKeyPressed(13)) {
			Game.enterCheatDigit(7);
		}

		if (GameScreen.isKeyPressed(14) || GameScreen.isKeyPressed(2)) {
			Game.enterCheatDigit(8);
		}

		if (GameScreen.isKeyPressed(15)) {
			Game.enterCheatDigit(9);
		}

		if (GameScreen.isKeyPressed(16)) {
			processCheat();
		}
	}

	/** Draws the memory and frame rate overlay. */
	static void drawDebugInfo() throws Exception {
		final Runtime runtime = Runtime.getRuntime();
		Game.debugText.delete(0, Game.debugText.length());

		Game.debugText.append("MEM (KB): ");
		// Memory is shown in KB by shifting bytes right by 10, so 2097152 bytes shows as 2048.
		Game.debugText.append(runtime.totalMemory() >> 10);
		Game.debugText.append("\n");

		Game.debugText.append("FREE (KB): ");
		Game.debugText.append(runtime.freeMemory() >> 10);
		Game.debugText.append("\n");

		Game.debugText.append("FPS: ");
		// The stored frame rate is divided by 100 for display.
		Game.debugText.append(GameScreen.fps / 100);
		Game.debugText.append("\n");

		drawCenteredText(0, Game.debugText.toString(), 10, 10, 20);
	}

	/** Counts the pending bonus into the total score step by step. */
	static void updateResults() throws Exception {
		switch (Game.resultPhase) {
		case 0:
			Game.resultTimer += GameScreen.frameDelta;
			// Phase 0 holds the counting back for 1200 ms of frame time; drawResults shows
			// the score lines only from phase 1.
			if (Game.resultTimer >= 1200) {
				Game.resultPhase = 1;
				return;
			}
			break;
		case 1:
			if (Game.pendingBonus > 0) {
				Game.resultTimer = 0;
				// Each call adds one step: the largest power of ten not above pendingBonus,
				// divided by 4 unless it is 1. With 3450 pending, 1000 gives steps of 250; with
				// 450, 100 gives 25; with 5 left, steps of 1. Because the step is never larger
				// than what is left, the count ends at exactly 0.
				for (int i = 1000000; i > 0; i /= 10) {
					if (Game.pendingBonus / i >= 1) {
						if (i != 1) {
							i >>= 2;
						}

						Game.totalScore += i;
						Game.pendingBonus -= i;
						if (Game.pendingBonus == 0) {
							Game.pendingBonus = 0;
							Game.resultPhase = 2;
						}
						return;
					}
				}
			}
			break;
		default:
			// up and down choose Yes or No in the Retry box of a failed run
			if (GameScreen.isKeyPressed(1) || GameScreen.isKeyPressed(2)) {
				Game.cursor ^= 1;
			}
			break;
		}
	}

	/** Draws the result page: song name, progress, counts and score. */
	private static void drawResults() throws Exception {
		// y starts at the progress line, and each line shown below it adds 12 px.
		int y = 75;
		if (Game.failPosition == -1L) {
			Game.frameSets[23].paintFrame(GameScreen.graphics, 1, 176, 148, 1);
		}

		String buf;
		// The song name comes from the career level's song through levelTable and songTable, or
		// from 238 + songIndex in free play.
		if (Game.careerMode) {
			buf = GameScreen.getString(Game.songTable[(Game.levelTable[(Game.currentLevel << 2) + Game.currentLevel + 0] << 2) + 0] + 238);
		} else {
			buf = GameScreen.getString(238 + Game.songIndex);
		}

		Game.fonts[6].measureText(buf);
		// A name wider than 171 px is split at half its characters into two lines, with the second
		// one lineHeight - 2 px lower.
		if (AnimationSequence.getMaxLineWidth() > 171) {
			drawText(11, Game.fonts[6], buf.substring(0, buf.length() / 2), 0, 40, 36);
			drawText(11, Game.fonts[6], buf.substring(buf.length() / 2, buf.length()), 0,
					40 + Game.fonts[6].lineHeight - 2, 36);
		} else {
			drawText(11, Game.fonts[6], buf, 0, 40, 36);
		}

		String text;
		if (Game.careerMode) {
			text = GameScreen.getString(Game.packTable[Game.pageCursor * 4 + 3]);
		} else {
			text = "";
		}
		drawText(2, Game.fonts[4], text, 10, 60, 36);
		drawText(7, Game.fonts[6], GameScreen.getString(269), 11, 75, 36);
		if (Game.failPosition == -1L) {
			drawText(10, Game.fonts[6], "100%", 160, 75, 40);
		} else if (Game.careerMode) {
			// Progress is failPosition as a percent of the level length from entry 1 of the
			// level's table; failPosition 3000 of 12000 shows 25%. The 100L keeps the product in
			// long.
			drawText(10, Game.fonts[6],
					"" + Game.failPosition * 100L / Game.levelTable[(Game.currentLevel << 2) + Game.currentLevel + 1] + "%", 160, 75, 40);
		} else {
			drawText(10, Game.fonts[6],
					"" + Game.failPosition * 100L / Game.freeLevelTable[(Game.currentLevel << 1) + Game.currentLevel + 1] + "%", 160, 75, 40);
		}
		y += 12;
		if (Game.failPosition == -1L) {
			drawText(7, Game.fonts[6], GameScreen.getString(270), 11, 87, 36);
			drawText(10, Game.fonts[6], "" + Game.correctHits + "/" + Game.totalNotes, 160, 87, 40);
			y += 12;
		}
		if (Game.failPosition == -1L) {
			drawText(7, Game.fonts[6], GameScreen.getString(271), 11, y, 36);
			drawText(10, Game.fonts[6], "" + Game.perfectCount + "/" + Game.totalNotes, 160, y, 40);
			y += 12;
		}
		drawText(7, Game.fonts[6], GameScreen.getString(272), 11, y, 36);
		// With no correct hits the perfect percent is shown as 0; otherwise it is perfectCount *
		// 100 / totalNotes.
		drawText(10, Game.fonts[6],
				"" + (Game.correctHits == 0 ? 0 : Game.perfectCount * 100 / Game.totalNotes) + "%", 160, y, 40);
		y += 24;

		// Phase 0 shows only the counts; the score lines appear from phase 1, and the retry box or
		// rating from phase 2.
		if (Game.resultPhase < 1) {
			return;
		}
		if (Game.failPosition == -1L) {
			drawText(7, Game.fonts[6], GameScreen.getString(273), 11, y, 36);
			drawText(10, Game.fonts[6], formatNumber(Game.score), 160, y, 40);
			y += 12;
		}
		if (Game.failPosition == -1L) {
			drawText(7, Game.fonts[6], GameScreen.getString(299), 11, y, 36);
			drawText(10, Game.fonts[6], formatNumber(Game.totalScore), 160, y, 40);
		}
		if (Game.resultPhase < 2) {
			return;
		}
		if (Game.failPosition != -1L) {
			text = GameScreen.getString(275);
			// The box height is 51 + 14 * (lines + 1); a message of 2 lines gives 93, so the box
			// covers y 105 to 198 and holds both choices.
			int height = 166 + 14 * (Game.fonts[6].wrap(GameScreen.getString(275), 140)[0] + 1) - 110 - 5;
			GameScreen.setColor(0x00000000);
			GameScreen.fillRect(10, 105, 156, height);
			GameScreen.setColor(0x009D3ABD);
			GameScreen.drawRect(10, 105, 156, height);
			drawFitText(11, Game.fonts[6], text, 20, 110, 146, 20, 0, 20);

			// The bar moves 18 px per choice, to match the choice lines at 148 and 166.
			int selectY = 148 + Game.cursor * 18;
			GameScreen.clip(11, selectY - 3, 155, selectY + 20);
			Game.frameSets[10].setPalette(1);
			Game.frameSets[10].paintFrame(GameScreen.graphics, 5, 11, selectY - 3, 0);
			GameScreen.clip(0, 0, 176, 220);

			if (Game.cursor == 0) {
				drawText(1, Game.fonts[6], GameScreen.getString(2), 70, 148, 20);
				drawText(0, Game.fonts[6], GameScreen.getString(3), 70, 166, 20);
				return;
			}
			drawText(0, Game.fonts[6], GameScreen.getString(2), 70, 148, 20);
			drawText(1, Game.fonts[6], GameScreen.getString(3), 70, 166, 20);
			return;
		}
		// The rating text, string 276 + rating, shows only after the whole bonus has been counted.
		if (Game.pendingBonus == 0) {
			drawText(11, Game.fonts[6], GameScreen.getString(274), 15, 180, 36);
			drawText(9, Game.fonts[6], GameScreen.getString(276 + Game.rating), 15, 192, 36);
		}
	}

	/**
	 * In the list, the cursor is the first visible line and moves by a page of 11. Paging past 157
	 * opens the credit pages one at a time, up to page 10, and leaves the cursor where it was. Key
	 * 3 steps back through the pages before scrolling the list.
	 */
	private static void handleCreditsKeys() {
		if (GameScreen.isKeyPressed(4)) {
			// From cursor 154, adding 11 gives 165, which is at least 157, so creditEntry goes up
			// and the cursor returns to 154.
			Game.cursor += 11;
			if (Game.cursor >= 157) {
				if (Game.creditEntry < 10) {
					Game.creditEntry++;
				}
				Game.cursor -= 11;
			}
			return;
		}
		if (GameScreen.isKeyPressed(3)) {
			if (Game.creditEntry != 0) {
				Game.creditEntry--;
				return;
			}
			Game.cursor -= 11;
			if (Game.cursor < 0) {
				Game.cursor = 0;
			}
		}
	}

	/** Draws a credits entry: title, quoted song name and its text lines. */
	private static void drawCredits(int song) throws Exception {
		int y = 50;
		// The heading is string 203, and the song name goes 10 px below it.
		drawCenteredText(0, GameScreen.getString(203), 88, 50, 17);
		y += 10;

		// One title is closed with "!" in place of the closing quotes.
		if (GameScreen.getString(238 + song).equals("THE BOMB")) {
			drawCenteredText(3, "''" + GameScreen.getString(238 + song) + "!", 88, 60, 17);
		} else {
			drawCenteredText(3, "''" + GameScreen.getString(238 + song) + "''", 88, 60, 17);
		}

		y += 10;
		// An entry's lines are strings creditRanges[song] up to, but not including,
		// creditRanges[song + 1]; each one advances 10 px per wrapped line.
		for (int m = Game.creditRanges[song]; m < Game.creditRanges[song + 1]; m++) {
			String str = GameScreen.getString(m);
			short[] lines = Game.fonts[4].wrap(str, 166);
			drawTextBox(0, str, 88, y, 166, 20, 0, 17);
			y += 10 * lines[0];
		}
	}

	/** Draws the credits list, or one credits entry when one is chosen. */
	private static void drawCreditsList() throws Exception {
		drawText(7, Game.fonts[6], GameScreen.getString(44), 88, 40, 17);
		if (Game.creditEntry != 0) {
			drawCredits(Game.creditEntry - 1);
		} else {
			int y = 55;
			// List lines are strings 46 to 202, 11 per page, 10 px apart, starting at cursor + 46.
			for (int j = Game.cursor; j < Game.cursor + 11 && j + 46 < 203; j++) {
				drawCenteredText(4, formatString(j + 46), 88, y, 17);
				y += 10;
			}
		}
		// The left arrow shows once the list has been paged forward, and the right arrow while
		// another page or credit page remains.
		if (Game.cursor != 0) {
			Game.leftArrow.setPosition(40, 170);
			Game.leftArrow.update(GameScreen.frameDelta);
			Game.leftArrow.paint();
		}
		if (Game.cursor <= 157 && Game.creditEntry < 10) {
			Game.rightArrow.setPosition(136, 170);
			if (Game.cursor != 0) {
				// The right arrow copies the left arrow's frame so that both animate in step.
				Game.rightArrow.setFrame(Game.leftArrow.frameIndex);
			} else {
				Game.rightArrow.update(GameScreen.frameDelta);
			}
			Game.rightArrow.paint();
		}
	}

	static void scrollList() throws Exception {
		if (GameScreen.isKeyPressed(4)) {
			Game.helpPage++;
			// helpPage cycles over 0 to 3: moving past 3 wraps to 0, and moving back from 0 wraps
			// to 3.
			if (Game.helpPage + 71 > 74) {
				Game.helpPage = 0;
				return;
			}
		} else if (GameScreen.isKeyPressed(3)) {
			Game.helpPage--;
			if (Game.helpPage < 0) {
				Game.helpPage = 3;
			}
		}
	}

	private static void handleHelpKeys() throws Exception {
		if (GameScreen.isKeyPressed(4)) {
			Game.helpPage++;
			// Help pages cycle over 0 to 4, and the text of each page is string 39 + helpPage.
			if (Game.helpPage + 39 > 43) {
				Game.helpPage = 0;
				return;
			}
		} else if (GameScreen.isKeyPressed(3)) {
			Game.helpPage--;
			if (Game.helpPage < 0) {
				Game.helpPage = 4;
			}
		}
	}

	/** Draws the current help page with its title between two arrows. */
	private static void drawHelp() throws Exception {
		int titleId = 0;
		// For the pages handled by handleHelpKeys, the title is string helpPage + 34.
		if (Game.helpPage + 39 < 394) {
			titleId = Game.helpPage + 34;
		}

		int titleWidth = Game.textWidth(GameScreen.getString(titleId), Game.fonts[6]);
		drawText(7, Game.fonts[6], GameScreen.getString(titleId), 88, 40, 17);
		drawFitText(4, Game.fonts[4], GameScreen.getString(Game.helpPage + 39), 88, 65, 170, 20, 0, 17);
		// The arrows sit 10 px outside the centered title; a 60 px title puts them at x 48 and
		// 128.
		Game.leftArrow.setPosition((176 - titleWidth) / 2 - 10, 38);
		Game.rightArrow.setPosition((176 + titleWidth) / 2 + 10, 38);
		Game.leftArrow.update(GameScreen.frameDelta);
		Game.leftArrow.paint();
		Game.rightArrow.update(GameScreen.frameDelta);
		Game.rightArrow.paint();
	}

	/** Moves the award cursor in the 5 by 4 grid. */
	private static void handleAwardKeys() {
		// Cursor and awardCursor move together over the 20 cells in order: up and down move by 5
		// inside the grid, left and right move by one and carry across row ends without wrapping
		// past 0 or 19. Every move starts a shake of 6 and marks the back buffer stale so that the
		// title of the new award is drawn.
		Game.updateAwardBlink();
		if (GameScreen.isKeyPressed(2)) {
			if ((Game.cursor + 5) < 20) {
				Game.cursor += 5;
				Game.awardCursor += 5;
				Game.awardShake = 6;
				Game.backBufferReady = false;
			}
			return;
		}
		if (GameScreen.isKeyPressed(1)) {
			if ((Game.cursor - 5) >= 0) {
				Game.cursor -= 5;
				Game.awardCursor -= 5;
				Game.awardShake = 6;
				Game.backBufferReady = false;
			}
			return;
		}
		if (GameScreen.isKeyPressed(3)) {
			if (Game.cursor > 0) {
				Game.cursor--;
				Game.awardCursor--;
				Game.awardShake = 6;
				Game.backBufferReady = false;
			}
			return;
		}
		if (GameScreen.isKeyPressed(4)) {
			if (Game.cursor < 19) {
				Game.cursor++;
				Game.awardCursor++;
				Game.awardShake = 6;
				Game.backBufferReady = false;
			}
		}
	}

	/** Draws the award grid and the description of the selected award. */
	private static void drawAwardGrid() throws Exception {
		for (int i = 0; i < 20; i++) {
			int column = i % 5;
			int row = i / 5;
			int x = 15 + column * 30;
			int y = 40 + row * 25;
			// awardTable has 6 entries per award: sprite, palette, cell, description when
			// unlocked, description when locked, and the bit number in the award masks.
			int sprite = Game.awardTable[i * 6];
			if ((Game.awardsUnlocked & 1 << Game.awardTable[i * 6 + 5]) != 0) {
				Game.awardSprites[sprite].setPalette(Game.awardTable[i * 6 + 1]);
				if (Game.cursor == i) {
					drawCenteredBlock(0, GameScreen.getString(Game.awardTable[i * 6 + 3]), 88, 193, 140, 38, 0);
					// The selected unlocked award moves 1 px on odd awardShake values, which makes
					// it jitter.
					y += Game.awardShake % 2;
				}
			} else {
				Game.awardSprites[sprite].setPalette(1);
				if (Game.cursor == i) {
					// A locked award uses palette 1 and shows its locked description, centered at
					// x 84 instead of 88.
					drawCenteredBlock(0, GameScreen.getString(Game.awardTable[i * 6 + 4]), 84, 193, 140, 38, 0);
				}
			}
			// Newly earned awards are hidden while awardBlink is nonzero, which makes them blink.
			if ((Game.newAwards & 1 << Game.awardTable[i * 6 + 5]) == 0 || Game.awardBlink == 0) {
				Game.awardSprites[sprite].drawCellSimple(GameScreen.graphics, Game.awardTable[i * 6 + 2], x, y, 0);
			}
		}
	}

	/** Draws the character image with the row of awards just earned. */
	private static void drawEarnedAwards() throws Exception {
		// Loading works as in drawImageView, with the slide chosen by character instead of the
		// cursor.
		if (!Game.loadingShown) {
			GameScreen.graphics.fillRect(0, 100, 176, 20);
			GameScreen.graphics.setColor(0);
			Game.fonts[4].drawString(GameScreen.graphics, GameScreen.getString(4), 88, 110, 3);
			Game.loadingShown = true;
			Game.loading = true;
			return;
		}
		if (Game.loadedSlide != Game.character || Game.slideSprites[Game.character] == null) {
			if (Game.loadedSlide < Game.slideIds.length && Game.slideSprites[Game.loadedSlide] != null) {
				Game.slideSprites[Game.loadedSlide].releasePixelData();
				Game.slideSprites[Game.loadedSlide] = null;
			}
			GameScreen.openResourceFile("/2");
			Game.slideSprites[Game.character] = new AnimationSequence();
			Game.slideSprites[Game.character].loadFont(GameScreen.readChunk(Game.slideIds[Game.character]), 0);
			GameScreen.closeStream();
			Game.loadedSlide = Game.character;
		}
		Game.loading = false;
		Game.slideSprites[Game.character].drawCellSimple(GameScreen.graphics, 0,
				176 + Game.slideSprites[Game.character].getBoundsWidth(0) >> 1, 165, 0);

		Game.frameSets[23].paintFrame(GameScreen.graphics, 1, 0, 148, 0);
		GameScreen.setColor(7557028);
		GameScreen.drawLine(0, 165, 176, 165);
		drawCenteredBlock(0, GameScreen.getString(388), 88, 190, 160, 38, 0);

		int earnedCount = 0;
		for (int m = 0; m < 20; m++) {
			if ((Game.awardsEarned & 1 << Game.awardTable[m * 6 + 5]) != 0) {
				// earnedList collects the grid indices of the awards whose bits are set in
				// awardsEarned.
				Game.earnedList[earnedCount++] = m;
			}
		}
		int awardWidth = Game.awardSprites[0].getBoundsWidth(0);
		// The row of awards is centered with each award overlapping the next by 2 px: 3 awards 20
		// px wide take 56 px, so x starts at 60 and steps by 18.
		int x = 176 - (earnedCount * awardWidth + (earnedCount - 1) * -2) >> 1;
		for (int m = 0; m < earnedCount; m++) {
			Game.awardSprites[Game.awardTable[Game.earnedList[m] * 6]]
					.setPalette(Game.awardTable[Game.earnedList[m] * 6 + 1]);
			Game.awardSprites[Game.awardTable[Game.earnedList[m] * 6]].drawCellSimple(GameScreen.graphics,
					Game.awardTable[Game.earnedList[m] * 6 + 2], x, 135, 0);
			x += awardWidth - 2;
		}
	}

	/** Unlocks every award whose condition is now met; returns true if any was unlocked. */
	static boolean checkAchievements() {
		boolean unlocked = false;
		// awardsEarned is cleared first, so it holds only the awards that this call unlocks.
		Game.awardsEarned = 0;
		// Score awards depend on difficulty: 0 and 1 unlock three awards each at 6000, 9000 and
		// 12000, and 2 unlocks three at 10000, 12000 and 14000. Award n is tested with bit 1 << n.
		if (Game.difficulty == 0) {
			if (Game.score > 6000 && (Game.awardsUnlocked & 0x01) == 0) {
				Game.unlockAward(0);
				unlocked = true;
			}
			if (Game.score > 9000 && (Game.awardsUnlocked & 0x02) == 0) {
				Game.unlockAward(1);
				unlocked = true;
			}
			if (Game.score > 12000 && (Game.awardsUnlocked & 0x04) == 0) {
				Game.unlockAward(2);
				unlocked = true;
			}
		} else if (Game.difficulty == 1) {
			if (Game.score > 6000 && (Game.awardsUnlocked & 0x08) == 0) {
				Game.unlockAward(3);
				unlocked = true;
			}
			if (Game.score > 9000 && (Game.awardsUnlocked & 0x10) == 0) {
				Game.unlockAward(4);
				unlocked = true;
			}
			if (Game.score > 12000 && (Game.awardsUnlocked & 0x20) == 0) {
				Game.unlockAward(5);
				unlocked = true;
			}
		} else if (Game.difficulty == 2) {
			if (Game.score > 10000 && (Game.awardsUnlocked & 0x40) == 0) {
				Game.unlockAward(6);
				unlocked = true;
			}
			if (Game.score > 12000 && (Game.awardsUnlocked & 0x80) == 0) {
				Game.unlockAward(7);
				unlocked = true;
			}
			if (Game.score > 14000 && (Game.awardsUnlocked & 0x100) == 0) {
				Game.unlockAward(8);
				unlocked = true;
			}
		}
		GameRenderer.computeMaxLevel();
		int stageReached;
		// The stage is forced to 10 on level 39: maxLevel 25 gives 6 and unlocks
		// awards 9, 10 and 11.
		if (Game.maxLevel == 39) {
			stageReached = 10;
		} else {
			stageReached = Game.maxLevel / 4;
		}

		// Stage awards 9 to 12 need stage 2, 4, 6 and 8.
		if (stageReached >= 2 && (Game.awardsUnlocked & 0x200) == 0) {
			Game.unlockAward(9);
			unlocked = true;
		}
		if (stageReached >= 4 && (Game.awardsUnlocked & 0x400) == 0) {
			Game.unlockAward(10);
			unlocked = true;
		}
		if (stageReached >= 6 && (Game.awardsUnlocked & 0x800) == 0) {
			Game.unlockAward(11);
			unlocked = true;
		}
		if (stageReached >= 8 && (Game.awardsUnlocked & 0x1000) == 0) {
			Game.unlockAward(12);
			unlocked = true;
		}
		if (Game.levelPercent[39] > 0 && (Game.awardsUnlocked & 0x2000) == 0) {
			Game.unlockAward(13);
			unlocked = true;
		}
		boolean allMet = true;
		// Award 14 needs a result on every one of the 40 levels.
		if ((Game.awardsUnlocked & 0x4000) == 0) {
			for (int i = 39; i >= 0; i--) {
				if (Game.levelPercent[i] <= 0) {
					allMet = false;
				}
			}
			if (allMet) {
				Game.unlockAward(14);
				unlocked = true;
			}
		}
		allMet = true;
		if ((Game.awardsUnlocked & 0x8000) == 0) {
			for (int i = 39; i >= 0; i--) {
				// Awards 15 and 16 need every level at 4 and at 5 stars.
				if (Game.starCount(Game.levelPercent[i]) < 4) {
					allMet = false;
					break;
				}
			}
			if (allMet) {
				Game.unlockAward(15);
				unlocked = true;
			}
		}
		allMet = true;
		if ((Game.awardsUnlocked & 0x10000) == 0) {
			for (int i = 39; i >= 0; i--) {
				if (Game.starCount(Game.levelPercent[i]) < 5) {
					allMet = false;
					break;
				}
			}
			if (allMet) {
				Game.unlockAward(16);
				unlocked = true;
			}
		}
		allMet = true;
		if ((Game.awardsUnlocked & 0x20000) == 0) {
			for (int i = 9; i >= 0; i--) {
				// Awards 17 to 19 need all 10 songs at 100 in songStats on difficulty 0, 1 and 2,
				// which sit in the 3 slots kept per song.
				if (Game.songStats[3 * i] < 100) {
					allMet = false;
					break;
				}
			}
			if (allMet) {
				Game.unlockAward(17);
				unlocked = true;
			}
		}
		allMet = true;
		if ((Game.awardsUnlocked & 0x40000) == 0) {
			for (int i = 9; i >= 0; i--) {
				if (Game.songStats[3 * i + 1] < 100) {
					allMet = false;
					break;
				}
			}
			if (allMet) {
				Game.unlockAward(18);
				unlocked = true;
			}
		}
		allMet = true;
		if ((Game.awardsUnlocked & 0x80000) == 0) {
			for (int i = 9; i >= 0; i--) {
				if (Game.songStats[3 * i + 2] < 100) {
					allMet = false;
					break;
				}
			}
			if (allMet) {
				Game.unlockAward(19);
				unlocked = true;
			}
		}
		// The save is written whether or not an award was unlocked.
		GameFlow.writeSaveData();
		return unlocked;
	}

	/** Handles the keys of the open yes/no dialog. */
	static void updateInputState() throws Exception {
		// On a state change or state entry, the choice returns to the first option.
		if (Game.stateChanged || Game.stateEntered) {
			Game.dialogChoice = 0;
		}
		Game.updateScroll();
		switch (Game.dialogState) {
		case 1:
			// State 1 waits for a confirm key and then moves to 5, which restores the panel mode
			// saved before the dialog.
			if (GameScreen.prevKeyState[5] >= 0 && !GameScreen.isKeyPressed(18)) {
				return;
			}
			Game.dialogState = 5;
			break;
		case 2:
			Game.updateScroll();
			if (GameScreen.isKeyPressed(1) || GameScreen.isKeyPressed(2)) {
				// Up or down flips the choice between 0 and 1.
				Game.dialogChoice = (Game.dialogChoice + 1) & 1;
				return;
			}
			if (GameScreen.isKeyPressed(18) || GameScreen.prevKeyState[5] < 0) {
				// countdown 6 makes the caller's loop blink the chosen line.
				Game.countdown = 6;
				// Choice 0 moves to state 4 and falls through to restore the panel mode; choice 1
				// moves to state 3 and restores it right here.
				if (Game.dialogChoice == 0) {
					Game.dialogState = 4;
					break;
				}
				Game.dialogState = 3;
				Game.setPanelMode(Game.savedPanelMode);
				Game.redraw = true;
				return;
			}
			return;
		case 3:
		case 4:
		case 5:
			break;
		default:
			return;
		}
		Game.setPanelMode(Game.savedPanelMode);
	}

	/** Draws the given text in the middle or lower part of the screen. */
	static void drawTitle(int type, boolean active) throws Exception {
		int i;
		// An active text is placed around y 110, otherwise around y 165.
		if (active) {
			i = 110;
		} else {
			i = 165;
		}
		if (Game.textState == 42 && type != -1) {
			// With an active text and a dialog in state 2, 3 or 4, the block is drawn 11 px
			// higher.
			if (active && (Game.dialogState == 2 || Game.dialogState == 3 || Game.dialogState == 4)) {
				drawCenteredBlock(0, formatString(type), 88, i + 10, 172, 38, 0);
				return;
			}
			drawCenteredBlock(0, formatString(type), 88, i + 21, 172, 38, 0);
		}
	}

	/** Draws the dialog box frame at the given y with the text of the given string id. */
	static void drawHeader(int type, int currY) throws Exception {
		// The box height is 118 + 14 * lines + bar height - currY; with currY 60, 2 lines and a 16
		// px bar it is 102 px.
		int y = 103 + (14 * Game.fonts[6].wrap(formatString(type), 150)[0] + Game.frameSets[10].getBoundsHeight(2))
				+ 15 - currY;
		GameScreen.setColor(0x00000000);
		GameScreen.fillRect(10, currY, 156, y);
		GameScreen.setColor(0x009D3ABD);
		GameScreen.drawRect(10, currY, 156, y);
		if (Game.textState == 42 && type != -1) {
			drawFitText(11, Game.fonts[6], formatString(type), 12, currY + 10, 150, 20, 0, 20);
		}
	}

	/** Draws a dialog with the given text and two choices. */
	static void drawDialog(int type) throws Exception {
		// The line count places the choices under the message text.
		short lines = Game.fonts[6].wrap(formatString(type), 150)[0];
		drawHeader(type, 60);
		if (Game.textState != 42) {
			return;
		}

		int palette = 1;
		int fromY = 100 + Game.dialogChoice * 18 - 3;
		// The choices start 10 px per message line below y 101, with the second 18 px lower.
		int currY = 101 + 10 * lines;
		GameScreen.clip(11, fromY, 155, fromY + 20);
		Game.frameSets[10].setPalette(1);
		Game.frameSets[10].paintFrame(GameScreen.graphics, 5, 11, currY + Game.dialogChoice * 18 - 3 - 1, 0);
		GameScreen.clip(0, 0, 176, 220);
		// The choices stay visible after the dialog closes only while the blink countdown runs.
		if (Game.dialogState == 2 || Game.countdown > 0) {
			// GameScreen state 7 uses strings 3 and 2 for the choices; other states use 38 and 37.
			if (GameScreen.state == 7) {
				if (Game.dialogChoice == 0) {
					if (Game.countdown > 0 && Game.countdown % 2 == 0) {
						palette = 3;
					}
					drawText(palette, Game.fonts[6], GameScreen.getString(3), 70, currY, 20);
					drawText(0, Game.fonts[6], GameScreen.getString(2), 70, currY + 18, 20);
					return;
				}
				if (Game.countdown > 0 && Game.countdown % 2 == 0) {
					palette = 3;
				}
				drawText(0, Game.fonts[6], GameScreen.getString(3), 70, currY, 20);
				drawText(palette, Game.fonts[6], GameScreen.getString(2), 70, currY + 18, 20);
				return;
			}
			if (Game.dialogChoice == 0) {
				if (Game.countdown > 0 && Game.countdown % 2 == 0) {
					palette = 3;
				}
				drawText(palette, Game.fonts[6], GameScreen.getString(38), 70, currY, 20);
				drawText(0, Game.fonts[6], GameScreen.getString(37), 70, currY + 18, 20);
				return;
			}
			if (Game.countdown > 0 && Game.countdown % 2 == 0) {
				palette = 3;
			}
			drawText(0, Game.fonts[6], GameScreen.getString(38), 70, currY, 20);
			drawText(palette, Game.fonts[6], GameScreen.getString(37), 70, currY + 18, 20);
		}
	}

	/**
	 * Moves through songs in pages of 4, where page 2 holds 2, and lets the cursor go down only
	 * while the song index is below unlockedSongs. Each move resets infoTimer and schedules the
	 * preview 282 + cursor.
	 */
	private static void handleSongSelect() throws Exception {
		if (GameScreen.isKeyPressed(2)) {
			if (Game.songPage * 4 + Game.cursor < Game.unlockedSongs) {
				int pageSize = 2 == Game.songPage ? 2 : 4;
				Game.cursor++;
				// Going past the last row opens the next page at row 0; on page 2 the cursor is
				// held on its last row.
				if (Game.cursor >= pageSize) {
					Game.songPage++;
					if (Game.songPage >= 3) {
						Game.songPage = 2;
						Game.cursor--;
						return;
					}
					Game.cursor = 0;
				}
				Game.infoTimer = 0;
				Game.schedulePreview(282 + Game.cursor);
				return;
			}
		} else if (GameScreen.isKeyPressed(1)) {
			Game.cursor--;
			if (Game.cursor < 0) {
				Game.songPage--;
				if (Game.songPage < 0) {
					Game.songPage = 0;
					Game.cursor = 0;
					return;
				}
				// Going up from row 0 opens the previous page at row 3, and page 0 stops at row 0.
				Game.cursor = 3;
			}
			Game.infoTimer = 0;
			Game.schedulePreview(282 + Game.cursor);
		}
	}

	/** Draws one page of the song list with stars; names too wide scroll back and forth. */
	private static void drawSongList() throws Exception {
		int y = 40;
		for (int row = 0; row < 4; row++) {
			int song;
			// Rows are drawn for song indexes up to and including unlockedSongs.
			if ((song = row + Game.songPage * 4) <= Game.unlockedSongs) {
				String name = GameScreen.getString(238 + song);
				int palette = 7;
				MusicPlayer icon = Game.starIcon;
				if (row == Game.cursor) {
					palette = 11;
					if (Game.countdown > 0 && Game.countdown % 2 == 0) {
						palette = 3;
					}
					icon = Game.selectedStarIcon;
				}
				// The stars are the star count of the song's result on the current free-play
				// difficulty, spaced one star width plus 2 px apart.
				int stars = Game.starCount(Game.songStats[3 * song + Game.freeDifficulty]);
				for (int s = 0; s < stars; s++) {
					icon.setPosition(4 + s * (Game.frameSets[1].getBoundsWidth(0) + 2), y + 1);
					icon.paint();
				}
				int width = Game.textWidth(name, Game.fonts[6]);
				// scrollLimit is how far the name overruns the screen: a 200 px name gives 32, so
				// it scrolls between x 8 and -32.
				Game.scrollLimit = Game.textWidth(name, Game.fonts[6]) + 8 - 176;
				// Names wider than 172 px bounce one px per frame between x 8 and -scrollLimit.
				// The bounds are hit exactly only if textScrollX starts between them.
				if (width > 172) {
					if (Game.textScrollX == 8) {
						Game.scrollRight = false;
					} else if (Game.textScrollX == -Game.scrollLimit) {
						Game.scrollRight = true;
					}
					if (Game.scrollRight) {
						Game.textScrollX++;
					} else {
						Game.textScrollX--;
					}
					drawText(palette, Game.fonts[6], name, Game.textScrollX,
							y + Game.frameSets[1].getBoundsHeight(0) + 2, 20);
				} else {
					drawText(palette, Game.fonts[6], name, 4, y + Game.frameSets[1].getBoundsHeight(0) + 2, 20);
				}
				y += 26;
			}
		}
		int frame = -1;
		if (Game.songPage > 0) {
			Game.upArrow.update(GameScreen.frameDelta);
			Game.upArrow.paint();
			frame = Game.upArrow.frameIndex;
		}
		// The down arrow shows when a later page exists; when the up arrow is shown too, the down
		// arrow copies its frame.
		if (Game.songPage < 2 && Game.songPage < Game.unlockedSongs / 4) {
			if (frame != -1) {
				Game.downArrow.setFrame(frame);
			} else {
				Game.downArrow.update(GameScreen.frameDelta);
			}
			Game.downArrow.paint();
		}
		Game.selectedStarIcon.update(GameScreen.frameDelta);
		Game.starIcon.update(GameScreen.frameDelta);
	}

	/** Draws the preview sprite of the selected item with its label and description. */
	private static void drawPortrait() throws Exception {
		// The panel frames are drawn before the loading check, so they show on the loading frame
		// as well.
		Game.frameSets[23].paintFrame(GameScreen.graphics, 1, 0, 145, 0);
		Game.frameSets[23].paintFrame(GameScreen.graphics, 2, 0, 30, 0);
		if (!Game.loadingShown) {
			GameScreen.graphics.fillRect(0, 100, 176, 20);
			GameScreen.graphics.setColor(0);
			Game.fonts[4].drawString(GameScreen.graphics, GameScreen.getString(4), 88, 110, 3);
			Game.loadingShown = true;
			Game.loading = true;
			return;
		}
		// Here loadedSlide holds a sprite id, while drawImageView and drawEarnedAwards store a
		// slide index in it.
		if (Game.frameSets[Game.previewIds[Game.cursor]] == null || Game.loadedSlide != Game.previewIds[Game.cursor]) {
			// Only a frame set whose id lies between the first and last preview ids is freed, so
			// other frame sets are kept.
			if (Game.loadedSlide >= Game.previewIds[0] && Game.loadedSlide <= Game.previewIds[Game.previewIds.length - 1]
					&& Game.frameSets[Game.loadedSlide] != null) {
				Game.frameSets[Game.loadedSlide].releasePixelData();
				Game.frameSets[Game.loadedSlide] = null;
			}
			GameScreen.openResourceFile("/2");
			Game.loadFrameSet(Game.previewIds[Game.cursor], false);
			GameScreen.closeStream();
			Game.loadedSlide = Game.previewIds[Game.cursor];
		}
		Game.loading = false;
		Game.frameSets[Game.previewIds[Game.cursor]].paintFrame(GameScreen.graphics, 2, 15, 48, 0);
		Game.textWidth(GameScreen.getString(Game.screenTable[Game.screen][4 + Game.cursor * 2 + 0]), Game.fonts[6]);
		// The label of the selected item is drawn on a bar in font 4 at the top left.
		drawBarText(GameScreen.getString(Game.screenTable[Game.screen][4 + Game.cursor * 2 + 0]), Game.fonts[4], 2, 0,
				32, 14);
		Game.leftArrow.setPosition(20, 145);
		Game.leftArrow.update(GameScreen.frameDelta);
		Game.leftArrow.paint();
		Game.rightArrow.setPosition(156, 145);
		Game.rightArrow.update(GameScreen.frameDelta);
		Game.rightArrow.paint();
		// The description is string 384 + cursor.
		drawTextBox(0, GameScreen.getString(384 + Game.cursor), 88, 163, 150, 38, 0, 17);
	}

	/**
	 * Draws a line in font 4 with the palette rules of drawText.
	 */
	static void drawCenteredText(int palette, String str, int anchorX, int anchorY, int anchor) throws Exception {
		drawText(palette, Game.fonts[4], str, anchorX, anchorY, anchor);
	}

	/** Draws one line of text; a leading "\\n" skips it, a leading "\\1" switches to palette 2. */
	static void drawText(int palette, AnimationSequence font, String str, int anchorX, int anchorY, int anchor)
			throws Exception {
		if (str == null) {
			return;
		}
		if (str.startsWith("\\n")) {
			return;
		}
		if (str.startsWith("\\1")) {
			font.setPalette(2);
			str = str.substring("\\1".length());
		} else {
			font.setPalette(palette);
		}
		font.drawString(GameScreen.graphics, str, anchorX, anchorY, anchor);
	}

	/** Draws word-wrapped text with font 4. */
	static void drawTextBox(int palette, String str, int anchorX, int anchorY, int width, int height,
			int firstLine, int anchor) throws Exception {
		// Here the "\1" prefix selects palette 3, where drawText uses palette 2.
		if (str.startsWith("\\1")) {
			Game.fonts[4].setPalette(3);
			str = str.substring("\\1".length());
		} else {
			Game.fonts[4].setPalette(palette);
		}
		// lineSpacing -1 is also used by drawFitText.
		Game.fonts[4].lineSpacing = -1;
		short[] textLines = Game.fonts[4].wrap(str, width);
		// The value passed before the anchor is 16 on help screens in state 7 and in state 10 with
		// mode 3 and subState 1, 17 in state 8, and 15 otherwise.
		if ((GameScreen.state == 7 && Game.screenTable[Game.screen][2] == 12)
				|| (GameScreen.state == 10 && Game.mode == 3 && Game.subState == 1)) {
			Game.fonts[4].drawWrapped(GameScreen.graphics, str, textLines, anchorX, anchorY, firstLine, 16, anchor);
			return;
		}
		if (GameScreen.state == 8) {
			Game.fonts[4].drawWrapped(GameScreen.graphics, str, textLines, anchorX, anchorY, firstLine, 17, anchor);
			return;
		}
		Game.fonts[4].drawWrapped(GameScreen.graphics, str, textLines, anchorX, anchorY, firstLine, 15, anchor);
	}

	/** Draws word-wrapped text with font 8. */
	static void drawSmallText(int palette, String str, int anchorX, int anchorY, int width, int height,
			int firstLine, int anchor) throws Exception {
		// The "\1" prefix is removed, but the palette passed in is used as it is.
		if (str.startsWith("\\1")) {
			str = str.substring("\\1".length());
		}
		short[] textLines = Game.fonts[8].wrap(str, width);
		Game.fonts[8].setPalette(palette);
		// Font 8 is drawn with a line spacing of 11.
		Game.fonts[8].lineSpacing = 11;
		Game.fonts[8].drawWrapped(GameScreen.graphics, str, textLines, anchorX, anchorY, firstLine, 15, anchor);
	}

	/** Draws word-wrapped text with the given font. */
	static void drawFitText(int palette, AnimationSequence font, String str, int anchorX, int anchorY, int width, int height,
			int firstLine, int anchor) {
		// Like drawTextBox, but with any font, a fixed value of 15 before the anchor, and the "\1"
		// prefix removed without changing the palette.
		if (str.startsWith("\\1")) {
			str = str.substring("\\1".length());
		}
		short[] textLines = font.wrap(str, width);
		font.setPalette(palette);
		font.lineSpacing = -1;
		font.drawWrapped(GameScreen.graphics, str, textLines, anchorX, anchorY, firstLine, 15, anchor);
	}

	/** Draws word-wrapped text vertically centered on anchorY. */
	static void drawCenteredBlock(int palette, String str, int anchorX, int anchorY, int width, int height,
			int firstLine) throws Exception {
		// At most 15 lines count: firstLine is subtracted only when fewer than 15 lines remain
		// after it, and a count of 15 or more is capped at 15.
		int lineCount = Game.fonts[4].wrap(str, width)[0];
		int visible = 15;
		if (lineCount - firstLine < 15) {
			lineCount -= firstLine;
		}
		if (15 > lineCount) {
			visible = lineCount;
		}
		// The block is raised by half of 10 px per line; 4 lines start 20 px above anchorY.
		drawTextBox(palette, str, anchorX, anchorY - (10 * visible >> 1), width, height, firstLine, 17);
	}

	/** Loads a string and replaces its "NAME" and "VERSION" placeholders. */
	static String formatString(int id) {
		String str = GameScreen.getString(id);
		// NAME is replaced by string 20 + character, the name of the chosen character.
		String name = GameScreen.getString(20 + Game.character);
		// Each pass replaces the first remaining "NAME", so every one in the string gets replaced.
		for (int i = 0; (i = str.indexOf("NAME")) != -1;) {
			str = new StringBuffer()
					.append(str.substring(0, i))
					.append(name)
					.append(str.substring(i + "NAME".length())).toString();
		}
		for (int i = 0; (i = str.indexOf("VERSION")) != -1;) {
			str = new StringBuffer()
					.append(str.substring(0, i))
					.append(GameScreen.midlet.getAppProperty("MIDlet-Version"))
					.append(str.substring(i + "VERSION".length())).toString();
		}
		return str;
	}

	/** Formats a number with thousands separators (e.g., "1,000,000"). */
	static String formatNumber(int number) {
		// Groups of three digits are taken from the right and zero-padded: 1234567 gives ",567",
		// then ",234", then the leading "1", giving "1,234,567". 1000 gives "1,000".
		String str = "";
		boolean flag = number / 1000 > 0;
		for (; flag; flag = (number /= 1000) / 1000 > 0) {
			int i = number % 1000;
			if (i < 10) {
				str = (new StringBuffer(",00")).append(i).append(str).toString();
			} else if (i < 100) {
				str = (new StringBuffer(",0")).append(i).append(str).toString();
			} else {
				str = (new StringBuffer(",")).append(number % 1000).append(str).toString();
			}
		}

		// The leading part is added when it is nonzero or when there were no groups, so 0 prints
		// "0"; a negative number has no groups and prints as it is.
		if (number != 0 || str.equals("")) {
			str = String.valueOf(number) + str;
		}
		return str;
	}

	/** Updates the title screen; the key that leaves it opens the menu. */
	static void updateTitle() throws Exception {
		// On the first frame of the state, the title is prepared, sound "/6" is loaded, the music
		// starts and script 1 runs; after that the music is restarted whenever it has stopped.
		if (Game.stateEntered) {
			Game.prepareTitle();
			MusicPlayer.prepareSound("/6", 0);
			Game.startLoadedMusic(0, 0, 999, 100, 0);
			try {
				Game.runScript(1);
			} catch (Exception e) {
			}
		} else if (!MusicPlayer.isPlaying(0)) {
			Game.startLoadedMusic(0, 0, 999, 100, 0);
		}
		Game.splashFrame++;
		// A negative prevKeyState[5] leaves the title for engine state 7 and marks the screen and
		// back buffer for a full redraw.
		if (GameScreen.prevKeyState[5] < 0) {
			GameScreen.state = 7;
			Game.redraw = true;
			Game.backBufferReady = false;
			Game.enterMenu();
			try {
				Game.runScript(1);
				return;
			} catch (Exception e) {
				return;
			}
		}
		drawTitleScreen();
	}

	/** Draws the title screen with its blinking prompt. */
	private static void drawTitleScreen() throws Exception {
		Game.introDone = true;
		GameScreen.drawImage(Game.titleImage, 88, 110, 3);
		// Bit 2 of splashFrame turns the prompt on for 4 frames and off for the next 4.
		if (((Game.splashFrame >> 2) & 0x01) == 0) {
			drawCenteredText(0, GameScreen.getString(319), 88, 195, 3);
		}
		drawCenteredText(0, GameScreen.getString(46), 88, 207, 17);
	}

	/** Draws the status bar at the bottom of the screen (hint, or difficulty and best score). */
	static void drawStatusBar() throws Exception {
		// No bar is drawn on type 9 screens, or on level select screens outside selectState 1.
		if ((Game.screenTable[Game.screen][2] == 2 && Game.selectState != 1) || Game.screenTable[Game.screen][2] == 9) {
			return;
		}

		GameScreen.setColor(7557028);
		GameScreen.drawLine(0, 180, 176, 180);
		if (Game.textState == 42) {
			if (Game.screenTable[Game.screen][2] != 2 && Game.screenTable[Game.screen][2] != 7) {
				// Other screens show the hint text from hintLines on, and a blinking "..." once
				// hintTimer passes 500.
				drawCenteredBlock(2, formatString(Game.hintId), 44, 186, 84, 38, Game.hintLines);
				if (Game.hintTimer > 500 && Game.blinkPhase == 0) {
					drawCenteredText(2, "...", 83, 201, 24);
					return;
				}
			} else {
				if (Game.selectState == 3) {
					return;
				}
				int i = 0;
				if (Game.careerMode) {
					// In career mode, the value in entry [2] of the song's songTable row picks the
					// difficulty label: 10, 5, 1 and 2 give labels 0 to 3, and any other value
					// gives 0.
					if (Game.songTable[(Game.levelTable[(Game.currentLevel << 2) + Game.currentLevel + 0] << 2) + 2] == 10) {
						i = 0;
					} else if (Game.songTable[(Game.levelTable[(Game.currentLevel << 2) + Game.currentLevel + 0] << 2) + 2] == 5) {
						i = 1;
					} else if (Game.songTable[(Game.levelTable[(Game.currentLevel << 2) + Game.currentLevel + 0] << 2) + 2] == 1) {
						i = 2;
					} else if (Game.songTable[(Game.levelTable[(Game.currentLevel << 2) + Game.currentLevel + 0] << 2) + 2] == 2) {
						i = 3;
					}
				} else {
					i = Game.freeDifficulty;
				}

				drawCenteredText(2, GameScreen.getString(i + 294), 16, 160, 20);
				drawCenteredText(2, GameScreen.getString(298), 16, 170, 20);
				if (Game.careerMode) {
					// The best score comes from levelScore in career mode, or from stageScore with
					// 3 slots per song in free play.
					drawCenteredText(2, formatNumber(Game.levelScore[Game.currentLevel]), 160, 170, 24);
					return;
				}
				drawCenteredText(2, formatNumber(Game.stageScore[3 * (Game.cursor + Game.songPage * 4) + Game.freeDifficulty]),
						160, 170, 24);
			}
		}
	}

	/** Draws the screen title and subtitle into the back buffer. */
	private static void drawOverlay() throws Exception {
		int palette = 0;
		String str = null;
		String buf;
		// The title string is chosen by screen type and number, in this order; a screen with no
		// title entry, [1] set to -1, draws nothing.
		if (Game.screenTable[Game.screen][2] == 4) {
			buf = GameScreen.getString(411) + " " + (Game.pageCursor + 1);
		} else if (Game.screenTable[Game.screen][2] == 0 && Game.screen == 8) {
			buf = GameScreen.getString(18);
		} else if (Game.screen == 7) {
			buf = GameScreen.getString(16);
		} else if (Game.screen == 1) {
			buf = GameScreen.getString(15);
		} else if (Game.screen == 9) {
			buf = GameScreen.getString(17);
		} else if (Game.screenTable[Game.screen][2] != 2 && Game.screenTable[Game.screen][2] != 7) {
			if (Game.screenTable[Game.screen][2] == 1 && !Game.careerMode) {
				buf = GameScreen.getString(9);
			} else if (Game.screenTable[Game.screen][2] == 9) {
				buf = GameScreen.getString(Game.screenTable[Game.screen][4 + Game.cursor * 2 + 0]);
				palette = 2;
				str = "";
			} else {
				if (Game.screenTable[Game.screen][1] == -1) {
					return;
				}
				buf = GameScreen.getString(Game.screenTable[Game.screen][1]);
			}
		} else if (Game.screenTable[Game.screen][2] == 2 && Game.careerMode) {
			buf = GameScreen.getString(Game.packTable[Game.pageCursor * 4 + 2]);
			palette = 2;
			str = GameScreen.getString(Game.packTable[Game.pageCursor * 4 + 3]);
		} else {
			buf = GameScreen.getString(Game.packTable[Game.pageCursor * 4 + 2]);
		}

		if (Game.screen != 0) {
			Game.frameSets[23].paintFrame(GameScreen.graphics, 0, 0, 11, 0);
		}

		// On the award screen, the subtitle is the award's unlocked description id minus 20, or
		// string 404 while the award is locked.
		if (Game.screen == 5) {
			if ((Game.awardsUnlocked & 1 << Game.awardTable[Game.awardCursor * 6 + 5]) != 0) {
				str = GameScreen.getString(Game.awardTable[Game.awardCursor * 6 + 3] - 20);
			} else {
				str = GameScreen.getString(404);
			}
		}

		// The title is drawn in font 8 at x 172, near the right edge.
		drawSmallText(palette, buf, 172, 10, 176, 13, 0, 24);

		if (str != null) {
			// On screen 2 the subtitle is placed at x 159 instead of 174.
			if (Game.screen != 2) {
				drawText(2, Game.fonts[4], str, 174, 19, 24);
				return;
			}
			drawText(2, Game.fonts[4], str, 159, 19, 24);
		}
	}
}
