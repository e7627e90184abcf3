/*
 * Keeps a fixed registry of named profiles, filled as the static constants are created, and offers
 * lookup by exact name plus a copy of all entries.
 */
package de.lanteno.media.av.codedlevels;

import de.lanteno.media.av.NamedBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class CodedProfile extends NamedBase {

    /**
     * This must stay declared before MAIN and MAIN_10, because static fields initialize in textual
     * order and create adds to this list.
     */
    private static final List<CodedProfile> REGISTRY = new ArrayList<>();

    public static final CodedProfile MAIN = create("Main");
    public static final CodedProfile MAIN_10 = create("Main10");

    protected CodedProfile(String name) {
        super(name);
    }

    private static CodedProfile create(String name) {
        final CodedProfile sp = new CodedProfile(name);
        REGISTRY.add(sp);
        return sp;
    }

    public static List<NamedBase> getAll() {
        return new ArrayList<NamedBase>(REGISTRY);
    }

    public static CodedProfile forName(String name) {
        // Returns the first profile whose name equals the argument, or null when none does; for
        // example, "Main10" gives MAIN_10.
        Optional<CodedProfile> result = REGISTRY.stream().filter(p -> p.getName().equals(name)).findFirst();
        return result.orElse(null);
    }

    @Override
    public String toString() {
        return getName();
    }
}
