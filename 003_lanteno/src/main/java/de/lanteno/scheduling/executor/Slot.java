/*
 * Declares binding to a Schedule and reading the bound Schedule back.
 */
package de.lanteno.scheduling.executor;

import de.lanteno.scheduling.Schedule;

public interface Slot {
    public abstract void bind(Schedule target);

    public abstract Schedule target();
}
