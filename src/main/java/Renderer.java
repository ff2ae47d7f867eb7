/*
 * Renders a pseudo-3D racing road on a 128x128 screen, entirely through static shared state. The
 * loaders scale car frame sets and effect sprites into size steps and fill the sine table.
 * advance() reads track opcodes from data into 500-slot angle and hill ring buffers and queues
 * roadside objects. computeSlices() projects those slots into per-distance rows, centres and half
 * widths, and render() draws ground, backdrop, road, stripes, sprites, cars, ghost and text.
 * render() draws nothing until advance() has set drawReady, and computeSlices() reads the buffers
 * advance() writes; reset() clears the whole race state.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static-only holder; all race, track and drawing state below is shared by every method.
 */
public final class Renderer {

    protected static boolean newRecord = false;
    protected static String loadPrefix = null;

    /**
     * Corners of the translucent panel drawHud fills: full width, rows 20 to 110.
     */
    private static final int[] polyX = new int[] { 0, 128, 128, 0 };
    private static final int[] polyY = new int[] { 20, 20, 110, 110 };

    /**
     * Fade level of the overlay text
     */
    protected static byte fadeLevel = 100;

    /**
     * Track positions of the two most recent ground colour switches, written alternately under
     * colorToggle; render also compares queued object positions with timeB.
     */
    protected static int timeA = 0;
    protected static int timeB = 0;
    /**
     * Selects whether the next ground color switch is stored in timeA or timeB
     */
    protected static boolean colorToggle = false;

    /**
     * Twelve backdrop variants with parallel per-index tables; backdropOrder holds each index 0 to
     * 11 exactly once.
     */
    public static final Image[] topImages = new Image[12];
    public static final Image[] bottomImages = new Image[12];
    public static final byte[] backdropOrder = new byte[] { 1, 9, 5, 7, 3, 8, 10, 2, 6, 4, 11, 0 };
    public static final String[] backdropGroups = new String[] { "b", "b", "b", "c", "c", "c", "e", "e", "e", "o", "o", "o" };
    public static final String[] backdropNames = new String[] { "bm", "bd", "bn", "cm", "cd", "cn", "em", "ed", "en", "om", "od", "on" };
    /**
     * Five RGB ints per backdrop, one row for each of the twelve variants.
     */
    public static final int[][] backdropPalettes = new int[][] {
            { 10518624, 5259280, 7364688, 11559040, 7372976 },
            { 10522720, 4214848, 7368800, 32992, 32992 },
            { 7368800, 1056784, 5263424, 2109520, 6316192 },
            { 10518640, 5259328, 7364704, 12615856, 8425680 },
            { 9470064, 4210736, 6316112, 32992, 5279968 },
            { 6316112, 6710903, 7833736, 3153968, 4210800 },
            { 8421472, 5263408, 8417360, 11563120, 6324416 },
            { 6324320, 3162176, 5267536, 5275888, 2134192 },
            { 5271648, 2109472, 4214848, 4210768, 1073296 },
            { 13672544, 6316112, 9470048, 13668496, 7377088 },
            { 12628080, 6316112, 8421488, 6332656, 5275840 },
            { 7368800, 3158048, 5263440, 3162224, 3162224 } };

    /**
     * Road colors for the alternating stripes
     */
    public static int colorA = 0;
    /**
     * Second stripe colour, chosen when a slice's phase bit is clear.
     */
    public static int colorB = 0;
    /**
     * Sky color
     */
    public static int skyColor = 0;

    /**
     * Current ground color
     */
    protected static int groundColor = 0;
    /**
     * Previous ground color
     */
    protected static int prevGroundColor = 0;
    /**
     * Screen row where the ground color changes
     */
    protected static int wipeY = 0;
    /**
     * Track position of the last ground color switch
     */
    protected static int groundSwitchPos = 0;
    /**
     * Ground colours picked by the operand of opcode 32, so that operand must be 0 or 1.
     */
    protected static final int[] colors = { 0x808070, 0xFF };

    public static RacingCanvas owner = null;
    /**
     * While true, advance() leaves the cars unmoved, render() does not step the ghost, and the
     * countdown text is drawn.
     */
    public static boolean countingDown = true;

    public static long startTime = 0;

    public static String message = null;
    public static boolean showingScores = false;
    public static boolean gameCompleted = false;
    public static boolean showingList = false;
    /**
     * Besides being reset to 40, it only gates the header blink in render: the header shows when
     * countdown is not a multiple of 4.
     */
    public static short countdown = 40;
    /**
     * Index into countdownLabels, so it stays within 0 to 3.
     */
    public static byte countdownStage = 0;
    /**
     * Track position of the finish line, once known
     */
    public static int finishPos = 0;
    public static final String[] countdownLabels = new String[4];
    /**
     * titles[0] is the score heading and titles[CarData.place] the placing line, so place must be
     * 1 to 4.
     */
    public static final String[] titles = new String[5];
    /**
     * Number of pending curve events held in curves and curveStarts.
     */
    public static byte curveCount = 0;
    /**
     * Opcode of each pending curve event, oldest first; curveStarts holds the track position of
     * the segment each one starts.
     */
    public static byte[] curves = new byte[5];
    public static int[] curveStarts = new int[5];
    /**
     * Distance thresholds for the sprite size indexes
     */
    public static final int[] sizeDistances = new int[] { 450, 350, 250, 160, 120, 80, 54, 30 };
    /**
     * Cars with index 1 up to playerCount - 1 are drawn as other cars; reset creates four.
     */
    public static int playerCount = 4;
    /**
     * Lateral slant of the road from the player's position
     */
    public static int slant = 0;
    /**
     * Shared by both sprite loaders, closed and nulled after each resource.
     */
    protected static DataInputStream stream;
    /**
     * Number of scaled frames for each effect sprite
     */
    protected static byte[] frameCounts = new byte[] { 8, 6, 6, 8, 8, 8, 6, 6, 8, 6, 6, 6, 6, 8, 8 };
    /**
     * Resource names of the effect sprites
     */
    public static final String[] resourceNames = new String[] { "/pt1", "/dollar", "/oil", "/dust0", "/nitrofx",
            "/pt2", "/sh1", "/sh2", "/sll", "/bb1", "/bb2", "/chevl", "/chevr", "/ghost", "/dust1" };
    /**
     * Size index of the ghost car sprite
     */
    public static short ghostIdx = 0;
    /**
     * Screen y of the ghost car
     */
    public static int ghostY = 0;
    /**
     * Screen x of the ghost car
     */
    public static int ghostX = 0;
    /**
     * Pixel data of the effect sprites, per sprite and size
     */
    protected static final short[][][] frames = new short[15][][];
    /**
     * Width and height pairs of the effect sprites, per sprite and size
     */
    protected static final short[][] frameSizes = new short[15][];
    /**
     * Upper backdrop image
     */
    protected static Image imageTop;
    /**
     * Lower backdrop image
     */
    protected static Image imageBottom;
    protected static int baseTime = 0; // player's position along the track
    /**
     * Track position up to which slices have been generated; advance keeps it 500 ahead of
     * baseTime.
     */
    protected static int streamTime = 0;
    /**
     * Read position of road opcodes in data, separate from readPos for objects.
     */
    protected static int advPos = 0;
    protected static int endPos = 0; // end of the track data; reaching it marks the finish
    protected static int readPos = 0; // read position for roadside objects
    protected static int objectLateral = 0;
    protected static int objectPos = 0;
    protected static int objectType = 0;
    /**
     * enqueueObjects does nothing while false; reading a -1 object byte clears it.
     */
    protected static boolean hasData;
    /**
     * Counts render frames, 0 to 12, inside the current ghost step; reset sets it to 12 so the
     * first render fetches a step at once.
     */
    protected static int stepIdx;
    /**
     * Distance already handed to the ghost steps, in units of 4.
     */
    protected static int stepTotal;
    /**
     * nextStep and prevStep are the lateral targets the ghost interpolates between; stepStart and
     * stepDelta are its position and advance per 12 frames.
     */
    protected static int nextStep;
    protected static int stepStart;
    protected static int stepDelta;
    protected static int prevStep;
    /**
     * Slices left in the current timed curve.
     */
    protected static int curveLeft = 0;
    /**
     * Backdrop scroll in 1/64 pixel units; render uses (scrollOffset >> 6) % 128.
     */
    protected static int scrollOffset = 0;
    protected static int lastAngle = 0; // angle at the write index on the previous frame
    /**
     * Slices left in the current segment; advance reads opcodes only when it is 0.
     */
    protected static int segmentLeft;
    /**
     * Running angle and height, incremented by curveRate and hillRate per slice and written to the
     * ring buffers.
     */
    protected static int roadAngle = 0;
    protected static int roadHeight = 0;
    /**
     * Set by opcodes 3 and 31.
     */
    protected static int effect = 0;
    /**
     * writeIdx and streamTime advance together, so after advance() writeIdx is the slot of the
     * slice at baseTime, the nearest one, and computeSlices reads it as j = 0.
     */
    protected static int writeIdx = 0; // index in the streams buffer
    protected static int curveRate = 0;
    protected static int hillRate = 0;
    /**
     * When non-zero, each timed curve's direction is flipped.
     */
    protected static int reverse = 0;
    /**
     * Projection numerator: (128 - 75) * 100 * 600 / 500 = 6360, so the nearest flat slice maps to
     * 6360 / 100 - 10 = 53 and the farthest to 6360 / 599 - 10 = 0.
     */
    protected static int scaleBase;
    /**
     * Track bytes: road opcodes are read at advPos and roadside entries at readPos.
     */
    protected static final byte[] data = new byte[1300];
    /**
     * Per effect sprite, (500 - i) * factor >> 16 gives a frame index from 0 at the far end up to
     * frameCount - 1 nearby.
     */
    protected static final int[] scaleFactors = new int[15];
    protected static int segmentCount = 0;
    /**
     * segmentStart and segmentEnd bound the latest read segment in track positions; object and
     * stripe positions are offsets from segmentEnd.
     */
    protected static int segmentEnd = 0;
    protected static int segmentStart = 0;
    /**
     * angles and hillHeights are ring slots indexed by writeIdx; centerX, halfWidths and rows are
     * indexed by distance j from the player, 0 nearest.
     */
    protected static final int[] angles = new int[500];
    protected static final short[] hillHeights = new short[500];
    protected static final short[] centerX = new short[500];
    protected static final short[] halfWidths = new short[500];
    protected static final short[] rows = new short[500];
    /*
     * Four roadside stripes of three ints each: start position, color, and
     * flags (bit 0 left side, bit 1 right side); the flags value is also the
     * stripe length.
     */
    protected static final int[] laneData = new int[12];
    /**
     * Ring buffer of 35 queued roadside objects: position, lateral offset,
     * sprite type, flag and link to the previous visible entry
     */
    protected static final int[] queueTimes = new int[35];
    /**
     * A lateral of 64 places the sprite centre one half width from the road centre, i.e. on a road
     * edge.
     */
    protected static final byte[] queueLaterals = new byte[35];
    protected static final byte[] queueTypes = new byte[35];
    protected static final boolean[] queueFlags = new boolean[35];
    /**
     * Each visible entry points to the next nearer index, so render can walk the chain from far to
     * near.
     */
    protected static final byte[] queueLinks = new byte[35];
    /**
     * Index of the oldest queued object
     */
    protected static int queueHead = 0;
    /**
     * Number of queued objects
     */
    protected static int queueCount = 0;
    /**
     * Visible chain built by linkQueue: activeHead is its farthest entry, and render consumes the
     * chain while drawing.
     */
    protected static int activeCount;
    protected static int activeHead;
    /**
     * Set by advance(); until then render only sets the clip.
     */
    protected static boolean drawReady = false;
    /**
     * One entry per degree; the upper 180 are the negated lower 180.
     */
    protected static final short[] sinTable = new short[360];

    /**
     * Restores all per-race state; run it before a race so every buffer, queue, curve list and
     * counter starts empty.
     */
    protected static final void reset() {
        int i;
        newRecord = false;
        resetLanes();
        startTime = 0;
        showingList = false;
        timeA = 0;
        timeB = 0;
        colorToggle = false;
        wipeY = 0;
        groundSwitchPos = 0;
        countingDown = true;
        showingScores = false;
        gameCompleted = false;
        countdown = 40;
        finishPos = 0;
        curveCount = 0;
        curves = new byte[5];
        curveStarts = new int[5];
        slant = 0;
        // Car 0 is the player: its distance drives baseTime and render draws it last.
        CarData.cars = new CarData[] { new CarData((byte) 0, 0), new CarData((byte) 1, 1), new CarData((byte) 1, 2),
                new CarData((byte) 1, 3) };
        // The three names stored consecutively at playerIndex * 3.
        AppConfig.setPlayers(RacingCanvas.playerNames[RacingCanvas.playerIndex * 3], RacingCanvas.playerNames[RacingCanvas.playerIndex * 3 + 1], RacingCanvas.playerNames[RacingCanvas.playerIndex * 3 + 2]);
        stepIdx = 12;
        stepTotal = 0;
        stepStart = 0;
        stepDelta = 0;
        // Only the high byte of the player's lateral, in the same form render later gives
        // nextStep.
        prevStep = CarData.cars[0].lateral & 0xFF00;
        nextStep = prevStep;
        imageTop = null;
        imageBottom = null;
        baseTime = 0;
        streamTime = 0;
        advPos = 0;
        endPos = 0;
        readPos = 0;
        objectLateral = 0;
        objectPos = 0;
        objectType = 0;
        hasData = false;
        curveLeft = 0;
        scrollOffset = 0;
        lastAngle = 0;
        segmentLeft = 0;
        roadAngle = 0;
        roadHeight = 0;
        writeIdx = 0;
        curveRate = 0;
        hillRate = 0;
        reverse = 0;
        scaleBase = 0;
        if (null != data) {
            for (i = 0; i < data.length; i++) {
                data[i] = 0;
            }
        }
        segmentCount = 0;
        segmentEnd = 0;
        segmentStart = 0;
        for (i = 0; i < 500; i++) {
            angles[i] = 0;
            hillHeights[i] = 0;
            centerX[i] = 0;
            halfWidths[i] = 0;
            rows[i] = 0;
        }
        for (i = 0; i < 35; i++) {
            // Flags are reset to true to match the value that enqueueObjects writes.
            queueFlags[i] = true;
            queueTimes[i] = 0;
            queueLaterals[i] = 0;
            queueTypes[i] = 0;
            queueLinks[i] = 0;
        }
        queueHead = 0;
        queueCount = 0;
        activeCount = 0;
        activeHead = 0;
        drawReady = false;
    }

    /**
     * Loads 4 car sets of 8 frames and derives 7 smaller sizes of each; loading raises the
     * progress bar by 15 per set, ending at 140.
     */
    protected static final void loadFrameSets() throws IOException, ClassNotFoundException {
        int i, j;
        CarData.sprites = new short[4][8][8][]; // 4 car sets, 8 sizes, 8 frames
        for (i = 0; i < 4; i++) {
            // Load the 8 frames of each set at full size
            for (j = 0; j < 8; j++) {
                // Each frame is the resource "/" + set name + frame number + ".bin": a width and a
                // height as shorts, then width * height pixel shorts.
                stream = new DataInputStream(Class.forName("GameMIDlet")
                        .getResourceAsStream(new StringBuffer().append("/").append(CarData.setNames[i]).append(j).append(".bin").toString()));
                short w = stream.readShort();
                short h = stream.readShort();
                // heights is kept per set and size, not per frame, so each frame overwrites it and
                // the last frame's height remains.
                CarData.heights[i][7] = h;
                CarData.widths[7][i][j] = (short) w;
                CarData.sprites[i][7][j] = new short[w * h];

                for (int k = 0; k < (w * h); k++) {
                    CarData.sprites[i][7][j][k] = stream.readShort();
                }
                stream.close();
                stream = null;

                // Scaled-down copies for the 7 smaller sizes
                for (int k = 0; k < 7; k++) {
                    // Size k is (k + 1) / 8 of full size: a 40 px wide frame gives 5, 10, ... 35
                    // px for k = 0 to 6.
                    int ow = (w * (k + 1)) / 8;
                    int oh = (h * (k + 1)) / 8;
                    CarData.sprites[i][k][j] = new short[ow * oh];
                    CarData.widths[k][i][j] = (short) (byte) ow;
                    CarData.heights[i][k] = (short) (byte) oh;

                    for (int l = 0; l < oh; l++) {
                        for (int m = 0; m < ow; m++) {
                            // Nearest-neighbour sampling: source row (l * h) / oh and column (m *
                            // w) / ow.
                            int orig_index = ((l * h) / oh * w + (m * w) / ow);
                            CarData.sprites[i][k][j][l * ow + m] = CarData.sprites[i][7][j][orig_index];
                        }
                    }
                }
            }

            RacingCanvas.setProgress(RacingCanvas.progress + 15);
        }
        RacingCanvas.setProgress(140);
    }

    /**
     * Loads the 15 effect sprites, each at full size into its last frame slot and scaled into the
     * smaller slots, adding 2 to the progress bar per sprite and ending at 176.
     */
    protected static final void loadSprites() throws IOException, ClassNotFoundException {
        int i, index, j, k, l, m, ow, oh;
        short w, h;
        byte frameCount;
        // Load the effect sprites and build their scaled sizes
        for (i = 0; i < resourceNames.length; i++) {
            frameCount = frameCounts[i];
            // Outer arrays are allocated once and reused on later calls.
            if (null == frames[i]) {
                frames[i] = new short[frameCount][];
                frameSizes[i] = new short[frameCount * 2];
            }
            // Full size goes in the last slot, frameCount - 1.
            index = frameCount - 1;
            stream = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream(new StringBuffer().append(resourceNames[i]).append(".bin").toString()));
            w = stream.readShort();
            h = stream.readShort();
            frames[i][index] = new short[w * h];
            frameSizes[i][index * 2] = (short) (byte) w;
            frameSizes[i][index * 2 + 1] = (short) (byte) h;
            for (j = 0; j < frames[i][index].length; j++) {
                frames[i][index][j] = stream.readShort();
            }

            // Create all the smaller sizes
            for (k = 0; k < frameCount - 1; k++) {
                // Slot k is (k + 1) / frameCount of full size: with 6 frames and width 30, slots 0
                // to 4 get 5, 10, 15, 20 and 25 px.
                ow = (w * (k + 1)) / frameCount;
                oh = (h * (k + 1)) / frameCount;
                frames[i][k] = new short[ow * oh];
                frameSizes[i][k * 2] = (short) (byte) ow;
                frameSizes[i][k * 2 + 1] = (short) (byte) oh;
                for (l = 0; l < oh; l++) {
                    for (m = 0; m < ow; m++) {
                        int orig_index = ((l * h) / oh * w + (m * w) / ow);
                        frames[i][k][l * ow + m] = frames[i][index][orig_index];
                    }
                }
            }
            stream.close();
            stream = null;

            RacingCanvas.setProgress(RacingCanvas.progress + 2);
        }

        RacingCanvas.setProgress(176);
    }

    /**
     * Drops queued objects whose position is below baseTime, moving the ring head forward; the
     * queue stays ordered, so it stops at the first entry still ahead.
     */
    protected static final void dropExpired() {
        // Remove all the objects in the queue that are already behind the player
        while (queueTimes[queueHead] < baseTime && queueCount > 0) {
            queueCount--;
            queueHead++;

            // Handle wrap-around
            if (queueHead == 35) {
                queueHead = 0;
            }
        }
    }

    /**
     * Reads roadside entries from data at readPos and appends them to the ring queue until the
     * queue is full, the data ends, or opcode -6 is read. Positions are offsets from segmentEnd,
     * so advance calls this before moving segmentEnd on.
     */
    protected static final void enqueueObjects() {
        int repeatCount = 0; // remaining repeat count
        int repeatPos = 0; // read position at the start of the repeat
        int repeatIndex = 0; // index within the repeat
        int stopQueueing = 0; // stop queueing for the rest of this call
        int skipEntry = 0; // skip the current entry
        int stopReading = 0; // stop reading for this call
        int inRepeat = 0; // inside a repeat block

        // Repeat state lives in locals, so it does not carry over between calls.
        if (queueCount < 35 && hasData) {
            // end is the newest entry; its position becomes the floor for new entries.
            int end = queueHead + queueCount - 1;
            int time;
            if (queueCount == 0) {
                time = 0;
            } else {
                if (end >= 35) {
                    end -= 35;
                }
                time = queueTimes[end];
            }
            // Add any new objects to the queue
            end++;
            objectType = -1;
            int count = 0;
            if (end >= 35) {
                end -= 35;
            }

            if (hasData) {
                do {
                    if (objectType == -1) {
                        while (objectType == -1 && hasData) {
                            skipEntry = 0;
                            objectType = data[readPos++];
                            // The byte after -2 is the repeat count, and the body starts right
                            // after it.
                            if (objectType == -2) { // repeat start
                                inRepeat = 1;
                                repeatIndex = 0;
                                repeatCount = data[readPos++];
                                repeatPos = readPos;
                                objectType = -1;
                            } else if (objectType == -3) { // repeat end
                                // A count of 3 reads the body three times: it replays at counts 2
                                // and 1 and ends at 0.
                                if (--repeatCount > 0) {
                                    readPos = repeatPos;
                                } else {
                                    inRepeat = 0;
                                }
                                objectType = -1;
                            } else if (objectType == -1) {
                                hasData = false; // end of data
                            } else if (objectType == -5) {
                                objectType = -1;
                                skipEntry = 1;
                            } else if (objectType == -4) {
                                objectType = -1;
                                stopQueueing = 1;
                            } else if (objectType == -6) {
                                // objectType stays -6, which ends the read loop; the next call
                                // resets objectType and continues after this byte.
                                stopReading = 1;
                                skipEntry = 1;
                            } else if (objectType == -7) { // roadside stripe
                                byte stripeOffset = data[readPos++];
                                int stripeFlags = data[readPos++] & 0xFF;
                                int slot;
                                // search for an unoccupied stripe slot
                                for (slot = 0; slot <= 9 && (laneData[slot + 2] & 3) != 0; slot += 3) {
                                }
                                if (slot <= 9) { // a free slot is found
                                    // Stripe start is segmentEnd + 10 * offset; if all four slots
                                    // are busy the stripe is dropped.
                                    laneData[slot] = segmentEnd + 10 * stripeOffset;
                                    laneData[slot + 1] = 0x404030;
                                    laneData[slot + 2] = stripeFlags;
                                }
                                objectType = -1;
                            } else { // roadside object
                                byte spacing = data[readPos++];
                                int objectOffset;
                                if (inRepeat != 0) {
                                    // Inside a repeat, spacing multiplies the item index: spacing
                                    // 3 gives offsets 0, 30, 60 and so on.
                                    objectOffset = repeatIndex * (spacing * 10);
                                    repeatIndex++;
                                } else {
                                    objectOffset = spacing * 10;
                                }
                                objectLateral = data[readPos++];
                                objectPos = segmentEnd + objectOffset;
                            }
                        }
                    }
                    if (hasData && stopQueueing == 0 && skipEntry == 0) {
                        // An entry behind the last queued position is read but not stored.
                        if (objectPos >= time) { // keep the queue ordered
                            time = objectPos;
                            queueTimes[end] = objectPos;
                            queueLaterals[end] = (byte) objectLateral;
                            queueTypes[end] = (byte) objectType;
                            queueFlags[end] = true;
                            if (++end == 35) {
                                end = 0;
                            }
                            count++;
                        }
                        objectType = -1;
                    }
                } while (end != queueHead && hasData && stopReading == 0);
                queueCount += count;
            }
        }
    }

    /**
     * Builds the visible chain of queued objects by dropping entries at baseTime + 500 or beyond,
     * then linking each remaining entry to the one before it in the ring.
     */
    protected static final void linkQueue() {
        int i;
        activeCount = queueCount;
        // Newest entry; with an empty queue this can be -1 and is wrapped below.
        activeHead = queueHead + queueCount - 1;

        if (activeHead >= 35) {
            activeHead -= 35;
        }
        if (activeHead < 0) {
            activeHead += 35;
        }

        // Skip objects beyond the visible range
        while (queueTimes[activeHead] >= (baseTime + 500) && activeCount > 0) {
            activeHead--;
            if (activeHead < 0) {
                activeHead += 35;
            }
            activeCount--;
        }

        // Link each visible object to the previous one, handling wrap-around
        int cur = activeHead;
        for (i = 0; i < activeCount; i++) {
            int nxt = cur - 1;
            if (nxt < 0) {
                nxt += 35;
            }
            queueLinks[cur] = (byte) nxt;
            cur = nxt;
        }
    }

    /**
     * Formats a duration counted in tenths of a second as m:ss:hh; 754 gives 75400 ms, i.e. 1 min,
     * 15 s, 40 hundredths, so "1:15:40". Minutes are not padded, and the last field is always a
     * multiple of 10.
     */
    protected static final String formatTime(long duration) {
        long ms = duration * 100L;
        int mins = (int) (ms / 1000L / 60L);
        ms -= (mins * 1000 * 60);
        int secs = (int) ms / 1000;
        ms = (ms % 1000L);
        int hundredths = (int) (ms / 10L);
        String hstr = null;
        String sstr = null;
        
        if (secs < 10) {
            sstr = new StringBuffer().append("0").append(secs).toString();
        } else {
            sstr = new StringBuffer().append("").append(secs).toString();
        }
        
        if (hundredths < 10) {
            hstr = new StringBuffer().append("0").append(hundredths).toString();
        } else {
            hstr = new StringBuffer().append("").append(hundredths).toString();
        }
        return new StringBuffer().append(mins).append(":").append(sstr).append(":").append(hstr).toString();
    }

    /**
     * Advances the road stream so that it reaches 500 slices ahead of the player
     */
    protected static final void advance() {
        int i, run;
        boolean curveRead = false; // a curve event was read during this call
        // Saved before new slices overwrite the buffer, so computeSlices can scroll the backdrop
        // by the change.
        lastAngle = angles[writeIdx];

        if (!countingDown) {
            CarData.update();
        }
        baseTime = CarData.cars[0].distance;

        dropExpired();

        // Calculate how much data we need to generate
        run = 500 - (streamTime - baseTime);

        for (i = 0; i < run; i++) {
            while (segmentLeft == 0) {
                // Any opcode not handled below is consumed with no operand.
                byte op = data[advPos++];
                if (op >= 0 && op <= 2) { // segment
                    // Segment length is the byte times 10: a byte of 5 gives 50 slices.
                    segmentLeft = data[advPos++] * 10;
                    // Queued objects are computed against segmentEnd before it advances past this
                    // segment.
                    enqueueObjects();
                    segmentCount++;
                    segmentStart = segmentEnd;
                    segmentEnd += segmentLeft;
                    // Once the opcode read has reached endPos, the end of this segment is the
                    // finish line.
                    if (advPos >= endPos) {
                        finishPos = segmentEnd;
                    }
                    // A curve read earlier in this call is tied to the start of this segment;
                    // curveCount counts up and must stay below 5.
                    if (curveRead) {
                        curveStarts[curveCount] = segmentStart;
                        curveCount++;
                        curveRead = false;
                    }
                    continue;
                }
                if (op == 3) { // set position
                    // Absolute angle and height; any curve or hill rate is cleared.
                    roadAngle = data[advPos++];
                    roadHeight = data[advPos++];
                    effect = data[advPos++];
                    curveRate = 0;
                    hillRate = 0;
                    continue;
                }
                if (op >= 7 && op <= 30) { // timed curve
                    curveLeft = data[advPos++] * 10;
                    curveRate = data[advPos++];
                    // Odd opcodes turn left-to-right: op 8 with rate 4 adds 4 per slice, op 9
                    // subtracts 4.
                    if (op % 2 == 1) {
                        curveRate = -curveRate;
                    }
                    if (reverse != 0) {
                        curveRate = -curveRate;
                    }
                    curves[curveCount] = (byte) op;
                    curveRead = true;
                    continue;
                }
                if (op == 4) { // restart from the beginning
                    advPos = 0;
                    continue;
                }
                if (op == 32) { // ground color switch
                    // Track position of the slice being generated now.
                    groundSwitchPos = streamTime + i;
                    prevGroundColor = groundColor;
                    groundColor = colors[data[advPos++]];
                    if (colorToggle) {
                        timeB = groundSwitchPos;
                        colorToggle = false;
                        continue;
                    }
                    timeA = groundSwitchPos;
                    colorToggle = true;
                    continue;
                }
                if (op == 33) { // start rising
                    hillRate = 6;
                    continue;
                }
                if (op == 34) { // stop rising
                    hillRate = 0;
                    continue;
                }
                if (op == 35) { // start falling
                    hillRate = -4;
                    continue;
                }
                if (op == 36) { // stop falling
                    hillRate = 0;
                    continue;
                }
                if (op == 31) { // change FX
                    effect = data[advPos++];
                }
            }
            // Each slice stores the running angle and height after this slice's increments.
            roadAngle += curveRate;
            roadHeight += hillRate;
            angles[writeIdx] = roadAngle;
            hillHeights[writeIdx] = (short) roadHeight;
            // A timed curve ends after curveLeft slices; the angle stays where it ended.
            if (curveLeft > 0) {
                curveLeft--;
                if (curveLeft == 0) {
                    curveRate = 0;
                }
            }

            if (++writeIdx == 500) {
                writeIdx = 0;
            }

            segmentLeft--;
        }

        streamTime += run;

        linkQueue();
        drawReady = true;

        // Find the curve events already behind the player
        int lastPassed = -1;
        // Stops at the first event not yet reached; zeroed unused slots count as reached once
        // baseTime is above 0.
        for (int j = 0; j < curves.length; j++) {
            if (curveStarts[j] >= baseTime) {
                break;
            }
            lastPassed = j;
        }

        // Remove them
        if (lastPassed >= 0) {
            // curveCount drops by the events removed, and to 0 when all of them passed.
            if (lastPassed < curves.length - 1) {
                curveCount = (byte) (curveCount - (lastPassed + 1));
            } else {
                curveCount = 0;
            }
            for (int j = 0; j < curves.length; j++) {
                // Shifts the remaining events to the front by lastPassed + 1 and zeroes the freed
                // tail.
                if (j + (lastPassed + 1) > curves.length - 1) {
                    curves[j] = 0;
                    curveStarts[j] = 0;
                } else {
                    curves[j] = curves[j + (lastPassed + 1)];
                    curveStarts[j] = curveStarts[j + (lastPassed + 1)];
                }
            }
        }
    }

    /**
     * Projects the 500 ring slots, nearest first, into screen rows, road centres and half widths
     * measured from the player's angle and height, and works out the ground wipe row and backdrop
     * scroll.
     */
    protected static final void computeSlices() {
        // Road scale in pixels; shaking shifts it by 1/64, to 126 or 130, and moves the rows by
        // one.
        int i = 128;
        int idx = writeIdx;
        int origin = angles[idx];
        short offset = hillHeights[idx];
        // Negative of the player's lateral, shifted down by 8 bits.
        slant = -CarData.cars[0].lateral >> 8;
        // Drop the roadside stripes that are already behind the player
        if ((laneData[2] & 3) != 0) {
            // Each shift moves the stripes one slot down and frees the last slot, repeating while
            // the first stripe has ended behind baseTime.
            while (laneData[0] + laneData[2] < baseTime && (laneData[2] & 3) != 0) {
                for (int rlIdx = 3; rlIdx < 12; rlIdx++) {
                    laneData[rlIdx - 3] = laneData[rlIdx];
                }
                laneData[11] = 0;
            }
        }
        int xr = 128; // highest screen row reached so far
        scaleBase = (xr - 75) * 100 * 600 / 500;
        int c = scaleBase / 600;
        if (CarData.cars[0].shake != 0) {
            // For a positive shake the field is -1, 0 or 1.
            int field = CarData.cars[0].shake % 3 - 1;
            i = (i * field >> 6) + i;
            c += field;
        }

        // cc is 0 or below once the switch has been passed, leaving a single ground colour.
        int cc = groundSwitchPos - baseTime; // slice of the ground color switch
        if (cc <= 0) {
            wipeY = 0;
            prevGroundColor = groundColor;
        }
        for (int j = 0; j < 500; j++) {
            // Distant or higher slices get a larger denominator and so a row nearer the horizon at
            // 0.
            int h = scaleBase / (j + ((hillHeights[idx] - offset) >> 3) + 100) - c; // projected screen row
            // Angle change from the player's slice, shifted down by 8 bits and used as a
            // sine-table index, gives a sideways offset.
            int a = sin((angles[idx] - origin) >> 8) * i >> 8;
            if (j == cc) {
                wipeY = h;
            }
            // At scale 128 this is 112 at j = 0 and 18 at j = 499.
            int b = 176 * (16384 / (j + 100)) * i >> 15; // half road width
            int w = (i >> 1) + a;
            if (h >= xr) {
                // Offsetting by 4096 keeps the row yet puts it beyond render's visibility test;
                // render subtracts it again for sprite baselines.
                h += 4096; // hidden behind a closer slice
            } else {
                xr = h;
            }
            // Slant 64 shifts the centre by one half width.
            centerX[j] = (short) (w + (b * slant >> 6));
            rows[j] = (short) h;
            halfWidths[j] = (short) b;
            if (++idx == 500) {
                idx = 0;
            }
        }
        // Backdrop scroll follows the change in angle at the write index since the previous frame;
        // it is kept non-negative by whole 128 px periods (128 << 6), so the backdrop does not jump.
        scrollOffset -= angles[writeIdx] - lastAngle; // backdrop scroll
        while (scrollOffset < 0) {
            scrollOffset += 128 << 6;
        }
    }

    protected static final void render(Graphics graphics) {
        // Resetting the clip to the full screen discards any clip left from earlier drawing.
        graphics.setClip(0, 0, 128, 128);
        graphics.clipRect(0, 0, 128, 128);

        if (!drawReady) {
            return;
        }
        if (!RacingCanvas.busy && !countingDown) {
            stepIdx++;
        }
        // Every 12 counted frames, a new ghost step is fetched.
        if (stepIdx >= 12) {
            stepStart += stepDelta;
            prevStep = nextStep;
            // Player distance gained since the last step, in units of 4, clamped to 0 to 255: 100
            // units gives 25.
            char v = (char) ((CarData.cars[0].distance - stepTotal) / 4);
            if (v < 0) {
                v = 0;
            }
            if (v > 255) {
                v = 255;
            }
            stepTotal += v * 4;
            // Low byte is the distance byte, high byte the player's lateral high byte.
            char accel = AppConfig.ghostStep((char) (v + (CarData.cars[0].lateral & 0xFF00)));
            // The high byte is sign-extended as a 16-bit value: 0xFF00 becomes -256.
            nextStep = (accel & 0xFF00) << 16 >> 16;
            // The low byte of the reply, times 4, is the ghost's advance over the next 12 frames.
            stepDelta = (accel & 0x00FF) * 4;
            stepIdx = 0;
        }
        // Interpolated ghost position and lateral shift
        int ghostPos = stepStart + stepDelta * stepIdx / 12 + CarData.ghostOffset;
        int ghostShift = prevStep + (nextStep - prevStep) * stepIdx / 12;
        // Stripe bit: colours alternate every 64 positions, or every 32 while shaking.
        int t = 64;
        if (CarData.cars[0].shake != 0) {
            t = 32;
        }
        int horizon = 75;
        // Slices are drawn only at rows below 53, which map to screen rows under 128 after the
        // horizon offset of 75.
        int limy = 128 - horizon;
        // Starts from the farthest slice's row, with the hidden marker removed, minus one so that
        // slice is drawn as a one-row line.
        int xr = rows[499];
        if (xr > limy) {
            xr -= 4096;
        }
        xr--;
        // Screen row of the farthest slice, the top of the ground.
        int xl = rows[499] + horizon;
        if (xl > 4095) {
            xl -= 4096;
        }
        // Ground
        if (wipeY != 0) {
            // The far part, from xl down by wipeY rows, gets the new colour and the rest the
            // previous one; wipeY is clamped so the fill ends at the bottom row.
            int c1 = wipeY;
            if (c1 >= (128 - xl)) {
                c1 = (128 - xl) - 1;
            }
            graphics.setColor(groundColor);
            graphics.fillRect(0, xl, 128, c1 + 1);
            graphics.setColor(prevGroundColor);
            graphics.fillRect(0, xl + c1, 128, (128 - xl - c1) + 1);
        } else {
            graphics.setColor(prevGroundColor);
            graphics.fillRect(0, xl, 128, (128 - xl) + 1);
        }
        // Sky and backdrop
        graphics.setColor(skyColor);
        graphics.fillRect(0, 0, 128, xl - 32);
        // Horizontal backdrop offset in whole pixels, 0 to 127.
        int rl = ((scrollOffset >> 6) % 128);

        // Anchor 24 is right and top, 0 is top left, so one copy ends at rl and one starts there;
        // the first is skipped when rl is 0.
        if (rl != 0) {
            graphics.drawImage(imageTop, rl, xl - 64, 24);
            graphics.drawImage(imageBottom, rl, xl - 32, 24);
        }
        graphics.drawImage(imageTop, rl, xl - 64, 0);
        graphics.drawImage(imageBottom, rl, xl - 32, 0);
        // Initial color coding for the road
        int c1 = (((baseTime + 500 - 1) & t) == t) ? 1 : 0;
        if (c1 == 1) {
            graphics.setColor(colorA);
        } else {
            graphics.setColor(colorB);
        }
        int laneStart = 9;
        // Picks the highest active stripe slot already started within view, falling back to slot
        // 0.
        while (laneStart > 0) {
            if (baseTime + 500 < laneData[laneStart]) {
                laneStart -= 3;
                continue;
            }
            if ((laneData[laneStart + 2] & 3) == 0) {
                laneStart -= 3;
                continue;
            }
            break;
        }
        int i;
        // Far to near, each visible slice fills from the previous visible row xr down to its own
        // row.
        for (i = 499; i >= 0; i--) {
            int y = rows[i];
            if (y < limy && y + horizon > 0) {
                int phase = (((baseTime + i) & t) == t) ? 1 : 0;
                // The start line spans positions 61 to 69, and the finish spans the 9 positions
                // after finishPos; both are drawn yellow.
                if (((baseTime + i) > 60) && ((baseTime + i) < 70) || (finishPos != 0 && ((baseTime + i) > finishPos) && ((baseTime + i) < (finishPos + 10)))) {
                    graphics.setColor(0xF0C000);
                    // Setting c1 to -1 makes the next ordinary slice reselect its stripe colour.
                    c1 = -1; // the next road slice sets its stripe colour again
                } else if (phase != c1) {
                    if (phase == 1) {
                        graphics.setColor(colorA);
                    } else {
                        graphics.setColor(colorB);
                    }
                    c1 = phase;
                }
                int h = centerX[i];
                int b = halfWidths[i];
                int w1 = h - b; // left edge
                int w2 = h + b; // right edge
                // A one-row step draws a line; larger steps fill a rectangle of rh rows.
                if ((y - xr) == 1) {
                    int row = y + horizon;
                    graphics.drawLine(w1, row, w2 + 1, row);
                    if ((laneData[laneStart + 2] & 3) != 0 && (i + baseTime) >= laneData[laneStart]) {
                        if ((i + baseTime) < (laneData[laneStart] + laneData[laneStart + 2])) {
                            graphics.setColor(laneData[laneStart + 1]);
                            if ((laneData[laneStart + 2] & 1) == 1) {
                                graphics.drawLine(0, row, w1, row);
                            }
                            if ((laneData[laneStart + 2] & 2) == 2) {
                                graphics.drawLine(w2, row, 128, row);
                            }
                            graphics.setColor(colorA);
                            // The stripe colour replaced the road colour, so the road colour is
                            // restored and c1 updated.
                            c1 = 1;
                        }
                    } else if (laneStart != 0) {
                        laneStart -= 3;
                    }
                } else {
                    int row = xr + horizon;
                    int rw = w2 - w1 + 1;
                    int rh = y - xr + 1;
                    graphics.fillRect(w1, row, rw, rh);
                    if ((laneData[laneStart + 2] & 3) != 0 && (i + baseTime) >= laneData[laneStart]) {
                        if ((i + baseTime) < (laneData[laneStart] + laneData[laneStart + 2])) {
                            graphics.setColor(laneData[laneStart + 1]);
                            if ((laneData[laneStart + 2] & 1) == 1) {
                                graphics.fillRect(0, row, w1, rh);
                            }
                            if ((laneData[laneStart + 2] & 2) == 2) {
                                graphics.fillRect(w2, row, 128, rh);
                            }
                            graphics.setColor(colorA);
                            c1 = 1;
                        }
                    } else if (laneStart != 0) {
                        laneStart -= 3;
                    }
                }
                xr = y;
            }
        }
        // Roadside objects, opponents and ghost, from far to near
        for (i = 499; i >= 0; i--) {
            // Sprite baseline row, with the hidden marker removed.
            int bx = rows[i] + horizon;
            if (bx > 4095) {
                bx -= 4096;
            }
            // Draws each queued object at exactly this slice, walking the far-to-near chain.
            while (activeCount > 0 && queueTimes[activeHead] == (baseTime + i)) {
                byte activeType = queueTypes[activeHead];
                int h = centerX[i];
                int b = halfWidths[i];
                // For an 8-frame sprite the factor is 1040: slice 250 gives 260000 >> 16 = 3.
                int a = (500 - i) * scaleFactors[activeType] >> 16;
                int y = bx - frameSizes[activeType][a * 2 + 1];
                short sw = frameSizes[activeType][a * 2];
                short sh = frameSizes[activeType][a * 2 + 1];
                int x = (queueLaterals[activeHead] * b >> 6) + h - (sw >> 1);
                if (null != frames[activeType][a]) {
                    drawSprite(graphics, frames[activeType][a], x, y, sw, sh, 0);
                }
                activeHead = queueLinks[activeHead];
                activeCount--;
                // After drawing, an entry positioned exactly at timeB is passed over without
                // drawing.
                if (activeCount != 0 && queueTimes[activeHead] == timeB) {
                    activeHead = queueLinks[activeHead];
                    activeCount--;
                }
            }
            for (int car = 1; car < playerCount; car++) {
                if ((baseTime + i) == CarData.cars[car].distance) {
                    // Example: slice 100 fails thresholds 30, 54 and 80 but passes 120, giving
                    // size 4; slice 480 matches none, so the scaled value 20 * 1040 >> 16 = 0 is
                    // kept.
                    int x = (500 - i) * scaleFactors[3] >> 16;
                    // Car size comes from the first size distance, scanning from the smallest,
                    // that the slice distance does not exceed; the scaled value is kept only if no
                    // threshold matches.
                    for (int a = sizeDistances.length - 1; a >= 0; a--) {
                        if (i <= sizeDistances[a]) {
                            x = a;
                            break;
                        }
                    }
                    CarData.cars[car].sizeIndex = (short) x;
                    // Screen y is updated only when the baseline is on screen.
                    if (bx < 128) {
                        CarData.cars[car].y = bx - CarData.heights[CarData.cars[car].setIndex][x];
                    }
                    CarData.cars[car].z = i;
                    CarData.cars[car].draw(graphics);
                    // Restores the full-screen clip for the drawing that follows, whatever the
                    // car's draw left.
                    graphics.setClip(0, 0, 128, 128);
                    graphics.clipRect(0, 0, 128, 128);
                }
            }
            // The ghost is drawn only when the current track's ghost flag is 1, a ghost exists,
            // and this slice is the interpolated ghost position.
            if (RacingCanvas.acGhostFlags[RacingCanvas.currentTrack] == 1 && AppConfig.hasGhost && (baseTime + i) == ghostPos) {
                ghostX = centerX[i];
                int x = 0;
                for (int a = sizeDistances.length - 1; a >= 0; a--) {
                    if (i <= sizeDistances[a]) {
                        x = a;
                        break;
                    }
                }
                if (x > 7) {
                    x = 7;
                }
                ghostIdx = (short) x;
                if (bx < 128) {
                    ghostY = bx - CarData.heights[0][x];
                    // ghostShift is scaled by the half width and shifted down by 14 bits, then the
                    // sprite is centred on that point.
                    ghostX += halfWidths[i] * ghostShift >> 14;
                    ghostX -= frameSizes[13][ghostIdx * 2] >> 1;
                }
                graphics.setClip(0, 0, 128, 128);
                graphics.clipRect(0, 0, 128, 128);
                drawSprite(graphics, frames[13][ghostIdx], ghostX, ghostY, frameSizes[13][ghostIdx * 2], frameSizes[13][ghostIdx * 2 + 1], 0);
            }
        }
        for (int car = 1; car < playerCount; car++) {
            // Cars behind the player get z = -1.
            if (baseTime > CarData.cars[car].distance) {
                CarData.cars[car].z = -1;
            }
        }
        // The player's car is drawn after all slices, so it lies on top.
        CarData.cars[0].draw(graphics);
        graphics.setClip(0, 0, 128, 128);
        graphics.clipRect(0, 0, 128, 128);

        if (countingDown || showingScores || showingList) {
            drawHud(graphics);
        }

        if (showingScores) {
            graphics.setFont(RacingCanvas.smallFont);
            // When the fade level is 50 or below, the wrapped text lines replace the results, 9
            // rows apart.
            if (fadeLevel <= 50) {
                int x = 60;
                if (CarData.place == 1) {
                    x = 32;
                }
                for (i = 0; i < RacingCanvas.wrappedLines.size(); i++, x += 9) {
                    RacingCanvas.drawColoredText(RacingCanvas.wrappedLines.elementAt(i).toString(), graphics, 0x05, x, 0xFFFFFF);
                }
                return;
            }
            // x is used as the row and h as the column; text centres on column 64, or 32 for first
            // place.
            int x = 60;
            if (CarData.place == 1) {
                x = 32;
            }
            int h = (64 - (RacingCanvas.measureText(titles[0]) >> 1));
            if (CarData.place == 1) {
                h = (32 - (RacingCanvas.measureText(titles[0]) >> 1));
            }
            RacingCanvas.drawText(graphics, titles[0], h, x);
            x += 12;
            h = (64 - (RacingCanvas.measureText(titles[CarData.place]) >> 1));
            if (CarData.place == 1) {
                h = (32 - (RacingCanvas.measureText(titles[CarData.place]) >> 1));
            }
            RacingCanvas.drawText(graphics, titles[CarData.place], h, x);
            x += 12;
            h = (64 - (RacingCanvas.measureText(CarData.statusText) >> 1));
            if (CarData.place == 1) {
                h = (32 - (RacingCanvas.measureText(CarData.statusText) >> 1));
            }
            RacingCanvas.drawText(graphics, CarData.statusText, h, x);
            x += 12;
            h = (64 - (RacingCanvas.measureText(message) >> 1));
            if (CarData.place == 1) {
                h = (32 - (RacingCanvas.measureText(message) >> 1));
            }
            RacingCanvas.drawText(graphics, message, h, x);
            return;
        }

        if (countingDown) {
            graphics.setFont(RacingCanvas.boldFont);
            // Countdown label centred on column 32 at row 60.
            int h = 32 - (RacingCanvas.boldFont.stringWidth(countdownLabels[countdownStage]) >> 1);
            RacingCanvas.drawText(graphics, countdownLabels[countdownStage], h, 60);
            if (countdown % 4 != 0) {
                graphics.setFont(RacingCanvas.smallFont);
                // Right-aligned at row 120.
                RacingCanvas.drawText(graphics, RacingCanvas.headerText, 128 - RacingCanvas.measureText(RacingCanvas.headerText), 120);
            }
            return;
        }
        if (showingList) {
            graphics.setFont(RacingCanvas.smallFont);
            if (fadeLevel <= 50) {
                int x = 60;
                for (i = 0; i < RacingCanvas.wrappedLines.size(); i++, x += 9) {
                    RacingCanvas.drawColoredText(RacingCanvas.wrappedLines.elementAt(i).toString(), graphics, 0x05, x, 0xFFFFFF);
                }
                return;
            }
            int h = 64 - (RacingCanvas.measureText(RacingCanvas.gameTitle) >> 1);
            RacingCanvas.drawText(graphics, RacingCanvas.gameTitle, h, 60);
        }
    }

    /**
     * Draws the overlay frame: white rules at rows 19 and 110, a translucent black panel between
     * them, the portrait for scores (except first place) or the list, and green bars with the
     * right-aligned image during the countdown or a first-place result.
     */
    public static final void drawHud(Graphics graphics) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(0, 19, 128, 19);
        // Translucent black panel
        dg.setARGBColor(0x96000000);
        // Alpha 0x96 leaves the scene partly visible under the text.
        dg.fillPolygon(polyX, 0, polyY, 0, 4, 0x96000000);
        if ((showingScores && CarData.place != 1) || showingList) {
            RacingCanvas.drawCenteredImage(graphics, RacingCanvas.portraits[0], 25, false);
        }
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(0, 110, 128, 110);
        if (countingDown || (showingScores && CarData.place == 1)) {
            graphics.setColor(0x77BB88);
            graphics.fillRect(0, 23, 128, 4);
            graphics.fillRect(0, (23 + 6), 128, 1);
            graphics.fillRect(0, (110 - 6), 128, 4);
            graphics.fillRect(0, (110 - 9), 128, 1);
            // Anchor 20 is top and left.
            graphics.drawImage(RacingCanvas.girlImage, 128 - RacingCanvas.girlImage.getWidth(), (20), 20);
        }
        // Leaves white as the current colour.
        graphics.setColor(255, 255, 255);
    }

    /**
     * Draws 16-bit ARGB 4444 pixels with transparency; the scanline length equals the width, and
     * flags is passed through unchanged.
     */
    public static final void drawSprite(Graphics graphics, short[] image, int ix, int iy, int width, int height, int flags) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        dg.drawPixels(image, true, 0, width, ix, iy, width, height, flags, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    // table calculations
    public static final int sin(int degrees) {
        // Reduces any int to 0 to 359: -90 becomes 270.
        int d = degrees % 360;
        if (d < 0) {
            d += 360;
        }
        return sinTable[d];
    }

    /**
     * Linear interpolation with the argument in 1/256 steps, returning the table value times 256;
     * x = -1 gives index 359 with fraction 255, just below index 0.
     */
    public static final int sinInterp(int x) {
        int deg = (x >> 8) % 360;  // whole degrees
        if (deg < 0) {
            deg += 360;
        }
        int y = (deg + 1) % 360; // next degree
        int step = x & 0xFF;     // fractional part
        int xSin = sinTable[deg];
        int sval0 = xSin << 8; // start with shifted y0
        // Example: x = 10 * 256 + 128 gives sinTable[10] * 256 + (sinTable[11] - sinTable[10]) *
        // 128.
        return sval0 + (sinTable[y] - xSin) * step;
    }

    public static final void loadSinTable() throws IOException, ClassNotFoundException {
        int i;
        // The resource holds 180 shorts.
        DataInputStream sinStream = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream("/sintab.bin"));
        for (i = 0; i < 180; i++) {
            sinTable[i] = sinStream.readShort();
            // Complete the rest of the cycle
            sinTable[i + 180] = (short) (-sinTable[i]);
        }
        sinStream.close();
        // Factor mapping a slice distance to a frame index of each sprite
        for (i = 0; i < frameCounts.length; i++) {
            // With 8 frames: (499 + 8) / 8 = 63 and 65536 / 63 = 1040; with 6: 505 / 6 = 84,
            // giving 780.
            scaleFactors[i] = (65536 / ((500 - 1 + frameCounts[i]) / frameCounts[i]));
        }
    }

    /**
     * Frees all four stripe slots and sets their colours to colorA; start positions are left as
     * they were.
     */
    public static final void resetLanes() {
        laneData[1] = colorA;
        laneData[2] = 0;
        laneData[4] = colorA;
        laneData[5] = 0;
        laneData[7] = colorA;
        laneData[8] = 0;
        laneData[10] = colorA;
        laneData[11] = 0;
    }
}
