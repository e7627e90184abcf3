package de.lanteno.media.components.metadata;

/**
 * The constant name is stored as a string setting and read back with valueOf.
 */
public enum MetadataStorage {
    /**
     * In the hidden store.
     */
    HIDDEN,
    /**
     * In the per-item folder of the system app storage.
     */
    LOCAL,
    /**
     * In the custom folder set in the settings.
     */
    CUSTOM
}
