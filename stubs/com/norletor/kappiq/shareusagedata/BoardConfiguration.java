package com.norletor.kappiq.shareusagedata;

import android.content.Context;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the usage-data library: the build number hashed with SHA-256, as hex.
 */
public class BoardConfiguration {

    public static String getHashedBuildNumber(Context context) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(Build.DISPLAY.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
