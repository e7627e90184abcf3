/*
 * Creates a new PasteMetadataSession on each request, passing on the injected metadata cache and
 * application context.
 */
package de.lanteno.mediatool.actions.pastemetadata;

import de.lanteno.media.components.cache.MetadataCache;
import de.lanteno.media.components.core.ApplicationContext;

import javax.inject.Inject;

public class PasteMetadataSessionFactory {

    private final MetadataCache context;

    private final ApplicationContext sourceProvider;

    @Inject
    public PasteMetadataSessionFactory(final MetadataCache context,
                                       final ApplicationContext sourceProvider) {
        this.context = context;
        this.sourceProvider = sourceProvider;
    }

    /**
     * A new session on each call, so no setter state carries over between pastes.
     */
    public PasteMetadataSession createSession() {
        return new PasteMetadataSession(context, sourceProvider);
    }

}
