package de.lanteno.me.metadata;

import de.lanteno.e.LockFactory;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.MountPointEvent;
import de.lanteno.media.components.mm.osx.DiskArbitrationMountService;
import de.lanteno.support.events.EventBus;

import jakarta.inject.Inject;

/**
 * Osx implementation for mount service base on DA library.
 */
public class OsxTranscodingEngine extends DiskArbitrationMountService {

    @Inject
    public OsxTranscodingEngine(final CustomConfigLoader configLoader,
                                final EventBus eventBus,
                                LockFactory lockFactory) {
        super(configLoader, eventBus, lockFactory);
    }

    /**
     * Publishes each mount point event through the inherited eventBus, so subscribers receive
     * it directly.
     */
    @Override
    protected void postEvent(MountPointEvent event) {
        eventBus.post(event);
    }
}
