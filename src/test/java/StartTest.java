import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsOnTheLanguageMenu() throws Exception {
        GameHarness.start();
        assertEquals(14, RacingCanvas.gameState);
        assertEquals(8, RacingCanvas.screen);
        assertNotNull(RacingCanvas.players[11]); // the tune (MIDI), loaded after the sounds the host cannot play
    }
}
