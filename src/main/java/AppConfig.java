// Settings from the MIDlet's properties, the ghost recording, and the online leaderboard client
public final class AppConfig {

    public static boolean girlEnabled = false;
    public static boolean hasGhost = false;
    public static char[] ghostChars = null;
    public static int loadResult = 0;
    public static StringBuffer resultBuffer = new StringBuffer();
    public static char[] ghostValue = null;
    public static int ghostRank = 0;

    public static void init(GameMIDlet midlet) {
    }

    public static char ghostStep(char step) {
        return 0;
    }

    public static void setPlayers(char a, char b, char c) {
    }

    public static void load(boolean top, String trackCode) {
        loadResult = -1;
    }

    public static void uploadTime(int time, String trackCode) {
        loadResult = -1;
    }

    public static void uploadScore(int score, char[] name) {
    }
}
