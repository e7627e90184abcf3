/*
 * Receives seven services by injection and passes them unchanged to a new ExportDialogBuilder on
 * each create call. Each builder therefore starts without an owner, descriptor or markers, and
 * per-dialog state set on one builder never reaches another.
 */
package de.lanteno.mediatool.delivery;

import de.lanteno.media.components.app.ApplicationContext;
import de.lanteno.media.components.model.MediaFactory;
import de.lanteno.mediatool.folders.ComponentBuilderFactory;
import de.lanteno.mediatool.store.ClipStore;
import de.lanteno.mediatool.store.ProjectStore;
import de.lanteno.mediatool.store.SequenceStore;
import de.lanteno.mediatool.views.ExportPresenter;

import javax.inject.Inject;

/**
 * Factory to create an {@link ExportDialogBuilder}.
 */
public class ExportDialogFactory {
    private ComponentBuilderFactory settings;
    private ApplicationContext services;
    private MediaFactory mediaFactory;
    private ClipStore clipStore;
    private SequenceStore sequenceStore;
    private ProjectStore projectStore;
    private ExportPresenter presenter;

    @Inject
    public ExportDialogFactory(ComponentBuilderFactory settings, ApplicationContext services, MediaFactory mediaFactory, ClipStore clipStore,
                               SequenceStore sequenceStore, ProjectStore projectStore, ExportPresenter presenter) {
        this.settings = settings;
        this.services = services;
        this.mediaFactory = mediaFactory;
        this.clipStore = clipStore;
        this.sequenceStore = sequenceStore;
        this.projectStore = projectStore;
        this.presenter = presenter;
    }

    public ExportDialogBuilder create() {
        return new ExportDialogBuilder(this.settings, this.services, this.mediaFactory, this.clipStore, this.sequenceStore, this.projectStore, this.presenter);
    }
}
