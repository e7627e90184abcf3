/*
 * Watches one path for file-system changes through a native FSEventStream and passes each event,
 * via FSWatcher$1, to registered PathChangeListener objects. The stream moves through a small
 * state machine guarded by one lock. The constructor leaves it CREATED, schedule makes it
 * SCHEDULED, start makes it STARTED, stop returns it to SCHEDULED, and close releases it and
 * clears the state. Each step acts only from the state it expects, so calls made out of order are
 * silently ignored.
 */
package de.lanteno.media.components.mm.osx;

import com.google.common.base.Preconditions;

import de.lanteno.apple.frameworks.corefoundation.CFArray;
import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.coreservices.FSEventStream;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FSWatcher
{
    static Logger logger = LoggerFactory.getLogger(FSWatcher.class);
    FSEventStream stream;
    
    /**
     * Command-line entry point: watches the single given path, which must exist, with all three
     * options on, then sleeps forever so events keep arriving.
     */
    public static void main(String[] args)
    {
        try
        {
            Preconditions.checkArgument(args.length == 1, "Watchpath required");
            Preconditions.checkArgument((new File(args[0])).exists(), "Watchpath does not exist");

            FSWatcher watcher = new FSWatcher(true, true, true, args[0]);
            watcher.schedule();
            watcher.start();
            logger.info("Watching " + args[0]);
            Thread.sleep(Long.MAX_VALUE);
        }
        catch (Throwable t)
        {
            // Rethrows checked and unchecked throwables alike, without wrapping them.
            throw sneakyThrow(t);
        }
    }

    /**
     * Copy-on-write, so the callback can iterate while listeners are added from other threads.
     */
    final List<PathChangeListener> listeners = new CopyOnWriteArrayList<>();
    private Lock lock = new ReentrantLock();
    /**
     * Null when stream creation failed or after close, which makes every transition a no-op.
     */
    private StreamState state;

    public FSWatcher(boolean watchRoot, boolean ignoreSelf, boolean requestFileEvents, String path)
    {
        logger.debug("Creating fswatcher for path {}, watchRoot = {}, ignoreSelf = {}, requestFileEvents = {}", new Object[]
                {path, Boolean.valueOf(watchRoot), Boolean.valueOf(ignoreSelf), Boolean.valueOf(requestFileEvents)});
        FSWatcher$1 callback = new FSWatcher$1(this);
        // use CF types, no defer
        int flags = 3;

        // Each enabled option sets one more bit on top of the base flags.
        if (ignoreSelf)
        {
            flags |= 8;
        }

        if (watchRoot)
        {
            flags |= 4;
        }

        if (requestFileEvents)
        {
            flags |= 16;
        }

        CFArray paths = CFArray.create(CFString.create(path));
        Lock lock = this.lock;
        lock.lock();

        try
        {
            // EventIdSinceNow means only changes made after creation are reported.
            this.stream = FSEventStream.create(callback, null, paths, FSEventStream.EventIdSinceNow,
                    1.0D, flags);

            // A null stream leaves the state null, so later calls to schedule and start do
            // nothing.
            if (this.stream != null)
            {
                this.state = StreamState.CREATED;
            }
        }
        finally
        {
            lock.unlock();
        }

    }

    public void schedule()
    {
        Lock lock = this.lock;
        lock.lock();

        try
        {
            if (this.stream != null && this.state == StreamState.CREATED)
            {
                this.stream.scheduleWithMain();
                this.state = StreamState.SCHEDULED;
            }
        }
        finally
        {
            lock.unlock();
        }

    }

    public void start()
    {
        Lock lock = this.lock;
        lock.lock();

        try
        {
            // Calling start before schedule does nothing, because start needs the SCHEDULED state.
            if (this.stream != null && this.state == StreamState.SCHEDULED)
            {
                this.stream.start();
                this.state = StreamState.STARTED;
            }
        }
        finally
        {
            lock.unlock();
        }

    }

    public void stop()
    {
        Lock lock = this.lock;
        lock.lock();

        try
        {
            if (this.stream != null && this.state == StreamState.STARTED)
            {
                // The stream is flushed before it is stopped. The state falls back to SCHEDULED,
                // so start can resume the same stream.
                this.stream.flush();
                this.stream.stop();
                this.state = StreamState.SCHEDULED;
            }
        }
        finally
        {
            lock.unlock();
        }

    }

    public void close()
    {
        Lock lock = this.lock;
        lock.lock();

        try
        {
            // Works from any state, and clearing both fields turns later calls into no-ops, so
            // close can safely run twice.
            if (this.stream != null)
            {
                this.stream.invalidate();
                this.stream.release();
                this.stream = null;
                this.state = null;
            }
        }
        finally
        {
            lock.unlock();
        }

    }

    public void addListener(PathChangeListener listener)
    {
        this.listeners.add(listener);
    }

    @Override
    public void finalize() throws Throwable
    {
        // stop runs first because it only acts while STARTED, and close clears the state that stop
        // checks.
        this.stop();
        this.close();
        super.finalize();
    }

    /**
     * The unchecked cast to T lets a checked exception escape without being declared. The
     * RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
