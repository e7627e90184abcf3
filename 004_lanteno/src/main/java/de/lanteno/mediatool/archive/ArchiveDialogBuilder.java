/*
 * Builder that pairs ArchiveDialogModel with ArchiveDialog through ViewBuilder and collects the
 * values marked @BuilderProperty: the archive service, the parent window, the items and an
 * optional source folder. The setters return the builder so calls can be chained. The service is
 * fixed at construction, and the constructor is package-private.
 */
package de.lanteno.mediatool.archive;

import de.lanteno.media.components.archive.ArchiveService;
import de.lanteno.model.MediaItem;
import de.lanteno.content.Folder;
import de.lanteno.view.BuilderProperty;
import de.lanteno.view.ViewBuilder;

import java.awt.Window;
import java.util.List;

public class ArchiveDialogBuilder extends ViewBuilder<ArchiveDialogModel, ArchiveDialog> {

    @BuilderProperty
    private final ArchiveService context;
    @BuilderProperty
    private Window window;
    @BuilderProperty
    private List<MediaItem> items;
    @BuilderProperty
    private Folder source;

    ArchiveDialogBuilder(ArchiveService context) {
        super(ArchiveDialogModel.class, ArchiveDialog.class);
        this.context = context;
    }

    public Window getWindow() {
        return window;
    }

    public ArchiveDialogBuilder setWindow(Window window) {
        this.window = window;
        return this;
    }

    public ArchiveDialogBuilder setItems(List<MediaItem> items) {
        this.items = items;
        return this;
    }

    public ArchiveDialogBuilder setSource(Folder source) {
        this.source = source;
        return this;
    }
}
