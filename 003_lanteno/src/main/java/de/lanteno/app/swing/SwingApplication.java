/*
 * Base class for a Swing desktop application built on an injected Container. launch runs
 * initialize on the EDT, then waits in a worker until the event queue drains and calls onReady on
 * the EDT. The handler setters keep about, preferences, open-files and quit handlers for the
 * matching convenience methods and also install them on java.awt.Desktop when it is available.
 * quit leads through AppQuitResponse to shutdown, which runs onShutdown off the EDT and then
 * exits. Actions and other objects come from child containers seeded with context objects.
 */
package de.lanteno.app.swing;

import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import de.lanteno.inject.Application;
import de.lanteno.inject.Binder;
import de.lanteno.inject.Container;
import de.lanteno.inject.Module;
import de.lanteno.inject.debug.DebugMode;
import de.lanteno.base.ClassUtils;
import de.lanteno.base.Version;

import jakarta.inject.Inject;

import java.awt.ActiveEvent;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.awt.desktop.SystemEventListener;
import java.awt.event.PaintEvent;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SwingApplication
    implements Application
{
    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Reassigned by every constructor call, so it refers to the most recently constructed
     * application. AppEvent uses it as its source.
     */
    private static SwingApplication instance;

    @Inject
    private Container container;

    private OpenFilesHandler openFilesHandler;
    private AboutHandler aboutHandler;
    private QuitHandler quitHandler;
    private PreferencesHandler preferencesHandler;
    /**
     * Stays null when Desktop.getDesktop throws, for example on a headless or unsupported
     * platform. Every method that uses it checks for null first.
     */
    private Desktop desktop;

    @Deprecated
    public interface ComponentSupplier
    {
        Component getComponent();
    }

    /**
     * Response passed to the quit handler, optionally wrapping a platform response.
     */
    public class AppQuitResponse
        implements QuitResponse
    {
        private final QuitResponse delegate;

        public AppQuitResponse()
        {
            this.delegate = null;
        }

        public AppQuitResponse(QuitResponse delegate)
        {
            this.delegate = delegate;
        }

        @Override
        public void cancelQuit()
        {
            // The response built by quit() has no delegate, so a handler cancelling it just leaves
            // the application running.
            if (delegate != null)
            {
                delegate.cancelQuit();
            }
        }

        @Override
        public void performQuit()
        {
            // Exits once shutdown completes, with status 0 on success and 1 if onShutdown threw.
            shutdown().whenComplete((v, e) -> {
                if (e != null)
                {
                    log.error("Error during shutdown", e);
                }
                System.exit(e == null ? 0 : 1);
            });
        }
    }

    protected SwingApplication()
    {
        instance = this;

        try
        {
            // Catches Throwable so a desktop failure never aborts construction.
            this.desktop = Desktop.getDesktop();
        }
        catch(Throwable t)
        {
            log.warn("Could not get desktop", t);
        }
    }

    protected static SwingApplication getInstance()
    {
        return instance;
    }

    private Desktop getDesktop()
    {
        return desktop;
    }

    public abstract String getAppName();

    public abstract Version getConfiguration();

    public abstract String getAppId();

    /**
     * This method is the place to do post initialization configuration.
     * It is called on the EDT when the application is launched.
     */
    protected abstract void initialize();

    /**
     * This method is called on the EDT once the event queue has been flushed after launch.
     */
    protected abstract void onReady();

    public final CompletableFuture<Void> shutdown()
    {
        // Runs each task on the EDT and blocks until it finishes. Checked exceptions from
        // invokeAndWait are wrapped in RuntimeException. It must not be used on the EDT itself,
        // where invokeAndWait throws.
        Executor edt = (runnable) -> {
            try
            {
                SwingUtilities.invokeAndWait(runnable);
            }
            catch (Throwable t)
            {
                Throwables.throwIfUnchecked(t);
                throw new RuntimeException(t);
            }
        };

        // runAsync uses the common pool, so onShutdown starts off the EDT, and anything it throws
        // completes the future exceptionally.
        return CompletableFuture.runAsync(() -> onShutdown(edt));
    }

    /**
     * By default there is nothing to do at shutdown.
     */
    protected void onShutdown(Executor executor)
    {
    }

    @Override
    public Container getContainer() {
        return container;
    }

    public void setAboutHandler2(AboutHandler ah)
    {
        this.aboutHandler = ah;
        // The handler is kept for showAbout even when Desktop is missing or rejects it. An
        // unsupported platform action is only logged at debug. The other setters follow the same
        // pattern.
        if (getDesktop() != null)
        {
            try
            {
                getDesktop().setAboutHandler(ah);
            }
            catch(UnsupportedOperationException e)
            {
                log.debug("Unable to set AboutHandler", e);
            }
        }
    }

    public void setPreferencesHandler2(PreferencesHandler ph)
    {
        this.preferencesHandler = ph;
        if (getDesktop() != null)
        {
            try
            {
                getDesktop().setPreferencesHandler(ph);
            }
            catch(UnsupportedOperationException e)
            {
                log.debug("Unable to set PreferencesHandler", e);
            }
        }
    }

    public void setOpenFilesHandler(OpenFilesHandler off)
    {
        this.openFilesHandler = off;
        if (getDesktop() != null)
        {
            try
            {
                getDesktop().setOpenFileHandler(off);
            }
            catch(UnsupportedOperationException e)
            {
                log.debug("Unable to set OpenFilesHandler", e);
            }
        }
    }

    public void setQuitHandler2(QuitHandler qh)
    {
        this.quitHandler = qh;
        if (getDesktop() != null)
        {
            try
            {
                getDesktop().setQuitHandler(qh);
            }
            catch(UnsupportedOperationException e)
            {
                log.debug("Unable to set QuitHandler", e);
            }
        }
    }

    public void addSystemEventListener(SystemEventListener l)
    {
        if (getDesktop() != null)
        {
            try
            {
                getDesktop().addAppEventListener(l);
            }
            catch(UnsupportedOperationException e)
            {
                log.debug("Unable to add SystemEventListener", e);
            }
        }
    }

    public void removeSystemEventListener(SystemEventListener l)
    {
        if (getDesktop() != null)
        {
            getDesktop().removeAppEventListener(l);
        }
    }

    // provide some easy APIs

    public void openFiles(Iterable<File> files)
    {
        // Without a handler, the call returns silently.
        if (this.openFilesHandler == null) {
            return;
        }
        // Copies the files into a list and passes no search term.
        this.openFilesHandler.openFiles(new OpenFilesEvent(Lists.newArrayList(files), null));
    }

    public void showAbout() {
        if (this.aboutHandler == null) {
            return;
        }

        this.aboutHandler.handleAbout(new AboutEvent());
    }

    public void showPreferences() {
        if (this.preferencesHandler == null) {
            return;
        }

        this.preferencesHandler.handlePreferences(new PreferencesEvent());
    }

    public void quit() {
        AppQuitResponse response = new AppQuitResponse();
        // A handler may call performQuit or cancelQuit on the response, and only performQuit ends
        // the application.
        if (this.quitHandler != null) {
            this.quitHandler.handleQuitRequestWith(
                    new QuitEvent(), response);
        }
        else {
            // If no quit handler is set, just quit
            response.performQuit();
        }
    }

    public void forceExit()
    {
        // Exits at once with status 0 and skips onShutdown.
        System.exit(0);
    }

    /**
     * @param viewType the view type
     * @param <T> the target views type
     * @return the view instance
     */
    public <T extends View> T getView(Class<T> viewType)
    {
        return container.getInstance(viewType);
    }

    public <T extends Action> T getAction(Class<T> actionClass, Object... context)
    {
        // Builds a new child container on each call, so the context objects are visible only to
        // this instance.
        return instantiate(actionClass, context);
    }

    public <T extends ComponentSupplier> T getActionList(Class<T> actionClass, Object... context)
    {
        return instantiate(actionClass, context);
    }

    private <T> T instantiate(Class<T> type, Object... context)
    {
        // For each non-null context object, it binds one supplier of that object to every
        // interface and class that ClassUtils reports for its type. A dependency declared as any
        // of those types then receives the object. The requested type is then obtained from that
        // child.
        return this.container.createChild(new Module() {
            @Override
            public void configure(Binder b)
            {
                for (Object obj : context)
                {
                    if (obj != null)
                    {
                        Supplier supplier = Suppliers.ofInstance(obj);

                        // bind the obj to each of its supertypes
                        for (Class superInterface : ClassUtils.getAllInterfaces(obj.getClass(), (Predicate<Class<?>>) null)) // no filter
                        {
                            b.bindToSupplier(superInterface, supplier);
                        }

                        // bind the obj to each of its super classes
                        for (Class superClass : ClassUtils.getClassHierarchy(obj.getClass(), Object.class))
                        {
                            b.bindToSupplier(superClass, supplier);
                        }
                    }
                }
            }
        }).getInstance(type);
    }

    /**
     * Launches the SwingApplication.
     */
    public void launch()
    {
        // The debug queue is pushed before invokeLater, so initialize already runs under it.
        if (DebugMode.isDebugEnabled())
        {
            log.info("Enabling AWT-EventQueue debugging, MAX_DISPATCH_TIME is set to {} ms", SlowDispatchEventQueue.maxDispatchTime);
            Toolkit.getDefaultToolkit().getSystemEventQueue().push(new SlowDispatchEventQueue());
        }

        SwingUtilities.invokeLater(() -> {
            try
            {
                initialize();
                new LaunchWorker().execute();
            }
            catch (Exception e)
            {
                String msg = String.format("SwingApplication %s failed to launch", getClass().getName());
                log.error(msg, e);

                // After logging, the failure is rethrown as an Error on the EDT, and the worker is
                // never started.
                throw new Error(msg, e);
            }
        });
    }

    /**
     * doInBackground runs on a worker thread and done runs on the EDT, so onReady is called on the
     * EDT once the queue wait has ended.
     */
    private class LaunchWorker extends SwingWorker
    {
        /**
         * Used only as the source of FlushEvents.
         */
        private final JPanel panel = new JPanel();

        protected Void paintPanel()
        {
            waitForPaint(panel);
            return null;
        }

        @Override
        protected void done()
        {
            onReady();
        }

        @Override
        protected Object doInBackground()
        {
            return paintPanel();
        }
    }

    /**
     * Posts a FlushEvent and waits on it until the EDT has dispatched it. If more events were
     * queued behind it, it posts another, repeating until one finds the queue empty. It must run
     * off the EDT, since only the EDT can dispatch the event it waits for.
     */
    private void waitForPaint(JPanel panel)
    {
        boolean queueEmpty = false;
        EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();

        while (!queueEmpty) {
            FlushEvent e = new FlushEvent(panel);
            queue.postEvent(e);
            synchronized(e) {
                while (!e.isDone()) {
                    try {
                        // An interrupt is ignored, and the loop waits again until the event is
                        // done.
                        e.wait();
                    } catch(InterruptedException ie){
                    }
                }
                queueEmpty = e.isQueueEmpty();
            }
        }
    }

    /**
     * As an ActiveEvent, the EventQueue calls its dispatch method on the EDT instead of delivering
     * it to the component.
     */
    private static class FlushEvent extends PaintEvent implements ActiveEvent {
        private boolean done = false;
        private boolean queueEmpty = false;

        FlushEvent(Component source) {
            super(source, PaintEvent.UPDATE, null);
        }

        synchronized boolean isDone() {
            return done;
        }

        synchronized boolean isQueueEmpty() {
            return queueEmpty;
        }

        @Override
        public void dispatch() {
            EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
            synchronized(this) {
                // null from peekEvent means nothing was queued behind this event.
                queueEmpty = (queue.peekEvent() == null);
                done = true;
                notifyAll();
            }
        }
    }
}
