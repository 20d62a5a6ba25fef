/*
 * Drives the game's staged loading and unloading. runLoadPhase, runMenuPhase, runUnloadPhase and
 * runStartupPhase each do one slice of work per call and hand back or store the next phase. Along
 * the way they raise Game.progress, which paintLoading draws as a bar and updateProgress compares
 * with 100 to move on. Chunks are read from whichever resource file was last opened, so phases
 * open "/1", "/2" or "/4" before reading and close it afterwards. enterState and exitState reset
 * the shared counters before a load or unload begins. The class also handles the level picker's
 * keys and preview music, builds and switches the per-grid entity tables, and reads and writes the
 * "DJ_LEGENDS" save record in a fixed little-endian layout.
 */
import javax.microedition.lcdui.Image;

/**
 * Holds no fields. Every method reads and writes static fields of Game, GameScreen and other
 * classes, so each result depends on what earlier calls left in those fields.
 */
final class GameFlow {

    /**
     * Runs one step per call, chosen by Game.step. Step 0 opens "/4". Step 1 reads the chosen
     * image's chunk into loadBuffer and closes the stream. Any other step does no work but still
     * advances step and progress. runLoadPhase phase 13 calls this until step reaches 3, so it
     * runs three times and adds 9 to progress.
     */
    private static void loadStep() throws Exception {
        switch (Game.step) {
            case 0:
                // The stream opened here stays open until the next call, when step 1 reads from it
                // and closes it.
                GameScreen.openResourceFile("/4");
                break;
            case 1:
                if (Game.careerMode) {
                    // levelTable rows are 5 wide: (currentLevel << 2) + currentLevel is currentLevel *
                    // 5, and +2 picks column 2. For example, level 3 reads entry 17.
                    Game.imageIndex = Game.levelTable[(Game.currentLevel << 2) + Game.currentLevel + 2];
                } else {
                    Game.imageIndex = Game.defaultImage;
                }
                // Chunks 0 to 14 of "/4" are the grid blocks that loadFrameSets reads, so image
                // chunks start at 15. For example, imageIndex 2 reads chunk 17.
                Game.loadBuffer = GameScreen.readChunk(Game.imageIndex + 15);
                GameScreen.closeStream();
                break;
            default:
                break;
        }
        // Both counters advance on every path, the do-nothing default included, which is what lets
        // the caller's test for step 3 end the loop.
        Game.step++;
        Game.progress += 3;
    }

    static void resetState() {
        Game.resetAll();
    }

    /**
     * Consumes at most one record per call: one count byte, then count 16-bit little-endian
     * values. A count of 0 returns early and also skips the frame cleanup below. The objects
     * array must have room for each nonzero record.
     */
    private static void readFrameData() {
        byte[] data = Game.loadBuffer;
        // When readPos is already past the end of the buffer, no record is read, but the frame
        // cleanup below still runs.
        if (Game.readPos < data.length) {
            int count = data[Game.readPos++] & 0xFF;
            short[] buffer = new short[count];
            if (count == 0) {
                return;
            }
            for (int i = 0; i < count; i++) {
                // little-endian: low byte first
                int lo = data[Game.readPos++] & 0xFF;
                int hi = (data[Game.readPos++] & 0xFF) << 8;
                buffer[i] = (short) (hi | lo);
            }
            // entityCount goes up once for each nonzero record. runStartupPhase and runMenuPhase
            // set it back to 0 in their phase 0.
            Game.objects[Game.entityCount++] = new SceneObject(buffer);
        }
        // Unless keepFrames is set, every call that gets this far releases the pixel data of each
        // frame set listed in extraFrameIds, nulls its slot and then calls clearFrameSets. The
        // null check lets later calls pass over slots that are already released.
        if (!Game.keepFrames) {
            for (int i = 0; i < Game.extraFrameIds.length; i++) {
                if (Game.frameSets[Game.extraFrameIds[i]] != null) {
                    Game.frameSets[Game.extraFrameIds[i]].releasePixelData();
                    Game.frameSets[Game.extraFrameIds[i]] = null;
                }
            }
            Game.clearFrameSets();
        }
    }

    /**
     * Prepares and starts the preview track for the current screen. Screen 2 uses the career
     * level's song, screen 7 the free-play song under the cursor, and screen 9 the current free
     * level's song. Screen 3 starts nothing, and every other screen replays the loaded track. Each
     * song id is column 0 of a songTable row, and the row is chosen by column 0 of levelTable or
     * freeLevelTable.
     */
    static void showSelection() throws Exception {
        if (Game.screen == 2) {
            // songTable rows are 4 wide; the value from levelTable column 0 times 4 picks that
            // row's first entry.
            MusicPlayer.prepareSound("/6", Game.songTable[(Game.levelTable[(Game.currentLevel << 2) + Game.currentLevel + 0] << 2) + 0]);
            Game.startLoadedMusic(0, Game.songTable[(Game.levelTable[(Game.currentLevel << 2) + Game.currentLevel + 0] << 2) + 0], 0, 100, 0);
        } else if (Game.screen == 7) {
            // Example: cursor 1, songPage 2, freeDifficulty 0 gives 3 * 9 + 0 = 27. freeLevelTable rows
            // are 3 wide, so entry 81 is read.
            int idx = 3 * (Game.cursor + 4 * Game.songPage) + Game.freeDifficulty;
            // The freeLevelTable value picks songTable row value * 4. A value of 5 reads entry 20.
            int songId = Game.songTable[(Game.freeLevelTable[(idx << 1) + idx + 0] << 2) + 0];
            MusicPlayer.prepareSound("/6", songId);
            Game.startLoadedMusic(0, songId, 0, 100, 0);
        } else if (Game.screen == 9) {
            // freeLevelTable rows are 3 wide, (currentLevel << 1) + currentLevel, unlike the
            // 5-wide levelTable rows. Level 4 reads entry 12, and that value v then picks
            // songTable[v * 4].
            MusicPlayer.prepareSound("/6", Game.songTable[(Game.freeLevelTable[(Game.currentLevel << 1) + Game.currentLevel + 0] << 2) + 0]);
            Game.startLoadedMusic(0, Game.songTable[(Game.freeLevelTable[(Game.currentLevel << 1) + Game.currentLevel + 0] << 2) + 0], 0, 100, 0);
        } else if (Game.screen != 3) {
            // -1 means no track is loaded yet, in which case track 0 is started with 999 as the third
            // argument instead of 0.
            if (MusicPlayer.loadedId != -1) {
                MusicPlayer.prepareSound("/6", MusicPlayer.loadedId);
                Game.startLoadedMusic(0, MusicPlayer.loadedId, 0, 100, 0);
            } else {
                MusicPlayer.prepareSound("/6", 0);
                Game.startLoadedMusic(0, 0, 999, 100, 0);
            }
        }
    }

    /**
     * Handles one frame of the level picker. Keys 2 and 1 move currentLevel up or down inside the
     * current pack, wrapping at either end. Keys 4 and 3 move pageCursor through the packs,
     * wrapping, and jump to the new pack's first level. Each of these plays a click and restarts
     * the preview through showSelection.
     */
    static void handleInput() throws Exception {
        if (GameScreen.isKeyPressed(2)) {
            Game.playClick();
            Game.currentLevel++;
            // Column 1 of packTable is the pack's last level and column 0 its first. With a pack
            // spanning levels 10 to 14, stepping up from 14 gives 15, which wraps to 10.
            if (Game.currentLevel > Game.packTable[(Game.pageCursor * 4 + 1)]) {
                Game.currentLevel = Game.packTable[(Game.pageCursor * 4 + 0)];
            }
            showSelection();
        } else if (GameScreen.isKeyPressed(1)) {
            Game.playClick();
            Game.currentLevel--;
            if (Game.currentLevel < Game.packTable[(Game.pageCursor * 4 + 0)]) {
                Game.currentLevel = Game.packTable[(Game.pageCursor * 4 + 1)];
            }
            showSelection();
        } else if (GameScreen.isKeyPressed(4)) {
            Game.pageCursor++;
            // packTable.length / 4 is the number of packs. With 12 entries there are 3, so moving
            // past page 2 wraps back to page 0.
            if (Game.pageCursor >= Game.packTable.length / 4) {
                Game.pageCursor = 0;
            }
            Game.playClick();
            Game.currentLevel = Game.packTable[(Game.pageCursor * 4 + 0)];
            showSelection();
        } else if (GameScreen.isKeyPressed(3)) {
            Game.pageCursor--;
            if (Game.pageCursor < 0) {
                Game.pageCursor = Game.packTable.length / 4 - 1;
            }
            Game.playClick();
            Game.currentLevel = Game.packTable[(Game.pageCursor * 4 + 0)];
            showSelection();
        } else if (GameScreen.prevKeyState[5] >= 0 && !GameScreen.isKeyPressed(18)) {
            // no-op
        } else {
            // Reached only when none of keys 1 to 4 was pressed and either prevKeyState[5] is
            // negative or key 18 is pressed.
            Game.playClick();
            Game.leaveScreen();
        }
        // Key 19 is tested after the chain above, so it can act in the same frame as a level or
        // page change. exitState moves to state 6, and the return skips the list redraw.
        if (GameScreen.isKeyPressed(19)) {
            exitState(6, 0);
            Game.playClick();
            return;
        }
        // The list is redrawn only while the state is 11.
        if (GameScreen.state == 11) {
            MenuScreen.drawList();
        }
    }

    /**
     * Prepares a load. It sets the target state and loadMode, and zeroes loadPhase, loadTicks,
     * progress and unloadArg so that runStartupPhase starts at its first phase and the bar starts
     * empty. For a state-8 load with loadMode 0 it also fills in the loading-screen texts, and in
     * every case it then calls initGame.
     */
    static void enterState(int state, int loadMode) {
        Game.clearPending(-1);
        GameScreen.state = state;
        Game.loadMode = loadMode;
        Game.loadPhase = 0;
        Game.loadTicks = 0;
        Game.progress = 0;
        Game.unloadArg = 0;
        // Only states 5, 8 and 17 are expected here; any other state still proceeds.
        // Font 4 is set up once from "/1" and kept, because later text width calls in
        // paintLoading use it.
        if (Game.fonts[4] == null) {
            GameScreen.openResourceFile("/1");
            Game.setupFont(4, 5);
            GameScreen.closeStream();
        }
        if (GameScreen.state == 8 && Game.loadMode == 0) {
            // frameCount % 10 picks one of ten text ids, 309 to 318, so the title varies between
            // loads.
            Game.titleText = GameScreen.getString(GameScreen.frameCount % 10 + 309);
            Game.titleSub = GameScreen.getString(319);
            if (Game.careerMode) {
                // The song id plus 238 picks that song's text entry. Song 4 reads string 242.
                Game.detailText = GameScreen.getString(Game.songTable[(Game.levelTable[(Game.currentLevel << 2) + Game.currentLevel + 0] << 2) + 0] + 238);
            } else {
                Game.detailText = GameScreen.getString(Game.songIndex + 238);
            }
            if (Game.careerMode) {
                // bgIndex is chosen the same way loadStep chooses imageIndex: column 2 of the
                // career level's row, or defaultImage outside career mode.
                Game.bgIndex = Game.levelTable[(Game.currentLevel << 2) + Game.currentLevel + 2];
            } else {
                Game.bgIndex = Game.defaultImage;
            }
            GameScreen.getString(Game.bgIndex + 381);
        }
        // Failures here are printed and swallowed, so GameScreen.state and the reset counters stay set
        // even if init fails.
        try {
            Game.initGame();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts an unload toward state. Unlike enterState, it leaves loadMode and loadPhase
     * unchanged. loadTicks and progress go back to 0 so the bar starts over.
     */
    static void exitState(int state, int unloadArg) {
        Game.clearPending(-1);
        GameScreen.state = state;
        Game.unloadArg = unloadArg;
        Game.loadTicks = 0;
        Game.progress = 0;
    }

    /**
     * Drops the three loading texts. After a game load, meaning state 8 with loadMode 0 or more,
     * it also drops frame set 12. It then asks for a garbage collection.
     */
    static void clearLoadedData() {
        Game.titleText = null;
        Game.titleSub = null;
        Game.detailText = null;
        if (GameScreen.state == 8 && Game.loadMode >= 0) {
            Game.frameSets[12] = null;
        }
        GameScreen.collectGarbage();
    }

    /**
     * Does nothing until progress reaches 100. After that, loads with any loadMode other than 18
     * call Game.advance at once. loadMode 18, which runStartupPhase sets when it finishes, waits
     * for prevKeyState[5] to turn negative.
     */
    static void updateProgress() {
        if (Game.progress < 100) {
            return;
        }
        if (Game.loadMode != 18) {
            Game.advance();
        } else if (GameScreen.prevKeyState[5] < 0) {
            // The texts are cleared while the state is still 8 or 17. With state 8, loadMode 18
            // passes the check in clearLoadedData, so frame set 12 is dropped before the switch to
            // state 10.
            clearLoadedData();
            GameScreen.state = 10;
        }
    }

    /**
     * Draws one frame of the loading screen: a black fill, a bar 176 pixels wide at y 180, and
     * either animated dots or a prompt. Nothing is drawn in state 6.
     */
    static void paintLoading() throws Exception {
        if (GameScreen.state == 6) {
            return;
        }
        GameScreen.setColor(0);
        // With showTitle set, the whole 176x220 screen is cleared. showTitle is turned off after
        // the title is drawn, so later frames repaint only the strip from y 155 down, and the
        // title and detail text stay on screen.
        if (Game.showTitle) {
            GameScreen.fillRect(0, 0, 176, 220);
        } else {
            GameScreen.fillRect(0, 155, 176, 100);
        }
        // progress can overshoot 100, for example when runMenuPhase adds 2 after setting 100, so
        // it is clamped before the bar width is computed.
        if (Game.progress > 100) {
            Game.progress = 100;
        }
        if (!Game.skipBar) {
            GameScreen.setColor(255);
            // Width is progress * 176 / 100, so progress 50 gives 88 pixels and 100 fills all 176.
            GameScreen.fillRect(0, 180, (Game.progress * 176) / 100, 5);
            GameScreen.setColor(16777215);
            // MIDP drawRect covers width + 1 pixels, so an outline width of 175 spans the full
            // 176-pixel screen.
            GameScreen.drawRect(0, 180, 175, 5);
        }
        if (Game.titleText != null) {
            // loadTicks cycles 0, 1, 2, 3 on each painted frame. It sets the number of dots and
            // the 0 to 3 pixel wobble of the prompt.
            Game.loadTicks = (Game.loadTicks + 1) & 3;
            // Once runStartupPhase has set loadMode 18 in state 8 or 17, the subtitle prompt
            // replaces the dots. progress is held at 100 so that updateProgress waits for the key.
            if ((GameScreen.state == 8 || GameScreen.state == 17) && Game.loadMode == 18) {
                Game.skipBar = false;
                MenuScreen.drawCenteredText(0, Game.titleSub, 88 + Game.loadTicks, 165 + Game.loadTicks, 3);
                Game.progress = 100;
            } else {
                String dots = "";
                for (int i = 0; i < Game.loadTicks; i++) {
                    dots = new StringBuffer().append(dots).append(".").toString();
                }
                // The x position is computed from loadingText alone, without the dots, so it does
                // not move as dots are added.
                MenuScreen.drawCenteredText(0, new StringBuffer().append(Game.loadingText).append(dots).toString(), 88 - (Game.textWidth(Game.loadingText, Game.fonts[4]) >> 1), 165, 6);
            }
            if (Game.showTitle) {
                MenuScreen.drawCenteredText(0, Game.detailText, 88, 55, 3);
                MenuScreen.drawTextBox(0, Game.titleText, 88, 73, 166, 220, 0, 17);
                Game.showTitle = false;
            }
        } else {
            // Without a title text only loadingText is drawn. loadTicks does not advance in this
            // branch, so the wobble keeps its last value.
            MenuScreen.drawCenteredText(0, Game.loadingText, 88 + Game.loadTicks, 110 + Game.loadTicks, 3);
        }
    }

    /**
     * Reads all 15 blocks from "/4" before switching to "/2", since readChunk reads from the
     * current data file. Each grid row keeps at most 10 entities. Zero-count records take no slot,
     * and records past the tenth are ignored.
     */
    private static void loadFrameSets() {
        // gridIndex -1 tells switchFrameSet that no grid is active yet, so its first switch resets
        // every entity instead of copying state.
        Game.gridIndex = -1;
        SceneObject.resetState();
        // The previous grid is nulled before the new 15 x 10 array is allocated.
        unloadFrameSets();
        Game.entityGrid = new SceneObject[15][10];
        GameScreen.openResourceFile("/4");
        byte[][] blocks = new byte[15][];
        for (int i = 0; i < 15; i++) {
            blocks[i] = GameScreen.readChunk(i);
        }
        GameScreen.openResourceFile("/2");
        for (int g = 0; g < 15; g++) {
            byte[] block = blocks[g];
            int slot = 0;
            int idx = 0;
            while (idx < block.length) {
                if (slot == 10) {
                    break;
                }
                int count = block[idx++] & 0xFF;
                if (count != 0) {
                    short[] buffer = new short[count];
                    for (int i = 0; i < count; i++) {
                        // little-endian: low byte first
                        int lo = block[idx++] & 0xFF;
                        int hi = (block[idx++] & 0xFF) << 8;
                        buffer[i] = (short) (hi | lo);
                    }
                    // slot advances only for nonzero records, so each row's entities sit packed
                    // from index 0 with no gaps. The scans in unloadFrameSets and switchFrameSet
                    // stop at the first null and rely on this.
                    Game.entityGrid[g][slot++] = new SceneObject(buffer);
                }
            }
            GameScreen.collectGarbage();
        }
        GameScreen.closeStream();
    }

    /**
     * Nulls each row's entries up to its first null, which matches the packed rows that
     * loadFrameSets builds, then drops the whole array. A null grid returns at once.
     */
    static void unloadFrameSets() {
        if (Game.entityGrid == null) {
            return;
        }
        for (int g = 0; g < 15; g++) {
            for (int i = 0; i < 10; i++) {
                if (Game.entityGrid[g][i] == null) {
                    break;
                }
                Game.entityGrid[g][i] = null;
            }
        }
        Game.entityGrid = null;
    }

    /**
     * Makes row grid the active entity set. If no row is active yet, or when switching from row 3
     * to row 0, every entity in the new row is reset with initPhysics. Otherwise each entity
     * carries over state by objectId.
     */
    static void switchFrameSet(int grid) {
        if (Game.gridIndex != -1 && (grid != 0 || Game.gridIndex != 3)) {
            for (int i = 0; i < 10; i++) {
                if (Game.entityGrid[grid][i] == null) {
                    break;
                }
                SceneObject src = Game.entityGrid[grid][i];
                // Kind 0 entities always start fresh. Others copy position, motion and state from
                // the entity with the same id in the current grid; the old entity stays in its grid.
                if (src.templateId == 0) {
                    src.initPhysics();
                } else {
                    // The loop does not stop at a match, so when several entities in the current
                    // row share an id, the last one's values remain. An entity with no match keeps
                    // its own values.
                    for (int j = 0; j < 10; j++) {
                        if (Game.entityGrid[Game.gridIndex][j] == null) {
                            break;
                        }
                        SceneObject dst = Game.entityGrid[Game.gridIndex][j];
                        if (dst.objectId == src.objectId) {
                            src.posX = dst.posX;
                            src.posY = dst.posY;
                            src.velX = dst.velX;
                            src.velY = dst.velY;
                            src.frameIndex = dst.frameIndex;
                            src.frameTimer = dst.frameTimer;
                            src.flags = dst.flags;
                            src.fixedX = dst.fixedX;
                            src.fixedY = dst.fixedY;
                            src.fixedDepth = dst.fixedDepth;
                        }
                    }
                }
            }
        } else {
            // Stops at the first empty slot, matching the packed rows.
            for (int i = 0; i < 10 && Game.entityGrid[grid][i] != null; i++) {
                Game.entityGrid[grid][i].initPhysics();
            }
        }
        // Set only after the copy loop, which reads from the previous row through the old
        // gridIndex.
        Game.gridIndex = grid;
    }

    /**
     * Reads the "DJ_LEGENDS" record into Game's progress fields. A missing record is created with
     * defaults and the state is set to 2. A record whose first byte is not 'f' (102, the marker
     * writeSaveData stores) is overwritten with defaults. A valid record only sets dirty. Any
     * exception, including one from a record shorter than the offsets, is printed and swallowed,
     * which can leave the fields partly loaded.
     */
    static void loadSaveData() {
        try {
            byte[] data = GameScreen.readRecord("DJ_LEGENDS");
            if (data == null) {
                resetSaveData();
                // resetSaveData ends by calling writeSaveData, so this second read returns the
                // freshly written record.
                data = GameScreen.readRecord("DJ_LEGENDS");
                GameScreen.state = 2;
            } else if (data[0] == 'f') {
                Game.dirty = true;
            } else {
                resetSaveData();
                data = GameScreen.readRecord("DJ_LEGENDS");
            }
            // Record layout: 0 version, 1 saveSlot, 2 currentLevel, 3 music off, 4-7 totalScore, 8-11
            // awardsUnlocked, 12-15 gems, each int stored little-endian. Per-level and per-stage data
            // follow at the stored offsets. Bytes 1-3 are signed, so stored values above 127 read
            // back negative.
            Game.musicOn = data[3] == 0;
            Game.saveSlot = data[1];
            Game.currentLevel = data[2];
            // The four bytes are combined low byte first. Bytes 0x10, 0x27, 0, 0 give 10000.
            Game.totalScore = data[4] & 0xFF;
            Game.totalScore |= (data[5] & 0xFF) << 8;
            Game.totalScore |= (data[6] & 0xFF) << 16;
            Game.totalScore |= (data[7] & 0xFF) << 24;
            Game.awardsUnlocked = data[8] & 0xFF;
            Game.awardsUnlocked |= (data[9] & 0xFF) << 8;
            Game.awardsUnlocked |= (data[10] & 0xFF) << 16;
            Game.awardsUnlocked |= (data[11] & 0xFF) << 24;
            Game.gems = data[12] & 0xFF;
            Game.gems |= (data[13] & 0xFF) << 8;
            Game.gems |= (data[14] & 0xFF) << 16;
            Game.gems |= (data[15] & 0xFF) << 24;
            // packTable rows hold four entries: column 0 is the first level of a pack and column 1
            // its last level, both inclusive. The first pack whose range contains currentLevel wins.
            // If none matches, pageCursor keeps its previous value.
            for (int i = 0; i < Game.packTable.length / 4; i++) {
                if (Game.currentLevel >= Game.packTable[(i * 4 + 0)] && Game.currentLevel <= Game.packTable[(i * 4 + 1)]) {
                    Game.pageCursor = i;
                    break;
                }
            }
            // levelPercent sits at byte 16 + level, one byte each. The offsets levelScoreOff,
            // stageFlagOff, stageScoreOff and bonusOff come from Game and must match the ones
            // writeSaveData uses.
            for (int i = 0; i < Game.levelCount; i++) {
                Game.levelPercent[i] = data[i + 16];
                Game.levelScore[i] = data[Game.levelScoreOff + i * 4] & 0xFF;
                Game.levelScore[i] |= (data[Game.levelScoreOff + i * 4 + 1] & 0xFF) << 8;
                Game.levelScore[i] |= (data[Game.levelScoreOff + i * 4 + 2] & 0xFF) << 16;
                Game.levelScore[i] |= (data[Game.levelScoreOff + i * 4 + 3] & 0xFF) << 24;
            }
            for (int i = 0; i < Game.stageCount; i++) {
                // songStats uses one byte per stage, at stageFlagOff + stage.
                Game.songStats[i] = data[Game.stageFlagOff + i];
                Game.stageScore[i] = data[Game.stageScoreOff + i * 4] & 0xFF;
                Game.stageScore[i] |= (data[Game.stageScoreOff + i * 4 + 1] & 0xFF) << 8;
                Game.stageScore[i] |= (data[Game.stageScoreOff + i * 4 + 2] & 0xFF) << 16;
                Game.stageScore[i] |= (data[Game.stageScoreOff + i * 4 + 3] & 0xFF) << 24;
            }
            // careerStage is stored and read back as a raw byte with no conversion.
            // runStartupPhase later uses it to index stageList and cutSceneChunks.
            Game.careerStage = data[Game.bonusOff];
            // maxImageIndex ends as the highest column-2 value of levelTable over levels 0 to the last
            // level of pack packSel, minus one.
            for (int i = 0; i <= Game.packTable[(Game.packSel * 4 + 1)]; i++) {
                if (Game.maxImageIndex < Game.levelTable[(i << 2) + i + 2]) {
                    Game.maxImageIndex = Game.levelTable[(i << 2) + i + 2];
                }
            }
            Game.maxImageIndex--;
            Game.updateCareerPercent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serialises the same fields in the layout loadSaveData reads, writes them as the whole
     * "DJ_LEGENDS" record, then sets dirty and recomputes the career percent. Any exception is
     * printed and swallowed, so nothing is written.
     */
    static void writeSaveData() {
        try {
            // The array holds stageScoreOff + 121 bytes. The stageCount scores at 4 bytes each
            // must therefore fit in 120 bytes, that is at most 30 stages, and bonusOff must also
            // fall inside the array.
            byte[] data = new byte[Game.stageScoreOff + 120 + 1];
            // 102 is 'f', the marker loadSaveData checks before it accepts a record.
            data[0] = 102;
            data[1] = (byte) Game.saveSlot;
            // Byte 2 stores the first level of the selected pack whose percent is 0, not
            // currentLevel itself. If every level in the pack has a nonzero percent, byte 2 stays
            // 0.
            for (int i = Game.packTable[(Game.packSel * 4 + 0)]; i <= Game.packTable[(Game.packSel * 4 + 1)]; i++) {
                if (Game.levelPercent[i] == 0) {
                    data[2] = (byte) i;
                    break;
                }
            }
            // Music off is stored as 1, so a zero byte reads back as music on.
            data[3] = (byte) (Game.musicOn ? 0 : 1);
            data[4] = (byte) (Game.totalScore & 0xFF);
            data[5] = (byte) ((Game.totalScore & 0xFF00) >> 8);
            data[6] = (byte) ((Game.totalScore & 0xFF0000) >> 16);
            // The shift after masking is signed, but the cast to byte keeps only the low 8 bits,
            // so the stored byte is still bits 24 to 31.
            data[7] = (byte) ((Game.totalScore & 0xFF000000) >> 24);
            data[8] = (byte) (Game.awardsUnlocked & 0xFF);
            data[9] = (byte) ((Game.awardsUnlocked & 0xFF00) >> 8);
            data[10] = (byte) ((Game.awardsUnlocked & 0xFF0000) >> 16);
            data[11] = (byte) ((Game.awardsUnlocked & 0xFF000000) >> 24);
            data[12] = (byte) (Game.gems & 0xFF);
            data[13] = (byte) ((Game.gems & 0xFF00) >> 8);
            data[14] = (byte) ((Game.gems & 0xFF0000) >> 16);
            data[15] = (byte) ((Game.gems & 0xFF000000) >> 24);
            for (int i = 0; i < Game.levelCount; i++) {
                data[i + 16] = (byte) Game.levelPercent[i];
                data[Game.levelScoreOff + i * 4] = (byte) (Game.levelScore[i] & 0xFF);
                data[Game.levelScoreOff + i * 4 + 1] = (byte) ((Game.levelScore[i] & 0xFF00) >> 8);
                data[Game.levelScoreOff + i * 4 + 2] = (byte) ((Game.levelScore[i] & 0xFF0000) >> 16);
                data[Game.levelScoreOff + i * 4 + 3] = (byte) ((Game.levelScore[i] & 0xFF000000) >> 24);
            }
            for (int i = 0; i < Game.stageCount; i++) {
                data[i + Game.stageFlagOff] = (byte) Game.songStats[i];
                data[Game.stageScoreOff + i * 4] = (byte) (Game.stageScore[i] & 0xFF);
                data[Game.stageScoreOff + i * 4 + 1] = (byte) ((Game.stageScore[i] & 0xFF00) >> 8);
                data[Game.stageScoreOff + i * 4 + 2] = (byte) ((Game.stageScore[i] & 0xFF0000) >> 16);
                data[Game.stageScoreOff + i * 4 + 3] = (byte) ((Game.stageScore[i] & 0xFF000000) >> 24);
            }
            data[Game.bonusOff] = Game.careerStage;
            GameScreen.writeRecord("DJ_LEGENDS", data);
            Game.dirty = true;
            Game.updateCareerPercent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears progress, scores, selections and awards in memory, sets character to -1, reapplies
     * the track palettes, and writes the cleared record through writeSaveData. The first loop
     * indexes levelScore by levelPercent.length and the second indexes songStats by
     * stageScore.length, so each paired array must be at least as long as the one that sets the
     * bound.
     */
    static void resetSaveData() {
        for (int i = 0; i < Game.levelPercent.length; i++) {
            Game.levelScore[i] = 0;
            Game.levelPercent[i] = 0;
        }
        for (int i = 0; i < Game.stageScore.length; i++) {
            Game.stageScore[i] = 0;
            Game.songStats[i] = 0;
        }
        Game.careerStage = 0;
        Game.packSel = 0;
        Game.maxImageIndex = 0;
        Game.currentLevel = 0;
        Game.pageCursor = 0;
        Game.lastPlayed = 0;
        Game.totalScore = 0;
        // slideIds[character] in runLoadPhase cannot be indexed with -1, so character must be set
        // again before a stage load reaches sprite set 4.
        Game.character = -1;
        Game.saveSlot = 0;
        Game.careerBonusCount = 0;
        Game.songPage = 0;
        Game.stageOffset = 0;
        Game.resetProgress();
        Game.awardsUnlocked = 0;
        Game.gems = 0;
        for (int i = 0; i < Game.levelCount; i++) {
            // Column 3 of a levelTable row is a bit index into awardsUnlocked, and -1 means the level has
            // no track. awardsUnlocked was just set to 0, so every listed track takes volume 1 here.
            if (Game.levelTable[(i << 2) + i + 3] != -1) {
                if ((Game.awardsUnlocked & (1 << Game.levelTable[(i << 2) + i + 3])) != 0) {
                    Game.unlockTracks[Game.levelTable[(i << 2) + i + 3]].setPalette(0);
                } else {
                    Game.unlockTracks[Game.levelTable[(i << 2) + i + 3]].setPalette(1);
                }
            }
        }
        // The cleared state is written out at once, which also sets dirty and recomputes the
        // career percent.
        writeSaveData();
        Game.dirty = true;
    }

    // The options' erase is confirmed: the progress is wiped and the game starts over as from the
    // title, the level menu at its first level; prompt 308 then says so.
    static void quitToTitle() {
        resetSaveData();
        Game.resetSelection();
    }

    /**
     * Performs one slice of the game-stage load for phase and returns the phase to run next, and
     * the caller passes that result back in. Phases with no case, such as 2 and 5 to 12, just
     * advance. Phases 3, 13 and 15 keep returning their own number until their work is done. Each
     * finished phase adds 2 to progress. From 18 on, the phase is returned unchanged.
     */
    static int runLoadPhase(int phase) throws Exception {
        switch (phase) {
            default:
                break;
            case 0:
                TileLayer.clearLayer(0);
                AnimationSequence.initCache(0, 130);
                // Case 0 sets phase to 1 and falls into case 1, so the first call does both steps
                // and returns 2, with progress at 5 + 2 = 7.
                phase = 1;
                Game.step = 0;
                Game.busy = false;
                Game.loadIdx = 0;
                // falls through
            case 1:
                GameScreen.clearStringCache();
                Game.loadStringPart(Game.bankId, 2);
                Game.progress = 5;
                Game.playMusic("/9", 0, -1);
                break;
            case 3:
                // Loads one item per call, indexed by loadIdx. First come the stageSprites frame
                // sets with their sprites, then the level's background image set, then each
                // extraFrameIds set, then three font and buffer steps. With 6 stage sprites and 2
                // extra ids, loadIdx runs from 0 to 11 and phase 3 ends after 12 calls.
                if (Game.loadIdx < Game.stageSprites.length) {
                    // "/2" is opened only for the first item and stays open across calls until
                    // sub-step 0 below switches to "/1".
                    if (Game.loadIdx == 0) {
                        GameScreen.openResourceFile("/2");
                    }
                    // imageIndex is set before set 7 is loaded with the flag true. The same
                    // imageIndex picks the background set when loadIdx equals stageSprites.length.
                    if (Game.stageSprites[Game.loadIdx] == 7) {
                        if (Game.careerMode) {
                            Game.imageIndex = Game.levelTable[(Game.currentLevel << 2) + Game.currentLevel + 2];
                        } else {
                            Game.imageIndex = Game.defaultImage;
                        }
                        Game.loadFrameSet(7, true);
                        // Both copies use frame set 7. The left one at x 0 gets transform 2, and
                        // the right one at x 176 gets none.
                        Game.leftLayer = new MusicPlayer(Game.frameSets[7], 0, 220);
                        Game.leftLayer.setTransform(2);
                        Game.leftLayer.setAnim(0, -1);
                        Game.rightLayer = new MusicPlayer(Game.frameSets[7], 176, 220);
                        Game.rightLayer.setAnim(0, -1);
                    } else {
                        Game.loadFrameSet(Game.stageSprites[Game.loadIdx], false);
                    }
                    switch (Game.stageSprites[Game.loadIdx]) {
                        case 3:
                            Game.bassFlame = new MusicPlayer(Game.frameSets[3], 176, 220);
                            Game.bassFlame.setAnim(4, -1);
                            Game.tambFlame = new MusicPlayer(Game.frameSets[3], 0, 220);
                            Game.tambFlame.setAnim(4, -1);
                            Game.tambFlame.setTransform(2);
                            Game.drumFlame = new MusicPlayer(Game.frameSets[3], 88, 133);
                            Game.drumFlame.setAnim(1, -1);
                            break;
                        case 4:
                            Game.fadeLeft = new MusicPlayer(Game.frameSets[4], 176, 220);
                            Game.fadeRight = new MusicPlayer(Game.frameSets[4], 176, 220);
                            // slideIds[character] picks the animation pair: ids 24, 25 and 26 give
                            // (1, 0), (3, 2) and (5, 4) for the left and right fade. Any other id
                            // leaves both without an animation.
                            switch (Game.slideIds[Game.character]) {
                                case 24:
                                    Game.fadeLeft.setAnim(1, 1);
                                    Game.fadeRight.setAnim(0, 1);
                                    break;
                                case 25:
                                    Game.fadeLeft.setAnim(3, 1);
                                    Game.fadeRight.setAnim(2, 1);
                                    break;
                                case 26:
                                    Game.fadeLeft.setAnim(5, 1);
                                    Game.fadeRight.setAnim(4, 1);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            Game.barPanel = new MusicPlayer(Game.frameSets[5], 176, 220);
                            Game.barPanel.setAnim(0, 1);
                            break;
                        case 6:
                            GameRenderer.buildRows();
                            GameRenderer.initLanes();
                            // Lane sprite slot k and its right bar are both placed at laneX[k +
                            // 1], laneYs[k + 1], so index 0 of those arrays is not used here.
                            Game.laneSprites = new MusicPlayer[3];
                            Game.rightBars = new MusicPlayer[3];
                            Game.laneSprites[2] = new MusicPlayer(Game.frameSets[0], Game.laneX[3], Game.laneYs[3]);
                            Game.laneSprites[2].setAnim(8, 1);
                            Game.rightBars[2] = new MusicPlayer(Game.frameSets[0], Game.laneX[3], Game.laneYs[3]);
                            Game.rightBars[2].setAnim(8, 1);
                            Game.laneSprites[1] = new MusicPlayer(Game.frameSets[0], Game.laneX[2], Game.laneYs[2]);
                            Game.laneSprites[1].setAnim(8, 1);
                            Game.rightBars[1] = new MusicPlayer(Game.frameSets[0], Game.laneX[2], Game.laneYs[2]);
                            Game.rightBars[1].setAnim(8, 1);
                            Game.laneSprites[0] = new MusicPlayer(Game.frameSets[0], Game.laneX[1], Game.laneYs[1]);
                            Game.laneSprites[0].setAnim(8, 1);
                            Game.rightBars[0] = new MusicPlayer(Game.frameSets[0], Game.laneX[1], Game.laneYs[1]);
                            Game.rightBars[0].setAnim(8, 1);
                            Game.hitFlash = new MusicPlayer(Game.frameSets[0], 0, 0);
                            break;
                        case 8:
                            Game.topLayer = new MusicPlayer(Game.frameSets[8], 0, 220);
                            Game.topLayer.setTransform(2);
                            Game.topLayer.setAnim(0, -1);
                            Game.bottomLayer = new MusicPlayer(Game.frameSets[8], 176, 220);
                            Game.bottomLayer.setAnim(0, -1);
                            break;
                        case 11:
                            Game.timerFill = new MusicPlayer(Game.frameSets[11], 176, 2);
                            Game.timerFill.setAnim(-1, 1);
                            break;
                        case 2:
                            Game.statusPanel = new MusicPlayer(Game.frameSets[2], 5, 5);
                            Game.statusPanel.setAnim(0, -1);
                            Game.timerBar = new MusicPlayer(Game.frameSets[2], 176, 2);
                            Game.timerBar.setAnim(-1, 1);
                            Game.progressBar = new MusicPlayer(Game.frameSets[2], 140, 102);
                            break;
                    }
                } else if (Game.loadIdx == Game.stageSprites.length) {
                    Game.loadFrameSet(Game.imageList[Game.imageIndex], false);
                } else if (Game.loadIdx < Game.stageSprites.length + Game.extraFrameIds.length + 1) {
                    Game.loadFrameSet(Game.extraFrameIds[Game.loadIdx - Game.stageSprites.length - 1], false);
                } else {
                    // The last three values are 0, 1 and 2: reopen on "/1", set up fonts 0 and 2,
                    // and clear both 176x220 buffers. bufferA is used without a null check, and
                    // runMenuPhase creates it from splashImage.
                    switch (Game.loadIdx - Game.stageSprites.length - Game.extraFrameIds.length - 1) {
                        case 0:
                            // Ends reading from "/2" and opens "/1" for the two setupFont steps
                            // that follow.
                            GameScreen.closeStream();
                            GameScreen.openResourceFile("/1");
                            break;
                        case 1:
                            Game.setupFont(0, 1);
                            Game.fonts[0].letterSpacing = 1;
                            break;
                        case 2:
                            Game.setupFont(2, 3);
                            Game.bufferA.setColor(0);
                            Game.bufferA.fillRect(0, 0, 176, 220);
                            // loadImage and bufferB are created only when missing and kept until
                            // phase 0 of runUnloadPhase or runMenuPhase nulls them.
                            if (Game.loadImage == null) {
                                Game.loadImage = Image.createImage(176, 220);
                                Game.bufferB = Game.loadImage.getGraphics();
                            }
                            Game.bufferB.setColor(0);
                            Game.bufferB.fillRect(0, 0, 176, 220);
                            // step is reset so that phase 13's loadStep starts at step 0.
                            Game.step = 0;
                            break;
                    }
                }
                Game.loadIdx++;
                Game.progress++;
                // After the last item, the stream is closed and loadIdx reset for later phases.
                // The break leaves the outer switch, so the shared tail moves on to phase 4. Until
                // then the early return keeps phase at 3, with progress up by 1 per item.
                if (Game.loadIdx >= Game.stageSprites.length + Game.extraFrameIds.length + 1 + 3) {
                    GameScreen.closeStream();
                    Game.loadIdx = 0;
                    break;
                } else {
                    return phase;
                }
            case 4:
                Game.introStep = 0;
                // introStep was just set to 0, so each of the four pulseTrail sprites takes x, y
                // and its start frame from pulseData row 0.
                for (int i = 0; i < 4; i++) {
                    Game.pulseTrail[i] = new MusicPlayer(Game.frameSets[27], Game.pulseData[Game.introStep][i][0], Game.pulseData[Game.introStep][i][1]);
                    Game.pulseTrail[i].setFrame(Game.pulseData[Game.introStep][i][2]);
                }
                Game.rebuildIcons();
                Game.iconPanel = new MusicPlayer(Game.frameSets[0], 0, 0);
                Game.iconPanel.setAnim(11, -1);
                break;
            case 13:
                loadStep();
                if (Game.step != 3) {
                    return phase;
                }
                break;
            case 14:
                GameRenderer.setupLevel();
                break;
            case 15:
                // readPos 0 marks the first pass, when "/2" is opened. The stream is closed once
                // readPos reaches the end of loadBuffer.
                if (Game.readPos == 0) {
                    GameScreen.openResourceFile("/2");
                }
                readFrameData();
                if (Game.readPos >= Game.loadBuffer.length) {
                    GameScreen.closeStream();
                }
                break;
            case 16:
                if (Game.careerMode) {
                    MusicPlayer.prepareSound("/6", Game.songTable[(Game.levelTable[(Game.currentLevel << 2) + Game.currentLevel + 0] << 2) + 0]);
                } else {
                    MusicPlayer.prepareSound("/6", Game.songTable[(Game.freeLevelTable[(Game.currentLevel << 1) + Game.currentLevel + 0] << 2) + 0]);
                }
                MusicPlayer.prepareSound("/6", -1);
                MusicPlayer.prepareSound("/6", -1);
                break;
            case 17:
                Game.prepareLayout();
                Game.finishLayout();
                break;
        }
        // Phase 17 becomes 18 here, and after that this block is skipped, so 18 is the last value
        // returned.
        if (phase < 18) {
            // phase 15 repeats until all frame data has been read
            if (phase == 15 && Game.readPos < Game.loadBuffer.length) {
                Game.progress++;
            } else {
                phase++;
                Game.progress += 2;
            }
        }
        return phase;
    }

    /**
     * Tears the game stage down, one phase per call. Phase 0 frees the load buffers and falls into
     * phase 1, which sets state 9. Phase 2 drops the sprites and the frame sets. Phases 3 and 4
     * release sounds, and phase 5 zeroes progress and stops music. It returns 2 after phase 0 and
     * phase + 1 otherwise.
     */
    static int runUnloadPhase(int phase) throws Exception {
        switch (phase) {
            case 0:
                Game.loadImage = null;
                Game.bufferB = null;
                TileLayer.clearLayer(0);
                AnimationSequence.initCache(0, 100);
                phase = 1;
                // falls through
            case 1:
                GameScreen.state = 9;
                break;
            case 2:
                Game.frameSets[5] = null;
                Game.bassFlame = null;
                Game.tambFlame = null;
                Game.drumFlame = null;
                Game.timerFill = null;
                Game.rightBars = null;
                Game.laneSprites = null;
                Game.iconPanel = null;
                Game.hitFlash = null;
                Game.statusPanel = null;
                Game.timerBar = null;
                Game.progressBar = null;
                Game.fadeLeft = null;
                Game.fadeRight = null;
                Game.leftLayer = null;
                Game.rightLayer = null;
                Game.topLayer = null;
                Game.bottomLayer = null;
                Game.barPanel = null;
                // Font 6 is dropped along with the sprites. runMenuPhase sets it up again.
                Game.fonts[6] = null;
                Game.clearSprites();
                for (int j = 0; j < 4; j++) {
                    Game.pulseTrail[j] = null;
                }
                Game.rebuildIcons();
                // Frame sets are disposed from the highest index down. Sets 9 and 12 are kept: set
                // 9 backs the menu arrows built in runMenuPhase, and set 12 is the one
                // clearLoadedData may drop.
                for (int j = Game.frameSets.length - 1; j >= 0; j--) {
                    if (j != 9 && j != 12) {
                        Game.disposeFrame(j);
                    }
                }
                Game.releaseSound(0);
                Game.releaseSound(2);
                break;
            case 3:
                Game.releaseAllSounds();
                break;
            case 4:
                Game.unloadSounds();
                break;
            case 5:
                Game.progress = 0;
                MusicPlayer.stopAll();
                Game.backBufferReady = false;
                Game.detailText = null;
                break;
            default:
                break;
        }
        phase++;
        return phase;
    }

    /**
     * Loads a career cut-scene stage, one phase per call, tracked by loadPhase. It returns true
     * only when phase 7 sets loadMode 18, which paintLoading and updateProgress treat as the
     * wait-for-key prompt. progress is loadPhase * phaseWeight, 14 per phase, and 100 once
     * loadPhase passes 6.
     */
    static boolean runStartupPhase() throws Exception {
        switch (Game.loadPhase) {
            case 0:
                TileLayer.clearLayer(0);
                AnimationSequence.initCache(0, 100);
                Game.phaseWeight = 14;
                Game.busy = false;
                SceneObject.resetState();
                SceneObject.initStatics();
                Game.readPos = 0;
                Game.entityCount = 0;
                break;
            case 1:
                GameScreen.openResourceFile("/4");
                // stageList and cutSceneChunks are indexed by careerStage, the byte read from the
                // save record.
                Game.loadBuffer = GameScreen.readChunk(Game.stageList[Game.careerStage]);
                break;
            case 2:
                Game.cutSceneData = GameScreen.readChunk(Game.cutSceneChunks[Game.careerStage]);
                GameScreen.closeStream();
                // "/2" is opened after both "/4" chunks are read and stays open through the
                // repeated phase 3 until loadBuffer is used up.
                GameScreen.openResourceFile("/2");
                break;
            case 3:
                readFrameData();
                if (Game.readPos >= Game.loadBuffer.length) {
                    Game.loadBuffer = null;
                    GameScreen.closeStream();
                } else {
                    // Stepping back cancels the increment below, so phase 3 runs again. loadPhase
                    // returns to 3 each pass, so the bar holds at 42 until the records run out and
                    // it moves to 56.
                    Game.loadPhase--;
                }
                break;
            case 4:
                Game.loadCutScene(Game.cutSceneData);
                // cutSceneData is dropped once loadCutScene has used it, as loadBuffer was in
                // phase 3.
                Game.cutSceneData = null;
                break;
            case 5:
                GameScreen.clearStringCache();
                GameScreen.collectGarbage();
                Game.loadStringPart(Game.bankId, 3);
                break;
            case 6:
                break;
            case 7:
                // Returns before the shared tail, so loadPhase stays 7 and later calls return true
                // again without doing any work.
                Game.loadMode = 18;
                return true;
        }
        Game.loadPhase++;
        if (Game.loadPhase > 6) {
            Game.progress = 100;
        } else {
            Game.progress = Game.loadPhase * Game.phaseWeight;
        }
        return false;
    }

    /**
     * Frees the stage's frame sets, caches, scene sequence and sounds, then restarts the sound
     * system. It returns true on every path that does not throw.
     */
    static boolean finishLoading() throws Exception {
        TileLayer.clearLayer(0);
        AnimationSequence.initCache(0, 100);
        if (Game.frameSets[22] != null) {
            Game.frameSets[22] = null;
        }
        Game.freeResources();
        Game.clearFrameSets();
        SceneObject.clearSequence();
        MusicPlayer.stopAll();
        MusicPlayer.initSounds();
        return true;
    }

    /**
     * Builds the menu one phase per call and returns the next phase. Phase 0 resets counters and
     * returns 1 directly. Phase 1 repeats once per loadIdx step until the menuSprites sets and
     * nine more steps are done. Every other phase, including each value past 9, returns phase + 1
     * with 2 added to progress.
     */
    static int runMenuPhase(int phase) throws Exception {
        switch (phase) {
            case 0:
                TileLayer.clearLayer(0);
                AnimationSequence.initCache(0, 100);
                Game.loadImage = null;
                Game.bufferB = null;
                Game.busy = false;
                GameScreen.clearStringCache();
                Game.loadStringPart(Game.bankId, 1);
                Game.cursorX = 0;
                Game.loadIdx = 0;
                Game.readPos = 0;
                Game.entityCount = 0;
                Game.progress = 5;
                phase = 1;
                return phase;
            case 1:
                if (Game.loadIdx == 0) {
                    GameScreen.openResourceFile("/2");
                }
                if (Game.loadIdx < Game.menuSprites.length) {
                    Game.loadFrameSet(Game.menuSprites[Game.loadIdx], false);
                } else {
                    // The steps after the sprite sets run as follows. Step 0 builds the arrows and
                    // reads slideIds[0] from the still open "/2", then falls into step 1, which
                    // closes it. Step 2 opens "/1" for fonts 4 and 6, step 4 has no case, and step
                    // 5 sets font 8 and closes "/1". Step 6 loads the grids and menu state, step 7
                    // picks the screen, and step 8 makes the splash buffer.
                    switch (Game.loadIdx - Game.menuSprites.length) {
                        case 0:
                            Game.leftArrow = new MusicPlayer(Game.frameSets[9], 0, 0);
                            Game.leftArrow.setAnim(2, -1);
                            Game.rightArrow = new MusicPlayer(Game.frameSets[9], 0, 0);
                            Game.rightArrow.setAnim(3, -1);
                            Game.downArrow = new MusicPlayer(Game.frameSets[9], 160, 142);
                            Game.downArrow.setAnim(1, -1);
                            Game.upArrow = new MusicPlayer(Game.frameSets[9], 140, 142);
                            Game.upArrow.setAnim(0, -1);
                            // The sound array is sized to slideIds once and reused. Slot 0 is
                            // reloaded on every menu load.
                            if (Game.slideSprites == null) {
                                Game.slideSprites = new AnimationSequence[Game.slideIds.length];
                            }
                            Game.slideSprites[0] = new AnimationSequence();
                            Game.slideSprites[0].loadFont(GameScreen.readChunk(Game.slideIds[0]), 0);
                            // falls through
                        case 1:
                            GameScreen.closeStream();
                            if (!Game.introDone) {
                                Game.startMusic();
                            }
                            break;
                        case 2:
                            GameScreen.openResourceFile("/1");
                            Game.setupFont(4, 5);
                            break;
                        case 3:
                            Game.setupFont(6, 7);
                            break;
                        case 5:
                            Game.setupFont(8, 9);
                            GameScreen.closeStream();
                            break;
                        case 6:
                            // Runs while no stream is open, since loadFrameSets opens "/4" and
                            // "/2" itself and closes the stream at the end.
                            loadFrameSets();
                            Game.resetProgress();
                            Game.resetSelection();
                            Game.menuIndex = 0;
                            Game.menuChoice = -1;
                            Game.lastChoice = -1;
                            Game.menuScroll = 0;
                            Game.menuOffset = 0;
                            Game.setupMenu();
                            if (Game.optionsOn) {
                                GameRenderer.selectOption();
                            }
                            try {
                                // Column 3 of the current screen's screenTable row gives the
                                // script number to run.
                                Game.runScript(Game.screenTable[Game.screen][3]);
                            } catch (Exception e) {
                                // A failure in the screen's stage setup is dropped, and the menu
                                // load goes on.
                            }
                            break;
                        case 7:
                            if (Game.nextState == -1) {
                                // nextState -1 means no screen was requested, so screen 0 is
                                // shown. The request is cleared either way.
                                MenuScreen.setScreen(0);
                            } else {
                                MenuScreen.setScreen(Game.nextState);
                            }
                            Game.nextState = -1;
                            break;
                        case 8:
                            GameScreen.collectGarbage();
                            // splashImage and bufferA are created only once. runLoadPhase later
                            // clears the image through bufferA.
                            if (Game.splashImage == null) {
                                Game.splashImage = Image.createImage(176, 220);
                                Game.bufferA = Game.splashImage.getGraphics();
                            }
                            break;
                        default:
                            break;
                    }
                }
                Game.loadIdx++;
                // With 5 menu sprites, loadIdx runs from 0 to 13 and phase 1 ends on the 14th
                // call.
                if (Game.loadIdx >= Game.menuSprites.length + 9) {
                    Game.loadIdx = 0;
                    break;
                } else {
                    return phase;
                }
            case 3:
                // Both star icons share frame set 1 and use animations 0 and 1.
                Game.starIcon = new MusicPlayer(Game.frameSets[1], 0, 0);
                Game.starIcon.setAnim(0, -1);
                Game.selectedStarIcon = new MusicPlayer(Game.frameSets[1], 0, 0);
                Game.selectedStarIcon.setAnim(1, -1);
                break;
            default:
                break;
            case 6:
                Game.prepareMenu();
                break;
            case 8:
                // Track 0 is loaded before the intro is done and on screens 0 and 1; otherwise
                // the current level's track is loaded.
                if (!Game.introDone || Game.screen == 0 || Game.screen == 1) {
                    MusicPlayer.prepareSound("/6", 0);
                } else if (Game.careerMode) {
                    MusicPlayer.prepareSound("/6", Game.songTable[(Game.levelTable[(Game.currentLevel << 2) + Game.currentLevel + 0] << 2) + 0]);
                } else {
                    MusicPlayer.prepareSound("/6", Game.songTable[(Game.freeLevelTable[(Game.currentLevel << 1) + Game.currentLevel + 0] << 2) + 0]);
                }
                // True only on screen 0 before the intro is done, and then one loading frame is
                // painted directly.
                if (Game.screen == 0 && !Game.introDone && Game.screen != 1) {
                    paintLoading();
                }
                // The shared tail then adds 2, so progress reads 102 until paintLoading clamps it
                // to 100.
                Game.progress = 100;
                break;
            case 9:
                // In state 12 only track 0 and stage 1 are started, and the level track start
                // below is skipped.
                if (GameScreen.state == 12) {
                    Game.startLoadedMusic(0, 0, 999, 100, 0);
                    // As in step 6 of phase 1, a failing script is ignored and loading goes on.
                    try {
                        Game.runScript(1);
                    } catch (Exception e) {
                    }
                    break;
                }
                // firstTime is cleared so track 0 is loaded and started on screens 0 and 1 only
                // once.
                if ((Game.screen == 0 || Game.screen == 1) && Game.firstTime) {
                    Game.firstTime = false;
                    MusicPlayer.prepareSound("/6", 0);
                    Game.startLoadedMusic(0, 0, 999, 100, 0);
                    try {
                        Game.runScript(1);
                    } catch (Exception e) {
                    }
                }
                // Screens 2, 7 and 9 get their track from showSelection instead.
                if (Game.screen != 2 && Game.screen != 7 && Game.screen != 9) {
                    if (Game.careerMode) {
                        // These level tracks are started with 999 as the third argument, while
                        // showSelection passes 0 for its level tracks.
                        Game.startLoadedMusic(0, Game.songTable[(Game.levelTable[(Game.currentLevel << 2) + Game.currentLevel + 0] << 2) + 0], 999, 100, 0);
                    } else {
                        Game.startLoadedMusic(0, Game.songTable[(Game.freeLevelTable[(Game.currentLevel << 1) + Game.currentLevel + 0] << 2) + 0], 999, 100, 0);
                    }
                }
                break;
        }
        phase++;
        Game.progress += 2;
        return phase;
    }

    /**
     * Releases the pixel data of every slide sound and drops the array, so the next runMenuPhase
     * builds a new one. It then disposes the frame sets and clears Game's caches.
     */
    static void unloadAll() {
        if (Game.slideSprites != null) {
            for (int i = 0; i < Game.slideSprites.length; i++) {
                if (Game.slideSprites[i] != null) {
                    Game.slideSprites[i].releasePixelData();
                    Game.slideSprites[i] = null;
                }
            }
        }
        Game.slideSprites = null;
        // Disposes from the highest index down. Sets 9, 10 and 12 survive, one more than
        // runUnloadPhase keeps.
        for (int i = Game.frameSets.length - 1; i >= 0; i--) {
            if (i != 9 && i != 10 && i != 12) {
                Game.disposeFrame(i);
            }
        }
        Game.clearCaches();
    }
}
