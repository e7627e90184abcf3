/*
 * Process-wide FutureHandler slot guarded by the class lock.
 */
package de.lanteno.scheduling;

import de.lanteno.task.FutureHandler;

public class SchedulerRegistry {

    private static FutureHandler handler;

    public static synchronized FutureHandler getHandler() {
        // Creates a DefaultFutureHandler on first read; after setHandler(null) the next read
        // creates a fresh one.
        return handler != null ? handler : (handler = new DefaultFutureHandler());
    }

    public static synchronized void setHandler(FutureHandler handler) {
        SchedulerRegistry.handler = handler;
    }

    private SchedulerRegistry() {
    }

}
