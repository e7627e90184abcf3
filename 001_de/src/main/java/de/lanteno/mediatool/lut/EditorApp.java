/*
 * Enumerates the three editors whose LUT folders can be synced, pairing a display name, also used
 * to label external folders, with the settings key that holds its sync flag.
 */
package de.lanteno.mediatool.lut;

public enum EditorApp {

    FCPX("Final Cut Pro", "luts.syncFCPX"),
    DAVINCI_RESOLVE("DaVinci Resolve", "luts.syncResolve"),
    PREMIERE_PRO("Premiere Pro", "luts.syncPremierePro");

    private final String displayName;
    private final String syncKey;

    EditorApp(String displayName, String syncKey) {
        this.displayName = displayName;
        this.syncKey = syncKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getSyncKey() {
        return syncKey;
    }
}
