/*
 * Builds, moves and draws one scene object from a short[] record whose record[0] picks a template:
 * 0 layer, 1 animated figure with optional fade frames, 7 single sprite, 8 depth-scaled effect, 9
 * text-particle emitter. The constructor reads the shared fields and calls a per-template init,
 * and update() and paint() dispatch again on the same id, so an init, its stepper and its painter
 * must agree on the fields they use. Motion is fixed point: setTarget or computeMovement sets
 * velocities, and stepPosition and stepVelocity advance them by GameScreen.frameDelta and clamp
 * them at their targets. Static state, shared by every object, holds the global clip, press
 * markers, song-driven animation quotas, a five-slot particle pool and one effect sequence timer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SceneObject {
    int objectId;
    int templateId;
    int posX;
    int posY;
    /**
     * Global clip used by paint for objects without their own clip; a negative globalClipX turns
     * it off, as resetState sets.
     */
    static int globalClipX;
    static int globalClipY;
    static int globalClipW;
    static int globalClipH;
    /**
     * Per-object clip; a negative clipX means none, and when set it takes precedence over the
     * global clip.
     */
    int clipX = -1;
    int clipY = -1;
    int clipW = -1;
    int clipH = -1;
    /**
     * sprite is drawn with frameIndex only when there is no animation player with a sequence.
     */
    TileLayer sprite;
    MusicPlayer animation;
    /**
     * Bit 0 mirrors horizontally and bit 1 vertically in the fade path; otherwise the whole value
     * is passed as the draw transform.
     */
    int flags;
    /**
     * Palette index applied to the sprite data before each draw.
     */
    int layer;
    int frameIndex;
    /**
     * Target depth, side and height in whole units; stepVelocity converts them with toFixed and
     * stops each channel there.
     */
    int boundDepth;
    int boundSide;
    int boundHeight;
    int templateSpeed;
    /**
     * Holds record[5] times ten, e.g. 3 gives 30; every velocity is a distance divided by it, so a
     * zero value fails with a division error.
     */
    int speedDivisor;
    /**
     * Fixed-point current values advanced by the step methods; posX and posY are their whole-unit
     * copies.
     */
    int fixedX;
    int fixedY;
    int fixedSide;
    int fixedHeight;
    int fixedDepth;
    /**
     * Fixed-point rates per unit of frameDelta; a channel's rate is set to zero once it reaches
     * its target.
     */
    int velX;
    int velY;
    int velSide;
    int velHeight;
    int velDepth;
    /**
     * Fixed-point destination that stepPosition clamps to.
     */
    int destX;
    int destY;
    /**
     * Thresholds compared with Game.songProgress(); updateWeights picks the highest index whose
     * value is not above it, and that index selects a row of STATE_WEIGHTS.
     */
    static final int[] SPEED_STEPS = {0, 20, 35, 55, 65, 75, 90};
    /**
     * Each row gives the percentage of totalStates for states 0, 1 and 2, and each row sums to
     * 100.
     */
    static final int[][] STATE_WEIGHTS = {{100, 0, 0}, {67, 33, 0}, {33, 67, 0}, {0, 100, 0}, {0, 67, 33}, {0, 33, 67}, {0, 0, 100}};
    static int lastSpeedLevel = 0;
    /**
     * Remaining quota per state; chooseNextAnimation spends it while weightsDirty is set.
     */
    static int[] stateCounts = new int[3];
    static int totalStates = 0;
    static boolean weightsDirty = false;
    static final int FULL_SCALE = 100 * GameScreen.FIXED_ONE;
    static final int visibleLimit = GameScreen.toFixed(200);
    int spriteBase;
    /**
     * animMode 4 draws states from the quotas and 5 plays random idle animations, both only
     * outside a fade.
     */
    int animMode;
    int[] loopLimits;
    int idleStart;
    boolean autoPlay;
    boolean animated;
    /**
     * Four darkened copies of one frame, index 0 the brightest; anchorX, anchorY, frameW and
     * frameH describe that frame.
     */
    Image[] frames;
    boolean animating;
    boolean reverse;
    /**
     * Steps 3 down to 0 forward or 0 up to 3 in reverse, once every frameDuration units of
     * frameDelta.
     */
    int animFrame;
    int frameDuration;
    int frameTimer;
    int spriteTransform;
    int spriteAnchor;
    int anchorX;
    int anchorY;
    int frameW;
    int frameH;
    /**
     * Press markers set by initAnimated for state codes 2 to 5: a press stores Game.markerX as the
     * down X, and a release stores an up X only once its press is set.
     */
    static boolean leftPressed;
    static boolean rightPressed;
    static int leftDownX;
    static int leftUpX;
    static int rightDownX;
    static int rightUpX;
    static boolean facingRight;
    /**
     * Indexed by Game.character, so the character must be 0 to 3; gives facingRight for state code
     * 1.
     */
    static final boolean[] directionFlags = {true, false, true, false};
    /**
     * Pairs passed to Game.setupFont; the first of each pair also picks the font stored in
     * particleSprites, giving three fonts.
     */
    static final int[] spritePairs = {4, 5, 6, 7, 8, 9};
    /**
     * Five slots of seven ints: string id, x, y, extra, font index, draw argument and remaining
     * lifetime; a first int of -1 marks a free slot.
     */
    static int[] particleData;
    static TileLayer[] particleSprites;
    private static boolean initialized;
    static final int[] singleSpriteIds = {37};
    static final int[] effectSpriteIds = {16};
    /**
     * Percent scale factors read by paintEffect, one per sequenceStep while sequenceTimer runs;
     * sequenceTotal is the length of the current run.
     */
    static short[] sequence;
    static int sequenceTimer;
    static int sequenceTotal;
    static int sequenceStep;

    /**
     * Turns off the global clip and clears both presses, their X values and the facing, so later
     * initAnimated calls start with no press recorded.
     */
    static void resetState() {
        globalClipX = -1;
        globalClipY = -1;
        globalClipW = -1;
        globalClipH = -1;
        leftPressed = false;
        rightPressed = false;
        leftUpX = -1;
        leftDownX = -1;
        rightUpX = -1;
        rightDownX = -1;
        facingRight = false;
    }

    /**
     * Fields 4 to 8 are read for every template except 9 and 11, yet initLayer reads 4, 7 and 8
     * again with its own meaning, so a template-0 record serves both readings; templates without
     * an init branch keep only these fields.
     */
    SceneObject(short[] record) {
        this.objectId = record[1];
        this.templateId = record[0];
        this.posX = record[2];
        this.posY = record[3];
        if (this.templateId != 9 && this.templateId != 11) {
            this.templateSpeed = record[4];
            this.speedDivisor = record[5] * 10;
            this.boundDepth = record[6];
            this.boundHeight = record[7];
            this.boundSide = record[8];
        }
        if (this.templateId == 0) {
            this.initLayer(record);
            return;
        }
        if (this.templateId == 1) {
            this.initAnimated(record);
            return;
        }
        if (this.templateId == 7) {
            this.initSprite(record);
            return;
        }
        if (this.templateId == 8) {
            this.initEffect(record);
            return;
        }
        if (this.templateId == 9) {
            this.initEmitter(record);
            return;
        }
    }

    /**
     * fixedX and fixedY are left unchanged, so while a velocity is nonzero the next stepPosition
     * puts posX and posY back on the path.
     */
    final void setPosition(int newX, int newY) {
        this.posX = newX;
        this.posY = newY;
        if (this.animation != null) {
            this.animation.setPosition(this.posX, this.posY);
        }
    }

    /**
     * Restarts, rewound to frame 0 and looping with -1, only when the id differs; asking for the
     * playing id leaves it untouched.
     */
    final void setAnimation(int animId) {
        if (this.animation == null) {
            return;
        }
        if (animId != this.animation.sequenceIndex) {
            this.animation.setFrame(0);
            this.animation.setAnim(animId, -1);
        }
    }

    /**
     * Same rule as setAnimation, with a loop count chosen by the caller.
     */
    final void playAnimation(int animId, int loopCount) {
        if (this.animation == null) {
            return;
        }
        if (animId != this.animation.sequenceIndex) {
            this.animation.setFrame(0);
            this.animation.setAnim(animId, loopCount);
        }
    }

    final void setFrame(int frame) {
        if (this.animation != null) {
            this.animation.setFrame(frame);
        } else {
            this.frameIndex = frame;
        }
    }

    final void addFlags(int bits) {
        this.flags |= bits;
    }

    final void removeFlags(int bits) {
        // bits ^ -1 is the bitwise complement, so only the given bits are cleared.
        this.flags &= bits ^ -1;
    }

    final void setClip(int cx, int cy, int cw, int ch) {
        this.clipX = cx;
        this.clipY = cy;
        this.clipW = cw;
        this.clipH = ch;
    }

    static void setGlobalClip(int x, int y, int w, int h) {
        globalClipX = x;
        globalClipY = y;
        globalClipH = h;
        globalClipW = w;
    }

    final void resetClip() {
        this.clipX = -1;
        this.clipY = -1;
        this.clipW = -1;
        this.clipH = -1;
    }

    /**
     * Template 1 moves in the plane and then animates, 7 moves every channel, and 8 also advances
     * the shared sequence timer; templates 0, 9 and the rest do nothing here.
     */
    final void update() {
        if (this.templateId == 0) {
            return;
        }
        if (this.templateId == 1) {
            this.stepPosition();
            updateAnimationFrames();
            return;
        }
        if (this.templateId == 7) {
            this.stepVelocity();
            return;
        }
        if (this.templateId == 8) {
            this.stepVelocity();
            updateSequence();
            return;
        }
        if (this.templateId == 9) {
            return;
        }
    }

    private void updateAnimationSpeed() {
        // Advances only a player with a selected sequence, and only while flag bit 536870912 is
        // clear.
        if (this.animation != null && this.animation.sequence != null && this.animation.sequenceIndex != -1 && (this.flags & 536870912) <= 0) {
            // This branch scales the delta by 55 over the current state's loop limit, e.g. delta
            // 30 with limit 110 gives 15; template 4 runs at twice the delta.
            if (this.templateId == 1 && this.animMode == 4 && this.autoPlay) {
                this.animation.update(GameScreen.frameDelta * 55 / this.loopLimits[this.animation.sequenceIndex]);
                return;
            }
            if (this.templateId == 4) {
                this.animation.update(GameScreen.frameDelta << 1);
            } else {
                this.animation.update(GameScreen.frameDelta);
            }
            return;
        }
    }

    private void updateIdleCycle() {
        // On the last frame idleStart becomes the current time, and the next test then passes in
        // the same call, so a new idle animation starts at once.
        if (this.animation.frameIndex == this.animation.getFrameCount() - 1 && this.idleStart == 0) {
            this.idleStart = GameScreen.totalElapsed;
        }
        if (GameScreen.totalElapsed >= this.idleStart && this.animation.frameIndex == this.animation.getFrameCount() - 1) {
            int newAnim;
            // Draws again until the id differs from the playing one.
            for (newAnim = this.animation.sequenceIndex; newAnim == this.animation.sequenceIndex; newAnim = GameScreen.randomRange(0, 4)) {
                ;
            }
            // Even ids are drawn with transform 2 and odd ids with 0, and the new animation is
            // started with loop count 1.
            if (newAnim % 2 == 0) {
                this.animation.setTransform(2);
            } else {
                this.animation.setTransform(0);
            }
            this.animation.setAnim(newAnim, 1);
            this.idleStart = 0;
        }
    }

    private void applyTransform(int transformId) {
        this.animation.setTransform(transformId);
    }

    final void paint() {
        // The clip is set before drawing and reset to the full 240 by 297 area afterwards whenever
        // either clip was used, so the next object starts unclipped.
        if (this.clipX >= 0) {
            GameScreen.clip(this.clipX, this.clipY, this.clipW, this.clipH);
        } else if (globalClipX >= 0) {
            GameScreen.clip(globalClipX, globalClipY, globalClipW, globalClipH);
        }
        if (this.templateId != 0) {
            if (this.templateId == 1) {
                this.paintAnimated();
            } else if (this.templateId == 7) {
                this.paintSprite();
            } else if (this.templateId == 8) {
                this.paintEffect();
            }
        }
        if (this.clipX >= 0 || globalClipX >= 0) {
            GameScreen.clip(0, 0, 240, 297);
        }
    }

    private void drawSprite() {
        if (this.animation != null && this.animation.sequence != null) {
            // flags and layer are pushed into the player on every draw, so changes show on the
            // next paint.
            this.animation.transform = this.flags;
            this.animation.sequence.setPalette(this.layer);
            this.animation.paint();
        } else if (this.sprite != null) {
            this.sprite.paintFrame(GameScreen.graphics, this.frameIndex, this.posX, this.posY, this.flags);
        }
    }

    /**
     * Starts at rest with current and destination at the whole-unit position and the depth, height
     * and side at their bounds; a computeMovement straight after gives zero planar, height and
     * side rates, and only depth moves, from FULL_SCALE.
     */
    final void initPhysics() {
        this.fixedX = GameScreen.toFixed(this.posX);
        this.fixedY = GameScreen.toFixed(this.posY);
        this.destX = GameScreen.toFixed(this.posX);
        this.destY = GameScreen.toFixed(this.posY);
        this.fixedSide = GameScreen.toFixed(this.boundSide);
        this.fixedHeight = GameScreen.toFixed(this.boundHeight);
        this.fixedDepth = GameScreen.toFixed(this.boundDepth);
        this.velX = 0;
        this.velY = 0;
        this.velSide = 0;
        this.velHeight = 0;
        this.velDepth = 0;
    }

    /**
     * Targets posX, posY and the three bounds from the current fixed values with the same axis
     * rule as setTarget; destX and destY are left unchanged, so stepPosition still stops at the
     * old destination.
     */
    final void computeMovement() {
        int limitDepth = GameScreen.toFixed(this.boundDepth);
        int limitX = GameScreen.toFixed(this.posX);
        int limitY = GameScreen.toFixed(this.posY);
        int limitHeight = GameScreen.toFixed(this.boundHeight);
        int limitSide = GameScreen.toFixed(this.boundSide);
        int curX = this.fixedX;
        int curY = this.fixedY;
        int curHeight = this.fixedHeight;
        int curSide = this.fixedSide;
        int diffX = GameScreen.difference(limitX, curX);
        int diffY = GameScreen.difference(limitY, curY);
        int newVelX = 0;
        int newVelY = 0;
        int absDiffX = GameScreen.absValue(diffX);
        int absDiffY = GameScreen.absValue(diffY);
        // The larger distance, divided by speedDivisor and signed through fixedMultiply by plus or
        // minus FIXED_ONE, sets that axis; the other axis is that rate times fixedDivide of the
        // two distances. Equal distances take the second branch, and when both are zero the rates
        // stay zero, so fixedDivide never gets a zero divisor.
        if (absDiffX > absDiffY) {
            newVelX = GameScreen.fixedMultiply(absDiffX / this.speedDivisor, diffX < 0 ? -GameScreen.FIXED_ONE : GameScreen.FIXED_ONE);
            newVelY = GameScreen.fixedMultiply(newVelX, GameScreen.fixedDivide(diffY, diffX));
        } else if (diffY != 0) {
            newVelY = GameScreen.fixedMultiply(absDiffY / this.speedDivisor, diffY < 0 ? -GameScreen.FIXED_ONE : GameScreen.FIXED_ONE);
            newVelX = GameScreen.fixedMultiply(newVelY, GameScreen.fixedDivide(diffX, diffY));
        }
        // Depth is driven from FULL_SCALE toward boundDepth rather than from the current depth.
        int diffZ = GameScreen.difference(limitDepth, FULL_SCALE);
        int depthSpeed = GameScreen.fixedMultiply(GameScreen.absValue(diffZ) / this.speedDivisor, diffZ < 0 ? -GameScreen.FIXED_ONE : GameScreen.FIXED_ONE);
        int diffH = GameScreen.difference(limitHeight, curHeight);
        int heightSpeed = GameScreen.fixedMultiply(GameScreen.absValue(diffH) / this.speedDivisor, diffH < 0 ? -GameScreen.FIXED_ONE : GameScreen.FIXED_ONE);
        int diffS = GameScreen.difference(limitSide, curSide);
        int sideSpeed = GameScreen.fixedMultiply(GameScreen.absValue(diffS) / this.speedDivisor, diffS < 0 ? -GameScreen.FIXED_ONE : GameScreen.FIXED_ONE);
        this.velDepth = depthSpeed;
        this.velX = newVelX;
        this.velY = newVelY;
        this.velHeight = heightSpeed;
        this.velSide = sideSpeed;
    }

    /**
     * Restarts the move from the whole-unit position, dropping any fraction in fixedX and fixedY,
     * and sets only the planar rates; depth, height and side keep their rates.
     */
    final void setTarget(int targetX, int targetY, int speedDiv) {
        this.fixedX = GameScreen.toFixed(this.posX);
        this.fixedY = GameScreen.toFixed(this.posY);
        this.speedDivisor = speedDiv;
        this.destX = GameScreen.toFixed(targetX);
        this.destY = GameScreen.toFixed(targetY);
        int diffX = GameScreen.difference(this.destX, this.fixedX);
        int diffY = GameScreen.difference(this.destY, this.fixedY);
        int newVelX = 0;
        int newVelY = 0;
        int absDiffX = GameScreen.absValue(diffX);
        int absDiffY = GameScreen.absValue(diffY);
        if (absDiffX > absDiffY) {
            newVelX = GameScreen.fixedMultiply(absDiffX / this.speedDivisor, diffX < 0 ? -GameScreen.FIXED_ONE : GameScreen.FIXED_ONE);
            newVelY = GameScreen.fixedMultiply(newVelX, GameScreen.fixedDivide(diffY, diffX));
        } else if (diffY != 0) {
            newVelY = GameScreen.fixedMultiply(absDiffY / this.speedDivisor, diffY < 0 ? -GameScreen.FIXED_ONE : GameScreen.FIXED_ONE);
            newVelX = GameScreen.fixedMultiply(newVelY, GameScreen.fixedDivide(diffX, diffY));
        }
        this.velX = newVelX;
        this.velY = newVelY;
    }

    private void stepPosition() {
        // An object at rest on both axes skips the step.
        if (this.velX == 0 && this.velY == 0) {
            return;
        }
        // Steps are rate times elapsed delta, so a long frame moves further in one call.
        int stepX = this.velX * GameScreen.frameDelta;
        int stepY = this.velY * GameScreen.frameDelta;
        int curX = this.fixedX;
        int curY = this.fixedY;
        int nextX = curX + stepX;
        int nextY = curY + stepY;
        // A positive product means the next value lies past the destination in the direction of
        // travel, e.g. dest 100, at 90 with step +20 gives (110 - 100) * 20 > 0, so x stops at 100
        // and velX becomes zero while y may keep moving.
        if ((nextX - this.destX) * stepX > 0) {
            nextX = this.destX;
            this.velX = 0;
        }
        if ((nextY - this.destY) * stepY > 0) {
            nextY = this.destY;
            this.velY = 0;
        }
        this.fixedX = nextX;
        this.fixedY = nextY;
        this.posX = GameScreen.fromFixed(this.fixedX);
        this.posY = GameScreen.fromFixed(this.fixedY);
        if (this.animation != null) {
            this.animation.setPosition(this.posX, this.posY);
        }
    }

    /**
     * Skips only when all five rates are zero; the plane then moves through stepPosition, and
     * depth, height and side are clamped at their bounds by the same sign test.
     */
    private void stepVelocity() {
        if (this.velDepth == 0 && this.velX == 0 && this.velY == 0 && this.velHeight == 0 && this.velSide == 0) {
            return;
        }
        this.stepPosition();
        int stepDepth = this.velDepth * GameScreen.frameDelta;
        int stepHeight = this.velHeight * GameScreen.frameDelta;
        int stepSide = this.velSide * GameScreen.frameDelta;
        int curDepth = this.fixedDepth;
        int curHeight = this.fixedHeight;
        int curSide = this.fixedSide;
        int nextDepth = curDepth + stepDepth;
        int nextHeight = curHeight + stepHeight;
        int nextSide = curSide + stepSide;
        int limitDepth = GameScreen.toFixed(this.boundDepth);
        if ((nextDepth - limitDepth) * stepDepth > 0) {
            nextDepth = limitDepth;
            this.velDepth = 0;
        }
        int limitHeight = GameScreen.toFixed(this.boundHeight);
        if ((nextHeight - limitHeight) * stepHeight > 0) {
            nextHeight = limitHeight;
            this.velHeight = 0;
        }
        int limitSide = GameScreen.toFixed(this.boundSide);
        if ((nextSide - limitSide) * stepSide > 0) {
            nextSide = limitSide;
            this.velSide = 0;
        }
        this.fixedDepth = nextDepth;
        this.fixedHeight = nextHeight;
        this.fixedSide = nextSide;
    }

    private void initLayer(short[] record) {
        // For this template record[8] is both boundSide and layer, record[7] both boundHeight and
        // flags, and record[4] both templateSpeed and the frame-set offset.
        this.layer = record[8];
        this.flags = record[7];
        // Layers for this template start at cache key 17 plus record[4].
        int frameKey = 17 + record[4];
        if (Game.frameSets[frameKey] == null) {
            // The set is cached in Game.frameSets on first use, so later objects with the same key
            // share it.
            Game.loadFrameSet(frameKey, false);
        }
        TileLayer tileLayer = Game.frameSets[frameKey];
        // A non-negative record[5] selects a static frame; otherwise a non-negative record[6] selects an
        // animation.
        if (record[5] >= 0) {
            this.sprite = Game.frameSets[frameKey];
            this.frameIndex = record[5];
            return;
        }
        if (record[6] >= 0) {
            this.animation = new MusicPlayer(tileLayer, this.posX, this.posY);
            this.animation.setAnim(0, -1);
            this.animation.setAnim(record[6], -1);
            this.animation.setFrame(0);
            // The object's flags become the player's transform.
            this.applyTransform(this.flags);
        }
    }

    private void initAnimated(short[] record) {
        this.layer = record[12];
        this.flags = record[9];
        this.spriteBase = record[4];
        this.animMode = record[10];
        this.autoPlay = record[14] != 0;
        this.animated = record[15] != 0;
        // autoPlay is always cleared here, whatever record[14] held.
        this.autoPlay = false;
        // The default key is spriteBase plus 23; state code 1 uses the current character's set at
        // 39 plus Game.character instead and adds that key to spriteBase.
        int frameKey = this.spriteBase + 23;
        boolean wantFacing = record[17] != 0;
        int facingFlag = record[18] == 0 ? 0 : 1;
        short stateCode;
        // Codes 2 and 4 record a press and return before any sprite is set up, so such an object
        // draws nothing; the press needs a matching facing when record[18] is set, or a key equal
        // to the character's set. Codes 3 and 5 return unless their press exists, otherwise they
        // store the release X and build normally.
        if ((stateCode = record[16]) == 1) {
            frameKey = 39 + Game.character;
            this.spriteBase += frameKey;
            SceneObject.facingRight = directionFlags[Game.character];
        } else if (stateCode == 2) {
            if (facingFlag != 0 && SceneObject.facingRight == wantFacing || frameKey == 39 + Game.character) {
                SceneObject.leftPressed = true;
                SceneObject.leftDownX = Game.markerX;
                return;
            }
        } else if (stateCode == 3) {
            if (!SceneObject.leftPressed) return;
            SceneObject.leftUpX = Game.markerX;
        } else if (stateCode == 4) {
            if (facingFlag != 0 && SceneObject.facingRight == wantFacing || frameKey == 39 + Game.character) {
                SceneObject.rightPressed = true;
                SceneObject.rightDownX = Game.markerX;
                return;
            }
        } else if (stateCode == 5) {
            if (!SceneObject.rightPressed) return;
            SceneObject.rightUpX = Game.markerX;
        }
        if (Game.frameSets[frameKey] == null) {
            // Built directly with createTileLayer and cached for later objects.
            Game.frameSets[frameKey] = Game.createTileLayer(frameKey);
        }
        this.sprite = Game.frameSets[frameKey];
        // With record[5] negative, record[6] picks a still frame or else record[7] and record[8]
        // an animation and its start frame; a non-negative record[5] leaves frameIndex at 0 and no
        // player.
        if (record[5] < 0) {
            if (record[6] >= 0) {
                this.frameIndex = record[6];
                if (this.animated) {
                    this.buildFrames(this.sprite, record[6]);
                }
            } else if (record[7] >= 0) {
                this.animation = new MusicPlayer(this.sprite, this.posX, this.posY);
                if (this.animated) {
                    // The fade copies come from the glyph at the animation's starting cell, not
                    // from the animation index.
                    int tileIndex = this.sprite.getCellGlyph(record[7], record[8]);
                    this.buildFrames(this.sprite, tileIndex);
                }
                this.animation.setAnim(record[7], -1);
                this.animation.setFrame(record[8]);
                this.applyTransform(this.flags);
            }
        }
        // Reached only when no early return was taken; holds one loop limit per state.
        this.loopLimits = new int[3];
    }

    /**
     * Draws one frame at minus its anchor point, turns pixels read back as the opaque key colour
     * fully transparent, then makes four darkened copies. Brightness starts at FIXED_ONE minus a
     * fifth and drops a fifth per copy, so the copies hold 4/5, 3/5, 2/5 and 1/5 of FIXED_ONE.
     */
    private void buildFrames(TileLayer tileLayer, int frame) {
        this.frames = new Image[4];
        this.frameW = tileLayer.getBoundsWidth(frame);
        this.frameH = tileLayer.getBoundsHeight(frame);
        int pixelCount = this.frameW * this.frameH;
        if (tileLayer.pointBytes != null) {
            // Point tables hold four entries per frame, the first two being the anchor, in bytes
            // or shorts depending on which array exists.
            this.anchorX = tileLayer.pointBytes[frame << 2];
            this.anchorY = tileLayer.pointBytes[(frame << 2) + 1];
        } else {
            this.anchorX = tileLayer.pointShorts[frame << 2];
            this.anchorY = tileLayer.pointShorts[(frame << 2) + 1];
        }
        int[] pixels = new int[pixelCount];
        int[] scratch = new int[pixelCount];
        Image image;
        Graphics graphics;
        graphics = (image = Image.createImage(this.frameW, this.frameH)).getGraphics();
        // Fill with a key colour that is turned transparent after drawing
        graphics.setColor(65537);
        graphics.fillRect(0, 0, this.frameW, this.frameH);
        tileLayer.setPalette(this.layer);
        tileLayer.paintFrame(graphics, frame, -this.anchorX, -this.anchorY, this.flags);
        image.getRGB(pixels, 0, this.frameW, 0, 0, this.frameW, this.frameH);
        for (int px = 0; px < pixelCount; px++) {
            if (pixels[px] == -16711679) {
                pixels[px] = 0;
            }
        }
        int step = GameScreen.FIXED_ONE / 5;
        int brightness = GameScreen.FIXED_ONE - step;
        for (int f = 0; f < 4; ++f) {
            // Each copy starts from the unlit pixels, so darkening does not compound.
            System.arraycopy(pixels, 0, scratch, 0, pixels.length);
            Game.adjustBrightness(scratch, 24, brightness);
            this.frames[f] = Image.createRGBImage(scratch, this.frameW, this.frameH, true);
            brightness -= step;
        }
    }

    private void updateAnimationFrames() {
        if (this.animated && this.animating) {
            // When the timer reaches frameDuration it is zeroed, dropping any overshoot, and
            // animFrame steps; stepping past either end ends the fade, so paint falls back to
            // drawSprite. During a fade the player is not advanced.
            this.frameTimer += GameScreen.frameDelta;
            if (this.frameTimer >= this.frameDuration) {
                this.frameTimer = 0;
                if (this.reverse) {
                    ++this.animFrame;
                    if (this.animFrame == 4) {
                        this.animating = false;
                        return;
                    }
                } else {
                    --this.animFrame;
                    if (this.animFrame < 0) {
                        this.animating = false;
                        return;
                    }
                }
            }
        } else {
            this.updateAnimationSpeed();
            if (this.animMode == 4) {
                this.chooseNextAnimation();
                return;
            }
            if (this.animMode == 5) {
                this.updateIdleCycle();
            }
        }
    }

    /**
     * Steps from the darkest copy to the brightest, each shown for duration / 4, e.g. 800 gives
     * 200 per copy. Flag bit 0 mirrors with a right anchor and bit 1 adds TRANS_MIRROR_ROT180 with
     * a bottom anchor; both together give TRANS_ROT180.
     */
    final void startForward(int duration) {
        this.animating = true;
        this.reverse = false;
        this.frameDuration = duration / 4;
        this.animFrame = 3;
        this.frameTimer = 0;
        if ((this.flags & 1) > 0) {
            this.spriteTransform = Sprite.TRANS_MIRROR;
            this.spriteAnchor = Graphics.RIGHT;
        } else {
            this.spriteTransform = Sprite.TRANS_NONE;
            this.spriteAnchor = Graphics.LEFT;
        }
        if ((this.flags & 2) > 0) {
            this.spriteTransform |= Sprite.TRANS_MIRROR_ROT180;
            this.spriteAnchor |= Graphics.BOTTOM;
        } else {
            this.spriteAnchor |= Graphics.TOP;
        }
    }

    /**
     * Steps from the brightest copy to the darkest, with the same timing and transform rules as
     * startForward.
     */
    final void startReverse(int duration) {
        this.animating = true;
        this.reverse = true;
        this.frameDuration = duration / 4;
        this.animFrame = 0;
        this.frameTimer = 0;
        if ((this.flags & 1) > 0) {
            this.spriteTransform = Sprite.TRANS_MIRROR;
            this.spriteAnchor = Graphics.RIGHT;
        } else {
            this.spriteTransform = Sprite.TRANS_NONE;
            this.spriteAnchor = Graphics.LEFT;
        }
        if ((this.flags & 2) > 0) {
            this.spriteTransform |= Sprite.TRANS_MIRROR_ROT180;
            this.spriteAnchor |= Graphics.BOTTOM;
        } else {
            this.spriteAnchor |= Graphics.TOP;
        }
    }

    private void chooseNextAnimation() {
        // The playing sequence index is used directly as an index into stateCounts, so it must be
        // 0, 1 or 2.
        int newAnim = this.animation.sequenceIndex;
        // Keep the current state while it has quota left, otherwise draw a state that still has some
        pick:
        {
            if (weightsDirty) {
                boolean anyLeft = stateCounts[0] + stateCounts[1] + stateCounts[2] > 0;
                int candidate;
                // A random candidate is drawn each pass; if the current state still has quota it
                // is spent and kept, otherwise passes repeat until a candidate with quota is
                // found, which is then spent and chosen. With no quota left the state is kept.
                do {
                    if (!anyLeft) break pick;
                    candidate = GameScreen.randomRange(0, 3);
                    if (stateCounts[newAnim] > 0) {
                        --stateCounts[newAnim];
                        break pick;
                    }
                } while (stateCounts[candidate] <= 0);
                newAnim = candidate;
                --stateCounts[candidate];
            }
        }
        if (newAnim != this.animation.sequenceIndex) {
            this.setAnimation(newAnim);
        }
    }

    static void updateWeights() {
        int currentTime = Game.songProgress();
        // Scans from the highest threshold down; a negative progress fits none, so the loop ends
        // and the counts are rebuilt for the unchanged level.
        for (int i = SPEED_STEPS.length - 1; i >= 0; --i) {
            if (SPEED_STEPS[i] > currentTime) continue;
            if (lastSpeedLevel != i) {
                lastSpeedLevel = i;
                weightsDirty = true;
                break;
            }
            // At an unchanged level the counts are kept while some remain; once all are spent the
            // weights are clean until the next level.
            if (stateCounts[0] + stateCounts[1] + stateCounts[2] > 0) return;
            weightsDirty = false;
            return;
        }
        // e.g. totalStates 10 at level 1: state 2 gets 0, state 1 gets 33 * 10 / 100 = 3, and
        // state 0 takes the other 7, so any rounding loss goes to state 0.
        stateCounts[2] = STATE_WEIGHTS[lastSpeedLevel][2] * totalStates / 100;
        stateCounts[1] = STATE_WEIGHTS[lastSpeedLevel][1] * totalStates / 100;
        stateCounts[0] = totalStates - (stateCounts[1] + stateCounts[2]);
    }

    private void paintAnimated() {
        if (this.animated && this.animating) {
            // The anchor is added, or subtracted on a mirrored axis, to match the right or bottom
            // anchor chosen in startForward or startReverse.
            int drawX = (this.flags & 1) > 0 ? this.posX - this.anchorX : this.posX + this.anchorX;
            int drawY = (this.flags & 2) > 0 ? this.posY - this.anchorY : this.posY + this.anchorY;
            GameScreen.graphics.drawRegion(this.frames[this.animFrame], 0, 0, this.frameW, this.frameH, this.spriteTransform, drawX, drawY, this.spriteAnchor);
        } else {
            this.drawSprite();
        }
    }

    static void initStatics() {
        // Frees all five particle slots, then loads the three fonts while resource "/1" is open
        // and closes it afterwards; isInitialized reports that this has run.
        particleData = new int[35];
        for (int i = 0; i < particleData.length; i += 7) {
            particleData[i] = -1;
        }
        GameScreen.openResourceFile("/1");
        particleSprites = new TileLayer[spritePairs.length >> 1];
        for (int i = particleSprites.length - 1; i >= 0; --i) {
            int pair = i << 1;
            Game.setupFont(spritePairs[pair], spritePairs[pair + 1]);
            particleSprites[i] = Game.fonts[spritePairs[pair]];
        }
        GameScreen.closeStream();
        initialized = true;
    }

    static boolean isInitialized() {
        return initialized;
    }

    static void updateParticles() {
        for (int i = 0; i < particleData.length; i += 7) {
            if (particleData[i] == -1) continue;
            // Draws and ages each live slot in the same pass, fitting the text to the screen width
            // minus 2.
            MenuScreen.drawFitText(particleData[i + 5], particleSprites[particleData[i + 4]], GameScreen.getString(particleData[i + 0]), particleData[i + 1], particleData[i + 2], GameScreen.getScreenWidth() - 2, 0, 0, 3);
            particleData[i + 6] -= GameScreen.frameDelta;
            // A slot whose lifetime has run out is freed only while AnimationParser.stopped is
            // false; otherwise it stays on screen.
            if (particleData[i + 6] > 0 || AnimationParser.stopped) continue;
            particleData[i] = -1;
        }
    }

    private void initEmitter(short[] record) {
        // record[4] is later stored as each particle's font index, so it must be 0, 1 or 2.
        this.spriteBase = record[4];
    }

    final void spawnParticle(int code, int x, int y, int extra, int frame, int lifetime) {
        // Takes the first free slot and places the text 12 units above y; when all five slots are
        // busy the request is dropped.
        for (int slot = 0; slot < particleData.length; slot += 7) {
            if (particleData[slot] != -1) continue;
            particleData[slot + 0] = code;
            particleData[slot + 1] = x;
            particleData[slot + 2] = y - 12;
            particleData[slot + 3] = extra;
            particleData[slot + 4] = this.spriteBase;
            particleData[slot + 5] = frame;
            particleData[slot + 6] = lifetime;
            return;
        }
    }

    private void initSprite(short[] record) {
        // record[9] must index singleSpriteIds, which has one entry, so only 0 is accepted.
        int frameKey = singleSpriteIds[record[9]];
        if (Game.frameSets[frameKey] == null) {
            // Loaded on first use and shared through Game.frameSets.
            Game.loadFrameSet(frameKey, true);
        }
        this.sprite = Game.frameSets[frameKey];
        this.frameIndex = record[10];
    }

    private void paintSprite() {
        if (this.sprite != null) {
            // Draws at the fixed-point position converted to whole units, not at posX and posY,
            // and with no transform.
            this.sprite.paintFrame(GameScreen.graphics, this.frameIndex, GameScreen.fromFixed(this.fixedX), GameScreen.fromFixed(this.fixedY), 0);
        }
    }

    static void setSequence(short[] newSequence, short[] unused) {
        // Only the first array is stored.
        sequence = newSequence;
    }

    static void clearSequence() {
        sequence = null;
    }

    private void initEffect(short[] record) {
        int frameKey = effectSpriteIds[record[9]];
        // Reads whatever Game.frameSets holds at this key; paintEffect checks sprite for null
        // before the full-scale draw.
        this.sprite = Game.frameSets[frameKey];
        this.frameIndex = record[10];
        // record[11] is a rate per second; a value of 4 gives 250 ms per step, and a zero value fails
        // with a division error.
        sequenceStep = 1000 / record[11];
        this.animation = new MusicPlayer(this.sprite, this.posX, this.posY);
        // The player loops the animation given by frameIndex modulo 4.
        this.animation.startLooping(this.frameIndex % 4);
        sequenceTimer = 0;
    }

    /**
     * Static and called by every template-8 update, so with two such objects the timer drops twice
     * per frame. A request starts a run of sequenceStep times the sequence length, e.g. 250 * 4 =
     * 1000, only when the timer is idle; it is cleared either way, so a request during a run is
     * dropped.
     */
    static void updateSequence() {
        if (sequenceTimer > 0) {
            sequenceTimer -= GameScreen.frameDelta;
            if (sequenceTimer < 0) {
                sequenceTimer = 0;
            }
        }
        if (Game.sequenceRequested) {
            if (sequenceTimer == 0) {
                sequenceTotal = sequenceStep * sequence.length;
                sequenceTimer = sequenceTotal;
            }
            Game.sequenceRequested = false;
        }
    }

    final void paintEffect() {
        int depth;
        depth = this.fixedDepth;
        // e.g. step 250, total 1000 and timer 600 give (1000 - 600 + 1) / 250 = 1, so depth is
        // scaled by sequence[1] percent; with no run active the depth is fixedDepth unchanged.
        int index = (sequenceTotal - sequenceTimer + 1) / sequenceStep;
        if (sequenceTimer > 0 && index < sequence.length) {
            depth = depth * sequence[index] / 100;
        }
        // Exactly full scale with a sprite draws the still frame, a depth above zero up to
        // visibleLimit advances and draws the player, and anything else draws nothing.
        if (this.sprite != null && depth == FULL_SCALE) {
            this.sprite.paintFrame(GameScreen.graphics, this.frameIndex, GameScreen.fromFixed(this.fixedX), GameScreen.fromFixed(this.fixedY), 0);
        } else if (depth > 0 && depth <= visibleLimit) {
            this.animation.update();
            this.animation.paint();
        }
    }
}
