/*
 * Empty interface that declares no methods or constants.
 */
package de.lanteno.media.components.index;

public interface IndexingHandle {
}
