import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class OnlineTest {

    @Test
    public void uploadsARecordAndDownloadsItAsTheGhostUntilTheServerStops() throws Exception {
        LeaderboardServer server = new LeaderboardServer(0);
        GameHarness.start("Leaderboard-URL: http://127.0.0.1:" + server.port());
        GameHarness.key(-6); // language
        GameHarness.key(-6); // new game, slot 1, name AAA
        GameHarness.key(-6);
        for (int i = 0; i < 4; i++) {
            GameHarness.key(-6);
        }

        // a record on track 1, as the race leaves it: the recorded run with its time
        AppConfig.setPlayers('A', 'A', 'A');
        AppConfig.ghostStep((char) 0x0310);
        AppConfig.ghostStep((char) 0xFD20);
        AppConfig.recording[3] = 2;
        AppConfig.recording[4] = 88;
        RacingCanvas.plGhosts[0] = AppConfig.recording;
        RacingCanvas.trackTimes[0] = 600;
        RacingCanvas.unlocked[0] = false;

        GameHarness.key(-2); // game menu: ghost menu, upload row
        GameHarness.key(-2);
        GameHarness.key(-6);
        GameHarness.key(-6);
        assertEquals(18, RacingCanvas.screen);
        assertEquals(1, AppConfig.loadResult);
        for (int row = 1; row <= 2; row++) { // the next-rank ghost (row 1), then the top ghost (row 2)
            backToGhostMenu();
            if (row == 2) {
                GameHarness.key(-2);
            }
            RacingCanvas.ghostData[0] = null;
            GameHarness.key(-6);
            assertEquals(19, RacingCanvas.screen);
            assertArrayEquals(AppConfig.recording, RacingCanvas.ghostData[0]);
            assertEquals("AAA", RacingCanvas.ghostNames[0]);
            assertEquals(1, RacingCanvas.ghostRanks[0]);
        }

        server.stop();
        backToGhostMenu();
        GameHarness.key(-6); // the top ghost again
        assertEquals(21, RacingCanvas.screen);
        assertEquals(-1, AppConfig.loadResult);
        backToGhostMenu();
        RacingCanvas.unlocked[0] = false;
        GameHarness.key(-1); // upload row
        GameHarness.key(-1);
        GameHarness.key(-6);
        assertEquals(20, RacingCanvas.screen);
    }

    // Screens 18, 19 and 21 go back with an action that stays pending until the next key.
    private static void backToGhostMenu() throws Exception {
        RacingCanvas.instance.keyPressed(-6);
        GameHarness.waitFor(() -> RacingCanvas.screen == 22, 5000);
    }
}
