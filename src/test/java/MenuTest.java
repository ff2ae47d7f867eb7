/*
 * Tests the main menu's screens in one emulator started in English: new game and continue over the
 * four player slots, name entry, the settings switches, help and about. Each test begins on screen
 * 0, set directly, and drives the rest through GameHarness.key, which waits until the loop has
 * taken each key. The new-game test leaves slot 3 in use with cash 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    @BeforeClass
    public static void english() throws Exception {
        GameHarness.start();
        key(-6);
    }

    @Before
    public void mainMenu() {
        RacingCanvas.setScreen((byte) 0);
    }

    @Test
    public void newGameNamesAnEmptySlotAndAsksBeforeAUsedOneStartsAgain() throws Exception {
        key(-6); // new game: the four slots
        assertEquals(3, RacingCanvas.screen);
        GameHarness.draw();
        key(-1); // up wraps to the fourth slot
        key(-6);
        assertEquals(2, RacingCanvas.screen); // empty: name entry
        // In name entry, -2 steps the letter from A to B and 53, the '5' key, moves on to the next
        // letter; the first letter becomes B, the second stays A and the third becomes B, stored
        // at offset 9, slot 3 times 3.
        key(-2); // A to B
        key(53); // on to the next letter
        key(53);
        key(-2);
        key(-4); // on to the save row
        key(-6);
        assertEquals(10, RacingCanvas.screen);
        assertEquals("BAB", new String(RacingCanvas.playerNames, 9, 3));

        // Cash and the completed flag mark slot 3 as used, so new game now asks before overwriting
        // it, and overwriting resets its name, cash and flag.
        RacingCanvas.cash[3] = 900;
        RacingCanvas.completed[3] = true;
        key(-7);
        key(-6);
        key(-1);
        key(-6);
        assertEquals(9, RacingCanvas.screen); // used: overwrite?
        key(-6);
        key(-3); // left wraps to the save row: AAA
        key(-6);
        assertEquals("AAA", new String(RacingCanvas.playerNames, 9, 3));
        assertEquals(0, RacingCanvas.cash[3]);
        assertFalse(RacingCanvas.completed[3]);

        key(-7);
        key(-2); // continue
        key(-6);
        key(-1);
        key(-6);
        assertEquals(10, RacingCanvas.screen); // a used slot: the game menu
        assertEquals(3, RacingCanvas.playerIndex);
    }

    @Test
    public void nameLettersWrapBetweenAAndZ() throws Exception {
        key(-6);
        key(-6); // the first slot, empty
        assertEquals(2, RacingCanvas.screen);
        // Up from A wraps to Z, and down from Z wraps back to A.
        key(-1);
        assertEquals('Z', RacingCanvas.initials[0]);
        key(-2);
        assertEquals('A', RacingCanvas.initials[0]);
    }

    @Test
    public void settingsFlipEachSwitchAndSkipTheOnlineOneWithoutAServer() throws Exception {
        key(-2);
        key(-2);
        key(-6);
        assertEquals(1, RacingCanvas.screen);
        for (int i = 0; i < 3; i++) { // sound, music, vibration
            int before = RacingCanvas.options[i];
            key(-6);
            assertEquals(1 - before, RacingCanvas.options[i]);
            GameHarness.draw();
            key(-2);
        }
        // start() writes no Leaderboard-URL, so the online switch is hidden; three downs from row
        // 0 therefore land on row 4, back, and not on row 3.
        assertEquals(4, RacingCanvas.selected); // past the hidden online switch: back
        key(-6);
        assertEquals(0, RacingCanvas.screen);
    }

    @Test
    public void helpStepsOnToItsLastPageAndAboutShowsItsText() throws Exception {
        for (int i = 0; i < 4; i++) {
            key(-2);
        }
        key(-6);
        assertEquals(4, RacingCanvas.screen);
        assertSame(RacingCanvas.screenLabels[23], RacingCanvas.items); // the pages without the online ones
        // One more confirm than there are pages would pass the last page, so the selection ending
        // on the last one shows that help stops there.
        for (int i = 0; i < RacingCanvas.items.length; i++) {
            key(-6);
        }
        assertEquals(RacingCanvas.items.length - 1, RacingCanvas.selected);
        GameHarness.draw();
        key(-7);
        assertEquals(0, RacingCanvas.screen);

        for (int i = 0; i < 5; i++) {
            key(-2);
        }
        key(-6);
        assertEquals(5, RacingCanvas.screen);
        assertEquals("Street Racer", RacingCanvas.wrappedLines.elementAt(0)); // "<" breaks the lines
        GameHarness.draw();
        key(-6);
        assertEquals(0, RacingCanvas.screen);
    }

    private static void key(int code) throws Exception {
        GameHarness.key(code);
    }
}
