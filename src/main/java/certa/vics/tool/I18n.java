/*
 * Loads the interface strings for the configured language and serves them by number. init must run
 * before str, resRoot or locale give useful results. It reads the language setting (default "uk")
 * and loads main.lang from that language's resource folder. It then copies keys 0 through 151 into
 * a fixed array. resRoot is the folder prefix that other classes use for language-specific
 * resources.
 */
package certa.vics.tool;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Locale;
import java.util.Properties;

public class I18n {
    public static final String PROP_LANGUAGE = "language";
    
    private static String language;
    private static Locale locale = null;
    /**
     * Fixed at 152 entries; init throws if any key from "0" to "151" is missing from main.lang.
     */
    private static final String[] strings = new String[152];
    
    public static void init() throws Exception {
        language = Main.props.getString(PROP_LANGUAGE, "uk");
        locale = Locale.forLanguageTag(language);
        Properties p = loadProps(resRoot() + "main.lang");
        for (int i=0; i<strings.length; i++) {
            strings[i] = require(p, Integer.toString(i));
        }
    }
    
    public static String resRoot() {
        return language + "/";
    }

    private static Properties loadProps(String fileName) throws Exception {
        Properties properties = new Properties();
        InputStream stream = Utils.getResourceStream(fileName);
        if (stream == null) {
            throw new Exception("Cannot load file: " + fileName);
        }
        // Read as UTF-8 through a Reader, because Properties.load on a raw stream would assume
        // ISO-8859-1.
        Reader reader = new InputStreamReader(stream, "UTF8");
        try {
            properties.load(reader);
        } finally {
            reader.close();
        }
        return properties;
    }

    private static String require(Properties p, String key) throws Exception {
        String value = p.getProperty(key);
        if (value == null) {
            throw new Exception("I18n key \"" + key + "\" not found");
        }
        return value;
    }

    public static String str(int i) {
        // An out-of-range index returns "???" instead of throwing; before init, every in-range
        // entry is null.
        return i >= 0 && i < strings.length ? strings[i] : "???";
    }
    
    public static Locale locale() {
        return locale;
    }
}
