/*
 * Holds eight collaborators passed in by IntegrationsPresenterProvider and exposes each through a
 * getter, plus a window set afterwards through withWindow. The superclass receives
 * IntegrationsModel and PreferencesDialog as its model and view classes. Every field is marked
 * @InjectedField, and all but window are final, so window is the only value that can change after
 * construction; it stays null until withWindow is called.
 */
package de.lanteno.mediatool.integration;

import de.lanteno.core.feature.AppStore;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.endpoint.EndpointRegistry;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.mediatool.lut.LutSyncService;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

import java.awt.Window;

public class IntegrationsPresenter extends ComponentProvider<IntegrationsModel, PreferencesDialog> {

    @InjectedField
    private final CustomConfigLoader mediaService;

    @InjectedField
    private final DescriptiveMetadataStore jobRepository;

    @InjectedField
    private final LutSyncService resources;

    @InjectedField
    private final AppStore settings;

    @InjectedField
    private final IntegrationContextFactory integrationSettings;

    @InjectedField
    private final SwingApplication dialogProvider;

    @InjectedField
    private final PresetManager eventBus;

    @InjectedField
    private final EndpointRegistry jobProvider;

    @InjectedField
    private Window window;

    /**
     * Package-private, so code outside this package cannot call it;
     * IntegrationsPresenterProvider.createPresenter calls it with its own injected values.
     */
    IntegrationsPresenter(CustomConfigLoader mediaService, DescriptiveMetadataStore jobRepository, LutSyncService resources, AppStore settings, IntegrationContextFactory integrationSettings, SwingApplication dialogProvider, PresetManager eventBus, EndpointRegistry jobProvider) {
        super(IntegrationsModel.class, PreferencesDialog.class);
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
     * Returns the CustomConfigLoader held in mediaService; no new object is created.
     */
    public CustomConfigLoader createInjector() {
        return mediaService;
    }

    public DescriptiveMetadataStore getJobRepository() {
        return jobRepository;
    }

    public LutSyncService getResources() {
        return resources;
    }

    public AppStore getSettings() {
        return settings;
    }

    public IntegrationContextFactory getIntegrationSettings() {
        return integrationSettings;
    }

    public SwingApplication getDialogProvider() {
        return dialogProvider;
    }

    public PresetManager getEventBus() {
        return eventBus;
    }

    public EndpointRegistry getJobProvider() {
        return jobProvider;
    }

    public Window getWindow() {
        // Null until withWindow has been called.
        return window;
    }

    /**
     * Stores the window and returns this presenter so the call can be chained after
     * createPresenter().
     */
    public IntegrationsPresenter withWindow(Window window) {
        this.window = window;
        return this;
    }
}
