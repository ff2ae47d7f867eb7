import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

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
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "GameMIDlet" });
        waitFor(() -> RacingCanvas.gameState == 14 && RacingCanvas.items != null, 30000);
        waitFor(() -> RacingCanvas.pendingAction == 21, 5000);
    }

    /** Presses and releases a key as the player does, then lets the game loop take it. */
    static void key(int code) throws Exception {
        RacingCanvas.instance.keyPressed(code);
        RacingCanvas.instance.keyReleased(code);
        settle();
    }

    /** Waits until queued actions and their fades have run. */
    static void settle() throws Exception {
        Thread.sleep(150);
        waitFor(() -> RacingCanvas.pendingAction == 21, 5000);
        Thread.sleep(150);
    }

    static void waitFor(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
