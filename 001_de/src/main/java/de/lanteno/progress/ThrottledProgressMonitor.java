/*
 * Converts work counted in arbitrary units into a fixed budget of 1000 units on a wrapped monitor.
 * Raw work is scaled proportionally and capped at the raw total, and reportedWork tracks how much
 * of the budget has already been sent. Sub-monitors take a share of the parent's budget for a
 * nested step. The parent's next worked, done or createSubMonitor call closes any open child, so
 * the child's unsent share is flushed.
 */
package de.lanteno.progress;

import com.google.common.base.Preconditions;

public class ThrottledProgressMonitor
  implements ProgressMonitor
{
  private static final int SCALE = 1000;
  /**
   * scaledTotal is the budget on the delegate, reportedWork the part of it already sent, rawTotal
   * the caller's total, and rawWorked the raw units counted so far.
   */
  private long scaledTotal = 0L;
  private long reportedWork = 0L;
  private long rawTotal = 0L;
  private long rawWorked = 0L;
  private ThrottledProgressMonitor subMonitor = null;

  private ThrottledProgressMonitor(ProgressMonitor delegate, long scaledWork, long totalWork)
  {
    Preconditions.checkNotNull(delegate);
    this.delegate = delegate;
    this.scaledTotal = scaledWork;
    this.rawTotal = totalWork;
  }

  public static ThrottledProgressMonitor wrap(ProgressMonitor monitor)
  {
    return wrap(monitor, 0L);
  }

  public static ThrottledProgressMonitor wrap(ProgressMonitor monitor, long totalWork)
  {
    return wrap(monitor, "", totalWork);
  }

  public static ThrottledProgressMonitor wrap(ProgressMonitor monitor, String taskName, long totalWork)
  {
    if (monitor == null) {
      monitor = new NullProgressMonitor();
    }
    // An existing throttled monitor is reused rather than wrapped again. Its beginTask restarts it
    // with the new total inside whatever budget remains.
    if ((monitor instanceof ThrottledProgressMonitor)) {
      monitor.beginTask(taskName, totalWork);
      return (ThrottledProgressMonitor)monitor;
    }
    // Only a new wrapper starts the delegate's task. It passes -1 through when the total is
    // unknown; otherwise the delegate gets 1000 units.
    monitor.beginTask(taskName, totalWork == -1L ? -1L : SCALE);
    return new ThrottledProgressMonitor(monitor, SCALE, totalWork);
  }

  private ProgressMonitor delegate = null;
  private String label;

  public void beginTask(String taskName, long totalWork)
  {
    subTask(taskName);
    restart(totalWork);
  }

  public ThrottledProgressMonitor restart(long newTotalWork) {
    newTotalWork = Math.max(0L, newTotalWork);
    // Work already sent is removed from the budget, so the new total is spread over what remains.
    // For example, a budget of 1000 with 300 sent leaves 700. A negative total becomes 0, and
    // scaleWork then sends nothing.
    this.scaledTotal -= this.reportedWork;
    this.reportedWork = 0L;
    this.rawTotal = newTotalWork;
    this.rawWorked = 0L;
    return this;
  }

  public void done() {
    finishChild();
    // Sends whatever is left of the budget so the delegate reaches this monitor's full share; for
    // example, 1000 minus 640 sent gives 360.
    long toWork = this.scaledTotal - this.reportedWork;
    if (toWork > 0L)
      this.delegate.worked(toWork);
    this.reportedWork = this.scaledTotal;
  }

  public void setMessage(String message)
  {
    this.delegate.setMessage(message);
  }

  public void worked(long totalUnits) {
    finishChild();
    // Negative amounts count as zero, and an open child is closed before the new work is counted.
    long work = scaleWork(Math.max(0L, totalUnits));
    if (work != 0L)
      this.delegate.worked(work);
  }

  private long scaleWork(long work)
  {
    // A zero budget or zero raw total reports nothing, which also avoids dividing by zero.
    if ((this.scaledTotal == 0L) || (this.rawTotal == 0L)) {
      return 0L;
    }
    this.rawWorked += work;

    if (this.rawWorked > this.rawTotal) {
      this.rawWorked = this.rawTotal;
    }
    // Sending the difference from the running planned amount avoids losing rounding. With a budget
    // of 1000 and a raw total of 3, the planned amounts are 333, 666 and 1000, so the increments
    // sent are 333, 333 and 334.
    long plannedReported = this.scaledTotal * this.rawWorked / this.rawTotal;

    long result = plannedReported - this.reportedWork;
    this.reportedWork = plannedReported;
    return result;
  }

  public ThrottledProgressMonitor createSubMonitor(long totalWork)
  {
    finishChild();
    // The child's budget is the parent's scaled share of totalWork raw units, counted as already
    // reported by the parent. The child spreads that share over its own totalWork units. For
    // example, a parent with 1000 over 10 units gives createSubMonitor(4) a budget of 400, and the
    // child then reports 100 per unit.
    this.subMonitor = new ThrottledProgressMonitor(this.delegate, scaleWork(totalWork), totalWork);
    return this.subMonitor;
  }

  private void finishChild() {
    if (this.subMonitor != null) {
      ThrottledProgressMonitor child = this.subMonitor;
      // The field is cleared before done, so the same child is never finished twice.
      this.subMonitor = null;
      child.done();
    }
  }

  public void subTask(String label) {
    this.delegate.subTask(label);
  }
}
