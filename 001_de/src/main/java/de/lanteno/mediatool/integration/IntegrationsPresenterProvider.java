/*
 * Receives eight collaborators through its @Inject constructor and passes the same references to
 * each IntegrationsPresenter it creates. Every createPresenter call builds a new presenter. The
 * presenters share these services, but none gets a window here, so each must be given one through
 * withWindow.
 */
package de.lanteno.mediatool.integration;

import de.lanteno.core.feature.AppStore;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.endpoint.EndpointRegistry;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.mediatool.lut.LutSyncService;

import javax.inject.Inject;

public class IntegrationsPresenterProvider {

    private final CustomConfigLoader mediaService;
    private final DescriptiveMetadataStore jobRepository;
    private final LutSyncService resources;
    private final AppStore settings;
    private final IntegrationContextFactory integrationSettings;
    private final SwingApplication dialogProvider;
    private final PresetManager eventBus;
    private final EndpointRegistry jobProvider;

    @Inject
    public IntegrationsPresenterProvider(CustomConfigLoader mediaService, DescriptiveMetadataStore jobRepository, LutSyncService resources, AppStore settings, IntegrationContextFactory integrationSettings, SwingApplication dialogProvider, PresetManager eventBus, EndpointRegistry jobProvider) {
        this.mediaService = mediaService;
        this.jobRepository = jobRepository;
        this.resources = resources;
        this.settings = settings;
        this.integrationSettings = integrationSettings;
        this.dialogProvider = dialogProvider;
        this.eventBus = eventBus;
        this.jobProvider = jobProvider;
    }

    /**
     * Returns a new instance on each call, with no window set.
     */
    public IntegrationsPresenter createPresenter() {
        return new IntegrationsPresenter(mediaService, jobRepository, resources, settings, integrationSettings, dialogProvider, eventBus, jobProvider);
    }
}
