/*
 * Delays an action on a Swing timer until triggers stop for delayMillis; with a positive
 * maxDelayMillis, triggers near a deadline set by the first trigger no longer push the run back.
 */
package de.lanteno.swing;

import javax.swing.Timer;

public class DebouncedRunner {

  private Timer timer;

  private final int delayMillis;

  private final Runnable action;

  private final int maxDelayMillis;

  private volatile long lastFired;

  public DebouncedRunner(Runnable action, int delayMillis) {
    this(action, delayMillis, 0);
  }

  public DebouncedRunner(Runnable action, int delayMillis, int maxDelayMillis) {
    this.delayMillis = delayMillis;
    this.action = action;
    this.maxDelayMillis = maxDelayMillis;
  }

  public void trigger() {
    long now = System.currentTimeMillis();
    if (maxDelayMillis >= 0) {
      if (lastFired == 0) {
        lastFired = now + maxDelayMillis;
      }
    }
    // Example: delay 200, max 1000, first trigger at time 0 sets deadline 1000; triggers before
    // 800 restart the timer, later ones leave it running.
    if (maxDelayMillis <= 0 || now < lastFired - delayMillis) {
      getTimer().restart();
    }
  }

  private Timer getTimer() {
    if (timer == null) {
      timer = new Timer(delayMillis, e -> {
        timer.stop();
        action.run();
        // Cleared after the action, so the next trigger starts a new deadline.
        lastFired = 0;
      });
    }
    return timer;
  }

  public void cancel() {
    getTimer().stop();
    lastFired = 0;
  }
}
