package de.lanteno.apple.clip;

import java.util.Objects;

/**
 * One option of an FCPXML import-options element: a key and its value.
 */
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

    public static String keyName(ImportOptionKey key) {
        return key.getName();
    }

    /**
     * The key written under this name, or null for a key this codec does not know.
     */
    public static ImportOptionKey keyFromName(String name) {
        for (ImportOptionKey key : ImportOptionKey.values()) {
            if (key.getName().equals(name)) {
                return key;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImportOption)) return false;
        ImportOption that = (ImportOption) o;
        return key == that.key && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }
}
