/*
 * Filter that exposes a single integer attribute through getValue.
 */
package de.lanteno.media.av.audiomapping;

import de.lanteno.attribute.Attribute2;

public interface IntProperty extends Filter {
    Attribute2<Integer> getValue();
}
