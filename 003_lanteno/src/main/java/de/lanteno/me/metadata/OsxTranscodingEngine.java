package de.lanteno.me.metadata;

import de.lanteno.inject.event.EventBroker;
import de.lanteno.lock.LockFactoryRegistry;
import de.lanteno.media.components.config.ConfigLoader;
import de.lanteno.media.components.index.MountPointEvent;
import de.lanteno.media.components.mm.osx.DiskArbitrationMountService;

import jakarta.inject.Inject;

/**
 * Osx implementation for mount service base on DA library.
 */
public class OsxTranscodingEngine extends DiskArbitrationMountService {

    @Inject
    public OsxTranscodingEngine(final ConfigLoader configLoader,
                                final EventBroker eventBroker,
                                LockFactoryRegistry lockFactoryRegistry) {
        super(configLoader, eventBroker, lockFactoryRegistry);
    }

    /**
     * Publishes each mount point event through the inherited eventBroker, so subscribers receive
     * it directly.
     */
    @Override
    protected void dispatchEvent(MountPointEvent event) {
        eventBroker.publish(event);
    }
}
