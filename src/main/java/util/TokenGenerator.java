package util;

import java.util.UUID;

public final class TokenGenerator {

    // A new client token for each /sdk/v1/token request.
    public static String generate() {
        // A random version-4 UUID, 36 characters with hyphens.
        return UUID.randomUUID().toString();
    }
}
