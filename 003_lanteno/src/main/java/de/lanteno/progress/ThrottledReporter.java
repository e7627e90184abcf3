/*
 * Maps progress measured in caller units onto a fixed span of delegate steps, so the delegate sees
 * proportional advances whatever the caller's step count. Each reporter tracks its output span
 * (budget), the output already passed on (reported), the caller's expected step count (limit) and
 * the caller steps counted so far (accrued). fork hands part of the span to a child reporter. The
 * child is finished on the parent's next advance, fork or finish, so at most one child is active
 * at a time.
 */
package de.lanteno.progress;

import com.google.common.base.Preconditions;

/**
 * Reporter that maps the progress of an operation onto a fixed number of steps
 * of its delegate and supports forking sub-reporters.
 */
public class ThrottledReporter implements ProgressReporter {

    private static final int INTERVAL_MS = 1000;

    /**
     * Stands in when wrapWithLabel gets a null delegate, so callers never need to check for null.
     */
    private static final class NoOpReporter  implements ProgressReporter {

      @Override
      public void begin(String message, long budget) {

      }

      @Override
      public void finish() {

      }

      @Override
      public void report(String s) {

      }

      @Override
      public void advance(long budget) {

      }

      @Override
      public void setName(String message) {

      }
    }
    /**
     * Output steps this reporter may send to its delegate in total.
     */
    private long budget = 0;
    private long reported = 0;
    /**
     * Caller steps that correspond to the full budget; zero means advances send nothing until
     * finish.
     */
    private long limit = 0;
    private long accrued = 0;

    private ThrottledReporter child = null;

    private ThrottledReporter(ProgressReporter delegate, long budget, long limit) {
      Preconditions.checkNotNull(delegate);
      this.delegate = delegate;
      this.budget = budget;
      this.limit = limit;
    }

  /**
   * With limit 0, every advance sends 0 steps, and finish sends all 1000 at once.
   */
  public static ThrottledReporter wrap(ProgressReporter delegate) {
    return wrapWithLimit(delegate, 0);
  }

  public static ThrottledReporter wrapWithLimit(ProgressReporter delegate, long budget) {
    return wrapWithLabel(delegate, "", budget);
  }

  public static ThrottledReporter wrapWithLabel(ProgressReporter delegate, String message, long budget) {
    if (delegate == null) {
      delegate = new NoOpReporter();
    }
      // An existing ThrottledReporter is reused and restarted via begin, not nested inside another
      // wrapper.
      if (delegate instanceof ThrottledReporter) {
        delegate.begin(message, budget);
        return (ThrottledReporter) delegate;
      } else {
        // The delegate is told to expect INTERVAL_MS steps, or UNLIMITED if the caller's budget is
        // unknown.
        delegate.begin(message, budget == ProgressReporter.UNLIMITED ? ProgressReporter.UNLIMITED : INTERVAL_MS);
        return new ThrottledReporter(delegate, INTERVAL_MS, budget);
      }
    }

    private ProgressReporter delegate = null;

    private String label;

    @Override
    public void begin(String message, long budget) {
      setName(message);
      reset(budget);
    }

    /**
     * Restarting keeps the unreported part of the span as the new output budget. For example, with
     * budget 1000 and reported 400, a reset leaves budget 600 to spread over the new limit.
     * UNLIMITED is clamped to 0 here.
     */
    public ThrottledReporter reset(long budget) {
      budget = Math.max(0, budget);
      this.budget -= reported; // keep only the part of the budget not yet reported
      this.reported = 0;
      this.limit = budget;
      this.accrued = 0;
      return this;
    }

    @Override
    public void finish() {
    flushChild();
    // Sends whatever part of the span has not been reported yet, so the delegate always reaches
    // the full span.
    long delta = this.budget - this.reported;
    if (delta > 0) {
      this.delegate.advance(delta);
    }
  }

  @Override
  public void report(String s) {
    delegate.report(s);
  }

  @Override
  public void advance(long budget) {
    // The active child is finished first, so its share is sent before this advance's share.
    flushChild();
    budget = Math.max(0, budget);
    budget = nextDelta(budget);
    if (budget != 0) {
      delegate.advance(budget);
    }
  }

  private long nextDelta(long budget) {
    if (this.budget == 0 || this.limit == 0) {
      return 0;
    } else {
      // account the elapsed steps for calculations
      this.accrued += budget;
      if (this.accrued > this.limit) {
        this.accrued = this.limit;
      }
      // accrued/limit is now the new fraction of our output budget
      long delta = this.budget * this.accrued / this.limit;
      // Only the increase since the last call is returned, so rounding never piles up.
      budget = delta - this.reported;
      this.reported = delta;
      return budget;
    }
  }

  public ThrottledReporter fork(long budget) {
    flushChild();
    // The child's share is counted as reported here but sent only as the child advances or
    // finishes. Its span is the parent's share of these steps, measured over the child's own
    // limit.
    this.child = new ThrottledReporter(this.delegate, nextDelta(budget), budget);
    return this.child;
  }

  private void flushChild() {
    if (this.child != null) {
      ThrottledReporter forked = this.child;
      // The field is cleared before finish so the child is never flushed twice.
      this.child = null;
      forked.finish(); // advances the rest of the fork's budget
    }
  }

  @Override
  public void setName(String message) {
    this.delegate.setName(message);
  }
}
