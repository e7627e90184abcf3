package de.lanteno.apple.clip;

public class ImportOption {

    private final ImportOptionKey key;
    private final String value;

    public ImportOption(ImportOptionKey key, String value) {
        this.key = key;
        this.value = value;
    }

    public ImportOptionKey getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * Inverse of keyFromName; a new ImportOptionKey constant needs a case in both switches, or it
     * throws IllegalStateException here.
     */
    public static String keyName(ImportOptionKey key) {
        switch (key) {
            case COPY_ASSETS : return "copy assets";
            case COPY_ASSETS_LOCATION : return "copy assets location";
            case LIBRARY_LOCATION : return "library location";

            default: throw new IllegalStateException("Unknown key " + key);
        }
    }

    /**
     * Matching ignores case, so "Copy Assets" resolves too; an unknown string throws instead of
     * returning null.
     */
    public static ImportOptionKey keyFromName(String keyString) {
        switch (keyString.toLowerCase()) {
            case "copy assets" : return ImportOptionKey.COPY_ASSETS;
            case "copy assets location" : return ImportOptionKey.COPY_ASSETS_LOCATION;
            case "library location" : return ImportOptionKey.LIBRARY_LOCATION;

            default: throw new IllegalStateException("Cannot resolve key string " + keyString + " from XML");
        }
    }
}
