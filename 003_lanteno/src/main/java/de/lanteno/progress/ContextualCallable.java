package de.lanteno.progress;

/**
 * A lambda interface for lambdas that take an additional progress indicator
 * during execution
 */
public interface ContextualCallable<V> {
  /**
   * Runs the task, reporting its progress to the given reporter.
   */
  V run(ProgressReporter progress) throws Exception;
}
