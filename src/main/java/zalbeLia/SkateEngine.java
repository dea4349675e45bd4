/*
 * Runs the skater's per-frame logic: input handling, physics, trick state machine, obstacle checks
 * and scoring, all in static fields shared with SkateCanvas. update() in mode 0 calls reset once
 * and then switches to mode 1. Each mode-1 frame then calls handleRelease, handleInput, one
 * obstacle-segment check and updateState, in that order. Timing is measured against
 * SkateCanvas.now. Points gather in runPoints through addTrickPoints and the distance scorers.
 * commitScore moves a finished run into lastScore, and lastScore is added to totalScore when the
 * next run commits or scores.
 */
package zalbeLia;

/**
 * Core gameplay engine for the skateboarding mechanics.
 * Handles player movement, jumps, tricks, scoring and obstacle collisions.
 */
public class SkateEngine {

    /** Accumulated total score for the current game session */
    static int totalScore;

    /** Points accumulated during the current run */
    static short runPoints;

    /** Score of the last committed run */
    static short lastScore;

    /** Current player state (-1 = idle, 1 = push, 2 = air, 3 = crash, 4 = ride, 5 = slide, 6 = jump, 8 = grind, 11-16 = tricks) */
    static short state;

    /** Index of the next obstacle checked for collisions */
    static short obstacleIndex;

    /** Index of the obstacle the player is currently standing on */
    static short activeObstacle;

    /** Frame counter started when a combo is pending (-1 = inactive) */
    static byte comboFrames;

    /** Current animation set */
    static byte animState;

    /** Current frame index within the animation set */
    static byte subStep;

    /** Step counter of the wheel trick (state 16) */
    static byte wheelStage;

    /** Speed meter (0-64) */
    static byte meter;

    /** Index of the last move, used for display */
    static byte moveIndex;

    /** Repetition count of the last move (-1 = none) */
    static byte moveRepeat;

    /** Trick queued while airborne (11, 12, 13, 15, 16; -1 = none) */
    static byte pendingTrick;

    /** Repetitions of the kick trick (state 11) */
    static byte kickRepeats;

    /** Loops played of the flip trick (state 13) */
    static byte loopCount;

    /** Flips requested for the flip trick (state 13) */
    static byte flipCount;

    /** Ride sub-step to enter on landing (0 = none) */
    static byte pendingState;

    /** Number of tricks in the current run */
    static byte trickTally;

    /** Non-zero for a while after a crash, ignoring obstacle hits */
    static byte stumbled;

    /** Engine mode (0 = initialise, 1 = gameplay) */
    static byte mode;

    /** Vertical velocity step */
    static byte velocityY;

    /**
     * Set back to 38 by reset and whenever addTrickPoints adds a displayed lastScore into
     * totalScore; no other method here changes it.
     */
    static short scoreY = 38;

    /** Horizontal position of the skater */
    static int xPos;

    /** Ground level Y coordinate */
    static int groundY;

    /** Current height of the skater */
    static int altitude;

    /** Start position of the wheel trick (state 16) */
    static int trickAnchor;

    /** Last scored position while grinding */
    static int grindAnchor;

    /** Last position scored while riding */
    static int prevX;

    /** Jump key press time, then its hold duration */
    static long pressTime;

    /** Time of the last animation step */
    static long stateTime;

    /** Time of the last vertical motion step */
    static long lastStepTime;

    /** Time of the previous ride key press */
    static long touchTime;

    /** Time of the latest ride key press */
    static long prevTouchTime;

    /** Time the crash recovery finished */
    static long recoverStart;

    /** Time of the last scoring event */
    static long trickStamp;

    /** Set while the key 0 is held during the wheel trick */
    static boolean tapLocked;

    /** Set once a run's score was finished */
    static boolean landed;

    /** Flag indicating player is on an obstacle */
    static boolean onObstacle;

    /** Flag enabling vertical motion */
    static boolean verticalMotion;

    /** Flag indicating a trick is queued */
    static boolean trickQueued;

    /** Flag indicating player is in rail grinding state */
    static boolean railActive;

    /** Flag indicating a jump was requested */
    static boolean jumpRequested;

    /** Flag indicating a combo trick is pending */
    static boolean comboPending;

    /** Frame delays (ms) of the push state */
    static final short[] pushDelays = {40, 40, 90, 80, 60, 40, 40, 40};

    /** Frame delays (ms) of the air state */
    static final short[] airDelays = {50, 50, 150, 50, 50, 150, 100, 100};

    /** Frame delays (ms) of the crash state */
    static final short[] crashDelays = {150, 150, 150, 800};

    static final short[] idleDelays = {300, 300};

    /** Frame delays (ms) of the kick trick (state 11) */
    static final short[] kickDelays = {50, 50, 50, 50, 50, 50};

    /** Frame delays (ms) of the flip trick (state 13) */
    static final short[] flipDelays = {100, 50, 100};

    /** Frame delays (ms) of the spin tricks (states 12 and 15) */
    static final short[] spinDelays = {50, 100, 100, 50};

    /** Frame delays (ms) of the wheel trick (state 16) */
    static final short[] wheelDelays = {100, 150, 50};

    /** Score multipliers per level and move index */
    static final byte[][] multiplierTable = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0},
            {0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0},
            {1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1}};

    static final short[][] scoreTable = {{1000, 4000, 7000, 1000, 2500, 4000, 0}, {1000, 3500, 6000, 800, 1600, 2400, 0},
            {2000, 5000, 8000, 600, 1200, 1800, 0}, {3500, 7000, 10000, 1800, 3600, 5400, 0},
            {4500, 8500, 12500, 700, 1400, 2100, 0}, {4000, 8000, 12000, 2000, 4500, 7000, 0}};

    /** Horizontal offsets of the obstacle types */
    static final byte[] obstacleOffsets = {0, 0, 0, 4, 5, 8, 16, 6, 6, 10, 6, 6, 12, 6, 6, 6, 4, 4, 4, 4, 0, 0, 0, 0};

    /** Widths of the obstacle types */
    static final byte[] obstacleWidths = {50, 73, 88, 21, 13, 25, 14, 18, 20, 24, 20, 24, 13, 18, 24, 24, 17, 17, 17, 17, 66, 66, 66,
            32};

    /** Collision heights of the obstacle types */
    static final byte[] obstacleHeights = {0, 0, 0, 6, 19, 25, 34, 34, 24, 32, 24, 21, 17, 28, 24, 24, 10, 20, 30, 40, 0, 0, 0, 16};

    /**
     * Sets mode to 0 so the next update() runs reset before gameplay. Because mode is static,
     * constructing any instance restarts the engine for all users of these fields.
     */
    public SkateEngine() {
        mode = 0;
        stateTime = System.currentTimeMillis();
    }

    /**
     * Puts every engine field back to its run-start value and clears SkateCanvas's run banners,
     * speed and distances. update() calls it from mode 0.
     */
    static void reset() {
        // On track 4 the ramp-section flag carries over into the new run; on other tracks it is
        // cleared.
        if (SkateCanvas.track != 4) {
            SkateCanvas.onRampSection = false;
        }
        SkateCanvas.runResult = 0;
        SkateCanvas.bannerPos = 0;
        SkateCanvas.transitionPos = 0;
        SkateCanvas.finishing = false;
        SkateCanvas.runPending = true;
        tapLocked = false;
        moveIndex = -1;
        moveRepeat = -1;
        stumbled = 0;
        SkateCanvas.speed = 0;
        SkateCanvas.rampDistance = 0;
        SkateCanvas.finishOffset = 0;
        xPos = 50;
        // Chained assignment: altitude and groundY both start at twice the first checkpoint's Y,
        // so the skater begins standing on the ground.
        altitude = groundY = SkateCanvas.checkpointY[0] * 2;
        meter = 0;
        state = -1;
        // Idle pose frame: 4 on a ramp, 0 on flat ground. The same choice recurs wherever the
        // engine returns to idle.
        if (SkateCanvas.isOnRamp()) {
            subStep = 4;
        } else {
            subStep = 0;
        }
        wheelStage = 0;
        animState = 0;
        obstacleIndex = 0;
        onObstacle = false;
        verticalMotion = true;
        trickQueued = false;
        jumpRequested = false;
        comboPending = false;
        // Both timers start at the current frame time, so elapsed-time checks in updateState count
        // from the reset.
        stateTime = SkateCanvas.now;
        lastStepTime = SkateCanvas.now;
        velocityY = 0;
        // -1 marks no combo count running; case 2 of updateState increments it only when it is 0
        // or more.
        comboFrames = -1;
        kickRepeats = 0;
        loopCount = 0;
        flipCount = 0;
        pendingState = 0;
        totalScore = 0;
        runPoints = 0;
        lastScore = 0;
        landed = false;
        scoreY = 38;
        trickTally = 0;
    }

    /**
     * Get score multiplier for a move on the current level.
     *
     * @param index Column index in multiplierTable
     * @return 1 if level multipliers are off, else the table entry
     */
    static int multiplierFor(int index) {
        // With level multipliers off, every move scores at full value; otherwise SkateCanvas.level must
        // be 1 to 6 to index the table's rows.
        if (SkateCanvas.selectedLevel[3] == 0) {
            // Example of the disabled case: any index returns 1, so points pass through
            // addTrickPoints unchanged.
            return 1;
        }
        // Example: on level 3 the row is {0,0,1,1,1,1,0,...}, so index 2 gives 1 and index 0 gives
        // 0, and a move scored with a multiplier of 0 adds nothing.
        return multiplierTable[SkateCanvas.level - 1][index];
    }

    /**
     * Award points for a move.
     * Multiplies base points by level-specific multiplier and adds to running score.
     *
     * @param points Base score amount
     * @param tricks Trick count to add
     * @param index Multiplier index for level lookup
     */
    static void addTrickPoints(int points, int tricks, int index) {
        // Points and the trick count are both scaled by the same multiplier, so a move worth 0 on
        // this level also does not count toward the combo bonus.
        int multiplier = multiplierFor(index);
        // The compound assignment narrows the product back to short.
        runPoints += points * multiplier;
        trickTally += tricks * multiplier;
        // Refreshed on every award, even one multiplied to zero.
        trickStamp = SkateCanvas.now;
        // When a committed score is still held in lastScore and new positive points arrive, the
        // old score goes into totalScore first. Example: lastScore 800, runPoints now 150, so
        // totalScore rises by 800 and lastScore becomes 0.
        if (lastScore != 0 && runPoints > 0) {
            totalScore += lastScore;
            lastScore = 0;
            scoreY = 38;
        }
    }

    /**
     * Finalize trick scoring.
     * Applies combo bonus and updates the score indicator sprite.
     */
    static void finishRun() {
        // Marks that the run's score was finished; crash clears it again.
        landed = true;
        // Combo bonus: each trick after the first adds 200. Example: trickTally 3 gives runPoints
        // += 400 and indicator frame 2.
        if (trickTally > 1) {
            runPoints += (trickTally - 1) * 200;
            SkateCanvas.sprites[12].setFrame(2);
        } else if (runPoints <= 10) {
            // Runs of 10 points or less, including crash penalties, set the indicator frame to -1.
            SkateCanvas.sprites[12].setFrame(-1);
        } else {
            SkateCanvas.sprites[12].setFrame(1);
        }
    }

    /**
     * Commit accumulated run score: adds the previous score to the total and
     * keeps the finished run's score as the last score.
     */
    public static void commitScore() {
        // Only positive runs or penalties of -250 or less are committed. Scores from -249 to 0 are
        // dropped, and crash penalties are multiples of -250, so they always pass.
        if (runPoints > 0 || runPoints <= -250) {
            // The previous committed score goes into the total before lastScore is overwritten, so
            // no score is lost.
            if (lastScore != 0) {
                totalScore += lastScore;
            }
            // Runs before lastScore is assigned so that the combo bonus added by finishRun is part
            // of the stored score.
            finishRun();
            lastScore = runPoints;
        }
        // Cleared whether or not anything was committed, so the next run starts from zero.
        trickTally = 0;
        runPoints = 0;
    }

    /**
     * Award points for the distance ridden since the last call.
     */
    static void scoreDistance(int lane) {
        // Any ride sub-step queued for landing is discarded whenever distance is scored.
        pendingState = 0;
        int wrap;
        // Adds 320 until the difference is non-negative. Example: prevX 310 and xPos 5 give -305 +
        // 320 = 15 units ridden.
        for (wrap = xPos - prevX; wrap < 0; wrap += 320) {
        }
        // Sub-steps 0 and 1 belong to the key-0 ride and use column 1; sub-steps 2 and 3 belong to
        // the key-2 ride and use column 0. These match the moveIndex values set when each ride
        // starts.
        if (subStep < 2) {
            runPoints += wrap * multiplierFor(1);
        } else {
            runPoints += wrap * multiplierFor(0);
        }
        // The new baseline means the next call scores only further movement.
        prevX = xPos;
    }

    /**
     * Crash: resets the run's scoring, applies the level penalty and puts the
     * player into the crash state.
     */
    static void crash(int cause, int obstacle) {
        // Points of the current run and the held last score are discarded, not committed.
        lastScore = 0;
        runPoints = 0;
        landed = false;
        trickTally = 0;
        pendingState = 0;
        // Penalty tier comes from the level-progress table for the current level and the
        // multiplier setting. Free mode lowers it by one, so a tier of 1 there gives no penalty.
        int tier = SkateCanvas.levelProgress[SkateCanvas.level - 1][SkateCanvas.selectedLevel[3]];
        if (SkateCanvas.freeMode)
            tier--;
        if (tier > 0) {
            // Example: tier 2 gives runPoints -500. commitScore accepts it because it is at most
            // -250, and lastScore becomes -500 (lastScore was just zeroed, so nothing is added to
            // the total).
            runPoints = (short) (-250 * tier);
            commitScore();
        }
        // Overrides the frame that finishRun may have just set through commitScore.
        SkateCanvas.sprites[12].setFrame(0);

        SkateCanvas.indicatorTime = SkateCanvas.now;
        // Kept so updateFromObstacle can later move the skater past this segment when recovery
        // ends.
        activeObstacle = (short) obstacle;
        kickRepeats = 0;
        trickQueued = false;
        verticalMotion = true;
        // verticalMotion stays true so a crash in mid-air keeps falling through stepVertical in
        // case 3 until altitude reaches groundY.
        state = 3;
        animState = 3;
        subStep = 0;
        comboPending = false;
        jumpRequested = false;
        comboFrames = -1;
        lastStepTime = SkateCanvas.now;
        stateTime = SkateCanvas.now;
        cMIDlet.playSound(10);
    }

    /**
     * Moves the player past the obstacle it stands on and clears the on-obstacle flag.
     */
    static void updateFromObstacle() {
        // Places the skater 30 units past the right edge of the segment: its start X plus the
        // width column of its tile rectangle. Called when crash recovery finishes.
        if (onObstacle) {
            xPos = 30 + SkateCanvas.segments[activeObstacle][0] + SkateCanvas.tileRects[SkateCanvas.segments[activeObstacle][1]][2];
        }
        onObstacle = false;
    }

    /**
     * Attempt to start a grind when in the air near a rail obstacle, or on
     * track 5+ on a ramp section at the right height.
     *
     * @return true if a grind was successfully initiated
     */
    static boolean tryGrind(int grind) {
        // A grind starts only from the air state, with a valid obstacle index, meter above 16 and
        // the skater not rising (velocityY >= 0).
        if (state != 2 || obstacleIndex >= SkateCanvas.segmentCount || meter <= 16 || velocityY < 0) {
            return false;
        }
        // Rail check: the segment must be type 20, xPos within its width, and altitude between 28
        // and 50 above the segment's base height. Example: base 10 accepts altitudes 38 to 60.
        boolean railInRange = SkateCanvas.segments[obstacleIndex][1] == 20
                && xPos >= SkateCanvas.segments[obstacleIndex][0]
                && xPos <= SkateCanvas.segments[obstacleIndex][0] + obstacleWidths[SkateCanvas.segments[obstacleIndex][1]]
                && altitude >= SkateCanvas.segments[obstacleIndex][2] + 32 - 4
                && altitude <= SkateCanvas.segments[obstacleIndex][2] + 32 + 18;
        // From track 5 on, a ramp section also allows a grind anywhere at altitude 28 to 50,
        // without a rail.
        boolean wallRideAllowed = SkateCanvas.track >= 5 && SkateCanvas.onRampSection && altitude >= 28 && altitude <= 50;
        if (!railInRange && !wallRideAllowed) {
            return false;
        }
        // updateState case 8 keeps grinding only while railActive stays set; a key 1 press, a rail
        // end or leaving the rail clears it.
        railActive = true;
        state = 8;
        // Fixed grind height; case 8 reapplies the same offset on each grind step.
        altitude = groundY + 34;
        jumpRequested = false;
        comboPending = false;
        pendingState = 0;
        comboFrames = -1;
        // Each variant's sub-step pair selects a tier in case 8: sub-steps 0/1 give tier 4, 2/3
        // give tier 3, 4/5 give tier 2, and animState 4 gives tier 5. These match the moveIndex
        // values 4, 3, 2 and 5 set here.
        switch (grind) {
            case 0:
                animState = 5;
                subStep   = 0;
                moveIndex = 4;
                break;
            case 1:
                animState = 5;
                subStep   = 2;
                moveIndex = 3;
                break;
            case 2:
                animState = 5;
                subStep   = 4;
                moveIndex = 2;
                break;
            case 3:
                animState = 4;
                subStep   = 0;
                moveIndex = 5;
                break;
        }
        // Called after the switch so moveIndex already holds the chosen grind's column. A grind
        // outside 0 to 3 would keep the previous moveIndex.
        addTrickPoints(150, 1, moveIndex);
        // A grind has no repeat count to show.
        moveRepeat = -1;
        // Distance scoring in case 8 starts from the point where the grind began.
        grindAnchor = xPos;
        return true;
    }

    /**
     * Process key input (key state values 1 and 2) and dispatch to the current state's action.
     */
    static void handleInput() {
        // The branches form one else-if chain, so only one key state is handled per frame, with
        // priority key 0, then 1, 2 and 3.
        if (SkateCanvas.keysDown[0] == 1) {
            // In the air, key 0 first tries grind variant 3; only if that fails does it start a
            // combo or queue a landing ride.
            if (state == 2) {
                if (!tryGrind(3)) {
                    if (trickQueued || meter <= 16 || comboPending || subStep >= 4) {
                        // Too late for a trick at air sub-step 4, so the press is saved as
                        // pendingState 1, and landing goes into ride sub-step 1.
                        if (subStep == 4) {
                            pendingState = 1;
                        }
                    } else {
                        comboPending = true;
                        // Counting starts here; updateState turns the pending combo into the wheel
                        // trick once comboFrames passes 4 frames.
                        comboFrames = 0;
                    }
                }
            } else if (state > 0 || onObstacle || jumpRequested) {
                // During the key-0 ride, each press shifts the previous press time into touchTime.
                // Case 4 of updateState treats two presses less than 300 ms apart as a crash.
                if (state == 4 && subStep <= 1) {
                    touchTime = prevTouchTime;
                    prevTouchTime = SkateCanvas.now;
                }
            } else {
                // From idle (state -1 or 0) off a ramp, key 0 starts the ride at sub-step 0 and
                // sets prevX as the distance baseline.
                if (!SkateCanvas.isOnRamp()) {
                    state = 4;
                    animState = 4;
                    subStep = 0;
                    touchTime = prevTouchTime;
                    prevTouchTime = SkateCanvas.now;
                    prevX = xPos;
                    if (meter > 16) {
                        // Starting a ride earns 2 points only above the meter's 16 threshold, and
                        // adds no trick.
                        addTrickPoints(2, 0, 1);
                    }
                    // Sounds are played only when column 1 scores at full value on this level.
                    if (multiplierFor(1) == 1) {
                        if (trickTally > 1) {
                            cMIDlet.playSound(5);
                        } else {
                            cMIDlet.playSound(4);
                        }
                    }
                    moveIndex = 1;
                    moveRepeat = -1;
                }
            }
        } else if (SkateCanvas.keysDown[0] == 2) {
            // A held key 0 during wheel-trick stage 1 sets tapLocked, which stops case 16 from
            // advancing wheelStage until the key is released.
            if (!tryGrind(3)
                    && state == 16 && wheelStage == 1) {
                tapLocked = true;
            }
        } else if (SkateCanvas.keysDown[1] == 1) {
            // && binds tighter than ||, so this reads: pushing, or in the air at sub-step 5 or
            // later. A jump is buffered there and started when the push or landing ends.
            if (state == 1 || state == 2 && subStep >= 5) {
                jumpRequested = true;
            } else if (state > 0 && (state != 1 || subStep >= 5)) {
                // Pressing key 1 while grinding clears railActive, so case 8 drops the skater into
                // the air on the next update.
                if (state == 8) {
                    railActive = false;
                } else {
                    tryGrind(1);
                }
            } else {
                // From idle the press time is stored; state 6 waits for the release, where the
                // hold length sets the jump strength.
                pressTime = SkateCanvas.now;
                state = 6;
            }
        } else if (SkateCanvas.keysDown[1] == 2) {
            if (state == 1 || state == 2 && subStep >= 5) {
                jumpRequested = true;
            } else if (state > 0 && (state != 1 || subStep >= 5)) {
                // Unlike the press case, a held key 1 never ends a grind; it only tries grind
                // variant 1.
                tryGrind(1);
            } else {
                pressTime = SkateCanvas.now;
                state = 6;
            }
        } else if (SkateCanvas.keysDown[2] == 1) {
            if (state > 0 || onObstacle || jumpRequested) {
                // Records taps during the key-2 ride; two taps within 300 ms turn it into a slide
                // in case 4.
                if (state == 4 && subStep >= 2) {
                    touchTime = prevTouchTime;
                    prevTouchTime = SkateCanvas.now;
                } else if (state == 2 && !tryGrind(2)) {
                    if (trickQueued || meter <= 16 || subStep >= 4) {
                        if (subStep == 4) {
                            pendingState = 2;
                        }
                    } else {
                        if (comboPending) {
                            pendingTrick = 15;
                        } else {
                            pendingTrick = 11;
                        }
                        trickQueued = true;
                    }
                }
            } else {
                // From idle, key 2 starts the ride at sub-step 2; scoring uses column 0 through
                // moveIndex 0.
                state = 4;
                animState = 4;
                subStep = 2;
                touchTime = prevTouchTime;
                prevTouchTime = SkateCanvas.now;
                prevX = xPos;
                if (meter > 16) {
                    addTrickPoints(2, 0, 1);
                }
                if (multiplierFor(1) == 1) {
                    if (trickTally > 1) {
                        cMIDlet.playSound(5);
                    } else {
                        cMIDlet.playSound(4);
                    }
                }
                moveIndex = 0;
                moveRepeat = -1;
            }
        } else if (SkateCanvas.keysDown[2] == 2) {
            // Active states other than the key-2 ride only try grind variant 2. Idle states and
            // the key-2 ride fall through to the slide branch below.
            if (state > 0 && (state != 4 || subStep < 2)) {
                tryGrind(2);
            } else if (!onObstacle) {
                // A ride's distance is scored before its sub-step changes.
                if (state == 4) {
                    scoreDistance(1);
                }
                // Above the 16 threshold a held key 2 starts the slide; otherwise the meter is
                // cleared and the run is committed.
                if (meter > 16) {
                    state = 5;
                    animState = 4;
                    subStep = 2;
                    prevX = xPos;
                } else {
                    meter = 0;
                    commitScore();
                }
            }
        } else if (SkateCanvas.keysDown[3] >= 1) {
            // Precedence groups this as (idle, or push frame 7 or later) and animState 0 and
            // subStep not 2. This lets a push chain from the end of the previous one.
            if ((state <= 0 || state == 1 && subStep >= 7)
                    && animState == 0 && subStep != 2) {
                if (!SkateCanvas.isOnRamp()) {
                    // On an obstacle, pushing does not start state 1; it only raises the meter to
                    // at least 30.
                    if (!onObstacle) {
                        animState = 1;
                        state = 1;
                        subStep = 0;
                        lastStepTime = SkateCanvas.now;
                        stateTime = SkateCanvas.now;
                    } else if (meter <= 30) {
                        meter = 30;
                    }
                } else if (SkateCanvas.track == 4 && onObstacle && meter <= 30) {
                    meter = 30;
                }
            }
            // Value 1 is a fresh press: in the air it tries grind 0, then the trick 12 during a
            // combo or the flip up to sub-step 4.
            if (SkateCanvas.keysDown[3] == 1) {
                if (state == 2) {
                    if (!tryGrind(0)
                            && meter > 16 && !trickQueued) {
                        if (comboPending) {
                            pendingTrick = 12;
                        } else if (subStep <= 4) {
                            pendingTrick = 13;
                            flipCount = 1;
                            // The flip scores its first 150 points when queued, unlike the kick
                            // and spins, which score when case 2 starts them.
                            addTrickPoints(150, 1, 9);
                            moveIndex = 8;
                            moveRepeat = -1;
                        }
                        trickQueued = true;
                    }
                } else if (state == 13 && meter > 16 && flipCount < 4) {
                    flipCount++;
                    addTrickPoints(200, 0, 9);
                    moveIndex = 8;
                    moveRepeat = (byte) (flipCount + 1);
                    if (moveRepeat >= 3 && runPoints > 0) {
                        cMIDlet.playSound(5);
                    }
                }
            } else if (SkateCanvas.keysDown[3] == 2 && state == 2) {
                tryGrind(0);
            }
        }
    }

    /**
     * Process key releases (key state value -1).
     */
    static void handleRelease() {
        // Like handleInput, one else-if chain, so at most one release is handled per frame.
        if (SkateCanvas.keysDown[1] == -1) {
            if (state != 6) {
                // Releasing key 1 outside the wind-up cancels any buffered jump.
                jumpRequested = false;
            } else {
                // pressTime is turned from a timestamp into the hold duration.
                pressTime = SkateCanvas.now - pressTime;
                // Example: a 150 ms hold gives velocityY -5. stepVertical then raises altitude by
                // 10, 8, 6, 4, 2, a peak of 30; -4 peaks at 20 and -6 at 42.
                if (pressTime < 100L) {
                    velocityY = -4;
                } else if (pressTime < 200L) {
                    velocityY = -5;
                } else {
                    velocityY = -6;
                }
                // Starts the air animation at sub-step 1 before comboFrames is cleared and jump
                // points are awarded.
                enterAirState(true);
                comboFrames = -1;
                if (meter > 16) {
                    addTrickPoints(10, 0, 6);
                }
                cMIDlet.playSound(8);
            }
        } else if (SkateCanvas.keysDown[2] == -1) {
            // Releasing key 2 mid-slide returns to ride sub-step 3 in two cases: from the key-0
            // slide pose after more than 200 ms, or from the slide entry pose at sub-steps 2 or 3.
            if (state == 5) {
                switch (animState) {
                    case 0:
                        if (subStep == 1 && SkateCanvas.now - stateTime > 200L) {
                            state = 4;
                            animState = 4;
                            subStep = 3;
                            stateTime = SkateCanvas.now;
                        }
                        break;
                    case 1:
                    default:
                        break;
                    case 4:
                        if (subStep >= 2 && subStep <= 3) {
                            state = 4;
                            animState = 4;
                            subStep = 3;
                            stateTime = SkateCanvas.now;
                        }
                        break;
                }
            }
        } else if (SkateCanvas.keysDown[0] == -1
                && state == 16) {
            tapLocked = false;
            // Releasing key 0 on wheel frame 1 jumps straight to stage 2, which ends the wheel
            // trick after its final delay.
            if (subStep == 1) {
                wheelStage = 2;
            }
        }
    }

    /**
     * Advance the vertical motion one step when its interval has passed.
     * @return true if a step was taken
     */
    static boolean stepVertical() {
        // && binds first: a step is due after 50 ms while velocityY is outside -1 to 1, otherwise
        // after 100 ms, so motion is slower near the top of an arc.
        if (SkateCanvas.now - lastStepTime > 50L && (velocityY < -1 || velocityY > 1) || SkateCanvas.now - lastStepTime > 100L) {
            if (verticalMotion) {
                // Negative velocityY raises altitude; each step adds 1 to velocityY up to 6, so a jump
                // with velocityY -4 rises 8, 6, 4, 2, then falls.
                altitude -= velocityY * 2;
                if (velocityY < 6) {
                    velocityY++;
                }
            }
            // The timer advances even when verticalMotion is off, so callers still get a regular
            // true to test for landing.
            lastStepTime = SkateCanvas.now;
            return true;
        }
        return false;
    }

    /**
     * Transition to in-air state or advance air animation.
     */
    static void enterAirState(boolean fromLanding) {
        // On entry the air frame shows how the air was entered: 1 for a jump, 4 if already falling
        // faster than 1, otherwise 3.
        if (state != 2) {
            state = 2;
            animState = 2;
            if (fromLanding) {
                subStep = 1;
            } else if (velocityY > 1) {
                subStep = 4;
            } else {
                subStep = 3;
            }
            stateTime = SkateCanvas.now;
        } else if (SkateCanvas.now - stateTime > airDelays[subStep]) {
            if (subStep == 3) {
                if (velocityY > 1) {
                    subStep = 4;
                }
            } else if (subStep != 4 && subStep < airDelays.length - 1) {
                subStep++;
                stateTime = SkateCanvas.now;
            }
        }
    }

    /**
     * Main state machine update.
     * Processes physics, animations, and trick execution each frame.
     */
    static void updateState() {
        // States 0, 7, 9, 10, 14 and any unlisted value do nothing here.
        switch (state) {
            case -1:
                animState = 0;
                // Idle pose: 3 on an obstacle, 4 on a ramp, 0 otherwise.
                if (onObstacle) {
                    subStep = 3;
                } else if (SkateCanvas.isOnRamp()) {
                    subStep = 4;
                } else {
                    subStep = 0;
                }
                // After 2 s of idling on flat ground, the meter drops by 1 every 110 ms. Any value
                // of 16 or less snaps to 0.
                if (subStep < 2 && !SkateCanvas.onRampSection && SkateCanvas.now - stateTime > 2000L && SkateCanvas.now - lastStepTime > 110L) {
                    if (meter > 0) {
                        meter--;
                        if (meter <= 16) {
                            meter = 0;
                        }
                        lastStepTime = SkateCanvas.now;
                    }
                }
                // Standing more than 6 above groundY means the ground dropped away. The skater
                // falls with zero velocity and any combo count is cancelled.
                if (altitude > groundY + 6) {
                    velocityY = 0;
                    enterAirState(false);
                    comboFrames = -1;
                } else {
                    altitude = groundY;
                }
                break;
            case 0:
            case 7:
            case 9:
            case 10:
            case 14:
            default:
                break;
            case 1:
                // Reaching an obstacle cancels the push and returns to idle.
                if (onObstacle) {
                    subStep = 0;
                    animState = 0;
                    state = -1;
                } else if (SkateCanvas.now - stateTime > pushDelays[subStep]) {
                    subStep++;
                    stateTime = SkateCanvas.now;

                    // Frames 4 and 5 ease the meter toward 64. Example from 0: +25 gives 25, then
                    // (64-25)*2/5 = 15 more gives 40.
                    if (subStep > 3 && subStep < 6) {
                        meter += (64 - meter) * 2 / 5; // Ease speed toward the maximum
                        if (meter > 64) {
                            meter = 64;
                        }
                    } else if (subStep == 8) {
                        subStep = 0;
                        animState = 0;
                        state = -1;
                        stateTime = SkateCanvas.now;
                        if (jumpRequested) {
                            pressTime = SkateCanvas.now;
                            state = 6;
                        }
                    }
                }
                altitude = groundY;
                break;
            case 2:
                // Air entered with the idle animation still set switches to the air animation,
                // frame 4 on a ramp or 0 otherwise.
                if (animState == 0) {
                    animState = 2;
                    if (SkateCanvas.isOnRamp()) {
                        subStep = 4;
                    } else {
                        subStep = 0;
                    }
                }
                // Counts update frames, not milliseconds, from the key-0 press.
                if (comboFrames >= 0) {
                    comboFrames++;
                }
                // Tricks start only up to air frame 4. A queued key 2 or key 3 press during the
                // combo count starts the trick 15 or 12 first, and clearing comboPending stops it
                // becoming the wheel.
                if (subStep <= 4) {
                    if (comboPending && comboFrames > 4) {
                        pendingTrick = 16;
                        trickQueued = true;
                    }
                    if (trickQueued) {
                        comboPending = false;
                        switch (pendingTrick) {
                            case 11:
                                // The kick needs an air frame below 4; otherwise it is dropped.
                                if (subStep < 4) {
                                    state = 11;
                                    animState = 6;
                                    subStep = 0;
                                    addTrickPoints(200, 1, 7);
                                    moveIndex = 6;
                                    moveRepeat = 0;
                                } else {
                                    trickQueued = false;
                                }
                                break;
                            case 12:
                                state = 12;
                                animState = 7;
                                subStep = 0;
                                addTrickPoints(450, 1, 11);
                                moveIndex = 10;
                                moveRepeat = -1;
                                break;
                            case 13:
                                // No points here, because handleInput already scored the flip when
                                // it queued it.
                                state = 13;
                                animState = 8;
                                subStep = 0;
                                break;
                            case 15:
                                state = 15;
                                animState = 7;
                                subStep = 3;
                                addTrickPoints(450, 1, 10);
                                moveIndex = 9;
                                moveRepeat = -1;
                                break;
                            case 16:
                                state = 16;
                                animState = 9;
                                subStep = 0;
                                wheelStage = 0;
                                tapLocked = false;
                                addTrickPoints(0, 1, 8);
                                trickAnchor = xPos;
                                moveIndex = 7;
                                moveRepeat = -1;
                                break;
                        }
                        // The trick sound plays only once the run is worth more than 10 points.
                        if (runPoints > 10) {
                            if (trickTally > 1) {
                                cMIDlet.playSound(5);
                            } else {
                                cMIDlet.playSound(4);
                            }
                        }
                        stateTime = SkateCanvas.now;
                    } else {
                        enterAirState(false);
                    }
                }
                // Landing is checked only on frames where a vertical step is due.
                if (stepVertical()) {
                    if (altitude <= groundY) {
                        pendingTrick = -1;
                        if (meter <= 16) {
                            meter = 0;
                        }
                        // Motion stops on touchdown even if the landing frame delay has not yet
                        // passed.
                        verticalMotion = false;
                        comboPending = false;
                        altitude = groundY;
                        if (!onObstacle) {
                            SkateCanvas.sprites[17].frameIndex = 0;
                        }
                        // The next landing decision waits until the current air frame's delay has
                        // passed.
                        if (SkateCanvas.now - stateTime > airDelays[subStep]) {
                            // Frames below 6 either turn into a ride queued by pendingState or
                            // step toward the landing frames; on a ramp they skip straight to
                            // frame 7.
                            if (subStep < airDelays.length - 2) {
                                // Example: key 2 pressed at air frame 4 set pendingState 2, so
                                // landing above the meter threshold enters ride sub-step 2 worth 2
                                // points in column 0 plus one trick. The run then continues
                                // uncommitted, so its combo keeps growing.
                                if (pendingState > 0 && meter > 16) {
                                    state = 4;
                                    animState = 4;
                                    subStep = pendingState;
                                    prevX = xPos;
                                    touchTime = prevTouchTime;
                                    prevTouchTime = SkateCanvas.now;
                                    if (subStep < 2) {
                                        addTrickPoints(2, 1, 1);
                                        moveIndex = 1;
                                        moveRepeat = -1;
                                    } else {
                                        addTrickPoints(2, 1, 0);
                                        moveIndex = 0;
                                        moveRepeat = -1;
                                    }
                                    if (multiplierFor(1) == 1) {
                                        if (trickTally > 1) {
                                            cMIDlet.playSound(5);
                                        } else {
                                            cMIDlet.playSound(4);
                                        }
                                    } else {
                                        cMIDlet.playSound(9);
                                    }
                                    altitude = groundY;
                                    comboPending = false;
                                    comboFrames = -1;
                                    verticalMotion = true;
                                    trickQueued = false;
                                } else {
                                    subStep++;
                                    if (SkateCanvas.isOnRamp()) {
                                        subStep = 7;
                                    }
                                }
                            } else {
                                // Frames 6 and 7 finish the landing: a buffered jump goes to its
                                // wind-up, otherwise to idle. Either way the run is committed.
                                if (jumpRequested) {
                                    pressTime = SkateCanvas.now;
                                    state = 6;
                                } else {
                                    state = -1;
                                    animState = 0;
                                    if (!onObstacle) {
                                        SkateCanvas.sprites[17].frameIndex = 0;
                                    }
                                }
                                cMIDlet.playSound(9);
                                altitude = groundY;
                                if (SkateCanvas.isOnRamp()) {
                                    subStep = 4;
                                } else {
                                    subStep = 0;
                                }
                                comboFrames = -1;
                                verticalMotion = true;
                                trickQueued = false;
                                commitScore();
                            }
                            pendingState = 0;
                            stateTime = SkateCanvas.now;
                        }
                        // Leaves verticalMotion false after touching down so stepVertical stops moving
                        // altitude.
                        break;
                    }
                    // Still above ground after a step, so vertical motion continues.
                    verticalMotion = true;
                }
                break;
            case 3:
                // Once grounded, the meter drops by 5 on each update call while it is 16 or more,
                // and snaps to 0 at 16 or below.
                if (altitude <= groundY) {
                    altitude = groundY;
                    if (meter >= 16) {
                        meter -= 5;
                        if (meter <= 16) {
                            meter = 0;
                        }
                    }
                    if (SkateCanvas.now - stateTime > crashDelays[subStep]) {
                        if (subStep < 3) {
                            subStep++;
                            // The meter is forced to 0 when the last crash frame, which has an 800
                            // ms delay, is reached.
                            if (subStep == 3) {
                                meter = 0;
                            }
                        } else if (subStep == 3) {
                            state = -1;
                            animState = 0;
                            velocityY = 0;
                            if (SkateCanvas.isOnRamp()) {
                                subStep = 4;
                            } else {
                                subStep = 0;
                            }
                            recoverStart = SkateCanvas.now;
                            // stumbled makes update ignore type 3–19 obstacle hits until 3 s after
                            // recoverStart.
                            stumbled = 1;
                            // The skater is moved past the segment recorded by crash, when it is
                            // standing on one.
                            updateFromObstacle();
                        }
                        stateTime = SkateCanvas.now;
                    }
                    break;
                }
                // A crash in mid-air keeps falling until it reaches groundY.
                stepVertical();
                break;
            case 4:
                // Riding onto an obstacle ends the ride, scoring distance with column 1 and
                // committing the run.
                if (onObstacle) {
                    state = -1;
                    animState = 0;
                    stateTime = SkateCanvas.now;
                    scoreDistance(0);
                    commitScore();
                    if (SkateCanvas.isOnRamp()) {
                        subStep = 4;
                    } else {
                        subStep = 0;
                    }
                } else if (prevTouchTime - touchTime < 300L) {
                    if (subStep != 0 && subStep != 1) {
                        state = 5;
                        animState = 0;
                        stateTime = SkateCanvas.now;
                        scoreDistance(1);
                        subStep = 1;
                    } else {
                        crash(0, 0);
                    }
                } else if (SkateCanvas.now - prevTouchTime < 400L) {
                    // Regular taps within 400 ms keep the two ride frames alternating every 150 ms
                    // while distance is scored.
                    if (SkateCanvas.now - stateTime > 150L) {
                        if (subStep == 0) {
                            subStep = 1;
                        } else if (subStep == 1) {
                            subStep = 0;
                        } else if (subStep == 2) {
                            subStep = 3;
                        } else if (subStep == 3) {
                            subStep = 2;
                        }
                        stateTime = SkateCanvas.now;
                    }
                    scoreDistance(1);
                } else {
                    // Without taps the sub-step falls by one per update. Going from 0 to -1 or
                    // from 2 to 1 ends the ride, so a ride winds down over at most two updates.
                    subStep--;
                    if (subStep != -1 && subStep != 1) {
                        scoreDistance(1);
                    } else {
                        state = -1;
                        animState = 0;
                        scoreDistance(0);
                        commitScore();
                        if (SkateCanvas.isOnRamp()) {
                            subStep = 4;
                        } else {
                            subStep = 0;
                        }
                    }
                    stateTime = SkateCanvas.now;
                }
                altitude = groundY;
                break;
            case 5:
                // Slide steps come every 200 ms. Example: meter 64 falls to 44, 24, then 4, which
                // snaps to 0 and commits after three steps.
                if (SkateCanvas.now - stateTime > 200L) {
                    switch (animState) {
                        case 0:
                            if (subStep == 1) {
                                if (meter > 0) {
                                    meter -= 20;
                                    scoreDistance(1);
                                    if (meter <= 16) {
                                        meter = 0;
                                        commitScore();
                                    }
                                    break;
                                }
                                meter = 0;
                                if (SkateCanvas.isOnRamp()) {
                                    // On a ramp the slide holds while key 2 is still held.
                                    if (SkateCanvas.keysDown[2] != 2) {
                                        state = -1;
                                        animState = 0;
                                    }
                                    break;
                                }
                                state = -1;
                                animState = 0;
                                subStep = 0;
                            }
                            break;
                        case 4:
                            // The slide entry pose set by a held key 2 becomes the slide pose on
                            // the first 200 ms step, scoring the distance so far.
                            animState = 0;
                            subStep = 1;
                            scoreDistance(1);
                            break;
                        default:
                            break;
                    }
                }
                altitude = groundY;
                break;
            case 6:
                // Wind-up pose: obstacle, ramp or flat ground. State 6 holds here until the key 1
                // release in handleRelease launches the jump.
                if (onObstacle) {
                    animState = 0;
                    subStep = 2;
                } else if (SkateCanvas.isOnRamp()) {
                    animState = 0;
                    subStep = 5;
                } else {
                    animState = 2;
                    subStep = 0;
                }
                stateTime = SkateCanvas.now;
                // If the ground drops away during the wind-up, the skater falls at air frame 5
                // without jump velocity.
                if (altitude > groundY + 6) {
                    animState = 2;
                    state = 2;
                    subStep = 5;
                    velocityY = 0;
                    comboFrames = -1;
                } else {
                    altitude = groundY;
                }
                jumpRequested = false;
                break;
            case 8:
                // Grind goes on while speed is at least 16, railActive is set, and xPos is before
                // the rail's end, unless on a ramp section. From track 5 on, a non-rail obstacle
                // needs a ramp section.
                if ((SkateCanvas.onRampSection || xPos < SkateCanvas.segments[obstacleIndex][0] + obstacleWidths[SkateCanvas.segments[obstacleIndex][1]])
                        && (SkateCanvas.track < 5 || SkateCanvas.onRampSection || SkateCanvas.segments[obstacleIndex][1] == 20)
                        && meter >= 16 && railActive) {
                    if (SkateCanvas.now - stateTime > 150L) {
                        // If xPos moved back behind the anchor, the anchor is set 3 behind it, so
                        // this step scores 3/2*3 = 3 units.
                        if (xPos < grindAnchor) {
                            grindAnchor = xPos - 3;
                        }
                        // Tier 5 stays for the animState 4 grind (variant 3); the other poses set
                        // it by sub-step pair.
                        int tier = 5;
                        if (animState == 4) {
                            altitude = groundY + 34;
                            subStep = (byte) ((subStep + 1) % 2);
                        } else {
                            altitude = groundY + 34;
                            if (subStep == 0) {
                                subStep = 1;
                                tier = 4;
                            } else if (subStep == 1) {
                                subStep = 0;
                                tier = 4;
                            } else if (subStep == 2) {
                                subStep = 3;
                                tier = 3;
                            } else if (subStep == 3) {
                                subStep = 2;
                                tier = 3;
                            } else if (subStep == 4) {
                                subStep = 5;
                                tier = 2;
                            } else if (subStep == 5) {
                                subStep = 4;
                                tier = 2;
                            }
                        }
                        // Integer division comes first. Example: 11 units since the anchor gives
                        // 11/2 = 5, times 3 = 15, times the tier's multiplier.
                        runPoints += (xPos - grindAnchor) / 2 * 3 * multiplierFor(tier);
                        grindAnchor = xPos;
                        stateTime = SkateCanvas.now;
                    }
                } else {
                    // Leaving the grind pops the skater into the air: velocityY -4 on a ramp
                    // section, -2 otherwise.
                    enterAirState(true);
                    // Clearing key 1's state keeps the next handleInput from treating it as a
                    // press or hold until SkateCanvas sets it again.
                    SkateCanvas.keysDown[1] = 0;
                    cMIDlet.stopSound();
                    if (SkateCanvas.onRampSection) {
                        velocityY = -4;
                    } else {
                        velocityY = -2;
                    }
                }
                // Refreshed on every grind frame, including the one that ends the grind.
                trickStamp = SkateCanvas.now;
                break;
            case 11:
                if (SkateCanvas.now - stateTime > kickDelays[subStep]) {
                    if (subStep < kickDelays.length - 1) {
                        subStep++;
                    } else if (SkateCanvas.keysDown[2] == 2 && kickRepeats < 2) {
                        subStep = 2;
                        kickRepeats++;
                        addTrickPoints(200, 0, 7);
                        moveIndex = 6;
                        moveRepeat = kickRepeats;
                        if (moveRepeat > 0 && runPoints > 0) {
                            cMIDlet.playSound(5);
                        }
                    } else {
                        trickQueued = false;
                        enterAirState(false);
                        kickRepeats = 0;
                    }
                    stateTime = SkateCanvas.now;
                }
                // Touching down before the kick ends is a crash, cause 2 with the stored segment
                // when on an obstacle, cause 0 otherwise. The same rule ends states 12, 13, 15 and
                // 16.
                if (stepVertical() && altitude <= groundY) {
                    if (onObstacle) {
                        crash(2, activeObstacle);
                    } else {
                        crash(0, 0);
                    }
                }
                break;
            case 12:
            case 15:
                if (SkateCanvas.now - stateTime > spinDelays[subStep]) {
                    // State 12 plays the spin frames forward from 0 to 3; state 15 starts at frame
                    // 3 and plays them backward to 0.
                    if (state == 12 && subStep < spinDelays.length - 1) {
                        subStep++;
                    } else if (state == 15 && subStep > 0) {
                        subStep--;
                    } else {
                        trickQueued = false;
                        enterAirState(false);
                    }
                    stateTime = SkateCanvas.now;
                }
                if (stepVertical() && altitude <= groundY) {
                    if (onObstacle) {
                        crash(2, activeObstacle);
                    } else {
                        crash(0, 0);
                    }
                }
                break;
            case 13:
                // Each loop runs frames 0 to 2, at least 250 ms, and increments loopCount.
                // Example: flipCount 3 ends after the third loop.
                if (SkateCanvas.now - stateTime > flipDelays[subStep]) {
                    if (subStep < flipDelays.length - 1) {
                        subStep++;
                    } else {
                        subStep = 0;
                        loopCount++;
                        if (flipCount <= loopCount) {
                            trickQueued = false;
                            enterAirState(false);
                            loopCount = 0;
                        }
                    }
                    stateTime = SkateCanvas.now;
                }
                if (stepVertical() && altitude <= groundY) {
                    // Flip counters are cleared here because crash does not reset them.
                    loopCount = 0;
                    flipCount = 0;
                    if (onObstacle) {
                        crash(2, activeObstacle);
                    } else {
                        crash(0, 0);
                    }
                }
                break;
            case 16:
                // Stages 0 and 1 advance one per delay unless tapLocked holds them; stage 2 ends
                // the trick.
                if (SkateCanvas.now - stateTime > wheelDelays[wheelStage]) {
                    if (wheelStage >= 2) {
                        trickQueued = false;
                        enterAirState(false);
                        int offset;
                        // Adds 640 until non-negative. Example: anchor 600 and xPos 20 give -580 +
                        // 640 = 60, worth 300 times the column-8 multiplier.
                        for (offset = xPos - trickAnchor; offset < 0; offset += 640) {
                        }
                        runPoints += offset * 5 * multiplierFor(8);
                        if (runPoints > 10) {
                            cMIDlet.playSound(4);
                        }
                    } else if (!tapLocked) {
                        subStep = (byte) ((subStep + 1) % 2);
                        wheelStage++;
                    }
                    stateTime = SkateCanvas.now;
                }
                if (stepVertical() && altitude <= groundY) {
                    if (onObstacle) {
                        crash(2, activeObstacle);
                    } else {
                        crash(0, 0);
                    }
                }
                break;
        }
    }

    /**
     * Main engine update, called once per frame.
     * Mode 0 initialises the run; mode 1 handles input, obstacle collisions
     * and the state machine.
     */
    static void update() {
        // Mode 0 runs once per start: it resets the engine, flags the HUD for redraw, unpauses,
        // then switches to mode 1.
        switch (mode) {
            case 0:
                reset();
                SkateCanvas.state = 1;
                SkateCanvas.hudDirty = true;

                mode = 1;
                SkateCanvas.levelTime = SkateCanvas.now;
                SkateCanvas.bufX = -1;
                SkateCanvas.bufY = -1;
                SkateCanvas.paused = false;
                break;
            case 1:
                // Releases are handled before presses, so a jump launched by a key 1 release is
                // already in state 2 when handleInput runs.
                handleRelease();
                handleInput();
                if (stumbled != 0) {
                    if (SkateCanvas.now - recoverStart > 3000L) {
                        stumbled = 0;
                    }
                }
                // Only the segment at obstacleIndex is tested each frame; passing its end advances
                // the index to the next segment.
                if (obstacleIndex < SkateCanvas.segmentCount) {
                    byte type = (byte) SkateCanvas.segments[obstacleIndex][1];
                    short start = SkateCanvas.segments[obstacleIndex][0];
                    // Types 0–2 and 23: being within the segment's width marks the skater as on
                    // it. Passing its end clears the flag and moves on.
                    if (type >= 0 && type <= 2 || type == 23) {
                        if (xPos >= start && xPos <= start + obstacleWidths[type]) {
                            onObstacle = true;
                            activeObstacle = obstacleIndex;
                        } else if (xPos > start + obstacleWidths[type]) {
                            onObstacle = false;
                            obstacleIndex++;
                        }
                    } else if (type <= 19) {
                        // Types 3–19 count as hits. Example: type 4 at start 100 has its box from
                        // 105 to 118, so xPos 85 to 137 with altitude at most base + 19 crashes,
                        // unless the skater is stumbling or already crashing.
                        if (xPos - 20 >= start + obstacleOffsets[type] + obstacleWidths[type]) {
                            obstacleIndex++;
                        } else if (xPos + 20 >= start + obstacleOffsets[type]
                                && altitude <= SkateCanvas.segments[obstacleIndex][2] + obstacleHeights[type]
                                && stumbled == 0 && state != 3) {
                            crash(1, obstacleIndex);
                        }
                    } else if (xPos >= start + obstacleOffsets[type] + obstacleWidths[type]) {
                        obstacleIndex++;
                        railActive = false;
                    }
                }
                // The state machine runs after the collision check, so a crash set here is
                // processed in the same frame.
                updateState();
                break;
        }
    }
}
