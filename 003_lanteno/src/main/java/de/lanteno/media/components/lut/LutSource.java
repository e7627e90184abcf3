/*
 * Describes a LUT backed by a file entry. create derives an id from the entry's path and a title
 * from its file name, then sets the input curve, gamut and target curve from keywords found in
 * that title. For MANAGED entries the id drops the first two path segments; for the other origins
 * it is the full path. targetGamut is never assigned in this class, so getTargetGamut always
 * returns empty. Equality and hashing rest on the id alone.
 */
package de.lanteno.media.components.lut;

import de.lanteno.content.Entry;
import de.lanteno.content.InputSource2;
import de.lanteno.content.Path2;

import jakarta.annotation.Nonnull;

import java.util.Locale;
import java.util.Optional;

public class LutSource implements Lut {
    private final String id;
    private final Origin origin;
    private String title;
    private Entry file;
    private TransferCurve curve;
    private ColorGamut gamut;
    private TransferCurve targetCurve;
    private ColorGamut targetGamut;

    public LutSource(final String id, final Origin origin) {
        super();
        this.id = id;
        this.origin = origin;
    }

    /**
     * Defaults to Origin.MANAGED, so the id is shortened as below.
     */
    public static Lut create(final Entry file) {
        return create(file, Origin.MANAGED);
    }

    public static Lut create(final Entry file, final Origin origin) {
        Path2 path = file.getPath();
        if (origin == Origin.MANAGED) {
            // With four segments, a/b/c/d.cube becomes c/d.cube via subpath(2, 4); a path of two
            // segments or fewer keeps its full form as the id.
            if (path.getNameCount() > 2) {
                path = path.subpath(2, path.getNameCount());
            }
        }
        final String id = path.toString();

        final String title = deriveTitle(file);

        final LutSource lut = new LutSource(id, origin);
        lut.setFile(file);
        lut.setTitle(title);

        applyKnownProfile(lut, title);

        return lut;
    }

    private static void applyKnownProfile(@Nonnull final LutSource lut, final String name) {
        // Lower-cases with a fixed locale and deletes underscores, dots, pipes, hyphens and
        // whitespace, so 'S-Log3_SGamut3.Cine to 709' shrinks to 'slog3sgamut3cineto709' before
        // tokens are matched.
        final String shrink = name
                .toLowerCase(Locale.ENGLISH)
                .replaceAll("[_.|\\-\\s]*", "");

        // Log C and V-Log need their keyword, then '2' or 'to', then '709'; gamut stays unset for
        // them.
        if (shrink.contains("logc") && matchesTokens(shrink, "logc", "2|to", "709")) {
            lut.curve = TransferCurve.LOG_C;
            lut.targetCurve = TransferCurve.BT_709;
        } else if (shrink.contains("vlog") && matchesTokens(shrink, "vlog", "2|to", "709")) {
            lut.curve = TransferCurve.V_LOG;
            lut.targetCurve = TransferCurve.BT_709;
        } else if (shrink.contains("slog")) {
            // The Cine pattern is tested first because any title that fits it also fits the plain
            // S-Gamut3 pattern. Both curve-then-gamut and gamut-then-curve orders are accepted,
            // and a title containing 'slog' that fits none of the three patterns gets no profile.
            if (matchesTokens(shrink, "slog3", "sgamut3", "cine", "2|to", "709")
                    || matchesTokens(shrink, "sgamut3", "cine", "slog3", "2|to", "709")) {
                lut.curve = TransferCurve.S_LOG_3;
                lut.gamut = ColorGamut.S_GAMUT_3_CINE;
                lut.targetCurve = TransferCurve.BT_709;
            } else if (matchesTokens(shrink, "slog3", "sgamut3", "2|to", "709")
                    || matchesTokens(shrink, "sgamut3", "slog3", "2|to", "709")) {
                lut.curve = TransferCurve.S_LOG_3;
                lut.gamut = ColorGamut.S_GAMUT_3;
                lut.targetCurve = TransferCurve.BT_709;
            } else if (matchesTokens(shrink, "slog2", "sgamut", "2|to", "709")
                    || matchesTokens(shrink, "sgamut", "slog2", "2|to", "709")) {
                lut.curve = TransferCurve.S_LOG_2;
                lut.gamut = ColorGamut.S_GAMUT;
                lut.targetCurve = TransferCurve.BT_709;
            }
        }
    }

    /**
     * Requires the tokens to appear in order without overlap, because each search starts just
     * after the previous match. For a token with '|' alternatives, the first alternative found
     * wins, even if another occurs earlier. Example with 'logc2rec709' and logc, 2|to, 709: logc
     * at 0, '2' at 4, '709' at 8, so the result is true.
     */
    private static boolean matchesTokens(@Nonnull final String input, final String... tokens) {
        int searchStart = 0;

        for (final String token : tokens) {
            final String[] alternatives = token.split("\\|");
            int foundPos = -1;
            for (final String alternative : alternatives) {
                foundPos = input.indexOf(alternative, searchStart);
                if (foundPos >= 0) {
                    searchStart = foundPos + alternative.length();
                    break;
                }
            }
            if (foundPos < 0) {
                return false;
            }
        }

        return true;
    }

    @Nonnull
    private static String deriveTitle(final Entry file) {
        final String name = file.getName();
        // A null name gives an empty title, which matches no profile.
        if (name == null) {
            return "";
        }
        // Removes a trailing extension made only of ASCII letters and turns underscores into
        // spaces, so 'LogC_to_709.cube' becomes 'LogC to 709'; an extension containing a digit,
        // such as '.3dl', stays.
        return name
                .replaceAll("\\.[a-zA-Z]*$", "")
                .replaceAll("[_]", " ");
    }

    @Override
    public String getId() {
        return id;
    }

    public Origin getOrigin() {
        return origin;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Returns the Lut interface type, so chaining other LutSource setters needs a cast.
     */
    public Lut setTitle(final String title) {
        this.title = title;
        return this;
    }

    public Entry getFile() {
        return file;
    }

    public void setFile(final Entry file) {
        this.file = file;
    }

    @Override
    public InputSource2 getSource() {
        return file;
    }

    @Override
    public Optional<ColorGamut> getGamut() {
        return Optional.ofNullable(gamut);
    }

    @Override
    public Optional<ColorGamut> getTargetGamut() {
        return Optional.ofNullable(targetGamut);
    }

    @Override
    public Optional<TransferCurve> getCurve() {
        return Optional.ofNullable(curve);
    }

    @Override
    public Optional<TransferCurve> getTargetCurve() {
        return Optional.ofNullable(targetCurve);
    }

    @Override
    public String toString() {
        return "LutSource{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final LutSource lutSource = (LutSource) o;

        return getId() != null ? getId().equals(lutSource.getId()) : lutSource.getId() == null;
    }

    @Override
    public int hashCode() {
        return getId() != null ? getId().hashCode() : 0;
    }

    /**
     * MANAGED is the only origin that changes how create builds the id.
     */
    public enum Origin {
        MANAGED, EXTERNAL, SIDECAR
    }
}
