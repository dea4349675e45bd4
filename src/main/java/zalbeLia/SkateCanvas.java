/*
 * Runs a game with scored tricks on a 176 by 208 full-screen canvas as a state machine keyed by
 * the byte state. run() ticks at least every 75 ms: updateState advances menus, loading or the
 * run, and then a synchronous repaint lets paint draw the screen for the same state. Key events go
 * into keysDown and keysPending and are promoted once per frame, so updateState sees each press as
 * an edge. Track data from data.bin becomes segment, checkpoint and section tables, and tile maps
 * are copied into one shared byte buffer that a wrapping 192 by 192 back buffer draws from.
 * Progress, best scores and the sound setting live in one 64-byte record-store record.
 */
package zalbeLia;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game screen and main loop. One thread runs run() and calls paint() through serviceRepaints(), so
 * the static state is only touched between frames. keyPressed, which also closes the start and
 * result texts, is synchronized with updateState; keyReleased only sets bytes.
 */
public class SkateCanvas extends FullCanvas implements Runnable {
    /**
     * freeMode is true for a free tour run, which checks no goal and ends on the score screen.
     * onRampSection is recomputed every running frame on tracks above 3 from the current section's
     * ramp flag.
     */
    static boolean freeMode, onRampSection;
    /**
     * Static screens redraw only while repaint is set, and most paint cases clear it. While paused
     * is true keyPressed drops all input. resumeFlag sends the controls and quit screens back to
     * the pause menu instead of the main menu. firstRun routes the first started run through the
     * help image screen. hudDirty forces the top strip to be redrawn. While hidden is set the loop
     * skips both update and paint.
     */
    static boolean repaint = true, paused = false, runPending, resetPrompt, resumeFlag, firstRun, hudDirty, hidden;
    /**
     * Filled by loadMessage for kind 3 from one column of levelParams: [0] is the actor sprite
     * used as SkateEngine.animState, [1] its frame, [2] the frame of sprite 14 and [3] the column
     * index itself.
     */
    static byte selection[] = new byte[4];
    /**
     * Three rows of 17 columns, one column per intro text 17..33. loadMessage reads column
     * msgIndex - 17, so text 17 uses column 0 and text 33 uses column 16.
     */
    static final byte[][] levelParams = {
        {2, 8, 8, 4, 4, 4, 6, 6, 9, 9, 4, 5, 5, 5, 7, 7, 6},
        {2, 1, 1, 2, 2, 0, 3, 3, 0, 1, 0, 0, 4, 2, 2, 1, 1},
        {6, 8, 8, 0, 0, 1, 6, 6, 7, 7, 5, 4, 2, 3, 9, 10, 6}
    };
    /**
     * dataBytes is the text table: byte 0 holds the count n of length bytes, bytes 1..n hold the
     * lengths of texts 1..n, and the texts follow back to back. keysDown holds, per key, 0 for up,
     * 1 for a new press, 2 for held and -1 for released or consumed. keysPending holds a change
     * that arrived before the frame consumed the previous one.
     */
    static byte[] dataBytes = null, keysDown = new byte[7], keysPending = new byte[7], recordBytes = new byte[64];
    /**
     * On track 4 the finish slide adds speed / 2 to this each frame until it reaches 30, and
     * drawWorld moves the finish sprite left and up by it.
     */
    static byte finishOffset;
    /**
     * lastTrack is the track whose tables are already in segments and mapBytes, so loading the
     * same track again skips parsing and copying. soundOn is 8 or 9 and also indexes the labels:
     * menuItems[soundOn - 1] and pauseItems[soundOn - 3] give OFF for 8 and ON for 9. introStep
     * counts the 23 start-up load steps, and loadStep counts the eight per-run load steps.
     */
    static byte state, selectedLevel[] = {0, 0, 0, 0}, section = 0, phase = 0, lastTrack = -1, menuIndex = 0,
            menuChoice = 0, soundOn = 9, introStep, loadStep = 0;
    /**
     * Maps levels 1..6 to tracks through trackOfLevel[level - 1]; for example level 1 plays track
     * 4 and level 2 plays track 1.
     */
    final static byte[] trackOfLevel = {4, 1, 2, 5, 3, 6};

    /**
     * Tracks 1 to 3 use one map in slot 0, track 4 loops one ramp map in slot 1, and tracks 5 and
     * 6 switch between a ground map and a ramp map as sections change.
     */
    static byte level = 1, track = 4;
    /**
     * 1 when the goal was met and 2 when it was missed; paint picks the sliding or the dropping
     * banner from it.
     */
    static byte runResult;
    /**
     * A '#' in message starts a new line in drawLines; messageBuf is only used while placeholders
     * are being filled in.
     */
    static String message;
    static StringBuffer messageBuf;
    static String title;

    /**
     * Only the first seven menuItems are rows; the last two are appended to "SFX: " by soundOn,
     * and pauseItems work the same way with five rows. trickNames carry '#' line breaks for
     * drawLines and are inserted at '%', while trickLabels are the one-line forms for the pause
     * and free tour screens. pageLines has 35 entries, which drawPage splits into pages of 7, 11,
     * 9 and 8.
     */
    final static String[]
            menuItems = {
        "NEW GAME", "CONTINUE", "FREE TOUR", "CONTROLS", "SFX: ", "ABOUT", "EXIT", "OFF", "ON"
    },
            pauseItems = {
        "RESUME", "MENU", "CONTROLS", "SFX: ", "EXIT", "OFF", "ON"
    },
            teamNames = {
        "Skate Tribe", "Holly Grab", "Sam's Wears", "skategames.example", "Slamer Shoes", "114 Video"
    },
            trickNames = {
        "flip#", "grab#", "slide#", "ollie 360#", "wheeling#", "flip 360 & varial#flip "
    },
            trickLabels = {"flip", "grab", "slide", "ollie 360", "wheeling", "flip 360 & varial flip"},
            contestLabels = {"CONTEST", "SPONSOR"}, pageLines = {"",
        "www.skategames.example", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", ""
    },
            controlsText = {"Controls", "", "2&UP: trick",
        "4&LEFT: brake or trick", "6&RIGHT: forward or trick",
        "5&8&DOWN: jump or trick", "Select: call menu"
    };
    /**
     * aboutTimer counts paint calls on the about screen; aboutPage is the next page to draw.
     */
    static int aboutTimer, aboutPage;

    /**
     * Slots by load order: 0 splash, 1 digit strip, 2 menu art, 3 and 4 help images, 5 and 6 tile
     * sheets, 7 and 8 the sheets that tileRects and drawTiles cut obstacles and overlays from.
     */
    public static Image images[] = new Image[9];
    static Image tileSheet = null;
    /**
     * transitionPos is the width of the growing text box, 8 pixels more per frame up to 168.
     * rampDistance is the distance into the current ramp section. The shown* fields start at -2,
     * unlike the -1 that drawHud writes back when a trick expires. menuRow is 100 or 120 for the
     * contest and sponsor rows; menuY is 80 or 80 + lineHeight for the two options of the prompt
     * screens.
     */
    static int speed, bannerSpeed, bannerPos, transitionPos, animFrame, rampDistance, shownMoveIndex = -2, shownMoveRepeat = -2,
            shownScore = -2, menuRow = 100, menuY = 80;
    /**
     * All are System.currentTimeMillis values: levelTime marks the run start, pauseStart the
     * pause, shakeStart the start of banner and text waits, and trickShownTime the last frame a
     * trick label was drawn.
     */
    static long trickShownTime, indicatorTime, levelTime, pauseStart, shakeStart, now, prevNow;
    /**
     * Length of the previous frame in ms, kept between 75 and 225, used to turn the engine meter
     * into speed.
     */
    static int frameMs;
    static Random random;
    static SkateEngine game;
    static cMIDlet midlet;
    static Graphics graphics;
    static DirectGraphics directGraphics;
    final static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    final static short lineHeight = (short) smallFont.getHeight();
    /**
     * bigFont asks for the same face, style and size as smallFont, so bigLineHeight equals
     * lineHeight on a given device.
     */
    final static Font bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    final static short bigLineHeight = (short) bigFont.getHeight();

    /**
     * Row 0 holds the start x of each section and row 1 is 1 for a ramp section and 0 for ground.
     * pointCount is the number of entries, and the last start lies far past the track so the last
     * real section has an end to compare with.
     */
    static short[][] levelPoints = new short[2][8];
    /**
     * checkpointX and checkpointY describe the flat ground profile at half scale: an x is doubled
     * before comparing with xPos and a y is doubled to give groundY. checkpointCount is the number
     * of intervals, so the entry at index checkpointCount is the far end and must be set.
     */
    static short pointCount, checkpointX[] = new short[24], checkpointY[] = new short[24], checkpointCount = 0;
    static short cameraY;
    /**
     * segmentData holds the raw obstacle table of each track. segments holds the decoded rows of
     * the current track as {x, kind, height}, where kind indexes tileRects, spriteHeights and
     * tileVisible. segmentIndex is the first row not yet passed.
     */
    static byte[][] segmentData = new byte[6][];
    static short[][] segments = new short[50][3];
    static short segmentCount, segmentIndex;
    /**
     * checkIndex is the checkpoint interval where the last ground lookup matched, so the next
     * lookup starts there instead of at 0.
     */
    static int levelLength, checkIndex;
    final static int[] levelLengths = {3238, 3400, 6438, 6438, 6112, 6208};

    static int gcCounter = 0;
    /**
     * savedSelection[0] is 0 when the next goal is the contest and 1 when it is the sponsor goal,
     * and [1] is the level index 0..5. levelProgress[level][0 or 1] counts met contest and sponsor
     * goals up to 3, and bestScores keeps the best run per level and goal.
     */
    static byte[] savedSelection = new byte[2];
    static byte[][] levelProgress = new byte[6][2];
    static int[][] bestScores = new int[6][2];

    /**
     * Sprites 0..18 match the entries of /spts.bin. Sprites 0 to 9 are the actor animations whose
     * visibility and position sit in spriteShown, spriteX and spriteY; the higher ones are
     * overlays that paint places directly.
     */
    static SpriteAnimation[] sprites = new SpriteAnimation[19];
    static boolean[] spriteShown = new boolean[10];
    static int[] spriteX = new int[10], spriteY = new int[10];
    /**
     * One visibility flag and screen position per obstacle kind 0..23; paint sets them, and
     * updateState clears them every running frame. Kind 20 uses slots 20, 21 and onward in order,
     * so several can show at once.
     */
    static boolean[] tileVisible = new boolean[24];
    static int[] tileX = new int[24], tileY = new int[24];
    /**
     * Each row is {source x, source y, width, height, image slot} of an obstacle in images[7] or
     * images[8]; drawWorld clips to the width and height and offsets the sheet by the source
     * corner.
     */
    final static short[][] tileRects = {
        {72, 96, 37, 27, 7},
        {113, 0, 59, 36, 7},
        {0, 0, 75, 48, 8},
        {142, 76, 28, 11, 7},
        {118, 82, 23, 26, 7},
        {36, 46, 44, 39, 7},
        {66, 0, 47, 46, 7},
        {80, 46, 30, 47, 7},
        {36, 85, 36, 38, 7},
        {0, 35, 36, 52, 7},
        {36, 85, 36, 38, 7},
        {0, 87, 36, 36, 7},
        {141, 87, 31, 34, 7},
        {142, 36, 30, 40, 7},
        {0, 87, 36, 36, 7},
        {0, 87, 36, 36, 7},
        {109, 108, 25, 15, 7},
        {109, 108, 25, 15, 7},
        {109, 108, 25, 15, 7},
        {109, 108, 25, 15, 7},
        {0, 0, 66, 35, 7},
        {0, 0, 66, 35, 7},
        {0, 0, 66, 35, 7},
        {105, 0, 32, 16, 7}
    };
    /**
     * Drawn height of each kind, used to stand the obstacle on the ground line at screen y 196.
     */
    final static short[] spriteHeights = {
        25, 34, 42, 8, 22, 35, 40, 42, 35, 42, 34, 32, 27, 35, 30, 30, 12, 12, 12, 12, 34, 34, 34, 16
    };

    /**
     * drawWorld also draws the finish sprite while this is set in contest mode.
     */
    public static boolean finishing = false;

    /**
     * Both map slots share this buffer: slot 0 starts at 0 and slot 1 at 7000, so a slot 0 map may
     * hold up to 7000 tile bytes and a slot 1 map up to 2000.
     */
    static byte[] mapBytes = new byte[9000];
    static byte[][] mapChunks = new byte[6][];
    static int[] mapWidths = new int[6], mapHeights = new int[6];
    /**
     * mapPitch is the tile width of the map in each slot and is the row stride for every tile
     * lookup in that slot.
     */
    static int[] mapPitch = new int[2], mapRows = new int[2], mapOffsets = new int[2];
    /**
     * Which slot the background draws: drawWorld uses slot 0 whenever it is active, and paint
     * swaps the two flags when a track 5 or 6 section changes between ground and ramp. scrollX and
     * scrollY are each slot's map-pixel origin.
     */
    static boolean[] scrollActive = new boolean[2];
    static int[] scrollX = new int[2], scrollY = new int[2];
    /**
     * mapIndex is the slot that drawWorld chose for this frame, whose pitch tileAt and tileAtWrap
     * use; offsetX and offsetY shift map coordinates by section or by lap.
     */
    static int mapIndex, offsetX, offsetY;
    /**
     * Set by tileAtSection for one tile and cleared by drawTiles right after it draws the overlay,
     * so the flag never carries over to the next tile.
     */
    static boolean hasSpecial = false;
    static int specialDx, specialDy;

    /**
     * The back buffer keeps the tiles around the view in a wrapping layout. bufX, bufY, bufRight
     * and bufBottom are the map-pixel bounds of the 16-pixel-aligned tiles it holds, and a
     * negative bufX makes drawBackground fill it from scratch.
     */
    static Image backBuffer = null;
    static int bufX, bufY, bufRight, bufBottom;

    /**
     * Cleared before each repaint and set at the end of paint.
     */
    boolean painted = false;

    public SkateCanvas(cMIDlet app) {
        // The MIDlet is kept in a static field so run() can destroy it when the loop ends.
        midlet = app;
        random = new Random();
    }

    /**
     * No progress means the first contest goal of level 1 was never met.
     */
    static boolean isNoProgress() {
        return levelProgress[0][0] == 0;
    }

    /**
     * Everything is complete once the sponsor counter of the sixth level reaches 3.
     */
    static boolean isAllComplete() {
        return levelProgress[5][1] == 3;
    }

    /**
     * Picks the main menu row shown first: NEW GAME with no progress, FREE TOUR when all is
     * complete, CONTINUE otherwise.
     */
    static void chooseMenuState() {
        if (isNoProgress()) {
            menuChoice = 0;
        } else if (isAllComplete()) {
            menuChoice = 2;
        } else {
            menuChoice = 1;
        }
    }

    /**
     * Returns an integer from min to max inclusive; for example (3, 6) takes a non-negative value
     * modulo 4 and adds 3, giving 3..6.
     */
    static int randomInRange(int min, int max) {
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }

    /**
     * Chooses a text by kind and loads it into message with its placeholders filled. Kind 0 is the
     * run start text, 1 the goal met text and 2 the goal missed text, each picked for the contest
     * or sponsor goal by savedSelection[0]; kind 3 is the level intro, which also fills selection.
     * For kinds 0 to 3 the msgIndex argument is replaced; other kinds use it as given.
     */
    static void loadMessage(int msgIndex, int unused1, int unused2, int kind) {
        if (kind != 3) {
            if (savedSelection[0] == 0) {
                if (kind == 0) {
                    // A contest level already beaten once gets a different start text than a first
                    // attempt.
                    if (levelProgress[level - 1][0] >= 1) {
                        msgIndex = randomInRange(2, 2);
                    } else {
                        msgIndex = randomInRange(1, 1);
                    }
                } else if (kind == 1) {
                    msgIndex = randomInRange(3, 6);
                } else if (kind == 2) {
                    msgIndex = randomInRange(7, 8);
                }
            } else if (kind == 0) {
                msgIndex = randomInRange(12, 12);
            } else if (kind == 1) {
                msgIndex = randomInRange(13, 13);
            } else if (kind == 2) {
                msgIndex = randomInRange(14, 16);
            }
        } else {
            // Contest intros use text 17 on level 1 and any of 17..33 elsewhere; sponsor intros
            // use a fixed range per level.
            if (savedSelection[0] == 0) {
                if (level == 1) {
                    msgIndex = randomInRange(17, 17);
                } else {
                    msgIndex = randomInRange(17, 33);
                }
            } else {
                if (level == 1) {
                    msgIndex = randomInRange(18, 19);
                } else if (level == 2) {
                    msgIndex = randomInRange(25, 26);
                } else if (level == 3) {
                    msgIndex = randomInRange(27, 30);
                } else if (level == 4) {
                    msgIndex = randomInRange(23, 24);
                } else if (level == 5) {
                    msgIndex = randomInRange(20, 22);
                } else {
                    msgIndex = randomInRange(31, 32);
                }
            }
            // Text 17 maps to levelParams column 0, so every intro index chosen above falls inside
            // the 17-column table.
            selection[0] = levelParams[0][msgIndex - 17];
            selection[1] = levelParams[1][msgIndex - 17];
            selection[2] = levelParams[2][msgIndex - 17];
            selection[3] = (byte) (msgIndex - 17);
        }
        try {
            int offset = 0;
            try {
                // Byte 0 is the count of length bytes, so the texts start just after them. Summing
                // the lengths of texts 1..msgIndex-1 gives the offset; for example with lengths 5,
                // 7 and 4, text 3 starts 12 bytes after the length bytes and is 4 bytes long.
                byte recLen = dataBytes[offset++];
                int skip = 0;
                int start = offset + recLen;
                for (int k = 0; k < msgIndex - 1; k++) {
                    skip += dataBytes[1 + k];
                }
                message = new String(dataBytes, start + skip, dataBytes[msgIndex]);
                messageBuf = new StringBuffer(message);
                // '*' becomes the required score: the star turns into a space and the number is
                // inserted before it, so "get * pts" with a target of 500 reads "get 500  pts".
                // The column is 3 * selectedLevel[3] plus the goals already met, as in
                // updateBestScore.
                int starIndex = message.indexOf("*");
                if (starIndex != -1) {
                    messageBuf.setCharAt(starIndex, ' ');
                    messageBuf.insert(starIndex, SkateEngine.scoreTable
                            [level - 1][3 * selectedLevel[3]
                            + levelProgress[selectedLevel[2]][selectedLevel[3]]]);
                    message = messageBuf.toString();
                }
                // '|' becomes the team name of the selected level, inserted in front of the space
                // that replaces it.
                int barIndex = message.indexOf("|");
                if (barIndex != -1) {
                    messageBuf.setCharAt(barIndex, ' ');
                    messageBuf.insert(barIndex, teamNames[selectedLevel[2]]);
                    message = messageBuf.toString();
                }
                // '%' is handled the other way round: the index moves past the new space, so the
                // trick name lands after it.
                int pctIndex = message.indexOf("%");
                if (pctIndex != -1) {
                    messageBuf.setCharAt(pctIndex++, ' ');
                    messageBuf.insert(pctIndex, trickNames[selectedLevel[2]]);
                    message = messageBuf.toString();
                }
                // runPending is cleared on every successful load, and the run start sets it again
                // after its call; a read failure leaves message and runPending unchanged.
                messageBuf = null;
                runPending = false;
                return;
            } catch (Exception ex) {
                System.out.println("Fatal Error:Couldn't read text ");
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * data.bin entries 1..6 hold the raw obstacle table of each track. Only parseLevelTable decodes
     * them.
     */
    static void loadObstacleTables() {
        for (int i = 0; i < 6; i++) {
            segmentData[i] = cMIDlet.readEntry(1 + i, null, 0);
        }
    }

    /**
     * Reads a 2-byte count and then 6 bytes per obstacle: x and height are doubled to world units
     * and the kind is stored minus 10. A table with more than the 50 rows of segments throws on
     * the 51st and sends the game to state 7.
     */
    static void parseLevelTable(int trackIndex) {
        try {
            int offset = 0;
            segmentCount = (short) cMIDlet.readInt(segmentData[trackIndex], offset, 2);
            offset += 2;
            for (short s = 0; s < segmentCount; s++) {
                segments[s][0] = (short) (cMIDlet.readInt(segmentData[trackIndex], offset, 2) * 2);
                offset += 2;
                segments[s][1] = (short) (cMIDlet.readInt(segmentData[trackIndex], offset, 2) - 10);
                offset += 2;
                segments[s][2] = (short) (cMIDlet.readInt(segmentData[trackIndex], offset, 2) * 2);
                offset += 2;
            }
            return;
        } catch (Exception ex){state = 7;}
    }

    /**
     * data.bin entries 7..12 are tile maps, each with a 2-byte width, a 2-byte height and then the
     * tiles. The header is skipped when copied.
     */
    static void loadTrackData() {
        try {
            for (int i = 0; i < 6; i++) {
                mapChunks[i] = cMIDlet.readEntry(7 + i, null, 0);
                mapWidths[i] = cMIDlet.readInt(mapChunks[i], 0, 2);
                mapHeights[i] = cMIDlet.readInt(mapChunks[i], 2, 2);
            }
            mapOffsets[0] = 0;
            // Slot 1 (ramp and wrap maps) starts at 7000 in mapBytes. tileAtSection and tileAtWrap
            // add this offset by hand.
            mapOffsets[1] = 7000;
            return;
        } catch (Exception ex) {
        }
    }

    /**
     * Fills slot slot from map entry map: pitch and row count come from its header, and the tile
     * bytes after the 4-byte header go to the slot's offset in mapBytes. If the tiles do not fit,
     * arraycopy throws before copying anything and the exception is swallowed.
     */
    static void copyTrackData(int map, int slot) {
        try {
            mapPitch[slot] = mapWidths[map];
            mapRows[slot] = mapHeights[map];
            System.arraycopy(mapChunks[map], 4, mapBytes, mapOffsets[slot], mapChunks[map].length - 4);
        } catch (Exception ex) {
        }
    }

    /**
     * Draws up to six lines split at '#', one bigLineHeight apart going down. Once the text runs
     * out, start stays at its length and the remaining lines are empty strings; for example "a#b"
     * draws "a", "b" and four empty lines.
     */
    static void drawLines(int x, int y, String text) {
        int start = 0;
        graphics.setFont(bigFont);
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 208);
        for (int line = 0; line < 6; line++) {
            int indexOf = text.indexOf('#', start);
            if (indexOf == -1) {
                indexOf = text.length();
            }
            String part = text.substring(start, indexOf);
            graphics.drawString(part, x, y, Graphics.LEFT | Graphics.TOP);
            start = indexOf + 1;
            if (start > text.length()) {
                start = text.length();
            }
            y += bigLineHeight;
        }
    }

    /**
     * Four black copies offset one pixel left, right, down and up, then the colored text on top,
     * give a one-pixel outline.
     */
    static void drawOutlinedText(String text, int x, int y, int color) {
        graphics.setFont(smallFont);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(text, x - 1, y, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(text, x, y + 1, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(text, x, y - 1, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws value right-aligned with its right edge at x, one 12 by 13 cell per digit from
     * images[1]: the column is the digit, column 10 is the minus sign and digitRow picks the style
     * row. For example 305 at x 170 puts 5 at 158, 0 at 146 and 3 at 134. The do-while makes zero
     * draw a single 0.
     */
    static void drawNumber(int value, int x, int y, int digitRow) {
        int negative = 0;
        if (value < 0) {
            negative = 1;
            value = -value;
        }
        do {
            x -= 12;
            int digit = value % 10;
            value /= 10;
            graphics.setClip(x, y, 12, 13);
            graphics.drawImage(images[1], x - digit * 12, y - digitRow * 13, Graphics.LEFT | Graphics.TOP);
        } while (value > 0);
        if (negative != 0) {
            x -= 12;
            graphics.setClip(x, y, 12, 13);
            graphics.drawImage(images[1], x - 10 * 12, y - digitRow * 13, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Always stores a higher score as the best for the selected level and goal. Returns true only
     * in contest mode while fewer than three of that goal are met and the score reaches the next
     * target; a sponsor goal met twice compares with column 3 * 1 + 2 = 5.
     */
    static boolean updateBestScore() {
        if (SkateEngine.totalScore > bestScores[selectedLevel[2]][selectedLevel[3]]) {
            bestScores[selectedLevel[2]][selectedLevel[3]] = SkateEngine.totalScore;
        }
        if (!freeMode && levelProgress[selectedLevel[2]][selectedLevel[3]] < 3) {
            if (SkateEngine.totalScore >= SkateEngine.scoreTable[selectedLevel[2]][3
                    * selectedLevel[3] + levelProgress[selectedLevel[2]][selectedLevel[3]]]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Slot 0 scrolls on every track but 4 and slot 1 on tracks 4 to 6, so tracks 5 and 6 switch
     * both and drawWorld picks slot 0 first.
     */
    static void setScrolling(int flag) {
        if (track != 4) {
            scrollActive[0] = flag != 0;
        }
        if (track > 3) {
            scrollActive[1] = flag != 0;
        }
    }

    /**
     * White filled box with a black outline inset by one pixel.
     */
    static void drawRoundBox(int x, int y, int w, int h) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0xffffff);
        graphics.fillRoundRect(x, y, w, h, 4, 4);
        graphics.setColor(0);
        graphics.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 4, 4);
    }

    /**
     * Clears progress and the saved position but keeps the best scores, then writes the record.
     */
    static void resetRecords() {
        savedSelection[0] = 0;
        savedSelection[1] = 0;
        for (int i = 0; i < 6; i++) {
            levelProgress[i][0] = 0;
            levelProgress[i][1] = 0;
        }
        saveRecords();
    }

    /**
     * Creates the back buffer, loads images, sounds and the engine, reads saved records and moves
     * to state 15 with introStep 0, which paint turns into the state 4 load sequence.
     */
    void initGame() {
        System.gc();
        clearKeys();
        backBuffer = Image.createImage(192, 192);
        loadImage(6, "/f.png");
        loadImage(5, "/v.png");
        loadImage(3, "/v1.png");
        loadImage(4, "/v2.png");
        loadImage(7, "/o1.png");
        loadImage(8, "/o2.png");
        loadImage(2, "/menu.png");
        loadImage(1, "/number.png");
        cMIDlet.loadSounds();
        game = new SkateEngine();
        loadRecords();
        state = 15;
        introStep = 0;
        firstRun = true;
    }

    /**
     * A failed load leaves the slot null; state 18 checks images[3] and images[4] before it shows
     * the help screen.
     */
    static void loadImage(int index, String path) {
        try {
            images[index] = Image.createImage(path);
        } catch (Exception ex) {
            System.out.println("load image " + path + "err");
        }
    }

    /**
     * Runs one of 23 start-up steps, one per frame from state 4: 0 reads the text table, 1 the
     * obstacle tables, 2 the tile maps, 3 the three palette banks, and 4 to 22 load sprites 0 to
     * 18. Steps 0 and 4 open an index file that steps 3 and 22 close, so the steps must run in
     * order.
     */
    static void loadStage(int stage) {
        if (stage == 0) {
            cMIDlet.loadIndex("/data.bin");
            dataBytes = cMIDlet.readEntry(0, null, 0);
        } else if (stage == 1) {
            loadObstacleTables();
        } else if (stage == 2) {
            loadTrackData();
        } else if (stage == 3) {
            SpriteAnimation.loadBank("/0.pal", 0);
            SpriteAnimation.loadBank("/1.pal", 1);
            SpriteAnimation.loadBank("/2.pal", 2);
            cMIDlet.closeResource();
        } else {
            stage -= 4;
            if (stage == 0) {
                cMIDlet.loadIndex("/spts.bin");
            }
            // Sprites 0 to 9 use bank 0, sprites 10, 11 and 18 bank 1, and sprites 12 to 17 bank
            // 2.
            if (stage < 10) {
                loadActor(stage, 0);
            } else if (stage < 12) {
                loadActor(stage, 1);
            } else if (stage < 18) {
                loadActor(stage, 2);
            } else if (stage == 18) {
                loadActor(stage, 1);
                cMIDlet.closeResource();
            }
        }
    }

    // Brakes the skater after the finish line; true once it has come to rest.
    public boolean isTransitionDone() {
        finishing = true;
        // Track 4 slides the finish in by finishOffset until it reaches 30; other tracks roll on
        // until 40 units past the finish line. Meanwhile engine states 5 and 6 are cut to -1 and
        // the meter drops 10 per frame to 15, so 42 goes to 32, 22 and then 15.
        if (track == 4) {
            if (finishOffset < 30) {
                if (SkateEngine.state == 6
                        || SkateEngine.state == 5) {
                    SkateEngine.state = -1;
                }
                if (SkateEngine.meter > 15) {
                    SkateEngine.meter -= 10;
                }
                if (SkateEngine.meter < 15 && SkateEngine.state != 3) {
                    SkateEngine.meter = 15;
                }
                finishOffset += (speed / 2);
                return false;
            }
        } else if (SkateEngine.xPos < 50 + levelLength + 40) {
            if (SkateEngine.state == 6 || SkateEngine.state == 5) {
                SkateEngine.state = -1;
            }
            if (SkateEngine.meter > 15) {
                SkateEngine.meter -= 10;
            }
            if (SkateEngine.meter < 15 && SkateEngine.state != 3) {
                SkateEngine.meter = 15;
            }
            return false;
        }
        // After the slide the method keeps the meter at 0 and returns false until the engine state
        // is -1; only then is finishRun called.
        if (SkateEngine.state != -1) {
            if (SkateEngine.meter > 0) {
                SkateEngine.meter = 0;
            }
            return false;
        }
        return true;
    }

    /**
     * Commits the score, then waits while a landing is still being counted or a trick label was
     * drawn less than 2 s ago. In contest mode it decides the result once, while runPending is
     * set: it stores the result, loads the matching text, sets the banner frame and sound, and
     * restarts the banner. Free tour goes to the score screen, state 5, instead.
     */
    public void finishRun() {
        if (SkateEngine.meter > 0) {
            SkateEngine.meter = 0;
        }
        SkateEngine.commitScore();
        if (SkateEngine.landed || (now - trickShownTime) <= 2000) {
            return;
        }
        repaint = true;
        paused = false;
        if (!freeMode) {
            if (runPending) {
                if (updateBestScore()) {
                    runResult = 1;
                    loadMessage(4, 0, 0, 1);
                    runPending = false;
                    sprites[10].setFrame(2);
                    cMIDlet.playSound(6);
                } else {
                    runResult = 2;
                    loadMessage(7, 0, 0, 2);
                    runPending = false;
                    sprites[10].setFrame(1);
                    cMIDlet.playSound(7);
                }
                bannerSpeed = 0;
                // Phases below 6 drop to -1, so the next paints animate the banner and then grow
                // the result box, which moves phase on to 6.
                if (phase < 6) {
                    clearKeys();
                    phase = -1;
                }
            }
        } else {
            updateBestScore();
            state = 5;
        }
        tileVisible[2] = false;
    }

    /**
     * Once finishing is set by isTransitionDone, the run stays over. Track 4 ends after 53 s, or as
     * soon as the contest goal is met, but only once the skater has gone 300 units into the ramp
     * and is idle (state -1 or 6). Other tracks end at 50 + levelLength, but never on a ramp
     * section.
     */
    public boolean isRunOver() {
        if (finishing) {
            return true;
        } else if (track == 4) {
            if ((now - levelTime >= 53000 || !freeMode
                    && SkateEngine.totalScore >= SkateEngine.scoreTable[level - 1]
                    [3 * selectedLevel[3] + levelProgress[selectedLevel[2]][selectedLevel[3]]])
                    && rampDistance > 300
                    && (SkateEngine.state == -1
                    || SkateEngine.state == 6)) {
                return true;
            }
        } else if (!onRampSection && SkateEngine.xPos >= 50 + levelLength) {
            return true;
        }
        return false;
    }

    /**
     * When the run is over, input is blocked and cleared, stumbling stops, and the finish slide
     * runs until isTransitionDone lets finishRun go. Otherwise, on tracks 4 to 6, the ramp meter
     * rules below apply.
     */
    public void updateCamera() {
        if (isRunOver()) {
            paused = true;
            clearKeys();
            SkateEngine.stumbled = 0;
            if (isTransitionDone()) {
                finishRun();
            }
        } else if (track > 3) {
            // The meter grows only on a ramp section with groundY 0, phase -2 and the engine not
            // in state 5 or 3: it rises 4 per frame and is set to 80 once past 78, so 76 goes to
            // 80, and 78 goes to 82 and back to 80 a frame later. Elsewhere off a ramp it falls 4
            // per frame while at 68 or more.
            if (levelPoints[1][section] != 1 && !onRampSection || SkateEngine.groundY != 0
                    || phase != -2 || SkateEngine.state == 5
                    || SkateEngine.state == 3) {
                if (!onRampSection && SkateEngine.meter >= 68) {
                    SkateEngine.meter -= 4;
                }
            } else if (SkateEngine.meter <= 78) {
                SkateEngine.meter += 4;
            } else {
                SkateEngine.meter = 80;
            }
        }
    }

    /**
     * Paints the splash, state 16, before the slow initGame, then loops until state 3. Each frame
     * runs updateState, promotes keys, repaints synchronously and sleeps to at least 75 ms; after
     * the loop the MIDlet is destroyed.
     */
    public void run() {
        state = 16;
        repaint();
        serviceRepaints();
        initGame();
        while (state != 3) {
            prevNow = now;
            now = System.currentTimeMillis();
            if (!hidden) {
                updateState();
                // Key promotion after the update: a press seen this frame becomes held (2), except
                // soft keys 4 and 6, which become -1 so one press acts once; a -1 becomes 0; a
                // pending change replaces the state. A press and release between frames leaves
                // keysDown 1 and keysPending -1, so updateState sees the press once and the
                // promotion then sets -1.
                for (int i = 0; i < 7; i++) {
                    if (keysPending[i] == 0) {
                        if (keysDown[i] == 1) {
                            if (i != 4 && i != 6) {
                                keysDown[i] = 2;
                            } else {
                                keysDown[i] = -1;
                            }
                        } else if (keysDown[i] == -1) {
                            keysDown[i] = 0;
                        }
                    } else {
                        keysDown[i] = keysPending[i];
                        keysPending[i] = 0;
                    }
                }
                painted = false;
                repaint();
                serviceRepaints();
            }
            // System.gc runs after more than 30 frames when the frame was short, and after more
            // than 50 when it already took 75 ms or more.
            gcCounter++;
            frameMs = (int) (System.currentTimeMillis() - now);
            if (frameMs < 75) {
                if (gcCounter > 30) {
                    gcCounter = 0;
                    System.gc();
                }
            } else if (gcCounter > 50) {
                gcCounter = 0;
                System.gc();
            }
            frameMs = (int) (System.currentTimeMillis() - now);
            if (frameMs < 75) {
                try {
                    Thread.sleep(75 - frameMs);
                } catch (Exception ex) {
                }
            }
            // The clamped length feeds the next frame's speed, so a stall longer than 225 ms moves
            // the skater as if only 225 ms had passed.
            frameMs = (int) (System.currentTimeMillis() - now);
            if (frameMs < 75) {
                frameMs = 75;
            } else if (frameMs > 225) {
                frameMs = 225;
            }
        }
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Only the running state with phase at or below 0 can pause; pauseStart lets resume shift the
     * run timers by the pause length.
     */
    void pauseGame() {
        if (state == 1 && phase <= 0) {
            state = 2;
            pauseStart = now;
            resumeFlag = true;
            repaint = true;
        }
    }

    /**
     * Drops every image reference and saves the record.
     */
    void releaseImages() {
        for (byte i = 0; i < images.length; i++) {
            images[i] = null;
        }
        saveRecords();
    }

    /**
     * Advances the current screen by one frame from keysDown: key 0 is up, 1 down (and 5 while
     * running), 2 left, 3 right, 4 the left soft key and 6 the right soft key or fire. State 1,
     * the running game, gets its movement step after the switch. Synchronized with keyPressed,
     * which also changes state and phase.
     */
    synchronized void updateState() {
        switch (state) {
            // Pause menu: rows 0..4 with row 2 skipped both ways, so down from 1 lands on 3 and up
            // from 3 lands on 1.
            case 2:
                if (keysDown[6] >= 1) {
                    switch (menuIndex) {
                        case 0:
                            state = 1;
                            hudDirty = true;
                            // Resume shifts every run timer by the pause length, so a 4000 ms
                            // pause adds 4000 to levelTime and the 53 s limit leaves it out.
                            // keysDown[6] becomes -1 so the same press does not pause again.
                            SkateEngine.recoverStart += now - pauseStart;
                            levelTime += now - pauseStart;
                            shakeStart += now - pauseStart;
                            resumeFlag = false;
                            keysDown[6] = -1;
                            break;
                        case 1:
                            state = 14;
                            menuIndex = 0;
                            clearKeys();
                            resumeFlag = false;
                            chooseMenuState();
                            break;
                        case 2:
                            break;
                        case 3:
                            if (soundOn == 8) {
                                soundOn = 9;
                            } else {
                                soundOn = 8;
                            }
                            break;
                        case 4:
                            clearKeys();
                            state = 8;
                            break;
                    }
                    cMIDlet.playSound(2);
                    repaint = true;
                } else if (keysDown[3] >= 1 || keysDown[1] >= 1) {
                    keysDown[3] = -1;
                    keysDown[1] = -1;
                    menuIndex = (byte) ((menuIndex + 1) % 5);
                    if (menuIndex == 2) {
                        menuIndex = 3;
                    }
                    cMIDlet.playSound(1);
                    repaint = true;
                } else if (keysDown[2] >= 1 || keysDown[0] >= 1) {
                    keysDown[2] = -1;
                    keysDown[0] = -1;
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 4;
                    } else if (menuIndex == 2) {
                        menuIndex = 1;
                    }
                    cMIDlet.playSound(1);
                    repaint = true;
                }
                break;
            // Start-up loading: one loadStage step per frame; after step 22 the main menu opens
            // with sound 0.
            case 4:
                loadStage(introStep);
                introStep++;
                if (introStep == 23) {
                    state = 14;
                    repaint = true;
                    cMIDlet.playSound(0);
                    chooseMenuState();
                    clearKeys();
                }
                break;
            // Free tour score screen: the right soft key returns to level selection.
            case 5:
                if (keysDown[6] >= 1) {
                    state = 7;
                    repaint = true;
                }
                break;
            // Free tour level select: the left soft key returns to the menu, up and down pick the
            // contest (100) or sponsor (120) row, and left and right change the level 1..6 and its
            // track. GO is accepted only for a level whose contest goal was met at least once.
            case 7:
                if (keysDown[4] >= 1) {
                    keysDown[4] = -1;
                    state = 14;
                    cMIDlet.playSound(3);
                    repaint = true;
                    break;
                } else if (keysDown[6] >= 1) {
                    cMIDlet.playSound(2);
                    if (levelProgress[level - 1][0] > 0) {
                        if (menuRow == 100) {
                            selectedLevel[3] = 0;
                        } else {
                            selectedLevel[3] = 1;
                        }
                        selectedLevel[2] = (byte) (level - 1);
                        repaint = true;
                        state = 12;
                    }
                    break;
                } else if (keysDown[0] >= 1) {
                    keysDown[0] = -1;
                    if (menuRow != 100) {
                        cMIDlet.playSound(2);
                        menuRow = 100;
                        repaint = true;
                    }
                    break;
                } else if (keysDown[1] >= 1) {
                    keysDown[1] = -1;
                    if (menuRow != 120) {
                        cMIDlet.playSound(2);
                        menuRow = 120;
                        repaint = true;
                    }
                    break;
                } else if (keysDown[3] >= 1) {
                    keysDown[3] = -1;
                    if (level < 6) {
                        cMIDlet.playSound(1);
                        level++;
                        track = trackOfLevel[level - 1];
                        repaint = true;
                    }
                    break;
                } else if (keysDown[2] >= 1) {
                    keysDown[2] = -1;
                    if (level > 1) {
                        cMIDlet.playSound(1);
                        level--;
                        track = trackOfLevel[level - 1];
                        repaint = true;
                    }
                }
                break;
            // Quit prompt: NO returns to the pause menu or the main menu by resumeFlag; YES sets
            // state 3, which ends the loop in run().
            case 8:
                if (keysDown[4] >= 1) {
                    if (resumeFlag) {
                        state = 2;
                    } else {
                        state = 14;
                    }
                    repaint = true;
                    cMIDlet.playSound(3);
                } else {
                    if (keysDown[6] >= 1) {
                        state = 3;
                    }
                    break;
                }
                break;
            // Per-run loading, one step per frame so the progress bar can advance: reset sprites
            // and set up track tables, parse obstacles and copy maps unless lastTrack already
            // matches, load the intro text in contest mode, pick the tile sheet and start.
            case 9:
                switch (loadStep) {
                    case 0:
                        resetLevel();
                        setupTrack();
                        loadStep++;
                        break;
                    case 1:
                        // Same track as before: the parsed table and the maps are still in place,
                        // so steps 2 to 4 are skipped.
                        if (lastTrack == track) {
                            tileVisible[2] = false;
                            loadStep = 5;
                            break;
                        }
                        loadStep++;
                        break;
                    case 2:
                        parseLevelTable(track - 1);
                        loadStep++;
                        break;
                    // Slot 1 gets map 4 for track 4 and map 5 for tracks 5 and 6; slot 0 gets map
                    // track - 1 for tracks 1 to 3 and map 3 for tracks 5 and 6. Scrolling stays
                    // off until the run starts.
                    case 3:
                        if (track > 3) {
                            if (track != 5 && track != 6) {
                                copyTrackData(4, 1);
                            } else {
                                copyTrackData(5, 1);
                            }
                            scrollActive[1] = false;
                        }
                        loadStep++;
                        break;
                    case 4:
                        if (track != 4) {
                            if (track != 6 && track != 5) {
                                copyTrackData(track - 1, 0);
                            } else {
                                copyTrackData(3, 0);
                            }
                            scrollActive[0] = false;
                        }
                        lastTrack = track;
                        loadStep++;
                        break;
                    case 5:
                        if (!freeMode) {
                            loadMessage(0, 0, 0, 3);
                        }
                        loadStep++;
                        break;
                    case 6:
                        if (track <= 3) {
                            tileSheet = images[5];
                        } else {
                            tileSheet = images[6];
                        }
                        loadStep++;
                        break;
                    // Contest mode opens the intro screen, state 18, with the actor and labels
                    // from selection; free tour starts the run at once with phase -2 and scrolling
                    // on.
                    case 7:
                        state = -1;
                        if (!freeMode) {
                            state = 18;
                            paused = false;
                            setScrolling(0);
                            SkateEngine.animState = selection[0];
                            sprites[selection[0]].setFrame(selection[1]);
                            // The actor's right edge is placed at x 171, 5 pixels from the screen
                            // edge.
                            spriteX[selection[0]] = 171 - sprites[selection[0]].width;
                            spriteY[selection[0]] = 35;
                            spriteShown[selection[0]] = true;
                            sprites[14].setFrame(selection[2]);
                            sprites[14].setPosition(8, 7);
                            if (selection[2] == 6 && selection[3] != 0) {
                                sprites[15].setFrame(0);
                                sprites[15].setPosition(58, 9);
                            }
                        } else {
                            phase = -2;
                            SkateEngine.mode = 0;
                            SkateEngine.update();
                            setScrolling(1);
                        }
                        clearKeys();
                        loadStep = 0;
                        break;
                }
                break;
            // Free tour goal screen: BACK returns to level select and GO goes through the loading
            // screen, state 17.
            case 12:
                if (keysDown[4] >= 1) {
                    state = 7;
                    repaint = true;
                    cMIDlet.playSound(3);
                } else {
                    if (keysDown[6] >= 1) {
                        state = 17;
                    }
                    break;
                }
                break;
            // Controls screen: BACK returns to wherever it was opened from.
            case 13:
                if (keysDown[4] >= 1) {
                    if (resumeFlag) {
                        state = 2;
                    } else {
                        state = 14;
                    }
                    repaint = true;
                }
                break;
            // Main menu. NEW GAME with saved progress opens the reset prompt; without progress it
            // falls through to CONTINUE, which loads the saved level and goal. The menu redraws
            // every frame, which keeps the blinking icon moving.
            case 14:
                if (keysDown[6] >= 1) {
                    cMIDlet.stopSound();
                    switch (menuChoice) {
                        case 0:
                            if (!isNoProgress()) {
                                state = 19;
                                resetPrompt = true;
                                freeMode = false;
                                break;
                            }
                        case 1:
                            state = 15;
                            level = (byte) (savedSelection[1] + 1);
                            selectedLevel[2] = savedSelection[1];
                            selectedLevel[3] = savedSelection[0];
                            track = trackOfLevel[level - 1];
                            freeMode = false;
                            break;
                        case 2:
                            state = 7;
                            level = 1;
                            track = trackOfLevel[level - 1];
                            freeMode = true;
                            menuRow = 100;
                            break;
                        case 3:
                            state = 13;
                            break;
                        case 4:
                            if (soundOn == 8) {
                                soundOn = 9;
                                cMIDlet.playSound(0);
                            } else {
                                soundOn = 8;
                                cMIDlet.stopSound();
                            }
                            break;
                        case 5:
                            state = 23;
                            aboutPage = 0;
                            aboutTimer = 0;
                            break;
                        case 6:
                            state = 8;
                            break;
                    }
                    clearKeys();
                } else if (keysDown[3] >= 1 || keysDown[1] >= 1) {
                    keysDown[3] = -1;
                    keysDown[1] = -1;
                    menuChoice = (byte) ((menuChoice + 1) % 7);
                    if (menuChoice == 1) {
                        if (isNoProgress()) {
                            menuChoice = 3;
                        } else if (isAllComplete()) {
                            menuChoice = 2;
                        }
                    }
                    cMIDlet.playSound(1);
                } else if (keysDown[2] >= 1 || keysDown[0] >= 1) {
                    keysDown[2] = -1;
                    keysDown[0] = -1;
                    menuChoice--;
                    if (menuChoice < 0) {
                        menuChoice = 6;
                    } else if (isNoProgress() && menuChoice == 2
                            || isAllComplete() && menuChoice == 1) {
                        menuChoice = 0;
                    }
                    cMIDlet.playSound(1);
                }
                repaint = true;
                break;
            // Intro screen: GO on the first run, or on a contest goal, shows the help image when
            // both help images loaded; otherwise it starts the run at phase 0, which first grows
            // the start text box.
            case 18:
                if (keysDown[4] >= 1) {
                    state = 14;
                    cMIDlet.playSound(3);
                    repaint = true;
                } else {
                    if (keysDown[6] >= 1) {
                        if (firstRun || selectedLevel[3] == 0) {
                            firstRun = false;
                            if (images[3] != null && images[4] != null) {
                                state = 25;
                                repaint = true;
                                break;
                            }
                        }
                        SkateEngine.mode = 0;
                        SkateEngine.update();
                        loadMessage(1, 0, 0, 0);
                        sprites[10].setFrame(0);
                        sprites[11].setFrame(0);
                        phase = 0;
                        runPending = true;
                        repaint = true;
                        setScrolling(1);
                        break;
                    }
                    break;
                }
                break;
            // Prompt after a result or on NEW GAME. With resetPrompt the first option keeps the
            // data and the second resets it and starts level 1's contest goal. When all is
            // complete it returns to the menu on FREE TOUR. Otherwise the first option starts the
            // saved level and goal and the second returns to the menu.
            case 19:
                if (keysDown[6] >= 1) {
                    if (resetPrompt) {
                        if (menuY == 80) {
                            state = 14;
                            resetPrompt = false;
                        } else {
                            resetPrompt = false;
                            resetRecords();
                            state = 15;
                            level = (byte) (savedSelection[1] + 1);
                            selectedLevel[2] = savedSelection[1];
                            selectedLevel[3] = savedSelection[0];
                            track = trackOfLevel[level - 1];
                        }
                    } else if (isAllComplete()) {
                        state = 14;
                        menuChoice = 2;
                    } else if (menuY == 80) {
                        state = 15;
                        level = (byte) (savedSelection[1] + 1);
                        selectedLevel[2] = savedSelection[1];
                        selectedLevel[3] = savedSelection[0];
                        track = trackOfLevel[level - 1];
                    } else {
                        state = 14;
                        chooseMenuState();
                    }
                    menuY = 80;
                    repaint = true;
                    break;
                } else if (keysDown[0] >= 1) {
                    keysDown[0] = -1;
                    if (menuY != 80) {
                        menuY = 80;
                        repaint = true;
                        cMIDlet.playSound(2);
                    }
                    break;
                } else if (keysDown[1] >= 1) {
                    keysDown[1] = -1;
                    if (menuY != 80 + lineHeight) {
                        menuY = 80 + lineHeight;
                        repaint = true;
                        cMIDlet.playSound(2);
                    }
                    break;
                }
                break;
            // About pages: BACK ends them early.
            case 23:
                if (keysDown[4] >= 1) {
                    state = 14;
                    repaint = true;
                }
                break;
            // Help image: any key starts the run the same way the intro screen does.
            case 25:
                if (keysDown[4] >= 1 || keysDown[6] >= 1
                        || keysDown[1] >= 1 || keysDown[0] >= 1
                        || keysDown[2] >= 1 || keysDown[3] >= 1) {
                    cMIDlet.playSound(2);
                    SkateEngine.mode = 0;
                    SkateEngine.update();
                    loadMessage(1, 0, 0, 0);
                    sprites[10].setFrame(0);
                    sprites[11].setFrame(0);
                    phase = 0;
                    runPending = true;
                    repaint = true;
                    setScrolling(1);
                    clearKeys();
                    break;
                }
                break;
        }
        // Running frame: the right soft key pauses only once the run itself (phase below 0) is
        // under way; then the skater moves by speed and follows the ground.
        if (state == 1) {
            if (keysDown[6] >= 1 && phase < 0) {
                pauseGame();
            }
            // Example: meter 40 at 75 ms gives 40 * 75 >> 8 = 11. The cap is 24 on a ramp section
            // or track 4 and 16 elsewhere. xPos moves half of this.
            speed = SkateEngine.meter * frameMs >> 8;
            if (onRampSection || track == 4) {
                if (speed > 24) {
                    speed = 24;
                }
            } else if (speed > 16) {
                speed = 16;
            }
            SkateEngine.xPos += (speed / 2);
            // rampDistance grows with xPos only on ramp sections of tracks 4 to 6.
            if (track > 3 && levelPoints[1][section] == 1) {
                rampDistance += speed / 2;
            }
            updateCamera();
            // Ground lookup from the last matched interval: if xPos is before it or past the far
            // end the scan stops with no change; otherwise the interval holding xPos sets groundY.
            // On track 2, xPos 1150 lies in [572 * 2, 576 * 2], so groundY becomes 2 * 2 = 4.
            for (int segIdx = checkIndex; segIdx < checkpointCount; segIdx++) {
                if (SkateEngine.xPos < checkpointX[segIdx] * 2
                        || SkateEngine.xPos > checkpointX[checkpointCount] * 2) {
                    segIdx = checkpointCount;
                } else if (SkateEngine.xPos >= checkpointX[segIdx] * 2 && SkateEngine.xPos <= checkpointX[segIdx + 1] * 2) {
                    SkateEngine.groundY = checkpointY[segIdx] * 2;
                    checkIndex = segIdx;
                    segIdx = checkpointCount;
                }
            }
            // Section tracking on tracks 4 to 6. Track 4 is one endless ramp: every 640 units of
            // rampDistance the skater returns to xPos 50, obstacles and checkpoints restart, and
            // offsetX and offsetY move one lap (640, 160) for tileAtWrap. On tracks 5 and 6 each
            // section change steps offsetX through 416, 1184, 2848, 3616, 5280 and 6048 with
            // offsetY 0, 192, 192, 384, 384 and 576.
            if (track > 3) {
                for (int pt = section; pt < pointCount; pt++) {
                    if (SkateEngine.xPos < levelPoints[0][pt]
                            || SkateEngine.xPos > levelPoints[0][pointCount - 1]) {
                        pt = pointCount - 1;
                    } else if (SkateEngine.xPos >= levelPoints[0][pt] && SkateEngine.xPos <= levelPoints[0][pt + 1]) {
                        if (track == 4) {
                            if (rampDistance > 640) {
                                rampDistance -= 640;
                                SkateEngine.xPos = 50;
                                SkateEngine.obstacleIndex = 0;
                                segmentIndex = 0;
                                checkIndex = 0;
                                offsetX += 640;
                                offsetY += 160;
                            }
                        } else if (section != pt) {
                            section = (byte) pt;
                            if (offsetX == 0) {
                                offsetX = 416;
                                offsetY = 0;
                            } else if (offsetX == 1184) {
                                offsetX = 2848;
                                offsetY = 192;
                            } else if (offsetX == 3616) {
                                offsetX = 5280;
                                offsetY = 384;
                            } else if (offsetX == 416) {
                                offsetX = 1184;
                                offsetY = 192;
                            } else if (offsetX == 2848) {
                                offsetX = 3616;
                                offsetY = 384;
                            } else if (offsetX == 5280) {
                                offsetX = 6048;
                                offsetY = 576;
                            }
                            // rampDistance restarts as the distance into the new section; entering
                            // at xPos 470 with offsetX 416 gives 4.
                            rampDistance = SkateEngine.xPos - offsetX - 50;
                        }
                        pt = pointCount - 1;
                    }
                }
            }
            // cameraY holds the negated ground height. Screen positions subtract it, so higher
            // ground moves the view down.
            cameraY = (short) -SkateEngine.groundY;
            if (track > 3) {
                if (levelPoints[1][section] == 1) {
                    cameraY += 16;
                    if (rampDistance > 638) {
                        // Near the end of a 640-unit ramp the view rises. Example: rampDistance 700
                        // gives 16 - (700 - 638) / 4 = 16 - 15.
                        cameraY -= (rampDistance - 688 + 50) / 4;
                    }
                    onRampSection = true;
                } else {
                    onRampSection = false;
                }
            }
            // Walks obstacles from the first one not yet passed up to the right screen edge, which
            // is xPos - 50 + 176 because the skater stands at screen x 50. On ramp sections of
            // tracks 5 and 6 no obstacle is processed.
            short segStart = segmentIndex;
            final int worldX = SkateEngine.xPos - 50 + 176;
            for (; segStart < segmentCount;
                    segStart++) {
                if (segments[segStart][0] > worldX) {
                    break;
                }
                if (onRampSection && track != 4) {
                    break;
                }
                short[] seg = segments[segStart];
                if (worldX >= seg[0]) {
                    switch (seg[1]) {
                        case 0:
                        case 1:
                        case 2:
                        case 23:
                            // Kinds 0, 1, 2 and 23 are slopes: over their width groundY climbs one
                            // unit per two of x, so an obstacle at x 1000 with height 0 gives
                            // groundY 10 at xPos 1020.
                            if (SkateEngine.xPos >= seg[0] && SkateEngine.xPos <= seg[0] + SkateEngine.obstacleWidths[seg[1]]) {
                                SkateEngine.groundY = seg[2] + (SkateEngine.xPos - seg[0]) / 2;
                            }
                            break;
                    }
                    // An obstacle counts as passed once xPos - 50 is beyond its right edge, which
                    // moves the start of later scans.
                    if (SkateEngine.xPos - 50 > seg[0] + tileRects[seg[1]][2]) {
                        segmentIndex++;
                    }
                }
            }
            // Visibility is cleared here and rebuilt by paint in the same frame before drawWorld
            // runs.
            for (int slot = 0; slot <= 23; slot++) {
                tileVisible[slot] = false;
            }
            // The engine steps only while phase is -2 and the canvas has not moved to the score
            // screen, state 5; otherwise levelTime follows now, so the 53 s limit counts from the
            // start of the run.
            if (state != 5 && phase == -2) {
                SkateEngine.update();
            } else {
                levelTime = now;
            }
        }
    }

    /**
     * About pages are slices of pageLines: 0..6, 7..17, 18..26 and 27..34.
     */
    static void drawPage(int page) {
        drawBackdrop(false, false, true);
        int textX = 20, textY = 25, first = 0, count = 0;
        switch (page) {
            case 0:
                first = 0;
                count = 7;
                break;
            case 1:
                first = 7;
                count = 11;
                break;
            case 2:
                first = 18;
                count = 9;
                break;
            case 3:
                first = 27;
                count = 8;
                break;
        }
        for (int line = 0; line < count; line++) {
            drawOutlinedText(pageLines[first + line], textX, textY + lineHeight * line, 0xffffff);
        }
    }

    /**
     * Draws the seven controls lines one lineHeight apart with a BACK label.
     */
    static void drawControls() {
        drawBackdrop(false, false, true);
        int textX = 20, textY = 25, count = 7;
        for (int line = 0; line < count; line++) {
            drawOutlinedText(controlsText[line], textX, textY
                    + lineHeight * line, 0xffffff);
        }
        drawSoftKeys("BACK", null);
    }

    /**
     * Paints the menu backdrop: a strip in color 85 on the right, a left area with a solid top
     * down to y 120 and a darkening gradient below, then parts of images[2]. The gradient scales
     * each channel by 80 / (y - 40), so at y 207 red is 218 * 80 / 167 = 104. The flags add the
     * panel, tab and bottom bar parts.
     */
    static void drawBackdrop(boolean showPanel, boolean showTab, boolean showBar) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(85);
        graphics.fillRect(95, 0, 81, 208);
        int r = 218, g = 36, horizon = 120, fade = 40;

        graphics.setColor(r, g, 0);
        graphics.fillRect(0, 0, 95, horizon);
        int span = horizon - fade;
        for (int y = horizon; y < 208; y++) {
            graphics.setColor(r * span / (y - fade), g * span / (y - fade), 0);
            graphics.drawLine(0, y, 95, y);
        }
        graphics.setClip(90, 0, 95, 104);
        graphics.drawImage(images[2], 0, 0, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(90, 104, 95, 208);
        graphics.drawImage(images[2], 0, 104, Graphics.LEFT | Graphics.TOP);

        if (showPanel) {
            graphics.setClip(5, 10, 65, 108);
            graphics.drawImage(images[2], 5, 10, Graphics.LEFT | Graphics.TOP);
        }
        if (showTab) {
            graphics.setClip(80, 40, 96, 82);
            graphics.drawImage(images[2], 80, -69, Graphics.LEFT | Graphics.TOP);
        }
        if (showBar) {
            graphics.setClip(40, 190, 95, 14);
            graphics.drawImage(images[2], 40, -1, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Cuts an icon from images[2]: by default the 19 by 18 cell at x 67, y icon * 25, with other
     * sizes or places for icons 0, 3, 4 and 5.
     */
    static void drawIcon(int icon, int x, int y) {
        int srcX = 67, srcY = icon * 25, w = 19, h = 18;
        switch (icon) {
            case 0:
                w = 20;
                h = 22;
                break;
            case 3:
                w = 23;
                break;
            case 4:
                srcX = 82;
                srcY = 95;
                w = 7;
                h = 6;
                break;
            case 5:
                srcX = 66;
                srcY = 101;
                w = 24;
                h = 8;
                break;
        }
        graphics.setClip(x, y, w, h);
        graphics.drawImage(images[2], x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Outlined 144-pixel bar filled in proportion; value 11 of 22 fills 72 pixels.
     */
    static void drawProgress(int value, int max) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0xffffff);
        graphics.drawRect(16, 174, 144, 5);
        if (value > 0) {
            graphics.fillRect(16, 174, value * 144 / max, 5);
        }
    }

    /**
     * Left and right labels on the bottom line, the right one ending 4 pixels from the edge.
     */
    static void drawSoftKeys(String left, String right) {
        if (left != null) {
            drawOutlinedText(left, 4, 208 - lineHeight, 0xffffff);
        }
        if (right != null) {
            drawOutlinedText(right, 176 - smallFont.stringWidth(right) - 4, 208 - lineHeight, 0xffffff);
        }
    }

    // Sets up the section table, length and ground checkpoints of the current track.
    static void setupTrack() {
        // Tracks 5 and 6 alternate ground and ramp sections; track 4 has a single ramp section
        // whose end lies far beyond any lap.
        if (track > 3) {
            switch (track) {
                case 4:
                    pointCount = 2;
                    levelPoints[0][0] = 0;
                    levelPoints[1][0] = 1;
                    levelPoints[0][1] = 16000;
                    levelPoints[1][1] = 1;
                    break;
                case 5:
                case 6:
                    pointCount = 8;
                    levelPoints[0][0] = 0;
                    levelPoints[0][1] = 416;
                    levelPoints[0][2] = 1184;
                    levelPoints[0][3] = 2848;
                    levelPoints[0][4] = 3616;
                    levelPoints[0][5] = 5280;
                    levelPoints[0][6] = 6048;
                    levelPoints[0][7] = 14000;
                    levelPoints[1][0] = 0;
                    levelPoints[1][1] = 1;
                    levelPoints[1][2] = 0;
                    levelPoints[1][3] = 1;
                    levelPoints[1][4] = 0;
                    levelPoints[1][5] = 1;
                    levelPoints[1][6] = 0;
                    levelPoints[1][7] = 0;
                    break;
            }
        }
        segmentIndex = 0;
        checkIndex = 0;
        levelLength = levelLengths[track - 1];
        section = 0;
        // Flat tracks get two intervals at height 0, plus the third entry the ground lookup uses
        // as the far end. Tracks 2 and 3 rise and fall in steps of 2 half-units.
        switch (track) {
            case 1:
            case 4:
            case 5:
            case 6:
                checkpointCount = 2;
                checkpointX[0] = 0;
                checkpointY[0] = 0;
                checkpointX[1] = 250;
                checkpointY[1] = 0;
                checkpointX[2] = 5400;
                checkpointY[2] = 0;
                break;
            case 2:
                checkpointCount = 14;
                checkpointX[0] = 0;
                checkpointY[0] = 8;
                checkpointX[1] = 456;
                checkpointY[1] = 0;
                checkpointX[2] = 563;
                checkpointY[2] = 0;
                checkpointX[3] = 572;
                checkpointY[3] = 2;
                checkpointX[4] = 576;
                checkpointY[4] = 4;
                checkpointX[5] = 580;
                checkpointY[5] = 6;
                checkpointX[6] = 584;
                checkpointY[6] = 8;
                checkpointX[7] = 1104;
                checkpointY[7] = 0;
                checkpointX[8] = 1199;
                checkpointY[8] = 0;
                checkpointX[9] = 1212;
                checkpointY[9] = 2;
                checkpointX[10] = 1216;
                checkpointY[10] = 4;
                checkpointX[11] = 1220;
                checkpointY[11] = 6;
                checkpointX[12] = 1224;
                checkpointY[12] = 8;
                checkpointX[13] = 1672;
                checkpointY[13] = 0;
                checkpointX[14] = 5700;
                checkpointY[14] = 0;
                break;
            case 3:
                checkpointCount = 23;
                checkpointX[0] = 0;
                checkpointY[0] = 8;
                checkpointX[1] = 560;
                checkpointY[1] = 0;
                checkpointX[2] = 1148;
                checkpointY[2] = 2;
                checkpointX[3] = 1152;
                checkpointY[3] = 4;
                checkpointX[4] = 1156;
                checkpointY[4] = 6;
                checkpointX[5] = 1160;
                checkpointY[5] = 8;
                checkpointX[6] = 1404;
                checkpointY[6] = 10;
                checkpointX[7] = 1408;
                checkpointY[7] = 12;
                checkpointX[8] = 1412;
                checkpointY[8] = 14;
                checkpointX[9] = 1416;
                checkpointY[9] = 16;
                checkpointX[10] = 1476;
                checkpointY[10] = 18;
                checkpointX[11] = 1480;
                checkpointY[11] = 20;
                checkpointX[12] = 1484;
                checkpointY[12] = 22;
                checkpointX[13] = 1488;
                checkpointY[13] = 24;
                checkpointX[14] = 1494;
                checkpointY[14] = 24;
                checkpointX[15] = 1540;
                checkpointY[15] = 26;
                checkpointX[16] = 1544;
                checkpointY[16] = 28;
                checkpointX[17] = 1548;
                checkpointY[17] = 30;
                checkpointX[18] = 1552;
                checkpointY[18] = 32;
                checkpointX[19] = 2240;
                checkpointY[19] = 24;
                checkpointX[20] = 2320;
                checkpointY[20] = 16;
                checkpointX[21] = 2720;
                checkpointY[21] = 8;
                checkpointX[22] = 2800;
                checkpointY[22] = 0;
                checkpointX[23] = 5700;
                checkpointY[23] = 0;
                break;
        }
    }

    /**
     * Clears both current and pending states, so a key held across the call must be pressed again
     * to count.
     */
    static void clearKeys() {
        for (int i = 0; i < 7; i++) {
            keysDown[i] = 0;
            keysPending[i] = 0;
        }
    }

    /**
     * True on tracks 4 to 6 when the current section is a ramp or the last running frame marked a
     * ramp section.
     */
    static boolean isOnRamp() {
        return track > 3 && (levelPoints[1][section] == 1 || onRampSection);
    }

    /**
     * Record 1 layout: bytes 0 and 1 the saved goal and level, 2..13 the two progress counters per
     * level, 14..61 eight bytes per level for the two best scores, and 62 the sound setting. An
     * empty store gets a default record.
     */
    static void loadRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("SKATERECORD", true);
            if (store.getNumRecords() > 0) {
                store.getRecord(1, recordBytes, 0);
                savedSelection[0] = recordBytes[0];
                savedSelection[1] = recordBytes[1];
                for (int i = 0; i < 6; i++) {
                    levelProgress[i][0] = recordBytes[i * 2 + 2];
                    levelProgress[i][1] = recordBytes[i * 2 + 2 + 1];
                    // Each byte holds 7 bits with the low bits first, so a score rebuilds as b3 <<
                    // 21 | b2 << 14 | b1 << 7 | b0; 1000 is stored as 104 and 7, since 7 * 128 +
                    // 104 = 1000.
                    bestScores[i][0] = recordBytes[i * 8 + 17] << 21
                            | recordBytes[i * 8 + 16] << 14
                            | recordBytes[i * 8 + 15] << 7
                            | recordBytes[i * 8 + 14];
                    bestScores[i][1] = recordBytes[i * 8 + 21] << 21
                            | recordBytes[i * 8 + 20] << 14
                            | recordBytes[i * 8 + 19] << 7
                            | recordBytes[i * 8 + 18];
                }
                soundOn = recordBytes[62];
            } else {
                savedSelection[0] = 0;
                savedSelection[1] = 0;
                for (int i = 0; i < 6; i++) {
                    bestScores[i][0] = 0;
                    bestScores[i][1] = 0;
                    levelProgress[i][0] = 0;
                    levelProgress[i][1] = 0;
                }
                packRecords();
                store.addRecord(recordBytes, 0, 64);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Writes progress, scores and sound into recordBytes; bytes 0 and 1 are left as they are, and
     * saveRecords sets them before calling. Masking to 7 bits keeps every byte non-negative, and a
     * score keeps only its low 28 bits.
     */
    static void packRecords() {
        for (int i = 0; i < 6; i++) {
            recordBytes[i * 2 + 2] = levelProgress[i][0];
            recordBytes[i * 2 + 1 + 2] = levelProgress[i][1];
            recordBytes[i * 8 + 14] = (byte) (bestScores[i][0] & 0x7f);
            recordBytes[i * 8 + 1 + 14] = (byte) (bestScores[i][0] >> 7 & 0x7f);
            recordBytes[i * 8 + 2 + 14] = (byte) (bestScores[i][0] >> 14 & 0x7f);
            recordBytes[i * 8 + 3 + 14] = (byte) (bestScores[i][0] >> 21 & 0x7f);
            recordBytes[i * 8 + 4 + 14] = (byte) (bestScores[i][1] & 0x7f);
            recordBytes[i * 8 + 5 + 14] = (byte) (bestScores[i][1] >> 7 & 0x7f);
            recordBytes[i * 8 + 6 + 14] = (byte) (bestScores[i][1] >> 14 & 0x7f);
            recordBytes[i * 8 + 7 + 14] = (byte) (bestScores[i][1] >> 21 & 0x7f);
        }
        recordBytes[62] = soundOn;
    }

    /**
     * Opens without creating, so nothing is written unless loadRecords made the record first;
     * failures are ignored.
     */
    static void saveRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("SKATERECORD", false);
            if (store.getNumRecords() > 0) {
                recordBytes[0] = savedSelection[0];
                recordBytes[1] = savedSelection[1];
                packRecords();
                store.setRecord(1, recordBytes, 0, 64);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Sprite index equals the entry index in /spts.bin. bank selects the palette bank (0..2).
     */
    static void loadActor(int index, int bank) {
        try {
            byte[] data = cMIDlet.readEntry(index, null, 0);
            sprites[index] = new SpriteAnimation(index, bank, data);
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    /**
     * Shows all actors, hides all obstacles, places the fixed overlays, hides sprites 16 and 17
     * and clears the section offsets.
     */
    static void resetLevel() {
        for (short i = 0; i <= 9; i++) {
            spriteShown[i] = true;
        }
        for (short i = 0; i <= 23; i++) {
            tileVisible[i] = false;
        }
        sprites[10].setPosition(122, 139);
        sprites[11].setPosition(111, 105);
        sprites[12].setPosition(96, 38);
        sprites[16].setFrame(-1);
        sprites[17].setPosition(32, 190);
        sprites[17].setFrame(-1);
        offsetX = 0;
        offsetY = 0;
    }

    /**
     * animFrame cycles 0..5, so sprite 10 shows each of frames 0, 1 and 2 for two frames.
     */
    static void drawPlayer(Graphics g) {
        animFrame = (animFrame + 1) % 6;
        sprites[10].setFrame(animFrame / 2);
        sprites[10].draw(g);
        sprites[11].draw(g);
    }

    /**
     * Tiles are 16 pixels, row-major with the slot pitch and no slot offset; x 40, y 20 with pitch
     * 100 reads tile 1 * 100 + 2 = 102.
     */
    static int tileAt(int x, int y) {
        int index = (y / 16) * mapPitch[mapIndex] + (x / 16);
        return mapBytes[index] & 0xFF;
    }

    // The long tracks alternate between the ground map and the ramp map (offset 7000);
    // on ramp parts it also marks where the ramp overlay image has to be drawn.
    static int tileAtSection(int x, int y) {
        int index = 1;
        int offset = 0;
        int tx = x / 2, ty = y / 2;

        // Ranges are in half coordinates: x below 416 is the first ground part, 416..1183 the
        // first ramp, and so on, matching the section starts in setupTrack. Ground parts use slot
        // 0 and ramp parts slot 1, each shifted left to its map column, and y moves up 96
        // half-units per ramp already passed.
        if (tx < 208) {
            index = 0;
        } else if (tx < 208 + 384) {
            offset = 7000;
            tx -= 208;
        } else if (tx < 1424) {
            index = 0;
            tx -= 384;
            ty -= 96;
        } else if (tx < 1808) {
            offset = 7000;
            tx -= 1424;
            ty -= 96;
        } else if (tx < 2640) {
            index = 0;
            tx -= 1600;
            ty -= 192;
        } else if (tx < 3024) {
            offset = 7000;
            tx -= 2640;
            ty -= 192;
        } else {
            index = 0;
            tx -= 1984;
            ty -= 288;
        }

        int col = tx * 2 / 16;
        int row = ty * 2 / 16;

        // On ramp tiles, a diagonal band near row 8 flags the images[7] overlay for drawTiles. For
        // column 0, row 9: sy = 2 - 1 = 1 and sx = 1, which is within -1..2, so the overlay sits
        // at offset (-126, -53).
        if (offset == 7000) {
            int sy = (row - 8) * 2 - (col + 3) / 2;
            int sx = (col + 1) % 2;
            if (sy >= -1 && sy <= 4 - sx * 2) {
                hasSpecial = true;
                specialDx = -sx * 16 - 110;
                specialDy = -sy * 16 / 2 - 45;
            }
        }

        // Ground parts read slot 0 at offset 0 and ramp parts read slot 1 at 7000, each with its
        // own pitch.
        int pos = offset + (row * mapPitch[index] + col);
        return mapBytes[pos] & 0xFF;
    }

    /**
     * Each 640 pixels of x also move y up 160, matching the offsets updateState adds per lap, so
     * every lap maps back onto the same stretch of slot 1.
     */
    static int tileAtWrap(int x, int y) {
        while (x >= 640) {
            x -= 640;
            y -= 160;
        }
        int index = (y / 16) * mapPitch[mapIndex] + (x / 16) + 7000;
        return mapBytes[index] & 0xFF;
    }

    /**
     * Draws map tiles from (x0, y0) to (x1, y1) in 16-pixel steps into the back buffer, each
     * landing at its coordinate modulo the buffer size. The tile number picks a cell in a
     * 16-column sheet, so tile 35 is column 3, row 2. The lookup follows the track: plain for 1 to
     * 3, section-switched for 5 and 6, wrapping for 4.
     */
    static void drawTiles(Graphics graphics, int x0, int y0, int x1, int y1, int wrapW, int wrapH) {
        int dy = y0 % wrapH;
        for (int y = y0; y <= y1; y += 16) {
            int dx = x0 % wrapW;
            for (int x = x0; x <= x1; x += 16) {
                int tile;
                if (track < 4) {
                    tile = tileAt(x, y);
                } else if (track > 4) {
                    tile = tileAtSection(x, y);
                } else {
                    tile = tileAtWrap(x, y);
                }

                graphics.setClip(dx, dy, 16, 16);
                graphics.drawImage(tileSheet, dx - (tile % 16) * 16,
                        dy - (tile / 16) * 16, Graphics.LEFT | Graphics.TOP);

                if (hasSpecial) {
                    hasSpecial = false;
                    graphics.drawImage(images[7], dx + specialDx, dy + specialDy, Graphics.LEFT | Graphics.TOP);
                }

                dx += 16;
                if (dx >= wrapW) {
                    dx = 0;
                }
            }
            dy += 16;
            if (dy >= wrapH) {
                dy = 0;
            }
        }
    }

    /**
     * Copies a rectangle of the back buffer to the screen, 32 pixels down to leave the HUD strip
     * free.
     */
    static void drawBufferPart(Graphics graphics, int srcX, int srcY, int destW, int destH, int destX, int destY) {
        destY += 32;
        graphics.setClip(destX, destY, destW, destH);
        graphics.drawImage(backBuffer, destX - srcX, destY - srcY,
                Graphics.LEFT | Graphics.TOP);
    }

    // Redraws only the tiles that scrolled into the wrapping back buffer, then copies it to the screen.
    static void drawBackground(Graphics graphics, int originX, int originY, int areaW, int areaH) {
        Graphics backGraphics = backBuffer.getGraphics();
        int width = backBuffer.getWidth(), height = backBuffer.getHeight();
        // Tile bounds of the buffer around the view, rounded down to 16; originX 100 gives left 96
        // and right (100 + 192 - 16) & ~15 = 272.
        int left = originX & ~0xF, top = originY & ~0xF;
        int right = (originX + width - 16) & ~0xF;
        int bottom = (originY + height - 16) & ~0xF;

        if (bufX < 0) {
            drawTiles(backGraphics, left, top, right, bottom, width, height);
            bufX = left;
            bufY = top;
            bufRight = right;
            bufBottom = bottom;
        }

        // A horizontal move redraws only the newly exposed columns on the side it moved toward,
        // then a vertical move redraws the new rows.
        if (bufX != left) {
            int from, to;
            if (bufX < left) {
                from = bufRight + 16;
                to = right;
            } else {
                from = left;
                to = bufX - 16;
            }
            drawTiles(backGraphics, from, top, to, bottom, width, height);
            bufX = left;
            bufRight = right;
        }

        if (bufY != top) {
            int from, to;
            if (bufY < top) {
                from = bufBottom + 16;
                to = bottom;
            } else {
                from = top;
                to = bufY - 16;
            }
            drawTiles(backGraphics, left, from, right, to, width, height);
            bufY = top;
            bufBottom = bottom;
        }

        // Because the buffer wraps, the view can straddle its right or bottom edge and is copied
        // in up to four pieces. With width 192, originX 100 and areaW 176, sx is 100 and ex is 84,
        // so 92 columns come from x 100 and 84 from x 0, placed at screen x 92.
        int sx = originX % width, sy = originY % height;
        int ex = (originX + areaW) % width, ey = (originY + areaH) % height;

        if (ex > sx) {
            if (ey > sy) {
                drawBufferPart(graphics, sx, sy, areaW, areaH, 0, 0);
            } else {
                drawBufferPart(graphics, sx, sy, areaW, areaH - ey, 0, 0);
                drawBufferPart(graphics, sx, 0, areaW, ey, 0, areaH - ey);
            }
        } else if (ey > sy) {
            drawBufferPart(graphics, sx, sy, areaW - ex, areaH, 0, 0);
            drawBufferPart(graphics, 0, sy, ex, areaH, areaW - ex, 0);
        } else {
            drawBufferPart(graphics, sx, sy, areaW - ex, areaH - ey, 0, 0);
            drawBufferPart(graphics, sx, 0, areaW - ex, ey, 0, areaH - ey);
            drawBufferPart(graphics, 0, sy, ex, areaH - ey, areaW - ex, 0);
            drawBufferPart(graphics, 0, 0, ex, ey, areaW - ex, areaH - ey);
        }
    }

    /**
     * Draws the background slot, visible obstacles, the current actor, effect sprites 16 and 17
     * and the finish sprite. On tracks 5 and 6 slot 0 is shifted by the section offsets minus the
     * section start, slot 1 always adds offsetX and offsetY, and the map y gains 32 for the HUD
     * strip.
     */
    static void drawWorld(Graphics graphics) {
        if (scrollActive[0] || scrollActive[1]) {
            int scrollLeft, scrollTop;
            if (scrollActive[0]) {
                scrollLeft = scrollX[0];
                scrollTop = scrollY[0];
                mapIndex = 0;
                if (track == 5 || track == 6) {
                    scrollLeft += (offsetX - levelPoints[0][section]);
                    scrollTop += offsetY;
                }
            } else {
                mapIndex = 1;
                scrollLeft = scrollX[1] + offsetX;
                scrollTop = scrollY[1] + offsetY;
            }
            drawBackground(graphics, scrollLeft, scrollTop + 32, 176, 176);
        }

        for (int i = 0; i <= 23; i++) {
            if (tileVisible[i]) {
                short[] rect = tileRects[i];
                int tx = tileX[i], ty = tileY[i];
                int clipX, limit;
                // Obstacles partly off the left edge are clipped to their visible part, and every
                // obstacle is cut at the screen bottom, 208.
                if (tx < 0) {
                    clipX = -tx;
                } else {
                    clipX = 0;
                }
                limit = 208 - ty;
                int clipH = rect[3];
                if (clipH > limit) {
                    clipH = limit;
                }
                graphics.setClip(tx + clipX, ty, rect[2] - clipX, clipH);
                graphics.drawImage(images[rect[4]],
                        tx - rect[0],
                        ty - rect[1], Graphics.LEFT | Graphics.TOP);
            }
        }

        graphics.setClip(0, 32, 176, 176);
        if (spriteShown[SkateEngine.animState]) {
            sprites[SkateEngine.animState].setPosition(spriteX[SkateEngine.animState],
                    spriteY[SkateEngine.animState]);
            sprites[SkateEngine.animState].draw(graphics);
        }
        if (sprites[16].frameIndex >= 0) {
            sprites[16].draw(graphics);
        }
        // Sprite 17 plays once: it is drawn and advanced each frame and hidden when its frame
        // wraps to 0, sitting lower on ground parts than on ramps.
        if (sprites[17].frameIndex >= 0) {
            int py;
            int px = 18;
            if (track != 4 && !onRampSection) {
                py = 184;
            } else {
                py = 160;
            }
            sprites[17].setPosition(px, py);
            sprites[17].draw(graphics);
            sprites[17].nextFrame();
            if (sprites[17].frameIndex == 0) {
                sprites[17].frameIndex = -1;
            }
        }
        // The finish sprite stands 20 past levelLength ahead of the skater on most tracks; on
        // track 4 it slides in from the right edge by finishOffset.
        if (finishing && !freeMode) {
            int tx = 176 + levelLength + 20 - SkateEngine.xPos;
            if (track != 4) {
                sprites[18].setPosition(tx, 126);
            } else {
                sprites[18].setPosition(176 - finishOffset, 140 - finishOffset / 4);
            }
            sprites[18].draw(graphics);
        }
    }

    /**
     * Drops the trick label 1500 ms after the trick, then redraws the 32-pixel top strip only when
     * the trick, repeat or score changed or hudDirty is set. Returning true tells paint to draw
     * the labels and score on the fresh strip.
     */
    static boolean drawHud(Graphics graphics) {
        if (SkateEngine.moveIndex >= 0 && now - SkateEngine.trickStamp > 1500) {
            sprites[14].setFrame(-1);
            sprites[15].setFrame(-1);
            SkateEngine.moveIndex = -1;
            SkateEngine.moveRepeat = -1;
        }
        if (shownMoveIndex != SkateEngine.moveIndex || shownMoveRepeat != SkateEngine.moveRepeat
                || shownScore != SkateEngine.totalScore) {
            shownMoveIndex = SkateEngine.moveIndex;
            shownMoveRepeat = SkateEngine.moveRepeat;
            shownScore = SkateEngine.totalScore;
            hudDirty = true;
        } else if (!hudDirty) {
            return false;
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(85);
        graphics.fillRect(0, 0, 176, 32);
        hudDirty = false;
        return true;
    }

    /**
     * Draws the screen for the current state, keeping the canvas Graphics in static fields only
     * for this call. States 15 and 17 also change state here, so a loading screen is on display
     * before the loading steps start.
     */
    protected void paint(Graphics canvasGraphics) {
        graphics = canvasGraphics;
        directGraphics = DirectUtils.getDirectGraphics(canvasGraphics);
        switch (state) {
            case 1:
                // Running game before the end: place the actor, set the scroll origin, place
                // obstacles, then draw the world, HUD, score and the phase overlay.
                if (phase <= 0) {
                    int halfWidth = sprites[SkateEngine.animState].width / 2;
                    int lift = sprites[SkateEngine.animState].height;
                    // In engine state 8 the actor is shifted a few pixels by sub step and effect
                    // sprite 16 is placed from the altitude, differently on ramps and for actor 4;
                    // any other engine state hides sprite 16.
                    if (SkateEngine.animState != 0) {
                        if (SkateEngine.state == 8) {
                            if (onRampSection) {
                                if (SkateEngine.animState==4) {
                                    lift += 2;
                                } else if (SkateEngine.subStep < 2) {
                                    lift += 3;
                                } else if (SkateEngine.subStep > 3) {
                                    lift += 5;
                                } else {
                                    lift += 0;
                                }
                            } else {
                                if (SkateEngine.animState==4) {
                                    lift += 0;
                                } else if (SkateEngine.subStep < 2) {
                                    lift -= 2;
                                } else if (SkateEngine.subStep > 3) {
                                    lift -= 2;
                                } else {
                                    lift -= 6;
                                }
                            }
                            sprites[16].nextFrame();
                            if (SkateEngine.animState==4) {
                                sprites[16].setPosition(4, -cameraY + 196 - SkateEngine.altitude-36);
                            } else {
                                sprites[16].setPosition(0, -cameraY + 196 - SkateEngine.altitude-34);
                            }
                        } else {
                            sprites[16].setFrame(-1);
                        }
                    }
                    // The actor is centered on screen x 50, with its top at 198 - cameraY -
                    // altitude minus the adjusted height.
                    spriteX[SkateEngine.animState] = 50 - halfWidth;
                    spriteY[SkateEngine.animState] = -cameraY + 196 + 2 - SkateEngine.altitude - lift;
                    sprites[SkateEngine.animState].setFrame(SkateEngine.subStep);
                    // While stumbled is non-zero the actor blinks, hidden two frames out of every
                    // four.
                    if (SkateEngine.stumbled == 0) {
                        if (!spriteShown[SkateEngine.animState]) {
                            spriteShown[SkateEngine.animState] = true;
                        }
                    } else {
                        SkateEngine.stumbled++;
                        if (SkateEngine.stumbled % 4 < 2) {
                            spriteShown[SkateEngine.animState] = false;
                        } else {
                            spriteShown[SkateEngine.animState] = true;
                        }
                    }
                    // Background origins: tracks 1 to 3 follow xPos with a fixed vertical shift
                    // per track; on tracks 4 to 6 ground sections use slot 0 and ramp sections
                    // slot 1, where the map rises one pixel per four units of rampDistance.
                    if (track <= 3) {
                        scrollX[0] = SkateEngine.xPos - 50;
                        if (track == 1) {
                            scrollY[0] = cameraY - 32;
                        } else if (track == 2) {
                            scrollY[0] = cameraY - 16;
                        } else if (track == 3) {
                            scrollY[0] = cameraY + 32;
                        }
                    } else if (levelPoints[1][section] == 0) {
                        if (scrollActive[1]) {
                            scrollActive[0] = true;
                            scrollActive[1] = false;
                        }
                        scrollX[0] = SkateEngine.xPos - 50;
                        scrollY[0] = -cameraY - 16;
                    } else {
                        if (scrollActive[0]) {
                            scrollActive[1] = true;
                            scrollActive[0] = false;
                        }
                        scrollX[1] = rampDistance;
                        scrollY[1] = cameraY + rampDistance / 4;
                    }
                    int slot = 20;
                    int segIndex = segmentIndex;
                    int segX = SkateEngine.xPos - 50 + 176;
                    for (; segIndex < segmentCount; segIndex++) {
                        short[] seg = segments[segIndex];
                        if (segX < seg[0]) {
                            break;
                        }
                        short kind = seg[1];
                        int screenX = seg[0] - SkateEngine.xPos + 50;
                        int screenY = 196 - spriteHeights[kind] - cameraY - seg[2];
                        if (kind < 15 || kind == 23) {
                            tileX[kind] = screenX;
                            if (onRampSection) {
                                screenY += screenX / 4;
                            }
                            tileY[kind] = screenY;
                            tileVisible[kind] = true;
                        } else if (kind == 20) {
                            tileX[slot] = screenX;
                            tileY[slot] = screenY;
                            tileVisible[slot] = true;
                            slot++;
                        } else if (kind == 15) {
                            tileX[14] = screenX;
                            tileY[14] = screenY + 28;
                            tileVisible[14] = true;
                            tileX[15] = screenX;
                            tileY[15] = screenY;
                            tileVisible[15] = true;
                        } else {
                            for (int k = 16; k <= kind; k++) {
                                tileX[k] = screenX;
                                tileY[k] = screenY - (k - 16) * 10;
                                tileVisible[k] = true;
                            }
                        }
                    }
                    drawWorld(canvasGraphics);
                    if (drawHud(canvasGraphics)) {
                        // Trick label and repeat count show for 1500 ms; trickShownTime records
                        // the frame so finishRun waits 2 s after the last label.
                        if (SkateEngine.moveIndex >= 0 && now - SkateEngine.trickStamp < 1500) {
                            sprites[14].setFrame(SkateEngine.moveIndex);
                            sprites[14].setPosition(8, 7);
                            sprites[14].draw(canvasGraphics);
                            if (SkateEngine.moveRepeat >= 0) {
                                sprites[15].setFrame(SkateEngine.moveRepeat);
                                sprites[15].setPosition(58, 9);
                                sprites[15].draw(canvasGraphics);
                            }
                            trickShownTime = now;
                        }
                        drawNumber(SkateEngine.totalScore, 170, 9, 1);
                    }
                    canvasGraphics.setClip(0, 0, 176, 208);
                    // Points of a trick in progress show under the HUD. After a landing they rise
                    // 3 pixels per frame and are added to the total once y is 9 or less: drawn at
                    // 35, 32, ..., 8 for ten frames, added on the next, with the total kept at 0
                    // or more. Sprite 12 then shows for 2 s.
                    if (SkateEngine.runPoints > 0) {
                        drawNumber(SkateEngine.runPoints, 170, 38, 0);
                        indicatorTime = 0;
                    } else if (SkateEngine.landed) {
                        if (SkateEngine.scoreY > 9 && SkateEngine.lastScore != 0) {
                            SkateEngine.scoreY -= 3;
                            drawNumber(SkateEngine.lastScore, 170, SkateEngine.scoreY, 0);
                            indicatorTime = 0;
                        } else {
                            SkateEngine.totalScore += SkateEngine.lastScore;
                            SkateEngine.lastScore = 0;
                            SkateEngine.scoreY = 38;
                            SkateEngine.landed = false;
                            indicatorTime = now;
                            if (SkateEngine.totalScore < 0) {
                                SkateEngine.totalScore = 0;
                            }
                        }
                    } else if (now - indicatorTime < 2000) {
                        sprites[12].draw(canvasGraphics);
                    }
                    // During the run only the blinking icon is drawn. Otherwise a missed goal
                    // drops the banner from the top and a met goal slides it in and shakes it for
                    // 1.5 s; each holds 2 s after arriving and then speeds off. Once the banner is
                    // past 248, or at phase 0, the text box grows.
                    if (phase == -2) {
                        if (now % 2000 > 1000) {
                            drawIcon(5, 151, 199);
                        }
                    } else {
                        graphics.setClip(0, 0, 176, 208);
                        if (bannerPos < 248 && phase == -1 && runResult == 2) {
                            // Speed grows by 2 per frame, so from 0 the banner moves to 2, 6, 12,
                            // 20, 30, 42, 56 and 72, ending its fall past 66; shakeStart follows
                            // now until then, so the 2 s hold counts from arrival.
                            if (bannerPos < 66) {
                                bannerSpeed += 2;
                                bannerPos += bannerSpeed;
                                shakeStart = now;
                                hudDirty = true;
                            } else if (now - shakeStart < 2000) {
                                bannerSpeed = 20;
                            } else {
                                bannerSpeed += 2;
                                bannerPos += bannerSpeed;
                            }
                            sprites[13].setPosition(64, bannerPos);
                            sprites[13].setFrame(1);
                            sprites[13].draw(canvasGraphics);
                            if (now % 2000 > 1000) {
                                drawIcon(5, 151, 199);
                            }
                        } else if (bannerPos < 248 && phase == -1 && runResult == 1) {
                            if (bannerPos < 58) {
                                bannerSpeed += 2;
                                bannerPos += bannerSpeed;
                                shakeStart = now;
                            } else if (now - shakeStart < 2000) {
                                bannerSpeed = 20;
                                if (now - shakeStart < 1500) {
                                    bannerPos = 64 + randomInRange(-6, 6);
                                }
                            } else {
                                bannerSpeed += 2;
                                bannerPos += bannerSpeed;
                            }
                            sprites[13].setPosition(bannerPos, 66);
                            sprites[13].setFrame(0);
                            sprites[13].draw(canvasGraphics);
                            if (now % 2000 > 1000) {
                                drawIcon(5, 151, 199);
                            }
                        } else {
                            // The box grows from the right: 21 frames of 8 pixels reach 168, with
                            // the height scaled alike. When full, phase 0 (start text) moves to 1
                            // and any other phase, such as the result's -1, to 6.
                            int barY = 208 - 6 * bigLineHeight - 8;
                            transitionPos += 8;
                            drawRoundBox(172 - transitionPos, barY, transitionPos, 6 * bigLineHeight * transitionPos / 168);
                            if (transitionPos >= 168) {
                                transitionPos = 0;
                                drawPlayer(canvasGraphics);
                                if (phase == 0) {
                                    phase = 1;
                                } else {
                                    phase = 6;
                                }
                            }
                        }
                    }
                } else if (phase > 0) {
                    // With the text box shown, phases 1 or 2 start a 1 s wait as phase 3 and
                    // phases 6 or 7 as phase 8; keyPressed acts on 3 and 8 once that second has
                    // passed.
                    if (phase == 2 || phase == 1) {
                        shakeStart = now;
                        phase = 3;
                    } else if (phase == 7 || phase == 6) {
                        shakeStart = now;
                        phase = 8;
                    }
                    int barY = 208 - 6 * bigLineHeight - 8;
                    transitionPos = 168;
                    drawRoundBox(172 - transitionPos, barY, transitionPos, 6 * bigLineHeight * transitionPos / 168);
                    transitionPos = 0;
                    drawPlayer(canvasGraphics);
                    drawLines(8, barY + 4, message);
                }
                break;
            // Pause screen: the goal, or in free tour the best score, then the selected menu row
            // between arrows.
            case 2:
                if (repaint) {
                    drawBackdrop(true, false, false);
                    drawOutlinedText("PAUSE", 68, 25, 0xffffff);
                    canvasGraphics.setClip(0, 0, 176, 208);
                    if (!freeMode) {
                        drawRoundBox(2, 70, 172, lineHeight * 3 + 8);
                        String label = "Make " + SkateEngine.scoreTable
                                [level - 1][3 * selectedLevel[3]
                                + levelProgress[selectedLevel[2]][selectedLevel[3]]] + " points";
                        if (selectedLevel[3] == 1) {
                            drawLines(8, 75, label + "#with "
                                    + trickLabels[selectedLevel[2]] + ".");
                        } else {
                            drawLines(8, 75, label + ".");
                        }
                    } else {
                        drawRoundBox(2, 70, 174, lineHeight * 3 + 8);
                        if (selectedLevel[3] == 1) {
                            drawLines(8, 75, "Do your best on this run#with "
                                    + trickLabels[selectedLevel[2]] + ".");
                        } else {
                            drawLines(8, 75, "Do your best on this run.");
                        }
                        if (bestScores[selectedLevel[2]][selectedLevel[3]] > 0) {
                            drawLines(8, 75 + lineHeight * 2, "Best score is "
                                    + bestScores[selectedLevel[2]][selectedLevel[3]]
                                    + " pts.");
                        }
                    }
                    title = pauseItems[menuIndex];
                    if (menuIndex == 3) {
                        title = pauseItems[menuIndex] + pauseItems[soundOn - 3];
                    }
                    int titleWidth = smallFont.stringWidth(title);
                    drawOutlinedText(title, (176 - titleWidth) / 2, 208 - lineHeight - 22, 0xffffff);
                    drawIcon(1, (176 - titleWidth) / 2 - 27, 208 - lineHeight / 2 - 33);
                    drawIcon(2, (176 + titleWidth) / 2 + 8, 208 - lineHeight / 2 - 33);
                    if (now % 1000 > 500) {
                        drawIcon(4, 168, 200);
                    }
                }
                break;
            case 4:
                drawBackdrop(true, true, true);
                // Start-up progress out of 22 steps.
                drawProgress(introStep, 22);
                break;
            case 5:
                if (repaint) {
                    drawBackdrop(true, false, false);
                    title = "Run finished!";
                    drawOutlinedText(title, (176 - smallFont.stringWidth(title)) / 2, 80 - lineHeight * 3, 0xffffff);
                    title = "Score hit:";
                    drawOutlinedText(title, (176 - smallFont.stringWidth(title)) / 2, 80 - lineHeight, 0xffffff);
                    title = SkateEngine.totalScore + " pts";
                    drawOutlinedText(title, (176 - smallFont.stringWidth(title)) / 2, 80, 0xffffff);
                    drawSoftKeys(null, "OK");
                    repaint = false;
                }
                break;
            case 7:
                if (repaint) {
                    drawBackdrop(true, false, false);
                    title = "FREE TOUR";
                    drawOutlinedText(title, (176 - smallFont.stringWidth(title)) / 2, 100 - lineHeight * 3, 0xffffff);
                    title = "LEVEL " + level;
                    drawOutlinedText(title, (176 - smallFont.stringWidth(title)) / 2, 100 - lineHeight * 2, 0xffffff);
                    if (level > 1) {
                        drawIcon(1, 33, 100 - lineHeight * 3 / 2 - 11);
                    }
                    if (level < 6) {
                        drawIcon(2, 124, 100 - lineHeight * 3 / 2 - 11);
                    }
                    drawOutlinedText(contestLabels[0], 25, 102, 0xffffff);
                    drawOutlinedText(contestLabels[1], 25, 122, 0xffffff);
                    int labelX = 25 + smallFont.stringWidth(contestLabels[0]) + 10;
                    if (levelProgress[level - 1][0] > 0) {
                        drawOutlinedText(">", 8, menuRow + 1, 0xffffff);
                        canvasGraphics.setClip(0, 0, 176, 208);
                        canvasGraphics.setColor(0xffffff);
                        for (int slot = 0; slot < 3; slot++) {
                            canvasGraphics.drawRect(labelX + slot * 20, 100, 20, 20);
                            canvasGraphics.drawRect(labelX + slot * 20, 120, 20, 20);
                        }
                        canvasGraphics.setColor(0);
                        for (int slot = 0; slot < levelProgress[level - 1][0]; slot++) {
                            drawIcon(3, labelX + slot * 20, 101);
                        }
                        for (int slot = 0; slot < levelProgress[level - 1][1]; slot++) {
                            drawIcon(3, labelX + slot * 20, 121);
                        }
                    } else {
                        drawIcon(0, labelX + 20, 110);
                    }
                    drawSoftKeys("BACK", "GO");
                    repaint = false;
                }
                break;
            case 8:
                if (repaint) {
                    drawBackdrop(true, false, false);
                    drawOutlinedText("Do you want", (176 - smallFont.stringWidth("Do you want")) / 2, 80 - lineHeight * 2, 0xffffff);
                    drawOutlinedText("to quit", (176 - smallFont.stringWidth("to quit")) / 2, 80 - lineHeight, 0xffffff);
                    drawOutlinedText("the game?", (176 - smallFont.stringWidth("the game?")) / 2, 80, 0xffffff);
                    drawSoftKeys("NO", "YES");
                    repaint = false;
                }
                break;
            case 9:
                // Per-run loading progress out of 7 steps.
                drawProgress(loadStep, 7);
                drawOutlinedText("Loading...", 72, 98, 0xffffff);
                break;
            case 12:
                if (repaint) {
                    drawBackdrop(true, false, false);
                    title = "FREE TOUR";
                    drawOutlinedText(title, (176 - smallFont.stringWidth(title)) / 2, 100 - lineHeight * 3, 0xffffff);
                    title = "LEVEL " + level;
                    drawOutlinedText(title, (176 - smallFont.stringWidth(title)) / 2, 100 - lineHeight * 2, 0xffffff);
                    drawRoundBox(2, 100, 172, bigLineHeight * 3 + 8);
                    if (selectedLevel[3] == 1) {
                        drawLines(8, 105, "Do your best on this run#with "
                                + trickLabels[selectedLevel[2]] + ".");
                    } else {
                        drawLines(8, 105, "Do your best on this run.");
                    }
                    if (bestScores[selectedLevel[2]][selectedLevel[3]] > 0) {
                        drawLines(8, 105 + bigLineHeight * 2, "Best score is "
                                + bestScores[selectedLevel[2]][selectedLevel[3]]
                                + " pts.");
                    }
                    drawSoftKeys("BACK", "GO");
                    repaint = false;
                }
                break;
            case 13:
                if (repaint) {
                    drawControls();
                    repaint = false;
                }
                break;
            case 14:
                if (repaint) {
                    drawBackdrop(true, true, true);
                    title = menuItems[menuChoice];
                    if (menuChoice == 4) {
                        title = menuItems[menuChoice] + menuItems[soundOn - 1];
                    }
                    int titleWidth = smallFont.stringWidth(title);
                    drawOutlinedText(title, (176 - titleWidth) / 2, 208 - lineHeight - 22, 0xffffff);
                    drawIcon(1, (176 - titleWidth) / 2 - 27, 208 - lineHeight / 2 - 33);
                    drawIcon(2, (176 + titleWidth) / 2 + 8, 208 - lineHeight / 2 - 33);
                    if (now % 1000 > 500) {
                        drawIcon(4, 168, 200);
                    }
                }
                break;
            // Switches state at paint time: with introStep 0 this is the first start and goes to
            // state 4; otherwise it goes to per-run loading, state 9, with keys blocked.
            case 15:
                drawBackdrop(true, false, true);
                drawProgress(0, 7);
                if (introStep == 0) {
                    state = 4;
                } else {
                    state = 9;
                    paused = true;
                    drawOutlinedText("Loading...", 72, 98, 0xffffff);
                }
                break;
            case 16:
                // The splash is loaded, drawn centered and released within the same paint.
                loadImage(0, "/spel.png");
                if (images[0] != null) {
                    canvasGraphics.setClip(0, 0, 176, 208);
                    canvasGraphics.drawImage(images[0], 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                    images[0] = null;
                }
                break;
            case 17:
                // Loading screen for free tour, then per-run loading.
                drawBackdrop(true, false, true);
                drawProgress(0, 10);
                drawOutlinedText("Loading...", 72, 98, 0xffffff);
                state = 9;
                paused = true;
                break;
            case 18:
                if (repaint) {
                    canvasGraphics.setColor(85);
                    canvasGraphics.fillRect(0, 0, 176, 208);
                    canvasGraphics.setColor(0xffffff);
                    canvasGraphics.fillRoundRect(2, 2, 172, (208 - lineHeight) - 6, 4, 4);
                    drawSoftKeys("BACK", "GO");
                    drawLines(12, 40, message);
                    canvasGraphics.setClip(0, 0, 176, 208);
                    sprites[SkateEngine.animState].setPosition(spriteX[SkateEngine.animState],
                            spriteY[SkateEngine.animState]);
                    sprites[SkateEngine.animState].draw(canvasGraphics);
                    sprites[14].draw(canvasGraphics);
                    if (selection[2] == 6 && selection[3] != 0) {
                        sprites[15].draw(canvasGraphics);
                    }
                    repaint = false;
                }
                break;
            // The congratulations view keeps repaint set, so it redraws every frame: from the 10
            // that keyPressed sets, phase / 10 steps through four colors over about 40 frames and
            // then falls back to white.
            case 19:
                if (repaint) {
                    repaint = false;
                    drawBackdrop(true, false, false);
                    if (resetPrompt) {
                        drawOutlinedText(">", 63, menuY, 0xffffff);
                        drawOutlinedText("Do you want to", (176 - smallFont.stringWidth("Do you want to")) / 2, 80 - lineHeight * 2, 0xffffff);
                        drawOutlinedText("reset data ?", (176 - smallFont.stringWidth("reset data ?")) / 2, 80 - lineHeight, 0xffffff);
                        drawOutlinedText("no", (176 - smallFont.stringWidth("no")) / 2, 80, 0xffffff);
                        drawOutlinedText("yes", (176 - smallFont.stringWidth("yes")) / 2, 80 + lineHeight, 0xffffff);
                        drawSoftKeys(null, "SELECT");
                    } else if (isAllComplete()) {
                        phase++;
                        int color = 0xffffff;
                        switch (phase / 10) {
                            case 1:
                                color = 15759480;
                                break;
                            case 2:
                                color = 7925880;
                                break;
                            case 3:
                                color = 15790080;
                                break;
                            case 4:
                                color = 15790320;
                                break;
                        }
                        title = "Congratulations!";
                        drawOutlinedText(title, (176 - smallFont.stringWidth(title)) / 2, 70, color);
                        repaint = true;
                        drawSoftKeys(null, "MENU");
                    } else if (selectedLevel[2] == savedSelection[1] && selectedLevel[3] == savedSelection[0]) {
                        drawOutlinedText(">", 48, menuY, 0xffffff);
                        title = "level " + level;
                        drawOutlinedText(title, (176 - smallFont.stringWidth(title)) / 2, 80 - lineHeight * 2, 0xffffff);
                        drawOutlinedText("retry", (176 - smallFont.stringWidth("retry")) / 2, 80, 0xffffff);
                        drawOutlinedText("menu", (176 - smallFont.stringWidth("menu")) / 2, 80 + lineHeight, 0xffffff);
                        drawSoftKeys(null, "SELECT");
                    } else {
                        drawOutlinedText(">", 48, menuY, 0xffffff);
                        title = "level " + (savedSelection[1] + 1);
                        drawOutlinedText(title, (176 - smallFont.stringWidth(title)) / 2, 80 - lineHeight * 2, 0xffffff);
                        drawOutlinedText("continue", (176 - smallFont.stringWidth("continue")) / 2, 80, 0xffffff);
                        drawOutlinedText("menu", (176 - smallFont.stringWidth("menu")) / 2, 80 + lineHeight, 0xffffff);
                        drawSoftKeys(null, "SELECT");
                    }
                }
                break;
            case 23:
                if (repaint) {
                    // A page is drawn when aboutTimer is 0, which recurs every 40 paint calls;
                    // after four pages the menu returns.
                    if (aboutTimer == 0) {
                        if (aboutPage < 4) {
                            drawPage(aboutPage);
                            drawSoftKeys("BACK", null);
                            aboutPage++;
                        } else {
                            state = 14;
                        }
                    }
                    aboutTimer++;
                    if (aboutTimer % 40 == 0) {
                        aboutTimer = 0;
                    }
                }
                break;
            case 25:
                if (repaint) {
                    // Help image by track group: images[4] for tracks 1 to 3, images[3] otherwise.
                    if (track <= 3) {
                        canvasGraphics.drawImage(images[4], 0, 0, Graphics.LEFT | Graphics.TOP);
                    } else {
                        canvasGraphics.drawImage(images[3], 0, 0, Graphics.LEFT | Graphics.TOP);
                    }
                }
                break;
        }
        // The Graphics references are dropped so no static drawing code runs outside paint.
        graphics = null;
        directGraphics = null;
        painted = true;
    }

    /**
     * Maps key codes to the seven key slots and records the press; a press arriving while the slot
     * is still -1 is queued in keysPending. Key code -11 ends the game. While running outside
     * phase -2, a key also advances the text overlays.
     */
    protected synchronized void keyPressed(int keyCode) {
        if (paused) {
            return;
        }
        int key = -1;
        switch (keyCode) {
            case -7:
                key = 6;
                break;
            case -5:
            case KEY_NUM5:
                if (state == 1) {
                    key = 1;
                    break;
                }
                key = 6;
                break;
            case -6:
                key = 4;
                break;
            case -4:
                key = 3;
                break;
            case KEY_NUM6:
                key = 3;
                break;
            case -3:
                key = 2;
                break;
            case KEY_NUM4:
                key = 2;
                break;
            case -2:
                key = 1;
                break;
            case KEY_NUM8:
                key = 1;
                break;
            case -1:
                key = 0;
                break;
            case KEY_NUM2:
                key = 0;
                break;
            case -11:
                state = 3;
                break;
        }
        if (key > -1) {
            if (keysDown[key] == -1) {
                keysPending[key] = 1;
            } else {
                keysDown[key] = 1;
                keysPending[key] = 0;
            }
        }
        if (state != 1 || phase == -2) {
            return;
        }
        // Once the start text has shown for 1 s, a key starts the run at phase -2.
        if (phase == 3 && now - shakeStart > 1000) {
            phase = -2;
            clearKeys();
        } else if (phase == 8 && now - shakeStart > 1000) {
            runPending = true;
            phase = 10;
            state = 19;
            repaint = true;
            clearKeys();
            if (updateBestScore()) {
                if (savedSelection[0] == 0) {
                    savedSelection[0] = 1;
                    levelProgress[savedSelection[1]][0]++;
                } else {
                    savedSelection[0] = 0;
                    levelProgress[savedSelection[1]][1]++;
                    if (savedSelection[1] < 5) {
                        savedSelection[1]++;
                    } else if (!isAllComplete()) {
                        savedSelection[1]= 0;
                    }
                }
                saveRecords();
            }
        } else if (phase != 1 && (phase != 0 || transitionPos <= 0)) {
            if (phase == 6 || (phase == -1 && transitionPos > 0)) {
                phase = 7;
            }
        } else {
            phase = 2;
        }
    }

    /**
     * Handles only the direction and 5 keys; soft keys need no release because run() turns them to
     * -1 after one frame. A release while keysDown is still 1 is queued, so the press is not lost
     * before updateState sees it.
     */
    protected void keyReleased(int keyCode) {
        int key = -1;
        switch (keyCode) {
            case -5:
            case KEY_NUM5:
                key = 1;
                break;
            case -4:
                key = 3;
                break;
            case KEY_NUM6:
                key = 3;
                break;
            case -3:
                key = 2;
                break;
            case KEY_NUM4:
                key = 2;
                break;
            case KEY_NUM8:
                key = 1;
                break;
            case -2:
                key = 1;
                break;
            case KEY_NUM2:
                key = 0;
                break;
            case -1:
                key = 0;
                break;
        }
        if (key > -1) {
            if (keysDown[key] == 1) {
                keysPending[key] = -1;
            } else {
                keysDown[key] = -1;
                keysPending[key] = 0;
            }
        }
    }

    /**
     * Losing the screen stops sound and pauses a running game; the loop skips update and paint
     * until showNotify.
     */
    protected void hideNotify() {
        hidden = true;
        cMIDlet.stopSound();
        pauseGame();
    }

    protected void showNotify() {
        hidden = false;
    }
}
