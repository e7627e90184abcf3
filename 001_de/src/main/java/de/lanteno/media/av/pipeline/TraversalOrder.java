/*
 * Direction of a walk through a sequence: from first to last, or the reverse.
 */
package de.lanteno.media.av.pipeline;

public enum TraversalOrder {
    FIRST_TO_LAST,
    
    LAST_TO_FIRST
}
