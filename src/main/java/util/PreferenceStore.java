/*
 * Writes single values into one private SharedPreferences file; each put takes effect in memory at
 * once and is saved to disk in the background.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceStore {
    private final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putExpirationTime(long expirationTime) {
        // The value is epoch milliseconds, which the tooth screen compares with
        // System.currentTimeMillis().
        preferences.edit().putLong("AccessTokenExpirationTime", expirationTime).apply();
    }
}
