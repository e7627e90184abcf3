package de.lanteno.progress;

import java.util.concurrent.Future;

/**
 * Maps a Future to the reporter of the task behind it.
 */
public interface ContextResolver {

  /**
   * Resolves a Future to an ProgressReporter, if possible.
   * returns an ProgressReporter or null if future cannot be associated with a reporter.
   */
  ProgressReporter resolve(Future<?> target);
}
