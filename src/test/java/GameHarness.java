import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator, in this JVM (headless, records in memory), and drives it. */
final class GameHarness {

    private GameHarness() {
    }

    /** Starts GameMIDlet with the given extra JAD properties ("Name: value") and waits for the first menu. */
    static void start(String... properties) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-1: Racing, , GameMIDlet\nMIDlet-Name: Racing\nMIDlet-Version: 1.0\nMIDlet-Vendor: Test\n");
            for (String p : properties) {
                w.write(p + "\n");
            }
        }
        // The system class loader lets the tests read the same RacingCanvas statics the MIDlet
        // writes.
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "GameMIDlet" });
        waitForMenu();
    }

    /** Starts the game and makes a new player, AAA in the first slot: the game menu. */
    static void newPlayer(String... properties) throws Exception {
        start(properties);
        // One press picks the language, one new game, one slot 1, and four accept the name AAA.
        for (int i = 0; i < 7; i++) { // language, new game, slot 1, name AAA
            key(-6);
        }
    }

    /** Back on the game menu with the new player's progress undone. */
    static void gameMenu() {
        // Sets the state directly instead of pressing keys, so each test starts the same way.
        RacingCanvas.setGameState((byte) 14);
        RacingCanvas.setScreen((byte) 10);
        RacingCanvas.cash[0] = 0;
        RacingCanvas.trackCount[0] = 0;
        RacingCanvas.paidLevels[0] = 0;
        Arrays.fill(RacingCanvas.carLevels[0], (byte) 0);
    }

    /**
     * Starts the MIDlet again in the same emulator after it was destroyed: the record stores stay, and the
     * start-up state is set back to what a new JVM has. The old loop thread waits in serviceRepaints for a
     * canvas the emulator no longer shows; it is woken so that it ends.
     */
    static void restart() throws Exception {
        Thread loop = RacingCanvas.threads[0];
        waitFor(() -> {
            loop.interrupt();
            return !loop.isAlive();
        }, 10000);
        // The classes stay loaded in this JVM, so statics a fresh start relies on are reset by
        // hand.
        RacingCanvas.gameState = 0;
        RacingCanvas.ready = false;
        RacingCanvas.animFrame = 0;
        RacingCanvas.loadStart = 0L;
        RacingCanvas.items = null;
        // firstLoad is private, so it is set through reflection.
        Field firstLoad = RacingCanvas.class.getDeclaredField("firstLoad");
        firstLoad.setAccessible(true);
        firstLoad.setBoolean(null, true);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitForMenu();
    }

    private static void waitForMenu() throws Exception {
        // The menu is up once state 14 has its items, and input is taken once pendingAction is 21
        // again.
        waitFor(() -> RacingCanvas.gameState == 14 && RacingCanvas.items != null, 30000);
        waitFor(() -> RacingCanvas.pendingAction == 21, 5000);
    }

    /** Paints the current screen once, as the loop does, so that a draw method that throws fails the test. */
    static void draw() {
        // Cleared first, as the loop clears it before painting.
        RacingCanvas.needsRedraw = false;
        RacingCanvas.instance.paint(Image.createImage(128, 128).getGraphics());
    }

    /** Presses and releases a key as the player does, then lets the game loop take it. */
    static void key(int code) throws Exception {
        RacingCanvas.instance.keyPressed(code);
        RacingCanvas.instance.keyReleased(code);
        settle();
    }

    /** Waits until queued actions and their fades have run. */
    static void settle() throws Exception {
        // The first wait lets the loop pick up the key; the last lets the fade that follows
        // finish.
        Thread.sleep(150);
        waitFor(() -> RacingCanvas.pendingAction == 21, 5000);
        Thread.sleep(150);
    }

    static void waitFor(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // A timeout throws, so the test fails instead of hanging.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
