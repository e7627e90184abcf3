/*
 * Owns one application scheduler with a pool size of 100, created and started by execute as a
 * PostConstruct hook and shut down by dispose as a PreDestroy hook.
 */
package de.lanteno.scheduling;

import de.lanteno.base.Disposable;
import de.lanteno.base.ThrowingAction;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.concurrent.atomic.AtomicReference;

public class SchedulerService implements Disposable, ThrowingAction
{
  private AtomicReference<Scheduler> scheduler = new AtomicReference<>();

  @Override
  @PostConstruct
  public void execute()
  {
    Scheduler newScheduler = Schedulers.create(100);
    newScheduler.start();
    // The compare-and-set lets only the first execute store its scheduler; any later call throws.
    if (!scheduler.compareAndSet(null, newScheduler)) {
      throw new IllegalStateException("scheduler service alread initialized");
    }
  }

  public Scheduler getScheduler()
  {
    return this.scheduler.get();
  }

  @Override
  @PreDestroy
  public void dispose()
  {
    // Needs execute to have run first, because the reference is null until then.
    this.scheduler.get().shutdown();
  }
}
