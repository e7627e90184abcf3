/*
 * Fallback FutureHandler that SchedulerRegistry creates lazily; handle ignores the future and
 * passes a null Handle to Handles.of.
 */
package de.lanteno.scheduling;

import de.lanteno.task.FutureHandler;
import de.lanteno.task.Handle;
import de.lanteno.task.Handles;

import java.util.concurrent.Future;

final class DefaultFutureHandler implements FutureHandler {

    @Override
    public Handle handle(Future<?> future) {
        return Handles.of((Handle) null);
    }

}
