/*
 * Guava predicate matching a job group whose name equals the stored name; Objects.equal also
 * treats two null names as equal.
 */
package de.lanteno.scheduling.impl;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;

import de.lanteno.scheduling.JobGroup;

class GroupNamePredicate implements Predicate<JobGroup> {
	final String groupName;
	final SchedulerImpl scheduler;

	GroupNamePredicate(final SchedulerImpl scheduler, final String groupName) {
		this.scheduler = scheduler;
		this.groupName = groupName;
	}

	@Override
	public boolean apply(final JobGroup input) {
		return Objects.equal(input.getName(), groupName);
	}
}
