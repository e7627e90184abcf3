package de.lanteno.apple.clip;

/**
 * Every constant needs a string form in both ImportOption switches.
 */
public enum ImportOptionKey {

    COPY_ASSETS,
    COPY_ASSETS_LOCATION,
    LIBRARY_LOCATION
}
