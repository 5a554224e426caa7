/*
 * Static helpers used across the program: crash logging and error reporting, rounding, number
 * parsing and formatting with a fixed '.' separator, and BCD decoding. It also builds paths under
 * the working directory and loads classpath resources. ProcessException and ProcessError report
 * errors; when told the error is fatal, they write crash.log and halt the JVM at once.
 */
package certa.vics.tool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
    /**
     * The working directory at class load; FullPath and the crash log are built from it.
     */
    public final static String RootDir;
    /**
     * Fixed separators, so formatted numbers do not depend on the default locale.
     */
    public final static DecimalFormatSymbols DECIMAL_SYMBOLS = new DecimalFormatSymbols();
    
    static {
        RootDir = System.getProperty("user.dir");
        DECIMAL_SYMBOLS.setDecimalSeparator('.');
        DECIMAL_SYMBOLS.setGroupingSeparator(',');
    }
    
    /**
     * Overwrites crash.log in the working directory with a timestamp, the current thread's name
     * and the message; if the file cannot be opened, only a stack trace is printed.
     */
    public static void WriteRip(String message) {
        try {
            PrintWriter writer = new PrintWriter(RootDir + File.separatorChar + "crash.log", "UTF-8");
            try {
                writer.write(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
                writer.write("\nThread: " + Thread.currentThread().getName() + "\n\n");
                writer.write(message);
            } finally {
                writer.close();
            }
        } catch (FileNotFoundException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same as the String variant but writes the throwable's stack trace; a null throwable leaves
     * only the header.
     */
    public static void WriteRip(Throwable throwable) {
        try {
            PrintWriter writer = new PrintWriter(RootDir + File.separatorChar + "crash.log", "UTF-8");
            try { 
                writer.write(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
                writer.write("\nThread: " + Thread.currentThread().getName() + "\n\n");
                if (throwable != null) {
                    throwable.printStackTrace(writer);
                }
            } finally {
                writer.close();
            }
        } catch (FileNotFoundException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    
    public static void ProcessException(Throwable t, boolean fatal) {
        ProcessException(t, null, fatal);
    }

    /**
     * Logs through the SLF4J logger named "Main" when t is non-null. When fatal, the crash log is
     * written first because halt(1) stops the JVM without running shutdown hooks or pending
     * finally blocks.
     */
    public static void ProcessException(Throwable t, String title, boolean fatal) {
        Logger log = LoggerFactory.getLogger("Main");
        if (t != null) {
            log.error("EXCEPTION" + (title != null ? " (" + title + ")" : ""), t);
        }
        if (fatal) {
            log.error("HALTED!");
            WriteRip(t); 
            Runtime.getRuntime().halt(1); 
        }
    }
    
    /**
     * Prints the text and the current call stack to stderr every time, fatal or not.
     */
    public static void ProcessError(String text, boolean fatal) {
        System.err.println("ERROR: '" + text + "'");
        new Exception("stack dump").printStackTrace();
        if (fatal) { 
            System.err.println("HALTED!");
            WriteRip(text);
            Runtime.getRuntime().halt(1); 
        } 
    }
    
    //pascal-like round
    public static int Round(double d) {
        // Rounds halves away from zero: 2.5 gives 3 and -2.5 gives -3. The cast clamps values
        // outside the int range to its limits.
        return d >= 0 ? (int) (d + 0.5) : (int) (d - 0.5);
    }

    public static long RoundLong(double d) {
        return d >= 0 ? (long) (d + 0.5) : (long) (d- 0.5);
    }
    
    /**
     * Treats a comma as a decimal point, so "3,14" gives 3.14, while "1,000.5" becomes "1.000.5"
     * and fails. Null, empty or unparsable text gives NaN, which callers test with Double.isNaN.
     */
    public static double StringToDouble(String str) {
        double val;
        if (str == null) {
            str = "";
        }
        try {
            val = Double.parseDouble(str.replace(',', '.'));
        } catch (NumberFormatException e) {
            val = Double.NaN;
        }
        return val;
    }
    
    /**
     * Reads all eight 4-bit nibbles as decimal digits, lowest nibble first: 0x1234 gives 4*1 +
     * 3*10 + 2*100 + 1*1000 = 1234. Eight digits top out at 99999999, which fits an int.
     */
    public static int BCDToInt(int value) {
        int result = 0;
        int digit_value = 1;
        int digit_pos = 0;
        while (digit_pos < 8) {
            int shift = digit_pos * 4;
            int digit = (value >>> shift) & 0x0F;
            result += digit * digit_value;
            digit_value *= 10;
            digit_pos++;
        }
        return result;
    }
    
    /**
     * Whole numbers print without a fraction, so 5.0 gives "5"; other values go through
     * Double.toString, so 5.25 gives "5.25".
     */
    public static String numToString(double val) {
        if (val == (long)val) {
            return Long.toString((long)val);
        } else {
            return Double.toString(val);
        }
    }
    
    public static String FormatDouble(double value, String fmt) {
        DecimalFormat df = new DecimalFormat(fmt, Utils.DECIMAL_SYMBOLS);
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(value);
    }
    
    /**
     * Builds "0." plus fractionDigits zeros, so 1 gives "0.0" and 1.25 formats as "1.3" under
     * HALF_UP. Zero or negative fractionDigits gives "0", an integer pattern.
     */
    public static String FormatDouble(double value, int fractionDigits) {
        String fmt;
        if (fractionDigits > 0) {
            fmt = String.format("0.%0" + fractionDigits + "d", 0);
        } else {
            fmt = "0";
        }
        return FormatDouble(value, fmt);
    }
    
    /**
     * Returns def for null or non-integer text: "12a" gives def.
     */
    public static int StringToIntDef(String str, int def) {
        int val = def;
        try {
            if (str != null) {
                val = Integer.parseInt(str);
            }
        } catch (NumberFormatException e) {
            val = def;
        }
        return val;
    }
    
    /**
     * True only for integer text other than zero; "true" gives false because it does not parse as
     * an integer.
     */
    public static boolean StringToBool(String s) {
        return StringToIntDef(s, 0) != 0;
    }
    
    public static String FullPath(String path) {
        return RootDir + java.io.File.separator + path;
    }

    public static String FullPath(String root, String dir) {
        return RootDir + java.io.File.separator + root + java.io.File.separator + dir;
    }

    public static boolean strEmpty(String s) {
        return (s == null) || s.isEmpty();
    }
    
    /**
     * Looks the name up through the system class loader; a null or empty name returns null without
     * a lookup.
     */
    public static URL getResource(String res) {
        return !strEmpty(res) ? ClassLoader.getSystemResource(res) : null;
    }
    
    public static InputStream getResourceStream(String res) {
        return !strEmpty(res) ? ClassLoader.getSystemResourceAsStream(res) : null;
    }

    /** Returns an ImageIcon, or null if the path was invalid. */
    public static ImageIcon loadImageIcon(String path) {
        ImageIcon ii = null;
        if (path != null) {
            URL imgURL = getResource(path);
            if (imgURL != null) {
                ii = new ImageIcon(imgURL, path);
            } else {
                System.err.println("Couldn't find file: " + path);
            }
        }
        return ii;
    }
    
    /**
     * Reads the whole resource as one UTF-8 string, since the \A delimiter matches only at the
     * start of input and next therefore returns everything. A missing resource or read error
     * returns null. An empty resource also returns null, because next throws when there is no
     * token.
     */
    public static String loadStringFromFile(String path) {
        InputStream stream = getResourceStream(path);
        if (stream == null) {
            return null; 
        }
        try {
            try {
                Scanner s = new Scanner(stream, "UTF-8");
                try {
                    return s.useDelimiter("\\A").next();
                } finally {
                    s.close();
                }
            } finally {
                stream.close();
            }
        } catch (Throwable t) {
            ProcessException(t, path, false);
        }
        return null;
    }
    
}
