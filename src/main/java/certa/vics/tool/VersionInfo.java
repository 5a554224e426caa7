/*
 * Holds the program version, read once at class load from the version.properties resource. It has
 * major, minor, a revision in which '+' marks an internal build, and an id. The short and full
 * display strings are rebuilt after loading. On any failure the error is logged and the defaults
 * remain.
 */
package certa.vics.tool;

import java.io.InputStream;
import java.util.Properties;

public class VersionInfo {
    public static int major = 0; 
    public static int minor = 0;
    public static int build = 0;
    public static String id ="0";
    public static boolean internal = true;
    /**
     * These run before the static block, so they keep the "0.0+" and "0.0.0+" defaults if
     * loading fails.
     */
    public static String shortString = makeShortString();
    public static String fullString = makeFullString();

    static {
        try {
            Properties props = new Properties();
            InputStream stream = Utils.getResourceStream("version.properties");
            try {
                props.load(stream);
            } finally {
                stream.close();
            }
            major = Utils.StringToIntDef(props.getProperty("version.major", ""), 0);
            minor = Utils.StringToIntDef(props.getProperty("version.minor", ""), 0);
            String rev = props.getProperty("version.revision", "");
            // A revision of "12+" gives internal true and build 12, while "12" gives internal
            // false. A missing revision reads as "", which also sets internal false and build 0.
            internal = rev.contains("+");
            build = Utils.StringToIntDef(rev.replace("+", ""), 0);
            id = props.getProperty("version.id", "0");
            shortString = makeShortString();
            fullString = makeFullString();
        } catch (Throwable t) {
            Utils.ProcessException(t, false);
        }
    }
    
    private static String makeShortString() {
        return major + "." + minor + (internal ? "+" : "");
    }
    
    private static String makeFullString() {
        return major + "." + minor + "." + build + (internal ? "+" : "");
    }
}
