package de.lanteno.apple.fcpxml;

/**
 * Every constant here needs a name case in both SettingEntry switches.
 */
public enum SettingKey {

    COPY_ASSETS,
    COPY_ASSETS_LOCATION,
    LIBRARY_LOCATION
}
