/*
 * Direction in which Pipeline.traverse visits elements.
 */
package de.lanteno.media.av.pipeline;

public enum FlowOrder {FIRST_TO_LAST, LAST_TO_FIRST};
