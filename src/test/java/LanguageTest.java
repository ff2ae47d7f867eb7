/*
 * Starts the game with no forced language, picks Español from the language menu, and checks the
 * locale, the first main-menu label, the record stores written at first start and the main menu's
 * paint.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import lang.LanguageLoader;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void theChosenLanguageLoadsItsStringsAndTheRecordsThenTheMainMenu() throws Exception {
        GameHarness.start();
        GameHarness.key(-2); // Español
        GameHarness.key(-6);
        assertEquals(0, RacingCanvas.screen);
        assertEquals("es", LanguageLoader.locale);
        assertEquals("Nueva partida", RacingCanvas.items[0]);
        assertEquals(17, RecordStore.listRecordStores().length); // a first start writes every store
        GameHarness.draw();
    }
}
