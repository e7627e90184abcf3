/*
 * Holds the ConcurrencyLimits attached to a scheduler or a task.
 */
package de.lanteno.scheduling;

import java.util.Set;

public interface LimitRegistry {

    void addLimit(ConcurrencyLimit limit);

    void removeLimit(ConcurrencyLimit limit);

    Set<ConcurrencyLimit> getLimits();
}
