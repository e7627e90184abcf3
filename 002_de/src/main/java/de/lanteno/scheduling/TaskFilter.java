/*
 * Combines a Guava task predicate with a concurrency limit in one type.
 */
package de.lanteno.scheduling;

import com.google.common.base.Predicate;

public interface TaskFilter extends Predicate<Task<?>>, ConcurrencyLimit {

}
