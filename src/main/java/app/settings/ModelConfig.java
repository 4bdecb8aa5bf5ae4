package app.settings;

import android.content.Intent;

// The settings that the host app hands in with the Intent that starts a check screen.
public final class ModelConfig {
    public final String baseUrl;
    public final String deviceName;
    public final char[] clientKeyId;
    public final char[] clientKeySecret;
    public final char[] modelKey;

    public ModelConfig(Intent intent) {
        // An extra that is missing leaves its field null.
        baseUrl = intent.getStringExtra("baseUrl");
        deviceName = intent.getStringExtra("deviceName");
        // Key material arrives as char arrays, not Strings.
        clientKeyId = intent.getCharArrayExtra("clientKeyId");
        clientKeySecret = intent.getCharArrayExtra("clientKeySecret");
        modelKey = intent.getCharArrayExtra("modelKey");
    }
}
