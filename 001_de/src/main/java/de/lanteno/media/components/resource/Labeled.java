/*
 * Gives a resource a display label that is separate from its name.
 */
package de.lanteno.media.components.resource;

public interface Labeled {

    String getLabel();

}
