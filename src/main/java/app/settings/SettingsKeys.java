/*
 * Holds one fixed sixteen-character array, shared statically within the settings package.
 */
package app.settings;

public final class SettingsKeys {

    public static final char[] keyChars = {
        'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_'
    };
}
