/*
 * Wraps a non-null string, rejected at creation; equality is by identity because equals is not
 * overridden.
 */
package de.lanteno.media.av.metadata2;

import com.google.common.base.Preconditions;

public class Name {
    private final String name;

    private Name(String name) {
        Preconditions.checkNotNull(name, "name is null");
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static Name of(String name) {
        return new Name(name);
    }
}
