/*
 * Holds a fixed registry of named stream profiles, filled as the static constants are created, and
 * offers a copy of all entries and lookup by name.
 */
package de.lanteno.media.av.videolevels;

import com.google.common.collect.Iterables;

import de.lanteno.base.NamePredicates;
import de.lanteno.media.av.NamedBase;

import java.util.ArrayList;
import java.util.List;

public class StreamProfile extends NamedBase {

    /**
     * This is declared before the constants because static fields initialize in textual order and
     * create appends here; the list follows the order of the constants, with Baseline first.
     */
    private static final List<NamedBase> REGISTRY = new ArrayList<NamedBase>();

    public static final StreamProfile BASELINE = create("Baseline");
    public static final StreamProfile EXTENDED = create("Extended");
    public static final StreamProfile MAIN = create("Main");
    public static final StreamProfile HIGH = create("High");
    public static final StreamProfile HIGH_10 = create("High 10");
    public static final StreamProfile HIGH_422 = create("High 4:2:2");
    public static final StreamProfile HIGH_444 = create("High 4:4:4");

    private StreamProfile(String name) {
        super(name);
    }

    private static StreamProfile create(String name) {
        final StreamProfile sp = new StreamProfile(name);
        REGISTRY.add(sp);
        return sp;
    }

    public static List<NamedBase> getAll() {
        return new ArrayList<NamedBase>(REGISTRY);
    }

    public static NamedBase forName(String name) {
        // Iterables.find returns the first registry entry the predicate accepts and throws
        // NoSuchElementException when none does, unlike CodedProfile.forName, which returns null.
        return Iterables.find(REGISTRY, NamePredicates.byName(name));
    }

    @Override
    public String toString() {
        return getName();
    }
}
