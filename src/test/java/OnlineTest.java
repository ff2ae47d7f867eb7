import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

// Each test starts and ends on the game menu with the online switch on.
public class OnlineTest {

    private static LeaderboardServer server;

    @BeforeClass
    public static void startOnGameMenu() throws Exception {
        server = new LeaderboardServer(0);
        GameHarness.newPlayer("Leaderboard-URL: http://127.0.0.1:" + server.port());
        assertEquals(10, RacingCanvas.screen);
    }

    @Test
    public void uploadsARecordAndDownloadsItAsTheGhostUntilTheServerStops() throws Exception {
        // a record on track 1, as the race leaves it: the recorded run with its time
        AppConfig.setPlayers('A', 'A', 'A');
        AppConfig.ghostStep((char) 0x0310);
        AppConfig.recording[3] = 2;
        AppConfig.recording[4] = 88;
        RacingCanvas.plGhosts[0] = AppConfig.recording;
        RacingCanvas.trackTimes[0] = 600;
        RacingCanvas.uploaded[0] = false;

        GameHarness.key(-2); // ghost menu, upload row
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
        RacingCanvas.uploaded[0] = false;
        GameHarness.key(-1); // upload row
        GameHarness.key(-1);
        GameHarness.key(-6);
        assertEquals(20, RacingCanvas.screen);
        backToGhostMenu();
        GameHarness.key(-7);
    }

    @Test
    public void switchingOnlineOffHidesTheGhostRowAndShowsTheOfflineHelp() throws Exception {
        GameHarness.key(-7); // main menu, settings, online switch
        GameHarness.key(-2);
        GameHarness.key(-2);
        GameHarness.key(-6);
        for (int i = 0; i < 3; i++) {
            GameHarness.key(-2);
        }
        GameHarness.key(-6);
        assertFalse(AppConfig.onlineEnabled);
        GameHarness.key(-7); // continue with slot 1: the game menu skips the ghost row to help
        GameHarness.key(-2);
        GameHarness.key(-6);
        GameHarness.key(-6);
        GameHarness.key(-2);
        GameHarness.key(-2);
        GameHarness.key(-6);
        assertEquals(4, RacingCanvas.screen);
        assertSame(RacingCanvas.screenLabels[23], RacingCanvas.items);
        GameHarness.key(-7);
        RacingCanvas.options[3] = 1;
        RacingCanvas.syncOption();
    }

    @Test
    public void aRecordedRunPlaysBackAsTheGhostStepByStep() {
        char[] steps = { 0x0310, 0xFD20, 0x00FF };
        AppConfig.hasGhost = false;
        AppConfig.setPlayers('A', 'B', 'C');
        for (char step : steps) {
            assertEquals(0, AppConfig.ghostStep(step));
        }
        AppConfig.ghostChars = AppConfig.recording;
        AppConfig.hasGhost = true;
        AppConfig.setPlayers('A', 'B', 'C');
        for (char step : steps) {
            assertEquals(step, AppConfig.ghostStep((char) 1));
        }
        assertEquals(0, AppConfig.ghostStep((char) 1));
        AppConfig.hasGhost = false;
    }

    // Screens 18 to 21 go back with an action that stays pending until the next key.
    private static void backToGhostMenu() throws Exception {
        RacingCanvas.instance.keyPressed(-6);
        GameHarness.waitFor(() -> RacingCanvas.screen == 22, 5000);
    }
}
