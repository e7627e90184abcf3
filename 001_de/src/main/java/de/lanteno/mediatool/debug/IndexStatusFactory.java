/*
 * Keeps the injected index control and returns a new IndexStatusComponent built on it for each
 * createComponent call.
 */
package de.lanteno.mediatool.debug;

import de.lanteno.media.components.index.IndexControl;

import javax.inject.Inject;

public class IndexStatusFactory {

    private final IndexControl mediaSource;

    @Inject
    public IndexStatusFactory(IndexControl mediaSource) {
        this.mediaSource = mediaSource;
    }

    public IndexStatusComponent createComponent() {
        return new IndexStatusComponent(mediaSource);
    }
}
