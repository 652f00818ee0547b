/*
 * Reads and writes string values in the instance's SharedPreferences.
 */
package runtime;

import android.content.SharedPreferences;

/** Named key-value storage of an instance, over SharedPreferences. */
public class Storage {
    private final SharedPreferences preferences;

    public Storage(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getString(String key) {
        // Answers null when the key has never been stored.
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        // apply changes the in-memory value at once and writes it to disk in the background.
        preferences.edit().putString(key, value).apply();
    }
}
