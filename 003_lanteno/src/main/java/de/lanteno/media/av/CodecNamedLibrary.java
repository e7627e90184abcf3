/*
 * Abstract named wrapper tying a codec to the library that provides it. The constructor validates
 * all three values once, and the fields are final, so every getter returns the values checked
 * there. nameComparator orders instances case-insensitively by name.
 */
package de.lanteno.media.av;

import com.google.common.base.Preconditions;

import de.lanteno.base.EmptyChecks;
import de.lanteno.base.Named2;

import java.util.Comparator;

public abstract class CodecNamedLibrary implements Named2 {

    private final Codec2 codec;

    private final String libraryName;

    private final String name;

    /**
     * A null codec fails via Guava's checkNotNull with a NullPointerException before any field is
     * assigned.
     */
    protected CodecNamedLibrary(Codec2 codec, String libraryName, String name) {
        Preconditions.checkNotNull(codec, "Encoder must have a codec");
        EmptyChecks.requireNonEmptyWithMessage(libraryName, "Library name required");
        EmptyChecks.requireNonEmptyWithMessage(name, "Name required");
        this.codec = codec;
        this.libraryName = libraryName;
        this.name = name;
    }

    public Codec2 getCodec() {
        return codec;
    }

    public String getLibraryName() {
        return libraryName;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Only the name is shown; the library name is left out.
     */
    @Override
    public String toString() {
        return name;
    }

    public static Comparator<CodecNamedLibrary> nameComparator() {
        return new Comparator<CodecNamedLibrary>() {
            public int compareNames(CodecNamedLibrary e1, CodecNamedLibrary e2) {
                Preconditions.checkNotNull(e1);
                Preconditions.checkNotNull(e2);
                // Both names are lowercased with the default locale before comparing, so "alpha"
                // sorts before "Zeta", unlike a plain compareTo where uppercase 'Z' precedes 'a';
                // null arguments throw NullPointerException.
                return e1.getName().toLowerCase().compareTo(e2.getName().toLowerCase());
            }

            @Override
            public int compare(CodecNamedLibrary e1, CodecNamedLibrary e2) {
                return compareNames(e1, e2);
            }
        };
    }
}
