/*
 * Fluent holder for the values that the archive dialog and its view model need: the archiver, the
 * owner window, the selected files and an optional folder. ComponentProvider is given the view
 * model and dialog classes, and the fields marked InjectedField carry the values set through this
 * builder.
 */
package de.lanteno.mediatool.archive;

import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.archiware.Archiver;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

import java.awt.Window;
import java.util.List;

public class ArchiveDialogBuilder extends ComponentProvider<ArchiveViewModel, ArchiveDialog> {

    @InjectedField private final Archiver service;
    @InjectedField private Window window;
    @InjectedField private List<RegularFile> items;
    @InjectedField private Folder options;

    ArchiveDialogBuilder(Archiver service) {
        super(ArchiveViewModel.class, ArchiveDialog.class);
        this.service = service;
    }

    /**
     * Returns the window passed to setWindow, or null if none was set.
     */
    public Window createInjector() {
        return window;
    }

    public ArchiveDialogBuilder setWindow(Window window) {
        this.window = window;
        return this;
    }

    public ArchiveDialogBuilder setItems(List<RegularFile> items) {
        this.items = items;
        return this;
    }

    /**
     * The folder selection; leaving it null makes the view model treat the selection as individual
     * items.
     */
    public ArchiveDialogBuilder setOptions(Folder options) {
        this.options = options;
        return this;
    }
}
