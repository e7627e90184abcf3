/*
 * Defines a fixed set of named profiles, each optionally paired with a pixel format, and lets
 * callers look one up by name. Each constructor call appends the new instance to a static
 * registry. The registry is declared above the constants so that it already exists when their
 * initialisers run during class initialisation.
 */
package de.lanteno.media.av.dnxhd;

import de.lanteno.media.av.NamedBase;
import de.lanteno.media.av.PixelFormat;

import java.util.ArrayList;
import java.util.List;

public class DnxProfile extends NamedBase {

    private static final List<DnxProfile> registry = new ArrayList<>();

    /**
     * Has a null pixel format, so getPixelFormat returns null for this profile.
     */
    public static final DnxProfile DNXHD = new DnxProfile("DNxHD", null);

    public static final DnxProfile DNXHR_LB = new DnxProfile("DNxHR LB", PixelFormat.YUV422P);

    public static final DnxProfile DNXHR_SQ = new DnxProfile("DNxHR SQ", PixelFormat.YUV422P);

    public static final DnxProfile DNXHR_HQ = new DnxProfile("DNxHR HQ", PixelFormat.YUV422P);

    public static final DnxProfile DNXHR_HQX = new DnxProfile("DNxHR HQX", PixelFormat.YUV422P10LE);

    public static final DnxProfile DNXHR_444 = new DnxProfile("DNxHR 444", PixelFormat.YUV444P10LE);

    private final PixelFormat pixelFormat;

    private DnxProfile(String name, PixelFormat pixelFormat) {
        super(name);
        this.pixelFormat = pixelFormat;
        registry.add(this);
    }

    public PixelFormat getPixelFormat() {
        return pixelFormat;
    }

    @Override
    public String toString() {
        return getName();
    }

    public static DnxProfile fromName(String name) {
        // Matches with equals, so the match is exact and case-sensitive; an unknown or null name
        // returns null.
        return registry.stream().filter(n -> n.getName().equals(name)).findFirst().orElse(null);
    }
}
