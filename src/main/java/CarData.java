import javax.microedition.lcdui.Graphics;

// The cars of a race: the player's car, the opponents, and the race rules
public final class CarData {

    public static CarData[] cars = null;
    public static short[][][][] sprites = null;
    public static final short[][][] widths = new short[8][4][8];
    public static final short[][] heights = new short[4][8];
    public static final String[] setNames = new String[] { "car0_", "car1_", "car2_", "car3_" };
    public static final byte[][][] tableA = new byte[8][4][];
    public static final byte[][][] tableB = new byte[8][4][];
    public static final byte[][][] tableC = new byte[8][4][];
    public static final byte[][][] tableD = new byte[8][4][];
    public static final short[][][] offsetsA = new short[8][4][];
    public static final short[][][] offsetsB = new short[8][4][];
    public static String label = null;
    public static int phase = 0;
    public static int screenMode = 0;
    public static String statusText = null;
    public static int ghostOffset = 0;

    public int lateral = 0;
    public int distance = 0;
    public int shake = 0;
    public int heading = 0;
    public int posX = 0;
    public int posY = 0;
    public int sizeX = 0;
    public int sizeY = 0;
    public short sizeIndex = 7;
    public int y = 0;
    public int z = -1;
    public int setIndex = 0;
    public final byte kind;

    public CarData(byte kind, int setIndex) {
        this.kind = kind;
        this.setIndex = setIndex;
    }

    public static void update() {
    }

    public void draw(Graphics g) {
    }
}
