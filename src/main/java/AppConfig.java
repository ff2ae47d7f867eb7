import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Settings from the MIDlet's properties, the ghost recording, and the online leaderboard client
public final class AppConfig {

    public static boolean onlineEnabled = false;
    // Set by startRace when the track has a ghost to drive against; render draws it then.
    public static boolean hasGhost = false;
    public static char[] ghostChars = null;
    public static int loadResult = 0;
    public static StringBuffer rankText = new StringBuffer();
    public static char[] ghostName = null;
    public static int ghostRank = 0;

    /**
     * The run being recorded: initials in 0-2, the time in 3 (high) and 4 (low), then one step per call of
     * ghostStep.
     */
    public static char[] recording = new char[256];
    /**
     * Steps start after the three initials and the two time chars, so 5 is the first free slot.
     */
    private static int stepIndex = 5;
    // The leaderboard server's address, from the JAD property Leaderboard-URL
    protected static String url = null;

    public static void init(GameMIDlet midlet) {
        url = midlet.getAppProperty("Leaderboard-URL");
        // Online features stay off unless the JAD names a server.
        onlineEnabled = null != url;
    }

    /**
     * Stores this frame's step in the recording and returns the ghost's step for the same frame,
     * or 0 without a ghost. Past 256 chars nothing is stored and 0 is returned.
     */
    public static char ghostStep(char step) {
        char ghost = 0;

        if (stepIndex < recording.length) {
            recording[stepIndex] = step;

            if (hasGhost) {
                ghost = ghostChars[stepIndex];
            }

            stepIndex++;
        }

        return ghost;
    }

    public static void setPlayers(char a, char b, char c) {
        // A new array rather than clearing the old one, because finish keeps the old array as a
        // track's ghost.
        recording = new char[256];
        recording[0] = a;
        recording[1] = b;
        recording[2] = c;
        stepIndex = 5;
    }

    public static void downloadGhost(boolean top, String trackCode) {
        // Stays -1 unless every part of the answer parses.
        loadResult = -1;
        int track = 0;

        // trackCode must be one of trackCodes; the loop has no other end.
        while (!RacingCanvas.trackCodes[track].equals(trackCode)) {
            track++;
        }

        // The answer is "name time rank ghost", the ghost as 4 hex digits per char.
        String answer = get(new StringBuffer().append("/ghost?track=").append(trackCode).append("&top=")
                .append(top ? 1 : 0).append("&time=").append(RacingCanvas.trackTimes[track]).toString());

        try {
            // A null answer throws here and ends in the catch, leaving loadResult at -1.
            int a = answer.indexOf(' ');
            int b = answer.indexOf(' ', a + 1);
            int c = answer.indexOf(' ', b + 1);
            String hex = answer.substring(c + 1).trim();

            // 256 chars at 4 hex digits each.
            if (hex.length() != 1024) {
                return;
            }

            char[] ghost = new char[256];

            for (int i = 0; i < ghost.length; i++) {
                ghost[i] = (char) Integer.parseInt(hex.substring(i * 4, i * 4 + 4), 16);
            }

            ghostRank = Integer.parseInt(answer.substring(b + 1, c));
            ghostName = answer.substring(0, a).toCharArray();
            // The ghost is replaced only after the whole answer parsed, so a bad answer keeps the
            // previous one.
            ghostChars = ghost;
            loadResult = ghostRank;
        } catch (Throwable t) {
        }
    }

    public static void uploadTime(int time, String trackCode) {
        loadResult = -1;
        rankText.setLength(0);
        int p = RacingCanvas.playerIndex * 3;
        char[] ghost = RacingCanvas.plGhosts[RacingCanvas.currentTrack];
        StringBuffer query = new StringBuffer().append("/time?track=").append(trackCode).append("&name=")
                .append(RacingCanvas.playerNames[p]).append(RacingCanvas.playerNames[p + 1])
                .append(RacingCanvas.playerNames[p + 2]).append("&time=").append(time).append("&ghost=");

        for (int i = 0; i < ghost.length; i++) {
            // Adding 0x10000 always gives 5 hex digits; dropping the first keeps 4 with leading
            // zeros, e.g. 0x2A gives "1002a", then "002a".
            query.append(Integer.toHexString(0x10000 + ghost[i]).substring(1));
        }

        // The answer is the rank the time reached.
        String answer = get(query.toString());

        try {
            // A missing or non-numeric answer leaves loadResult at -1 and rankText empty.
            loadResult = Integer.parseInt(answer.trim());
            rankText.append(loadResult);
        } catch (Throwable t) {
        }
    }

    public static void uploadScore(int score, char[] name) {
        get(new StringBuffer().append("/score?name=").append(name).append("&cash=").append(score).toString());
    }

    // Sends one request to the leaderboard server; the answer's text, or null on any failure.
    private static String get(String path) {
        HttpConnection hc = null;
        InputStream in = null;
        StringBuffer answer = new StringBuffer();

        try {
            hc = (HttpConnection) Connector.open(url + path);

            // Any status but 200 gives null, whatever the body.
            if (hc.getResponseCode() != HttpConnection.HTTP_OK) {
                answer = null;
            } else {
                in = hc.openInputStream();
                int ch;

                while ((ch = in.read()) != -1) {
                    // Each byte becomes one char, with no charset decoding.
                    answer.append((char) ch);
                }
            }
        } catch (Throwable t) {
            answer = null;
        }

        // Both are closed on success and failure alike; errors from close are ignored.
        try {
            if (null != in) {
                in.close();
            }

            if (null != hc) {
                hc.close();
            }
        } catch (Throwable t) {
        }

        if (null == answer) {
            return null;
        }

        return answer.toString();
    }
}
