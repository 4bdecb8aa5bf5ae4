/*
 * Callback interface for code that must react when an enabled flag changes.
 */
package app.settings;

public interface StateListener {
    void onEnabledChanged(boolean enabled);
}
