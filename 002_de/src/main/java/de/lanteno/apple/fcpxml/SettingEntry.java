/*
 * Pairs a SettingKey with its string value. The static methods map each key to a lowercase name
 * and back, so names read from XML resolve to keys.
 */
package de.lanteno.apple.fcpxml;

public class SettingEntry {

    private final SettingKey key;
    private final String value;

    public SettingEntry(SettingKey key, String value) {
        this.key = key;
        this.value = value;
    }

    public SettingKey getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * Inverse of keyFromName; a new SettingKey constant needs a case in both switches, or it
     * throws IllegalStateException here.
     */
    public static String keyName(SettingKey key) {
        switch (key) {
            case COPY_ASSETS : return "copy assets";
            case COPY_ASSETS_LOCATION : return "copy assets location";
            case LIBRARY_LOCATION : return "library location";

            default: throw new IllegalStateException("Unknown key " + key);
        }
    }

    /**
     * The input is lowercased first, so "Copy Assets" still resolves to COPY_ASSETS. A null string
     * throws NullPointerException, and any other unmatched name throws IllegalStateException.
     */
    public static SettingKey keyFromName(String keyString) {
        switch (keyString.toLowerCase()) {
            case "copy assets" : return SettingKey.COPY_ASSETS;
            case "copy assets location" : return SettingKey.COPY_ASSETS_LOCATION;
            case "library location" : return SettingKey.LIBRARY_LOCATION;

            default: throw new IllegalStateException("Cannot resolve key string " + keyString + " from XML");
        }
    }
}
