/*
 * Builds a new PasteMetadataJob for every paste run and gives each job the same injected cache and
 * config loader, so per-run state set on one job never reaches the next.
 */
package de.lanteno.mediatool.actions.pastemetadata;

import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.metadata.MediaMetadataCache;

import javax.inject.Inject;

public class PasteMetadataFactory {

    private final MediaMetadataCache store;
    private final CustomConfigLoader sessionFactory;

    @Inject
    public PasteMetadataFactory(MediaMetadataCache store, CustomConfigLoader sessionFactory) {
        this.store = store;
        this.sessionFactory = sessionFactory;
    }

    public PasteMetadataJob newJob() {
        return new PasteMetadataJob(this.store, this.sessionFactory);
    }
}
