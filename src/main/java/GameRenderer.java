/**
 * Runs the per-frame update and drawing of a rhythm game's play screen, its pause menu and the
 * level list, keeping nearly all state in static fields of Game and drawing through GameScreen,
 * MenuScreen and sprite objects. Before play, setupLevel allocates the per-row and per-lane
 * arrays, loadLevel decodes the note and beat timelines from packed resources, and resetLevel
 * zeroes the counters and counts the scorable notes, in that order. Each call to update dispatches
 * on Game.mode. In mode 2, updateLanes scores the lane states that the key handlers set,
 * updateTick rebuilds a 50-row window of 2-bit lane cells around the song clock, and paintGame
 * draws that window. Modes 4 and 5 step the end-of-level phases until finishLevel stores the
 * results. Timing tests compare note times with elapsed, using stepSize and the hit-window widths
 * from levelParams, and GameScreen's fixed-point helpers scale the meter, power bar and progress
 * gauge.
 */
final class GameRenderer {

    /**
     * Decodes a table resource: a little-endian 16-bit entry count followed
     * by that many varints of 7-bit digits. With {@code deltaDecode}, every
     * entry at an index divisible by 3 (except the first) is stored relative
     * to the entry three places before it.
     *
     * @param resId resource id
     * @param deltaDecode whether to apply the relative decoding
     */
    private static int[] decodeTable(int resId, boolean deltaDecode)
    throws Exception {
        // After the two header bytes readPos is 2, where the entries begin.
        int readPos = 0;
        // readPos is advanced by hand next to the two header reads, so the entry loop starts at
        // byte 2. A chunk shorter than its count claims makes a later array read throw
        // ArrayIndexOutOfBoundsException.
        byte[] bytes = GameScreen.readChunk(resId);
        readPos++;
        int entryCount = bytes[0] & 0xFF;
        readPos++;
        // The second byte is the high half of the count: bytes 0x2C then 0x01 give 0x012C, 300
        // entries. A count of 0 yields an empty array and no entry bytes are read.
        entryCount |= (bytes[1] & 0xFF) << 8;
        int[] entries = new int[entryCount];
        for (int j = 0; j < entries.length; j++) {
            // varint: a set high bit means more 7-bit digits follow
            int digits = bytes[readPos++] & 0xFF;
            // Digits are big-endian, and each further byte shifts the value left by 7. Bytes 0x81
            // then 0x05 give (1 << 7) | 5 = 133, while a single byte below 0x80 is the value
            // itself.
            if ((digits & 0x80) != 0) {
                digits &= 0x7f;
                int digit;
                do {
                    digit = bytes[readPos++] & 0xFF;
                    digits = (digits << 7) | (digit & 0x7f);
                } while ((digit & 0x80) != 0);
            }
            // Indexes 3, 6, 9 and so on are the first field of every triple after the first, so
            // with deltaDecode those fields become running totals: stored 100 then 20 give 100 and
            // 120. As long as each stored value is non-negative, the totals do not decrease, which
            // readTimeline relies on.
            if (deltaDecode && j > 0 && j % 3 == 0) {
                entries[j] = digits + entries[j-3];
            } else {
                entries[j] = digits;
            }
        }
        return(entries);
    }

    /**
     * Fills len slots from start with val by doubling. The first slot is set directly and each
     * arraycopy duplicates the block already filled, so len 5 copies 1, then 2, then the remaining
     * 1 slot. arr[start] is written even when len is 0, so start must be a valid index.
     */
    private static void fillBooleans(boolean[] arr, int start, boolean val,
        int len) {
        arr[start] = val;
        for (int x = 1; x < len; x *= 2) {
            System.arraycopy(arr, start, arr, start + x,
                ((len - x) < x) ? (len - x) : x);
        }
    }

    /**
     * Clears fading once both fade sprites report finished. Otherwise both are stepped by
     * frameDelta, but only while fading is set; with fading false and a fade unfinished, nothing
     * advances.
     */
    private static void updateFades()
    {
        if (Game.fadeLeft.isFinished() && Game.fadeRight.isFinished()) {
            Game.fading = false;
            return;
        }
        if (Game.fading) {
            Game.fadeLeft.update(Game.frameDelta);
            Game.fadeRight.update(Game.frameDelta);
        }
    }

    /**
     * Bakes the four layer sprites into the two off-screen buffers, then drops the references.
     * bufferA receives each layer's current frame and bufferB the frame after it, so the two
     * buffers hold consecutive frames of the same picture. The layer fields are null afterwards,
     * so layersFreed must be true before the next call; paintGame sets it at its end.
     */
    private static void commitLayers()
    throws Exception {
        if (Game.layersFreed) return;
        AnimationSequence seq;
        // The left layer gets palette 0 and the right layer palette 1, which the top and bottom
        // layers keep. The palette is set only when frameSets[7].cacheSlot is not 2.
        if (Game.frameSets[7].cacheSlot != 2) { Game.frameSets[7].setPalette(0); }
        seq = Game.leftLayer.sequence;
        seq.drawCellAt(Game.bufferA, Game.leftLayer.sequenceIndex, Game.leftLayer.frameIndex,
            Game.leftLayer.posX, Game.leftLayer.posY,
            Game.leftLayer.transform, 0, 0);
        seq.drawCellAt(Game.bufferB, Game.leftLayer.sequenceIndex, Game.leftLayer.frameIndex + 1,
            Game.leftLayer.posX, Game.leftLayer.posY,
            Game.leftLayer.transform, 0, 0);
        Game.leftLayer = null;
        if (Game.frameSets[7].cacheSlot != 2) { Game.frameSets[7].setPalette(1); }
        seq = Game.rightLayer.sequence;
        seq.drawCellAt(Game.bufferA, Game.rightLayer.sequenceIndex, Game.rightLayer.frameIndex,
            Game.rightLayer.posX, Game.rightLayer.posY,
            Game.rightLayer.transform, 0, 0);
        seq.drawCellAt(Game.bufferB, Game.rightLayer.sequenceIndex, Game.rightLayer.frameIndex + 1,
            Game.rightLayer.posX, Game.rightLayer.posY,
            Game.rightLayer.transform, 0, 0);
        Game.rightLayer = null;
        seq = Game.topLayer.sequence;
        seq.drawCellAt(Game.bufferA, Game.topLayer.sequenceIndex, Game.topLayer.frameIndex,
            Game.topLayer.posX, Game.topLayer.posY,
            Game.topLayer.transform, 0, 0);
        seq.drawCellAt(Game.bufferB, Game.topLayer.sequenceIndex, Game.topLayer.frameIndex + 1,
            Game.topLayer.posX, Game.topLayer.posY,
            Game.topLayer.transform, 0, 0);
        Game.topLayer = null;
        seq = Game.bottomLayer.sequence;
        seq.drawCellAt(Game.bufferA, Game.bottomLayer.sequenceIndex, Game.bottomLayer.frameIndex,
            Game.bottomLayer.posX, Game.bottomLayer.posY,
            Game.bottomLayer.transform, 0, 0);
        seq.drawCellAt(Game.bufferB, Game.bottomLayer.sequenceIndex, Game.bottomLayer.frameIndex + 1,
            Game.bottomLayer.posX, Game.bottomLayer.posY,
            Game.bottomLayer.transform, 0, 0);
        Game.bottomLayer = null;
    }

    /**
     * Paints frame 0 of frameSets[7] into both buffers at x 0 and at x 176, both at y 220, the
     * left copy with last argument 1 and the right with 0. Like commitLayers it returns at once
     * when layersFreed is set, because paintGame releases and nulls frameSets[7] after its first
     * full paint.
     */
    private static void drawTopBars()
    throws Exception {
        if (Game.layersFreed) return;
        Game.frameSets[7].paintFrame(Game.bufferA, 0, 0, 220,
            1);
        Game.frameSets[7].paintFrame(Game.bufferA, 0, 176, 220,
            0);
        Game.frameSets[7].paintFrame(Game.bufferB, 0, 0, 220,
            1);
        Game.frameSets[7].paintFrame(Game.bufferB, 0, 176, 220,
            0);
    }

    /**
     * Same pattern as drawTopBars with frames 1 and 4, each drawn at both x positions into both
     * buffers; at each position frame 4 is painted over frame 1.
     */
    private static void drawBottomBars()
    throws Exception {
        if (Game.layersFreed) return;
        Game.frameSets[7].paintFrame(Game.bufferA, 1, 0, 220,
            1);
        Game.frameSets[7].paintFrame(Game.bufferA, 1, 176, 220,
            0);
        Game.frameSets[7].paintFrame(Game.bufferA, 4, 0, 220,
            1);
        Game.frameSets[7].paintFrame(Game.bufferA, 4, 176, 220,
            0);
        Game.frameSets[7].paintFrame(Game.bufferB, 1, 0, 220,
            1);
        Game.frameSets[7].paintFrame(Game.bufferB, 1, 176, 220,
            0);
        Game.frameSets[7].paintFrame(Game.bufferB, 4, 0, 220,
            1);
        Game.frameSets[7].paintFrame(Game.bufferB, 4, 176, 220,
            0);
    }

    /**
     * Outside mode 3, entities update first. The background then alternates every 6 frames:
     * splashImage on counter phases 6-11, loadImage on 0-5. A missing image skips drawing. In
     * mode 3 the splash is drawn every frame and the counter does not advance.
     */
    private static void drawFrame() throws Exception {
        // Entity updates run before any background is drawn, and are skipped in mode 3 so entities
        // stay still while the pause menu is up.
        if (Game.mode != 3){
            updateEntities();
        }
        if (Game.mode == 3) {
            GameScreen.graphics.drawImage(Game.splashImage, 0, 0,
                0);
        }
        else if ((Game.frameCounter++ % 12) >= 6) {
            // The phase test above post-increments frameCounter. A value of 7 gives phase 7, which
            // is at least 6, so this branch draws the splash and the counter becomes 8.
            if (Game.splashImage == null) return;
            GameScreen.graphics.drawImage(Game.splashImage, 0, 0,
                0);
        } else {
            if (Game.loadImage == null) return;
            GameScreen.graphics.drawImage(Game.loadImage, 0, 0,
                0);
        }
    }

    /**
     * Recomputes the shared weights once, updates every non-null slot below entityCount in index
     * order, and finally lets checkStageTransition move phase 3 to 4.
     */
    static void updateEntities(){
        SceneObject.updateWeights();
        SceneObject entity;
        for (int c=0; c< Game.entityCount; c++) {
            if(null!=Game.objects[c]){
                entity = Game.objects[c];
                entity.update();
            }
        }
        checkStageTransition();
    }

    /**
     * Paints entities in slot order, so later slots draw over earlier ones.
     */
    static void paintEntities(){
        SceneObject entity;
        for (int c=0; c< Game.entityCount; c++) {
            // In mode 2 each entity is clipped to the 176 by 150 area. The clip is reset to the
            // full 176 by 220 screen after each one, so entities painted outside mode 2 are
            // clipped only to the screen.
            if (Game.mode == 2) GameScreen.clip(0, 0, 176, 150);
            // There is no null test here, so every slot below entityCount must hold an object when
            // painting.
            entity = Game.objects[c];
            // Bit 23 (8388608) in flags hides an entity, as do a false drawEntities and templateId
            // 0.
            if (((entity.flags & 8388608) <= 0) && Game.drawEntities &&
                entity.templateId != 0) {
                entity.paint();
            }
            GameScreen.clip(0, 0, 176, 220);
        }
        // Particles are stepped after all entities are painted, and only once the particle system
        // reports itself initialized.
        if (SceneObject.isInitialized()) SceneObject.updateParticles();
    }

    /**
     * Moves levelPhase from 3 to 4 only while mode is 4. It is called from updateEntities and from
     * the mode 4 and 5 branch of update, so phase 3 lasts until something sets mode 4.
     */
    private static void checkStageTransition() {
        if (Game.levelPhase == 3 && Game.mode == 4 && Game.levelPhase < 4) {
            Game.levelPhase = 4;
        }
    }

    static void exitToMenu() {
        // States 1, 6 and 13 go to state 17. States 2, 3 and 9 set the play type (2 campaign, 9 free
        // play, 3 keeps the current one), recompute maxLevel and set stage to maxLevel / 4
        // (maxLevel 9 gives 2), then go to state 8. The exception is state 3 on a passed level,
        // which goes to 17 when stage equals careerStage or the level is 39. Any other
        // state does nothing.
        switch (Game.screen) {
            case 1:
            case 6:
            case 13:
                break;
            case 2:
            case 3:
            case 9:
                if (Game.screen == 9) {
                    Game.careerMode = false;
                } else if (Game.screen == 2) {
                    Game.careerMode = true;
                }
                computeMaxLevel();
                Game.stage = Game.maxLevel >> 2;
                if (Game.screen == 3 &&
                    Game.stage == Game.careerStage &&
                    Game.careerStage <= Game.stageList.length &&
                    Game.failPosition == -1) {
                    break;
                }
                if (Game.screen == 3 && Game.currentLevel == 39 &&
                    Game.failPosition == -1) {
                    break;
                }
                // States 2 and 9, and state 3 outside its two exceptions, end here without
                // reaching the enterState(17) call below.
                GameFlow.enterState(8, 0);
                return;
            default:
                return;
        }
        // Reached by states 1, 6 and 13, and by the two break paths of state 3.
        GameFlow.enterState(17, 0);
    }

    /**
     * Loads a delta-decoded table of [time, type, duration] triples, keeping
     * the entries that start by {@code to} and cutting the last duration
     * there.
     */
    private static int[] readTimeline(int resId, long from, long to)
    throws Exception {
        // first ends as the start of the last triple whose time is at or before from, and end as
        // one past the last triple at or before to. Because the decoded times do not decrease,
        // these are the final matches. With from 0 and several triples at time 0, only the last of
        // those starts the result. If no triple starts by to, end stays 0 and the result is empty.
        int first = 0;
        int end = 0;
        int[] table = decodeTable(resId, true);
        for (int j = 0; j < table.length / 3; j++) {
            if (table[j * 3] <= from) {
                first = j * 3;
            }
            if (table[j * 3] <= to) {
                end = j * 3 + 3;
                // A triple that runs past to is shortened to end there: time 1000 with duration
                // 500 and to 1200 gets duration 200. A triple that starts after to is left out
                // entirely.
                if (to < table[j * 3] + table[j * 3 + 2]) {
                    table[j * 3 + 2] = (int) (to - table[j * 3]);
                }
            }
        }
        // end is not below first when from is at or below to, since every triple counted for first
        // is also counted for end; loadLevel passes from 0.
        int[] result = new int[end - first];
        System.arraycopy(table, first, result, 0, result.length);
        return(result);
    }

    private static void loadLevel()
    throws Exception {
        // The resource file stays open while both tables are decoded and is closed at the end.
        GameScreen.openResourceFile("/6");
        int notesResId, beatsResId, songLength;
        if (Game.careerMode) {
            // Campaign level records are 5 ints apart ((level << 2) + level) and free-play records
            // 3 apart. Field 0 indexes songTable and field 1 is the song length. songTable rows
            // are 4 ints: field 1 is the notes resource, and field 0 plus 14 is the beats
            // resource. Example: campaign level 2 reads levelTable[10] and levelTable[11].
            notesResId = Game.songTable[(Game.levelTable[(Game.currentLevel<<2) +
                Game.currentLevel + 0] << 2) + 1];
            beatsResId = 14 + Game.songTable[(Game.levelTable[(Game.currentLevel<<2) +
                Game.currentLevel + 0] << 2) + 0];
            songLength = Game.levelTable[(Game.currentLevel<<2) + Game.currentLevel +
                1];
        } else {
            notesResId = Game.songTable[(Game.freeLevelTable[(Game.currentLevel<<1) +
                Game.currentLevel + 0] << 2) + 1];
            beatsResId = 14 + Game.songTable[(Game.freeLevelTable[(Game.currentLevel<<1) +
                Game.currentLevel + 0] << 2) + 0];
            songLength = Game.freeLevelTable[(Game.currentLevel<<1) + Game.currentLevel +
                1];
        }
        // Both timelines keep entries from time 0 up to songLength, and any note or beat that runs
        // past the song's end is cut to end there.
        Game.notes = readTimeline(notesResId, 0L, songLength);
        Game.beats = readTimeline(beatsResId, 0L, songLength);
        // One pressed flag per note triple. resetLevel clears them, and handleKeyPress sets the
        // one at the lane's laneRow.
        Game.notePressed = new boolean[Game.notes.length / 3];
        GameScreen.closeStream();
    }

    /**
     * Each cell adds its width minus 8, so neighbours overlap by 8 pixels, and every second cell
     * of animation 0 is used in a cycle. With cells 40 wide each step adds 32, and six cells are
     * needed because five reach only 160 of the 176 pixels. Cell widths must exceed 8, or drawn
     * never reaches 176.
     */
    static void buildRows() {
        int drawn = 0;
        int i = 0;
        Game.rowCount = 0;
        while(drawn < 176) {
            int frameWidth = Game.frameSets[6].getBoundsWidth(Game.frameSets[6].getCellGlyph(0, i));
            drawn += frameWidth - 8;
            i = (i + 2) % Game.frameSets[6].getCellCount(0);
            Game.rowCount++;
        }
        // The second pass repeats the same walk. It creates one player per counted cell at the
        // running x and y 136, set to the same cell index, so the strip spans the width.
        Game.rows = new MusicPlayer[Game.rowCount];
        i = 0;
        int x = 0;
        for (int j=0; j<Game.rowCount; j++) {
            Game.rows[j] = new MusicPlayer(Game.frameSets[6], x, 136);
            Game.rows[j].setAnim(0, -1);
            Game.rows[j].setFrame(i);
            int frameWidth = Game.frameSets[6].getBoundsWidth(Game.frameSets[6].getCellGlyph(0, i));
            x += frameWidth - 8;
            i = (i + 2) % Game.frameSets[6].getCellCount(0);
        }
    }

    /**
     * The order matters. frameSets[7] is drawn by drawTopBars, commitLayers and drawBottomBars
     * before it is released at the end. updateRows draws the lane window that updateTick built
     * earlier in the same frame.
     */
    static void paintGame() throws Exception {
        GameScreen.clip(0, 0, 176, 220);
        // Mode 5 draws nothing here; updateStage handles that mode by finishing the level.
        if (Game.mode == 5) return;
        drawFrame();
        if (Game.autoMode) Game.runAutoPlay();
        if (Game.autoMode && Game.autoTapPending) Game.autoTap();
        drawTopBars();
        commitLayers();
        updateRows();
        drawBottomBars();
        // All five lanes are updated, but only once lastLane holds something other than -1.
        if (Game.lastLane != -1) {
            for (int j = 0; j < 5; j++) {
                Game.updateLane(j);
            }
        }
        Game.updateLaneTargets();
        if (Game.helpVisible){
            Game.paintHelp();
        }
        // The first paint bakes the static bars and layers into both buffers. After that,
        // frameSets[7] is released and nulled, and layersFreed makes the three buffer painters
        // above return at once.
        if (!Game.layersFreed) {
            Game.frameSets[7].releasePixelData();
            Game.frameSets[7] = null;
            Game.layersFreed = true;
        }
    }

    /**
     * Steps the end-of-song phases: 1 intro, 2 a one-call reset, 3 waiting, 4 music fade-out, 5 a
     * short hold after a pass, and 6 handing over to mode 5.
     */
    private static void updateStage()
    throws Exception {
        if (Game.mode == 5) {
            finishLevel();
            return;
        }
        // Phase 1 skips this because updateTick, which it calls, advances the clock itself;
        // advancing here as well would count the time twice.
        if (Game.levelPhase != 1) {
            Game.advanceClock();
        }
        switch (Game.levelPhase) {
            case 1:
                updateTick();
                Game.stageTimer += Game.frameDelta;
                // The intro ends after 5000, or early when prevKeyState[5] is negative.
                if ((Game.stageTimer > 5000) ||
                    (GameScreen.prevKeyState[5] < 0)) {
                    Game.levelPhase = 2;
                }
                break;
            case 2:
                // Phase 2 lasts one call. Timers are reset, any queued event message is dropped,
                // and phase 3 follows.
                Game.resetTimers();
                Game.pendingEvent = -1;
                Game.levelPhase = 3;
                break;
            case 3:
                // stageTimer is held at 0 during phase 3, so phase 4 starts timing from zero once
                // checkStageTransition moves it on.
                Game.stageTimer = 0;
                break;
            case 4: {
                // Volume drops by one each call while track 0 plays. From 100 it reaches 0 after
                // 100 calls, which ends the phase even before its timer does.
                if (MusicPlayer.isPlaying(0) && MusicPlayer.volume > 0) {
                    MusicPlayer.setVolume(MusicPlayer.volume - 1);
                }
                Game.stageTimer += Game.frameDelta;
                // A passed level waits 5000 and a failed one 2500; at frameDelta 50 that is 100 or
                // 50 calls. A pass goes on to phase 5 with a fresh timer, and a fail goes straight
                // to phase 6.
                if ((Game.failPosition == -1 && Game.stageTimer >= 5000) ||
                    (Game.failPosition != -1 && Game.stageTimer >= 2500)  ||
                    (MusicPlayer.volume == 0) || (GameScreen.prevKeyState[5] < 0)) {
                    MusicPlayer.setVolume(0);
                    if (Game.failPosition == -1) {
                        Game.levelPhase = 5;
                        Game.stageTimer = 0;
                    } else {
                        Game.levelPhase = 6;
                    }
                    break;
                }
                break;
            }
            case 5:
                // Phase 5 holds for 1250 after a pass, or until prevKeyState[5] turns negative.
                Game.stageTimer += Game.frameDelta;
                if (Game.stageTimer > 1250 || GameScreen.prevKeyState[5] <
                    0) {
                    Game.levelPhase = 6;
                    Game.pendingEvent = -1;
                    Game.stageTimer = 0;
                }
                break;
            case 6:
                // Setting mode 5 makes the next call go to finishLevel.
                Game.mode = 5;
                break;

        }
    }

    /**
     * Stores results once the level is over. When interrupted, all music stops and the record and
     * state changes are skipped. Otherwise the saved volume is restored, a pass updates the best
     * results, and the flow leaves through state 9 with nextState 3.
     */
    private static void finishLevel()
    throws Exception {
        Game.exitFlag = 1;
        if (Game.isInterrupted()) {
            MusicPlayer.stopAll();
        } else {
            MusicPlayer.setVolume(Game.savedVolume);
            if (Game.failPosition == -1) {
                if (Game.careerMode) {
                    // A first clear is detected by a stored percent of 0. The count leaves out the
                    // current level, which is still 0, so rank equal to levelCount - 1 means every
                    // other level was already cleared. With 40 levels, 39 cleared others set
                    // allCleared.
                    if (Game.levelPercent[Game.currentLevel] == 0) {
                        int rank = 0;
                        for (int i = 0; i < Game.levelCount; i++) {
                            if (Game.levelPercent[i] > 0) rank++;
                        }
                        if (rank == Game.levelCount - 1) Game.allCleared = true;
                    }
                    // The percent uses integer division, so 45 hits out of 60 notes give 75, and
                    // it replaces the stored value only when higher. totalNotes must be nonzero
                    // here, as it also must be in resetLevel.
                    if (Game.levelPercent[Game.currentLevel] < (Game.correctHits *
                        100 / Game.totalNotes)) {
                        Game.levelPercent[Game.currentLevel] = Game.correctHits * 100 / Game.totalNotes;
                    }
                    if (Game.levelScore[Game.currentLevel] < Game.score) {
                        Game.levelScore[Game.currentLevel] = Game.score;
                    }
                } else {
                    // Free-play records are three per song, one per difficulty: song 4 at
                    // difficulty 2 uses slot 14.
                    int i = 3 * Game.songIndex + Game.freeDifficulty;
                    if (Game.songStats[i] < (Game.correctHits * 100 / Game.totalNotes)) {
                        Game.songStats[i] = Game.correctHits * 100 / Game.totalNotes;
                    }
                    if (Game.stageScore[i] < Game.score) {
                        Game.stageScore[i] = Game.score;
                    }
                }
                // Records are saved only on a pass. writeSaveData runs in every case, interrupted
                // or not.
                Game.highScoreFlag = MenuScreen.checkAchievements();
            }
            Game.nextState = 3;
            GameFlow.exitState(9, 0);
        }
        GameFlow.writeSaveData();
    }

    /**
     * Frame entry point for the play screen; it does nothing unless GameScreen.state is 10. It
     * applies screen shake, repaints the background after a resume, advances the blink timer, then
     * dispatches on mode. Mode 1 starts up, 2 plays, 3 runs the pause menu and its confirm
     * dialogs, and 4 and 5 run the end of the level. Key 18 opens the pause menu in the remaining
     * modes.
     */
    static void update()
    throws Exception {
        if (GameScreen.state != 10) return;

        if (Game.screenShake && Game.mode == 2) {
            // On odd flashTimer values the shake offset flips sign and the view is translated by
            // it. On even values the translation is undone by subtracting the current translateX,
            // so the screen jitters and returns to its place.
            if ((Game.flashTimer & 1) != 0) {
                Game.shakeOffset = -Game.shakeOffset;
                GameScreen.graphics.translate(Game.shakeOffset, 0);
            } else {
                GameScreen.graphics.translate(0 - GameScreen.graphics.getTranslateX(),
                    0);
            }
        }

        // A HUD state of -1 means no panel mode is set yet, so panel mode 6 is forced.
        if (Game.hudState == -1) {
            Game.setPanelMode(6);
        }

        // redraw splash to clear the HUD
        if ((GameScreen.resumed || Game.stateEntered) && Game.mode != 4 &&
            Game.mode != 5) {
            Game.flush();
            GameScreen.graphics.drawImage(Game.splashImage, 0, 0,
                0);
            // Outside mode 3, a resume or a fresh entry also opens the pause menu, so play waits
            // at the menu.
            if (Game.mode != 3){
                Game.openPauseMenu();
            }
        }

        // blinkPhase flips between 0 and 1 every 500 of accumulated frameDelta, which is ten calls
        // at frameDelta 50. Any time beyond 500 is dropped by the reset to 0.
        Game.blinkTimer += Game.frameDelta;
        if (Game.blinkTimer >= 500) {
            Game.blinkPhase = (Game.blinkPhase + 1) & 1;
            Game.blinkTimer = 0;
        }

        // A nonzero debugFps replaces the whole mode dispatch with a frame-rate line showing fps
        // divided by 100.
        if (Game.debugFps == 0) {
            switch (Game.mode) {
                case 1:
                    Game.beginStartup();
                    break;
                case 2:
                    // Play order: spawn and timers first, then lane scoring from the states the
                    // key handlers left, then bonus and combo. updateTick then rebuilds the 50-row
                    // window that paintGame draws later in the same call.
                    Game.updateSpawn();
                    Game.updateTimers();
                    updateLanes();
                    updateBonus();
                    Game.updateCombo();
                    updateTick();
                    Game.updateCursor();
                    if (Game.autoMode) Game.autoFire();
                    paintGame();
                    Game.updateSprites();
                    Game.commitFrame();
                    break;
                case 3:
                    GameScreen.graphics.drawImage(Game.splashImage, 0, 0,
                        0);
                    // subState selects the pause screen: 1 is help, 2 to 5 are confirm dialogs
                    // with string ids 36, 35, 33 and 34, 6 is the music toggle, 7 resumes, and any
                    // other value is the menu list itself.
                    switch (Game.subState) {
                        case 1:
                            Game.clearMenu();
                            drawHelpPage();
                            MenuScreen.scrollList();

                            if (GameScreen.isKeyPressed(19)) {
                                Game.setPanelMode(0);
                                GameScreen.graphics.drawImage(Game.splashImage,
                                    0, 0, 0);
                                Game.clearMenu();
                                Game.subState = 0;
                            }

                            break;
                        case 2:
                            MenuScreen.updateInputState();
                            GameScreen.graphics.drawImage(Game.splashImage, 0, 0,
                                0);
                            // dialogState 2 keeps the dialog up, 3 is a confirm and 4 a cancel.
                            // Both answers first run the countdown below.
                            if (Game.dialogState == 2) {
                                MenuScreen.drawDialog(36);
                            } else if (Game.dialogState == 3) {
                                // The countdown set by handleMenuKeys is used up inside this one
                                // call. Each step redraws the dialog and requests a repaint before
                                // the action is taken.
                                while (Game.countdown > 0){
                                    Game.countdown--;
                                    MenuScreen.drawDialog(36);
                                    GloftDJMT.canvas.repaint();
                                }
                                // Confirming leaves the play screen through exitState, with
                                // nextState set to 0.
                                GameFlow.exitState(9, 0);
                                Game.nextState = 0;
                                return;
                            } else if (Game.dialogState == 4) {
                                while (Game.countdown > 0){
                                    Game.countdown--;
                                    MenuScreen.drawDialog(36);
                                    GloftDJMT.canvas.repaint();
                                }
                                // Cancelling returns to the menu list and redraws it over a fresh
                                // splash.
                                Game.subState = 0;
                                GameScreen.graphics.drawImage(Game.splashImage, 0,
                                    0, 0);
                                drawPauseMenu();
                            }
                            break;
                        case 3:
                            MenuScreen.updateInputState();
                            GameScreen.graphics.drawImage(Game.splashImage, 0, 0,
                                0);
                            if (Game.dialogState == 2) {
                                MenuScreen.drawDialog(35);
                            } else if (Game.dialogState == 3) {
                                while (Game.countdown > 0){
                                    Game.countdown--;
                                    MenuScreen.drawDialog(35);
                                    GloftDJMT.canvas.repaint();
                                }
                                GameFlow.exitState(9, 0);
                                // In campaign play the next state is 2 with selectState 1; in free
                                // play it is 7.
                                if (Game.careerMode) {
                                    Game.nextState = 2;
                                    Game.selectState = 1;
                                    return;
                                }
                                Game.nextState = 7;
                                return;
                            } else if (Game.dialogState == 4) {
                                while (Game.countdown > 0) {
                                    Game.countdown--;
                                    MenuScreen.drawDialog(35);
                                    GloftDJMT.canvas.repaint();
                                }
                                Game.subState = 0;
                                GameScreen.graphics.drawImage(Game.splashImage, 0,
                                    0, 0);
                                drawPauseMenu();
                            }
                            break;
                        case 4:
                            MenuScreen.updateInputState();
                            GameScreen.graphics.drawImage(Game.splashImage, 0, 0,
                                0);
                            if (Game.dialogState == 2) {
                                MenuScreen.drawDialog(33);
                            } else if (Game.dialogState == 3) {
                                while (Game.countdown > 0){
                                    Game.countdown--;
                                    MenuScreen.drawDialog(33);
                                    GloftDJMT.canvas.repaint();
                                }
                                // This confirm hands over to returnToLevelSelect and ends the
                                // frame.
                                Game.returnToLevelSelect();
                                return;
                            } else if (Game.dialogState == 4) {
                                while (Game.countdown > 0){
                                    Game.countdown--;
                                    MenuScreen.drawDialog(33);
                                    GloftDJMT.canvas.repaint();
                                }
                                Game.subState = 0;
                                GameScreen.graphics.drawImage(Game.splashImage, 0,
                                    0, 0);
                                drawPauseMenu();
                            }
                            break;
                        case 5:
                            MenuScreen.updateInputState();
                            Game.flush();
                            GameScreen.graphics.drawImage(Game.splashImage, 0, 0,
                                0);
                            if (Game.dialogState == 2) {
                                MenuScreen.drawDialog(34);
                            } else if (Game.dialogState == 3) {
                                while (Game.countdown > 0){
                                    Game.countdown--;
                                    MenuScreen.drawDialog(34);
                                    GloftDJMT.canvas.repaint();
                                }

                                // Confirming restarts the level in place. It applies the penalty,
                                // clears the keys and calls resetLevel(false), which keeps
                                // SceneObject.totalStates. It then prepares the song's sound again
                                // from songTable field 0 at full volume before the level and HUD
                                // reload.
                                Game.applyPenalty();

                                GameScreen.clearKeys();
                                resetLevel(false);
                                MusicPlayer.stopAll();
                                if (Game.careerMode) {
                                    MusicPlayer.prepareSound("/6",
                                        Game.songTable[(Game.levelTable[(Game.currentLevel<<2) + Game.currentLevel + 0] << 2) + 0]);
                                } else {
                                    MusicPlayer.prepareSound("/6",
                                        Game.songTable[(Game.freeLevelTable[(Game.currentLevel<<1) + Game.currentLevel + 0] << 2) + 0]);
                                }
                                MusicPlayer.setVolume(100);
                                Game.reloadLevel();
                                Game.reloadHud();
                                Game.setPanelMode(6);
                                return;
                            } else if (Game.dialogState == 4) {
                                while (Game.countdown > 0){
                                    Game.countdown--;
                                    MenuScreen.drawDialog(34);
                                    GloftDJMT.canvas.repaint();
                                }
                                Game.subState = 0;
                                GameScreen.graphics.drawImage(Game.splashImage, 0,
                                    0, 0);
                                drawPauseMenu();
                            }
                            break;
                        case 6:
                            // Choosing the music entry toggles it in handleSelectOption and
                            // returns to the menu list.
                            handleSelectOption();
                            drawPauseMenu();
                            break;
                        case 7:
                            Game.resumePlay();
                            return;
                        default:
                            // With subState 0, the navigation and confirm keys are read first,
                            // then the list is drawn with the cursor.
                            handleMenuKeys();
                            drawPauseMenu();
                            break;
                    }
                    break;
                case 4:
                case 5:
                    // The end-of-level modes hide the panel with mode 20, redraw the background
                    // and step the phases. updateFailure runs only until failed is set.
                    Game.setPanelMode(20);
                    GameScreen.graphics.drawImage(Game.splashImage, 0, 0,
                        0);
                    checkStageTransition();
                    Game.updateHud();
                    Game.updateLevelMeta();
                    updateStage();
                    Game.updateSprites();
                    if (!Game.failed) Game.updateFailure();
                    Game.commitFrame();
                    break;
                default:
                    break;
            }
        } else {
            MenuScreen.drawCenteredText(0, new StringBuffer().append("").append(GameScreen.fps /
                100).append(" fps").toString(), 176, 200,
                    24);
        }
        // Opening the pause menu is blocked in mode 3, where it is already open, and in modes 4
        // and 5, which run the end of the level.
        if (GameScreen.isKeyPressed(18) && Game.mode != 3 &&
            Game.mode != 4 && Game.mode != 5) {
            Game.openPauseMenu();
        }
    }

    /**
     * barSteps divides 50 rows into 13 even steps with integer division, 50 * i / 13: 0, 3, 7, 11
     * and so on up to 46. barSpan is 13 in fixed point divided by 50.
     */
    static void initLanes() {
        Game.barSpan = GameScreen.toFixed(13) / 50;
        Game.barSteps = new int[13];
        for(int i = 0; i < 13; i++) {
            Game.barSteps[i] = 50 * i / 13;
        }
        // Lane positions are computed once, at row 29, and reused for later levels while the
        // arrays exist.
        if (Game.laneYs == null || Game.laneX == null) {
            Game.laneX = new int[5];
            Game.laneYs = new int[5];
            for (int i=0; i< 5;i++) {
                Game.computeSpot(i, 29);
                Game.laneX[i] = Game.iconX;
                Game.laneYs[i] = Game.iconY + 0;
            }
        }
    }

    /**
     * Maps y linearly from -28..11 onto 52..105, and clamps 12 and above to 105. y -28 gives 52, y
     * 0 gives 52 + 53 * 28 / 39 = 90, and y 11 gives 105, so the two branches meet. Lane 0 sits at
     * x 12 and every other lane at x 118. The results are written to iconX and iconY.
     */
    static void computeIconPosition(int i, int y) {
        if (y >= 12) y = 105;
        else y = 52 + 53 * (y - -28) / 39;
        Game.animFrame = 8;
        switch (i)
        {
            case 0:
                Game.iconX = 12;
                break;
            default:
                Game.iconX = 118;
                break;
        }
        Game.iconY = y;
    }

    /**
     * Prepares a level from scratch, and the order matters. The level parameters come from the /3
     * stream, which is closed before loadLevel opens /6. resetLevel needs the notes that loadLevel
     * reads, and buildBonusTable then scans the same notes. The per-level arrays hold 50 rows of
     * packed lane cells and hit flags, 10 pair slots (a start row and an end row for each of five
     * lanes), and five entries per lane.
     */
    static void setupLevel()
    throws Exception {
        Game.laneBits = new short[50];
        Game.rowHit = new boolean[50];
        Game.pairBuf = new int[10];
        Game.laneState = new byte[5];
        Game.laneSnap = new byte[5];
        Game.laneAction = new byte[5];
        Game.laneType = new byte[5];
        Game.laneFlagA = new byte[5];
        Game.laneFlagB = new byte[5];
        Game.laneTime= new int[5];
        Game.laneDone = new boolean[5];
        Game.laneRow = new int[5];
        GameScreen.openResourceFile("/3");
        // Field 2 of the song row selects the note stream. In campaign play its value picks the
        // difficulty: 10 gives 0, 5 gives 1, 1 or 2 give 2, and any other value leaves -1.
        int noteStreamId = Game.songTable[((Game.careerMode ? Game.levelTable[(Game.currentLevel<<2) +
            Game.currentLevel + 0] : Game.freeLevelTable[(Game.currentLevel<<1) + Game.currentLevel + 0])<<2) + 2];
        if(Game.careerMode){
            Game.difficulty = -1;
            if (noteStreamId == 10) {
                Game.difficulty = 0;
            } else if (noteStreamId == 5) {
                Game.difficulty = 1;
            } else if (noteStreamId == 1 || noteStreamId == 2) {
                Game.difficulty = 2;
            }
        } else {
            Game.difficulty = Game.freeDifficulty;
        }
        // Stream 2 uses the step size at paramTable[3] whatever the difficulty, and difficulty -1
        // falls back to paramTable[0].
        if ((Game.difficulty >= 0)){
            if (noteStreamId ==2){
                Game.stepSize = Game.paramTable[3];
            } else {
                Game.stepSize = Game.paramTable[Game.difficulty];
            }
        } else {
            Game.stepSize = Game.paramTable[0];
        }
        // levelParams comes from the object at the difficulty's index in the open stream. Fields 0
        // and 1 are the hit-window widths used in manual and auto play, fields 3 and 5 feed the
        // meter's gain and drain, and field 13 the power gain.
        Game.levelParams = (int[])GameScreen.readObjectAt(0+Game.difficulty);
        GameScreen.closeStream();
        loadLevel();
        resetLevel(true);
        Game.onHit(true);
        // bonusCount, bonusTable and bonusIndex are set here from the notes. resetLevel, which ran
        // first, saw the previous bonusCount.
        buildBonusTable();
        // For each row, rowBounds keeps two points read back through iconX and iconY.
        // computeLaneOffset(row) gives entries 0 and 1, and computeRowSpot(2, row) gives entries 2
        // and 3.
        Game.rowBounds = new int[50][4];
        for (int row = 0; row<50; row++) {
            Game.computeLaneOffset(row);
            Game.rowBounds[row][0] = Game.iconX;
            Game.rowBounds[row][1] = Game.iconY;
            Game.computeRowSpot(2, row);
            Game.rowBounds[row][2] = Game.iconX;
            Game.rowBounds[row][3] = Game.iconY;
        }
    }

    /**
     * Returns every score, combo, meter and timing field to its start value. levelSetup true is a
     * first load; false is a restart, which keeps SceneObject.totalStates and skips initLevel.
     */
    private static void resetLevel(boolean levelSetup)
    throws Exception {
        Game.shownMultiplier = -1;
        Game.shownBubbles = -1;
        Game.highScoreFlag = false;
        Game.forceComboUpdate = false;
        Game.startedFlag = false;
        Game.introPending = true;
        Game.fading = false;
        Game.cooldownUntil = 0L;
        Game.startDelay = -20;
        Game.recoil = -10;
        Game.tickPhase = 0;
        Game.correctHits = 0;
        Game.longHits = 0;
        Game.chainHits = 0;
        Game.shortHits = 0;
        Game.missCount = 0;
        Game.extraHits = 0;
        Game.combo = 0;
        Game.multiplier = 1;
        Game.score = 0;
        Game.scoreBonus = 0;
        Game.autoMode = false;
        Game.autoTapPending = false;
        Game.powerMeter = 0;
        Game.bonusState = 0;
        Game.bonusTimer = 0;
        Game.bonusHits = 0;
        // powerGain is levelParams[13] treated as a percentage, in fixed point.
        Game.powerGain = GameScreen.toFixed(Game.levelParams[13]) / 100;
        Game.powerCount = 0;
        // With no bonus notes the bonus index is -1 and the table is dropped; otherwise the index
        // restarts at the first section.
        if (Game.bonusCount == 0) {
            Game.bonusIndex = -1;
            Game.bonusTable = null;
        } else {
            Game.bonusIndex = 0;
        }
        Game.chainActive = false;
        Game.flashPending = false;
        Game.lastHand = -1;
        Game.hitFlashTimer = 0;
        Game.flashTimer = 0;
        Game.eventTimer = 0;
        SceneObject.lastSpeedLevel = 0;
        SceneObject.weightsDirty = true;
        if (levelSetup) SceneObject.totalStates = 0;

        // Mode 1 holds play until updateTick sees elapsed reach 0 and switches to mode 2.
        Game.mode = 1;
        resetState();
        Game.resetHud();
        Game.speedLevel = 2;
        // elapsed -1 and startTime -1 mark the song as not started, and both cursors restart at
        // the first note and beat.
        Game.elapsed = -1L;
        Game.noteCursor = 0;
        Game.beatCursor = 0;
        Game.startTime = -1L;
        Game.pendingEvent = -1;
        Game.meterDisplay = 0;
        Game.powerDisplay = 0;
        Game.hasChains = 0;
        Game.totalNotes = 0;
        int[] lastTimes = new int[3];
        // Note triple n sits at index 3n, written (n << 1) + n, and field 1 is its type. Types 3
        // and 4 mark the level as having chains, and only types 0 to 2 count toward totalNotes.
        for (Game.noteIndex = 0; Game.noteIndex < Game.notes.length / 3; Game.noteIndex++) {
            if ((Game.notes[(Game.noteIndex<<1) + Game.noteIndex + 1] == 3)
                || (Game.notes[(Game.noteIndex<<1) + Game.noteIndex + 1] == 4)) {
                Game.hasChains = 1;
            }
            if ((Game.notes[(Game.noteIndex<<1) + Game.noteIndex + 1] == 0)
                || (Game.notes[(Game.noteIndex<<1) + Game.noteIndex + 1] == 1)
                || (Game.notes[(Game.noteIndex<<1) + Game.noteIndex + 1] == 2)) {
                int thisLane = Game.notes[(Game.noteIndex<<1) + Game.noteIndex + 1];
                boolean match = false;
                // lastTimes holds the last time seen in each lane. A note is not counted when
                // another lane's last time equals its own, and that lane's entry is then cleared.
                // Lane 0 at 1000, followed by lanes 1 and 2 at 1000, counts one note. Because of
                // the nonzero test, notes at time 0 are each counted.
                for (int l = 0; l < lastTimes.length; l++) {
                    if (l != thisLane) {
                        if ((lastTimes[l] == Game.notes[(Game.noteIndex<<1) + Game.noteIndex])
                            && (lastTimes[l] != 0)) {
                            match = true;
                            lastTimes[l] = 0;
                        }
                    } else {
                        lastTimes[thisLane] = Game.notes[(Game.noteIndex<<1) + Game.noteIndex];
                    }
                }
                // notes struck together in several lanes count once
                if (match == false) {
                    Game.totalNotes++;
                }
            }
        }
        int points;
        // Per-note points split a total of 14000 at difficulty 2, or 12000 otherwise, by the note
        // count and by 5. 200 notes at difficulty 2 give 14, and 11 for chain and short notes. A
        // totalNotes of 0 throws ArithmeticException here.
        if (Game.difficulty == 2) {
            points = 14000/Game.totalNotes/5;
        } else if (Game.difficulty == 1) {
            points = 12000/Game.totalNotes/5;
        } else {
            points = 12000/Game.totalNotes/5;
        }
        Game.pointsLong = points;
        Game.pointsChain = points - 3;
        Game.pointsShort = points - 3;
        Game.computeLevelGeometry();

        if (levelSetup) {
            Game.initLevel();
        }

        MusicPlayer.setPlaybackTime(0, 0L);
        Game.resetTimers();
        Game.resetCombo();
        Game.missStreak = 0;
        Game.comboLevel = 1;
        Game.layoutMenu();
        // frameSets[7] is null once the first paint has released it, hence the test.
        if (Game.frameSets[7] != null) Game.frameSets[7].setPalette(0);
        // Every note starts unpressed again, so updateTick no longer marks their rows as hit.
        fillBooleans(Game.notePressed, 0, false,
            Game.notePressed.length);
        Game.prepareNotes();

        // Thread.yield lets other threads run after this work.
        Thread.yield();
    }

    /**
     * Zeroes the arrays that setupLevel allocated. The loop bounds 50, 10 and 5 must match those
     * allocation sizes.
     */
    private static void resetState() {
        for (int i=0; i<50;i++) {
            Game.laneBits[i] = 0;
        }
        for (int i=0; i< 50;i++) {
            Game.rowHit[i] = false;
        }
        for (int i=0; i< 10;i++) {
            Game.pairBuf[i] = 0;
        }
        for (int i=0; i< 5;i++) {
            Game.laneState[i] = 0; //byte
        }
        for (int i=0; i< 5;i++) {
            Game.laneSnap[i] = 0; //byte
        }
        for (int i=0; i< 5;i++) {
            Game.laneAction[i] = 0; //byte
        }
        for (int i=0; i< 5;i++) {
            Game.laneType[i] = 0;
        }
        for (int i=0; i< 5;i++) {
            Game.laneFlagA[i] = 0;
        }
        for (int i=0; i< 5;i++) {
            Game.laneFlagB[i] = 0;
        }
        for (int i=0; i< 5;i++) {
            Game.laneTime[i]= 0;
        }
        for (int i=0; i< 5;i++) {
            Game.laneDone[i] = false;
        }
        for (int i=0; i< 5;i++) {
            Game.laneRow[i] = 0;
        }

    }

    /**
     * Moves the life meter for one hit or miss and handles the first failure.
     */
    static void updateMeter(boolean hit) {
        int adj;
        // In auto mode the miss streak is reset on every call.
        if (Game.autoMode) {
            Game.missStreak = 0;
        }
        // After failure the meter no longer changes, but the clamps below still run.
        if (!Game.failed) {
            if (hit) {
                // A hit gains levelParams[3] plus gainFactor times the room left below maxMeter,
                // so a low meter recovers faster. Auto mode scales the gain by autoGain. The sum
                // is divided by toFixed(100).
                adj = GameScreen.toFixed(Game.levelParams[3]);
                adj += GameScreen.fixedMultiply(Game.gainFactor,
                    (Game.maxMeter - Game.meter));
                if (Game.autoMode) {
                    adj = GameScreen.fromFixed(adj * Game.autoGain);
                }
                Game.meter += GameScreen.fixedDivide(adj,
                    GameScreen.toFixed(100));
                Game.missStreak = 0;
            } else {
                // A miss drains levelParams[5] plus drainFactor times the current meter, so a
                // fuller meter loses more. Outside auto mode the sum also grows by missStreak
                // times missFactor of itself. With missFactor at one tenth, the fourth straight
                // miss (streak 3) drains 1.3 times as much.
                adj = GameScreen.toFixed(Game.levelParams[5]);
                adj += GameScreen.fixedMultiply(Game.drainFactor,
                    Game.meter);
                int missPenalty = GameScreen.fixedMultiply(
                    GameScreen.toFixed(Game.missStreak), Game.missFactor);
                if (!Game.autoMode) {
                    adj += GameScreen.fixedMultiply(adj, missPenalty);
                }
                Game.meter -= GameScreen.fixedDivide(adj,
                    GameScreen.toFixed(100));
                Game.missStreak++;
            }
        }
        // The first drop below 0 records failPosition (-1 while not failed), marks the level failed
        // and queues event 21 for 30 frames. An exception from onFail is caught, so the failure
        // state is still set.
        if (Game.meter < 0) {
            Game.meter = 0;
            if (Game.failPosition == -1) {
                Game.failPosition = Game.elapsed;
                try { Game.onFail();
                }catch (Exception e) {
                }
                Game.failed = true; //fail mode
                Game.pendingEvent = 21;
                Game.flashTimer = 30;
            }
        } else if (Game.meter > Game.maxMeter) {
            // The top clamp holds the meter at maxMeter, so a hit at a full meter gains nothing.
            Game.meter = Game.maxMeter;
        }
    }

    /**
     * Collects bonus sections, the notes of type 6, as pairs of start time and duration in note
     * order. The first pass counts them to size the table and the second fills it. bonusIndex
     * serves as the write cursor and is reset to 0 afterwards. A type 6 note at 5000 lasting 2000
     * becomes the pair 5000, 2000.
     */
    private static void buildBonusTable() {
        int numNotes = Game.notes.length / 3;
        Game.bonusCount = 0;
        for (int i = 0; i < numNotes; i++) {
            if ((Game.notes[(i<<1) + i + 1] == 6)) {
                Game.bonusCount++;
            }
        }
        if (Game.bonusCount == 0) {
            Game.bonusIndex = -1;
            Game.bonusTable = null;
        } else {
            Game.bonusIndex = 0;
            Game.bonusTable = new int[Game.bonusCount * 2];
            for (int i = 0; i < numNotes; i++) {
                if ((Game.notes[(i<<1) + i + 1] == 6)) {
                    Game.bonusTable[Game.bonusIndex * 2] = Game.notes[(i<<1) + i];
                    Game.bonusTable[Game.bonusIndex * 2 + 1] = Game.notes[(i<<1) + i + 2];
                    Game.bonusIndex++;
                }
            }
            Game.bonusIndex = 0;
        }
    }

    /**
     * Runs the current bonus section. While bonusTimer is 0 it waits for the next section's start
     * time. Once a section has started, the timer counts down by frameDelta each call, and the
     * section closes 700 past its end: as state 3 if any bonus hit was made, as 0 otherwise. The
     * index then moves to the next pair.
     */
    private static void updateBonus() {
        if (Game.bonusCount == 0) return;
        if (Game.bonusTimer == 0) {
            if (Game.bonusIndex < Game.bonusCount) {
                if (Game.bonusTable[Game.bonusIndex * 2] <= Game.elapsed &&
                    Game.bonusState != 1 && Game.bonusState != 2) {
                    Game.bonusState = 1;
                    Game.bonusTimer = Game.bonusTable[Game.bonusIndex * 2 + 1];
                    // A section noticed late loses the lateness and one frameDelta. Example:
                    // duration 1000, noticed 20 late with frameDelta 50, leaves 930. bonusEnd is
                    // when that time runs out.
                    Game.bonusTimer = (int) (Game.bonusTimer -
                        (Game.elapsed - Game.bonusTable[Game.bonusIndex * 2]));
                    Game.bonusTimer -= GameScreen.frameDelta;
                    Game.bonusEnd = Game.elapsed + Game.bonusTimer;
                    // In auto mode the section is put straight into state 2, which handleBonus
                    // treats as a section no longer scoring presses.
                    if (Game.autoMode) {
                        Game.bonusState = 2;
                    }
                }
            }
        } else {
            Game.bonusTimer -= GameScreen.frameDelta;
            if (Game.bonusTimer < -700) {
                if (Game.bonusHits > 0){
                    Game.bonusState = 3;
                } else {
                    Game.bonusState = 0;
                }
                Game.bonusTimer = 0;
                Game.bonusIndex++;
            }
        }
    }

    /**
     * Levels without sections and auto mode ignore input. A release, a press after a closed
     * section, and a press during a running section are each handled differently below.
     */
    static void handleBonus(boolean pressed) {
        if (Game.bonusCount == 0) return;
        else if (Game.autoMode) return;
        else if (!pressed) {
            // A release while the section is running (state 1) moves it to state 2 and clears the
            // hits, so later presses in that section pay nothing.
            if (Game.bonusState == 1) {
                Game.bonusState = 2;
                Game.bonusHits = 0;
            }
        } else if (Game.bonusState != 0) {
            if (Game.bonusState == 3) {
                // After a closed section with hits (state 3), a press within levelParams[0] after
                // bonusEnd still earns the reward; a later press just clears the state.
                if (Game.elapsed - Game.bonusEnd > Game.levelParams[0]) {
                    Game.bonusState = 0;
                    Game.bonusHits = 0;
                    return;
                }
            } else {
                // During state 1 each press counts, but the reward waits until bonusEnd is within
                // half of levelParams[0]. With 200 and bonusEnd 6000, a press at 5850 (150 left)
                // only counts, while one at 5920 (80 left) pays.
                if (Game.bonusState != 1) return;
                Game.bonusHits++;
                if (Game.bonusTimer != 0) {
                    if ((Game.bonusEnd - Game.elapsed) > (Game.levelParams[0] >> 1)) {
                        return;
                    }
                }
            }
            // Paying clears the section state, plays hitFlash animation 12 and sets powerAnimState
            // 1, which drawPowerBar turns into a one-shot fill animation.
            Game.rewardHit();
            Game.bonusState =0;
            Game.bonusHits = 0;
            Game.hitFlash.setAnim(12, 1);
            Game.powerAnimState= 1;
        }
    }

    static void missLane(int lane)
    throws Exception {
        Game.laneState[lane] = 0;
        // Uses sprite slot lane - 1, so lane must be at least 1. The miss animation restarts only
        // if it is not already playing.
        if (Game.laneSprites[lane-1].sequenceIndex != 5 ||
            Game.laneSprites[lane-1].isFinished())
            Game.laneSprites[lane-1].setAnim(5, 1);
        Game.onHit(false);
        long thisTime = GameScreen.frameStartTime;
        // The cooldown is extended to 500 past this frame only if it has already run out, so quick
        // repeated misses do not push it further.
        if (Game.cooldownUntil < thisTime) {
            Game.cooldownUntil = thisTime + 500;
        }

        Game.resetCooldown();
        // recoil = 2 * lane starts a two-frame shake in paintLane: 5 left, then 5 right, then
        // the idle value -10.
        Game.recoil = lane << 1;
    }

    /**
     * Each row's short packs one 2-bit cell per lane, with lane L at bits 12 - 2L and 13 - 2L, so
     * lane 0 sits highest and lane 4 at bits 4 and 5. In >>12 - (lane<<1) the subtraction binds
     * tighter than the shift. updateTick writes cell value 1 for a note start, 2 for a hold body
     * and 3 for a hold end.
     */
    static int countLaneHits(int lane) {
        int count = 0;
        // The scan runs from row 30 plus half and a third of the hit window down to row 30 minus a
        // window and a third. A window of 200 with step 50 gives rows 33 down to 25. levelParams
        // and stepSize must keep maxRow below 50.
        int maxRow = 30 + (((Game.autoMode ? Game.levelParams[1] : Game.levelParams[0]) >> 1) +
            (Game.autoMode ? Game.levelParams[1] : Game.levelParams[0]) / 3) / Game.stepSize;
        int minRow = 30 - (((Game.autoMode ? Game.levelParams[1] : Game.levelParams[0]) +
            ((Game.autoMode ? Game.levelParams[1] : Game.levelParams[0]) / 3)) / Game.stepSize);
        for (int i = maxRow; i >= minRow; i--) {
            // Counts a run of consecutive start cells, which counts only when it ends on a hold
            // body or hold end. A run ended by an empty cell, or one that runs past minRow, yields
            // 0.
            if (((Game.laneBits[i]>>12 - (lane<<1)) & 0x03) == 1){
                count++;
            } else if (count > 0) {
               if ((((Game.laneBits[i]>>12 - (lane<<1)) & 0x03) == 2)
                   || (((Game.laneBits[i]>>12 - (lane<<1)) & 0x03) == 3)){
                   return count;
               } else {
                   return 0;
               }
            }
        }
        return 0;
    }

    /**
     * Picks the lane sprite's sequence and the right bar's animation from what lies at the hit
     * row. With a counted run or a hold body at row 30, inner lanes take state 3 and animation 2
     * with frame argument -1, and outer lanes stay at 0. Otherwise outer lanes use 3 and 4, a lane
     * with laneType 1 uses 7 and 6, and others use 1 and 0, each with frame argument 1.
     */
    private static void setLaneState(int lane) {
        int state = 0;
        int anim = 0;
        int frame = 0;
        if (((countLaneHits(lane)>0) ||
            (((Game.laneBits[30]>>12 - (lane<<1)) & 0x03) == 2))){
            if ((lane != 0) && (lane != 4)) {
                state = 3;
                anim = 2;
                frame = -1;
            }
        } else {
            if ((lane == 0) || (lane == 4)) {
               state = 3;
               anim = 4;
               frame = 1;
            } else if (Game.laneType[lane] == 1){
               state = 7;
               anim = 6;
               frame = 1;
            } else {
                state = 1;
                anim = 0;
                frame = 1;
            }
        }
        // When the chosen sequence is already playing and the frame argument is positive,
        // setAnim(-1, 1) runs first, so the animation restarts instead of continuing. lane must be
        // at least 1, since slot lane - 1 is used.
        if (Game.laneSprites[lane-1].sequenceIndex == state && frame > 0) {
            Game.laneSprites[lane-1].setAnim(-1, 1);
        }
        Game.laneSprites[lane-1].setAnim(state, frame);
        if (Game.rightBars[lane-1].sequenceIndex == anim && frame > 0) {
            Game.rightBars[lane-1].setAnim(-1, 1);

        }

        Game.rightBars[lane-1].setAnim(anim, frame);
    }

    /**
     * Any of the lane's three bound keys counts. A lane whose laneAction is 5 has already taken
     * its press and ignores further ones until laneAction changes.
     */
    static void handleKeyPress(int lane)
    throws Exception {
        if (GameScreen.isKeyPressed(Game.laneKeysA[lane]) ||
            GameScreen.isKeyPressed(Game.laneKeysB[lane]) ||
            GameScreen.isKeyPressed(Game.laneKeysC[lane])) {
            if (Game.laneAction[lane] != 5) {
                // For laneType 1, 3 and 2, the type itself becomes laneState for updateLanes to
                // score. The note at laneRow is marked pressed so its head is hidden, and
                // needsRefresh is set. A lane with type 0 goes to scoreLane instead, and only in
                // mode 2.
                if (Game.laneType[lane] == 1) {
                    Game.laneState[lane] = 1;
                    Game.laneAction[lane] = 5;
                    Game.notePressed[Game.laneRow[lane]] = true;
                    Game.needsRefresh = true;
                } else if (Game.laneType[lane] == 3) {
                    Game.laneState[lane] = 3;
                    Game.laneAction[lane] = 5;
                    Game.notePressed[Game.laneRow[lane]] = true;
                    Game.needsRefresh = true;
                } else if (Game.laneType[lane] == 2) {
                    Game.laneState[lane] = 2;
                    Game.laneAction[lane] = 5;
                    Game.notePressed[Game.laneRow[lane]] = true;
                    Game.needsRefresh = true;
                } else {
                    if (Game.mode == 2) {
                        Game.scoreLane(lane);
                    }
                }
            }
        }
        // Key 6 spends a full power meter, only in mode 2 and never in auto mode.
        if (GameScreen.isKeyPressed(6) && (Game.powerMeter == Game.maxMeter) &&
            Game.mode == 2 && !Game.autoMode) {
            Game.useBonus();
        }
    }

    /**
     * A release keeps the lane in the held state 7 when it was active and row 30 still has a cell
     * in this lane or a note type is set, unless its state is 8. Otherwise the lane goes idle.
     */
    static void handleKeyRelease(int lane)
    throws Exception {
        if (GameScreen.isKeyReleased(Game.laneKeysA[lane]) ||
            GameScreen.isKeyReleased(Game.laneKeysB[lane]) ||
            GameScreen.isKeyReleased(Game.laneKeysC[lane])) {
            if (((((Game.laneBits[30]>>12 -
                (lane<<1)) & 0x03) != 0) || Game.laneType[lane] != 0) &&
                (Game.laneState[lane] > 0)) {
                if (Game.laneState[lane] != 8) {
                    Game.laneState[lane] = 7;
                }
            } else {
                Game.laneState[lane] = 0;
            }
        }
    }

    /**
     * Scores lanes 1 to 3 from the states the key handlers left. For an active state (1 to 3) with
     * note type 1, 3 or 2, the hit feedback and sprites update every call. Points, bonus credit,
     * the hit counter and awardLane are given only while laneDone is false.
     */
    private static void updateLanes()
    throws Exception {
        if (Game.hitFlash == null) return;
        // hitFlash is rewound whenever it finishes, so it loops.
        if (Game.hitFlash.isFinished()) {
            Game.hitFlash.setFrame(0);
        }
        Game.hitFlash.update(Game.frameDelta);

        // paintLane sets flashPending when it draws a glowing head, and iconPanel advances one
        // step for it here.
        if (Game.flashPending) {
            Game.iconPanel.update(Game.frameDelta);
            Game.flashPending = false;
        }

        for (int i = 1; i < 4; i++) {
            if ((Game.laneState[i] >= 1) && (Game.laneState[i] <= 3)) {
                if (Game.laneType[i] == 1) {
                    Game.onHit(true);
                    setLaneState(i);
                    if (!Game.laneDone[i]) {
                        // Points are the base points times comboLevel times multiplier: pointsLong
                        // 14, comboLevel 3 and multiplier 2 give 84.
                        Game.score += Game.pointsLong *
                            Game.comboLevel * Game.multiplier;
                        handleBonus(true);
                        if ((i != 0) && (i != 4)) {
                            Game.longHits++;
                        }
                        Game.awardLane(i);
                    }
                } else if (Game.laneType[i] == 3) {
                    Game.onHit(true);
                    setLaneState(i);
                    if (Game.laneDone[i] != true){
                        Game.score += Game.pointsChain * Game.comboLevel *
                            Game.multiplier;
                        handleBonus(true);
                        if ((i != 0) && (i != 4)) {
                            Game.chainHits++;
                        }
                        Game.awardLane(i);
                    }
                } else if (Game.laneType[i] == 2) {
                    Game.onHit(true);
                    setLaneState(i);
                    if (!Game.laneDone[i]) {
                        Game.score += Game.pointsShort * Game.comboLevel *
                            Game.multiplier;
                        handleBonus(true);
                        if ((i != 0) && (i != 4)) {
                            Game.shortHits++;
                        }
                        Game.awardLane(i);
                    }
                }
            }
            else if (Game.laneState[i] == 7) {
                // key released while playing
                if ((((Game.laneBits[30]>>12 - (i<<1)) & 0x03) == 2) && !Game.laneDone[i]) {
                    // While the key is released over a hold body at row 30, the lane earns 2 times
                    // comboLevel times multiplier on each call.
                    Game.score += 2 * Game.comboLevel * Game.multiplier;
                }
            } else if (Game.laneState[i] != -1) {
               // Any other state except -1 is handed to resetLane.
               Game.resetLane(i);
            }
        }
    }

    /**
     * Advances the song clock and rebuilds the 50-row lane window from the note and beat
     * timelines, then runs the hit-window tests at row 30.
     */
    static void updateTick()
    throws Exception {
        Game.tickClock();
        Game.advanceClock();
        updateFades();
        if(Game.comboBumped) {
            Game.comboBumped = false;
        }
        // The song starts the first time elapsed reaches 0. Mode 2 begins, the level's track
        // starts, and elapsed is pinned to 0 at this frame's start time.
        if (!Game.startedFlag && Game.elapsed >= 0) {
            Game.mode = 2;
            if (Game.careerMode) {
                Game.startLoadedMusic(0, Game.songTable[(Game.levelTable[(Game.currentLevel<<2) +
                    Game.currentLevel + 0] << 2) + 0], 1, 100, 0);
            } else {
                Game.startLoadedMusic(0, Game.songTable[(Game.freeLevelTable[(Game.currentLevel<<1) +
                    Game.currentLevel + 0] << 2) + 0], 1, 100, 0);
            }
            Game.startedFlag = true;
            Game.startTime = GameScreen.frameStartTime;
            Game.elapsed = 0;
        }
        // Row r stands for time elapsed + (29 - r) * stepSize, since the rebuild loop starts at
        // row 49, 20 steps back. With step 50 at elapsed 10000, row 49 is 9000, row 30 is 9950 and
        // row 0 is 11450. windowEnd, 30 steps ahead, bounds the scan.
        Game.windowStart = Game.elapsed - (20 * Game.stepSize);
        Game.rowIndex = Game.noteCursor;
        // noteCursor skips notes that ended before row 49's time and stops at the first that has
        // not, so a long note holds the cursor back for the notes after it.
        while (Game.rowIndex < Game.notes.length / 3) {
            if (Game.windowStart > Game.notes[(Game.rowIndex<<1) + Game.rowIndex] +
                Game.notes[(Game.rowIndex<<1) + Game.rowIndex + 2]) {
                Game.noteCursor++;
            } else {
                break;
            }
            Game.rowIndex++;
        }
        Game.rowIndex = Game.beatCursor;
        // This scan advances beatCursor by at most one per call. An expired beat bumps the cursor
        // and the repeated test then breaks out, while unexpired beats are passed over.
        while (Game.rowIndex < Game.beats.length / 3) {
            if (Game.windowStart > Game.beats[(Game.rowIndex<<1) + Game.rowIndex] +
                Game.beats[(Game.rowIndex<<1) + Game.rowIndex + 2]) {
                Game.beatCursor++;
            }

            if (Game.windowStart > Game.beats[(Game.rowIndex<<1) + Game.rowIndex] +
                Game.beats[(Game.rowIndex<<1) + Game.rowIndex + 2]) {
                break;
            }
            Game.rowIndex++;
        }
        Game.windowEnd = Game.elapsed + Game.stepSize * 30;
        Game.prepareNotes();
        for (Game.rowIndex = 49; Game.rowIndex >= 0; Game.rowIndex--) {
            // Each row is rebuilt from zero.
            Game.laneBits[Game.rowIndex] = 0;
            Game.noteIndex = Game.beatCursor;
            while (Game.noteIndex < Game.beats.length / 3) {
                if (Game.windowEnd > Game.beats[(Game.noteIndex<<1) + Game.noteIndex]) {
                    if (Game.beats[(Game.noteIndex<<1) + Game.noteIndex] >
                        (Game.windowStart - (Game.stepSize >> 1))
                        && (Game.beats[(Game.noteIndex<<1) + Game.noteIndex] <=
                            (Game.windowStart + (Game.stepSize >> 1)))) {
                        // A type 5 beat within half a step of the row's time sets bits 2 and 3: 01
                        // for an ordinary beat, 11 for the first beat of the table.
                        if (Game.beats[(Game.noteIndex<<1) + Game.noteIndex + 1] == 5) {
                            if (Game.noteIndex != 0) {
                                Game.laneBits[Game.rowIndex] =
                                    (short)((Game.laneBits[Game.rowIndex] &
                                        0xFFF3) | 0x04);
                            } else{
                                Game.laneBits[Game.rowIndex] =
                                    (short)((Game.laneBits[Game.rowIndex] &
                                        0xFFF3) | 0x0C);
                            }
                        }
                    }
                } else{
                    break;
                }
                Game.noteIndex++;
            }

            Game.noteIndex = Game.noteCursor;
            while (Game.noteIndex < Game.notes.length / 3) {
                if (Game.windowEnd > Game.notes[(Game.noteIndex<<1) + Game.noteIndex]) {
                    boolean hasNotes = false;
                    placeNote:
                    {
                        // Only one note of types 0 to 4 is placed per row. Once any lane cell of
                        // the row is set, later notes of those types skip this row.
                        if (Game.notes[(Game.noteIndex<<1) + Game.noteIndex + 1] <= 4) {
                            for (int i = 0; i < 5; i++) {
                                if(((Game.laneBits[Game.rowIndex]>>12 - (i<<1)) & 0x03) > 0) {
                                    hasNotes = true;
                                    break;
                                }
                            }
                            if (hasNotes) {
                                break placeNote;
                            }
                        }
                        // Notes longer than 75 are holds. The row gets a body cell (2) when the
                        // note started before the row's time and is still running, and an end cell
                        // (3) when the note ends within half a step of it.
                        if (Game.notes[(Game.noteIndex<<1) + Game.noteIndex + 2] > 75) {
                            if ((Game.notes[(Game.noteIndex<<1) + Game.noteIndex] < Game.windowStart)
                                && ((Game.notes[(Game.noteIndex<<1) + Game.noteIndex] +
                                    Game.notes[(Game.noteIndex<<1) + Game.noteIndex + 2]) > Game.windowStart)) {
                                Game.markRow(Game.noteIndex, Game.rowIndex,2);
                            }
                            if (((Game.notes[(Game.noteIndex<<1) + Game.noteIndex] +
                                Game.notes[(Game.noteIndex<<1) + Game.noteIndex + 2]) >
                                (Game.windowStart - (Game.stepSize >> 1))) &&
                                ((Game.notes[(Game.noteIndex<<1) + Game.noteIndex] +
                                    Game.notes[(Game.noteIndex<<1) + Game.noteIndex + 2]) <=
                                (Game.windowStart + (Game.stepSize >> 1)))) {
                                Game.markRow(Game.noteIndex, Game.rowIndex, 3);
                            }
                        }
                        // A start is placed only in the row whose time lies within half a step of
                        // it, excluding the lower edge and including the upper. Each start
                        // therefore lands in exactly one row. rowHit marks rows whose note was
                        // already pressed, so paintLane skips them.
                        if ((Game.notes[(Game.noteIndex<<1) + Game.noteIndex] >
                            (Game.windowStart - (Game.stepSize >> 1))) &&
                            (Game.notes[(Game.noteIndex<<1) + Game.noteIndex] <=
                                (Game.windowStart + (Game.stepSize >> 1)))) {
                            Game.markRow(Game.noteIndex, Game.rowIndex,1);
                            if(Game.notePressed[Game.noteIndex]) Game.rowHit[Game.rowIndex] = true;
                        }
                        // Row 30 also runs the hit logic against elapsed itself. Notes of types 0
                        // to 4 are skipped while any lane still has a note type or an end flag
                        // set.
                        if (Game.rowIndex == 30) {
                            hasNotes = false;
                            if (Game.notes[(Game.noteIndex<<1) + Game.noteIndex + 1] <= 4) {
                                for (Game.laneIndex = 0; Game.laneIndex < 5; Game.laneIndex++) {
                                    if ((Game.laneType[Game.laneIndex] != 0) ||
                                        (Game.laneFlagB[Game.laneIndex] != 0)) {
                                        hasNotes = true;
                                        break;
                                    }
                                }
                                if (hasNotes) {
                                    break placeNote;
                                }
                            }

                            // laneOf gives the note's lane; laneTime and laneRow are written only
                            // for lanes above 0.
                            int lane = Game.laneOf(Game.noteIndex);

                            // laneSnap keeps the last nonzero laneAction of each lane.
                            // paintLane reads it to decide whether to keep drawing heads past
                            // row 30.
                            for (int i = 0; i < Game.laneSnap.length; i++) {
                                Game.laneSnap[i] = Game.laneAction[i] != 0 ?
                                    Game.laneAction[i] :
                                    Game.laneSnap[i];
                            }
                            // With window width w (levelParams[1] in auto mode, [0] otherwise), a
                            // note is current when elapsed - w/2 < time < elapsed + w/2. With w
                            // 200 at elapsed 10000 that is 9900 to 10100, both ends excluded. The
                            // type is written with isLong true, so laneAction becomes 4 unless it
                            // is 5.
                            if (Game.notes[(Game.noteIndex<<1) + Game.noteIndex] >
                                (Game.elapsed - ((Game.autoMode ?
                                    Game.levelParams[1] : Game.levelParams[0]) >> 1)) &&
                                    Game.notes[(Game.noteIndex<<1) + Game.noteIndex] <
                                        (Game.elapsed + ((Game.autoMode ?
                                            Game.levelParams[1] : Game.levelParams[0])
                                                >> 1))) {
                                if (lane > 0) {
                                    Game.laneTime[lane] = Game.notes[(Game.noteIndex<<1) + Game.noteIndex];
                                    Game.laneRow[lane] = Game.noteIndex;
                                }
                                // hit window
                                setLaneValue(Game.noteIndex, 1, Game.laneType, true);
                                Game.setLaneFlag(Game.noteIndex, 1, Game.laneFlagA);
                            }
                            // A wider window, from more than w before elapsed up to w after it,
                            // also sets laneFlagA. In the same example that is 9800 excluded to
                            // 10200 included.
                            if (Game.notes[(Game.noteIndex<<1) + Game.noteIndex] > (Game.elapsed -
                                (Game.autoMode ? Game.levelParams[1] : Game.levelParams[0])) &&
                                Game.notes[(Game.noteIndex<<1) +Game.noteIndex] <=
                                    (Game.elapsed + (Game.autoMode ?
                                        Game.levelParams[1] : Game.levelParams[0]))) {
                                Game.setLaneFlag(Game.noteIndex, 1, Game.laneFlagA);
                            }

                            // A note ending within half a window of elapsed sets laneFlagB. Holds
                            // include the lower edge, and shorter notes exclude it.
                            if (Game.notes[(Game.noteIndex<<1) + Game.noteIndex + 2] > 75) {
                                if (((Game.notes[(Game.noteIndex<<1) + Game.noteIndex] +
                                    Game.notes[(Game.noteIndex<<1) + Game.noteIndex + 2]) >=
                                        (Game.elapsed -
                                            ((Game.autoMode ?
                                            Game.levelParams[1] : Game.levelParams[0]) >> 1))) &&
                                    ((Game.notes[(Game.noteIndex<<1) + Game.noteIndex] +
                                    Game.notes[(Game.noteIndex<<1) + Game.noteIndex + 2]) <=
                                    (Game.elapsed + ((Game.autoMode ?
                                        Game.levelParams[1] : Game.levelParams[0]) >> 1)))){
                                    setLaneValue(Game.noteIndex, 1,Game.laneFlagB, false);
                                }
                            } else if (((Game.notes[(Game.noteIndex<<1) + Game.noteIndex] +
                                Game.notes[(Game.noteIndex<<1) + Game.noteIndex + 2]) > (Game.elapsed -
                                ((Game.autoMode ? Game.levelParams[1] : Game.levelParams[0]) >> 1))) &&
                                    ((Game.notes[(Game.noteIndex<<1) + Game.noteIndex] +
                                    Game.notes[(Game.noteIndex<<1) + Game.noteIndex + 2]) <=
                                (Game.elapsed + ((Game.autoMode ?
                                    Game.levelParams[1] : Game.levelParams[0]) >> 1)))){
                                    setLaneValue(Game.noteIndex, 1,Game.laneFlagB, false);
                            }
                        }
                    }
                    Game.noteIndex++;
                } else{
                    break;
                }
            }
            Game.windowStart += Game.stepSize;
        }
        // tickPhase cycles 0 to 3, because + binds tighter than &.
        Game.tickPhase = Game.tickPhase + 1 & 3;
        // While dangerLevel is 3 or less, dangerBlink counts up and wraps once it passes 2 *
        // (dangerLevel + 1). At level 1 it cycles 0 to 4, and drawMeter shows the red border when
        // it exceeds the level, three calls in five.
        if (Game.dangerLevel() <=3) {
            Game.dangerBlink++;
            if (Game.dangerBlink > (Game.dangerLevel() +1) << 1) {
                Game.dangerBlink = 0;
            }
        }
    }

    /**
     * In updateTick, isLong is true only for the hit-window call that writes laneType; the two
     * laneFlagB calls pass false.
     */
    private static void setLaneValue(int i, int value, byte laneValues[], boolean isLong) {
        // Maps the note type to a lane slot: types 0-2 go to slots 1-3, type 3 to slot 0, type 4
        // to slot 4. Example: type 1 writes laneValues[2]. Type 5 changes nothing. Type 6 sets
        // chainActive when isLong and clears it otherwise. With isLong and a nonzero value,
        // laneAction becomes 4 unless it is already 5.
        if(Game.notes[(i<<1) + i + 1] != 3 &&
            Game.notes[(i<<1) + i + 1] != 4 &&
            Game.notes[(i<<1) + i + 1] != 5 &&
            Game.notes[(i<<1) + i + 1] != 6) {
            laneValues[Game.notes[(i<<1) + i + 1] + 1] = (byte)value;
            if (isLong && value != 0 &&
                Game.laneAction[Game.notes[(i<<1) + i + 1]+1] != 5) {
                Game.laneAction[Game.notes[(i<<1) + i + 1]+1] = 4;
            }
        } else if (Game.notes[(i<<1) + i + 1] != 4 &&
            Game.notes[(i<<1) + i + 1] != 5 &&
            Game.notes[(i<<1) + i + 1] != 6) {
            laneValues[0] = (byte)value;
            if (isLong && value != 0 && Game.laneAction[0] != 5) {
                Game.laneAction[0] = 4;
            }
        } else if (Game.notes[(i<<1) + i + 1] != 5 &&
            Game.notes[(i<<1) + i + 1] != 6) {
            laneValues[Game.notes[(i<<1) + i + 1]] = (byte)value;
            if (isLong && value != 0 &&
                Game.laneAction[Game.notes[(i<<1) + i + 1]] != 5) {
                Game.laneAction[Game.notes[(i<<1) + i + 1]] = 4;
            }
        } else if (Game.notes[(i<<1) + i + 1] == 6) {
            if (isLong) {
                if (!Game.chainActive) {
                    Game.chainActive = true;
                }
            } else if (Game.chainActive) {
                Game.chainActive = false;
            }
        }
    }

    /**
     * Applies one judged hit or miss to the meter and the combo. While comboLocked is set, misses
     * are ignored entirely.
     */
    static void registerCombo(boolean pressed, int hand) {
        if (Game.comboLocked && !pressed) return;
        updateMeter(pressed);
        if (pressed) {
            Game.combo++;
            // combo minus twice its half is combo % 2, so lastHand is taken on every even combo.
            if ((Game.combo - ((Game.combo)/2)*2) == 0) {
                Game.lastHand = hand;
            }
            // Combos 10, 25, 50 and 100 queue a message for 8 frames. frameCount % 2 picks one of
            // two texts, so combo 10 queues event 22 or 23.
            if (Game.combo == 10) {
                Game.pendingEvent = 22 + GameScreen.frameCount % 2;
                Game.flashTimer = 8;
                Game.eventFrame = 0;
            } else if (Game.combo == 25) {
                Game.pendingEvent = 24 + GameScreen.frameCount % 2;
                Game.flashTimer = 8;
                Game.eventFrame = 0;
            } else if (Game.combo == 50) {
                Game.pendingEvent = 26;
                Game.flashTimer = 8;
                Game.eventFrame = 0;
            } else if (Game.combo == 100) {
                Game.pendingEvent = 27 + GameScreen.frameCount % 2;
                Game.flashTimer = 8;
                Game.eventFrame = 0;
            }
        } else {
            // A miss resets the combo to zero.
            Game.combo = 0;
        }
    }

    /**
     * Draws at most one hold flame per call. The first pair with both rows set (or, with flare, at
     * least an end row) is drawn and cleared, then the loop stops. Afterwards the hold-end icons
     * of the given row are drawn for lanes 1 to 3, with lane 2 clipped from y 97.
     */
    private static void drawButtons(boolean flare, int row)
    throws Exception {
        Game.pairIndex = 0;
        while (Game.pairIndex < 10) {
            if (((Game.pairBuf[Game.pairIndex] == -1) && !flare) ||
                (Game.pairBuf[Game.pairIndex + 1] == -1)) {
                Game.pairIndex += 2;
                continue;
            }
            Game.drawLane = Game.pairIndex >> 1;
            Game.flameAnim = 1;
            switch (Game.drawLane) {
                case 1:
                    Game.palette = 0;
                    break;
                case 2:
                    Game.palette = 2;
                    break;
                case 3:
                    Game.palette = 4;
                    break;
                default:
                    Game.palette = 7;
                    break;
            }
            // spotY comes from the pair's end row and endY from its start row, and nothing is
            // drawn unless endY is greater. With flare and no start row, endY is the screen
            // bottom, 220.
            Game.computeSpot(Game.drawLane, Game.pairBuf[Game.pairIndex + 1]);
            Game.spotY = Game.iconY + 0;
            Game.spotX = Game.iconX;
            Game.iconDrawX = Game.iconX;
            if (flare && (Game.pairBuf[Game.pairIndex] == -1)) {
                Game.endY = 220;
            } else {
                Game.computeSpot(Game.drawLane, Game.pairBuf[Game.pairIndex]);
                Game.endY = Game.iconY + 0;
                Game.iconDrawX = Game.iconX;
            }
            // Once the start row reaches row 30 or has left the window, three cases follow. An
            // active lane lights the flame (palette + 1, animation 2) to the screen bottom and
            // reports a hit through meterChange 1. A start row before 33, an empty row 30 or a set
            // end flag stops the flame at the hit line's y. Otherwise the hold counts as missed,
            // with palette 6 and meterChange 2, which is not lowered back to 1.
            if ((Game.pairBuf[Game.pairIndex] >= 30) ||
                (Game.pairBuf[Game.pairIndex] == -1)) {
                if ((Game.laneState[Game.pairIndex >> 1] > 0) &&
                    (Game.laneState[Game.pairIndex >> 1] != 8)) {
                    Game.palette++;
                    Game.flameAnim = 2;
                    Game.endY = 220;
                    Game.meterChange = Game.meterChange != 2 ? 1 : 2;
                } else if (((Game.pairBuf[Game.pairIndex] < 33) &&
                    (Game.pairBuf[Game.pairIndex] != -1)) ||
                    (((Game.laneBits[30]>>12 -
                        ((Game.pairIndex >> 1)<<1)) & 0x03) == 0) ||
                            (Game.laneFlagB[Game.pairIndex >> 1]!= 0)) {
                    Game.endY = Game.laneYs[2] + 0;
                } else {
                    Game.palette = 6;
                    Game.flameAnim = 0;
                    Game.meterChange = 2;
                    Game.chainActive = false;
                }
            }
            // Each lane has its own flame sprite and clip: lane 2 spans the width, lane 3 is
            // clipped to a width of at least 156, and lane 1 starts at an x of at most 20. Auto
            // mode forces palette 7.
            if ((Game.endY - Game.spotY) > 0) {
                if (Game.drawLane == 2) {
                    GameScreen.clip(0, Game.spotY, 176, Game.endY - Game.spotY);
                    Game.frameSets[3].setPalette(Game.autoMode ? 7 : Game.palette);
                    if (Game.drumFlame.sequenceIndex != 0 + Game.flameAnim) {
                        Game.drumFlame.setAnim(0 + Game.flameAnim, -1);
                    }
                    Game.drumFlame.update(Game.frameDelta);
                    Game.drumFlame.paint();
                } else if (Game.drawLane == 3) {
                    Game.spotX = (Game.spotX < 156 ? 156 : Game.spotX);
                    GameScreen.clip(0, Game.spotY, Game.spotX, Game.endY - Game.spotY);
                    Game.frameSets[3].setPalette(Game.autoMode ? 7 : Game.palette);
                    if (Game.bassFlame.sequenceIndex != (3 + Game.flameAnim)) {
                        Game.bassFlame.setAnim(3 + Game.flameAnim, -1);
                    }
                    Game.bassFlame.update(Game.frameDelta);
                    Game.bassFlame.paint();
                } else if (Game.drawLane == 1) {
                    Game.spotX = (Game.spotX > 20 ? 20 : Game.spotX);
                    GameScreen.clip(Game.spotX, Game.spotY, 176, Game.endY - Game.spotY);
                    Game.frameSets[3].setPalette(Game.autoMode ? 7 : Game.palette);
                    if (Game.tambFlame.sequenceIndex != (3 + Game.flameAnim)) {
                        Game.tambFlame.setAnim(3 + Game.flameAnim, -1);
                    }
                    Game.tambFlame.update(Game.frameDelta);
                    Game.tambFlame.paint();
                }
            }
            // Clearing the drawn pair lets the next drawButtons call this frame move on to the
            // next pair.
            Game.pairBuf[Game.pairIndex] = -1;
            Game.pairBuf[Game.pairIndex + 1] = -1;
            break;
        }
        for (Game.pairIndex = 1; Game.pairIndex < 4; Game.pairIndex++) {
            if (Game.pairIndex != 2) {
                GameScreen.clip(0, 0, 176, 220);
            } else {
                GameScreen.clip(0, 97, 176, 220);
            }
            drawLaneIcon(Game.pairIndex, row);
        }
    }

    /**
     * Draws a hold-end marker (cell 3) for the lane at the given row, shifted 6 left in lane 1 and
     * 4 right in lane 3. Palette 6 marks an end held at row 33 while the lane is idle and has no
     * end flag. Markers are drawn only above rowYs[9].
     */
    private static void drawLaneIcon(int lane, int row) {
        if ((Game.laneBits[row] >> 12 - (lane << 1) & 0x03) != 3) {
            return;
        }

        Game.computeSpot(lane, row);
        Game.spotY = Game.iconY;
        Game.iconDrawX = Game.iconX;

        switch (lane) {
            case 1:
                Game.palette = 0;
                Game.iconDrawX -= 6;
                break;
            case 2:
                Game.palette = 2;
                break;
            case 3:
                Game.palette = 4;
                Game.iconDrawX += 4;
                break;
            default:
                Game.palette = 7;
                break;
        }

        if (Game.laneState[lane] <= 0 &&
            (((Game.laneBits[33]>>12 - (lane<<1)) & 0x03) != 0) &&
            (Game.laneFlagB[lane] == 0)) {
            Game.palette = 6;
        }

        if (Game.spotY < Game.rowYs[9]) {
            Game.frameSets[3].setPalette(Game.autoMode ? 7 : Game.palette);
            // animFrame is wrapped into 0 to 8.
            Game.animFrame %= 9;
            Game.frameSets[3].paintFrame(GameScreen.graphics, 6, Game.iconDrawX,
                Game.spotY + 0, 0);
        }
    }

    /**
     * Draws one lane: its sprite with any miss recoil, the unpressed note heads in the window, the
     * right bar and the hit flash. In auto mode everything uses palette 3; otherwise the palette
     * is the lane slot.
     */
    private static void paintLane(int lane)
    throws Exception {
        Game.laneSlot = lane - 1;
        Game.arrowAnim = Game.rightBars[Game.laneSlot].sequenceIndex;
        Game.flashDone = Game.hitFlash.isFinished();
        Game.paletteIndex = Game.autoMode ? 3 : Game.laneSlot;

        Game.iconX = Game.laneX[lane];
        Game.iconY = Game.laneYs[lane];

        // recoil after a miss
        if(Game.recoil == (lane << 1)) {
            // With lane 2, recoil 4 shifts the sprite 5 left and becomes -4. The next call shifts
            // it 5 right and sets -10, which matches no lane's 2 * lane.
            Game.iconX -= 5;
            Game.recoil = -Game.recoil;
        } else if (Game.recoil == -(lane << 1)) {
            Game.iconX += 5;
            Game.recoil = -10;
        }
        Game.frameSets[0].setPalette(Game.paletteIndex);
        Game.laneSprites[Game.laneSlot].posX = Game.iconX;
        Game.laneSprites[Game.laneSlot].paint();
        // Heads are start cells in rows not marked hit. Rows past 30 are drawn only while laneSnap
        // is 4 or 6, so a judged head stays visible past the hit row.
        for (int i = 0; i < 50; i++) {
            if (Game.laneBits[i] != 0 &&
                ((Game.laneBits[i] >> 12 - (lane << 1) &
                    0x03) == 1) &&
                        (!Game.rowHit[i])) {
                boolean glowing = false;
                // A head glows when the row's low two bits are set and the bonus is not in state
                // 2. Drawing a glow sets flashPending for updateLanes.
                if ((Game.laneBits[i] & 0x03) > 0) {
                    if (Game.bonusState != 2) {
                        glowing = true;
                    }
                }
                Game.computeSpot(lane, i);
                if ((Game.laneSnap[lane] == 6) ||
                    (Game.laneSnap[lane] == 4) ||
                        (i <= 30)) {
                    Game.drawNote(Game.paletteIndex, Game.iconX,
                        Game.iconY + 0);
                    if (glowing && !Game.autoMode) {
                        Game.drawNoteGlow(Game.paletteIndex, Game.iconX,
                            Game.iconY + 0);
                        Game.flashPending = true;
                    }
                }
            }
        }
        // The right bar is shown for animations 0, 9, 6 and 2, or for the lane stored as lastHand
        // while hitFlash is still running.
        if ((Game.arrowAnim == 0) || (Game.arrowAnim == 9) ||
            (Game.arrowAnim == 6) || (Game.arrowAnim == 2) ||
                (lane == Game.lastHand && !Game.flashDone)){
            Game.frameSets[0].setPalette(Game.paletteIndex);
            Game.rightBars[Game.laneSlot].paint();
        }
        if (!Game.flashDone) {
            Game.frameSets[0].setPalette(Game.paletteIndex);
            Game.hitFlash.setPosition(Game.laneX[lane], Game.laneYs[lane]);
            Game.hitFlash.paint();
        }
    }

    /**
     * Scans the window row by row. It records hold start and end rows per lane in pairBuf and
     * calls drawButtons at each row holding a start or end in lanes 1 to 3. It then reports the
     * hold result through onHit and paints lanes 1 to 3, or clears the rows in mode 1 and during
     * fades.
     */
    private static void updateRows()
    throws Exception {
        Game.meterChange = 0;
        // pairBuf holds, for lane L, the start row at 2L and the end row at 2L + 1, with -1
        // meaning none.
        for (Game.laneIndex = 0; Game.laneIndex < 5; Game.laneIndex++) {
            Game.pairBuf[Game.laneIndex] = -1;
            Game.pairBuf[5 + Game.laneIndex] = -1;

            if (((Game.laneBits[0] >> 12 - (Game.laneIndex << 1) & 0x03) == 2)) {
                Game.pairBuf[(Game.laneIndex << 1) + 1] = 0;
            }
        }
        for (Game.rowIndex = 0; Game.rowIndex < 50; Game.rowIndex++) {
            if (Game.laneBits[Game.rowIndex] != 0) {
                for (Game.laneIndex = 1; Game.laneIndex < 4; Game.laneIndex++) {
                    Game.cellValue = (Game.laneBits[Game.rowIndex] >>
                        12 - (Game.laneIndex << 1) & 0x03);
                    // A start becomes a pair start only at row 0, or when the previous row has a
                    // cell in this lane, so a lone tap forms no pair. An unset end defaults to row
                    // 0.
                    if (Game.cellValue == 1) {
                        if (Game.rowIndex <= 0 ||
                            ((Game.laneBits[Game.rowIndex - 1] >>
                                12 - (Game.laneIndex << 1) &
                                    0x03) != 0)) {
                            Game.pairBuf[Game.laneIndex << 1] = Game.rowIndex;
                            if (Game.pairBuf[(Game.laneIndex << 1) + 1] == -1) {
                                Game.pairBuf[(Game.laneIndex << 1) + 1] = 0;
                            }
                        }
                        drawButtons(false, Game.rowIndex);
                        break;
                    }
                    // An end cell sets the pair's end row. The first start or end cell found in a
                    // row stops the lane scan for that row.
                    if (Game.cellValue == 3) {
                        Game.pairBuf[(Game.laneIndex << 1) + 1] = Game.rowIndex;
                        drawButtons(false, Game.rowIndex);
                        break;
                    }
                }
            }
        }

        // The hold result from drawButtons is applied once per frame, and a miss takes precedence
        // over a hit.
        if (Game.meterChange == 1) {
            Game.onHit(true);
        } else if (Game.meterChange == 2) {
            Game.onHit(false);
        }

        if ((Game.mode == 1) || Game.fading) {
            GameScreen.clip(0, 0, 176, 220);
            Game.clearRows();
        } else {
            for (Game.rowIndex = 1; Game.rowIndex < 4; Game.rowIndex++) {
                if (Game.rowIndex != 2) {
                    GameScreen.clip(0, 0, 176, 220);
                } else {
                    GameScreen.clip(0, 97, 176, 123);
                }
                paintLane(Game.rowIndex);
            }
        }
    }

    /**
     * Handles the select key in the options list. Cursor 1 opens dialog 2 when the settings are
     * dirty and neither dialog 1 nor 2 is up; cursor 0 toggles music.
     */
    static void selectOption()
    throws Exception {
        // While a confirm is pending, only releasing key 5 clears it and resumes mode 2.
        if(Game.confirmPending) {
            if(GameScreen.isKeyReleased(5)) {
                Game.confirmPending = false;
                Game.setPanelMode(2);
            }
        }
        else if (Game.cursor == 1) {
            if (Game.dirty &&
                (Game.dialogState != 2) && (Game.dialogState != 1)) {
                Game.openDialog(2);
                return;
            }
        }
        else if(Game.cursor == 0) {
           Game.musicOn = !Game.musicOn;
            // Turning music on resets musicPos to -1 and starts the loaded track on channel 0 if
            // that channel is idle; turning it off stops the channel.
            if(Game.musicOn) {
                Game.musicPos = -1;
                if(!MusicPlayer.isPlaying(0)) {
                    MusicPlayer.startPlayback(MusicPlayer.loadedId, 999, 100);
                }
            }
            else {
                MusicPlayer.stopIfPlaying(0);
            }
        }
    }

    /**
     * Draws two option lines in font 6 at y 101 and 117, using palette 5 for the selected line and
     * 2 otherwise. The music line appends string 304 or 305 to string 300 depending on the music
     * flag. The second line appears only when selected or dirty, and a pending confirm adds header
     * 308.
     */
    static void drawOptions()
    throws Exception {
        final String musSettingStr;
        if (Game.musicOn) {
            musSettingStr = new StringBuffer().append(GameScreen.getString(300))
                .append(" ").append(GameScreen.getString(304)).toString();
        } else {
            musSettingStr = new StringBuffer().append(GameScreen.getString(300))
                .append(" ").append(GameScreen.getString(305)).toString();
        }
        if(Game.cursor == 0) {
            MenuScreen.drawText(5, Game.fonts[6], musSettingStr,
                11 + Game.textOffset, 101, 20);
        }
        else {
            MenuScreen.drawText(2, Game.fonts[6], musSettingStr,
                11 + Game.textOffset, 101, 20);
        }

        final String projPropelString = GameScreen.getString(303);
        if(Game.cursor == 1) {
            MenuScreen.drawText(5, Game.fonts[6], projPropelString,
                11 + Game.textOffset, 117, 20);
        }
        else if(Game.dirty) {
            MenuScreen.drawText(2, Game.fonts[6], projPropelString,
                11 + Game.textOffset, 117, 20);
        }
        if(Game.confirmPending) {
            MenuScreen.drawHeader(308, 60);
        }
    }

    /**
     * The highlight frame sits at 77 + 14 * pauseCursor, 3 above the item text at 80 + 14 * i. The
     * selected item uses palette 1 and the others 0; while countdown is above 0, the selected one
     * flashes to palette 3 on the even counts 6, 4 and 2. By index, the items match
     * handleMenuKeys: 0 resume, 1 subState 5, 2 help, 3 music, 4 subState 3, 5 subState 2, 6
     * subState 4.
     */
    static void drawPauseMenu()
    throws Exception {
        if (Game.subState == 1) return;
        Game.clearMenu();
        Game.frameSets[10].paintFrame(GameScreen.graphics, 8, 19,
            77 + Game.pauseCursor * 14, 0);

        int cursorColor = Game.pauseCursor ==0 ? 1 : 0;
        if (Game.pauseCursor == 0 && Game.countdown > 0 &&
            (Game.countdown % 2) == 0) {
            cursorColor = 3;
        }
        MenuScreen.drawText(cursorColor, Game.fonts[6], GameScreen.getString(15),
            24, 80, 20);

        cursorColor = Game.pauseCursor==1 ? 1 : 0;
        if (Game.pauseCursor == 1 && Game.countdown > 0 &&
            (Game.countdown % 2) == 0) {
            cursorColor = 3;
        }
        MenuScreen.drawText(cursorColor, Game.fonts[6], GameScreen.getString(5),
            24, 94, 20);

        cursorColor = Game.pauseCursor==2 ? 1 : 0;
        if (Game.pauseCursor == 2 && Game.countdown > 0 &&
            (Game.countdown % 2) == 0) {
            cursorColor = 3;
        }
        MenuScreen.drawText(cursorColor, Game.fonts[6], GameScreen.getString(6),
            24, 108, 20);

        cursorColor = Game.pauseCursor==3 ? 1 : 0;
        if (Game.pauseCursor == 3 && Game.countdown > 0 &&
            (Game.countdown % 2) == 0) {
            cursorColor = 3;
        }
        String musicLine;
        if(Game.musicOn) {
            musicLine = new StringBuffer().append(GameScreen.getString(13))
                .append(" ").append(GameScreen.getString(11)).toString();
        }
        else {
            musicLine = new StringBuffer().append(GameScreen.getString(13))
                .append(" ").append(GameScreen.getString(12)).toString();
        }
        MenuScreen.drawText(cursorColor, Game.fonts[6], musicLine,
            24, 122, 20);

        cursorColor = Game.pauseCursor == 4 ? 1 : 0;
        if (Game.pauseCursor == 4 && Game.countdown > 0 &&
            (Game.countdown % 2) == 0) {
            cursorColor = 3;
        }
        MenuScreen.drawText(cursorColor, Game.fonts[6], GameScreen.getString(8),
            24, 136, 20);

        cursorColor = Game.pauseCursor==5 ? 1 : 0;
        if (Game.pauseCursor == 5 && Game.countdown > 0 &&
            (Game.countdown % 2) == 0) {
            cursorColor = 3;
        }
        MenuScreen.drawText(cursorColor, Game.fonts[6], GameScreen.getString(9),
            24, 150, 20);

        cursorColor = Game.pauseCursor==6 ? 1 : 0;
        if (Game.pauseCursor == 6 && Game.countdown > 0 &&
            (Game.countdown % 2) == 0) {
            cursorColor = 3;
        }
        MenuScreen.drawText(cursorColor, Game.fonts[6], GameScreen.getString(10),
            24, 164, 20);
    }

    /**
     * Picks panel frames from hudState: 0, 1 and 2 draw frame 2 at x 0; 1 and 4 frame 2 at x 158;
     * 2 and 3 frame 3 at x 158; 5 draws frame 5 and 6 frame 4 at x 0, all at y 220. Nothing is
     * drawn when hideHud is set, in states 5, 8 and 17, or for panel mode 20.
     */
    static void drawHudFrame() {
        if (Game.hideHud) return;

        switch (GameScreen.state) {
            case 5:
            case 8:
            case 17:
                return;
            default:
                if (Game.frameSets[9] == null && GameScreen.state != 0) return;
                if(Game.hudState == 20) return;
                int offset = 220;
                if ((Game.hudState == 0) || (Game.hudState == 1) ||
                    (Game.hudState == 2)) {
                    Game.frameSets[9].paintFrame(GameScreen.graphics, 2, 0, offset, 0);
                }

                if ((Game.hudState == 1) || (Game.hudState == 4)) {
                    Game.frameSets[9].paintFrame(GameScreen.graphics, 2, 158, offset, 0);
                }

                if ((Game.hudState == 2) || (Game.hudState == 3)) {
                    Game.frameSets[9].paintFrame(GameScreen.graphics, 3, 158, offset, 0);
                }
                if (Game.hudState == 5) {
                    Game.frameSets[9].paintFrame(GameScreen.graphics, 5, 0, offset, 0);
                }
                if (Game.hudState == 6) {
                    Game.frameSets[9].paintFrame(GameScreen.graphics, 4, 0, offset, 0);
                }
                return;
        }
    }

    static void drawMeter()
    throws Exception {
        if(!Game.layersFreed) {
            Game.frameSets[2].paintFrame(Game.bufferA, 9, 5,5, 0);
            Game.frameSets[2].paintFrame(Game.bufferB, 9, 5,5, 0);
        }
        final int ticks = Game.dangerLevel();
        // target scales the meter to 62 pixels. meterDisplay closes the gap to it by the smoothing
        // fraction each call, so the gauge eases instead of jumping.
        final int target = GameScreen.fromFixed(Game.meter * 62);
        Game.meterDisplay += GameScreen.fromFixed((target - Game.meterDisplay) *
            Game.smoothing);

        if (!Game.layersFreed) {
            Game.statusPanel.sequence.drawCellAt(Game.bufferA,
                Game.statusPanel.sequenceIndex,
                Game.statusPanel.frameIndex,
                Game.statusPanel.posX, Game.statusPanel.posY,
                Game.statusPanel.transform, 0, 0);
            Game.statusPanel.sequence.drawCellAt(Game.bufferB,
                Game.statusPanel.sequenceIndex,
                Game.statusPanel.frameIndex,
                Game.statusPanel.posX, Game.statusPanel.posY,
                Game.statusPanel.transform, 0, 0);
        }

        // Seven gauge frames cover 62 pixels: display 31 gives frame 3, and 62 would give 7, which
        // is capped at 6.
        int gaugeFrame = Game.meterDisplay * 7 / 62;
        if (gaugeFrame >= 7) gaugeFrame = 6;

        // Once the buffers are baked, the gauge is repainted into them only when its frame
        // changes.
        if (!Game.layersFreed || (Game.meterFrame != gaugeFrame)) {
            Game.meterFrame = gaugeFrame;
            Game.frameSets[2].paintFrame(Game.bufferA, 1 + gaugeFrame, 5, 5, 0);
            Game.frameSets[2].paintFrame(Game.bufferB, 1 + gaugeFrame, 5, 5, 0);
        }
        // The marker moves 1 pixel per display unit from x 5.
        Game.frameSets[2].paintFrame(GameScreen.graphics, 8, 5 + Game.meterDisplay + 0, 5,
            0);
        MenuScreen.drawText(0, Game.fonts[0], MenuScreen.formatNumber(Game.score), 35,
            11, 10);

        // The red screen border blinks at low danger, paced by dangerBlink from updateTick.
        if(ticks <= 3 && Game.dangerBlink > ticks) {
            GameScreen.setColor(0xff0000);
            GameScreen.drawRect(0, 0, 175, 219);
        }
    }

    /**
     * The fill height is elapsed over the song length times 81 pixels, in fixed point: 30000 into
     * a 120000 song gives 20. Before the song starts, elapsed is negative and the fill is 0. The
     * clamps keep the height within 0 to 81.
     */
    static void drawProgress()
    throws Exception {

        if(!Game.layersFreed) {
            Game.frameSets[2].paintFrame(Game.bufferA, 16, 0, 35, 0);
            Game.frameSets[2].paintFrame(Game.bufferB, 16, 0, 35, 0);
        }

        int fillHeight;
        if (Game.elapsed < 0)
            fillHeight = 0;
        else {
            int songLen;
            if (Game.careerMode) {
                songLen = Game.levelTable[((Game.currentLevel<<2) +
                    Game.currentLevel+1)];
            } else {
                songLen = Game.freeLevelTable[((Game.currentLevel<<1) +
                    Game.currentLevel+1)];
            }
            songLen = GameScreen.fixedDivide(GameScreen.toFixed((int)Game.elapsed),
                GameScreen.toFixed(songLen));
            fillHeight = GameScreen.fixedMultiply(songLen, GameScreen.toFixed(81));
            fillHeight = GameScreen.fromFixed(fillHeight);
        }
        if (fillHeight < 0)
            fillHeight = 0;
        else if (fillHeight > 81)
            fillHeight = 81;

        // Clipping from 116 - fillHeight reveals the fill upward; marker frame 18 rises with it.
        GameScreen.clip(0, 116-fillHeight, 176, 220);
        Game.frameSets[2].paintFrame(GameScreen.graphics, 17, 0, 35, 0);

        GameScreen.clip(0, 0, 176, 220);
        Game.frameSets[2].paintFrame(GameScreen.graphics, 18, 0, 35 - fillHeight, 0);

    }

    static void drawPowerBar()
    throws Exception {
        // powerDisplay eases toward its target the same way meterDisplay does.
        final int target = GameScreen.fromFixed(Game.powerMeter * Game.maxMeter);
        Game.powerDisplay += GameScreen.fromFixed((target - Game.powerDisplay) * Game.smoothing);
        // The bar is revealed from the right. The clip starts at 127 + 41 minus the filled share
        // of 41 pixels, so an empty meter starts at 168, a half-full one near 148 and a full one
        // at 127, each 41 wide.
        int filledWidth = 127 + (41 - GameScreen.fromFixed(41 *
            (GameScreen.toFixed(Game.powerDisplay) / Game.maxMeter)));

        if(!Game.layersFreed) {
            Game.frameSets[2].paintFrame(Game.bufferA, 10, 176, 2,
                0);
            Game.frameSets[2].paintFrame(Game.bufferB, 10, 176, 2,
                0);
        }

        GameScreen.graphics.setClip(filledWidth, 4, 41, 8);
        // While timerBar is animating it plays inside the clip; once finished it is reset and
        // static frame 14 is painted.
        if (!Game.timerBar.isFinished()) {
            Game.timerBar.update(Game.frameDelta);
            Game.timerBar.paint();
        } else {
            if(Game.timerBar.sequenceIndex > 0) {
                Game.timerBar.setAnim(-1, 1);
            }
            Game.frameSets[2].paintFrame(GameScreen.graphics, 14, 176, 2, 0);
        }

        GameScreen.graphics.setClip(0, 0, 176, 220);
        // A full meter shows string 31 for 40 calls and string 32 after that. The timer goes back
        // to -1 whenever the meter is not full, so the next fill shows string 31 again.
        if (Game.powerMeter == Game.maxMeter) {
            if(Game.powerReadyTimer == -1) {
                Game.powerReadyTimer = 40;
                Game.powerAnimState = 2;
            }
            if (Game.powerReadyTimer > 0) {
                Game.powerAnimState = 2;
                Game.powerReadyTimer--;
                MenuScreen.drawTextBox(0, GameScreen.getString(31), 88, 38, 150, 100, 0,
                    17);
            } else {
                Game.powerAnimState = 2;
                MenuScreen.drawTextBox(0, GameScreen.getString(32), 88, 38, 150, 100, 0,
                    17);
            }
        } else {
            Game.powerReadyTimer = -1;
        }

        // powerAnimState 0 stops both animations. State 1 plays timerFill sequence 0 with timerBar
        // 12 until it finishes, then returns to 0. State 2 runs sequence 1 inside the bar's clip.
        if (Game.powerAnimState == 0) {
            if (Game.timerFill.sequenceIndex > 0) {
                Game.timerFill.setAnim(-1, 1);
                Game.timerBar.setAnim(-1, 1);
            }
        } else if(Game.powerAnimState == 1) {
            if(Game.timerFill.sequenceIndex != 0) {
                Game.timerBar.setAnim(12, 1);
                Game.timerFill.setAnim(0, 1);
            } else if(!Game.timerFill.isFinished()) {
                Game.timerFill.update(Game.frameDelta);
                Game.timerFill.paint();
            } else {
                Game.powerAnimState = 0;
                Game.timerFill.setAnim(-1, 1);
            }
        } else if(Game.powerAnimState == 2) {
            if (Game.timerFill.sequenceIndex != 1) {
                Game.timerBar.setAnim(11, -1);
                Game.timerFill.setAnim(1, -1);
            } else {
                GameScreen.graphics.setClip(filledWidth, 4, 41, 8);
                Game.timerFill.update(Game.frameDelta);
                Game.timerFill.paint();
                GameScreen.graphics.setClip(0, 0, 176, 220);
            }
        }
        if (Game.mode != 2) return;
    }

    /**
     * Draws the combo count and two mirrored rows of seven bubbles at y 136 into both buffers,
     * repainting only what changed since the last call.
     */
    static void drawCombo()
    throws Exception {
        if(!Game.layersFreed) {
            Game.frameSets[2].paintFrame(Game.bufferA, 15, 154, 20, 0);
            Game.frameSets[2].paintFrame(Game.bufferB, 15, 154, 20, 0);
        }
        MenuScreen.drawText(0, Game.fonts[2], new StringBuffer().append("").
            append(Game.combo).toString(), 170, 26, 10);

        final int cappedCombo = (Game.combo > 35)? 35 : Game.combo;

        // Bubbles fill toward the next combo level, one per hit, counted modulo 8 after the combo
        // is capped at 35.
        int bubbleIdx = cappedCombo % 8;

        // Level times multiplier maps to a dense frame index: products 1 to 6 give 0 to 5, 8 gives
        // 6, and 10 gives 7. Bubble frames come in pairs from 26 + 2 * index, filled first, then
        // empty.
        int displayCombo = Game.comboLevel * Game.multiplier;
        if (displayCombo == 10) {
            displayCombo -= 2;
        } else if (displayCombo == 8) {
            displayCombo--;
        }
        displayCombo--;

        // When the index is unchanged, only a change in bubble count is drawn. A new bubble paints
        // just its own slot on both sides, while 0 bubbles, a reset, falls through to the full
        // redraw.
        if (displayCombo == Game.shownMultiplier) {
            if (bubbleIdx == Game.shownBubbles) {
                return;
            }
            Game.shownBubbles = bubbleIdx;
            if (bubbleIdx != 0) {
                int x = 140 - ((bubbleIdx - 1) * (Game.frameSets[2].getBoundsWidth(26) - 2));
                int comboFrameIdx = 26 + (displayCombo << 1);
                Game.frameSets[2].paintFrame(Game.bufferA, comboFrameIdx, x, 136, 0);
                Game.frameSets[2].paintFrame(Game.bufferB, comboFrameIdx, x, 136, 0);
                Game.frameSets[2].paintFrame(Game.bufferA, comboFrameIdx, 176 - x, 136,1);
                Game.frameSets[2].paintFrame(Game.bufferB, comboFrameIdx, 176 - x, 136,1);
                return;
            }
        }
        Game.shownMultiplier = displayCombo;
        // Slots step left from x 140 by the bubble width minus 2, and are mirrored at 176 - x. A
        // width of 12 gives x 140, 130 down to 80, with mirrors 36 to 96. At comboLevel 5 every
        // slot shows filled.
        for(int slot = 0; slot < 7; slot++) {
            int x = 140 - (slot * (Game.frameSets[2].getBoundsWidth(26) - 2));

            int comboFrameIdx = 26 + (displayCombo << 1) + 1;
            if((slot < bubbleIdx) || (Game.comboLevel == 5)) {
                comboFrameIdx--;
            }
            Game.frameSets[2].paintFrame(Game.bufferA, comboFrameIdx, x,
                136, 0);
            Game.frameSets[2].paintFrame(Game.bufferB, comboFrameIdx, x,
                136, 0);
            Game.frameSets[2].paintFrame(Game.bufferA, comboFrameIdx, 176 - x,
                136, 1);
            Game.frameSets[2].paintFrame(Game.bufferB, comboFrameIdx, 176 - x,
                136, 1);
        }
    }

    /**
     * Turning music on here only flips the flag, while turning it off stops channel 0. In both
     * cases the pause menu returns to its list.
     */
    private static void handleSelectOption()
    throws Exception {
        Game.subState = 0;
        switch(Game.cursor) {
            case 0:
                Game.musicOn = !Game.musicOn;
                if(Game.musicOn) {
                    return;
                }
                MusicPlayer.stopIfPlaying(0);
                break;
            default:
                break;
        }
    }

    /**
     * countdown is cleared on each call and set to 6 by a confirm (key 18 or a negative
     * prevKeyState[5]); the dialog branches in update spend it as the selection blink. Key 1 moves
     * the cursor up and key 2 down, wrapping between 0 and 6, and movement is read after the
     * confirm in the same call.
     */
    private static void handleMenuKeys()
    throws Exception {
        Game.countdown = 0;
        if (GameScreen.isKeyPressed(18) || (GameScreen.prevKeyState[5] < 0)) {
            Game.countdown = 6;
            if(Game.pauseCursor == 6) {
                Game.clearMenu();
                Game.subState = 4;
                Game.openDialog(2);
            } else if(Game.pauseCursor == 1) {
                Game.clearMenu();
                Game.openDialog(2);
                Game.subState = 5;
            } else if(Game.pauseCursor == 4) {
                Game.clearMenu();
                Game.subState = 3;
                Game.openDialog(2);
            } else if(Game.pauseCursor == 5) {
                Game.clearMenu();
                Game.subState = 2;
                Game.openDialog(2);
            } else if(Game.pauseCursor == 3) {
                Game.clearMenu();
                Game.subState = 6;
                Game.cursor = 0;
            } else if (Game.pauseCursor == 2) {
                // The help entry switches to panel mode 3, resets the help page and cursor, and
                // remembers the HUD state before showing subState 1.
                Game.clearMenu();
                Game.setPanelMode(3);
                GameScreen.graphics.drawImage(Game.splashImage, 0, 0, 0);
                Game.cursor = 0;
                Game.helpPage = 0;
                Game.flush();
                Game.savedPanelMode = Game.hudState;
                Game.subState = 1;
            } else if (Game.pauseCursor == 0) {
                Game.clearMenu();
                Game.subState = 7;
            }
        }
        if (GameScreen.isKeyPressed(1)) {
            if (Game.pauseCursor == 0) {
                Game.pauseCursor = 6;
            } else {
                Game.pauseCursor--;
            }
        } else if(GameScreen.isKeyPressed(2)) {
            if(Game.pauseCursor == 6) {
                Game.pauseCursor = 0;
            } else {
                Game.pauseCursor++;
            }
        }
    }

    /**
     * Draws the queued event message and updates the combo level, only in mode 2. screenShake is
     * cleared on each call and set again only at intro step 2.
     */
    static void drawEvents()
    throws Exception {
        if(Game.mode != 2){
            return;
        }

        Game.screenShake = false;

        if(Game.needsRefresh) {
            Game.applyPenalty();
        }

        // Event 3 does not expire here: when flashTimer reaches 0 it is set back to 4, so the
        // message keeps cycling. The flashTimer == 6 step therefore runs only while counting down
        // from a start of 6 or more. It raises introStep up to 2 and places the four pulse trails
        // at the x, y and transform from pulseData.
        if(Game.flashTimer > 0 && Game.pendingEvent == 3){
            if(Game.introReady){
                MenuScreen.drawText(3, Game.fonts[6], GameScreen.getString(Game.pendingEvent),
                    88, 110 + (Game.flashTimer % 2), 3);
            }
            if(Game.flashTimer == 6) {
                if (Game.introReady) {
                    Game.introCount++;
                }
                if((!Game.introReady) || (Game.introCount >=2)){
                    Game.introStep++;
                    if(Game.introStep >= 2){
                        Game.introStep = 2;
                    }
                    for(int j = 0; j < 4; j++)
                    {
                        Game.pulseTrail[j].setPosition(Game.pulseData
                            [Game.introStep][j][0],
                                Game.pulseData[Game.introStep][j][1]);
                        Game.pulseTrail[j].setTransform(Game.pulseData
                            [Game.introStep][j][2]);
                    }
                }
            }
            Game.flashTimer--;
            if(Game.flashTimer == 0) {
                Game.flashTimer = 4;
            }
            int j = 0;
            // Trails paint in order until one has sequence -1, and only when introReady is false
            // or two counts have passed.
            while((j < 4) && (!Game.introReady || Game.introCount >= 2)) {
                if (Game.pulseTrail[j].sequenceIndex != -1) {
                    Game.pulseTrail[j].update(Game.frameDelta);
                    Game.pulseTrail[j].paint();
                    j++;
                } else {
                    break;
                }
            }
            if(Game.introStep == 2) {
                Game.screenShake = true;
                // At step 2 a red frame 5 pixels thick is drawn on odd flashTimer values, in step
                // with the shake that update applies.
                if((Game.flashTimer & 1) != 0) {
                    GameScreen.graphics.setColor(0xFF0000);
                    GameScreen.graphics.drawRect(1, 1, 176 - 2, 220 - 2);
                    GameScreen.graphics.drawRect(2, 2, 176 - 4, 220 - 4);
                    GameScreen.graphics.drawRect(3, 3, 176 - 6, 220 - 6);
                    GameScreen.graphics.drawRect(4, 4, 176 - 8, 220 - 8);
                    GameScreen.graphics.drawRect(5, 5, 176 - 10, 220 - 10);
                }
            }
        } else if(Game.flashTimer > 0 && Game.pendingEvent != -1) {
            // Other events show for flashTimer calls, centred at 88, 110 in font 6 with palette 4,
            // while eventFrame counts up to 7.
            Game.eventFrame++;
            if(Game.eventFrame >= 7) {
                Game.eventFrame = 7;
            }
            Game.fonts[6].setPalette(4);
            Game.fonts[6].drawString(GameScreen.graphics,
                GameScreen.getString(Game.pendingEvent), 88, 110, 33);
            Game.flashTimer--;
        } else if(Game.failPosition == -1 && Game.mode != 4) {
            // With no event running, the level not failed and mode not 4, the queued event is
            // dropped.
            Game.pendingEvent = -1;
        } else {
            Game.eventFrame = 0;
        }

        // comboLevel is combo / 8 + 1, capped at 5: combos 0 to 7 give 1, 8 to 15 give 2, and 32
        // and up give 5. comboBumped records a rise.
        if (Game.comboLevel < 5 && Game.comboLevel < Game.combo / 8 + 1) {
            Game.comboBumped = true;
        }
        final int uncappedLevel = Game.combo / 8 + 1;
        int newComboLevel = Math.min(uncappedLevel, 5);
        int displayCombo = newComboLevel * Game.multiplier;
        if (Game.comboLevel != newComboLevel || Game.forceComboUpdate) {
            // The progress animation index is drawCombo's frame index plus 3: product 10 gives 10,
            // 8 gives 9, and 1 to 6 give 3 to 8.
            final int updateTo = ((displayCombo == 10) ? -2
                : ((displayCombo == 8) ? -1 : 0)) + 4 + displayCombo;
            Game.progressBar.setAnim(updateTo - 2, 1);
        }
        Game.comboLevel = newComboLevel;
        // The animation is shown only above a product of 1, and loops by rewinding to frame 0 when
        // finished.
        if (displayCombo > 1) {
            if (Game.progressBar.isFinished()) {
                Game.progressBar.setFrame(0);
            } else {
                Game.progressBar.update(Game.frameDelta);
            }
            Game.progressBar.paint();
        }
    }

    /**
     * Centres title string 70 two pixels left of centre at y 66, and draws body string 71 +
     * helpPage below it. The arrows go 10 left of the title and 12 right of its end.
     */
    private static void drawHelpPage()
    throws Exception {
        final int titleW = Game.textWidth(GameScreen.getString(70), Game.fonts[6]);
        final int titleX = ((176 - titleW) >> 1) - 2;
        MenuScreen.drawText(0, Game.fonts[6],
            GameScreen.getString(70), titleX, 66, 20);
        MenuScreen.drawCenteredBlock(0, GameScreen.getString(Game.helpPage + 71), 88, 110, 172, 20, 0);
        Game.leftArrow.setPosition(titleX - 10, 66);
        Game.rightArrow.setPosition((titleX + titleW) + 12, 66);
        Game.leftArrow.update(Game.frameDelta);
        Game.leftArrow.paint();
        Game.rightArrow.update(Game.frameDelta);
        Game.rightArrow.paint();
    }

    /**
     * Finds the highest level open for play. Levels count as cleared from 0 up to the first with
     * percent 0, and maxLevel is the last cleared one, or -1 when none is.
     */
    static void computeMaxLevel() {
        Game.maxLevel = -1;
        if (Game.allUnlocked) {
            Game.maxLevel = 39;
            return;
        }
        for (int i = 0; i < 40 && Game.levelPercent[i] > 0; i++) {
            Game.maxLevel = i;
        }
        // Java's % keeps the sign, so -1 gives case -1 and opens levels 0 and 1. Within a page of
        // four, clearing position 0 to 2 opens the next level. Clearing position 3 opens the first
        // two levels of the next page (3 becomes 5), except on the last page, where maxLevel stays
        // at the last cleared level.
        final int pagePosition = Game.maxLevel % 4;
        final int currentPage = (Game.maxLevel >> 2) + 1;
        switch(pagePosition) {
            case -1:
                Game.maxLevel = 1;
                return;
            case 0:
            case 1:
            case 2:
                Game.maxLevel++;
                return;
            case 3:
                if(currentPage != (Game.packTable.length / 4)) {
                    Game.maxLevel += 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Lists the open levels of the current page in 26-pixel rows from y 40, running from the
     * page's first level plus startLevelOffset to its last. In selectState 5 only the current
     * level is drawn, blinking every two frames, but the row spacing is kept.
     */
    static void drawLevelList()
    throws Exception {
        int y = 40;
        for(int i = Game.packTable[(Game.pageCursor * 4) + 0] + Game.startLevelOffset; i
            <= Game.packTable[(Game.pageCursor * 4) + 1]; i++) {
            if(i <= Game.maxLevel){
                if(Game.selectState != 5 || i == Game.currentLevel) {
                    // The level name is string 238 plus the song's field 0.
                    final String levelName = GameScreen.getString(Game.songTable[(Game.levelTable[(i<<2) + i + 0] << 2) + 0] + 238);
                    MusicPlayer icon = Game.starIcon;
                    int palette;
                    // The current level uses palette 11, flashing to 3 on even countdown values;
                    // other levels use palette 7.
                    if((i == Game.currentLevel) && ((Game.selectState != 5) || ((GameScreen.frameCount &
                        2) != 0))) {
                        palette = 11;
                        if(Game.countdown > 0 && (Game.countdown % 2) == 0)
                            palette = 3;
                    } else {
                        palette = 7;
                    }
                    if(i == Game.currentLevel) {
                        icon = Game.selectedStarIcon;
                    }
                    int stars = Game.starCount(Game.levelPercent[i]);

                    // In selectState 2 the focused level shows stars for pendingCount, which
                    // updateLevelSelect raises by 2 per call, so its stars fill up.
                    if((Game.selectState == 2) && (i == Game.focusIndex)){
                        stars = Game.starCount(Game.pendingCount);
                    }
                    for(int star = 0; star < stars; star++) {
                        icon.setPosition(4 + ((star *6) + 2), y + 2);
                        icon.paint();
                    }

                    final int levelNameWidth = Game.textWidth(levelName, Game.fonts[6]);
                    Game.scrollLimit = Game.textWidth(levelName, Game.fonts[6]) + 8 - 176;
                    // Names wider than 172 bounce one pixel per call between x 8 and -scrollLimit;
                    // a 200-pixel name gives scrollLimit 32. textScrollX and scrollRight are
                    // shared by every long name.
                    if(levelNameWidth > 172) {
                        if(Game.textScrollX == 8) {
                            Game.scrollRight = false;
                        } else
                        if(Game.textScrollX == -Game.scrollLimit) {
                            Game.scrollRight = true;
                        }
                        if(Game.scrollRight)
                            Game.textScrollX++;
                        else
                            Game.textScrollX--;
                        MenuScreen.drawText(palette, Game.fonts[6], levelName, Game.textScrollX,
                            (y + (6 + 2)), 20);
                    } else {
                        MenuScreen.drawText(palette, Game.fonts[6], levelName, 4, y +
                            (Game.frameSets[1].getBoundsHeight(0) + 2), 20);
                    }
                }
                y += 26;
            }
        }
        Game.selectedStarIcon.update(Game.frameDelta);
        Game.starIcon.update(Game.frameDelta);
    }

    /**
     * Draws the page arrows and the highlight on the current level's row, stepping 26 from y 40
     * and counting at most 9 open rows.
     */
    static void drawLevelCursor()
    throws Exception {
        if(Game.selectState == 3){
            return;
        }
        if(Game.screenTable[Game.screen].length == 5) {
            return;
        }
        int arrowFrame = -1;
        if(Game.pageCursor > 0) {
            Game.upArrow.update(Game.frameDelta);

            // The left arrow stands 12 left of the page title, string packTable[4 * page + 3],
            // measured in font 4 from x 165.
            final int leftArrowX = 165 -
                Game.textWidth(GameScreen.getString(Game.packTable[(Game.pageCursor * 4) + 3]),
                    Game.fonts[4]) -
                        12;

            Game.leftArrow.setPosition(leftArrowX, 19);
            Game.leftArrow.update(Game.frameDelta);
            Game.leftArrow.paint();

            arrowFrame = Game.leftArrow.frameIndex;
        }

        // A right arrow appears while a further page is reachable: up to stage normally, or up to
        // the last page when all levels are unlocked. It copies the left arrow's frame when that
        // arrow is drawn, so both blink together.
        if ((!Game.allUnlocked && Game.pageCursor < Game.stage)||
        (Game.allUnlocked && Game.pageCursor < Game.packTable.length / 4 - 1)) {
            Game.rightArrow.setPosition(165, 19);
            if(arrowFrame != -1) {
                Game.rightArrow.setFrame(arrowFrame);
            } else {
                Game.rightArrow.update(Game.frameDelta);
            }
            Game.rightArrow.paint();
        }

        int rowY = 40;
        int shown = 0;
        for(int levelPos = Game.packTable[(Game.pageCursor * 4) + 0]
            + Game.startLevelOffset; levelPos <= Game.packTable[(Game.pageCursor * 4) + 1] &&
                shown < 9; levelPos++) {
            if(levelPos <= Game.maxLevel) {
                if(levelPos == Game.currentLevel) {
                    Game.frameSets[10].paintFrame(GameScreen.graphics, 5, 0, rowY, 0);
                }
                shown++;
                rowY += 26;
            }
        }
    }

    /**
     * Handles level-list keys outside selectState 5, then advances the select state.
     */
    static void updateLevelSelect()
    throws Exception {
        Game.setPanelMode(2);

        if(Game.selectState != 5) {
            // Key 4 moves one page on only when its first level, 4 * page, is within maxLevel, and
            // selects that level. Key 3 moves back while the page stays at 0 or above. Either key
            // clears layersFreed, so the methods guarding on it draw into the buffers again.
            if(GameScreen.isKeyPressed(4)) {
                Game.pageCursor++;
                if(Game.pageCursor * 4 <= Game.maxLevel) {
                    Game.cursor = 0;
                    Game.infoTimer = 0;
                    Game.currentLevel = Game.packTable[(Game.pageCursor * 4) + 0] + Game.cursor;
                }
                else {
                    Game.pageCursor--;
                }
                Game.layersFreed = false;
            }
            else if(GameScreen.isKeyPressed(3)) {
                Game.pageCursor--;
                if(Game.pageCursor >= 0) {
                    Game.cursor = 0;
                    Game.infoTimer = 0;
                    Game.currentLevel = Game.packTable[(Game.pageCursor * 4) + 0] + Game.cursor;
                }
                else {
                    Game.pageCursor++;
                }
                Game.layersFreed = false;
            }
            else if(GameScreen.isKeyPressed(2)) {
                // Keys 2 and 1 move within the page. Down moves only while the next slot is within
                // maxLevel and below 4, and up only while the cursor stays at 0 or above.
                if((Game.pageCursor * 4) + Game.cursor < Game.maxLevel) {
                    Game.cursor++;
                    if(Game.cursor != 4) {
                        Game.infoTimer = 0;
                        Game.schedulePreview(282 + Game.currentLevel);
                        Game.currentLevel = Game.packTable[(Game.pageCursor * 4) + 0] + Game.cursor;
                    } else {
                        Game.cursor--;
                    }
                }
            }
            else if(GameScreen.isKeyPressed(1)) {
                Game.cursor--;
                if(Game.cursor >= 0) {
                    Game.infoTimer = 0;
                    Game.schedulePreview(282 + Game.currentLevel);
                    Game.currentLevel = Game.packTable[(Game.pageCursor * 4) + 0] + Game.cursor;
                } else {
                   Game.cursor++;
                }
            }
        }
        switch(Game.selectState) {
            case 1:
                return;
            case 2:
                // pendingCount climbs by 2 per call until it passes the level's stored percent;
                // from 0 to a stored 75 takes 38 calls. A completed stage then opens dialog 1 in
                // state 3; otherwise the state returns to 1.
                Game.pendingCount += 2;
                if(Game.pendingCount > Game.levelPercent[Game.focusIndex]) {
                    if (MenuScreen.isStageComplete()) {
                        Game.selectState = 3;
                        Game.openDialog(1);
                        return;
                    }
                    Game.selectState = 1;
                    return;
                }
                break;
            case 3:
                // Result 5 unlocks the next pack. stage grows, the cursor jumps to that page,
                // the state is stored, and schedulePreview(413 + stage) schedules the song preview.
                if(Game.dialogState == 5) {
                    Game.selectState = 1;
                    Game.stage++;
                    Game.pageCursor = Game.stage;
                    Game.currentLevel = Game.packTable[(Game.pageCursor * 4) + 0];
                    GameFlow.writeSaveData();
                    Game.schedulePreview(413 + Game.stage);
                    Game.infoTimer = 0;
                    GameFlow.showSelection();
                    return;
                }
                break;
            case 4:
                // State 4 waits for the transition to reach its target, then shows the selection
                // with infoTimer at 1000.
                if(Game.transitionStep == Game.transitionTarget) {
                    Game.infoTimer = 1000;
                    GameFlow.showSelection();
                    Game.selectState = 1;
                    return;
                }
                break;
            case 5:
                Game.setPanelMode(20);
                // State 5 hides the panel and leaves to state 6 once the transition is done.
                if(Game.transitionStep == Game.transitionTarget) {
                    GameFlow.exitState(6, 0);
                }
                break;
            default:
                break;
        }
    }
}
