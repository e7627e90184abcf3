package de.lanteno.swing;

/**
 * Candidate placements of a popup relative to an origin rectangle. {@link WindowUtils#computePosition} tries them in the given order and
 * uses the first one at which the popup lies fully on screen.
 */
public enum Position {
    /**
     * Declaration order has no effect; callers pass the order to try.
     */
    LEFT, RIGHT, ABOVE, UNDERNEATH, OVER
}
