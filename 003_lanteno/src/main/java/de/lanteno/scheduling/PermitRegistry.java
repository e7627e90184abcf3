/*
 * Declares adding, removing and listing Permits, listed as a set.
 */
package de.lanteno.scheduling;

import java.util.Set;

public interface PermitRegistry {
    void addPermit(Permit permit);

    void removePermit(Permit permit);

    Set<Permit> getPermits();
}
