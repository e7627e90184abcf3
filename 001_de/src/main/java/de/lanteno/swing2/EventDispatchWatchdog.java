/*
 * Tracks the AWT event currently being dispatched and reports slow ones. startDispatch records the
 * start time and event; endDispatch logs once if the whole dispatch exceeded
 * DispatchDebugQueue.SLOW_DISPATCH_MS and then resets; run, called repeatedly, logs the event
 * thread's stack trace while a dispatch is still running past that limit. The three methods are
 * synchronized because they share the start time and event across threads, and a start time of
 * zero means no dispatch is in progress.
 */
package de.lanteno.swing2;

import de.lanteno.base.LineSeparators;

import java.awt.AWTEvent;

class EventDispatchWatchdog implements Runnable
{
  private static final int WARN_INTERVAL_MS = 1000;
  private static final int MAX_DISPATCH_MS = 20000;
  private Thread eventThread;
  private long dispatchStart;
  private long lastWarnTime;
  private AWTEvent currentEvent;

  EventDispatchWatchdog( final Thread eventThread )
  {
    this.eventThread = eventThread;
  }

  synchronized void startDispatch( final long currentTimeMillis, final AWTEvent event )
  {
    this.dispatchStart = currentTimeMillis;
    this.currentEvent = event;
  }

  final synchronized void endDispatch( long eventEnd )
  {
    // Zero means no dispatch was started since the last reset, so there is nothing to measure.
    if( dispatchStart == 0 )
    {
      return;
    }
    final long duration = eventEnd - dispatchStart;
    if( eventThread != null && duration > DispatchDebugQueue.SLOW_DISPATCH_MS )
    {
      DispatchDebugQueue.LOG.warn( "Dispatch finished after {} ms for {}", duration, currentEvent );
    }
    dispatchStart = 0;
    currentEvent = null;
    // Resetting lastWarnTime lets the next slow dispatch log a trace without waiting out an
    // interval.
    lastWarnTime = 0;
  }

  @Override
  public synchronized void run()
  {
    if( dispatchStart == 0 )
    {
      return;
    }
    final long now = System.currentTimeMillis();
    // Beyond MAX_DISPATCH_MS, 20000 ms, the check below stops logging traces; a dispatch stuck for
    // 25000 ms is then reported only by endDispatch when it finishes.
    final long duration = now - dispatchStart;
    // Warn with a stack trace of the event thread, at most once per interval
    if( eventThread != null && duration > DispatchDebugQueue.SLOW_DISPATCH_MS && duration <= MAX_DISPATCH_MS && (now - lastWarnTime) > WARN_INTERVAL_MS )
    {
      StringBuilder warning = new StringBuilder();
      warning.append( "Dispatch duration " );
      // The first trace for a dispatch has lastWarnTime zero and gets the different wording.
      warning.append( lastWarnTime == 0 ? "exceeded max time and is " : "is now " );
      warning.append( duration ).append( " ms for " ).append( currentEvent );
      warning.append( LineSeparators.get() );
      warning.append( eventThread );
      warning.append( LineSeparators.get() );
      appendStackTrace( eventThread.getStackTrace(), warning );
      DispatchDebugQueue.LOG.warn( warning.toString() );
      lastWarnTime = now;
    }
  }

  private static void appendStackTrace( final StackTraceElement[] stackTrace, final StringBuilder warning )
  {
    for( StackTraceElement ste : stackTrace )
    {
      warning.append( "  " ).append( ste );
      warning.append( LineSeparators.get() );
    }
  }
}
