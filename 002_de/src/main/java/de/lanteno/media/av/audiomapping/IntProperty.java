package de.lanteno.media.av.audiomapping;

import de.lanteno.property.Property2;

/**
 * Filter whose setting is exposed as one integer property.
 */
public interface IntProperty extends Filter {
    Property2<Integer> getValue();
}
