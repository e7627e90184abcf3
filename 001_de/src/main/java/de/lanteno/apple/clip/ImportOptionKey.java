package de.lanteno.apple.clip;

/**
 * Keys of the import-options element of an FCPXML document; the name is the key as written.
 */
public enum ImportOptionKey {
    COPY_ASSETS("copy assets"),
    SUPPRESS_WARNINGS("suppress warnings"),
    LIBRARY_LOCATION("library location");

    private final String name;

    ImportOptionKey(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
