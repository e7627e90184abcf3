/*
 * Wraps a string id that names which LUT to apply, with five reserved ids starting with '::' for
 * the automatic, none, embedded, sidecar and metadata choices. Any other id passed to of is kept
 * as a plain LUT id. Each factory call builds a new instance, so options must be compared with
 * equals, which, like hashCode, uses only the id.
 */
package de.lanteno.media.components.lut;

import jakarta.annotation.Nonnull;

public class LutOption {

    /**
     * A LUT id equal to one of these strings is reported by the matching is method as that special
     * option.
     */
    private static final String AUTOMATIC_ID = "::automatic";
    private static final String NONE_ID = "::none";
    private static final String EMBEDDED_ID = "::embedded";
    private static final String SIDECAR_ID = "::sidecar";
    private static final String METADATA_ID = "::metadata";

    @Nonnull
    private final String id;

    private LutOption(@Nonnull final String id) {
        super();
        this.id = id;
    }

    @Nonnull
    public static LutOption of(@Nonnull final String id) {
        return new LutOption(id);
    }

    @Nonnull
    public static LutOption automatic() {
        return of(AUTOMATIC_ID);
    }

    @Nonnull
    public static LutOption none() {
        return of(NONE_ID);
    }

    @Nonnull
    public static LutOption embedded() {
        return of(EMBEDDED_ID);
    }

    @Nonnull
    public static LutOption sidecar() {
        return of(SIDECAR_ID);
    }

    @Nonnull
    public static LutOption metadata() {
        return of(METADATA_ID);
    }

    public String getId() {
        return this.id;
    }

    public boolean isAutomatic() {
        return this.id.equals(AUTOMATIC_ID);
    }

    public boolean isNone() {
        return this.id.equals(NONE_ID);
    }

    public boolean isEmbedded() {
        return this.id.equals(EMBEDDED_ID);
    }

    public boolean isSidecar() {
        return this.id.equals(SIDECAR_ID);
    }

    public boolean isMetadata() {
        return this.id.equals(METADATA_ID);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        // Uses instanceof rather than an exact class check; with a private constructor, only code
        // in this class creates instances.
        if (!(obj instanceof LutOption)) return false;

        final LutOption that = (LutOption) obj;

        return this.getId().equals(that.getId());
    }

    @Override
    public int hashCode() {
        return this.getId().hashCode();
    }

    @Override
    public String toString() {
        return "LutOption{" +
                "id='" + id + '\'' +
                '}';
    }
}
