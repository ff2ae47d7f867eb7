import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsOnTheLanguageMenu() throws Exception {
        GameHarness.start();
        assertEquals(14, RacingCanvas.gameState);
        assertEquals(8, RacingCanvas.screen);
    }
}
