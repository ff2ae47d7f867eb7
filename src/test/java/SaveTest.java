import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class SaveTest {

    @Test
    public void everythingTheGameStoresIsReadBackAfterARestart() throws Exception {
        GameHarness.start();
        keys(-6, -6, -6, -6, -6, -6, -6); // English; AAA in the first slot
        keys(49, 57, 54, 55, 35); // the bonus: cash, tracks
        keys(-2, -6, -6, -7, -7); // the garage: an engine level; main menu
        keys(-2, -2, -6, -6, -7); // settings: sound off
        assertEquals("9750 1 0", RacingCanvas.cash[0] + " " + RacingCanvas.carLevels[0][0] + " " + RacingCanvas.options[0]);
        // What a race and the ghost menus store, written by the game's own saveRecord
        RacingCanvas.trackTimes[3] = 444;
        RacingCanvas.timeNames[9] = 'X';
        RacingCanvas.hiscoreNames[1] = "AAA";
        RacingCanvas.hiscoreValues[1] = 9999;
        RacingCanvas.completed[2] = true;
        RacingCanvas.uploaded[4] = false;
        RacingCanvas.acGhostFlags[5] = 1;
        RacingCanvas.ghostData[6][3] = 2;
        RacingCanvas.plGhosts[7][4] = 88;
        Arrays.fill(RacingCanvas.ghostNames, ""); // a name never set is stored as ""
        RacingCanvas.ghostNames[8] = "12";
        RacingCanvas.ghostRanks[9] = 3;
        for (String store : new String[] { "times", "timenames", "hiscoreval", "hiscorename", "complete", "ghupload",
                "acghosts", "dlghosts", "plghost", "dlghostnames", "dlghostranks" }) {
            RacingCanvas.saveRecord(store);
        }
        String saved = stored();

        keys(-1, -6, -6); // exit
        GameHarness.waitFor(() -> !RacingCanvas.running, 10000);
        Arrays.fill(RacingCanvas.options, (byte) 0);
        Arrays.fill(RacingCanvas.playerNames, '\0');
        Arrays.fill(RacingCanvas.cash, 0);
        Arrays.fill(RacingCanvas.trackTimes, 0);
        Arrays.fill(RacingCanvas.timeNames, '\0');
        Arrays.fill(RacingCanvas.trackCount, (byte) 0);
        Arrays.fill(RacingCanvas.paidLevels, (byte) 0);
        Arrays.fill(RacingCanvas.carLevels[0], (byte) 0);
        Arrays.fill(RacingCanvas.hiscoreNames, null);
        Arrays.fill(RacingCanvas.hiscoreValues, 0L);
        Arrays.fill(RacingCanvas.completed, false);
        Arrays.fill(RacingCanvas.ghostNames, null);
        Arrays.fill(RacingCanvas.ghostRanks, 0);
        GameHarness.restart();
        assertEquals(8, RacingCanvas.screen);
        GameHarness.key(-6); // English: the records load
        assertEquals(0, RacingCanvas.screen);
        assertEquals(saved, stored());
    }

    private static String stored() {
        return Arrays.deepToString(new Object[] { RacingCanvas.options, RacingCanvas.playerNames, RacingCanvas.cash,
            RacingCanvas.trackTimes, RacingCanvas.timeNames, RacingCanvas.trackCount, RacingCanvas.paidLevels,
            RacingCanvas.carLevels, RacingCanvas.hiscoreNames, RacingCanvas.hiscoreValues, RacingCanvas.completed,
            RacingCanvas.uploaded, RacingCanvas.acGhostFlags, RacingCanvas.ghostData, RacingCanvas.plGhosts,
            RacingCanvas.ghostNames, RacingCanvas.ghostRanks });
    }

    private static void keys(int... codes) throws Exception {
        for (int code : codes) {
            GameHarness.key(code);
        }
    }
}
