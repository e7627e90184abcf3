/*
 * Event queue that times every AWT event dispatch and logs those that exceed maxDispatchTime.
 * dispatchEvent records the start and end on a DispatchWatchdog, which is created on the first
 * dispatch seen on the EDT. A single daemon thread polls that watchdog every checkPeriod ms and
 * logs the EDT's stack while the dispatch is overdue. Both sides synchronize on the watchdog's
 * shared start time and event.
 */
package de.lanteno.app.swing;

import de.lanteno.base.TextUtils;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Derived from the Java EventQueue.
 */
public class SlowDispatchEventQueue
    extends EventQueue
{
    private static Logger log = LoggerFactory.getLogger(SlowDispatchEventQueue.class);
    /**
     * Limit in ms, read from the system property lp.max.dispatch.time with a default of 1000. It
     * is package-visible because SwingApplication.launch logs it.
     */
    static long maxDispatchTime = Long.getLong("lp.max.dispatch.time", 1000);
    /**
     * The poll period is a tenth of the limit but at least 10 ms: 1000 gives 100, and 50 gives 10.
     */
    private static long checkPeriod = Math.max(10, maxDispatchTime / 10);
    /**
     * A daemon thread, so the watchdog never keeps the JVM running.
     */
    private ScheduledExecutorService checkExecutor = Executors.newScheduledThreadPool(1, runnable -> {
        Thread t = new Thread(runnable, "CheckEDT");
        t.setPriority(Thread.NORM_PRIORITY);
        t.setDaemon(true);
        return t;
    });
    private DispatchWatchdog watchdog;

    @Override
    protected void dispatchEvent(AWTEvent e)
    {
        if (watchdog == null)
        {
            if (SwingUtilities.isEventDispatchThread())
            {
                // there is no DispatchWatchdog yet and we are on the EDT
                watchdog = new DispatchWatchdog(Thread.currentThread());
                // Polling starts at once, with checkPeriod ms between the end of one check and the
                // start of the next.
                checkExecutor.scheduleWithFixedDelay(watchdog, 0, checkPeriod, TimeUnit.MILLISECONDS);
            }
        }

        watchdog.dispatchStarted(System.currentTimeMillis(), e);
        try
        {
            super.dispatchEvent(e);
        }
        finally
        {
            // In finally, so a dispatch that throws still clears the start time. Otherwise the
            // watchdog would keep reporting it.
            watchdog.dispatchFinished(System.currentTimeMillis());
        }
    }


    private static class DispatchWatchdog
        implements Runnable
    {
        private static final int reportIntervalMs = 1000;       // one second
        /**
         * Reports stop once a dispatch has run longer than this, so one stuck dispatch does not
         * log forever.
         */
        private static final int maxReportMs = 20000;           // 20 seconds

        private Thread thread;
        private long dispatchStart;
        private long lastReport;
        private AWTEvent currentEvent;

        private DispatchWatchdog(Thread thread)
        {
            this.thread = thread;
        }

        private synchronized void dispatchStarted(long timestamp, AWTEvent currentEvent)
        {
            // called on the EDT before the event is dispatched
            dispatchStart = timestamp;
            this.currentEvent = currentEvent;
        }

        private synchronized void dispatchFinished(long timestamp)
        {
            // A start time of zero means no dispatch is in progress. This happens, for instance,
            // when a dispatch begun inside this one has already reset the state.
            if (dispatchStart == 0)
            {
                // dispatch already done
                return;
            }

            long duration = timestamp - dispatchStart;
            if (thread != null && duration > maxDispatchTime)
            {
                log.warn("Dispatch finished after {} ms for {}", duration, currentEvent);
            }
            dispatchStart = 0;
            currentEvent = null;
            // Resetting lastReport gives the next long dispatch the exceeded-max-time wording
            // again.
            lastReport = 0;
        }

        @Override
        public synchronized void run()
        {
            if (dispatchStart == 0)
            {
                // dispatch already done
                return;
            }
            long now = System.currentTimeMillis();
            long duration = now - dispatchStart;
            // With the defaults, a dispatch that runs 3500 ms is first reported by the first check
            // after 1000 ms. After that it is reported at most once per second, about three times
            // in all, each time with the EDT stack.
            if (thread != null && duration > maxDispatchTime && duration<=maxReportMs && (now-lastReport) > reportIntervalMs)
            {
                StringBuilder sb = new StringBuilder("Dispatch duration ");
                sb.append(lastReport == 0 ? "exceeded max time and is " : "is now ");
                sb.append(duration).append(" ms for ").append(currentEvent);
                sb.append(TextUtils.getLineSeparator());
                sb.append(thread);
                sb.append(TextUtils.getLineSeparator());
                appendStackTrace(thread.getStackTrace(), sb);
                log.warn(sb.toString());
                lastReport = now;
            }
        }

        private static void appendStackTrace(StackTraceElement[] stack, StringBuilder sb)
        {
            for (StackTraceElement ste : stack)
            {
                sb.append("  ").append(ste);
                sb.append(TextUtils.getLineSeparator());
            }
        }
    }
}
