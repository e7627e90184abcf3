/*
 * Bundles the services that an IntegrationManager and its IntegrationsPanel need. It passes both
 * classes to ComponentProvider and exposes each service through a getter. Each field is marked
 * @InjectedField. IntegrationContextFactory.createContext supplies the values through the
 * package-private constructor.
 */
package de.lanteno.mediatool.integration;

import de.lanteno.core.feature.AppStore;
import de.lanteno.media.components.archiware.Archiver;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.endpoint.PasswordCipher;
import de.lanteno.media.components.telestream.VantageService;
import de.lanteno.mediatool.frameio.FrameIoEndpointProvider;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

/**
 * A context container for the integrations that is instantiated with
 * services from a IntegrationContextFactory
 */
public class IntegrationContext extends ComponentProvider<IntegrationManager, IntegrationsPanel> {

    @InjectedField
    private final CustomConfigLoader settings;

    @InjectedField
    private final PasswordCipher frameIoClient;

    @InjectedField
    private final AppStore featureToggles;

    @InjectedField
    private final FrameIoEndpointProvider sessionProvider;

    @InjectedField
    private final Archiver archiveService;

    @InjectedField
    private VantageService telestreamClient;

    IntegrationContext(CustomConfigLoader settings, PasswordCipher frameIoClient,
                       AppStore featureToggles, FrameIoEndpointProvider sessionProvider,
                       Archiver archiveService, VantageService telestreamClient) {

        // Passes the manager and panel types to ComponentProvider before the services are
        // assigned.
        super(IntegrationManager.class, IntegrationsPanel.class);

        this.settings = settings;
        this.frameIoClient = frameIoClient;
        this.featureToggles = featureToggles;
        this.sessionProvider = sessionProvider;
        this.archiveService = archiveService;
        this.telestreamClient = telestreamClient;
    }

    /**
     * Returns the FrameIoEndpointProvider held in sessionProvider on every call; no new object is
     * created.
     */
    public FrameIoEndpointProvider createInjector() {
        return this.sessionProvider;
    }

    public CustomConfigLoader getSettings() {
        return settings;
    }

    public PasswordCipher getFrameIoClient() {
        return frameIoClient;
    }

    public AppStore getFeatureToggles() {
        return featureToggles;
    }

    public Archiver getArchiveService() {
        return archiveService;
    }

    public VantageService getTelestreamClient() {
        return telestreamClient;
    }
}
