/*
 * Holds one process-wide ContextResolver behind class-synchronized accessors, lazily creating a
 * default on first read.
 */
package de.lanteno.scheduling;

import de.lanteno.progress.ContextResolver;
import de.lanteno.progress.ProgressReporter;
import de.lanteno.progress.ThrottledReporter;

import java.util.concurrent.Future;

public class HandlerHolder
{
  private static ContextResolver handler;

  public synchronized static ContextResolver getHandler()
  {
    if (handler != null) {
      return handler;
    }
    // The default resolves every future to ThrottledReporter.wrap of a null reporter; after
    // setHandler(null), the next read builds this default again.
    handler = new ContextResolver()
    {
      @Override
      public ProgressReporter resolve(Future<?> callable)
      {
        return ThrottledReporter.wrap((ProgressReporter) null);
      }
    };
    return handler;
  }

  public synchronized static void setHandler(ContextResolver callableInt)
  {
    handler = callableInt;
  }

  private HandlerHolder()
  {
  }
}
