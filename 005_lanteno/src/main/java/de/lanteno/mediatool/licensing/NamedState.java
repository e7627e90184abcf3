package de.lanteno.mediatool.licensing;

import javax.annotation.Nonnull;

/**
 * Gives a state a name that other code can refer to. Implementations must never return null.
 */
public interface NamedState {
   @Nonnull
   String getStateName();
}
