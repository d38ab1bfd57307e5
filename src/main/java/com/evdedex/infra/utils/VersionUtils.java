package com.evdedex.infra.utils;

import com.evdedex.infra.BuildConfig;

public class VersionUtils {

    /**
     * True when this SDK's version is at or above minVersion (dotted numbers, compared part by
     * part; a missing part counts as 0).
     */
    public static boolean isValidSdkVersion(String minVersion) {
        return compare(BuildConfig.VERSION_NAME, minVersion) >= 0;
    }

    private static int compare(String version, String other) {
        String[] a = version.split("\\.");
        String[] b = other.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int difference = part(a, i) - part(b, i);
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        String digits = parts[index].replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
