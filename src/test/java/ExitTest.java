import static org.junit.Assert.assertEquals;

import lang.LanguageLoader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    /**
     * Taken straight after start, before any test moves the menu.
     */
    private static byte firstScreen;

    // The JAD names a language, so the game opens on the main menu.
    @BeforeClass
    public static void forcedLanguage() throws Exception {
        GameHarness.start("UNITYFORCELANGUAGE: fr");
        firstScreen = RacingCanvas.screen;
    }

    @Test
    public void aForcedLanguageSkipsTheLanguageMenu() {
        assertEquals(0, firstScreen);
        assertEquals("fr", LanguageLoader.locale);
        assertEquals("Nouvelle partie", RacingCanvas.screenLabels[0][0]);
    }

    @Test
    public void exitAsksThenShowsTheClosingSplashAndEndsTheMIDlet() throws Exception {
        // Key codes: -1 up, -2 down, -6 select, -7 back.
        GameHarness.key(-1); // up wraps to the last row: exit
        GameHarness.key(-6);
        assertEquals(14, RacingCanvas.screen);
        GameHarness.key(-7); // no: back to the main menu
        assertEquals(0, RacingCanvas.screen);
        GameHarness.key(-1);
        GameHarness.key(-6);
        GameHarness.key(-6); // yes
        // State 15 is the closing splash.
        assertEquals(15, RacingCanvas.gameState);
        // The splash must paint before the MIDlet ends.
        GameHarness.draw();
        GameHarness.waitFor(() -> !RacingCanvas.running, 10000);
        // the emulator's launcher again, once it has taken the MIDlet's end
        GameHarness.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet), 5000);
    }
}
