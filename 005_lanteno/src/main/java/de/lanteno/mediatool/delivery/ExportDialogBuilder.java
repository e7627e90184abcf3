/*
 * Builds the delivery dialog. It passes DeliveryDialogModel and DeliverToEndpointDialog to
 * ExportDialogBase and fills fields marked @InjectedField. The constructor receives the
 * application services, and the chained setters add the per-dialog owner window, endpoint
 * descriptor and item-to-marker map, each returning this. The constructor is package-private, so
 * code outside this package gets builders from ExportDialogFactory.create.
 */
package de.lanteno.mediatool.delivery;

import de.lanteno.media.components.Clip2;
import de.lanteno.media.components.app.ApplicationContext;
import de.lanteno.media.components.endpoints.EndpointRequest;
import de.lanteno.media.components.model.MediaFactory;
import de.lanteno.mediatool.folders.ComponentBuilderFactory;
import de.lanteno.mediatool.store.ClipStore;
import de.lanteno.mediatool.store.ProjectStore;
import de.lanteno.mediatool.store.SequenceStore;
import de.lanteno.mediatool.views.ExportPresenter;
import de.lanteno.ui.ExportDialogBase;
import de.lanteno.ui.InjectedField;
import de.lanteno.content.RegularFile;

import java.awt.Window;
import java.util.List;
import java.util.Map;

/**
 * Class that builds the main delivery dialog.
 */
public class ExportDialogBuilder extends ExportDialogBase<DeliveryDialogModel, DeliverToEndpointDialog> {
    @InjectedField
    private Window owner;

    @InjectedField
    private EndpointRequest descriptor;

    @InjectedField
    private ComponentBuilderFactory settings;

    @InjectedField
    private ApplicationContext services;

    @InjectedField
    private MediaFactory mediaFactory;

    @InjectedField
    private ClipStore clipStore;

    /**
     * Maps each media file to its clip markers, as set by setItemMarkers.
     */
    @InjectedField
    private Map<RegularFile, List<Clip2>> itemMarkers;

    @InjectedField
    private SequenceStore sequenceStore;

    @InjectedField
    private ProjectStore projectStore;

    @InjectedField
    private ExportPresenter presenter;

    ExportDialogBuilder(ComponentBuilderFactory settings, ApplicationContext services, MediaFactory mediaFactory, ClipStore clipStore, SequenceStore sequenceStore, ProjectStore projectStore, ExportPresenter presenter) {
        super(DeliveryDialogModel.class, DeliverToEndpointDialog.class);
        this.settings = settings;
        this.services = services;
        this.mediaFactory = mediaFactory;
        this.clipStore = clipStore;
        this.sequenceStore = sequenceStore;
        this.projectStore = projectStore;
        this.presenter = presenter;
    }

    public ExportDialogBuilder setOwner(Window owner) {
        this.owner = owner;
        return this;
    }

    public ExportDialogBuilder setDescriptor(EndpointRequest descriptor) {
        this.descriptor = descriptor;
        return this;
    }

    /**
     * Provide a map of {@link RegularFile} to clip marker mapping.
     */
    public ExportDialogBuilder setItemMarkers(Map<RegularFile, List<Clip2>> itemMarkers) {
        this.itemMarkers = itemMarkers;
        return this;
    }
}
