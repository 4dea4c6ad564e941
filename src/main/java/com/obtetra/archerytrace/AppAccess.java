/*
 * Reads the bearer token from a bundled asset and returns it only if it matches 32–128 characters
 * of letters, digits, underscore or hyphen; otherwise it returns "", which disables vote
 * reporting.
 */
package com.obtetra.archerytrace;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class AppAccess {
    static String read(Context context) {
        try (InputStream input = context.getAssets().open("coach-access.txt")) {
            byte[] bytes = new byte[256];
            int length = input.read(bytes);
            // Rejects an empty asset, or one with more data after the first 256-byte read.
            if (length < 1 || input.read() != -1) return "";
            String token = new String(bytes, 0, length, StandardCharsets.UTF_8).trim();
            return token.matches("[A-Za-z0-9_-]{32,128}") ? token : "";
        } catch (Exception ignored) {
            return "";
        }
    }
}
