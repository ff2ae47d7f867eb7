import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest {

    // A new player (slot 1, AAA) on the game menu; then the game loop is stopped and the tests run its frames.
    @BeforeClass
    public static void newPlayer() throws Exception {
        GameHarness.newPlayer();
        assertEquals(10, RacingCanvas.screen);
        RacingCanvas.running = false;
        RacingCanvas.threads[0].join(2000);
    }

    // Each test starts on the game menu with the new player's progress.
    @Before
    public void gameMenu() {
        GameHarness.gameMenu();
    }

    @Test
    public void firstTrackFromTheTrackMenuToTheResult() throws Exception {
        key(-6); // game menu: race
        assertEquals(7, RacingCanvas.screen);
        key(-6); // the first track
        assertEquals(12, RacingCanvas.gameState);
        while (Renderer.countingDown) {
            frame(0);
        }
        CarData.cars[0].draw(Image.createImage(128, 128).getGraphics()); // the car and its HUD
        while (RacingCanvas.gameState == 12) {
            frame(40);
        }

        assertEquals(7, RacingCanvas.screen);
        assertEquals(1, CarData.place);
        assertTrue(RacingCanvas.cash[0] >= 250);
        assertEquals("$" + RacingCanvas.cash[0], Renderer.message);
        assertEquals(1, RacingCanvas.trackCount[0]);
        int time = RacingCanvas.trackTimes[0];
        assertTrue(time < 650);
        assertEquals(Renderer.startTime, time);
        assertEquals("AAA", new String(RacingCanvas.timeNames, 0, 3));
        assertEquals(time, (RacingCanvas.plGhosts[0][3] << 8) + RacingCanvas.plGhosts[0][4]);
        assertEquals('A', RacingCanvas.plGhosts[0][0]);
        assertFalse(RacingCanvas.uploaded[0]);
        assertTrue(Renderer.newRecord);
    }

    @Test
    public void aDollarOnTheRoadPays() throws Exception {
        race(0);
        // Track 1's first dollar lies 300 slices in, 40 left of the centre.
        CarData.cars[0].lateral = -40 << 8;
        int cash = RacingCanvas.cash[0];
        while (CarData.cars[0].distance < 320) {
            frame(-40);
        }
        assertEquals(cash + 50, RacingCanvas.cash[0]);
    }

    @Test
    public void theRivalRacesAloneAndBeatsAnUntunedCar() throws Exception {
        race(2);
        assertEquals(2, Renderer.playerCount);
        assertEquals(1, CarData.cars[1].setIndex);
        while (RacingCanvas.gameState == 12) {
            frame(40);
        }
        assertEquals(2, CarData.place); // second: a duel pays nothing and opens nothing
        assertEquals(2, RacingCanvas.trackCount[0]);

        race(2);
        RacingCanvas.carLevels[0][0] = 5; // the top engine from the garage
        while (RacingCanvas.gameState == 12) {
            frame(40);
        }
        assertEquals(1, CarData.place);
        assertEquals(3, RacingCanvas.trackCount[0]);
    }

    @Test
    public void offTheRoadIsSlower() throws Exception {
        race(0);
        Renderer.hasData = false; // no roadside objects
        Renderer.queueCount = 0;
        for (int i = 0; i < 60; i++) {
            frame(0);
        }
        int from = CarData.cars[0].distance;
        frame(0);
        assertEquals(10, CarData.cars[0].distance - from);
        CarData.cars[0].lateral = -90 << 8;
        for (int i = 0; i < 10; i++) {
            frame(-90);
        }
        from = CarData.cars[0].distance;
        frame(-90);
        assertTrue(CarData.cars[0].distance - from < 7);
        assertTrue(CarData.cars[0].shake != 0);
    }

    @Test
    public void curvesAheadAreKeptUntilThePlayerPassesThem() throws Exception {
        race(0);
        RacingCanvas.upHeld = false;
        Renderer.curveCount = 0;
        Renderer.curves = new byte[5];
        Renderer.curveStarts = new int[5];
        // a curve and seven straights of 50 slices, over and over: the next 500 slices hold two curves
        int d = road(new byte[] { 7, 5, 2, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 4 });
        Renderer.advance();
        assertEquals(2, Renderer.curveCount);
        assertEquals(d + 350, Renderer.curveStarts[1]);

        CarData.cars[0].distance = d + 1; // past the first
        Renderer.advance();
        assertEquals(1, Renderer.curveCount);
        assertEquals(d + 350, Renderer.curveStarts[0]);

        road(new byte[] { 0, 5, 4 }); // straights only
        CarData.cars[0].distance = d + 351; // past both
        Renderer.advance();
        assertEquals(0, Renderer.curveCount);
    }

    @Test
    public void theFinishLineTheGhostAndTheBackdropAreDrawnInPlace() throws Exception {
        race(0);
        RacingCanvas.upHeld = false;
        int d = road(new byte[] { 3, 0, 0, 0, 0, 5, 4 }); // flat and straight
        Renderer.advance();
        // turning by one backdrop pixel to the left of the start
        Renderer.scrollOffset = 0;
        Renderer.lastAngle = Renderer.angles[Renderer.writeIdx] - 64;
        Renderer.computeSlices();
        assertEquals(127, (Renderer.scrollOffset >> 6) % 128);

        // the finish 10 slices into a road stripe; the ghost 30 slices ahead, in the middle of the road
        int ahead = ((40 - d) & 63) + 64;
        Renderer.finishPos = d + ahead;
        RacingCanvas.acGhostFlags[0] = 1;
        AppConfig.hasGhost = true;
        Renderer.stepIdx = 0;
        Renderer.stepStart = d + 30 - CarData.ghostOffset;
        Renderer.stepDelta = 0;
        Renderer.prevStep = 0;
        Renderer.nextStep = 0;
        Image screen = Image.createImage(128, 128);
        Renderer.render(screen.getGraphics());
        RacingCanvas.acGhostFlags[0] = 0;
        AppConfig.hasGhost = false;

        assertEquals(Renderer.centerX[30] - (Renderer.frameSizes[13][Renderer.ghostIdx * 2] >> 1), Renderer.ghostX);
        int[] pixel = new int[1];
        int near = ahead - 20; // a slice nearer than the finish, in the same stripe
        screen.getRGB(pixel, 0, 1, Renderer.centerX[near], Renderer.rows[near] % 4096 + 75, 1, 1); // 4096: a row shared with a nearer slice
        assertTrue(Integer.toHexString(pixel[0]), (pixel[0] & 0xFFFFFF) != 0xF0C000);
    }

    // Starts a race from the track menu (through a rival's intro), with every track reached and paid.
    private static void race(int track) throws Exception {
        RacingCanvas.trackCount[0] = (byte) Math.max(track, RacingCanvas.trackCount[0]);
        RacingCanvas.paidLevels[0] = (byte) track;
        RacingCanvas.setScreen((byte) 7);
        RacingCanvas.selected = (byte) track;
        key(-6);
        if (RacingCanvas.screen == 15) {
            key(-6);
        }
        while (Renderer.countingDown) {
            frame(0);
        }
    }

    // The road ahead, from the player on, read from the given track data; returns the player's position.
    private static int road(byte[] track) {
        System.arraycopy(track, 0, Renderer.data, 0, track.length);
        Renderer.advPos = 0;
        Renderer.segmentLeft = 0;
        Renderer.endPos = Renderer.data.length;
        Renderer.streamTime = CarData.cars[0].distance;
        Renderer.segmentEnd = Renderer.streamTime;
        return Renderer.streamTime;
    }

    private static void key(int code) {
        RacingCanvas.instance.keyPressed(code);
        RacingCanvas.instance.keyReleased(code);
        for (int i = 0; i < 8; i++) {
            frame(0);
        }
    }

    // One frame of the game loop, accelerating and steering toward a lane (lateral >> 8).
    private static void frame(int lane) {
        boolean racing = RacingCanvas.gameState == 12;
        RacingCanvas.upHeld = racing;
        RacingCanvas.leftHeld = racing && CarData.cars[0].lateral > (lane + 3) << 8;
        RacingCanvas.rightHeld = racing && CarData.cars[0].lateral < (lane - 3) << 8;
        if (racing && !Renderer.countingDown && !Renderer.showingScores) {
            Renderer.startTime++;
        }
        RacingCanvas.instance.update();
    }
}
