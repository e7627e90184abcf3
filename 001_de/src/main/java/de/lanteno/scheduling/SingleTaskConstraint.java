package de.lanteno.scheduling;

import com.google.common.base.Predicate;

/**
 * A constraint that the scheduler adds only to the jobs it applies to.
 */
public interface SingleTaskConstraint extends Constraint, Predicate<Job<?>> {
}
