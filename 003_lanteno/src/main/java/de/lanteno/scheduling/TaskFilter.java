/*
 * Combines a Guava predicate over tasks with a Permit, so one object both selects tasks and acts
 * as a permit.
 */
package de.lanteno.scheduling;

import com.google.common.base.Predicate;

public interface TaskFilter extends Predicate<Task<?>>, Permit
{
}
