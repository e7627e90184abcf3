/*
 * Common id accessor; Task and TaskGroup default it to their typed ids.
 */
package de.lanteno.scheduling;

public interface Identifiable {

    Id getId();

}
