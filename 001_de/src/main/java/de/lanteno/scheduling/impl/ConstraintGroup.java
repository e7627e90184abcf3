/*
 * Combines several constraints into one that holds only while every member holds. acquire asks the
 * members one by one, and if one refuses or throws it gives back the members it already took.
 * release gives back all of them. Errors are logged, and the last one is rethrown wrapped in a
 * RuntimeException after the loop ends.
 */
package de.lanteno.scheduling.impl;

import com.google.common.base.Preconditions;

import de.lanteno.scheduling.Constraint;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal constraint composite.
 */
final class ConstraintGroup implements Constraint {

    /**
     * Iterated in the set's own order. An empty set makes acquire return true and makes release do
     * nothing.
     */
    private final Set<Constraint> constraints;
    private final Logger log = LoggerFactory.getLogger(getClass().getName());

    ConstraintGroup(Set<Constraint> constraints) {
        Preconditions.checkNotNull(constraints, "no constraints");
        this.constraints = constraints;
    }

    public boolean acquire() {
        // Only members that returned true are added here, so a member that refused or threw is
        // never released.
        List<Constraint> acquired = new ArrayList<Constraint>();

        Throwable cause = null;
        boolean result = true;
        for (Constraint constraint : constraints) {
            try {
                result = constraint.acquire();
                if (result) {
                    acquired.add(constraint);
                } else {
                    break;
                }
            } catch (Throwable e) {
                log.error("Unable to acquire run permission for constraint " + constraint, e);
                cause = e;
                result = false;
                break;
            }
        }

        // Example: with A, B and C, where B returns false, C is never asked. A is released and
        // false is returned without an exception.
        if (!result) {
            for (Constraint constraint : acquired) {
                try {
                    constraint.release();
                } catch (Throwable e) {
                    log.error("Unable to release run permission for constraint " + constraint, e);
                    // A release error replaces any earlier acquire error as the cause that is
                    // rethrown.
                    cause = e;
                }
            }
            if (null != cause) {
                throw new RuntimeException(cause);
            }
        }
        return result;
    }

    public void release() {
        Throwable cause = null;
        // Every member is released even if an earlier one throws, and only the last error is
        // rethrown.
        for (Constraint constraint : constraints) {
            try {
                constraint.release();
            } catch (Throwable throwable) {
                log.error("unable to release constraint " + constraint, throwable);
                cause = throwable;
            }
        }
        if (cause != null) {
            throw new RuntimeException(cause);
        }
    }
}
