package de.lanteno.progress;

/**
 * Progress context handles that reports state from running processes to some interested onlookers
 * An operation that wants to report on its state should accept an ProgressReporter as a parameter and reports
 * its state using begin(), reports and advances (if possible)
 *
 *  At the end, finish() is called. After finish() was called, no more progress is reported
 */
public interface ProgressReporter {

  /**
   * Budget indicating that the amount of work cannot be estimated
   */
  long UNLIMITED = -1;

  /**
   * Indicates the beginning of an operation
   * @param budget total number of steps and target-steps
   * @param message an optional text describing the operation starting
   */
  void begin(String message, long budget);

  /**
   * Indicates the end of activity on this event
   */
  void finish();

  /**
   * Reports something that happened while executing
   */
  void report(String s);


  /**
   * Reports the processing of steps
   * @param budget number of additional steps processed
   */
  void advance(long budget);

  /**
   * Changes the name of this operation
   */
  void setName(String message);
}
