package de.lanteno.mediatool.services;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.base.Disposable;
import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.jni.win32.COINIT;
import de.lanteno.jni.win32.Objbase;
import de.lanteno.jni.win32.Shlobj;
import de.lanteno.jni.win32.Shobjidl;
import de.lanteno.jni.win32.Shobjidl.ASSOC_FILTER;
import de.lanteno.jni.win32.Shobjidl.IAssocHandler;
import de.lanteno.jni.win32.Shobjidl.IEnumAssocHandlers;
import de.lanteno.jni.win32.Unknwn;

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

/**
 * Provides the Windows lookup and reveal operations and runs every COM call on one dedicated
 * daemon thread. run must be called first. It creates a single-thread executor whose thread
 * initializes COM as apartment-threaded before its work loop and uninitializes it when the loop
 * ends. The lookup and export calls submit their work to that thread and block until it finishes.
 * findApplications intersects each distinct extension's recommended handlers and disposes the ones
 * it drops. dispose shuts the executor down; a failed or interrupted task surfaces as null.
 */
public class Win32OSService implements Disposable, EditingAppProvider {

    /**
     * Null until run; submitting before run throws NullPointerException.
     */
    private ExecutorService executor;
    /**
     * Set by the thread factory when the executor creates its thread, which happens on the first
     * submitted task.
     */
    private Thread executorThread;
    private Logger logger = LoggerFactory.getLogger(Win32OSService.class);

    @Override
    public void run() {
        this.executor = Executors.newSingleThreadExecutor((runnable) -> {
            Runnable runnable1 = () -> {
                // The wrapper surrounds the executor's whole worker loop. COM is therefore
                // initialized once for the thread and uninitialized only when the worker exits.
                Objbase.initializeCom(COINIT.COINIT_APARTMENTTHREADED.value() | COINIT.COINIT_DISABLE_OLE1DDE.value());
                try {
                    runnable.run();
                } finally {
                    Objbase.CoUninitialize();
                }
            };
            Thread actual = new Thread(runnable1, "OSService");
            // A daemon thread does not keep the JVM alive after the application ends.
            actual.setDaemon(true);
            executorThread = actual;
            return actual;
        });
    }

    boolean isExecutorThread() {
        // Waiting on a submitted task from this thread would block forever, since the single
        // worker is busy running the caller.
        return Thread.currentThread() == this.executorThread;
    }

    @Override
    public List<de.lanteno.mediatool.services.EditingApplication> findApplications(RegularFile item) {
        // A null item returns an empty list without touching the executor.
        if (item == null) {
            return Collections.emptyList();
        }
        return findApplications(Lists.newArrayList(item));
    }

    @Override
    public List<de.lanteno.mediatool.services.EditingApplication> findApplications(Iterable<RegularFile> items) {
        Preconditions.checkNotNull(items);
        List<RegularFile> itemsCopy = Lists.newArrayList(items);
        // Applies the same filter as the macOS lookup, so ext below is never null.
        itemsCopy.removeIf(i -> Objects.isNull(i) || FileUtils.getExtension(i.getName()) == null);

        // The whole lookup, including handler creation and release, runs on the COM thread. A
        // thrown exception yields null.
        return this.submitAndGet(() -> {
            List<AssocHandlerApp> selectedHandler = new ArrayList<>();
            Set<String> suffices = new HashSet<>();
            for (RegularFile item : itemsCopy) {
                String ext = FileUtils.getExtension(item.getName());
                if (!suffices.contains(ext.toLowerCase(Locale.ENGLISH))) {
                    suffices.add(ext.toLowerCase(Locale.ENGLISH));
                } else {
                    continue; // avoid multiple queries for the same extension
                }
                // Queries the recommended handlers for ".ext"; the enumerator is released in
                // finally after each extension.
                Shobjidl.IEnumAssocHandlers handlers = Shobjidl.IEnumAssocHandlers.Create("." + ext, Shobjidl.ASSOC_FILTER.ASSOC_FILTER_RECOMMENDED);
                try {
                    List<AssocHandlerApp> candidates = new ArrayList<>();
                    for (Shobjidl.IAssocHandler handler : handlers) {
                        try {
                            String name = handler.GetUIName();
                            candidates.add(new AssocHandlerApp(handler, this, name));
                        } catch (Exception x) {
                            this.logger.debug("Failed to create handler: " + x.getMessage());
                            Unknwn.IUnknown.SafeRelease(handler);
                        }
                    }
                    // The first extension's handlers become the selection and stay undisposed,
                    // because the result owns them. If that extension has no handlers, the else
                    // branch leaves the selection empty and the loop stops.
                    if (suffices.size() == 1 && !candidates.isEmpty()) {
                        // no existing selection, proceed with first candidate set
                        selectedHandler.addAll(candidates);
                    } else {
                        // remove non matching
                        for (Iterator<AssocHandlerApp> iterator = selectedHandler.iterator(); iterator.hasNext(); ) {
                            AssocHandlerApp candidate = iterator.next();
                            if (!candidates.contains(candidate)) {
                                // Handlers dropped from the selection are disposed before removal,
                                // so only returned handlers stay alive.
                                candidate.dispose();
                                iterator.remove();
                            }
                        }
                        // The candidates of this extension only served the comparison.
                        for (AssocHandlerApp candidate : candidates) {
                            candidate.dispose();
                        }
                    }
                } finally {
                    Unknwn.IUnknown.SafeRelease(handlers);
                }
                if (selectedHandler.isEmpty()) { // stop looking for handler if no match is found so far
                    break;
                }
            }
            // Sorts case-insensitively by display name, using the default locale.
            selectedHandler.sort(Comparator.comparing(o -> o.getName().toLowerCase()));
            return Lists.<EditingApplication>newArrayList(selectedHandler);
        });
    }

    @Override
    public void exportTo(FsNode resource) {
        Preconditions.checkNotNull(resource, "Resource must not be null");
        Preconditions.checkArgument(resource.exists(), "Resource does not exist");
        // Runs the shell selection on the COM thread and waits for it to finish.
        this.submitAndWait(() -> {
            Shlobj.selectItemInFolder(FileUtils.fromResource(resource).getAbsolutePath());
            return;
        });
    }

    /**
     * Only the first resource is shown. An empty iterable passes null, and exportTo throws
     * NullPointerException on the caller's thread before anything is submitted.
     */
    @Override
    public void exportAll(Iterable<FsNode> resources) {
        // only the first item is shown
        this.exportTo(Iterables.getFirst(resources, null));
    }

    private <T> T submitAndGet(Callable<T> r) {
        Future<T> future = this.executor.submit(r);
        try {
            // Blocks until the task completes on the COM thread.
            return future.get();
        } catch (InterruptedException e) {
            // Interruption returns null without logging; any other failure, including an
            // ExecutionException wrapping the task's exception, is logged and also returns null.
            return null;
        } catch (Exception x) {
            this.logger.error("Failed during Win32OSService invoke", x);
            return null;
        }
    }

    boolean submitForBoolean(Callable<Boolean> r) {
        Boolean result = this.submitAndGet(r);
        // A null result, from failure or interruption, counts as false.
        return result != null ? result.booleanValue() : false;
    }

    private void submitAndWait(Runnable r) {
        Future<?> future = this.executor.submit(r);
        try {
            // Blocks like submitAndGet; failures are logged and interruption returns silently, so
            // callers get no error.
            future.get();
        } catch (InterruptedException x) {
            return;
        } catch (Exception x) {
            this.logger.error("Failed during Win32OSService invoke", x);
        }
    }

    @Override
    public void dispose() {
        if (this.executor != null) {
            // shutdown lets queued tasks finish first. The worker then exits and its wrapper calls
            // CoUninitialize.
            this.executor.shutdown();
        }
    }
}
