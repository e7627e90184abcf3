/*
 * Describes one application, given as an AppDescriptor, that can open a fixed set of media items,
 * and opens them through the shared NSWorkSpace by that application's bundle identifier. The
 * enabled flag and the items are fixed at construction, and availability is always reported as
 * true.
 */
package de.lanteno.mediatool.services;

import com.google.common.collect.Lists;

import de.lanteno.apple.frameworks.applicationservices.AppDescriptor;
import de.lanteno.apple.frameworks.appkit.NSWorkSpace;
import de.lanteno.resources.MediaItem;
import de.lanteno.resources.util.ResourceUtils;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class OpenFilesService implements OpenFiles {

    private final AppDescriptor delegate;
    private final Iterable<MediaItem> items;
    private final AppHandlerImpl handler;
    private final boolean enabled;

    OpenFilesService(AppDescriptor delegate, Iterable<MediaItem> items, boolean enabled) {
        this.delegate = delegate;
        this.items = items;
        this.enabled = enabled;
        this.handler = new AppHandlerImpl(delegate);
    }

    @Override
    public de.lanteno.mediatool.services.AppHandler getDelegate() {
        return handler;
    }

    @Override
    public List<MediaItem> getItems() {
        // Returns a new list on each call, so callers can change it without touching the stored
        // items.
        return Lists.newArrayList(items);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void openFiles() {
        List<String> collect = StreamSupport.stream(items.spliterator(), false)
                .filter(Objects::nonNull)
                .map(ResourceUtils::getPath)
                .collect(Collectors.toList());

        // When no items were given, or every item was null, no workspace call is made.
        if (collect.isEmpty()) {
            return;
        }
        NSWorkSpace.sharedWorkspace().openFiles_withAppBundleIdentifier(collect, delegate.getBundleIdentifier());
    }
}
