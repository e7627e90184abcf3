/*
 * Navigation compares places with equals, so each subclass defines it.
 */
package de.lanteno.ui.place;

public abstract class Place {
    public static final Place NOWHERE = new NullPlace();

    @Override
    public abstract boolean equals(Object obj);
}
