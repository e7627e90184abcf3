/*
 * Counting permit that lets at most limit holders in at once, tracked by an atomic counter.
 */
package de.lanteno.scheduling;

import java.util.concurrent.atomic.AtomicInteger;

public class CountingPermit implements Permit
{
  private final int limit;
  private AtomicInteger count;

  public CountingPermit(int limit)
  {
    this.limit = limit;
    this.count = new AtomicInteger(0);
  }

  @Override
  public boolean tryAcquire()
  {
    // Increments first and rolls back if over the limit; with limit 2, a third caller sees 3,
    // releases back to 2 and gets false.
    int count = this.count.incrementAndGet();
    assert (count > 0);
    if (count > this.limit) {
      release();
      return false;
    }
    return true;
  }

  @Override
  public void release()
  {
    int count = this.count.decrementAndGet();
    assert (count >= 0);
  }
}
