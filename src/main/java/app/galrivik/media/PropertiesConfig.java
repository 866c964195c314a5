/*
 * Key-value settings kept in an XML properties file at a given path. The constructor loads the
 * file once. Getters read only memory, while each setter updates memory and then rewrites the
 * whole file. Typed values are stored in their string form.
 */
package app.galrivik.media;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class PropertiesConfig {
    private final static String TAG = "Galrivik_PropertiesConfig";
    private String filePath = null;
    private Properties properties = null;

    public PropertiesConfig(String filePath) {
        this.filePath = filePath;
        properties = new Properties();
        load();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String defaultString = String.valueOf(defaultValue);
        // Any stored text other than "true", ignoring case, reads as false.
        return Boolean.parseBoolean(properties.getProperty(key, defaultString));
    }

    public int getInt(String key, int defaultValue) {
        String defaultString = String.valueOf(defaultValue);
        // Stored text that is not a decimal integer makes parseInt throw NumberFormatException.
        return Integer.parseInt(properties.getProperty(key, defaultString));
    }

    public String getString(String key, String defaultValue) {
        String s = properties.getProperty(key);
        if(s == null) {
            s = defaultValue;
        }
        return s;
    }

    /**
     * On failure, such as a missing file on first run, the properties keep what they held and
     * false is returned. A later load adds or overwrites keys but does not clear others.
     */
    public boolean load() {
        boolean result = true;
        try {
            properties.loadFromXML(new FileInputStream(filePath));
        } catch (IOException e) {
            result = false;
            Log.e(TAG, "load: Configuration error: " + e.getMessage());
        }
        return result;
    }

    public void setBoolean(String key, boolean value) {
        setString(key, String.valueOf(value));
    }

    public void setInt(String key, int value) {
        setString(key, String.valueOf(value));
    }

    /**
     * A null key or value makes Properties throw. The save result is ignored, so a write failure
     * is only logged and the value stays in memory.
     */
    public void setString(String key, String value) {
        properties.setProperty(key, value);
        save();
    }

    public boolean save() {
        boolean result = false;
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            // The XML is written with an empty comment.
            properties.storeToXML(out, "");
            result = true;
        } catch (IOException e) {
            Log.e(TAG,"store: Configuration error: " + e.getMessage());
        }

        return result;
    }
}
