/*
 * Adapts between plain Callables and ContextualCallables that take a ProgressReporter. wrap lets a
 * Callable run where a ContextualCallable is expected. toCallable binds a ContextualCallable to a
 * fixed reporter so it can run as a plain Callable. Both finish their reporter after the task
 * ends, even when it throws.
 */
package de.lanteno.progress;

import java.util.concurrent.Callable;

public class ContextualCallables {

  public static <V> ContextualCallable<V> wrap(Callable<V> target) {
    return new ContextualCallable<V>() {
      @Override
      public V run(ProgressReporter progress) throws Exception {
        // A null progress becomes a no-op reporter. The target never sees this wrapper; it only
        // ensures the finally block below drives the reporter's remaining steps.
        ProgressReporter context = ThrottledReporter.wrapWithLimit(progress, ProgressReporter.UNLIMITED);
        try {
          return target.call();
        } finally {
          context.finish();
        }
      }
    };
  }

  /**
   * Binds a ContextualCallable to a progress reporter, so that it can be run
   * as a plain Callable.
   */
  private static class ContextBoundCallable<V> implements Callable<V> {

    private final ProgressReporter context;
    private final ContextualCallable<V> task;

    public ContextBoundCallable(ContextualCallable<V> task, ProgressReporter context) {
      this.task = task;
      this.context = context;
    }

    @Override
    public V call() throws Exception {
      try {
        return task.run(context);
      } finally {
        // A null context is allowed: the task then runs with null and nothing is finished.
        if (context != null) {
          context.finish(); // ensure we close after execution
        }
      }
    }
  }

  public static <V> Callable<V> toCallable(ContextualCallable<V> task, ProgressReporter context) {
    return new ContextBoundCallable<>(task, context);
  }

}
