/*
 * Runs Windows shell work on one daemon thread initialized for COM as an apartment thread. It
 * lists the applications that can open media items and asks the shell to open a file path. start
 * must run before any other call, since it creates the executor, and each public operation submits
 * a task and blocks until that task ends. Handler lookup keeps only the applications found for
 * every distinct extension, sorted by name.
 */
package de.lanteno.mediatool.services;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.base.LifecycleService;
import de.lanteno.jni.win32.COINIT;
import de.lanteno.jni.win32.Objbase;
import de.lanteno.jni.win32.Shlobj;
import de.lanteno.jni.win32.Shobjidl;
import de.lanteno.jni.win32.Shobjidl.ASSOC_FILTER;
import de.lanteno.jni.win32.Shobjidl.IAssocHandler;
import de.lanteno.jni.win32.Shobjidl.IEnumAssocHandlers;
import de.lanteno.jni.win32.Unknwn;
import de.lanteno.resources.Entry;
import de.lanteno.resources.MediaItem;
import de.lanteno.resources.util.ResourceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Win32OpenService implements LifecycleService, ResourceOpener {

    private ExecutorService executor;
    private Thread comThread;
    private Logger log = LoggerFactory.getLogger(Win32OpenService.class);

    @Override
    public void start() {
        // The factory wraps the worker's whole run loop, so COM is initialized once when the
        // thread starts and uninitialized when it ends, not around each task.
        executor = Executors.newSingleThreadExecutor(runnable -> {

            // every task runs on a COM-initialized apartment thread
            Runnable r = () -> {
                Objbase.initialize(COINIT.COINIT_APARTMENTTHREADED.value() | COINIT.COINIT_DISABLE_OLE1DDE.value());
                try {
                    runnable.run();
                } finally {
                    Objbase.CoUninitialize();
                }
            };

            Thread thread = new Thread(r, "OSService");
            thread.setDaemon(true);
            // Remembers the thread the factory built. If the executor ever creates a replacement
            // thread, this field is overwritten with the new one.
            comThread = thread;
            return thread;
        });
    }

    boolean isComThread() {
        return Thread.currentThread() == comThread;
    }

    @Override
    public List<AppHandler> findHandlers(MediaItem item) {
        if (item == null) {
            return Collections.emptyList();
        }
        return findHandlersForAll(Lists.newArrayList(item));
    }

    @Override
    public List<AppHandler> findHandlersForAll(Iterable<MediaItem> iterable) {
        Preconditions.checkNotNull(iterable);

        List<MediaItem> list = Lists.newArrayList(iterable);

        // remove null values and values without an extension
        list.removeIf((item) -> Objects.isNull(item) || (ResourceUtils.getExtension(item.getName()) == null));

        // An empty list after filtering yields an empty result, while a failed or interrupted task
        // yields null instead of a list.
        return invoke(() -> {
            List<AssocHandler> valid = new ArrayList<>();

            Set<String> extensionsSeen = new HashSet<>();

            for (MediaItem item : list) {

                String extension = ResourceUtils.getExtension(item.getName());

                // Extensions are compared in lower case, so a.mp4 and b.MP4 query the handlers
                // only once.
                if (extensionsSeen.contains(extension.toLowerCase(Locale.ENGLISH))) {
                    // assocHandlers have already been computed for this extension
                    continue;
                }
                extensionsSeen.add(extension.toLowerCase(Locale.ENGLISH));

                Shobjidl.IEnumAssocHandlers assocHandlers =
                        Shobjidl.IEnumAssocHandlers.Create(
                                "." + extension,
                                Shobjidl.ASSOC_FILTER.ASSOC_FILTER_RECOMMENDED);

                try {
                    List<AssocHandler> assocHandlersForCurrentExtension = new ArrayList<>();

                    for (Shobjidl.IAssocHandler handler : assocHandlers) {

                        try {
                            String uiName = handler.GetUIName();
                            // Handlers whose UI name cannot be read are released at once and left
                            // out.
                            assocHandlersForCurrentExtension.add(new AssocHandler(handler, this, uiName));
                        }
                        catch (Exception e) {
                            log.debug("Failed to create handler: " + e.getMessage());
                            Unknwn.IUnknown.SafeRelease(handler);
                        }
                    }

                    // Only the first distinct extension fills the list directly. Each later
                    // extension keeps only those collected handlers that equal one of its own by
                    // AssocHandler.equals, so a.mp4 with c.mkv leaves the apps found for both. If
                    // the first extension has no handlers, the else branch runs on an empty list
                    // and the loop stops below.
                    if (extensionsSeen.size() == 1 && !assocHandlersForCurrentExtension.isEmpty()) {
                        valid.addAll(assocHandlersForCurrentExtension);
                    }
                    else {
                        // prune
                        Iterator<AssocHandler> validIterator = valid.iterator();
                        while (validIterator.hasNext()) {
                            AssocHandler assocHandler = validIterator.next();
                            if (!assocHandlersForCurrentExtension.contains(assocHandler)) {
                                assocHandler.dispose();
                                validIterator.remove();
                            }
                        }
                        // Wrappers for this extension only served the comparison.
                        for (AssocHandler currentHandler : assocHandlersForCurrentExtension) {
                            currentHandler.dispose();
                        }
                    }
                } finally {
                    // Runs even when wrapping or pruning throws, so the enumerator is released for
                    // every extension queried.
                    Unknwn.IUnknown.SafeRelease(assocHandlers);
                }
                if (valid.isEmpty()) {
                    // no app is capable of handling an extension; don't go for other extensions
                    break;
                }
            }
            // Sorts by lowercased display name. This toLowerCase uses the default locale, unlike
            // the extension keys.
            valid.sort(Comparator.comparing(item -> item.getName().toLowerCase()));

            return Lists.<AppHandler>newArrayList(valid);
        });
    }

    @Override
    public void openResource(Entry entry) {
        Preconditions.checkNotNull(entry, "Resource must not be null");
        Preconditions.checkArgument(entry.exists(), "Resource does not exist");

        // Waits for the open call on the COM thread; a failure there is logged, not thrown.
        invokeVoid(() -> Shlobj.openPath(ResourceUtils.toFile(entry).getAbsolutePath()));
    }

    @Override
    public void openResources(Iterable<Entry> resources) {
        // Only the first entry is opened. An empty iterable gives null, which then fails the null
        // check in openResource.
        openResource((Entry) Iterables.getFirst(resources, null));
    }

    /**
     * Blocks until the task ends, turning an interruption or a task failure into null, with
     * failures logged. The submit sits outside the try, so a rejection after dispose reaches the
     * caller, and calling this from the COM thread would wait on a task queued behind the current
     * one.
     */
    private <T> T invoke(Callable<T> callable) {
        Future<T> f = executor.submit(callable);
        try {
            return f.get();
        } catch (InterruptedException e) {
            // do nothing
        } catch (Exception e) {
            log.error("Failed during Win32OSService invoke", e);
        }
        return null;
    }

    private boolean invokeBoolean(Callable<Boolean> callable) {
        Boolean f = invoke(callable);
        return f != null ? f.booleanValue() : false;
    }

    private void invokeVoid(Runnable r) {
        Future<?> f = executor.submit(r);
        try {
            f.get();
        } catch (InterruptedException e) {
            // do nothing
        } catch (Exception e) {
            log.error("Failed during Win32OSService invoke", e);
        }
    }

    @Override
    public void dispose() {
        // shutdown lets queued tasks finish but accepts no new ones. The null guard covers dispose
        // without a prior start.
        if (executor != null) {
            executor.shutdown();
        }
    }
}
