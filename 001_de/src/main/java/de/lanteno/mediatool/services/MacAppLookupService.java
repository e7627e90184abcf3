/*
 * Finds, through Launch Services, the applications that can open every file of a selection, and
 * reveals a file in the platform file browser. findApplications queries once per distinct
 * lower-case extension. The first extension's candidates become the working set, and each later
 * extension's candidates are intersected with it. The loop stops as soon as that set is empty. An
 * autorelease pool wraps all native calls and is drained in finally. run does nothing, so no setup
 * call is needed before use.
 */
package de.lanteno.mediatool.services;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.apple.frameworks.applicationservices.ApplicationDescriptor;
import de.lanteno.apple.frameworks.applicationservices.LaunchServices;
import de.lanteno.apple.frameworks.foundation.NSAutoreleasePool;
import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;

import java.awt.Desktop;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacAppLookupService implements EditingAppProvider {

    private Logger logger = LoggerFactory.getLogger(MacAppLookupService.class);

    @Override
    public void run() {

    }

    @Override
    public List<EditingApplication> findApplications(RegularFile item) {
        // A null item becomes a one-element list whose entry the list overload removes, so the
        // result is then empty.
        return findApplications(Lists.newArrayList(item));
    }

    @Override
    public List<EditingApplication> findApplications(Iterable<RegularFile> items) {
        Preconditions.checkNotNull(items);

        // The copy leaves the caller's iterable untouched and allows removeIf. Null entries and
        // names for which getExtension returns null are dropped before any native query.
        List<RegularFile> itemsCopy = Lists.newArrayList(items);
        itemsCopy.removeIf(p -> Objects.isNull(p) || FileUtils.getExtension(p.getName()) == null);

        // TODO this could be a lot faster
        List<OpenWithApp> result = new ArrayList<>();
        // Holds the lower-case extensions already queried. Its size also tells the loop whether
        // the current file carries the first extension seen.
        Set<String> suffices = new HashSet<>();
        NSAutoreleasePool pool = NSAutoreleasePool.create();
        try {
            Stopwatch stopwatch = Stopwatch.createStarted();
            int counter = 0;
            for (RegularFile item : itemsCopy) {
                File f = FileUtils.fromResource(item);
                String ext = FileUtils.getExtension(f.getName());
                if (!Strings.isNullOrEmpty(ext)) {
                    // Example: clip.mov, Take2.MOV and still.jpg query "mov" once, skip "MOV",
                    // then query "jpg".
                    if (suffices.contains(ext.toLowerCase(Locale.ENGLISH))) {
                        continue; // avoid multiple queries for the same extension
                    }
                    suffices.add(ext.toLowerCase(Locale.ENGLISH));
                }
                // Candidates are wrapped in OpenWithApp, whose equals compares display names only;
                // retainAll below relies on that.
                List<OpenWithApp> candidates = LaunchServices.listApplications(f.getAbsolutePath()).stream().map(OpenWithApp::new).collect(Collectors.toList());
                // For the first extension the candidates become the result, and the one equal to
                // the file's default application is flagged isDefault.
                if (suffices.size() == 1 && !candidates.isEmpty()) {
                    ApplicationDescriptor defaultApp = LaunchServices.findApplication(f.getAbsolutePath());
                    candidates.stream().filter(app -> app.application.equals(defaultApp)).findFirst().ifPresent(app -> app.isDefault = true);
                    result.addAll(candidates);
                } else {
                    // remove non matching
                    result.stream().filter(app -> app.isDefault).findFirst().ifPresent(app -> app.isDefault = app.application.equals(LaunchServices.findApplication(f.getAbsolutePath())));
                    // Keeps only applications whose display name also appears among this
                    // extension's candidates.
                    result.retainAll(candidates);
                }
                // Counts only files that were actually queried; skipped duplicate extensions are
                // not counted.
                counter++;
                // An empty intersection cannot grow again, so the remaining files are not queried.
                if (result.isEmpty()) {
                    break;
                }
            }

            logger.debug("Total application search time = {}ms", stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
            logger.debug("Count of items processed for open with menu {}", counter);
            logger.debug("Extensions processed: {}", suffices);
        } finally {
            // Runs in finally so the pool is drained even when a native query throws.
            pool.drain();
        }
        // Sorts case-insensitively by display name, using the default locale for lower-casing.
        result.sort(Comparator.comparing(o -> o.getName().toLowerCase()));
        // The copy turns the List<OpenWithApp> into a List<EditingApplication>, which Java
        // generics would not accept directly.
        return Lists.newArrayList(result);
    }

    @Override
    public void exportTo(FsNode resource) {
        // A null resource throws NullPointerException and a missing one throws
        // IllegalArgumentException, before the desktop call.
        Preconditions.checkNotNull(resource, "Resource must not be null");
        Preconditions.checkArgument(resource.exists(), "Resource does not exist");
        Desktop.getDesktop().browseFileDirectory(FileUtils.fromResource(resource));
    }

    /**
     * Only the first resource is revealed; an empty iterable passes null and exportTo then throws
     * NullPointerException.
     */
    @Override
    public void exportAll(Iterable<FsNode> resources) {
        // TODO implement correct multi export?
        exportTo(Iterables.getFirst(resources, null));
    }

    // TODO implement default app for extensions
}
