/*
 * Monitor that ignores every call; ThrottledProgressMonitor.wrap substitutes it for a null
 * monitor.
 */
package de.lanteno.progress;

final class NullProgressMonitor
  implements ProgressMonitor
{
  public void beginTask(String taskName, long totalWork)
  {
  }
  public void done() {
  }
  public void setMessage(String message) {
  }
  public void worked(long totalUnits) {
  }
  public void subTask(String name) {
  }
}
