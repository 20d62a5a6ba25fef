import javax.microedition.lcdui.Image;

final class GameFlow {

    private static void loadStep() throws Exception {
        switch (GameState.step) {
            case 0:
                Engine.useDataFile("/4");
                break;
            case 1:
                if (GameState.altMode) {
                    // levelTable rows are 5 wide: (levelIndex << 2) + levelIndex is levelIndex *
                    // 5, and +2 picks column 2. For example, level 3 reads entry 17.
                    GameState.imageIndex = GameState.levelTable[(GameState.levelIndex << 2) + GameState.levelIndex + 2];
                } else {
                    GameState.imageIndex = GameState.defaultImage;
                }
                // The block number is offset by 15 from the image index, so image 2 reads block
                // 17.
                GameState.loadBuffer = Engine.readBlock(GameState.imageIndex + 15);
                Engine.closeData();
                break;
            default:
                break;
        }
        // Runs on every call, including the no-op step 2. runLoadPhase repeats this until step
        // reaches 3, giving 9 progress in total.
        GameState.step++;
        GameState.progress += 3;
    }

    static void resetState() {
        GameState.resetAll();
    }

    /**
     * Consumes at most one record per call: one count byte, then count 16-bit little-endian
     * values. A count of 0 returns early and also skips the frame cleanup below. The entities
     * array must have room for each nonzero record.
     */
    private static void readFrameData() {
        byte[] data = GameState.loadBuffer;
        if (GameState.readPos < data.length) {
            int count = data[GameState.readPos++] & 0xFF;
            short[] buffer = new short[count];
            if (count == 0) {
                return;
            }
            for (int i = 0; i < count; i++) {
                // little-endian: low byte first
                int lo = data[GameState.readPos++] & 0xFF;
                // Bytes 34 12 give 0x1234. A high byte of 0x80 or more gives a negative short,
                // e.g. FF FF gives -1.
                int hi = (data[GameState.readPos++] & 0xFF) << 8;
                buffer[i] = (short) (hi | lo);
            }
            GameState.entities[GameState.entityCount++] = new Entity(buffer);
        }
        // When frames are not kept, each extra frame set is disposed before its slot is cleared,
        // so nothing is left half-released.
        if (!GameState.keepFrames) {
            for (int i = 0; i < GameState.extraFrameIds.length; i++) {
                if (GameState.frameSets[GameState.extraFrameIds[i]] != null) {
                    GameState.frameSets[GameState.extraFrameIds[i]].dispose();
                    GameState.frameSets[GameState.extraFrameIds[i]] = null;
                }
            }
            GameState.clearFrameSets();
        }
    }

    static void showSelection() throws Exception {
        if (GameState.screen == 2) {
            // imageIds rows are 4 wide; the value from levelTable column 0 times 4 picks that
            // row's first entry.
            Panel.loadImage("/6", GameState.imageIds[(GameState.levelTable[(GameState.levelIndex << 2) + GameState.levelIndex + 0] << 2) + 0]);
            GameState.startFade(0, GameState.imageIds[(GameState.levelTable[(GameState.levelIndex << 2) + GameState.levelIndex + 0] << 2) + 0], 0, 100, 0);
        } else if (GameState.screen == 7) {
            // Example: stageNum 1, stageSub 2, subIndex 0 gives 3 * 9 + 0 = 27. altLevelTable rows
            // are 3 wide, so entry 81 is read.
            int idx = 3 * (GameState.stageNum + 4 * GameState.stageSub) + GameState.subIndex;
            int imgId = GameState.imageIds[(GameState.altLevelTable[(idx << 1) + idx + 0] << 2) + 0];
            Panel.loadImage("/6", imgId);
            GameState.startFade(0, imgId, 0, 100, 0);
        } else if (GameState.screen == 9) {
            Panel.loadImage("/6", GameState.imageIds[(GameState.altLevelTable[(GameState.levelIndex << 1) + GameState.levelIndex + 0] << 2) + 0]);
            GameState.startFade(0, GameState.imageIds[(GameState.altLevelTable[(GameState.levelIndex << 1) + GameState.levelIndex + 0] << 2) + 0], 0, 100, 0);
        } else if (GameState.screen != 3) {
            // -1 means no pending image, in which case image 0 is faded with 999 as the third
            // argument instead of 0.
            if (Panel.pendingImage != -1) {
                Panel.loadImage("/6", Panel.pendingImage);
                GameState.startFade(0, Panel.pendingImage, 0, 100, 0);
            } else {
                Panel.loadImage("/6", 0);
                GameState.startFade(0, 0, 999, 100, 0);
            }
        }
    }

    static void handleInput() throws Exception {
        // Keys 2 and 1 step the level inside the current pack and wrap at the pack ends. Keys 4
        // and 3 step the pack, wrap across all packs and jump to the new pack's first level.
        if (Engine.isKeyPressed(2)) {
            GameState.playClick();
            GameState.levelIndex++;
            if (GameState.levelIndex > GameState.packTable[(GameState.packIndex * 4 + 1)]) {
                GameState.levelIndex = GameState.packTable[(GameState.packIndex * 4 + 0)];
            }
            showSelection();
        } else if (Engine.isKeyPressed(1)) {
            GameState.playClick();
            GameState.levelIndex--;
            if (GameState.levelIndex < GameState.packTable[(GameState.packIndex * 4 + 0)]) {
                GameState.levelIndex = GameState.packTable[(GameState.packIndex * 4 + 1)];
            }
            showSelection();
        } else if (Engine.isKeyPressed(4)) {
            GameState.packIndex++;
            if (GameState.packIndex >= GameState.packTable.length / 4) {
                GameState.packIndex = 0;
            }
            GameState.playClick();
            GameState.levelIndex = GameState.packTable[(GameState.packIndex * 4 + 0)];
            showSelection();
        } else if (Engine.isKeyPressed(3)) {
            GameState.packIndex--;
            if (GameState.packIndex < 0) {
                GameState.packIndex = GameState.packTable.length / 4 - 1;
            }
            GameState.playClick();
            GameState.levelIndex = GameState.packTable[(GameState.packIndex * 4 + 0)];
            showSelection();
        } else if (Engine.keyEvents[5] >= 0 && !Engine.isKeyPressed(18)) {
            // no-op
        } else {
            GameState.playClick();
            GameState.leaveScreen();
        }
        // Checked after the branches above, so the same call may already have moved the level or
        // left the screen before exiting to state 6.
        if (Engine.isKeyPressed(19)) {
            exitState(6, 0);
            GameState.playClick();
            return;
        }
        if (Engine.state == 11) {
            MenuScreen.drawItemList();
        }
    }

    static void enterState(int state, int loadMode) {
        GameState.clearPending(-1);
        Engine.state = state;
        GameState.loadMode = loadMode;
        GameState.loadPhase = 0;
        GameState.loadTicks = 0;
        GameState.progress = 0;
        GameState.unloadArg = 0;
        // Only states 5, 8 and 17 are expected here; any other state still proceeds.
        if (state != 5 && state != 8 && state != 17) {
            new StringBuffer().append("Warning: Not load state in load init ").append(state);
        }
        // Panel 4 is set up once from "/1" and kept, because later text width calls in
        // paintLoading use it.
        if (GameState.panels[4] == null) {
            Engine.useDataFile("/1");
            GameState.setupStage(4, 5);
            Engine.closeData();
        }
        if (Engine.state == 8 && GameState.loadMode == 0) {
            // frameCounter % 10 picks one of ten text ids, 309 to 318, so the title varies between
            // loads.
            GameState.titleText = Engine.loadText(Engine.frameCounter % 10 + 309);
            GameState.titleSub = Engine.loadText(319);
            if (GameState.altMode) {
                GameState.detailText = Engine.loadText(GameState.imageIds[(GameState.levelTable[(GameState.levelIndex << 2) + GameState.levelIndex + 0] << 2) + 0] + 238);
            } else {
                GameState.detailText = Engine.loadText(GameState.stageId + 238);
            }
            if (GameState.altMode) {
                GameState.bgIndex = GameState.levelTable[(GameState.levelIndex << 2) + GameState.levelIndex + 2];
            } else {
                GameState.bgIndex = GameState.defaultImage;
            }
            Engine.loadText(GameState.bgIndex + 381);
        }
        // Failures here are printed and swallowed, so Engine.state and the reset counters stay set
        // even if init fails.
        try {
            GameState.initGame();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void exitState(int state, int unloadArg) {
        GameState.clearPending(-1);
        // Only states 6, 9 and 18 are expected here; any other state still proceeds.
        if (state != 6 && state != 9 && state != 18) {
            new StringBuffer().append("Warning: Not unload state in unload init ").append(state);
        }
        Engine.state = state;
        GameState.unloadArg = unloadArg;
        GameState.loadTicks = 0;
        GameState.progress = 0;
    }

    static void clearLoadedData() {
        GameState.titleText = null;
        GameState.titleSub = null;
        GameState.detailText = null;
        // frameSets[12] is only dropped after an in-game load (state 8 with loadMode not
        // negative); otherwise it survives like the other kept slots.
        if (Engine.state == 8 && GameState.loadMode >= 0) {
            GameState.frameSets[12] = null;
        }
        Engine.clearCache();
    }

    static void updateProgress() {
        if (GameState.progress < 100) {
            return;
        }
        // loadMode 18 is set at the end of runStartupPhase. That load waits at 100 until key event
        // 5 is negative, then frees the load texts and moves to state 10.
        if (GameState.loadMode != 18) {
            Engine.advance();
        } else if (Engine.keyEvents[5] < 0) {
            clearLoadedData();
            Engine.state = 10;
        }
    }

    static void paintLoading() throws Exception {
        if (Engine.state == 6) {
            return;
        }
        Engine.setColor(0);
        if (GameState.showTitle) {
            // The whole 176 by 220 screen is cleared only while the title is pending. Afterwards
            // only the strip from y 155 down is cleared, so the title drawn once stays visible.
            Engine.fillRect(0, 0, 176, 220);
        } else {
            Engine.fillRect(0, 155, 176, 100);
        }
        // Clamping keeps the bar inside the 176-pixel frame. Phases can push progress past 100,
        // e.g. runMenuPhase sets 100 and then adds 2.
        if (GameState.progress > 100) {
            GameState.progress = 100;
        }
        if (!GameState.skipBar) {
            Engine.setColor(255);
            // The bar width scales to the screen, e.g. progress 50 fills 88 pixels. 255 is blue
            // and 16777215 (0xFFFFFF) is white.
            Engine.fillRect(0, 180, (GameState.progress * 176) / 100, 5);
            Engine.setColor(16777215);
            Engine.drawRect(0, 180, 175, 5);
        }
        if (GameState.titleText != null) {
            // Cycles 0 to 3. This gives zero to three trailing dots, or a small jitter of the text
            // position.
            GameState.loadTicks = (GameState.loadTicks + 1) & 3;
            if ((Engine.state == 8 || Engine.state == 17) && GameState.loadMode == 18) {
                GameState.skipBar = false;
                MenuScreen.drawCenteredText(0, GameState.titleSub, 88 + GameState.loadTicks, (165 + GameState.loadTicks) + 0, 3);
                GameState.progress = 100;
            } else {
                String text = "";
                for (int i = 0; i < GameState.loadTicks; i++) {
                    text = new StringBuffer().append(text).append(".").toString();
                }
                // Starts the text at 88, the screen centre, minus half the width of the base text.
                // Added dots then grow to the right without moving the text.
                MenuScreen.drawCenteredText(0, new StringBuffer().append(GameState.loadingText).append(text).toString(), 88 - (GameState.getTextWidth(GameState.loadingText, GameState.panels[4]) >> 1), 165, 6);
            }
            if (GameState.showTitle) {
                MenuScreen.drawCenteredText(0, GameState.detailText, 88, 55, 3);
                MenuScreen.drawTextBox(0, GameState.titleText, 88, 73, 166, 220, 0, 17);
                GameState.showTitle = false;
            }
        } else {
            MenuScreen.drawCenteredText(0, GameState.loadingText, 88 + GameState.loadTicks, (110 + GameState.loadTicks) + 0, 3);
        }
    }

    /**
     * Reads all 15 blocks from "/4" before switching to "/2", since readBlock reads from the
     * current data file. Each grid row keeps at most 10 entities. Zero-count records take no slot,
     * and records past the tenth are ignored.
     */
    private static void loadFrameSets() {
        GameState.gridIndex = -1;
        Entity.clear();
        unloadFrameSets();
        GameState.entityGrid = new Entity[15][10];
        Engine.useDataFile("/4");
        byte[][] blocks = new byte[15][];
        for (int i = 0; i < 15; i++) {
            blocks[i] = Engine.readBlock(i + 0);
        }
        Engine.useDataFile("/2");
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
                    GameState.entityGrid[g][slot++] = new Entity(buffer);
                }
            }
            Engine.clearCache();
        }
        Engine.closeData();
    }

    static void unloadFrameSets() {
        // Rows are filled from slot 0 without gaps, so the first null ends a row.
        if (GameState.entityGrid == null) {
            return;
        }
        for (int g = 0; g < 15; g++) {
            for (int i = 0; i < 10; i++) {
                if (GameState.entityGrid[g][i] == null) {
                    break;
                }
                GameState.entityGrid[g][i] = null;
            }
        }
        GameState.entityGrid = null;
    }

    /**
     * grid must be 0 to 14. On the first switch (gridIndex -1), or when moving from grid 3 to grid
     * 0, every entity of the new grid is prepared fresh.
     */
    static void switchFrameSet(int grid) {
        if (GameState.gridIndex != -1 && (grid != 0 || GameState.gridIndex != 3)) {
            for (int i = 0; i < 10; i++) {
                if (GameState.entityGrid[grid][i] == null) {
                    break;
                }
                Entity src = GameState.entityGrid[grid][i];
                // Kind 0 entities always start fresh. Others copy position, motion and state from
                // the entity with the same id in the current grid, and that old entity is disposed
                // afterwards.
                if (src.kind == 0) {
                    src.prepare();
                } else {
                    for (int j = 0; j < 10; j++) {
                        if (GameState.entityGrid[GameState.gridIndex][j] == null) {
                            break;
                        }
                        Entity dst = GameState.entityGrid[GameState.gridIndex][j];
                        if (dst.id == src.id) {
                            src.posX = dst.posX;
                            src.posY = dst.posY;
                            src.velX = dst.velX;
                            src.velY = dst.velY;
                            src.frame = dst.frame;
                            src.timer = dst.timer;
                            src.flags = dst.flags;
                            src.health = dst.health;
                            src.angle = dst.angle;
                            src.state = dst.state;
                            src.dispose();
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < 10 && GameState.entityGrid[grid][i] != null; i++) {
                GameState.entityGrid[grid][i].prepare();
            }
        }
        GameState.gridIndex = grid;
    }

    static void loadSaveData() {
        try {
            byte[] data = Engine.loadRecord("DJ_LEGENDS");
            if (data == null) {
                // No record exists yet, so a default one is written and read back. This means the
                // field reads below always see a full record.
                resetSaveData();
                data = Engine.loadRecord("DJ_LEGENDS");
                Engine.state = 2;
            } else if (data[0] == 'f') {
                GameState.dirty = true;
            } else {
                new StringBuffer().append("Invalid RMS data, expected version 102 (stored version is ").append(data[0]).append(")");
                resetSaveData();
                data = Engine.loadRecord("DJ_LEGENDS");
            }
            // Record layout: 0 version, 1 saveSlot, 2 levelIndex, 3 saveFlags, 4-7 score, 8-11
            // coins, 12-15 gems, each int stored little-endian. Per-level and per-stage data
            // follow at the stored offsets. Bytes 1-3 are signed, so stored values above 127 read
            // back negative.
            GameState.saveFlags = data[3];
            GameState.saveSlot = data[1];
            GameState.levelIndex = data[2];
            // Little-endian rebuild, e.g. bytes 04 03 02 01 give 0x01020304.
            GameState.score = data[4] & 0xFF;
            GameState.score |= (data[5] & 0xFF) << 8;
            GameState.score |= (data[6] & 0xFF) << 16;
            GameState.score |= (data[7] & 0xFF) << 24;
            GameState.coins = data[8] & 0xFF;
            GameState.coins |= (data[9] & 0xFF) << 8;
            GameState.coins |= (data[10] & 0xFF) << 16;
            GameState.coins |= (data[11] & 0xFF) << 24;
            GameState.gems = data[12] & 0xFF;
            GameState.gems |= (data[13] & 0xFF) << 8;
            GameState.gems |= (data[14] & 0xFF) << 16;
            GameState.gems |= (data[15] & 0xFF) << 24;
            // packTable rows hold four entries: column 0 is the first level of a pack and column 1
            // its last level, both inclusive. The first pack whose range contains levelIndex wins.
            // If none matches, packIndex keeps its previous value.
            for (int i = 0; i < GameState.packTable.length / 4; i++) {
                if (GameState.levelIndex >= GameState.packTable[(i * 4 + 0)] && GameState.levelIndex <= GameState.packTable[(i * 4 + 1)]) {
                    new StringBuffer().append("Pack Found = ").append(i);
                    GameState.packIndex = i;
                    break;
                }
            }
            for (int i = 0; i < GameState.levelCount; i++) {
                GameState.levelDone[i] = data[i + 16];
                GameState.levelScore[i] = data[GameState.levelScoreOff + i * 4] & 0xFF;
                GameState.levelScore[i] |= (data[GameState.levelScoreOff + i * 4 + 1] & 0xFF) << 8;
                GameState.levelScore[i] |= (data[GameState.levelScoreOff + i * 4 + 2] & 0xFF) << 16;
                GameState.levelScore[i] |= (data[GameState.levelScoreOff + i * 4 + 3] & 0xFF) << 24;
            }
            for (int i = 0; i < GameState.stageCount; i++) {
                GameState.stageFlag[i] = data[GameState.stageFlagOff + i];
                GameState.stageScore[i] = data[GameState.stageScoreOff + i * 4] & 0xFF;
                GameState.stageScore[i] |= (data[GameState.stageScoreOff + i * 4 + 1] & 0xFF) << 8;
                GameState.stageScore[i] |= (data[GameState.stageScoreOff + i * 4 + 2] & 0xFF) << 16;
                GameState.stageScore[i] |= (data[GameState.stageScoreOff + i * 4 + 3] & 0xFF) << 24;
            }
            GameState.bonusIndex = data[GameState.bonusOff];
            // maxLevel ends as the highest column-2 value of levelTable over levels 0 to the last
            // level of pack packSel, minus one.
            for (int i = 0; i <= GameState.packTable[(GameState.packSel * 4 + 1)]; i++) {
                if (GameState.maxLevel < GameState.levelTable[(i << 2) + i + 2]) {
                    GameState.maxLevel = GameState.levelTable[(i << 2) + i + 2];
                }
            }
            GameState.maxLevel--;
            GameState.updateSaveFlags();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void writeSaveData() {
        try {
            // Buffer size assumes the stage scores fit in the 120 bytes after stageScoreOff, and
            // bonusOff and the other offsets stay below this length. If any write overruns, the
            // exception is caught below and no record is saved.
            byte[] data = new byte[GameState.stageScoreOff + 120 + 1];
            data[0] = 102;
            data[1] = (byte) GameState.saveSlot;
            // Stores the first unfinished level of pack packSel as the resume level. If every
            // level there is done, byte 2 stays 0.
            for (int i = GameState.packTable[(GameState.packSel * 4 + 0)]; i <= GameState.packTable[(GameState.packSel * 4 + 1)]; i++) {
                if (GameState.levelDone[i] == 0) {
                    data[2] = (byte) i;
                    break;
                }
            }
            data[3] = (byte) GameState.saveFlags;
            // Masking then shifting keeps only the wanted byte, e.g. 0x01020304 is stored as 04 03
            // 02 01. The sign-extending shift on the top byte is harmless because the cast keeps
            // the low 8 bits.
            data[4] = (byte) (GameState.score & 0xFF);
            data[5] = (byte) ((GameState.score & 0xFF00) >> 8);
            data[6] = (byte) ((GameState.score & 0xFF0000) >> 16);
            data[7] = (byte) ((GameState.score & 0xFF000000) >> 24);
            data[8] = (byte) (GameState.coins & 0xFF);
            data[9] = (byte) ((GameState.coins & 0xFF00) >> 8);
            data[10] = (byte) ((GameState.coins & 0xFF0000) >> 16);
            data[11] = (byte) ((GameState.coins & 0xFF000000) >> 24);
            data[12] = (byte) (GameState.gems & 0xFF);
            data[13] = (byte) ((GameState.gems & 0xFF00) >> 8);
            data[14] = (byte) ((GameState.gems & 0xFF0000) >> 16);
            data[15] = (byte) ((GameState.gems & 0xFF000000) >> 24);
            for (int i = 0; i < GameState.levelCount; i++) {
                data[i + 16] = (byte) GameState.levelDone[i];
                data[GameState.levelScoreOff + i * 4] = (byte) (GameState.levelScore[i] & 0xFF);
                data[GameState.levelScoreOff + i * 4 + 1] = (byte) ((GameState.levelScore[i] & 0xFF00) >> 8);
                data[GameState.levelScoreOff + i * 4 + 2] = (byte) ((GameState.levelScore[i] & 0xFF0000) >> 16);
                data[GameState.levelScoreOff + i * 4 + 3] = (byte) ((GameState.levelScore[i] & 0xFF000000) >> 24);
            }
            for (int i = 0; i < GameState.stageCount; i++) {
                data[i + GameState.stageFlagOff] = (byte) GameState.stageFlag[i];
                data[GameState.stageScoreOff + i * 4] = (byte) (GameState.stageScore[i] & 0xFF);
                data[GameState.stageScoreOff + i * 4 + 1] = (byte) ((GameState.stageScore[i] & 0xFF00) >> 8);
                data[GameState.stageScoreOff + i * 4 + 2] = (byte) ((GameState.stageScore[i] & 0xFF0000) >> 16);
                data[GameState.stageScoreOff + i * 4 + 3] = (byte) ((GameState.stageScore[i] & 0xFF000000) >> 24);
            }
            data[GameState.bonusOff] = GameState.bonusIndex;
            Engine.saveRecord("DJ_LEGENDS", data);
            GameState.dirty = true;
            GameState.updateSaveFlags();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void resetSaveData() {
        for (int i = 0; i < GameState.levelDone.length; i++) {
            GameState.levelScore[i] = 0;
            GameState.levelDone[i] = 0;
        }
        for (int i = 0; i < GameState.stageScore.length; i++) {
            GameState.stageScore[i] = 0;
            GameState.stageFlag[i] = 0;
        }
        GameState.bonusIndex = 0;
        GameState.packSel = 0;
        GameState.maxLevel = 0;
        GameState.levelIndex = 0;
        GameState.packIndex = 0;
        GameState.lastPlayed = 0;
        GameState.score = 0;
        GameState.spriteSel = -1;
        GameState.saveSlot = 0;
        GameState.bonusCount = 0;
        GameState.stageSub = 0;
        GameState.stageOffset = 0;
        GameState.resetProgress();
        GameState.coins = 0;
        GameState.gems = 0;
        for (int i = 0; i < GameState.levelCount; i++) {
            // Column 3 of a levelTable row is a bit index into coins, and -1 means the level has
            // no track. Coins was just set to 0, so every listed track takes volume 1 here.
            if (GameState.levelTable[(i << 2) + i + 3] != -1) {
                if ((GameState.coins & (1 << GameState.levelTable[(i << 2) + i + 3])) != 0) {
                    GameState.unlockTracks[GameState.levelTable[(i << 2) + i + 3]].setVolume(0);
                } else {
                    GameState.unlockTracks[GameState.levelTable[(i << 2) + i + 3]].setVolume(1);
                }
            }
        }
        // Writing at once lets loadSaveData re-read a complete default record right after a reset.
        writeSaveData();
        GameState.dirty = true;
    }

    static int runLoadPhase(int phase) throws Exception {
        switch (phase) {
            default:
                break;
            case 0:
                // Phase 0 falls into phase 1 so the first call also selects the bank and starts
                // music. Phase 2 has no case and only advances.
                Sound.stopAll(0);
                Transition.fade(0, 130);
                phase = 1;
                GameState.step = 0;
                GameState.busy = false;
                GameState.loadIdx = 0;
                // falls through
            case 1:
                Engine.clearLoaded();
                Engine.setBank(GameState.bankId, 2);
                GameState.progress = 5;
                Engine.playMusic("/9", 0, -1);
                break;
            case 3:
                // loadIdx walks stageSprites, then one imageList entry, then extraFrameIds, then
                // three closing steps. For example, 9 sprites and 2 extras use loadIdx 0 to 14 and
                // finish when loadIdx reaches 15.
                if (GameState.loadIdx < GameState.stageSprites.length) {
                    if (GameState.loadIdx == 0) {
                        Engine.useDataFile("/2");
                    }
                    if (GameState.stageSprites[GameState.loadIdx] == 7) {
                        // imageIndex is set before loadFrameSet(7, true) and is read again when
                        // loadIdx reaches stageSprites.length.
                        if (GameState.altMode) {
                            GameState.imageIndex = GameState.levelTable[(GameState.levelIndex << 2) + GameState.levelIndex + 2];
                        } else {
                            GameState.imageIndex = GameState.defaultImage;
                        }
                        GameState.loadFrameSet(7, true);
                        GameState.leftPanel = new Panel(GameState.frameSets[7], 0, 220);
                        GameState.leftPanel.setAnim(2);
                        GameState.leftPanel.setAnim(0, -1);
                        GameState.rightPanel = new Panel(GameState.frameSets[7], 176, 220);
                        GameState.rightPanel.setAnim(0, -1);
                    } else {
                        GameState.loadFrameSet(GameState.stageSprites[GameState.loadIdx], false);
                    }
                    switch (GameState.stageSprites[GameState.loadIdx]) {
                        case 3:
                            GameState.topLeft = new Panel(GameState.frameSets[3], 176, 220);
                            GameState.topLeft.setAnim(4, -1);
                            GameState.topRight = new Panel(GameState.frameSets[3], 0, 220);
                            GameState.topRight.setAnim(4, -1);
                            GameState.topRight.setAnim(2);
                            GameState.sidePanel = new Panel(GameState.frameSets[3], 88, 133);
                            GameState.sidePanel.setAnim(1, -1);
                            break;
                        case 4:
                            GameState.barA = new Panel(GameState.frameSets[4], 176, 220);
                            GameState.barB = new Panel(GameState.frameSets[4], 176, 220);
                            switch (GameState.spriteIds[GameState.spriteSel]) {
                                case 24:
                                    GameState.barA.setAnim(1, 1);
                                    GameState.barB.setAnim(0, 1);
                                    break;
                                case 25:
                                    GameState.barA.setAnim(3, 1);
                                    GameState.barB.setAnim(2, 1);
                                    break;
                                case 26:
                                    GameState.barA.setAnim(5, 1);
                                    GameState.barB.setAnim(4, 1);
                                    break;
                                default:
                                    new StringBuffer().append("LoadUnloadIngame: WARNING: unknown DJ sprite index: ").append(GameState.spriteIds[GameState.spriteSel]);
                                    break;
                            }
                            break;
                        case 5:
                            GameState.frameSets[5] = GameState.frameSets[5];
                            GameState.barPanel = new Panel(GameState.frameSets[5], 176, 220);
                            GameState.barPanel.setAnim(0, 1);
                            break;
                        case 6:
                            GameRenderer.buildPanels();
                            GameRenderer.initLayout();
                            GameState.leftBars = new Panel[3];
                            GameState.rightBars = new Panel[3];
                            // Lane entries 3, 2 and 1 feed bar slots 2, 1 and 0 of both sides.
                            GameState.leftBars[2] = new Panel(GameState.frameSets[0], GameState.laneX[3], GameState.laneY[3]);
                            GameState.leftBars[2].setAnim(8, 1);
                            GameState.rightBars[2] = new Panel(GameState.frameSets[0], GameState.laneX[3], GameState.laneY[3]);
                            GameState.rightBars[2].setAnim(8, 1);
                            GameState.leftBars[1] = new Panel(GameState.frameSets[0], GameState.laneX[2], GameState.laneY[2]);
                            GameState.leftBars[1].setAnim(8, 1);
                            GameState.rightBars[1] = new Panel(GameState.frameSets[0], GameState.laneX[2], GameState.laneY[2]);
                            GameState.rightBars[1].setAnim(8, 1);
                            GameState.leftBars[0] = new Panel(GameState.frameSets[0], GameState.laneX[1], GameState.laneY[1]);
                            GameState.leftBars[0].setAnim(8, 1);
                            GameState.rightBars[0] = new Panel(GameState.frameSets[0], GameState.laneX[1], GameState.laneY[1]);
                            GameState.rightBars[0].setAnim(8, 1);
                            new Panel(GameState.frameSets[0], 0, 0);
                            GameState.emptyPanel = new Panel(GameState.frameSets[0], 0, 0);
                            break;
                        case 8:
                            GameState.headPanel = new Panel(GameState.frameSets[8], 0, 220);
                            GameState.headPanel.setAnim(2);
                            GameState.headPanel.setAnim(0, -1);
                            GameState.tailPanel = new Panel(GameState.frameSets[8], 176, 220);
                            GameState.tailPanel.setAnim(0, -1);
                            break;
                        case 11:
                            GameState.flagPanel = new Panel(GameState.frameSets[11], 176, 2);
                            GameState.flagPanel.setAnim(-1, 1);
                            break;
                        case 2:
                            GameState.hudLeft = new Panel(GameState.frameSets[2], 5, 5);
                            GameState.hudLeft.setAnim(0, -1);
                            GameState.hudRight = new Panel(GameState.frameSets[2], 176, 2);
                            GameState.hudRight.setAnim(-1, 1);
                            GameState.hudMid = new Panel(GameState.frameSets[2], 140, 102);
                            break;
                    }
                } else if (GameState.loadIdx == GameState.stageSprites.length) {
                    GameState.loadFrameSet(GameState.imageList[GameState.imageIndex], false);
                } else if (GameState.loadIdx < GameState.stageSprites.length + GameState.extraFrameIds.length + 1) {
                    GameState.loadFrameSet(GameState.extraFrameIds[GameState.loadIdx - GameState.stageSprites.length - 1], false);
                } else {
                    switch (GameState.loadIdx - GameState.stageSprites.length - GameState.extraFrameIds.length - 1) {
                        case 0:
                            // Ends reading from "/2" and opens "/1" for the two setupStage steps
                            // that follow.
                            Engine.closeData();
                            Engine.useDataFile("/1");
                            break;
                        case 1:
                            GameState.setupStage(0, 1);
                            GameState.panels[0].mode = 1;
                            break;
                        case 2:
                            GameState.setupStage(2, 3);
                            GameState.menuGfx.setColor(0);
                            GameState.menuGfx.fillRect(0, 0, 176, 220);
                            if (GameState.loadImage == null) {
                                GameState.loadImage = Image.createImage(176, 220);
                                GameState.loadGfx = GameState.loadImage.getGraphics();
                            }
                            GameState.loadGfx.setColor(0);
                            GameState.loadGfx.fillRect(0, 0, 176, 220);
                            GameState.step = 0;
                            break;
                    }
                }
                GameState.loadIdx++;
                GameState.progress++;
                // While items remain, phase 3 is returned unchanged, so the common progress step
                // below is skipped. The break only leaves the switch after the data file is
                // closed.
                if (GameState.loadIdx >= GameState.stageSprites.length + GameState.extraFrameIds.length + 1 + 3) {
                    Engine.closeData();
                    GameState.loadIdx = 0;
                    break;
                } else {
                    return phase;
                }
            case 4:
                GameState.iconSet = 0;
                for (int i = 0; i < 4; i++) {
                    GameState.iconPanels[i] = new Panel(GameState.frameSets[27], GameState.iconPos[GameState.iconSet][i][0], GameState.iconPos[GameState.iconSet][i][1]);
                    GameState.iconPanels[i].setFrame(GameState.iconPos[GameState.iconSet][i][2]);
                }
                GameState.rebuildIcons();
                GameState.iconPanel = new Panel(GameState.frameSets[0], 0, 0);
                GameState.iconPanel.setAnim(11, -1);
                break;
            case 13:
                loadStep();
                // Stays in phase 13 until loadStep has run steps 0, 1 and 2.
                if (GameState.step != 3) {
                    return phase;
                }
                break;
            case 14:
                GameRenderer.initLevel();
                break;
            case 15:
                // The file is opened on the first record and closed once the buffer is used up.
                if (GameState.readPos == 0) {
                    Engine.useDataFile("/2");
                }
                readFrameData();
                if (GameState.readPos >= GameState.loadBuffer.length) {
                    Engine.closeData();
                }
                break;
            case 16:
                GameState.pauseFlag = GameState.pauseFlag;
                if (GameState.altMode) {
                    Panel.loadImage("/6", GameState.imageIds[(GameState.levelTable[(GameState.levelIndex << 2) + GameState.levelIndex + 0] << 2) + 0]);
                } else {
                    Panel.loadImage("/6", GameState.imageIds[(GameState.altLevelTable[(GameState.levelIndex << 1) + GameState.levelIndex + 0] << 2) + 0]);
                }
                Panel.loadImage("/6", -1);
                Panel.loadImage("/6", -1);
                break;
            case 17:
                GameState.prepareLayout();
                GameState.finishLayout();
                break;
        }
        // Phase 18 is terminal and is never advanced.
        if (phase < 18) {
            // phase 15 repeats until all frame data has been read
            if (phase == 15 && GameState.readPos < GameState.loadBuffer.length) {
                GameState.progress++;
            } else {
                phase++;
                GameState.progress += 2;
            }
        }
        new StringBuffer().append("Loading Phase: ").append(phase).append("/").append(18);
        return phase;
    }

    static int runUnloadPhase(int phase) throws Exception {
        switch (phase) {
            // Phase 0 falls into phase 1, which switches to state 9 in the same call.
            case 0:
                GameState.loadImage = null;
                GameState.loadGfx = null;
                Sound.stopAll(0);
                Transition.fade(0, 100);
                phase = 1;
                // falls through
            case 1:
                Engine.state = 9;
                break;
            case 2:
                GameState.frameSets[5] = null;
                GameState.topLeft = null;
                GameState.topRight = null;
                GameState.sidePanel = null;
                GameState.flagPanel = null;
                GameState.rightBars = null;
                GameState.leftBars = null;
                GameState.iconPanel = null;
                GameState.emptyPanel = null;
                GameState.hudLeft = null;
                GameState.hudRight = null;
                GameState.hudMid = null;
                GameState.barA = null;
                GameState.barB = null;
                GameState.leftPanel = null;
                GameState.rightPanel = null;
                GameState.headPanel = null;
                GameState.tailPanel = null;
                GameState.barPanel = null;
                GameState.panels[6] = null;
                GameState.clearSprites();
                for (int j = 0; j < 4; j++) {
                    GameState.iconPanels[j] = null;
                }
                GameState.rebuildIcons();
                for (int j = GameState.frameSets.length - 1; j >= 0; j--) {
                    // Frame sets 9 and 12 are kept; the menu later builds its buttons from
                    // frameSets[9]. The others are disposed from the highest index down.
                    if (j != 9 && j != 12) {
                        GameState.disposeFrame(j);
                    }
                }
                GameState.releaseSound(0);
                GameState.releaseSound(2);
                break;
            case 3:
                GameState.releaseAllSounds();
                break;
            case 4:
                GameState.unloadSounds();
                break;
            case 5:
                GameState.progress = 0;
                Panel.reset();
                GameState.bufferReady = false;
                GameState.detailText = null;
                break;
            default:
                break;
        }
        // Always advances; stopping at the right phase is up to the caller.
        phase++;
        return phase;
    }

    static boolean runStartupPhase() throws Exception {
        switch (GameState.loadPhase) {
            case 0:
                Sound.stopAll(0);
                Transition.fade(0, 100);
                GameState.phaseWeight = 14;
                GameState.busy = false;
                Entity.clear();
                Entity.init();
                GameState.readPos = 0;
                GameState.entityCount = 0;
                break;
            case 1:
                Engine.useDataFile("/4");
                GameState.loadBuffer = Engine.readBlock(GameState.bonusIds[GameState.bonusIndex]);
                break;
            case 2:
                GameState.bonusBuf = Engine.readBlock(GameState.bonusOffsets[GameState.bonusIndex]);
                Engine.closeData();
                Engine.useDataFile("/2");
                break;
            case 3:
                readFrameData();
                if (GameState.readPos >= GameState.loadBuffer.length) {
                    GameState.loadBuffer = null;
                    Engine.closeData();
                } else {
                    // Offsets the increment below, so phase 3 repeats until the whole buffer has
                    // been read.
                    GameState.loadPhase--;
                }
                break;
            case 4:
                GameState.applyBuffer(GameState.bonusBuf);
                GameState.bonusBuf = null;
                break;
            case 5:
                Engine.clearLoaded();
                Engine.clearCache();
                Engine.setBank(GameState.bankId, 3);
                break;
            case 6:
                break;
            case 7:
                // Returns true without advancing, so further calls keep returning true.
                GameState.loadMode = 18;
                return true;
        }
        GameState.loadPhase++;
        // With phaseWeight 14, phases 1 to 6 show 14 to 84, and anything later shows 100.
        if (GameState.loadPhase > 6) {
            GameState.progress = 100;
        } else {
            GameState.progress = GameState.loadPhase * GameState.phaseWeight;
        }
        return false;
    }

    static boolean finishLoading() throws Exception {
        Sound.stopAll(0);
        Transition.fade(0, 100);
        // The null check is only a guard; the slot ends up null either way.
        if (GameState.frameSets[22] != null) {
            GameState.frameSets[22] = null;
        }
        GameState.freeResources();
        GameState.clearFrameSets();
        Entity.reset();
        Panel.reset();
        Panel.flush();
        return true;
    }

    static int runMenuPhase(int phase) throws Exception {
        switch (phase) {
            case 0:
                Sound.stopAll(0);
                Transition.fade(0, 100);
                GameState.loadImage = null;
                GameState.loadGfx = null;
                GameState.busy = false;
                Engine.clearLoaded();
                Engine.setBank(GameState.bankId, 1);
                GameState.cursorX = 0;
                GameState.loadIdx = 0;
                // Phase 0 returns early, so the shared +2 progress is skipped for it.
                GameState.readPos = 0;
                GameState.entityCount = 0;
                GameState.progress = 5;
                phase = 1;
                return phase;
            case 1:
                if (GameState.loadIdx == 0) {
                    Engine.useDataFile("/2");
                }
                // loadIdx walks menuSprites, then nine extra steps, 0 to 8. Step 4 has no case and
                // does nothing.
                if (GameState.loadIdx < GameState.menuSprites.length) {
                    GameState.loadFrameSet(GameState.menuSprites[GameState.loadIdx], false);
                } else {
                    switch (GameState.loadIdx - GameState.menuSprites.length) {
                        case 0:
                            GameState.btnA = new Panel(GameState.frameSets[9], 0, 0);
                            GameState.btnA.setAnim(2, -1);
                            GameState.btnB = new Panel(GameState.frameSets[9], 0, 0);
                            GameState.btnB.setAnim(3, -1);
                            GameState.btnC = new Panel(GameState.frameSets[9], 160, 142);
                            GameState.btnC.setAnim(1, -1);
                            GameState.btnD = new Panel(GameState.frameSets[9], 140, 142);
                            GameState.btnD.setAnim(0, -1);
                            // The sound array is sized to spriteIds once and reused. Slot 0 is
                            // reloaded on every menu load.
                            if (GameState.soundBank == null) {
                                GameState.soundBank = new Sound[GameState.spriteIds.length];
                            }
                            GameState.soundBank[0] = new Sound();
                            GameState.soundBank[0].load(Engine.readBlock(GameState.spriteIds[0]), 0);
                            // falls through
                        case 1:
                            Engine.closeData();
                            if (!GameState.introDone) {
                                GameState.startMusic();
                            }
                            break;
                        case 2:
                            // "/1" stays open across steps 2, 3 and 5, and is closed at step 5.
                            Engine.useDataFile("/1");
                            GameState.setupStage(4, 5);
                            break;
                        case 3:
                            GameState.setupStage(6, 7);
                            break;
                        case 5:
                            GameState.setupStage(8, 9);
                            Engine.closeData();
                            break;
                        case 6:
                            loadFrameSets();
                            GameState.resetProgress();
                            GameState.resetSelection();
                            GameState.menuIndex = 0;
                            GameState.menuChoice = -1;
                            GameState.lastChoice = -1;
                            GameState.menuScroll = 0;
                            GameState.menuOffset = 0;
                            GameState.setupMenu();
                            if (GameState.optionsOn) {
                                GameState.applyOptions();
                            }
                            try {
                                GameState.setupStage(GameState.screenMap[GameState.screen][3]);
                            } catch (Exception e) {
                                // A failure in the screen's stage setup is built into a message
                                // and dropped, and the menu load goes on.
                                new StringBuffer().append("initMenu\tException: ").append(e.toString());
                            }
                            break;
                        case 7:
                            if (GameState.pendingScreen == -1) {
                                MenuScreen.setScreen(0);
                            } else {
                                MenuScreen.setScreen(GameState.pendingScreen);
                            }
                            GameState.pendingScreen = -1;
                            GameState.pauseFlag = GameState.pauseFlag;
                            break;
                        case 8:
                            Engine.clearCache();
                            if (GameState.menuImage == null) {
                                GameState.menuImage = Image.createImage(176, 220);
                                GameState.menuGfx = GameState.menuImage.getGraphics();
                            }
                            break;
                        default:
                            break;
                    }
                }
                GameState.loadIdx++;
                if (GameState.loadIdx >= GameState.menuSprites.length + 9) {
                    GameState.loadIdx = 0;
                    break;
                } else {
                    return phase;
                }
            case 3:
                GameState.selA = new Panel(GameState.frameSets[1], 0, 0);
                GameState.selA.setAnim(0, -1);
                GameState.selB = new Panel(GameState.frameSets[1], 0, 0);
                GameState.selB.setAnim(1, -1);
                break;
            default:
                break;
            case 6:
                GameState.prepareMenu();
                break;
            case 8:
                // The base image 0 is shown before the intro is done and on screens 0 and 1;
                // otherwise the current level's image is shown.
                if (!GameState.introDone || GameState.screen == 0 || GameState.screen == 1) {
                    Panel.loadImage("/6", 0);
                } else if (GameState.altMode) {
                    Panel.loadImage("/6", GameState.imageIds[(GameState.levelTable[(GameState.levelIndex << 2) + GameState.levelIndex + 0] << 2) + 0]);
                } else {
                    Panel.loadImage("/6", GameState.imageIds[(GameState.altLevelTable[(GameState.levelIndex << 1) + GameState.levelIndex + 0] << 2) + 0]);
                }
                if (GameState.screen == 0 && !GameState.introDone && GameState.screen != 1) {
                    paintLoading();
                }
                // Set to 100 here; the +2 after the switch makes 102, which paintLoading clamps
                // back.
                GameState.progress = 100;
                break;
            case 9:
                // In state 12 only the base fade and stage 1 are set up, and the level image fade
                // below is skipped.
                if (Engine.state == 12) {
                    GameState.startFade(0, 0, 999, 100, 0);
                    try {
                        GameState.setupStage(1);
                    } catch (Exception e) {
                    }
                    break;
                }
                // firstTime is cleared so the base image fade on screens 0 and 1 happens only
                // once.
                if ((GameState.screen == 0 || GameState.screen == 1) && GameState.firstTime) {
                    GameState.firstTime = false;
                    Panel.loadImage("/6", 0);
                    GameState.startFade(0, 0, 999, 100, 0);
                    try {
                        GameState.setupStage(1);
                    } catch (Exception e) {
                    }
                }
                // Screens 2, 7 and 9 get their image from showSelection instead.
                if (GameState.screen != 2 && GameState.screen != 7 && GameState.screen != 9) {
                    if (GameState.altMode) {
                        GameState.startFade(0, GameState.imageIds[(GameState.levelTable[(GameState.levelIndex << 2) + GameState.levelIndex + 0] << 2) + 0], 999, 100, 0);
                    } else {
                        GameState.startFade(0, GameState.imageIds[(GameState.altLevelTable[(GameState.levelIndex << 1) + GameState.levelIndex + 0] << 2) + 0], 999, 100, 0);
                    }
                }
                break;
        }
        phase++;
        GameState.progress += 2;
        return phase;
    }

    static void unloadAll() {
        if (GameState.soundBank != null) {
            for (int i = 0; i < GameState.soundBank.length; i++) {
                if (GameState.soundBank[i] != null) {
                    GameState.soundBank[i].dispose();
                    GameState.soundBank[i] = null;
                }
            }
        }
        GameState.soundBank = null;
        for (int i = GameState.frameSets.length - 1; i >= 0; i--) {
            // Frame sets 9, 10 and 12 survive a full unload.
            if (i != 9 && i != 10 && i != 12) {
                GameState.disposeFrame(i);
            }
        }
        GameState.clearCaches();
    }
}
