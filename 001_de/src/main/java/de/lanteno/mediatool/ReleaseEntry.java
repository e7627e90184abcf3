/*
 * Holds one version with the local date it was released. ReleaseDates keeps an array of these and
 * matches only major and minor when looking one up.
 */
package de.lanteno.mediatool;

import java.time.LocalDate;

import javax.annotation.Nonnull;

import de.lanteno.base.Version;

final class ReleaseEntry {
    private final Version version;
    private final LocalDate date;

    public ReleaseEntry(@Nonnull Version version, @Nonnull LocalDate date) {
        this.version = version;
        this.date = date;
    }

    @Nonnull
    public Version getVersion() {
        return version;
    }

    @Nonnull
    public LocalDate getDate() {
        return date;
    }
}
