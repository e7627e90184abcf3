/*
 * Receives six services once through its @Inject constructor and passes the same instances to each
 * IntegrationContext it creates.
 */
package de.lanteno.mediatool.integration;

import de.lanteno.core.feature.AppStore;
import de.lanteno.media.components.archiware.Archiver;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.endpoint.PasswordCipher;
import de.lanteno.media.components.telestream.VantageService;
import de.lanteno.mediatool.frameio.FrameIoEndpointProvider;

import javax.inject.Inject;

/**
 * Factory for integrations that does all dependency injection eagerly and passes the already instantiated services
 * to a new IntegrationContext
 */
public class IntegrationContextFactory {

    private final CustomConfigLoader settings;
    private final PasswordCipher frameIoClient;
    private final AppStore featureToggles;
    private final FrameIoEndpointProvider sessionProvider;
    private final Archiver archiveService;
    private final VantageService telestreamClient;

    /**
     * Run by the injector. The services are kept as they are for all later contexts.
     */
    @Inject
    public IntegrationContextFactory(CustomConfigLoader settings, PasswordCipher frameIoClient,
                                     AppStore featureToggles, FrameIoEndpointProvider sessionProvider,
                                     Archiver archiveService, VantageService telestreamClient) {

        this.settings = settings;
        this.frameIoClient = frameIoClient;
        this.featureToggles = featureToggles;
        this.sessionProvider = sessionProvider;
        this.archiveService = archiveService;
        this.telestreamClient = telestreamClient;
    }

    /**
     * Each call builds a new IntegrationContext, but all contexts share the same service
     * instances, so state held in one service is seen through every context.
     */
    public IntegrationContext createContext() {
        return new IntegrationContext(this.settings, this.frameIoClient, this.featureToggles,
                this.sessionProvider, this.archiveService, this.telestreamClient);
    }
}
