/*
 * Keeps a fixed registry of the video profiles Main and Main10, with a copy of the whole registry
 * and lookup by exact name. Each instance is created through register, which appends it to the
 * shared static list in declaration order.
 */
package de.lanteno.media.av.codec2;

import de.lanteno.media.av.Named2;

import java.util.ArrayList;
import java.util.List;

public class VideoProfile extends  Named2  {
    /**
     * Must stay declared above the constants, since static fields initialise in textual order and
     * register would otherwise add to a null list.
     */
    private static final List<VideoProfile> PROFILES = new ArrayList<>();
    public static final VideoProfile MAIN_PROFILE = register("Main");
    public static final VideoProfile MAIN10_PROFILE = register("Main10");

    protected VideoProfile(String name) {
        super(name);
    }

    private static VideoProfile register(final String name) {
        final VideoProfile profile = new VideoProfile(name);
        PROFILES.add(profile);
        return profile;
    }

    public static List<Named2> getAll() {
        // Returns a new list, so callers can change it without touching the registry.
        return new ArrayList<>(PROFILES);
    }

    public static VideoProfile byName(final String name) {
        // The name match is exact and case-sensitive; no match, a null name included, yields null.
        return PROFILES.stream().filter(profile -> profile.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public String toString() {
        return getName();
    }

}
