/*
 * Keeps a fixed registry of ProRes profiles, each pairing a display name with a pixel format and a
 * four-character code. Every constant is built through create, which appends it to a static list
 * during class initialization, and the lookup methods search that list in declaration order.
 * fromName and fromFourCC differ on a miss: the first throws, the second returns null.
 */
package de.lanteno.media.av.prores;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import de.lanteno.base.Predicates2;
import de.lanteno.media.av.NamedBase;
import de.lanteno.media.av.PixelFormat;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unused", "SpellCheckingInspection"})
public class ProResProfile extends NamedBase {
    // Must stay declared above the constants: static fields initialize in text order, and create
    // would hit a null list if this came later.
    private static final List<ProResProfile> profiles = new ArrayList<>();

    public static final ProResProfile PRORES_422_HQ = create("ProRes 422 HQ", PixelFormat.YUV422P10LE, "apch");
    public static final ProResProfile PRORES_422 = create("ProRes 422", PixelFormat.YUV422P10LE, "apcn");
    public static final ProResProfile PRORES_422_LT = create("ProRes 422 LT", PixelFormat.YUV422P10LE, "apcs");
    public static final ProResProfile PRORES_422_PROXY = create("ProRes 422 Proxy", PixelFormat.YUV422P10LE, "apco");
    public static final ProResProfile PRORES_4444 = create("ProRes 4444", PixelFormat.AYUV64LE, "ap4h");
    public static final ProResProfile PRORES_4444_XQ = create("ProRes 4444 XQ", PixelFormat.AYUV64LE, "ap4x");

    private final PixelFormat pixelFormat;
    private final String fourCC;

    private ProResProfile(String name, PixelFormat pixelFormat, String fourCC) {
        super(name);
        this.pixelFormat = pixelFormat;
        this.fourCC = fourCC;
    }

    public PixelFormat getPixelFormat() {
        return pixelFormat;
    }

    public String getFourCC() {
        return fourCC;
    }

    private static ProResProfile create(String name, PixelFormat pixelFormat, String fourCC) {
        final ProResProfile profile = new ProResProfile(name, pixelFormat, fourCC);
        profiles.add(profile);
        return profile;
    }

    public static List<ProResProfile> values() {
        // Returns a copy, so callers can change the result without touching the registry.
        return new ArrayList<>(profiles);
    }

    public static ProResProfile fromName(String name) {
        // Guava's find with no default throws NoSuchElementException when no profile matches.
        return Iterables.find(profiles, Predicates2.nameEquals(name));
    }

    public static ProResProfile fromFourCC(final String fourCC) {
        // Passing null as the default makes a miss return null; a null fourCC matches nothing,
        // since equals(null) is false.
        return Iterables.<ProResProfile>find(profiles, new Predicate<ProResProfile>() {
            @Override
            public boolean apply(ProResProfile profile) {
                return  profile.getFourCC().equals(fourCC);
            }
        }, null);
    }

    @Override
    public String toString() {
        // Prints the profile's display name alone.
        return getName();
    }
}
