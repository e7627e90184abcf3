/*
 * Wraps each event dispatch in start and end calls on a watchdog, which a daemon timer runs
 * repeatedly, so the watchdog learns when the current dispatch began and which event it is.
 */
package de.lanteno.swing2;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An event queue that logs dispatches taking longer than SLOW_DISPATCH_MS, with the event thread's
 * stack while they last. Pushed by SwingApplication in debug mode.
 */
class DispatchDebugQueue extends EventQueue
{
  static final Logger LOG = LoggerFactory.getLogger( DispatchDebugQueue.class );
  static final long SLOW_DISPATCH_MS = 500;

  private EventDispatchWatchdog watchdog;
  /**
   * A daemon thread, so the timer alone does not keep the JVM running.
   */
  private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor( r -> {
    Thread t = new Thread( r, "EventDispatchWatchdog" );
    t.setDaemon( true );
    return t;
  } );

  @Override
  protected void dispatchEvent( AWTEvent event )
  {
    // Created on the first dispatch, because only then is the current thread the one this queue
    // dispatches on. The watchdog first runs after 500 ms, then 100 ms after each run ends.
    if( watchdog == null )
    {
      watchdog = new EventDispatchWatchdog( Thread.currentThread() );
      timer.scheduleWithFixedDelay( watchdog, SLOW_DISPATCH_MS, SLOW_DISPATCH_MS / 5, TimeUnit.MILLISECONDS );
    }
    watchdog.startDispatch( System.currentTimeMillis(), event );
    try
    {
      super.dispatchEvent( event );
    }
    finally
    {
      // In finally, so a dispatch that throws still ends.
      watchdog.endDispatch( System.currentTimeMillis() );
    }
  }
}
