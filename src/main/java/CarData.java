import javax.microedition.lcdui.Graphics;

// The cars of a race: the player's car, the opponents, and the race rules
public final class CarData {

    public static CarData[] cars = null;
    public static short[][][][] sprites = null;
    public static final short[][][] widths = new short[8][4][8];
    public static final short[][] heights = new short[4][8];
    public static final String[] setNames = new String[] { "car0_", "car1_", "car2_", "car3_" };
    /*
     * Per size, car set and frame (x, y pairs): the left dust puff and nitro flame from the
     * sprite's top left corner, the right ones from its bottom right corner; effectShiftX and
     * effectShiftY move an effect left and up from its point. Frames: 0 straight, 1 and 2 left,
     * 3 and 4 right, 5 to 7 spinning.
     */
    public static final byte[][][] dustLeft = new byte[8][4][];
    public static final byte[][][] dustRight = new byte[8][4][];
    public static final byte[][][] nitroLeft = new byte[8][4][];
    public static final byte[][][] nitroRight = new byte[8][4][];
    public static final short[][][] effectShiftX = new short[8][4][];
    public static final short[][][] effectShiftY = new short[8][4][];
    public static String label = null;
    /**
     * 0 no race, 1 racing, 2 the player has finished
     */
    public static int phase = 0;
    /**
     * The player's finishing position, the index into Renderer.titles
     */
    public static int place = 0;
    public static String statusText = null;
    public static int ghostOffset = 0;
    /**
     * Nitro left in frames, and whether it burns this frame
     */
    private static int nitro = 0;
    private static boolean boost = false;
    /**
     * Cash won in this race
     */
    private static int won = 0;
    /**
     * Frames left of an oil skid
     */
    private static int skid = 0;
    /**
     * Frames the player has steered, -4 (left) to 4 (right)
     */
    private static int steer = 0;

    public int lateral = 0; // across the road in 1/256 units; lateral >> 8 of +-64 is the edge
    public int distance = 0; // along the road in slices
    public int shake = 0; // frames of crash or rough ground left
    public int rivalSet = 0; // on rival tracks
    public int lane = 0; // the lane across the road an opponent keeps
    public int sizeY = 0;
    public short sizeIndex = 7;
    public int y = 0;
    public int z = -1;
    public int setIndex = 0;
    public final byte kind; // 0 the player, 1 an opponent
    private int speed = 0; // 1/16 slices a frame
    private int part = 0; // 1/16 slices driven but not yet counted

    public CarData(byte kind, int setIndex) {
        this.kind = kind;
        this.setIndex = setIndex;
        // The player's car is made at the start of each race.
        if (kind == 0) {
            // The player's car is built at the start of each race, so its constructor resets the
            // static race state.
            phase = 1;
            // E.g. nitro level 2 gives 44 frames.
            nitro = 20 + 12 * RacingCanvas.carLevels[RacingCanvas.playerIndex][3];
            boost = false;
            won = 0;
            skid = 0;
            steer = 0;
        }
    }

    public static void update() {
        int i;
        CarData p = cars[0];
        // Garage levels: engine, turbo, tyres, nitro, brakes
        byte[] levels = RacingCanvas.carLevels[RacingCanvas.playerIndex];
        // E.g. engine level 1 gives a top speed of 174, or 222 with nitro.
        int top = 160 + 14 * levels[0];
        int accel = 3 + 2 * levels[1];
        int side = p.lateral >> 8;
        int from = p.distance;

        boost = RacingCanvas.fireHeld && nitro > 0;
        if (boost) {
            nitro--;
            top += 48;
            accel += 8;
        }
        // After nitro ends, speed above top falls by 4 a frame instead of jumping down.
        if (p.speed > top) {
            p.speed -= 4;
        } else if (RacingCanvas.upHeld || boost) {
            p.speed = Math.min(p.speed + accel, top);
        } else {
            p.speed -= 2;
        }
        if (RacingCanvas.downHeld) {
            p.speed -= 6 + 2 * levels[4];
        }
        if (p.shake > 0) {
            p.shake--;
        }
        if (side > 64 || side < -64) { // off the road
            p.shake = Math.max(p.shake, 1);
            if (p.speed > 64) {
                p.speed -= 10;
            }
        }
        // Braking and rough ground can push speed below 0.
        if (p.speed < 0) {
            p.speed = 0;
        }

        if (skid > 0) { // sliding outward, no steering
            skid--;
            // Pushes 4 road units a frame away from the centre. At exactly 0 it goes right.
            p.lateral += p.lateral < 0 ? -1024 : 1024;
        } else if (RacingCanvas.leftHeld) {
            p.lateral -= p.speed * 10;
            steer = Math.max(steer - 1, -4);
        } else if (RacingCanvas.rightHeld) {
            p.lateral += p.speed * 10;
            steer = Math.min(steer + 1, 4);
        } else {
            // With no key held, steer moves one step a frame back toward 0.
            steer -= steer > 0 ? 1 : steer < 0 ? -1 : 0;
        }
        // The bend ahead (angles rise to the right) pushes the car outward; tyres grip against it.
        int bend = Renderer.angles[(Renderer.writeIdx + 10) % 500] - Renderer.angles[Renderer.writeIdx];
        // E.g. a bend of 32 at speed 160 with tyre level 0 moves the car 32 * 160 / 64 = 80 units,
        // under a third of one road unit.
        p.lateral -= bend * p.speed / (64 + 16 * levels[2]);
        // Keeps the car within 100 road units of the centre, which is past the edge at 64.
        p.lateral = Math.max(-100 << 8, Math.min(100 << 8, p.lateral));
        p.drive();

        // Roadside objects passed at the car's place across the road
        for (i = 0; i < Renderer.queueCount; i++) {
            int q = (Renderer.queueHead + i) % 35;
            if (Renderer.queueTimes[q] >= from && Renderer.queueTimes[q] < p.distance
                    && Math.abs(side - Renderer.queueLaterals[q]) < 20) {
                byte type = Renderer.queueTypes[q];
                if (type == 1) { // dollar, worth more on later tracks
                    int dollar = 50 * (RacingCanvas.currentTrack + 1);
                    won += dollar;
                    RacingCanvas.cash[RacingCanvas.playerIndex] += dollar;
                    RacingCanvas.playSound((byte) 0);
                } else if (type == 2) { // oil
                    skid = 10;
                    RacingCanvas.playSound((byte) 6);
                } else { // scenery and signs
                    // A hit quarters the speed.
                    p.speed >>= 2;
                    crash();
                }
            }
        }

        // Opponents keep to their lane at a speed that grows with the track; the rival is faster.
        for (i = 1; i < Renderer.playerCount; i++) {
            CarData c = cars[i];
            // E.g. on track 0 the first opponent of four caps at 132. A lone rival (two cars) caps
            // at 148.
            c.speed = Math.min(c.speed + 4, 128 + 8 * RacingCanvas.currentTrack + 4 * i + (Renderer.playerCount == 2 ? 16 : 0));
            // Closes 1/8 of the gap to its lane each frame.
            c.lateral += (c.lane - c.lateral) >> 3;
            c.drive();
            // The player runs into an opponent just ahead
            if (c.distance - p.distance >= 0 && c.distance - p.distance < 12 && Math.abs(c.lateral - p.lateral) < 24 << 8) {
                p.speed = Math.min(p.speed, c.speed * 3 / 4);
                // Each car is pushed 8 road units away from the other.
                int push = p.lateral < c.lateral ? -2048 : 2048;
                p.lateral += push;
                c.lateral -= push;
                crash();
            }
        }

        // A finishPos of 0 means the finish line isn't placed yet. Checking phase 1 makes finish
        // run once.
        if (phase == 1 && Renderer.finishPos != 0 && p.distance >= Renderer.finishPos) {
            finish();
        }
    }

    private void drive() {
        // E.g. speed 40 with part 0 moves 2 slices and keeps 8/16 for the next frame.
        part += speed;
        distance += part >> 4;
        part &= 15;
    }

    private static void crash() {
        cars[0].shake = 6;
        RacingCanvas.playSound((byte) 1);
        if (RacingCanvas.options[2] == 1) { // vibration
            RacingCanvas.midlet.display.vibrate(200);
        }
    }

    /**
     * Ties go to the player: only cars strictly further ahead count.
     */
    private static int position() {
        int pos = 1;
        for (int i = 1; i < Renderer.playerCount; i++) {
            if (cars[i].distance > cars[0].distance) {
                pos++;
            }
        }
        return pos;
    }

    private static void finish() {
        int track = RacingCanvas.currentTrack;
        int player = RacingCanvas.playerIndex;
        int time = (int) Renderer.startTime;
        int pos = position();
        // Only places 1 to 3 are paid.
        int pay = pos <= 3 ? RacingCanvas.payouts[track][pos - 1] : 0;

        phase = 2;
        won += pay;
        RacingCanvas.cash[player] += pay;
        RacingCanvas.saveRecord("cash");
        // Winning the furthest track reached opens the next; winning the last completes the game.
        if (pos == 1 && track == RacingCanvas.trackCount[player] && track < 11) {
            RacingCanvas.trackCount[player]++;
            RacingCanvas.saveRecord("tracks");
        }
        if (pos == 1 && track == 11) {
            Renderer.gameCompleted = true;
        }
        if (time < RacingCanvas.trackTimes[track]) { // a new record, with the run as its ghost
            RacingCanvas.trackTimes[track] = time;
            for (int i = 0; i < 3; i++) {
                RacingCanvas.timeNames[track * 3 + i] = RacingCanvas.playerNames[player * 3 + i];
            }
            // E.g. time 1000 is stored as 3 and 232.
            AppConfig.recording[3] = (char) (time >> 8);
            AppConfig.recording[4] = (char) (time & 0xFF);
            // Keeps this array itself; setPlayers makes a new one before the next recording.
            RacingCanvas.plGhosts[track] = AppConfig.recording;
            RacingCanvas.uploaded[track] = false;
            Renderer.newRecord = true;
            RacingCanvas.saveRecord("times");
            RacingCanvas.saveRecord("timenames");
            RacingCanvas.saveRecord("plghost");
            RacingCanvas.saveRecord("ghupload");
        }

        place = pos;
        statusText = label + Renderer.formatTime(time);
        Renderer.message = "$" + won;
        RacingCanvas.wrappedLines = RacingCanvas.wrapText(126, Renderer.titles[pos] + " " + statusText + " " + Renderer.message, RacingCanvas.smallFont);
        Renderer.fadeLevel = 100;
        Renderer.showingScores = true;
        RacingCanvas.playSound((byte) (pos == 1 ? 4 : 5));
    }

    public void draw(Graphics g) {
        int s = sizeIndex;
        int f = 0;
        if (kind == 0) {
            // Frame 2 (or 4) after more than two frames of steering left (or right), frame 1 (or
            // 3) before.
            f = steer < -2 ? 2 : steer < 0 ? 1 : steer > 2 ? 4 : steer > 0 ? 3 : 0;
            if (skid > 0 || shake > 2) {
                // Skidding or a strong shake cycles frames 5 to 7.
                f = 5 + (skid + shake) % 3;
            }
        }
        int w = widths[s][setIndex][f];
        int h = heights[setIndex][s];
        // The player stays at x 64. An opponent is scaled so that 64 road units reach the road's
        // half width at its depth.
        int x = kind == 0 ? 64 : Renderer.centerX[z] + (Renderer.halfWidths[z] * (lateral >> 8) >> 6);
        x -= w >> 1;
        if (kind == 0) {
            // The player's car sits with its bottom at y 126.
            y = 126 - h;
        }
        Renderer.drawSprite(g, sprites[setIndex][s][f], x, y, w, h, 0);
        if ((lateral >> 8) > 64 || (lateral >> 8) < -64) { // dust
            effect(g, 3, x + dustLeft[s][setIndex][f * 2], y + dustLeft[s][setIndex][f * 2 + 1], f);
            effect(g, 14, x + w - dustRight[s][setIndex][f * 2], y + h - dustRight[s][setIndex][f * 2 + 1], f);
        }
        // Opponents only get dust; nitro and the HUD belong to the player.
        if (kind != 0) {
            return;
        }
        if (boost) {
            effect(g, 4, x + nitroLeft[s][setIndex][f * 2], y + nitroLeft[s][setIndex][f * 2 + 1], f);
            effect(g, 4, x + w - nitroRight[s][setIndex][f * 2], y + h - nitroRight[s][setIndex][f * 2 + 1], f);
        }

        // HUD: position, speed and nitro
        int pos = position();
        for (int i = 0; i < Renderer.playerCount; i++) {
            // One marker per car, the one at the player's place lit.
            Renderer.drawSprite(g, i == pos - 1 ? RacingCanvas.pos0Data : RacingCanvas.pos1Data, 2 + 9 * i, 11, 8, 8, 0);
        }
        if (shake != 0) {
            Renderer.drawSprite(g, RacingCanvas.crossData, 60, 2, 8, 8, 0);
        }
        g.drawImage(RacingCanvas.posImage, 2, 2, 20);
        RacingCanvas.drawText(g, pos + "/" + Renderer.playerCount, 20, 2);
        g.drawImage(RacingCanvas.mphImage, 110, 2, 20);
        // E.g. speed 160 shows 120.
        String mph = "" + (speed * 3 >> 2);
        RacingCanvas.drawText(g, mph, 108 - RacingCanvas.measureText(mph), 2);
        g.drawImage(RacingCanvas.nfImage, 2, 118, 20);
        Renderer.drawSprite(g, RacingCanvas.h1Data, 96, 120, 30, 6, 0);
        // The bar is full at 80 frames of nitro; the speed bar below is full at 280.
        g.setClip(20, 120, 30 * nitro / 80, 6);
        Renderer.drawSprite(g, RacingCanvas.niData, 20, 120, 30, 6, 0);
        g.setClip(96, 120, 30 * speed / 280, 6);
        Renderer.drawSprite(g, RacingCanvas.h2Data, 96, 120, 30, 6, 0);
    }

    private void effect(Graphics g, int type, int x, int y, int f) {
        int s = sizeIndex;
        Renderer.drawSprite(g, Renderer.frames[type][s], x - effectShiftX[s][setIndex][f], y - effectShiftY[s][setIndex][f],
                Renderer.frameSizes[type][s * 2], Renderer.frameSizes[type][s * 2 + 1], 0);
    }
}
