/*
 * Keeps key/value settings in a Properties table backed by a single file. Construction creates the
 * file if needed, resolves its real path and loads it. If either step fails, the error is logged
 * and the object works from memory only. Getters return the caller's default when a key is absent
 * or cannot be parsed. Each save method updates one key and then rewrites the whole file. All
 * getters and setters are synchronized on the instance.
 */
package certa.vics.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Properties;

public class PropertiesFile {
    /**
     * Null when the file could not be created or resolved; saveData then skips writing, so changes
     * live only in memory.
     */
    private Path path;
    private Properties props;
    
    public PropertiesFile(String name) {
        loadFile(new File(name));
    }
    
    public PropertiesFile(URL url) {
        File file = null;
        try {
            file = new File(url.toURI());
        } catch (URISyntaxException e) {
            Utils.ProcessException(e, url.toString(), false);
            // No file: settings live only in memory, as when loadFile cannot create one.
            props = new Properties();
            return;
        }
        loadFile(file);
    }

    protected void loadFile(File file) {
        try {
            // Creates an empty file if none exists, so a first run starts with no keys; toRealPath
            // also requires the file to exist.
            file.createNewFile();
            path = file.toPath().toRealPath();
        } catch (IOException e) {
            // props is still created below, so getters fall back to their defaults.
            path = null;
            Utils.ProcessException(e, "Cannot create: " + file.getPath(), false);
        }
        props = new Properties();
        if (path != null) {
            try {
                final FileInputStream stream = new FileInputStream(path.toString());
                try {
                    props.load(stream);                    
                } finally {
                    stream.close();
                }
            } catch (IOException e) {
                Utils.ProcessException(e, "Load error: " + path.toString(), false);
            }
        }
    }
    
    /**
     * Writes every key, not only the changed one, replacing the file's contents; store also adds
     * the comment line and a date comment.
     */
    private void saveData() {
        if (path != null) {
            try {
                final FileOutputStream stream = new FileOutputStream(path.toString());
                try {
                    props.store(stream, "Do not modify this file while program runs. Changes will be lost.");
                } finally {
                    stream.close();
                }
            } catch (IOException e) {
                Utils.ProcessException(e, "Write error: " + path.toString(), false);
            }
        }
    }
    
    public synchronized String getString(String key, String def) {
        return props.getProperty(key, def);
    }
    
    /**
     * Reads through Utils.StringToDouble, which accepts a comma as the decimal separator, so "1,5"
     * reads as 1.5. NaN from unparsable text is reported and replaced by def.
     */
    public synchronized double getDouble(String key, double def) {
        String s = props.getProperty(key, null);
        double d = def;
        if (s != null) {
            d = Utils.StringToDouble(s);
            if (Double.isNaN(d)) {
                Utils.ProcessError("Invalid double number: " + key + " = " + s + " in " + path, false);
                d = def;
            }
        }
        return d;
    }

    /**
     * Unparsable text is reported without halting and def is returned.
     */
    public synchronized int getInt(String key, int def) {
        String s = props.getProperty(key, null);
        int r = def;
        if (s != null) {
            try {
                r = Integer.parseInt(s);
            } catch (NumberFormatException nfe) {
                Utils.ProcessError("Invalid double number: " + key + " = " + s + " in " + path, false);
            }
        }
        return r;
    }

    public synchronized boolean getBool(String key, boolean def) {
        // The comparison ignores case: TRUE, YES or 1 mean true and anything else means false. A
        // missing key reads as "1" or "" depending on def, so def alone decides the result.
        String s = props.getProperty(key, def ? "1": "").toUpperCase();
        return (s.equals("TRUE") || s.equals("YES") || s.equals("1"));
    }

    public synchronized void saveString(String key, String s) {
        // A null value is stored as an empty string, since Properties rejects null values.
        props.setProperty(key, s != null ? s : "");
        saveData();
    }

    public synchronized void saveDouble(String key, double d) {
        props.setProperty(key, Double.toString(d));
        saveData();
    }

    public synchronized void saveInt(String key, int i) {
        props.setProperty(key, Integer.toString(i));
        saveData();
    }
    
    public synchronized void saveBool(String key, boolean b) {
        // Stored as 1 or 0, both of which getBool reads back correctly.
        props.setProperty(key, b ? "1" : "0");
        saveData();
    }

}
