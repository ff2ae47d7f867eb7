/*
 * Runs the game's outer shell on a 128 by 128 full-screen canvas: splash and asset loading,
 * language choice, table-driven menus, key input, sound, saved progress, and the hand-off into and
 * out of races drawn by Renderer. The constructor starts a thread whose first run() loads assets
 * and starts a second thread, which loops run() at most once per 100 ms, calling update() and then
 * painting. gameState picks the mode: 1 and 15 splash, 12 race, 14 menus, 16 to 18 busy screens.
 * In menus, keys only queue an action code with queueAction, and handleAction applies it on a
 * later frame, once any fade has finished.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import lang.LanguageLoader;

// Main game controller: menus, title screen, input handling, and screen management
public final class RacingCanvas extends FullCanvas implements Runnable {

    protected static Image girlImage = null;
    private static boolean paused = false;

    /**
     * Corners of the whole 128 by 128 screen, filled by paint() as the translucent black fade
     * overlay.
     */
    private static final int[] polyX = {0, 128, 128, 0};
    private static final int[] polyY = {0, 0, 128, 128};

    /**
     * Width in pixels of the loading bar drawn by paint(); setProgress repaints at once, so the
     * bar moves even while the calling thread blocks on loading.
     */
    protected static int progress = 0;
    /**
     * Time of the previous frame. Zero means run() has done no frame yet, so the first pass skips
     * the 100 ms wait and starts the fps window.
     */
    private long lastFrameTime = 0;

    /**
     * Set by updateRace from recordScore when the finished race entered the high-score table.
     * showResult uses it to route to screen 11, and queueAction uses it to send the player from
     * there to the track list.
     */
    private static boolean newHighScore = false;

    /**
     * Fade state. queueAction arms four frames, and each paint adds 74 to the alpha, so the
     * overlay goes 74, 148, 222 and then 255 (296 clamped). handleAction holds the pending action
     * until fadeFrames has counted down to zero.
     */
    private static int fadeAlpha = 0;
    private static boolean fading = false;
    private static int fadeFrames = 0;

    /**
     * True until the first loadStrings call allocates the screen label arrays; later language
     * loads refill the same arrays in place.
     */
    private static boolean firstLoad = true;
    /**
     * When true, run() does not start the tune during loading; openPauseMenu sets it if called
     * while gameState is 0 or 1.
     */
    protected static boolean menuShown = false;

    /**
     * One realized player per entry of soundNames, created by loadPlayers. currentPlayer is the
     * one last started and lastSound is its index, which showNotify realizes again after the
     * canvas returns.
     */
    protected static Player[] players = null;
    protected static Player currentPlayer = null;
    protected static int lastSound = 0;

    /**
     * Rotates the skid sound among ids 7 to 10 and 6. playSound adds one per skid request and
     * wraps 11 back to 6, so starting from 6 the plays go 7, 8, 9, 10, 6, 7.
     */
    public static byte skidCycle = 6;

    /**
     * Resource base names indexed by sound id. loadPlayer opens ids 4, 5 and 11 as .mid MIDI files
     * and every other id as an .amr file.
     */
    protected static final String[] soundNames = new String[] {
        "cash", "coll", "beep", "go",
        "win", "wip", "skid1", "skid2",
        "skid3", "skid4", "skid5", "tune"
    };

    /**
     * Twelve values, one per entry of soundNames in the same order.
     */
    protected static final short[] soundDelays = new short[] {
        21, 21, 14, 14, 23, 23,
        17, 23, 17, 17, 17, 159
    };

    /**
     * The single canvas, set in the constructor so that static code such as setProgress and
     * handleAction can repaint it.
     */
    protected static RacingCanvas instance = null;
    /**
     * fps holds the number of frames counted in the last full second. run() moves fpsWindowStart
     * on by exactly one second each time, so the windows stay back to back.
     */
    protected static int fps = 0;
    protected static int frameCount = 0;
    protected static long fpsWindowStart = 0L;
    /**
     * Slot 0 first holds the loading thread started by the constructor. run() then overwrites it
     * with the frame-loop thread.
     */
    protected static final Thread[] threads = new Thread[] { null, null };

    /**
     * Active save slot, 0 to 3. playerNames holds three initials per slot (slot n at 3n to 3n+2),
     * and a zero first char marks an empty slot.
     */
    protected static byte playerIndex = 0;
    protected static final char[] playerNames = new char[12];
    /**
     * Per-slot progress: cash, the furthest track reached (trackCount), the highest track paid for
     * (paidLevels), whether the game was completed, and five upgrade levels per slot. Each array
     * is saved to its own record store.
     */
    protected static final int[] cash = new int[4];
    protected static final byte[] trackCount = new byte[4];
    protected static final byte[] paidLevels = new byte[4];
    protected static final boolean[] completed = new boolean[4];
    protected static final byte[][] carLevels = new byte[4][5];
    /**
     * Per-track online data for the 12 tracks. uploaded becomes true once action 39 sends the
     * track's time, and row 0 of screen 22 is hidden while it is true. ghostData, ghostNames and
     * ghostRanks hold the downloaded ghost, and acGhostFlags is the per-track 0/1 value flipped by
     * action 42.
     */
    protected static final boolean[] uploaded = new boolean[12];
    protected static final char[][] plGhosts = new char[12][];
    protected static final char[][] ghostData = new char[12][];
    protected static final String[] ghostNames = new String[12];
    protected static final int[] ghostRanks = new int[12];
    protected static final byte[] acGhostFlags = new byte[12];
    /**
     * Result code and rank text kept from the time upload in action 39. A negative result selects
     * the failure screen, and rankText is appended to the success text.
     */
    private static int uploadResult = 0;
    private static String rankText = null;

    /**
     * Track identifiers sent with the ghost download and the time upload, indexed like trackTimes.
     */
    protected static final String[] trackCodes = new String[] {
        "T01", "T02", "T03", "T04", "T05", "T06", "T07", "T08", "T09", "T10", "T11", "T12"
    };

    /**
     * Best time for each track, in the units Renderer.formatTime takes. The "times" record
     * replaces these defaults when that record exists.
     */
    protected static final int[] trackTimes = new int[] {
        650, 690, 700, 890, 600, 590, 770, 550, 600, 790, 1270, 800
    };

    /**
     * Three initials per track (track n at 3n to 3n+2) naming the holder of each best time, shown
     * after the time in the ticker.
     */
    protected static final char[] timeNames = new char[] {
        'd', 'b', 'i', 'd', 'b', 'i', 'd', 'b', 'i', 'd', 'b', 'i',
        'd', 'b', 'i', 'd', 'b', 'i', 'd', 'b', 'i', 'd', 'b', 'i',
        'd', 'b', 'i', 'd', 'b', 'i', 'd', 'b', 'i', 'd', 'b', 'i'
    };

    /**
     * Saved settings, each 0 or 1. [0] is sound effects and gates playSound; [1] is music, meaning
     * the tune; [2] is flipped by action 35 and saved; [3] is online, mirrored into
     * AppConfig.onlineEnabled by syncOption.
     */
    protected static final byte[] options = new byte[] { 1, 1, 1, 1 };

    /**
     * Four digit key codes that applyBonus compares with pinEntry when '#' is pressed on screen
     * 10.
     */
    protected static byte[] pinCode = new byte[] { '1', '9', '6', '7' };
    /**
     * Six-entry high-score table, kept in descending order by recordScore. loadStrings fills names
     * from the language file only where no name is present yet.
     */
    protected static final String[] hiscoreNames = new String[6];
    protected static final long[] hiscoreValues = new long[] {
        10000L, 9000L, 8000L, 7000L, 6000L, 5000L
    };

    protected static boolean pinBusy = false;
    /**
     * Ring of the last digit keys typed on screen 10: pinIndex wraps from 3 back to 0, so a fifth
     * digit overwrites the first.
     */
    protected static final byte[] pinEntry = new byte[4];
    protected static byte pinIndex = 0;
    /**
     * Race controls, set by keyPressed and cleared by keyReleased or resetHeld. Pressing one
     * steering direction clears the other, so at most one is held.
     */
    protected static boolean rightHeld = false;
    protected static boolean leftHeld = false;
    protected static boolean upHeld = false;
    protected static boolean downHeld = false;
    protected static boolean fireHeld = false;

    protected static final String[] upgradeLabels = new String[4];
    protected static String scoreLabel = null;
    protected static String rankLabel = null;
    protected static String suffixLabel = null;

    /**
     * Indexed by screen id 0 to 23. screenLabels come from the language file, and enabled marks
     * the rows that can be selected. drawMenu and the cursor moves in handleAction skip disabled
     * rows on every screen but 8, which has no enabled array.
     */
    protected static final boolean[][] enabled = new boolean[24][];
    protected static final String[][] screenLabels = new String[24][];

    /**
     * Language names read from flag.bin and listed on screen 8. Row i matches langCodes[i] and
     * langLocales[i], and handleAction relies on that order.
     */
    private static String[] flagNames = null;
    private static final String[] langCodes = new String[] { "EN", "ES", "FR", "DE", "IT" };
    private static final String[] langLocales = new String[] { "en", "es", "fr", "de", "it" };
    private static String langName = null;
    /**
     * Stays true when no forced-language property matched. update() then opens the language list
     * so the player can choose.
     */
    boolean autoLang = true;

    protected static String ownedLabel;
    protected static String gameTitle;

    protected static Image logoImage = null;
    protected static Image bgGradient = null;
    /**
     * The right-hand caps point at the same images as barEnd and listEnd. drawSlider and
     * drawFooter draw them rotated with DirectGraphics.
     */
    protected static Image barEnd = null;
    protected static Image barBody = null;
    protected static Image barEndRight = null;
    protected static Image listEnd = null;
    protected static Image listEndRight = null;
    protected static Image listBody = null;
    protected static final Image[] portraits = new Image[5];
    protected static final Image[] chopImages = new Image[5];
    protected static Image arrowLeft = null;
    protected static Image panelTile = null;
    protected static Image padImage = null;
    /**
     * running keeps the frame loop alive. newGame tells action 1 whether a chosen slot starts
     * fresh (screen 9) or continues (screen 10). needsRedraw is set once a menu screen is painted
     * and cleared by every applied action, so each static screen is drawn once per change.
     */
    protected static boolean running = false;
    protected static boolean newGame = false;
    protected static boolean needsRedraw = false;

    /**
     * Menu state: selected is the highlighted row, or the upgrade or track on screens 6, 7 and 22.
     * rowIndex is the row on screen 22, savedIndex the track to return to after an online request,
     * and pendingAction the queued action code, where 21 means none.
     */
    protected static byte selected = 0;
    protected static byte rowIndex = 0;
    protected static byte savedIndex = 0;
    protected static byte pendingAction = 21;
    /**
     * setScreen records the screen being left in prevScreen. Entering pause screen 12 stores it in
     * backScreen instead, so the back target of the screen under the pause survives the pause.
     */
    protected static byte screen = 0;
    protected static byte prevScreen = 0;
    protected static byte backScreen = 0;
    /**
     * Rows of the current screen, swapped in together by setScreen from screenLabels,
     * screenActions and itemFlags; index i of each describes row i.
     */
    protected static String[] items = null;
    protected static Image portrait = null;
    protected static byte[] actions = null;
    protected static byte[] itemKinds = null;
    /**
     * Letters being typed on screen 2; rows 1 to 3 edit initials[0] to initials[2], because row 0
     * is the header text.
     */
    protected static final char[] initials = new char[] { 'A', 'A', 'A' };
    protected static String headerText;
    protected static String footerText;
    protected static String infoText;
    protected static String hintText;
    protected static String titleText;
    protected static String subtitleText;
    protected static String priceSuffix;

    /**
     * Upgrade prices: row u lists the cost of each level of upgrade u and is indexed by the slot's
     * current carLevels value. Once the level equals the row length the upgrade is maxed and shown
     * as ---. For row 1, levels 0, 1 and 2 cost 500, 1000 and 3000.
     */
    protected static final short[][] prices = new short[][] {
        { 250, 700, 1250, 2000, 3500 }, { 500, 1000, 3000 }, { 250, 700, 1250, 2000, 3500 },
        { 250, 700, 1250, 2000, 3500 }, { 250, 500, 1000, 1500, 2000 }
    };

    /**
     * Ticker state: setting scrolling restarts the text at the right edge on the next drawTicker.
     * leftPad and rightPad are the footer button label widths plus 2, measured by drawCarScreen
     * before the ticker uses leftPad.
     */
    protected static boolean scrolling = false;
    protected static int scrollOffset = 0;
    protected static int rightPad = 0;
    protected static int leftPad = 0;
    /**
     * Set by the loading thread once every asset is in. It is volatile because the frame thread
     * spins on it in update().
     */
    protected static volatile boolean ready = false;

    /**
     * Left text margin per screen id, also used as the right margin, so a text column there is 128
     * minus twice the margin wide.
     */
    protected static final int[] marginLeft = new int[] {
        30, 30, 10, 30, 10, 2, 10, 10, 30, 30, 30, 20,
        30, 30, 50, 10, 2, 2, 2, 2, 2, 2, 20
    };
    /**
     * Y of the title line on the screens drawn by drawCarScreen, per screen id.
     */
    protected static final int[] rowOffsets = new int[] {
        30, 30, 30, 30, 10, 10, 10, 10, 10, 30, 30, 10,
        30, 30, 50, 10, 10, 10, 10, 10, 10, 10, 10
    };

    protected static String labelLeft;
    protected static String labelRight;
    protected static String labelSum;
    protected static String currentValue = "";
    protected static final String[] statNames = new String[2];
    protected static String saveMessage = null;
    protected static String loadMessage = null;
    protected static String uploadMessage = null;
    /**
     * Width of the wider of the two statNames, so a toggle value is right-aligned at 128 - margin
     * - maxNameWidth whichever label it shows.
     */
    protected static int maxNameWidth = 0;
    protected static final String[] buttonLabels = new String[5];

    /**
     * Per screen, indexes into buttonLabels for the left footer button and, when there is a second
     * entry, the right one; drawFooter draws only the left button when there is one entry.
     */
    protected static final byte[][] labelIndexes = new byte[][] {
        { 0 }, { 0, 2 }, { 0, 3 }, { 0, 3 }, { 1, 4 }, { 0 },
        { 0, 2 }, { 0, 2 }, { 0 }, { 0, 2 }, { 0, 3 }, { 0 },
        { 0 }, { 0 }, { 0, 2 }, { 0, 2 }, { 0, 4 }, { 0 },
        { 0 }, { 0 }, { 0 }, { 0 }, { 0, 2 }
    };

    /**
     * Action queued by the right soft key (-7) on each screen. 12 goes back to prevScreen, 21 does
     * nothing, and 22 returns to the main menu with the initials reset.
     */
    protected static final byte[] screenReturn = new byte[] {
        21, 22, 22, 22, 12, 21, 12, 12,
        21, 12, 22, 21, 21, 21, 12, 12,
        43, 21, 21, 21, 21, 21, 12
    };

    /**
     * Action code for each row of each screen, queued when that row is chosen with fire. Their
     * counts also fix the cursor limits, through actions.length.
     */
    protected static final byte[][] screenActions = new byte[][] {
        { 0, 24, 2, 29, 4, 5, 6 }, { 14, 15, 35, 37, 22 }, { 21, 11, 11, 11, 23 },
        { 1, 1, 1, 1 }, { 17, 17, 17, 17, 17, 17, 17, 17, 21 }, { 12 },
        { 28, 28, 28, 28, 28 }, { 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27 },
        { 36, 36, 36, 36, 36 }, { 33 }, { 26, 20, 38, 4, 14 }, { 12 },
        { 30 }, { 30, 14, 35, 4, 31 }, { 6 }, { 27 },
        { 39 }, { 26 }, { 48 }, { 49 },
        { 48 }, { 49 }, { 39, 40, 41, 42 }
    };

    /**
     * Row kind per screen. 0 is a plain row. 1 also shows an on/off value from statNames. 2 is a
     * fixed line drawn bright, and when it is row 0 the cursor starts below it and wraps past it.
     * 5 is an initial letter changed with up and down.
     */
    protected static final byte[][] itemFlags = new byte[][] {
        { 0, 0, 0, 0, 0, 0, 0, 0 }, { 1, 1, 1, 1, 0 }, { 2, 5, 5, 5, 0 },
        { 6, 6, 6, 6 }, { 4, 4, 4, 4 }, { 2 }, { 2, 2, 2, 2, 2 },
        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 2 },
        { 0, 0, 0, 0, 1 }, { 6 }, { 2 }, { 0, 1, 1, 0, 0 },
        { 2 }, { 2 }, { 2, 2 }, { 2 },
        { 2 }, { 2 }, { 2 }, { 2 },
        { 0, 0, 0, 1 }
    };

    /**
     * Lines of the current text page, rebuilt by wrapText whenever an action changes the text
     * shown; drawListScreen and drawInitialsScreen read them.
     */
    protected static Vector wrappedLines = null;
    /**
     * Pause flag: while it is set, update() skips updateRace and openPauseMenu does nothing;
     * resetHeld clears it along with the controls.
     */
    protected static boolean busy = false;
    protected static byte gameState = 0;
    protected static long timer = 0L;
    protected static Font smallFont = null;
    protected static Font boldFont = null;
    protected static GameMIDlet midlet;
    private static DataInputStream input = null;
    /**
     * Splash animation: update() advances animFrame every 2000 ms, measured from loadStart. Frame
     * 0 shows splashImage on white, frame 1 shows the logo over splashBottom on black, and frame 2
     * ends the splash.
     */
    protected static byte animFrame = 0;
    protected static long loadStart = 0L;
    protected static Image splashImage = null;
    protected static Image splashBottom = null;
    protected static byte currentTrack = 0;

    /**
     * A non-zero type marks a special race. It opens an intro (action 34) showing portraits[type]
     * and typeNames[type-1], runs two cars instead of four, and chooses the rival set in
     * startRace.
     */
    protected static final byte[] trackTypes = new byte[] {
        0, 0, 2, 0, 0, 3, 0, 0, 1, 0, 0, 4
    };

    /**
     * Three amounts per track, shown as places 1 to 3 on the track screen.
     */
    protected static final int[][] payouts = new int[][] {
        { 250, 150, 100 }, { 500, 300, 200 }, { 1000, 0, 0 }, { 2000, 1000, 500 },
        { 3000, 1500, 750 }, { 5000, 0, 0 }, { 7500, 3000, 1500 }, { 10000, 4000, 2000 },
        { 15000, 0, 0 }, { 20000, 10000, 5000 }, { 40000, 20000, 10000 }, { 100000, 0, 0 }
    };

    /**
     * Cash needed to unlock each track. tryUnlock compares cash against it, and drawCarScreen
     * shows it until the track is paid for.
     */
    protected static final short[] thresholds = new short[] {
        0, 50, 100, 200, 300, 500, 750, 1000, 2500, 5000, 10000, 20000
    };

    public static final String[] typeNames = new String[4];
    public static final String[] featureNames = new String[4];
    public static final String[] statusTexts = new String[5];
    /**
     * Shared position tables, filled once by loadCarTables through loadShorts.
     */
    protected static short[] pos0Data = null;
    protected static short[] pos1Data = null;
    protected static short[] crossData = null;
    protected static short[] h1Data = null;
    protected static short[] h2Data = null;
    protected static short[] niData = null;
    protected static Image nfImage = null;
    protected static Image posImage = null;
    protected static Image mphImage = null;
    protected static Image chevImage = null;
    protected static boolean fontLoaded = false;

    /**
     * A character's position in this string is its glyph index in the f.dat tables. Characters not
     * in the string take glyph 0's width and are not drawn.
     */
    private static String charset = "0123456789',()-/?@.:!\u00bf\u00a1\u00a9 _ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00ca\u00c2\u00db\u00d4\u00ce\u00c7\u00c9\u00c1\u00da\u00d3\u00cd\u00c8\u00c0\u00d9\u00d2\u00cc\u00cb\u00c4\u00dc\u00d6\u00cf\u00d1\"abcdefghijklmnopqrstuvwxyz\u00b0\u00ea\u00e2\u00fb\u00f4\u00ee\u00e7\u00e9\u00e1\u00fa\u00f3\u00ed\u00e8\u00e0\u00f9\u00f2\u00ec\u00eb\u00e4\u00fc\u00f6\u00ef\u00f1%$\u00df";
    private static Image fontImage;
    private static short[] glyphX;
    private static short[] glyphY;
    private static byte[] glyphWidth;
    protected static byte glyphHeight;
    protected static byte fontReady;
    public volatile int tickA = 0;
    public volatile int tickB = 0;

    /**
     * Sets the online option from AppConfig, marks every track as uploaded and every ghost flag
     * off, then starts the loading thread. instance and Renderer.owner are set before the thread
     * starts because run() and setProgress reach the canvas through them.
     */
    public RacingCanvas(GameMIDlet midlet) {
        AppConfig.init(midlet);
        if (AppConfig.onlineEnabled) {
            options[3] = 1;
        } else {
            options[3] = 0;
        }

        for (int i = 0; i < uploaded.length; i++) {
            uploaded[i] = true;
            acGhostFlags[i] = 0;
        }

        smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.midlet = midlet;
        instance = this;
        Renderer.owner = this;

        try {
            threads[0] = new Thread(this);
            threads[0].start();
        } catch (Throwable t) {
        }
    }

    /**
     * Reads /<langName>.bin field by field in a fixed order that must match the file: a leading
     * short, six high-score names, type names, status texts, title and labels, screen labels for
     * slots 0 to 14, more labels, slots 16 to 21, three labels and slot 23. It then sizes the
     * enabled arrays from the labels and measures maxNameWidth. langName must be set first. Errors
     * go to the caller.
     */
    private static void loadStrings() throws IOException, ClassNotFoundException {
        // read the language strings from the selected .bin file
        input = new DataInputStream(
                Class.forName("GameMIDlet").getResourceAsStream("/" + langName + ".bin"));
        input.readShort();

        for (int i = 0; i < hiscoreNames.length; i++) {
            // A name already present, from the hiscorename record or an earlier language, is kept,
            // but its string is still read so the stream stays aligned.
            if (null == hiscoreNames[i]) {
                hiscoreNames[i] = input.readUTF();
            } else {
                input.readUTF();
            }
        }

        for (int i = 0; i < typeNames.length; i++) {
            typeNames[i] = input.readUTF();
        }

        for (int i = 0; i < statusTexts.length; i++) {
            statusTexts[i] = input.readUTF();
        }

        gameTitle = input.readUTF();
        statNames[0] = input.readUTF();
        statNames[1] = input.readUTF();
        saveMessage = input.readUTF();

        for (int i = 0; i < buttonLabels.length; i++) {
            buttonLabels[i] = input.readUTF();
        }

        labelLeft = input.readUTF();
        labelRight = input.readUTF();
        labelSum = input.readUTF();

        // Arrays are allocated only on the first call, and their lengths fix how many strings each
        // screen consumes, so they must match the file. Slot 15 is never allocated and slot 8 is
        // left null, so the loops below read nothing for them.
        if (firstLoad) {
            screenLabels[0] = new String[7];
            screenLabels[1] = new String[5];
            screenLabels[2] = new String[5];
            screenLabels[3] = new String[1];
            screenLabels[4] = new String[9];
            screenLabels[23] = new String[6];
            screenLabels[5] = new String[1];
            screenLabels[6] = new String[5];
            screenLabels[7] = new String[12];
            screenLabels[8] = null;
            screenLabels[9] = new String[1];
            screenLabels[10] = new String[5];
            screenLabels[11] = new String[1];
            screenLabels[12] = new String[1];
            screenLabels[13] = new String[5];
            screenLabels[14] = new String[1];
            screenLabels[16] = new String[2];
            screenLabels[17] = new String[1];
            screenLabels[18] = new String[3];
            screenLabels[19] = new String[1];
            screenLabels[20] = new String[1];
            screenLabels[21] = new String[1];
        }

        // Slots 0 to 14 are read here and 16 to 21 further down, because the file places other
        // labels between the two groups.
        for (int i = 0; i < 15; i++) {
            if (null != screenLabels[i]) {
                for (int j = 0; j < screenLabels[i].length; j++) {
                    screenLabels[i][j] = input.readUTF();
                }
            }
        }

        // Screen 22 lists the same track names as screen 7, so it shares that array rather than
        // reading its own.
        screenLabels[22] = screenLabels[7];
        headerText = input.readUTF();
        footerText = input.readUTF();
        loadMessage = input.readUTF();
        uploadMessage = input.readUTF();
        titleText = input.readUTF();
        subtitleText = input.readUTF();
        priceSuffix = input.readUTF();

        // i = 0, 1, 2 get "3", "2", "1" from val, which counts down alongside i; only the fourth
        // label comes from the file.
        for (int i = 0, val = 3; i < 4; i++, val--) {
            if (i == 3) {
                Renderer.countdownLabels[i] = input.readUTF();
            } else {
                Renderer.countdownLabels[i] = "" + val;
            }
        }

        for (int i = 0; i < Renderer.titles.length; i++) {
            Renderer.titles[i] = input.readUTF();
        }

        CarData.label = input.readUTF();
        ownedLabel = input.readUTF();

        for (int i = 0; i < featureNames.length; i++) {
            featureNames[i] = input.readUTF();
        }

        for (int i = 0; i < upgradeLabels.length; i++) {
            upgradeLabels[i] = input.readUTF();
        }

        for (int i = 16; i <= 21; i++) {
            if (null != screenLabels[i]) {
                for (int j = 0; j < screenLabels[i].length; j++) {
                    screenLabels[i][j] = input.readUTF();
                }
            }
        }

        scoreLabel = input.readUTF();
        rankLabel = input.readUTF();
        suffixLabel = input.readUTF();

        if (null != screenLabels[23]) {
            for (int i = 0; i < screenLabels[23].length; i++) {
                screenLabels[23][i] = input.readUTF();
            }
        }

        // Screen 3 has a single label but four player rows, so its flags are sized from its
        // actions instead.
        for (int i = 0; i < enabled.length; i++) {
            if (null != screenLabels[i]) {
                if (i == 3) {
                    enabled[i] = new boolean[screenActions[i].length];
                } else {
                    enabled[i] = new boolean[screenLabels[i].length];
                }
                for (int j = 0; j < enabled[i].length; j++) {
                    enabled[i][j] = true;
                }
            }
        }

        // Row 2 of screen 10 (action 38, the online track list) is disabled when online play is
        // off.
        if (!AppConfig.onlineEnabled) {
            enabled[10][2] = false;
        }

        // The online switch is offered whenever a server is set, so a switch kept off can be turned on again.
        enabled[1][3] = null != AppConfig.url;

        input.close();
        input = null;

        // Both state labels are measured so that toggle values line up at the same x.
        for (int i = 0; i < statNames.length; i++) {
            if (measureText(statNames[i]) > maxNameWidth) {
                maxNameWidth = measureText(statNames[i]);
            }
        }

        firstLoad = false;
    }

    /**
     * Loads the five portraits. Slot 0 is kept if it is already loaded, and the others are
     * reloaded on each call. loadImage returns null for a missing file, leaving that slot null.
     */
    protected static final void loadPortraits() {
        for (int i = 0; i < portraits.length; i++) {
            switch (i) {
                case 0:
                    if (portraits[i] == null) {
                        portraits[i] = loadImage("/Tej.png");
                    }
                    break;
                case 1:
                    portraits[i] = loadImage("/tyrese.png");
                    break;
                case 2:
                    portraits[i] = loadImage("/Suki.png");
                    break;
                case 3:
                    portraits[i] = loadImage("/slapjack.png");
                    break;
                case 4:
                    portraits[i] = loadImage("/Bri.png");
                    break;
            }
        }
    }

    /**
     * For each of the 12 tracks, builds two images by splicing a palette file into a shared .dat
     * image. The top image comes from the track's group .dat with its own .plt, and the bottom one
     * from cl.dat with the cl-prefixed .plt. Progress rises 2 per track and 2 per chop image, from
     * 40 to 74, then jumps to 90.
     */
    protected static final void loadTrackImages() {
        // load track textures from dat/plt files
        for (int i = 0; i < 12; i++) {
            String[] paletteNames = {
                new StringBuffer().append(Renderer.backdropNames[i]).append(".plt").toString()
            };
            Image[] trackImg = loadImageSet(
                    new StringBuffer().append(Renderer.backdropGroups[i]).append(".dat").toString(),
                    paletteNames);
            // Each set has a single palette, so only element 0 is kept; the temporaries are nulled
            // so their memory can be freed between tracks.
            Renderer.topImages[i] = trackImg[0];
            trackImg[0] = null;
            trackImg = null;
            paletteNames = null;

            String[] clPalette = {
                new StringBuffer().append("cl").append(Renderer.backdropNames[i]).append(".plt").toString()
            };
            Image[] clImg = loadImageSet("cl.dat", clPalette);
            Renderer.bottomImages[i] = clImg[0];
            clImg[0] = null;
            clImg = null;
            clPalette = null;
            setProgress(progress + 2);
        }

        for (int i = 0; i < chopImages.length; i++) {
            chopImages[i] = loadImage(
                    new StringBuffer().append("/chop").append(i).append(".png").toString());
            setProgress(progress + 2);
        }

        chevImage = loadImage("/chev.png");
        arrowLeft = loadImage("/pl.png");
        panelTile = loadImage("/pg.png");
        padImage = loadImage("/pad.png");

        // The splash images are loaded only if run() has not loaded them already.
        if (null == splashBottom) {
            splashBottom = loadImage("/dbi.png");
            splashImage = loadImage("/ul.png");
        }

        loadPortraits();
        setProgress(90);
    }

    /**
     * Returns base * (ratio + 1) / divisor in int arithmetic, narrowed to short, so with divisor 8
     * tier t gets (t+1)/8 of the tier-7 value. Example: base 16 at tier 3 gives 16 * 4 / 8 = 8,
     * and base -4 at tier 0 gives -4 / 8 = 0, because integer division truncates toward zero.
     */
    protected static final short scaleValue(short base, short ratio, int divisor) {
        short result = 0;
        if (base != 0) {
            result = (short) (base * (ratio + 1) / divisor);
        }
        return result;
    }

    /**
     * Creates and realizes the player for one sound id. Any failure is swallowed and may leave
     * that slot null; playSound skips a null player.
     */
    private static final void loadPlayer(int index) {
        try {
            if (index == 11 || index == 4 || index == 5) {
                players[index] = Manager.createPlayer(
                        Class.forName("GameMIDlet").getResourceAsStream(
                        "/" + soundNames[index] + ".mid"), "audio/midi");
            } else {
                players[index] = Manager.createPlayer(
                        Class.forName("GameMIDlet").getResourceAsStream(
                        "/" + soundNames[index] + ".amr"), "audio/amr");
            }
            players[index].realize();
        } catch (Throwable t) {
        }
    }

    /**
     * Builds the player array once, then fills it in sound-id order.
     */
    private static final void loadPlayers() {
        try {
            players = new Player[soundNames.length];

            for (int i = 0; i < soundNames.length; i++) {
                loadPlayer(i);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Stops, deallocates and clears one player. Errors are swallowed so a player in a bad state
     * cannot stop the caller.
     */
    private static final void closePlayer(int index) {
        try {
            if (null != players[index]) {
                players[index].stop();
                players[index].deallocate();
                players[index] = null;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Used before exit (action 6) to release every loaded sound.
     */
    private static final void closeAllPlayers() {
        for (int i = 0; i < players.length; i++) {
            if (null != players[i]) {
                closePlayer(i);
            }
        }
    }

    /**
     * Serves two roles, chosen by gameState. While gameState is 0 it is the loading thread: it
     * shows the splash, switches to state 1, starts the frame thread, which then sees a non-zero
     * state and takes the loop, and loads sounds, settings, images, font and tables before setting
     * ready. Otherwise it is the frame loop, which runs until running is cleared.
     */
    public final void run() {
        if (gameState != 0) {
            // main game loop
            while (running) {

                // Losing the display pauses the game; in a race or menu it also opens the pause
                // menu, whose busy flag stops repeated calls on later frames.
                if (!isShown()) {
                    repaint();
                    serviceRepaints();
                    paused = true;

                    if (gameState != 0 && gameState != 1) {
                        openPauseMenu();
                    }
                }

                if (paused && isShown()) {
                    paused = false;
                    needsRedraw = false;
                }

                try {
                    if (lastFrameTime != 0L) {
                        // frame rate governor: wait until 100ms have passed
                        long delta = 0L;

                        while (delta < 100L) {
                            delta = System.currentTimeMillis() - lastFrameTime;
                        }

                        // During live racing, meaning no countdown, no result screens and no
                        // pause, the race clock gains one per frame.
                        if (gameState == 12 && !Renderer.countingDown
                                && !Renderer.showingScores && !Renderer.showingList && !busy) {
                            Renderer.startTime += 1L;
                        }

                        lastFrameTime = System.currentTimeMillis();
                        // update() itself repaints and services the repaint, so each pass of the
                        // loop does one logic step and one paint.
                        instance.update();
                    } else {
                        lastFrameTime = System.currentTimeMillis();
                        fpsWindowStart = lastFrameTime;
                        update();
                    }

                    // After more than a second the count becomes fps, and the window start moves
                    // forward by exactly 1000 ms: with 1040 ms elapsed, the new window is treated
                    // as starting 40 ms ago.
                    long windowElapsed = System.currentTimeMillis() - fpsWindowStart;

                    if (windowElapsed > 1000L) {
                        fps = frameCount;
                        frameCount = 0;
                        fpsWindowStart = System.currentTimeMillis() - (windowElapsed - 1000L);
                    }

                    frameCount++;
                } catch (Throwable t) {
                }
            }

            return;
        }

        // initial splash screen setup
        try {
            // These images are loaded before the canvas is shown because paint() draws them in
            // state 1.
            splashImage = loadImage("/ul.png");
            splashBottom = loadImage("/dbi.png");
            logoImage = loadImage("/glog.png");
            midlet.display.setCurrent(this);
            setGameState((byte) 1);
            setProgress(0);
            running = true;
            // The frame thread starts only after gameState has become 1, so it takes the loop
            // branch instead of repeating this setup.
            threads[0] = new Thread(this);
            threads[0].start();
            loadPlayers();

            // flag.bin holds a short, which is read and ignored, then the five language names
            // shown on screen 8.
            input = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream("/flag.bin"));
            flagNames = new String[5];
            input.readShort();
            for (int i = 0; i < flagNames.length; i++) {
                flagNames[i] = input.readUTF();
            }
            screenLabels[8] = flagNames;
            input.close();
            input = null;
            setProgress(18);

            // Settings are read early, when any record store exists, so the music option is known
            // before the tune is started.
            if (null != RecordStore.listRecordStores()) {
                readRecord("settings");
            }

            // The language list uses buttonLabels[0] for its footer, and it is shown before any
            // language file has been read.
            buttonLabels[0] = "OK";

            // The tune starts only with music on, while the canvas is visible and menuShown is
            // false.
            if (options[1] == 1 && !menuShown && isShown()) {
                playSound((byte) 11);
            }

            setProgress(32);
            bgGradient = loadImage("/bgrad.png");
            barEnd = loadImage("/sbed.png");
            barEndRight = barEnd;
            barBody = loadImage("/sbbod.png");
            listEnd = loadImage("/sked.png");
            listEndRight = listEnd;
            listBody = loadImage("/skbod.png");
            setProgress(40);
            // The font is loaded before any text is measured. The track images, sin table and car
            // tables finish the bar before ready is set.
            loadFontData();
            loadTrackImages();
            Renderer.loadSinTable();
            loadCarTables();
            // ready releases the frame thread waiting in update(), and progress is reset for the
            // next bar.
            ready = true;
            progress = 0;
        } catch (Throwable t) {
            // An asset that fails to load ends the game, as its exit does, and the splash stops waiting.
            midlet.destroyApp(true);
        }
    }

    /**
     * Pauses once: busy both marks the pause and blocks re-entry. From a race it shows the in-race
     * menu (screen 13); from another menu it shows screen 12, whose return goes to backScreen.
     * gameState becomes 14, and action 32 is queued, which handleAction only uses to force a
     * redraw.
     */
    protected static final void openPauseMenu() {
        if (!busy) {
            if (running) {
                busy = true;
            }

            if (gameState == 0 || gameState == 1) {
                menuShown = true;
            }

            // Nothing happens until the language strings are loaded, since the pause screens need
            // their labels.
            if (null != screenLabels[12]) {
                if (gameState == 12) {
                    setScreen((byte) 13);
                } else if (gameState == 14 && screen != 13) {
                    setScreen((byte) 12);
                }

                setGameState((byte) 14);
                queueAction((byte) 32);
            }
        }
    }

    protected static final void queueAction(byte action) {
        // Rewrites some requests before queuing them. Leaving the high-score screen after a new
        // entry goes to the track list (26). Choosing a track that is still locked gives 21;
        // otherwise a non-zero track type opens its intro (34).
        if (screen == 11 && action == 12 && newHighScore) {
            newHighScore = false;
            action = 26;
        }

        if (screen == 7 && action == 27) {
            if (tryUnlock(selected, false)) {
                action = 21;
            } else if (trackTypes[selected] != 0) {
                action = 34;
            }
        }

        pendingAction = action;

        // Codes in this list change the screen or start something, so they get the four-frame
        // fade; cursor moves and toggles are not in it and apply on the next frame.
        if (pendingAction == 5 || pendingAction == 12 || pendingAction == 16 || pendingAction == 6
                || pendingAction == 25 || pendingAction == 4 || pendingAction == 29 || pendingAction == 1
                || pendingAction == 22 || pendingAction == 0 || pendingAction == 17 || pendingAction == 27
                || pendingAction == 23 || pendingAction == 2 || pendingAction == 20 || pendingAction == 24
                || pendingAction == 34) {
            fadeAlpha = 0;
            fadeFrames = 4;
            fading = true;
        }
    }

    protected static final void resetHeld() {
        busy = false;
        leftHeld = false;
        upHeld = false;
        downHeld = false;
        fireHeld = false;
        rightHeld = false;
    }

    /**
     * Called when the canvas loses the display: it stops and deallocates the sound being played.
     * If this happens on a busy screen (state 16, such as while a race loads), busy is set, so
     * setGameState(12) diverts into the pause menu instead of starting the race.
     */
    public final void hideNotify() {
        repaint();
        serviceRepaints();
        paused = true;

        try {
            Thread.yield();

            if (null != currentPlayer) {
                currentPlayer.stop();
                currentPlayer.deallocate();
            }
        } catch (Throwable t) {
        }

        if (gameState == 16) {
            busy = true;
        }
    }

    /**
     * Repaints and realizes the last used player again, since hideNotify deallocated it; the sound
     * itself is not restarted here.
     */
    public final void showNotify() {
        repaint();
        serviceRepaints();

        if (paused) {
            paused = false;
            needsRedraw = false;
        }

        try {
            Thread.yield();

            try {
                players[lastSound].realize();
            } catch (Throwable t) {
            }
        } catch (Throwable t) {
        }
    }

    /**
     * In a race, keys 4, 6, 5, 2 and 8 or the matching negative codes set the control flags, and
     * the right soft key (-7) pauses. In menus, keys only queue actions and are ignored while a
     * fade runs. Fire (5) or the left soft key (-6) queues the chosen row's action, and the right
     * soft key queues screenReturn for the screen.
     */
    protected final void keyPressed(int keyCode) {
        if (gameState == 12 && !Renderer.showingList && !Renderer.showingScores) {
            if (keyCode == -7) {
                openPauseMenu();
            } else if (keyCode == 52 || keyCode == -3) {
                if (rightHeld) {
                    rightHeld = false;
                }

                leftHeld = true;
            } else if (keyCode == 54 || keyCode == -4) {
                if (leftHeld) {
                    leftHeld = false;
                }

                rightHeld = true;
            } else if (keyCode == 53 || keyCode == -5) {
                fireHeld = true;
            } else if (keyCode == 50 || keyCode == -1) {
                upHeld = true;
            } else if (keyCode == 56 || keyCode == -2) {
                downHeld = true;
            } else if (keyCode == -6 && busy) {
                busy = false;
            }
        } else if (gameState == 14 && !fading) {
            if (screen != 0 && screen != 1 && screen != 3 && screen != 9 && screen != 10
                    && screen != 13 && screen != 8) {
                // Left and right step through letters, upgrades or tracks on these screens: right
                // queues 7 and left queues 8.
                if (screen == 2 || screen == 6 || screen == 7 || screen == 22) {
                    if (keyCode == -4 || keyCode == 54) {
                        queueAction((byte) 7);
                    } else if (keyCode == 52 || keyCode == -3) {
                        queueAction((byte) 8);
                    }

                    // Up and down change a letter on an initials row (kind 5) or move rowIndex on
                    // screen 22.
                    if (screen == 22 || itemKinds[selected] == 5) {
                        if (keyCode == -1 || keyCode == 50) {
                            queueAction((byte) 9);
                        } else if (keyCode == -2 || keyCode == 56) {
                            queueAction((byte) 10);
                        }
                    }
                }
            } else {
                if (keyCode == -2 || keyCode == 56) {
                    queueAction((byte) 10);
                } else if (keyCode == -1 || keyCode == 50) {
                    queueAction((byte) 9);
                }

                // On the game menu, digit keys fill the pinEntry ring and '#' (35) checks it with
                // applyBonus.
                if (screen == 10) {
                    if (keyCode >= 48 && keyCode <= 57) {
                        pinEntry[pinIndex] = (byte) keyCode;
                        pinIndex++;

                        if (pinIndex > pinEntry.length - 1) {
                            pinIndex = 0;
                        }
                    }

                    if (keyCode == 35 && !pinBusy) {
                        applyBonus();
                    }
                }
            }

            if (keyCode == -6 || keyCode == 53) {
                if (screen == 22) {
                    queueAction(actions[rowIndex]);
                } else if (screen != 7 || selected <= trackCount[playerIndex]) {
                    queueAction(actions[selected]);
                }
            } else if (keyCode == -7) {
                queueAction(screenReturn[screen]);
            }
        }
    }

    protected final void keyRepeated(int keyCode) {
    }

    /**
     * Clears only the race control flags; menu keys act on press, so their release needs nothing.
     */
    protected final void keyReleased(int keyCode) {
        if (gameState == 12 && keyCode != -7) {
            if (keyCode == 52) {
                leftHeld = false;
            } else if (keyCode == -3) {
                leftHeld = false;
            } else if (keyCode == 54) {
                rightHeld = false;
            } else if (keyCode == -4) {
                rightHeld = false;
            } else if (keyCode == 53) {
                fireHeld = false;
            } else if (keyCode == -5) {
                fireHeld = false;
            } else if (keyCode == 50) {
                upHeld = false;
            } else if (keyCode == -1) {
                upHeld = false;
            } else if (keyCode == 56) {
                downHeld = false;
            } else if (keyCode == -2) {
                downHeld = false;
            }
        }
    }

    /**
     * Compares all four entered digits with pinCode. On a match it adds 10000 cash, sets tracks
     * reached and paid to 11, and saves the three records. pinEntry and pinIndex are cleared
     * either way, and pinBusy stops another check from starting while this one runs.
     */
    private static void applyBonus() {
        boolean match = true;
        pinBusy = true;

        for (int i = 0; i < pinEntry.length; i++) {
            if (pinEntry[i] != pinCode[i]) {
                match = false;
                break;
            }
        }

        if (match) {
            cash[playerIndex] = cash[playerIndex] + 10000;
            saveRecord("cash");
            paidLevels[playerIndex] = 11;
            trackCount[playerIndex] = 11;
            saveRecord("payed");
            saveRecord("tracks");
        }

        pinIndex = 0;

        for (int i = 0; i < pinEntry.length; i++) {
            pinEntry[i] = 0;
        }

        pinBusy = false;
    }

    /**
     * Returns null instead of throwing when the bytes cannot be decoded.
     */
    protected static final Image imageFromBytes(byte[] data, int offset, int length) {
        Image img = null;

        try {
            img = Image.createImage(data, offset, length);
        } catch (Exception e) {
        }

        return img;
    }

    /**
     * Returns null instead of throwing when the resource is missing or cannot be decoded.
     */
    protected static final Image loadImage(String path) {
        Image img = null;

        try {
            img = Image.createImage(path);
        } catch (Exception e) {
        }

        return img;
    }

    /**
     * Per-frame race step: it runs the countdown, advances the race through Renderer, and once the
     * result screens have faded fadeLevel to 0, records the score and leaves the race.
     */
    private static void updateRace() {
        if (Renderer.countingDown) {
            // Sounds are chosen from the value before the step: 40, 30 and 20 beep, and 10 plays
            // the go sound.
            if (Renderer.countdown == 40 || Renderer.countdown == 30 || Renderer.countdown == 20) {
                playSound((byte) 2);
            } else if (Renderer.countdown == 10) {
                playSound((byte) 3);
            }

            // The countdown steps by 2 per frame, and the value is narrowed through byte. Beeps
            // fall on 40, 30 and 20 and the go sound on 10, so the countdown must step onto those even
            // values.
            Renderer.countdown = (short) (byte) (Renderer.countdown - 2);

            // Stages follow the stepped value. The beep at 40 leaves 38, stage 1; 30 leaves 28,
            // stage 2; 20 leaves 18, stage 3; 10 leaves 8, which ends the countdown.
            if (Renderer.countdown > 40) {
                Renderer.countdownStage = 0;
            } else if (Renderer.countdown > 30) {
                Renderer.countdownStage = 1;
            } else if (Renderer.countdown > 20) {
                Renderer.countdownStage = 2;
            } else if (Renderer.countdown >= 10) {
                Renderer.countdownStage = 3;
            } else {
                Renderer.countingDown = false;
                Renderer.countdownStage = 0;
            }
        }

        Renderer.advance();
        Renderer.computeSlices();

        if (Renderer.showingScores || Renderer.showingList) {
            // fadeLevel drops by 2 per frame and is clamped at 0, so leaving takes half its
            // starting value in frames.
            Renderer.fadeLevel -= 2;

            if (Renderer.fadeLevel < 0) {
                Renderer.fadeLevel = 0;
            }

            if (Renderer.fadeLevel <= 0) {
                // Scores are recorded only until the slot has completed the game; completion is
                // saved once, when first reached.
                if (!completed[playerIndex]) {
                    newHighScore = recordScore();

                    if (Renderer.gameCompleted) {
                        completed[playerIndex] = true;
                        saveRecord("complete");
                    }
                }

                showResult();
            }
        }
    }

    /**
     * Plays sound id when effects are on, or always for the tune (11), whose music option the
     * callers check. A skid request (6) is replaced by the next id from skidCycle. The previous
     * player is deallocated before the new one starts; while scores are shown it is not stopped
     * first. Errors are swallowed.
     */
    protected static final void playSound(byte id) {
        if (options[0] == 1 || id == 11) {
            if (id == 6) {
                skidCycle++;

                if (skidCycle == 11) {
                    skidCycle = 6;
                }

                id = skidCycle;
            }

            try {
                lastSound = id;

                // A running sound is stopped before the switch, except while scores are shown.
                if (null != currentPlayer && currentPlayer.getState() == Player.STARTED && !Renderer.showingScores) {
                    currentPlayer.stop();
                }

                if (null != currentPlayer) {
                    currentPlayer.deallocate();
                }

                currentPlayer = players[id];

                if (null != currentPlayer) {
                    currentPlayer.start();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Wraps the letter being edited: past Z goes to A, and before A goes to Z. selected is the
     * row, which is one more than the letter's index.
     */
    private static final void clampLetter() {
        if (initials[selected - 1] > 'Z') {
            initials[selected - 1] = 'A';
        }

        if (initials[selected - 1] < 'A') {
            initials[selected - 1] = 'Z';
        }
    }

    /**
     * Wraps rowIndex within the current actions: on screen 22, with four rows, -1 becomes 3 and 4
     * becomes 0.
     */
    private static final void clampIndex() {
        byte min = 0;
        byte max = (byte) (actions.length - 1);

        if (rowIndex < min) {
            rowIndex = max;
        }

        if (rowIndex > max) {
            rowIndex = min;
        }
    }

    /**
     * Keeps selected in range. Ordinary menus wrap and skip a header in row 0, while screens 6, 7
     * and 22 stop at the ends. Screen 22 has only four row actions, so its limit comes from screen
     * 7's twelve tracks. Example: on screen 0, with seven rows, 7 wraps to 0; on screen 7, 12
     * stays at 11.
     */
    private static final void clampScreenIndex() {
        byte min = 0;

        if (itemKinds[0] == 2 && screen != 6 && screen != 7 && screen != 22) {
            min = 1;
        }

        byte max = 0;

        if (screen == 22) {
            max = (byte) (screenActions[7].length - 1);
        } else {
            max = (byte) (actions.length - 1);
        }

        if (screen != 6 && screen != 7 && screen != 22) {
            if (selected < min) {
                selected = max;
            }

            if (selected > max) {
                selected = min;
            }
        } else {
            if (selected < min) {
                selected = min;
            }

            if (selected > max) {
                selected = max;
            }
        }
    }

    /**
     * Clears the active slot's progress and saves every record that holds slot data, including the
     * names just written by action 23.
     */
    private static void resetProgress() {
        cash[playerIndex] = 0;
        trackCount[playerIndex] = 0;
        paidLevels[playerIndex] = 0;
        completed[playerIndex] = false;

        for (int i = 0; i < carLevels[playerIndex].length; i++) {
            carLevels[playerIndex][i] = 0;
        }

        saveRecord("names");
        saveRecord("cash");
        saveRecord("tracks");
        saveRecord("payed");
        saveRecord("cars");
        saveRecord("complete");
    }

    /**
     * Applies pendingAction from update(), only after any fade has run its four frames.
     * needsRedraw is cleared so paint() redraws the menu, and the queue is set back to 21 at the
     * end. The online branches instead return early after queuing their result screen, which is
     * then applied on a later frame.
     */
    private static void handleAction() {
        if (pendingAction != 21) {
            if (fadeFrames > 0) {
                return;
            }

            needsRedraw = false;

            if (pendingAction == 22) {
                initials[0] = 'A';
                initials[1] = 'A';
                initials[2] = 'A';
                setScreen((byte) 0);
            }

            // The chosen row of screen 8 indexes langCodes, so the names in flag.bin must be in
            // the same order.
            if (pendingAction == 36) {
                langName = langCodes[selected];
                LanguageLoader.setLanguage(midlet, langLocales[selected]);

                try {
                    busy = false;
                    // Strings are loaded before records because hiscoreNames must be filled before
                    // loadRecords reads or saves the hiscorename store.
                    loadStrings();
                    setGameState((byte) 16);
                    setProgress(0);
                    loadRecords();
                    setGameState((byte) 14);
                } catch (Throwable t) {
                }

                setScreen((byte) 0);
                setProgress(0);
            }

            if (pendingAction == 0) {
                newGame = true;
                setScreen((byte) 3);
            } else if (pendingAction == 1) {
                playerIndex = selected;

                // An empty slot (zero first initial) goes to initials entry. A used slot goes to
                // the new-game prompt (screen 9), whose action leads to initials entry, or
                // straight to the game menu (screen 10).
                if (playerNames[playerIndex * 3] == 0) {
                    setScreen((byte) 2);
                    wrappedLines = wrapText(108, items[0], smallFont);
                } else if (newGame) {
                    setScreen((byte) 9);
                } else {
                    setScreen((byte) 10);
                }
            } else if (pendingAction == 24) {
                newGame = false;
                setScreen((byte) 3);
            } else if (pendingAction == 23) {
                // Copies the typed letters into the slot's three chars and wipes its progress, so
                // a new game on a used slot starts from zero.
                int base = playerIndex * 3;

                for (int i = base, j = 0; i < base + 3; i++, j++) {
                    playerNames[i] = initials[j];
                }

                initials[0] = 'A';
                initials[1] = 'A';
                initials[2] = 'A';
                resetProgress();
                setScreen((byte) 10);
            } else if (pendingAction == 38) {
                setScreen((byte) 22);
                // The online list opens on the furthest track reached.
                selected = trackCount[playerIndex];

                // Row 0 is hidden once the track is uploaded, so the cursor moves off it.
                if (rowIndex == 0 && uploaded[selected]) {
                    rowIndex++;
                }
            } else if (pendingAction == 42) {
                if (acGhostFlags[selected] == 1) {
                    acGhostFlags[selected] = 0;
                } else {
                    acGhostFlags[selected] = 1;
                }

                saveRecord("acghosts");
            } else if (pendingAction == 40) {
                // fetch ghost data for the selected track
                gameState = 18;
                progress = 0;
                savedIndex = selected;
                instance.repaint();
                instance.serviceRepaints();

                try {
                    AppConfig.downloadGhost(false, trackCodes[selected]);
                } catch (Throwable t) {
                }

                gameState = 14;

                // A negative loadResult queues the failure screen (44). Otherwise the downloaded
                // ghost replaces the track's data and is saved, and the success screen (45) is
                // queued.
                if (AppConfig.loadResult < 0) {
                    queueAction((byte) 44);
                    return;
                }

                ghostData[selected] = AppConfig.ghostChars;
                ghostNames[selected] = String.valueOf(AppConfig.ghostName);
                ghostRanks[selected] = AppConfig.ghostRank;
                saveRecord("dlghostranks");
                saveRecord("dlghostnames");
                saveRecord("dlghosts");
                queueAction((byte) 45);
                return;
            } else if (pendingAction == 41) {
                // Same as action 40, but passes true to downloadGhost.
                gameState = 18;
                savedIndex = selected;
                progress = 0;
                instance.repaint();
                instance.serviceRepaints();

                try {
                    AppConfig.downloadGhost(true, trackCodes[selected]);
                } catch (Throwable t) {
                }

                gameState = 14;

                if (AppConfig.loadResult < 0) {
                    queueAction((byte) 44);
                    return;
                }

                ghostData[selected] = AppConfig.ghostChars;
                ghostNames[selected] = String.valueOf(AppConfig.ghostName);
                ghostRanks[selected] = AppConfig.ghostRank;
                saveRecord("dlghostranks");
                saveRecord("dlghostnames");
                saveRecord("dlghosts");
                queueAction((byte) 45);
                return;
            } else if (pendingAction == 39) {
                // submit the track's best time
                if (screen == 22) {
                    currentTrack = selected;
                }

                savedIndex = selected;
                progress = 0;
                gameState = 17;
                instance.repaint();
                instance.serviceRepaints();

                if (screen == 22) {
                    AppConfig.uploadTime(trackTimes[selected], trackCodes[selected]);
                } else {
                    AppConfig.uploadTime(trackTimes[currentTrack], trackCodes[currentTrack]);
                }

                // The result and rank are taken from the time upload, before the score upload
                // runs, so the outcome shown is that of the time upload.
                rankText = AppConfig.rankText.toString();
                uploadResult = AppConfig.loadResult;

                char[] nameChars = new char[] {
                    playerNames[playerIndex * 3], playerNames[playerIndex * 3 + 1], playerNames[playerIndex * 3 + 2]
                };
                AppConfig.uploadScore(cash[playerIndex], nameChars);
                gameState = 14;

                if (uploadResult < 0) {
                    queueAction((byte) 46);
                    return;
                }

                // Only a successful upload marks the track as uploaded, which hides row 0 of
                // screen 22 for it.
                uploaded[currentTrack] = true;
                saveRecord("ghupload");
                queueAction((byte) 47);
                return;
            } else if (pendingAction == 49) {
                setScreen((byte) 22);
                selected = savedIndex;
                return;
            } else if (pendingAction == 48) {
                // After a post-race upload (prevScreen 16) the player returns to the track list at
                // the raced track. Otherwise it returns to screen 22 at the saved track, with the
                // cursor moved off a hidden row 0.
                if (prevScreen != 16) {
                    setScreen((byte) 22);
                    selected = savedIndex;

                    if (rowIndex == 0 && uploaded[selected]) {
                        rowIndex++;
                    }

                    return;
                }

                setScreen((byte) 7);
                selected = currentTrack;
            } else if (pendingAction == 43) {
                setScreen((byte) 17);
                wrappedLines = wrapText(126, items[selected], smallFont);
            } else if (pendingAction == 44) {
                setScreen((byte) 21);
                wrappedLines = wrapText(126, items[selected], smallFont);
            } else if (pendingAction == 45) {
                setScreen((byte) 19);
                wrappedLines = wrapText(126, items[selected], smallFont);
            } else if (pendingAction == 46) {
                setScreen((byte) 20);
                wrappedLines = wrapText(126, items[selected], smallFont);
            } else if (pendingAction == 47) {
                setScreen((byte) 18);
                // The " < " token makes wrapText break there, so the rank starts a new line.
                wrappedLines = wrapText(126, new StringBuffer().append(items[0]).append(" < ").append(rankText).toString(), smallFont);
            } else if (pendingAction == 2) {
                setScreen((byte) 1);
            } else if (pendingAction == 4) {
                setScreen((byte) 4);
                wrappedLines = wrapText(127, items[selected], smallFont);
            } else if (pendingAction == 5) {
                setScreen((byte) 5);
                wrappedLines = wrapText(128 - marginLeft[screen] - marginLeft[screen], items[selected], smallFont);
            } else if (pendingAction == 6) {
                // Screen 14 is the exit prompt: choosing its row releases the sounds and switches
                // to state 15, whose splash runs two 2-second frames before update() destroys the
                // MIDlet. From elsewhere, action 6 opens the prompt.
                if (screen == 14) {
                    progress = 0;
                    closeAllPlayers();
                    setGameState((byte) 15);
                    animFrame = 0;
                } else {
                    setScreen((byte) 14);
                }
            } else if (pendingAction == 28) {
                // Buys the next level of upgrade selected when one remains and cash covers it.
                // Example: level 2 of upgrade 0 costs 1250, so 1500 cash becomes 250 and the level
                // becomes 3.
                byte level = carLevels[playerIndex][selected];

                if (carLevels[playerIndex][selected] <= prices[selected].length - 1) {
                    short cost = prices[selected][level];

                    if (cash[playerIndex] >= cost) {
                        cash[playerIndex] = cash[playerIndex] - cost;
                        carLevels[playerIndex][selected]++;
                        saveRecord("cars");
                        saveRecord("cash");
                        needsRedraw = false;
                    }
                }
            } else if (pendingAction == 7) {
                scrolling = true;
                selected++;
                clampScreenIndex();

                // At most one disabled row is skipped; screen 8 has no enabled array, so it is
                // excluded.
                if (screen != 8 && !enabled[screen][selected]) {
                    selected++;
                    clampScreenIndex();
                }

                // Moving to another track on screen 22 moves the cursor off row 0 when that track
                // is already uploaded.
                if (screen == 22 && rowIndex == 0 && uploaded[selected]) {
                    rowIndex++;
                }
            } else if (pendingAction == 8) {
                scrolling = true;
                selected--;
                clampScreenIndex();

                if (screen != 8 && !enabled[screen][selected]) {
                    selected--;
                    clampScreenIndex();
                }

                if (screen == 22 && rowIndex == 0 && uploaded[selected]) {
                    rowIndex++;
                }
            } else if (pendingAction == 9) {
                // Up lowers the letter on an initials row, moves rowIndex on screen 22 while
                // stepping over a hidden row 0, or moves the menu cursor.
                if (screen != 22 && itemKinds[selected] == 5) {
                    initials[selected - 1]--;
                    clampLetter();
                } else if (screen == 22) {
                    rowIndex--;
                    clampIndex();

                    if (rowIndex == 0 && uploaded[selected]) {
                        rowIndex--;
                        clampIndex();
                    }
                } else {
                    selected--;
                    clampScreenIndex();

                    if (screen != 8 && !enabled[screen][selected]) {
                        selected--;
                        clampScreenIndex();
                    }
                }
            } else if (pendingAction == 10) {
                if (screen != 22 && itemKinds[selected] == 5) {
                    initials[selected - 1]++;
                    clampLetter();
                } else if (screen == 22) {
                    rowIndex++;
                    clampIndex();

                    if (rowIndex == 0 && uploaded[selected]) {
                        rowIndex++;
                        clampIndex();
                    }
                } else {
                    selected++;
                    clampScreenIndex();

                    if (screen != 8 && !enabled[screen][selected]) {
                        selected++;
                        clampScreenIndex();
                    }
                }
            } else if (pendingAction == 11) {
                if (screen == 2) {
                    selected++;
                }
            } else if (pendingAction == 12) {
                // Back from a screen returns to prevScreen, restoring the raced track when that
                // was the track list or the intro; back from the track lists goes to the game
                // menu.
                if (screen != 7 && screen != 22) {
                    setScreen(prevScreen);

                    if (prevScreen == 7 || prevScreen == 15) {
                        selected = currentTrack;
                    }
                } else {
                    setScreen((byte) 10);
                }
            } else if (pendingAction == 14) {
                // Turning effects on plays sound 0 as confirmation, and the new value is saved.
                if (options[0] == 1) {
                    options[0] = 0;
                } else {
                    options[0] = 1;
                    playSound((byte) 0);
                }

                saveRecord("settings");
            } else if (pendingAction == 15) {
                // Turning music off releases the tune player and forgets it as the current one;
                // turning it on loads the tune again and plays it.
                if (options[1] == 1) {
                    options[1] = 0;

                    try {
                        closePlayer(11);
                        currentPlayer = null;
                    } catch (Exception e) {
                    }
                } else {
                    options[1] = 1;
                    loadPlayer(11);
                    playSound((byte) 11);
                }

                saveRecord("settings");
            } else if (pendingAction == 35) {
                if (options[2] == 1) {
                    options[2] = 0;
                } else {
                    options[2] = 1;
                }

                saveRecord("settings");
            } else if (pendingAction == 37) {
                if (options[3] == 1) {
                    options[3] = 0;
                } else {
                    options[3] = 1;
                }

                saveRecord("settings");
            } else if (pendingAction == 16) {
                setScreen((byte) 8);
                wrappedLines = wrapText(128 - marginLeft[screen] - marginLeft[screen], items[selected], smallFont);
            } else if (pendingAction == 17) {
                // Pages forward through the text; on screen 4 the last page stops paging.
                if (screen != 4 || selected != items.length - 1) {
                    selected++;
                    wrappedLines = wrapText(126, items[selected], smallFont);
                }
            } else if (pendingAction == 18) {
                wrappedLines = wrapText(128 - marginLeft[screen] - marginLeft[screen], items[selected], smallFont);
            } else if (pendingAction == 20) {
                scrolling = true;
                setScreen((byte) 6);
            } else if (pendingAction == 26) {
                setScreen((byte) 7);
                selected = trackCount[playerIndex];
            } else if (pendingAction == 34) {
                // currentTrack is fixed here so that the race started from the intro (screen 15)
                // uses this track; the text and the portrait come from the track type.
                currentTrack = selected;
                byte type = trackTypes[currentTrack];
                wrappedLines = wrapText(128 - marginLeft[15] - marginLeft[15], typeNames[type - 1], smallFont);
                portrait = portraits[type];
                setScreen((byte) 15);
            } else if (pendingAction == 27) {
                // From the track list it pays for and starts the track only if tryUnlock reports
                // it open. From the intro, queueAction has already checked the track, so it pays
                // and starts directly.
                if (screen == 7) {
                    currentTrack = selected;

                    if (!tryUnlock(currentTrack, true)) {
                        startRace();
                        setGameState((byte) 12);
                    }
                } else if (screen == 15) {
                    tryUnlock(currentTrack, true);
                    startRace();
                    setGameState((byte) 12);
                }
            } else if (pendingAction == 29) {
                setScreen((byte) 11);
            } else if (pendingAction != 32) {
                // Action 32 only forces the redraw above. 30 resumes the race from the in-race
                // menu or leaves pause screen 12 for backScreen, and 31 quits the race through
                // showResult.
                if (pendingAction == 30) {
                    resetHeld();

                    if (gameState == 14 && screen == 13) {
                        setGameState((byte) 12);
                    } else {
                        setScreen(backScreen);
                    }
                } else if (pendingAction == 31) {
                    CarData.phase = 0;
                    Renderer.countdownStage = 0;
                    resetHeld();
                    showResult();
                } else if (pendingAction == 33) {
                    setScreen((byte) 2);
                    wrappedLines = wrapText(108, items[0], smallFont);
                }
            }

            // Marks the queue empty, so later frames do nothing until the next key press.
            queueAction((byte) 21);
        }
    }

    /**
     * Resets the clip to the whole screen before filling, since earlier drawing may have left a
     * narrower clip.
     */
    protected static final void clearScreen(Graphics g, int r, int g2, int b) {
        g.setClip(0, 0, 128, 128);
        g.setColor(r, g2, b);
        g.fillRect(0, 0, 128, 128);
    }

    protected static final void drawListScreen(Graphics g, Image image) {
        int lineY = 0;
        int curY = 0;

        if (null != image) {
            drawCenteredImage(g, image, 4, true);
        }

        drawTopBar(g);
        g.setFont(smallFont);

        // The image is drawn at y 4 with its divider 4 pixels below it, so the text starts 3
        // pixels under the divider, at 8 + height + 3.
        if (null != image) {
            lineY += 8;
            lineY += image.getHeight();
            lineY += 3;
        }

        curY = lineY;

        if (screen == 15) {
            drawColoredText(featureNames[trackTypes[currentTrack] - 1], g, 64 - (measureText(featureNames[trackTypes[currentTrack] - 1]) >> 1), curY, 15790320);
            curY += 16;
        }

        for (int i = 0; i < wrappedLines.size(); i++) {
            if (screen == 4) {
                drawColoredText(wrappedLines.elementAt(i).toString(), g, 1, curY, 15790320);
            } else {
                drawColoredText(wrappedLines.elementAt(i).toString(), g, marginLeft[screen], curY, 15790320);
            }

            curY += 8;
            curY += 1;
        }

        drawFooter(g);
    }

    /**
     * Frames the upgrade picture on screen 6 with side strips: end caps, with the right ones
     * mirrored through DirectGraphics, and tiles down to the picture's height. Chevrons at mid
     * height appear only when there is an upgrade further left or right, within 0 to 4.
     */
    protected static final void drawScrollbar(int topY, Graphics g) {
        int startY = topY;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        g.drawImage(arrowLeft, 0, topY, 20);
        dg.drawImage(arrowLeft, 128 - arrowLeft.getWidth(), topY, 20, 8192);
        int tileY = topY + arrowLeft.getHeight();
        int bottomY = chopImages[selected].getHeight() + tileY;

        // each tile is drawn at the previous loop position
        for (int y = tileY; y <= bottomY; y += panelTile.getHeight()) {
            g.drawImage(panelTile, 0, tileY, 20);
            dg.drawImage(panelTile, 128 - panelTile.getWidth(), tileY, 20, 8192);
            tileY = y;
        }

        g.drawImage(arrowLeft, 0, tileY, 20);
        dg.drawImage(arrowLeft, 128 - arrowLeft.getWidth(), tileY, 20, 8192);
        int chevY = startY + (chopImages[selected].getHeight() >> 1);
        chevY -= chevImage.getHeight() >> 1;

        if (selected != 0) {
            dg.drawImage(chevImage, 0, chevY, 20, 0);
        }

        if (selected != 4) {
            dg.drawImage(chevImage, 128 - chevImage.getWidth(), chevY, 20, 8192);
        }
    }

    /**
     * Draws the screens browsed with left and right: the upgrade shop (6) and the two track lists
     * (7, 22). The footer widths are measured first because drawTicker uses leftPad. The shop
     * shows the picture, the next price (or --- when maxed) and cash. The track screens show the
     * backdrop between two lines, then the online rows (22) or the payout table (7), with padImage
     * over a locked track.
     */
    protected static final void drawCarScreen(Graphics g) {
        g.setFont(smallFont);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        drawTopBar(g);

        int sumLen = measureText(buttonLabels[labelIndexes[screen][0]]);
        leftPad = sumLen + 2;
        sumLen = measureText(buttonLabels[labelIndexes[screen][1]]);
        rightPad = sumLen + 2;

        int cx = 64 - (measureText(items[selected]) >> 1);
        int curY = rowOffsets[screen];
        drawColoredText(items[selected], g, cx, curY, 4227312);

        if (screen == 7 || screen == 22) {
            if (selected != 0) {
                dg.drawImage(chevImage, 0, curY, 20, 0);
            }

            if (selected != 11) {
                dg.drawImage(chevImage, 128 - chevImage.getWidth(), curY, 20, 8192);
            }
        }

        int txtColor = 15790320;

        if (screen == 6) {
            g.drawImage(chopImages[selected], 64 - (chopImages[selected].getWidth() >> 1), curY + 16, 20);
            drawScrollbar(curY + 16, g);
        }

        int tmpY = curY + 60;
        int leftX = marginLeft[screen];
        int rightX = 0;

        // Shop rows: the upgrade name and labelSum, then the next price on the left and the cash
        // on the right.
        if (screen != 7 && screen != 22) {
            curY = tmpY;
            curY += chopImages[selected].getHeight() >> 1;
            drawColoredText(items[selected], g, leftX, curY, txtColor);
            rightX = 128 - marginLeft[screen] - measureText(labelSum);
            drawColoredText(labelSum, g, rightX, curY, txtColor);
            curY += 8;
            curY++;
            leftX = marginLeft[screen];

            if (carLevels[playerIndex][selected] > prices[selected].length - 1) {
                drawColoredText("---", g, leftX, curY, txtColor);
            } else {
                drawColoredText(new StringBuffer().append("").append(prices[selected][carLevels[playerIndex][selected]]).toString(), g, leftX, curY, txtColor);
            }

            rightX = 128 - marginLeft[screen] - measureText(new StringBuffer().append("").append(cash[playerIndex]).toString());
            drawColoredText(new StringBuffer().append("").append(cash[playerIndex]).toString(), g, rightX, curY, txtColor);
        } else {
            byte trackId = Renderer.backdropOrder[selected];
            Image trackPreview = Renderer.topImages[trackId];
            int previewW = trackPreview.getWidth();
            int previewH = trackPreview.getHeight();

            g.setColor(16, 160, 224);
            curY = tmpY - 62 + 16;
            g.drawLine(0, curY, 128, curY);
            g.drawImage(trackPreview, 64 - (previewW >> 1), tmpY - 60 + 16, 20);
            curY = tmpY - 60 + 16 + trackPreview.getHeight();
            curY++;
            g.drawLine(0, curY, 128, curY);

            curY += 8;
            int listStartY = curY;

            if (screen == 22) {
                for (int i = 0; i < upgradeLabels.length; i++) {
                    // Row 0 is left out when the track's time is already uploaded, and the later
                    // rows move up a line.
                    if (i == 0 && uploaded[selected]) {
                        continue;
                    }

                    int rowColor = 0;

                    if (i == rowIndex || itemKinds[i] == 2) {
                        rowColor = 15790320;

                        if (itemKinds[i] != 2) {
                            drawBarBody(g, curY);
                        }
                    } else {
                        rowColor = 7372944;
                    }

                    if (itemKinds[i] == 1) {
                        currentValue = statNames[acGhostFlags[selected]];
                        drawColoredText(currentValue, g, 128 - marginLeft[screen] - maxNameWidth, curY, rowColor);
                    }

                    drawColoredText(upgradeLabels[i], g, leftX, curY, rowColor);
                    curY += 8;
                    curY++;
                }
            } else {
                drawColoredText(labelLeft, g, leftX, curY, txtColor);
                rightX = 128 - marginLeft[screen] - measureText(labelRight);
                drawColoredText(labelRight, g, rightX, curY, txtColor);
                curY += 8;
                curY++;

                for (int i = 0; i < payouts[selected].length; i++) {
                    leftX = marginLeft[screen];
                    drawColoredText(new StringBuffer().append(i + 1).append(" ").append(payouts[selected][i]).toString(), g, leftX, curY, txtColor);

                    // Beside first place it shows ownedLabel if the track is paid for, otherwise
                    // the unlock threshold; beside second place labelSum, and beside third place
                    // the cash.
                    if (i == 0) {
                        if (paidLevels[playerIndex] >= selected) {
                            rightX = 128 - marginLeft[screen] - measureText(ownedLabel);
                            drawColoredText(ownedLabel, g, rightX, curY, txtColor);
                        } else {
                            rightX = 128 - marginLeft[screen] - measureText(new StringBuffer().append("").append(thresholds[selected]).toString());
                            drawColoredText(new StringBuffer().append("").append(thresholds[selected]).toString(), g, rightX, curY, txtColor);
                        }
                    } else if (i == 1) {
                        rightX = 128 - marginLeft[screen] - measureText(labelSum);
                        drawColoredText(labelSum, g, rightX, curY, txtColor);
                    } else if (i == 2) {
                        rightX = 128 - marginLeft[screen] - measureText(new StringBuffer().append("").append(cash[playerIndex]).toString());
                        drawColoredText(new StringBuffer().append("").append(cash[playerIndex]).toString(), g, rightX, curY, txtColor);
                    }

                    curY += 8;
                    curY++;
                }
            }

            if (screen == 7 && tryUnlock(selected, false)) {
                g.drawImage(padImage, 64 - (padImage.getWidth() >> 1), listStartY, 20);
            }
        }

        drawFooter(g);
    }

    /**
     * Lays the initials row out across the screen, 15 pixels per entry from the portrait's left
     * edge, skipping kind-2 rows. The selected entry gets an underscore 9 pixels lower, and letter
     * rows read initials[i-1] because row 0 is the header.
     */
    protected static final void drawInitialsScreen(Graphics g) {
        drawHeader(g, portraits[0], true);
        drawTopBar(g);
        g.setFont(smallFont);

        int txtColor = 15790320;
        int cx = 64 - (portraits[0].getWidth() >> 1);
        int curY = portraits[0].getHeight();
        curY += 8;

        for (int i = 0; i < wrappedLines.size(); i++) {
            drawColoredText(wrappedLines.elementAt(i).toString(), g, marginLeft[screen], curY, 15790320);
            curY += 8;
            curY++;
        }

        curY += 4;

        for (int i = 0; i < items.length; i++) {
            if (selected == i) {
                txtColor = 15790320;
            } else {
                txtColor = 7372944;
            }

            if (itemKinds[i] != 2) {
                if (itemKinds[i] == 5) {
                    if (selected == i) {
                        drawColoredText("_", g, cx, curY + 8 + 1, txtColor);
                    }

                    drawColoredText(new StringBuffer().append("").append(initials[i - 1]).toString(), g, cx, curY, txtColor);
                } else if (itemKinds[i] == 0) {
                    if (selected == i) {
                        drawColoredText("_", g, cx, curY + 8 + 1, txtColor);
                    }

                    drawColoredText(items[i], g, cx, curY, txtColor);
                }

                cx += 15;
            }
        }

        drawFooter(g);
    }

    /**
     * Shows the six high scores under a centered title, names at the margin and values
     * right-aligned, 9 pixels apart.
     */
    protected static final void drawHiscoreScreen(Graphics g) {
        drawHeader(g, logoImage, true);
        drawTopBar(g);
        g.setFont(smallFont);

        int cx = 64 - (measureText(screenLabels[screen][0]) >> 1);
        int curY = logoImage.getHeight();
        curY += 8;
        drawColoredText(screenLabels[screen][0], g, cx, curY, 15790320);
        curY += 16;

        for (int i = 0; i < hiscoreNames.length; i++) {
            drawColoredText(hiscoreNames[i], g, marginLeft[screen], curY, 15790320);
            int rightX = 128 - marginLeft[screen] - measureText(new StringBuffer().append("").append(hiscoreValues[i]).toString());
            drawColoredText(new StringBuffer().append("").append(hiscoreValues[i]).toString(), g, rightX, curY, 15790320);
            curY += 8;
            curY++;
        }

        drawFooter(g);
    }

    /**
     * Lists the four save slots with their initials (--- when empty) and cash. The selected slot
     * is drawn bright over a bar across the row.
     */
    protected static final void drawPlayersScreen(Graphics g) {
        drawHeader(g, logoImage, true);
        drawTopBar(g);
        g.setFont(smallFont);

        int txtColor = 15790320;
        int dimColor = 7372944;
        int curY = 0;
        int cx = 0;
        int charIdx = 0;
        curY = logoImage.getHeight();
        curY += 8;

        for (int i = 0; i < 4; i++) {
            txtColor = dimColor;

            if (i == selected) {
                txtColor = 15790320;

                for (int x = 0; x <= 128; x++) {
                    g.drawImage(barBody, x, curY, 20);
                }
            }

            if (playerNames[charIdx] == 0) {
                drawColoredText("---", g, marginLeft[screen], curY, txtColor);
            } else {
                drawNameChars(playerNames, g, charIdx, 3, marginLeft[screen], curY, txtColor);
            }

            cx = 128 - (marginLeft[screen] + (marginLeft[screen] >> 1));
            cx -= measureText(statNames[0]);
            drawColoredText(new StringBuffer().append("").append(cash[i]).toString(), g, cx, curY, txtColor);
            charIdx += 3;
            curY += 8;
            curY++;
        }

        drawFooter(g);
    }

    /**
     * Draws img horizontally centered at y and, with margin, a 0x10A0E0 divider 4 pixels under it.
     */
    protected static final void drawCenteredImage(Graphics g, Image img, int y, boolean margin) {
        int cx = 64 - (img.getWidth() >> 1);
        g.drawImage(img, cx, y, 20);
        y += img.getHeight();
        y += 4;

        if (margin) {
            g.setColor(1089760);
            g.drawLine(0, y, 128, y);
        }
    }

    protected static final void drawHeader(Graphics g, Image img, boolean margin) {
        drawCenteredImage(g, img, 0, margin);
    }

    /**
     * Tiles the gradient strip just above the footer: its top is 128 - gradient height - 3 -
     * footer cap height, with a divider under it. With heights 12 and 10, the strip starts at y
     * 103 and the line is at 115.
     */
    protected static final void drawTopBar(Graphics g) {
        int barY = 128 - bgGradient.getHeight();
        barY -= 3;
        barY -= listEnd.getHeight();
        int tileW = bgGradient.getWidth();

        for (int x = 0; x <= 128; x += tileW) {
            g.drawImage(bgGradient, x, barY, 20);
        }

        g.setColor(1089760);
        barY += bgGradient.getHeight();
        g.drawLine(0, barY, 128, barY);
    }

    protected static final void drawBarBody(Graphics g, int y) {
        int tileW = barBody.getWidth();

        for (int x = 0; x <= 128; x += tileW) {
            g.drawImage(barBody, x, y, 20);
        }
    }

    /**
     * Selection bar from x 2 to 126: the left cap one pixel above the row, body tiles between, and
     * the right cap drawn rotated by 180 degrees.
     */
    protected static final void drawSlider(Graphics g, int y) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int bodyStart = 2 + barEnd.getWidth();
        int bodyEnd = 126 - barEnd.getWidth();
        int tileW = barBody.getWidth();
        g.drawImage(barEnd, 2, y - 1, 20);

        for (int x = bodyStart; x <= bodyEnd; x += tileW) {
            g.drawImage(barBody, x, y, 20);
        }

        dg.drawImage(barEndRight, bodyEnd, y - 1, 20, 180);
    }

    /**
     * Draws a list menu under the logo, rows 9 pixels apart. Selected and kind-2 rows are bright,
     * with the slider behind the selected one, and the others are dimmed. Screen 9 prefixes each
     * row with the slot's initials, and toggle rows (kind 1) show the statNames entry for their
     * option's value at the right.
     */
    protected static final void drawMenu(Graphics g) {
        drawHeader(g, logoImage, true);
        drawTopBar(g);
        g.setFont(smallFont);

        int txtColor = 15790320;
        int dimColor = 7372944;
        int curY = logoImage.getHeight();
        curY += 8;

        for (int i = 0; i < items.length; i++) {
            if (screen == 8 || enabled[screen][i]) {
                if (i == selected || itemKinds[i] == 2) {
                    txtColor = 15790320;

                    if (itemKinds[i] != 2) {
                        drawSlider(g, curY);
                    }
                } else {
                    txtColor = dimColor;
                }

                if (screen != 9) {
                    drawColoredText(items[i], g, marginLeft[screen], curY, txtColor);
                } else {
                    int baseIdx = playerIndex * 3;
                    String nameStr = new StringBuffer()
                            .append("").append(playerNames[baseIdx])
                            .append(playerNames[baseIdx + 1])
                            .append(playerNames[baseIdx + 2])
                            .append(" ").append(items[i]).toString();
                    drawColoredText(nameStr, g, marginLeft[screen], curY, txtColor);
                }

                if (itemKinds[i] == 1) {
                    if (actions[i] == 14) {
                        currentValue = statNames[options[0]];
                    } else if (actions[i] == 15) {
                        currentValue = statNames[options[1]];
                    } else if (actions[i] == 35) {
                        currentValue = statNames[options[2]];
                    } else if (actions[i] == 37) {
                        currentValue = statNames[options[3]];
                    }

                    drawColoredText(currentValue, g, 128 - marginLeft[screen] - maxNameWidth, curY, txtColor);
                }
            } else {
                // A disabled row takes no space: this cancels the 9-pixel step below.
                curY -= 9;
            }

            curY += 8;
            curY++;
        }

        drawFooter(g);
    }

    protected static final void drawTicker(Graphics g) {
        String txt = null;
        String tmp;

        if (screen == 6) {
            txt = statusTexts[selected];
        } else if (screen == 7) {
            tmp = new StringBuffer().append(priceSuffix).append(Renderer.formatTime(trackTimes[selected])).toString();
            txt = new StringBuffer().append(tmp).append(" - ").append(timeNames[selected * 3])
                    .append(timeNames[selected * 3 + 1]).append(timeNames[selected * 3 + 2]).toString();
        } else if (screen == 22) {
            String ghostInfo = "";
            if (null != ghostData[selected] && ghostData[selected][3] != 0 && ghostData[selected][4] != 0) {
                // The ghost's time is (char 3 << 8) + char 4, so 1 and 44 give 300.
                String timeStr = Renderer.formatTime((long) ((ghostData[selected][3] << 8) + ghostData[selected][4]));
                ghostInfo = new StringBuffer().append(scoreLabel).append(ghostNames[selected]).append(" ")
                        .append(CarData.label).append(timeStr).append(" ").append(rankLabel)
                        .append(ghostRanks[selected]).append(" ").toString();
            }

            tmp = new StringBuffer().append(ghostInfo).append(suffixLabel).toString();
            tmp = new StringBuffer().append(tmp).append(priceSuffix).append(Renderer.formatTime(trackTimes[selected])).toString();
            txt = new StringBuffer().append(tmp).append(" - ").append(timeNames[selected * 3])
                    .append(timeNames[selected * 3 + 1]).append(timeNames[selected * 3 + 2]).toString();
        }

        g.setFont(smallFont);

        // A restart puts the text at x 128, and it restarts again once its right end passes
        // leftPad. With 200 pixels of text and leftPad 20 that is when the offset drops below
        // -180, 155 frames after a restart.
        if (scrolling) {
            scrollOffset = 128;
            scrolling = false;
        } else {
            scrollOffset -= 2;

            if (scrollOffset < leftPad - measureText(txt)) {
                scrolling = true;
            }
        }

        int tickerY = 123;
        tickerY -= listEnd.getHeight();
        tickerY -= 8;
        // The clip limits redrawing to the ticker's 9-pixel strip, so the rest of the screen,
        // painted once, is left as it is.
        g.setClip(0, tickerY, 128, 9);
        drawTopBar(g);
        g.setColor(15790320);
        drawText(g, txt, scrollOffset, tickerY);
        g.setClip(0, 0, 128, 128);
        drawFooter(g);
    }

    /**
     * Draws the left button, its label over body tiles up to the label width + 5 and then a cap.
     * On screens with two labels it also draws the right button, ending at x 128 with a rotated
     * cap. The left button is left out on a locked track on screen 7 and on the last page of
     * screen 4.
     */
    protected static final void drawFooter(Graphics g) {
        int listStartY = measureText(buttonLabels[labelIndexes[screen][0]]);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int x = 0;
        int y = 127 - listEnd.getHeight();

        if ((screen != 7 || !tryUnlock(selected, false)) && (screen != 4 || selected != items.length - 1)) {
            for (int i = 0; i < listStartY + 5; i++) {
                g.drawImage(listBody, i, y, 20);
            }

            drawColoredText(buttonLabels[labelIndexes[screen][0]], g, x + 1, y + 1, 15790320);
            g.drawImage(listEnd, listStartY + 5, y, 20);
        }

        if (labelIndexes[screen].length <= 1) {
            return;
        }

        int rx = 128 - listEndRight.getWidth() - measureText(buttonLabels[labelIndexes[screen][1]]) - 5;
        int ry = 127 - listEnd.getHeight();
        dg.drawImage(listEndRight, rx, ry, 20, 180);

        int endX = rx + listEndRight.getWidth();

        for (int tx = endX; tx < 128; tx++) {
            g.drawImage(listBody, tx, ry, 20);
        }

        drawColoredText(buttonLabels[labelIndexes[screen][1]], g, rx + listEndRight.getWidth(), ry + 1, 15790320);
    }

    protected static final void drawColoredText(String s, Graphics g, int x, int y, int color) {
        g.setColor(color);
        drawText(g, s, x, y);
    }

    /**
     * Collects count chars of name from start and draws them as one string.
     */
    protected static final void drawNameChars(char[] name, Graphics g, int start, int count, int x, int y, int color) {
        g.setColor(color);
        StringBuffer sb = new StringBuffer();

        for (int i = start; i < start + count; i++) {
            sb.append(name[i]);
        }

        drawColoredText(sb.toString(), g, x, y, color);
    }

    /**
     * Sets the bar width and paints synchronously through serviceRepaints, so progress shows while
     * the calling thread is busy loading.
     */
    protected static final void setProgress(int value) {
        progress = value;
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Dispatches on gameState: the splash in states 1 and 15, the race through Renderer in 12,
     * menus in 14, and a message with a progress bar in 16 to 18. A menu screen is drawn only
     * while needsRedraw is false, which then marks it drawn, so repeated paints leave it
     * untouched. The fade overlay is drawn last, on top.
     */
    protected final void paint(Graphics g) {
        if (fadeFrames <= 0) {
            fadeAlpha = 0;
            fading = false;
        }

        if (gameState != 1 && gameState != 15) {
            if (gameState == 12) {
                Renderer.render(g);
            } else if (gameState != 16 && gameState != 18 && gameState != 17) {
                if (gameState == 14) {
                    if (!needsRedraw) {
                        needsRedraw = true;

                        if (screen == 0 || screen == 1 || screen == 10 || screen == 13
                                || screen == 12 || screen == 14 || screen == 9 || screen == 8) {
                            clearScreen(g, 0, 0, 0);
                            drawMenu(g);
                        }

                        if (screen == 3) {
                            clearScreen(g, 0, 0, 0);
                            drawPlayersScreen(g);
                        }

                        if (screen == 11) {
                            clearScreen(g, 0, 0, 0);
                            drawHiscoreScreen(g);
                        }

                        if (screen == 4 || screen == 5 || screen == 21 || screen == 19
                                || screen == 20 || screen == 18 || screen == 17 || screen == 16) {
                            clearScreen(g, 0, 0, 0);

                            if (screen == 5) {
                                drawListScreen(g, null);
                            } else {
                                drawListScreen(g, portraits[0]);
                            }
                        }

                        if (screen == 2) {
                            clearScreen(g, 0, 0, 0);
                            drawInitialsScreen(g);
                        }

                        if (screen == 6 || screen == 7 || screen == 22) {
                            clearScreen(g, 0, 0, 0);
                            drawCarScreen(g);
                        }

                        if (screen == 15) {
                            clearScreen(g, 0, 0, 0);
                            drawListScreen(g, portrait);
                        }
                    }

                    // The ticker is redrawn every frame on screens 6 and 22, and on screen 7 only
                    // when no fade is running.
                    if (screen == 6 || screen == 22 || screen == 7 && !fading) {
                        drawTicker(g);
                    }
                }
            } else {
                clearScreen(g, 0, 0, 0);
                drawHeader(g, logoImage, true);
                drawTopBar(g);
                g.setFont(smallFont);

                if (gameState == 16) {
                    drawText(g, saveMessage, 64 - (measureText(saveMessage) >> 1), logoImage.getHeight() + 8);
                } else if (gameState == 18) {
                    drawText(g, loadMessage, 64 - (measureText(loadMessage) >> 1), logoImage.getHeight() + 8);
                } else if (gameState == 17) {
                    drawText(g, uploadMessage, 64 - (measureText(uploadMessage) >> 1), logoImage.getHeight() + 8);
                }

                int barY = 126 - listEnd.getHeight();
                g.setColor(7820714);
                g.fillRect(0, barY, progress, 128 - barY);
            }
        } else {
            int sx = 0;
            int sy = 0;
            g.setClip(0, 0, 128, 128);

            if (animFrame == 0) {
                clearScreen(g, 255, 255, 255);
                sx = 64 - (splashImage.getWidth() >> 1);
                sy = 64 - (splashImage.getHeight() >> 1);
                g.drawImage(splashImage, sx, sy, 20);
            } else if (animFrame >= 1) {
                clearScreen(g, 0, 0, 0);
                sx = 64 - (logoImage.getWidth() >> 1);
                sy = 64 - logoImage.getHeight();
                g.drawImage(logoImage, sx, sy, 20);
                sx = 64 - (splashBottom.getWidth() >> 1);
                g.drawImage(splashBottom, sx, 64, 20);
            }

            g.setColor(7820714);
            g.fillRect(0, 196, progress, 12);
        }

        if (fading) {
            fadeAlpha += 74;

            if (fadeAlpha > 255) {
                fadeAlpha = 255;
            }

            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            // The alpha sits in the top byte of the ARGB value, so the overlay is black at that
            // opacity.
            dg.setARGBColor(fadeAlpha << 24);
            g.setClip(0, 0, 128, 128);
            dg.fillPolygon(polyX, 0, polyY, 0, 4, fadeAlpha << 24);
            fadeFrames--;
        }
    }

    /**
     * One frame of logic: the race step in state 12 unless paused, the pending action in state 14,
     * or the splash timer in states 1 and 15. After the splash's second frame it waits for
     * loading, then sets the language. A forced app property loads it at once and opens the main
     * menu; otherwise screen 8 opens, preselected from another property. In state 15 the same
     * timer ends the app.
     */
    protected final void update() {
        try {
            if (gameState == 12) {
                if (!busy) {
                    updateRace();
                }
            } else if (gameState != 1 && gameState != 15) {
                if (gameState == 14) {
                    handleAction();
                }
            } else {
                if (null != splashBottom) {
                    if (loadStart == 0L) {
                        loadStart = System.currentTimeMillis();
                    }

                    if (System.currentTimeMillis() - loadStart >= 2000L) {
                        animFrame++;
                        loadStart = System.currentTimeMillis();
                    }

                    if (animFrame > 1) {
                        // Blocks the frame thread until the loading thread sets ready, or ends the
                        // game. The splash screen cannot leave before every asset is loaded.
                        while (!ready && running) {
                        }

                        if (gameState == 1) {
                            loadStart = 0L;
                            setGameState((byte) 14);

                            try {
                                langName = midlet.getAppProperty("UNITYFORCELANGUAGE");
                            } catch (Throwable t) {
                                autoLang = true;
                            }

                            // The property may give either a code such as EN or a locale such as
                            // en.
                            if (langName != null) {
                                for (int i = 0; i < langCodes.length; i++) {
                                    if (langName.equals(langCodes[i]) || langName.equals(langLocales[i])) {
                                        LanguageLoader.setLanguage(midlet, langLocales[i]);
                                        selected = (byte) i;
                                        autoLang = false;
                                    }
                                }
                            } else {
                                autoLang = true;
                            }

                            if (autoLang) {
                                setScreen((byte) 8);
                                boolean found = true;

                                try {
                                    langName = midlet.getAppProperty("UNITYLANGUAGE");
                                } catch (Throwable t) {
                                    found = false;
                                }

                                if (null == langName) {
                                    found = false;
                                }

                                if (found) {
                                    for (int i = 0; i < langCodes.length; i++) {
                                        if (langName.equals(langCodes[i]) || langName.equals(langLocales[i])) {
                                            LanguageLoader.setLanguage(midlet, langLocales[i]);
                                            selected = (byte) i;
                                        }
                                    }
                                }
                            } else {
                                langName = langCodes[selected];

                                try {
                                    busy = false;
                                    loadStrings();
                                    setGameState((byte) 16);
                                    setProgress(0);
                                    loadRecords();
                                    setGameState((byte) 14);
                                } catch (Throwable t) {
                                }

                                setScreen((byte) 0);
                                setProgress(0);
                            }
                        } else {
                            midlet.destroyApp(true);
                        }
                    }
                }
            }

            repaint();
            serviceRepaints();
        } catch (Throwable t) {
        }
    }

    /**
     * Returns true when the track cannot be raced: it is beyond trackCount, or beyond paidLevels
     * without the cash for its threshold. With spend, an affordable unpaid track is paid for, and
     * the cost read is thresholds[currentTrack], so callers set currentTrack first. Example:
     * trackCount 3, paidLevels 2, cash 250: track 3 needs 200, so it is open, and paying leaves 50
     * with paidLevels 3.
     */
    protected static final boolean tryUnlock(int track, boolean spend) {
        boolean locked = true;

        if (track <= trackCount[playerIndex]) {
            if (track > paidLevels[playerIndex]) {
                if (cash[playerIndex] >= thresholds[track]) {
                    if (spend) {
                        cash[playerIndex] -= thresholds[currentTrack];
                        paidLevels[playerIndex] = (byte) (paidLevels[playerIndex] + 1);
                        saveRecord("payed");
                        saveRecord("cash");
                    }

                    locked = false;
                }
            } else {
                locked = false;
            }
        }

        return locked;
    }

    /**
     * Entering the race while busy is set opens the in-race pause menu instead, applied at once
     * through handleAction.
     */
    protected static final void setGameState(byte id) {
        gameState = id;

        if (gameState == 12 && busy) {
            setScreen((byte) 13);
            setGameState((byte) 14);
            queueAction((byte) 32);
            handleAction();
        }
    }

    /**
     * Switches the rows, actions and kinds together and resets the cursor to row 0, or to row 1
     * when row 0 is a header on a screen with more rows. With online play off, screen 4 takes its
     * labels from slot 23.
     */
    protected static final void setScreen(byte id) {
        if (id == 12) {
            backScreen = screen;
        } else if (screen != 12) {
            prevScreen = screen;
        }

        screen = id;
        items = screenLabels[id];

        if (id == 4 && !AppConfig.onlineEnabled) {
            items = screenLabels[23];
        }

        actions = screenActions[id];
        itemKinds = itemFlags[id];

        if (itemKinds[0] == 2 && itemKinds.length > 1 && screen != 6 && screen != 7 && screen != 22) {
            selected = 1;
        } else {
            selected = 0;
        }
    }

    /**
     * Greedy word wrap measured with measureText: a word joins the line while the line plus a
     * space and the word fits maxWidth. A "<" word forces a break and is dropped, and a word wider
     * than maxWidth still gets its own line. Null gives null, and blank text gives one empty line.
     * Example: "Done 1:02 < Send" gives "Done 1:02" and "Send".
     */
    protected static final Vector wrapText(int maxWidth, String text, Font font) {
        if (text == null) {
            return null;
        }

        Vector result = new Vector();

        if (text.trim().length() == 0) {
            result.addElement("");
            return result;
        }

        Vector words = splitText(text, ' ');
        StringBuffer line = new StringBuffer();
        line.append((String) words.elementAt(0));
        int lineIndex = 0;

        for (short wi = 1; wi < words.size(); wi++) {
            boolean critical = false;
            String word = (String) words.elementAt(wi);

            if (word.equals("<")) {
                critical = true;
            }

            if (measureText(new StringBuffer().append(line.toString()).append(" ").append(word).toString()) <= maxWidth && !critical) {
                if (line.length() != 0) {
                    line.append(" ");
                }
            } else {
                result.addElement(line.toString());
                line.setLength(0);
            }

            if (!critical) {
                line.append(word);
            }
        }

        result.addElement(line.toString());
        result.trimToSize();
        return result;
    }

    /**
     * Splits on delimiter after trimming, adding a trailing delimiter so the last word is
     * captured. Adjacent delimiters give empty strings: "a  b" gives "a", "" and "b".
     */
    protected static final Vector splitText(String text, char delimiter) {
        Vector result = new Vector();

        if (text == null || text.length() == 0) {
            return result;
        }

        String s = text.trim();

        if (!s.endsWith(String.valueOf(delimiter))) {
            s = new StringBuffer().append(s).append(delimiter).toString();
        }

        short start = 0;
        short pos = (short) s.indexOf(delimiter, start);

        while (pos >= 0) {
            result.addElement(s.substring(start, pos));
            start = (short) (pos + 1);
            pos = (short) s.indexOf(delimiter, start);
        }

        return result;
    }

    /**
     * Allocates 256-char ghost buffers for every track. If no record store exists yet, it creates
     * every store from the current values; otherwise it reads each one, moving the progress bar
     * between stores. The buffers must exist before the ghost stores are read, because their
     * lengths decide how many chars are read.
     */
    protected static final void loadRecords() {
        try {
            String[] stores = RecordStore.listRecordStores();

            // initialise ghost arrays
            for (int i = 0; i < ghostData.length; i++) {
                ghostData[i] = new char[256];
                plGhosts[i] = new char[256];
            }

            if (null == stores) {
                // create all record stores from scratch
                setProgress(0);
                saveRecord("settings");
                setProgress(10);
                saveRecord("names");
                setProgress(20);
                saveRecord("cash");
                setProgress(30);
                saveRecord("times");
                setProgress(40);
                saveRecord("tracks");
                setProgress(50);
                saveRecord("payed");
                setProgress(60);
                saveRecord("cars");
                setProgress(70);
                saveRecord("hiscoreval");
                setProgress(80);
                saveRecord("hiscorename");
                setProgress(90);
                saveRecord("complete");
                setProgress(100);
                saveRecord("timenames");
                setProgress(120);
                saveRecord("ghupload");
                setProgress(130);
                saveRecord("acghosts");
                setProgress(140);
                saveRecord("dlghosts");
                setProgress(150);
                saveRecord("plghost");
                setProgress(160);
                saveRecord("dlghostnames");
                setProgress(170);
                saveRecord("dlghostranks");
                setProgress(176);
            } else {
                // load existing record stores
                readRecord("settings");
                setProgress(10);
                readRecord("names");
                setProgress(20);
                readRecord("cash");
                setProgress(30);
                readRecord("times");
                setProgress(40);
                readRecord("tracks");
                setProgress(50);
                readRecord("payed");
                setProgress(60);
                readRecord("cars");
                setProgress(70);
                readRecord("hiscoreval");
                setProgress(80);
                readRecord("hiscorename");
                setProgress(90);
                readRecord("complete");
                setProgress(100);
                readRecord("timenames");
                setProgress(110);
                readRecord("ghupload");
                setProgress(120);
                readRecord("acghosts");
                setProgress(130);
                readRecord("dlghosts");
                setProgress(140);
                readRecord("plghost");
                setProgress(150);
                readRecord("dlghostnames");
                setProgress(160);
                readRecord("dlghostranks");
                setProgress(176);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Applies the online option to the game menu's online row and to AppConfig together, so the
     * two never disagree.
     */
    public static final void syncOption() {
        if (options[3] == 1) {
            enabled[10][2] = true;
            AppConfig.onlineEnabled = true;
        } else {
            enabled[10][2] = false;
            AppConfig.onlineEnabled = false;
        }
    }

    /**
     * Reads record 1 of store name into its fields, in exactly the order saveRecord writes them. A
     * missing store makes openRecordStore throw; that is caught, and fields not yet read keep
     * their current values.
     */
    private static final void readRecord(String name) {
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(name, false);

            if (rs != null) {
                byte[] data = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);

                if (name.equals("settings")) {
                    options[0] = dis.readByte();
                    options[1] = dis.readByte();
                    options[2] = dis.readByte();
                    options[3] = dis.readByte();
                    syncOption();
                } else if (name.equals("names")) {
                    for (int i = 0; i < playerNames.length; i++) {
                        playerNames[i] = dis.readChar();
                    }
                } else if (name.equals("cash")) {
                    for (int i = 0; i < cash.length; i++) {
                        cash[i] = dis.readInt();
                    }
                } else if (name.equals("times")) {
                    for (int i = 0; i < trackTimes.length; i++) {
                        trackTimes[i] = dis.readInt();
                    }
                } else if (name.equals("timenames")) {
                    for (int i = 0; i < timeNames.length; i++) {
                        timeNames[i] = dis.readChar();
                    }
                } else if (name.equals("tracks")) {
                    for (int i = 0; i < trackCount.length; i++) {
                        trackCount[i] = dis.readByte();
                    }
                } else if (name.equals("payed")) {
                    for (int i = 0; i < paidLevels.length; i++) {
                        paidLevels[i] = dis.readByte();
                    }
                } else if (name.equals("cars")) {
                    for (int i = 0; i < carLevels.length; i++) {
                        for (int j = 0; j < carLevels[i].length; j++) {
                            carLevels[i][j] = dis.readByte();
                        }
                    }
                } else if (name.equals("hiscoreval")) {
                    for (int i = 0; i < hiscoreValues.length; i++) {
                        hiscoreValues[i] = dis.readLong();
                    }
                } else if (name.equals("hiscorename")) {
                    for (int i = 0; i < hiscoreNames.length; i++) {
                        hiscoreNames[i] = dis.readUTF();
                    }
                } else if (name.equals("complete")) {
                    for (int i = 0; i < completed.length; i++) {
                        completed[i] = dis.readBoolean();
                    }
                } else if (name.startsWith("plghost")) {
                    for (int i = 0; i < plGhosts.length; i++) {
                        for (int j = 0; j < plGhosts[i].length; j++) {
                            plGhosts[i][j] = dis.readChar();
                        }
                    }
                } else if (name.startsWith("dlghosts")) {
                    for (int i = 0; i < ghostData.length; i++) {
                        for (int j = 0; j < ghostData[i].length; j++) {
                            ghostData[i][j] = dis.readChar();
                        }
                    }
                } else if (name.equals("dlghostnames")) {
                    for (int i = 0; i < ghostNames.length; i++) {
                        ghostNames[i] = dis.readUTF();
                    }
                } else if (name.equals("ghupload")) {
                    for (int i = 0; i < uploaded.length; i++) {
                        uploaded[i] = dis.readBoolean();
                    }
                } else if (name.equals("dlghostranks")) {
                    for (int i = 0; i < ghostRanks.length; i++) {
                        ghostRanks[i] = dis.readInt();
                    }
                } else if (name.equals("acghosts")) {
                    for (int i = 0; i < acGhostFlags.length; i++) {
                        acGhostFlags[i] = dis.readByte();
                    }
                }

                data = null;
                rs.closeRecordStore();
                rs = null;
                dis.close();
                bais.close();
                dis = null;
                bais = null;
            }
        } catch (Throwable t) {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException rse) {
                }

                rs = null;
            }
        }
    }

    /**
     * Puts the slot's cash into the high-score table under its initials. An existing entry for the
     * same name that is equal or higher leaves the table unchanged and saves nothing. Example:
     * values 10000, 9000, 8000, 7000, 6000, 5000 with cash 7500 give insertPos 3 and the table
     * 10000, 9000, 8000, 7500, 7000, 6000. Returns whether the score entered.
     */
    public static final boolean recordScore() {
        int insertPos = 0;
        boolean found = false;
        boolean entered = false;

        String playerName = new StringBuffer()
                .append("").append(playerNames[playerIndex * 3])
                .append(playerNames[playerIndex * 3 + 1])
                .append(playerNames[playerIndex * 3 + 2]).toString();

        // search through top 6 slots to find existing entry for this player
        for (int i = 0; i < hiscoreValues.length; i++) {
            if (playerName.equals(hiscoreNames[i])) {
                found = true;

                if (hiscoreValues[i] >= cash[playerIndex]) {
                    return false;
                }
            } else if (found) {
                hiscoreValues[i - 1] = hiscoreValues[i];
                hiscoreNames[i - 1] = hiscoreNames[i];
            }
        }

        // find insertion position for new score (must be higher than existing)
        insertPos = hiscoreValues.length;

        for (int i = hiscoreValues.length - 1; i >= 0; i--) {
            if (hiscoreValues[i] < cash[playerIndex]) {
                insertPos = i;
            } else {
                break;
            }
        }

        // only update if new score beats top 6
        if (insertPos <= hiscoreValues.length - 1) {
            entered = true;
        }

        // shift older scores down from bottom up to make room
        if (insertPos <= hiscoreValues.length - 1) {
            int lastIdx = hiscoreValues.length - 1;

            // Moves entries down one place, from the bottom up to the insert position, so the last
            // entry drops out.
            for (int i = lastIdx; i >= 0; i--) {
                if (i != lastIdx) {
                    hiscoreValues[i + 1] = hiscoreValues[i];
                    hiscoreNames[i + 1] = hiscoreNames[i];
                }

                if (i == insertPos) {
                    hiscoreValues[i] = cash[playerIndex];
                    hiscoreNames[i] = playerName;
                    break;
                }
            }
        }

        // persist updated high scores
        saveRecord("hiscorename");
        saveRecord("hiscoreval");
        return entered;
    }

    /**
     * Serializes the fields for store name, then recreates the store so it holds them as its only
     * record. Creating, closing, deleting and creating again works whether or not the store
     * existed, and a new store numbers its first record 1, which readRecord reads. Saving settings
     * also pushes options[3] into AppConfig through syncOption.
     */
    protected static final void saveRecord(String name) {
        RecordStore rs = null;

        try {
            byte[] data = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            if (name.equals("settings")) {
                dos.writeByte(options[0]);
                dos.writeByte(options[1]);
                dos.writeByte(options[2]);
                dos.writeByte(options[3]);
                syncOption();
            } else if (name.equals("names")) {
                for (int i = 0; i < playerNames.length; i++) {
                    dos.writeChar(playerNames[i]);
                }
            } else if (name.equals("cash")) {
                for (int i = 0; i < cash.length; i++) {
                    dos.writeInt(cash[i]);
                }
            } else if (name.equals("times")) {
                for (int i = 0; i < trackTimes.length; i++) {
                    dos.writeInt(trackTimes[i]);
                }
            } else if (name.equals("timenames")) {
                for (int i = 0; i < timeNames.length; i++) {
                    dos.writeChar(timeNames[i]);
                }
            } else if (name.equals("tracks")) {
                for (int i = 0; i < trackCount.length; i++) {
                    dos.writeByte(trackCount[i]);
                }
            } else if (name.equals("payed")) {
                for (int i = 0; i < paidLevels.length; i++) {
                    dos.writeByte(paidLevels[i]);
                }
            } else if (name.equals("cars")) {
                for (int i = 0; i < carLevels.length; i++) {
                    for (int j = 0; j < carLevels[i].length; j++) {
                        dos.writeByte(carLevels[i][j]);
                    }
                }
            } else if (name.equals("hiscoreval")) {
                for (int i = 0; i < hiscoreValues.length; i++) {
                    dos.writeLong(hiscoreValues[i]);
                }
            } else if (name.equals("hiscorename")) {
                for (int i = 0; i < hiscoreNames.length; i++) {
                    dos.writeUTF(hiscoreNames[i]);
                }
            } else if (name.equals("complete")) {
                for (int i = 0; i < completed.length; i++) {
                    dos.writeBoolean(completed[i]);
                }
            } else if (name.equals("plghost")) {
                for (int i = 0; i < plGhosts.length; i++) {
                    for (int j = 0; j < plGhosts[i].length; j++) {
                        dos.writeChar(plGhosts[i][j]);
                    }
                }
            } else if (name.equals("dlghosts")) {
                for (int i = 0; i < ghostData.length; i++) {
                    for (int j = 0; j < ghostData[i].length; j++) {
                        dos.writeChar(ghostData[i][j]);
                    }
                }
            } else if (name.equals("dlghostnames")) {
                for (int i = 0; i < ghostNames.length; i++) {
                    if (null != ghostNames[i]) {
                        dos.writeUTF(ghostNames[i]);
                    } else {
                        dos.writeUTF("");
                    }
                }
            } else if (name.equals("dlghostranks")) {
                for (int i = 0; i < ghostRanks.length; i++) {
                    dos.writeInt(ghostRanks[i]);
                }
            } else if (name.equals("ghupload")) {
                for (int i = 0; i < uploaded.length; i++) {
                    dos.writeBoolean(uploaded[i]);
                }
            } else if (name.equals("acghosts")) {
                for (int i = 0; i < acGhostFlags.length; i++) {
                    dos.writeByte(acGhostFlags[i]);
                }
            }

            data = baos.toByteArray();
            rs = RecordStore.openRecordStore(name, true);

            if (rs != null) {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore(name);
                rs = RecordStore.openRecordStore(name, true);
                rs.addRecord(data, 0, data.length);
                rs.closeRecordStore();
                rs = null;
            }

            dos.close();
            baos.close();
            dos = null;
            baos = null;
        } catch (Throwable t) {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException rse) {
                }

                rs = null;
            }
        }
    }

    /**
     * Returns one spliced image per palette file, all built on the same .dat base.
     */
    protected static final Image[] loadImageSet(String datFile, String[] pltFiles) {
        Image[] result = new Image[pltFiles.length];
        loadImages(result, 0, datFile, pltFiles);
        return result;
    }

    /**
     * The .dat layout is an int total size of the base bytes, an int palette offset, then the base
     * bytes; each .plt is an int length followed by its bytes. Each palette is spliced into the
     * base by joinImage. Failures are rethrown unchecked, which ends run()'s loading.
     */
    protected static final void loadImages(Image[] result, int startIdx, String datFile, String[] pltFiles) {
        try {
            DataInputStream stream = null;
            byte[] baseData = null;
            int pltOffset = 0;
            int totalSize = 0;
            Class clazz = null;

            // read base texture data from .dat file
            clazz = Class.forName("GameMIDlet");
            stream = new DataInputStream(clazz.getResourceAsStream("/" + datFile));
            totalSize = stream.readInt();
            pltOffset = stream.readInt();
            baseData = new byte[totalSize];
            stream.readFully(baseData);
            stream.close();

            // for each palette variant, read its data and join with base texture
            for (int i = startIdx; i < pltFiles.length; i++) {
                byte[] texData = null;
                stream = new DataInputStream(clazz.getResourceAsStream("/" + pltFiles[i]));
                texData = new byte[stream.readInt()];
                stream.readFully(texData);
                stream.close();
                result[i] = joinImage(baseData, pltOffset, texData);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Inserts texData into the base at pltOffset. Example: a base of 1000 bytes, offset 41 and 60
     * palette bytes give 1060 bytes: base 0 to 40, then the palette at 41 to 100, then the rest of
     * the base from 101.
     */
    private static final Image joinImage(byte[] baseData, int pltOffset, byte[] texData) {
        Image img = null;
        byte[] combined = new byte[baseData.length + texData.length];

        System.arraycopy(baseData, 0, combined, 0, pltOffset);
        System.arraycopy(texData, 0, combined, pltOffset, texData.length);
        System.arraycopy(baseData, pltOffset, combined, pltOffset + texData.length,
                baseData.length - pltOffset);

        img = imageFromBytes(combined, 0, combined.length);
        return img;
    }

    /**
     * Leaves the race: it clears the pending action and top image and shows a short busy screen.
     * Then it opens the upload prompt (16) after a new record when online, the high-score screen
     * (11) after a new entry, or else the track list at the raced track. The high-score route
     * zeroes the fade so action 29 applies on the next frame.
     */
    private static final void showResult() {
        try {
            queueAction((byte) 21);
            Renderer.imageTop = null;
            setGameState((byte) 16);
            setProgress(0);

            setProgress(40);
            setProgress(80);
            setProgress(128);

            if (Renderer.newRecord && AppConfig.onlineEnabled) {
                setGameState((byte) 14);
                setScreen((byte) 16);
                selected = 0;
                wrappedLines = wrapText(126,
                        new StringBuffer().append(items[0]).append(" ").append(Renderer.formatTime(trackTimes[currentTrack]))
                        .append(" < ").append(items[1]).toString(), smallFont);
            } else if (newHighScore) {
                setGameState((byte) 14);
                setScreen((byte) 11);
                queueAction((byte) 29);
                fadeAlpha = 0;
                fadeFrames = 0;
                fading = false;
            } else {
                setGameState((byte) 14);
                setScreen((byte) 7);
                queueAction((byte) 26);
                selected = currentTrack;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Reads a short table from a resource: width and height shorts, then width × height shorts.
     * Example: 4 and 3 give 12 values.
     */
    private static final short[] loadShorts(String path) throws IOException, ClassNotFoundException {
        input = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream(path));
        short w = input.readShort();
        short h = input.readShort();
        short[] result = new short[w * h];

        for (int i = 0; i < result.length; i++) {
            result[i] = input.readShort();
        }

        input.close();
        input = null;
        return result;
    }

    /**
     * Fills tier 7 of the effect offset tables for four cars, then derives tiers 6 down to 0 as
     * (tier+1)/8 of tier 7 with scaleValue, adding 10 to progress per car. The tier-7 rows must be
     * set before the loop reads them, and the shared tables are loaded only once.
     */
    private static final void loadCarTables() throws IOException, ClassNotFoundException {
        // set base tier-7 data for the car tables
        CarData.effectShiftX[7] = new short[][] {
            { 11, 10, 10, 8, 3, 0, 5, 11 }, { 14, 12, 12, 8, 1, 0, 1, 8 },
            { 13, 12, 9, 8, 2, 0, 3, 10 }, { 17, 13, 12, 10, 2, 0, 3, 8 }
        };

        CarData.effectShiftY[7] = new short[][] {
            { 11, 10, 10, 8, 3, 0, 5, 11 }, { 14, 12, 12, 8, 1, 0, 1, 8 },
            { 13, 12, 9, 8, 2, 0, 3, 10 }, { 17, 13, 12, 10, 2, 0, 3, 8 }
        };

        CarData.dustLeft[7] = new byte[][] {
            { 0, 29, 5, 30, 7, 33, 15, 37, 2, 28, 9, 47, 14, 46, 1, 28 },
            { -1, 26, 1, 28, 5, 28, 9, 33, 2, 29, -2, 45, 12, 45, 2, 30 },
            { -2, 26, -1, 28, 6, 32, 12, 35, 3, 31, 9, 49, 12, 48, 1, 28 },
            { -4, 28, 0, 31, 5, 35, 14, 39, 7, 29, 14, 36, 27, 40, 2, 32 }
        };

        CarData.dustRight[7] = new byte[][] {
            { 16, 16, 17, 15, 17, 14, 18, 13, 7, 16, 8, 13, 17, 6, 21, 21 },
            { 15, 15, 16, 14, 16, 14, 16, 12, 6, 14, 9, 11, 15, 5, 16, 16 },
            { 18, 18, 18, 17, 18, 15, 18, 14, 9, 16, 11, 13, 16, 7, 18, 18 },
            { 18, 18, 18, 17, 19, 15, 18, 13, 7, 14, 10, 11, 13, 7, 17, 17 }
        };

        CarData.nitroLeft[7] = new byte[][] {
            { 1, 22, 5, 25, 7, 27, 14, 32, 34, 44, 0, 0, 0, 0, 0, 0 },
            { -2, 20, 1, 23, 5, 26, 12, 32, 33, 41, 0, 0, 0, 0, 0, 0 },
            { -4, 22, -1, 24, 4, 28, 10, 31, 35, 43, 0, 0, 0, 0, 0, 0 },
            { -3, 20, 4, 25, 9, 29, 15, 33, 41, 47, 0, 0, 0, 0, 0, 0 }
        };

        CarData.nitroRight[7] = new byte[][] {
            { 14, 14, 14, 13, 14, 12, 14, 11, 13, 8, 0, 0, 0, 0, 0, 0 },
            { 12, 12, 13, 12, 12, 10, 12, 9, 10, 7, 0, 0, 0, 0, 0, 0 },
            { 14, 14, 14, 12, 14, 12, 14, 11, 12, 8, 0, 0, 0, 0, 0, 0 },
            { 14, 14, 14, 13, 14, 12, 13, 11, 11, 8, 0, 0, 0, 0, 0, 0 }
        };

        Renderer.loadFrameSets();

        // load the shared position tables and images once
        if (null == pos0Data) {
            pos0Data = loadShorts("/pos0.bin");
            pos1Data = loadShorts("/pos1.bin");
            crossData = loadShorts("/cross.bin");
            h1Data = loadShorts("/h1.bin");
            h2Data = loadShorts("/h2.bin");
            niData = loadShorts("/ni.bin");
            nfImage = loadImage("/nf.png");
            posImage = loadImage("/pos.png");
            mphImage = loadImage("/mph.png");
            girlImage = loadImage("/girl.png");
        }

        // pre-scale offset/size tables at each tier level (0-6) using tier-7 data
        for (int i = 0; i < 4; i++) {
            for (short tier = 6; tier >= 0; tier--) {
                CarData.dustLeft[tier][i] = new byte[16];
                CarData.dustRight[tier][i] = new byte[16];
                CarData.nitroLeft[tier][i] = new byte[16];
                CarData.nitroRight[tier][i] = new byte[16];
                CarData.effectShiftX[tier][i] = new short[8];
                CarData.effectShiftY[tier][i] = new short[8];

                for (int j = 0; j < 8; j++) {
                    CarData.effectShiftX[tier][i][j] = scaleValue(CarData.effectShiftX[7][i][j], tier, 8);
                    CarData.effectShiftY[tier][i][j] = scaleValue(CarData.effectShiftY[7][i][j], tier, 8);
                }

                for (int j = 0; j < 16; j++) {
                    CarData.dustLeft[tier][i][j] = (byte) scaleValue(CarData.dustLeft[7][i][j], tier, 8);
                    CarData.dustRight[tier][i][j] = (byte) scaleValue(CarData.dustRight[7][i][j], tier, 8);
                    CarData.nitroLeft[tier][i][j] = (byte) scaleValue(CarData.nitroLeft[7][i][j], tier, 8);
                    CarData.nitroRight[tier][i][j] = (byte) scaleValue(CarData.nitroRight[7][i][j], tier, 8);
                }
            }

            setProgress(progress + 10);
        }

        Renderer.loadSprites();
    }

    /**
     * Prepares currentTrack for Renderer: stops the tune and picks the backdrop images and colors
     * through backdropOrder. It attaches the ghost when there is one and online is on, loads the
     * track and object data, sets the car count and rival set, and places the cars on the grid.
     */
    private static final void startRace() {
        newHighScore = false;
        Renderer.reset();
        setGameState((byte) 16);
        setProgress(0);

        try {
            if (options[1] == 1 && null != players[11] && players[11].getState() == Player.STARTED) {
                if (null != players[11]) {
                    closePlayer(11);
                }
            }

            byte trackId = Renderer.backdropOrder[currentTrack];
            Renderer.imageTop = Renderer.topImages[trackId];
            Renderer.imageBottom = Renderer.bottomImages[trackId];
            Renderer.colors[0] = Renderer.backdropPalettes[trackId][0];
            Renderer.colors[1] = Renderer.backdropPalettes[trackId][4];
            Renderer.colorA = Renderer.backdropPalettes[trackId][1];
            Renderer.colorB = Renderer.backdropPalettes[trackId][2];
            Renderer.skyColor = Renderer.backdropPalettes[trackId][3];
            setProgress(12);

            // load ghost if available and enabled
            if (null != ghostData[currentTrack] && ghostData[currentTrack][3] != 0
                    && ghostData[currentTrack][4] != 0 && options[3] == 1) {
                AppConfig.ghostChars = ghostData[currentTrack];
                AppConfig.hasGhost = true;
            } else {
                AppConfig.hasGhost = false;
            }

            Renderer.objectType = -1;
            Renderer.hasData = true;
            Renderer.groundColor = Renderer.colors[0];
            Renderer.prevGroundColor = Renderer.colors[0];

            // read the track's two data files into the shared buffer
            input = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream("/t" + currentTrack + ".bin"));
            int trackLen = input.read(Renderer.data, 0, 1300);
            input.close();
            Renderer.readPos = trackLen;
            Renderer.endPos = trackLen;
            input = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream("/o" + currentTrack + ".bin"));
            input.read(Renderer.data, Renderer.readPos, 1300 - Renderer.readPos);
            input.close();
            setProgress(128);

            if (trackTypes[currentTrack] != 0) {
                Renderer.playerCount = 2;
            } else {
                Renderer.playerCount = 4;
            }

            // Special races map track types 2, 1, 3 and 4 to rival sets 1, 2, 3 and 0 for car 1.
            if (trackTypes[currentTrack] != 0) {
                if (trackTypes[currentTrack] == 2) {
                    CarData.cars[1].rivalSet = 1;
                } else if (trackTypes[currentTrack] == 1) {
                    CarData.cars[1].rivalSet = 2;
                } else if (trackTypes[currentTrack] == 3) {
                    CarData.cars[1].rivalSet = 3;
                } else if (trackTypes[currentTrack] == 4) {
                    CarData.cars[1].rivalSet = 0;
                }
                CarData.cars[1].setIndex = CarData.cars[1].rivalSet;
            }

            // Start grid: x of -16 or 16 is stored shifted left by 8 bits (-16 becomes -4096), and
            // y is 5 or 70.
            byte[] startX = new byte[] { -16, 16, -16, 16 };
            byte[] startY = new byte[] { 5, 5, 70, 70 };

            for (int i = 0; i < CarData.cars.length; i++) {
                CarData.cars[i].lateral = startX[i] << 8;
                CarData.cars[i].lane = startX[i] << 8;
                CarData.cars[i].distance = startY[i];
                CarData.cars[i].sizeY = startY[i];
            }

            Renderer.advance();
            Renderer.computeSlices();
        } catch (Exception e) {
        }
    }

    /**
     * f.dat holds a glyph count byte and a height byte, then per glyph an x short, a y short and a
     * width byte locating the glyph in f.png. Any failure is rethrown unchecked.
     */
    static final void loadFontData() {
        try {
            input = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream("f.dat"));
            fontImage = loadImage("/f.png");
            byte charCount = input.readByte();
            glyphX = new short[charCount];
            glyphY = new short[charCount];
            glyphWidth = new byte[charCount];
            glyphHeight = input.readByte();

            for (int i = 0; i < charCount; i++) {
                glyphX[i] = input.readShort();
                glyphY[i] = input.readShort();
                glyphWidth[i] = input.readByte();
            }

            fontReady = 1;
            fontLoaded = true;
            input.close();
            input = null;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Draws glyph by glyph, advancing x by each width, then restores the clip that drawChar
     * narrowed.
     */
    protected static final void drawText(Graphics g, String text, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            x += drawChar(g, ch, x, y);
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Clips to the glyph's cell and draws the whole font image shifted so that the cell lands at
     * x, y. A character missing from charset draws nothing but still returns glyph 0's width.
     */
    protected static final int drawChar(Graphics g, char ch, int x, int y) {
        int index = charset.indexOf(ch);
        if (index == -1) {
            return glyphWidth[0];
        }

        g.setClip(x, y, glyphWidth[index], glyphHeight);
        g.drawImage(fontImage, x - glyphX[index], y - glyphY[index], 20);
        return glyphWidth[index];
    }

    /**
     * Sums glyph widths with the same lookup as drawChar, including glyph 0's width for unknown
     * characters, so measured and drawn widths agree.
     */
    protected static final int measureText(String s) {
        int width = 0;

        for (int i = s.length(); i-- > 0;) {
            char ch = s.charAt(i);
            int index = charset.indexOf(ch);

            if (index == -1) {
                width += glyphWidth[0];
                continue;
            }

            width += glyphWidth[index];
        }

        return width;
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites, so a checked exception passes out
        // without a throws clause. The return type lets callers write throw rethrow(t) to end a
        // branch.
        throw (T) thrown;
    }
}
