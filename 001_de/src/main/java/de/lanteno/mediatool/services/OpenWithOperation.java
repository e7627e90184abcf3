/*
 * Represents a pending request to open a fixed set of files in one application. The application is
 * identified by its bundle identifier when the request runs. Construction only records the files,
 * the default flag and a handler, and nothing happens until release. release converts the files
 * and passes them to the shared workspace in a single call.
 */
package de.lanteno.mediatool.services;

import com.google.common.collect.Lists;

import de.lanteno.apple.frameworks.applicationservices.ApplicationDescriptor;
import de.lanteno.apple.frameworks.appkit.NSWorkSpace;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class OpenWithOperation implements EditingProject {

    private final ApplicationDescriptor application;
    /**
     * Stored as given; OpenWithApp.projectsFor passes a private filtered copy.
     */
    private final Iterable<RegularFile> files;
    private final OpenWithApp handler;
    private final boolean isDefault;

    OpenWithOperation(ApplicationDescriptor application, Iterable<RegularFile> files, boolean isDefault) {
        this.application = application;
        this.files = files;
        this.isDefault = isDefault;
        // The new handler starts with isDefault false, whatever flag this operation holds.
        this.handler = new OpenWithApp(application);
    }

    @Override
    public de.lanteno.mediatool.services.EditingApplication getApplication() {
        return this.handler;
    }

    @Override
    public List<RegularFile> getItems() {
        // Returns a fresh list on each call, so callers cannot alter the stored files.
        return Lists.newArrayList(files);
    }

    @Override
    public boolean isLoaded() { // TODO check if already opened in target app
        // Reports the default flag captured at construction.
        return isDefault;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public void release() {
        // Null entries are skipped and each remaining file is converted to a java.io.File.
        List<File> files1 = StreamSupport.stream(this.files.spliterator(), false).filter(Objects::nonNull).map(FileUtils::fromResource).collect(Collectors.toList());
        // With nothing to open, the workspace is not called at all.
        if (files1.isEmpty()) {
            return;
        }
        NSWorkSpace.sharedWorkspace().openFiles_withAppBundleIdentifier(files1, this.application.getIdentifier());
    }
}
