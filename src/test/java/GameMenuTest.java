/*
 * Tests the game menu in one emulator started for the whole class: a single new player, AAA in
 * slot 0, is made once, and before each test GameHarness.gameMenu returns to the game menu and
 * zeroes cash, reached and paid tracks and car levels. Key codes drive every flow, with -6
 * confirming and -7 going back, and GameHarness.key waits until the loop has taken each key before
 * the next assertion. The high-score tests fill the table through table and then either finish a
 * race or call recordScore directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameMenuTest {

    // English; a new player AAA in the first slot, on the game menu.
    @BeforeClass
    public static void newPlayer() throws Exception {
        GameHarness.newPlayer();
    }

    // Each test starts on the game menu with nothing won yet.
    @Before
    public void gameMenu() {
        GameHarness.gameMenu();
    }

    @Test
    public void theGarageSellsEachLevelForItsPriceUpToTheTop() throws Exception {
        // 700 buys turbo level 1 at 500 and leaves 200, which is below the next price of 1000, so
        // the second confirm must change nothing.
        RacingCanvas.cash[0] = 700;
        key(-2);
        key(-6);
        assertEquals(6, RacingCanvas.screen);
        GameHarness.draw();
        key(-4); // turbo: 500, 1000, 3000
        key(-6);
        assertEquals(1, RacingCanvas.carLevels[0][1]);
        assertEquals(200, RacingCanvas.cash[0]);
        key(-6); // too little cash for 1000
        assertEquals(1, RacingCanvas.carLevels[0][1]);
        assertEquals(200, RacingCanvas.cash[0]);
        // 4000 pays exactly 1000 and then 3000, which is why the cash ends at zero.
        RacingCanvas.cash[0] = 4000;
        key(-6);
        key(-6);
        assertEquals(3, RacingCanvas.carLevels[0][1]);
        key(-6); // the top level: "---", nothing more to buy
        assertEquals(3, RacingCanvas.carLevels[0][1]);
        assertEquals(0, RacingCanvas.cash[0]);
        GameHarness.draw();
    }

    @Test
    public void aTrackOpensForItsPriceAndARivalsTrackShowsTheRivalFirst() throws Exception {
        // Track 2 is reached but only one track is paid for, so confirming it charges its price of
        // 100: 130 becomes 30 and paidLevels rises from 1 to 2.
        RacingCanvas.trackCount[0] = 2;
        RacingCanvas.paidLevels[0] = 1;
        RacingCanvas.cash[0] = 130;
        key(-6);
        assertEquals(7, RacingCanvas.screen);
        assertEquals(2, RacingCanvas.selected); // the furthest track reached, a rival's (100)
        GameHarness.draw();
        key(-6);
        // The first confirm only shows the rival's portrait, portraits[2] for track 2; the race
        // itself, gameState 12, starts on the second confirm.
        assertEquals(15, RacingCanvas.screen);
        assertSame(RacingCanvas.portraits[2], RacingCanvas.portrait);
        GameHarness.draw();
        key(-6);
        assertEquals(12, RacingCanvas.gameState);
        assertEquals(30, RacingCanvas.cash[0]);
        assertEquals(2, RacingCanvas.paidLevels[0]);
    }

    @Test
    public void aTrackStaysLockedWhileTheCashIsBelowItsPrice() throws Exception {
        // 49 is one short of track 1's price of 50.
        RacingCanvas.trackCount[0] = 1;
        RacingCanvas.cash[0] = 49;
        key(-6); // track 1, 50
        GameHarness.draw(); // the pad, no select label
        key(-6);
        assertEquals(7, RacingCanvas.screen);
        assertEquals(49, RacingCanvas.cash[0]);
        assertEquals(0, RacingCanvas.paidLevels[0]);
    }

    @Test
    public void aTrackPastTheReachedOneStaysLockedWhateverTheCash() throws Exception {
        // The new player has reached only track 0, so track 1 stays locked even with this much
        // cash.
        RacingCanvas.cash[0] = 100000;
        key(-6);
        key(-4); // track 1, not reached
        key(-6);
        assertEquals(7, RacingCanvas.screen);
        assertEquals(100000, RacingCanvas.cash[0]);
    }

    @Test
    public void theTrackCarouselStopsAtBothEnds() throws Exception {
        // The carousel opens on track 0, so left cannot go lower; twelve rights from 0 would reach
        // 12 but stop at 11.
        key(-6);
        key(-3);
        assertEquals(0, RacingCanvas.selected);
        for (int i = 0; i < 12; i++) {
            key(-4);
        }
        assertEquals(11, RacingCanvas.selected);
    }

    @Test
    public void theBonusCodeAddsCashAndOpensEveryTrack() throws Exception {
        // The key codes are the characters '1', '9', '6', '7' and '#'.
        keys(49, 57, 54, 55, 35); // 1 9 6 7 #
        assertEquals(10000, RacingCanvas.cash[0]);
        assertEquals(11, RacingCanvas.trackCount[0]);
        assertEquals(11, RacingCanvas.paidLevels[0]);
    }

    @Test
    public void aWrongBonusCodeChangesNothing() throws Exception {
        // This differs from the bonus code only in its fourth digit.
        keys(49, 57, 54, 54, 35);
        assertEquals(0, RacingCanvas.cash[0]);
        assertEquals(0, RacingCanvas.trackCount[0]);
        assertEquals(0, RacingCanvas.paidLevels[0]);
    }

    @Test
    public void cashThatEntersTheTableAfterARaceShowsTheHighScores() throws Exception {
        // The table holds 10000 down to 5000, so 8500 falls between 9000 and 8000: AAA enters
        // third, and FOX, the last entry, drops out.
        table("ACE BOB CAT DAN EVA FOX");
        race();
        RacingCanvas.cash[0] = 8500;
        Renderer.fadeLevel = 0;
        Renderer.showingScores = true; // the result panel, as at the finish line
        // With the result panel already faded in, the loop leaves the race for the menus; the test
        // waits for that before it checks the screen.
        GameHarness.waitFor(() -> RacingCanvas.gameState == 14, 5000);
        GameHarness.settle();
        assertEquals(11, RacingCanvas.screen);
        assertEquals("ACE BOB AAA CAT DAN EVA 8500", names() + " " + RacingCanvas.hiscoreValues[2]);
        GameHarness.draw();
        key(-6);
        assertEquals(7, RacingCanvas.screen); // then the track list

        key(-7);
        key(-7);
        keys(-2, -2, -2, -6); // main menu: high scores
        assertEquals(11, RacingCanvas.screen);
        key(-6);
        assertEquals(0, RacingCanvas.screen);
    }

    @Test
    public void aLowerEntryOfThePlayerMovesUpToTheNewCash() {
        // AAA already holds fourth place with 8000, so 9500 moves that entry up to second instead
        // of adding the name twice, and the 8000 row is gone.
        table("ACE BOB CAT AAA EVA FOX");
        RacingCanvas.cash[0] = 9500;
        assertTrue(RacingCanvas.recordScore());
        assertEquals("ACE AAA BOB CAT EVA FOX", names());
        assertEquals("[10000, 9500, 9000, 8000, 6000, 5000]", Arrays.toString(RacingCanvas.hiscoreValues));
    }

    @Test
    public void aHigherEntryOfThePlayerIsKept() {
        // AAA's 9000 is more than 8500, so recordScore returns false and the table stays as it
        // was.
        table("ACE AAA BOB CAT EVA FOX");
        RacingCanvas.cash[0] = 8500;
        assertFalse(RacingCanvas.recordScore());
        assertEquals("ACE AAA BOB CAT EVA FOX", names());
        assertEquals(9000L, RacingCanvas.hiscoreValues[1]);
    }

    @Test
    public void pauseResumesTheSameRaceAndQuitEndsIt() throws Exception {
        race();
        // Pausing only after the countdown gives a running clock, so the check below can show that
        // resuming never moves startTime back.
        GameHarness.waitFor(() -> Renderer.startTime > 0, 10000); // past the countdown
        key(-7);
        assertEquals(13, RacingCanvas.screen);
        long time = Renderer.startTime;
        GameHarness.draw();
        keys(-2, -2, -2, -6); // help
        assertEquals(4, RacingCanvas.screen);
        key(-7);
        assertEquals(13, RacingCanvas.screen);
        key(-6); // resume
        assertEquals(12, RacingCanvas.gameState);
        assertFalse(Renderer.countingDown);
        assertTrue(Renderer.startTime >= time);

        // Making another screen current hides the canvas; the race drops to the menus on pause
        // screen 13 without any key.
        Display display = Display.getDisplay(RacingCanvas.midlet);
        display.setCurrent(new Form("")); // the game is hidden: paused
        GameHarness.waitFor(() -> RacingCanvas.gameState == 14, 5000);
        assertEquals(13, RacingCanvas.screen);
        display.setCurrent(RacingCanvas.instance);
        keys(-1, -6); // up wraps to quit race
        assertEquals(14, RacingCanvas.gameState);
        assertEquals(7, RacingCanvas.screen);
    }

    // Game menu: race, then the first track.
    private static void race() throws Exception {
        // Confirm twice from the game menu: race, then the first track.
        keys(-6, -6);
        assertEquals(12, RacingCanvas.gameState);
    }

    // Six names over 10000, 9000, ... 5000.
    private static void table(String names) {
        // Only as many rows as there are names are written, the first row worth 10000 and each
        // further row 1000 less.
        String[] n = names.split(" ");
        for (int i = 0; i < n.length; i++) {
            RacingCanvas.hiscoreNames[i] = n[i];
            RacingCanvas.hiscoreValues[i] = 10000 - 1000 * i;
        }
    }

    private static String names() {
        return String.join(" ", RacingCanvas.hiscoreNames);
    }

    private static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    private static void key(int code) throws Exception {
        GameHarness.key(code);
    }
}
