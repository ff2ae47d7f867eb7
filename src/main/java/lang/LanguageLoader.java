package lang;

import javax.microedition.midlet.MIDlet;

// Keeps the locale of the language the player chose
public final class LanguageLoader {

    public static String locale = null;

    /**
     * This only records the locale.
     */
    public static void setLanguage(MIDlet midlet, String locale) {
        LanguageLoader.locale = locale;
    }
}
