/*
 * Creates a fresh DanglingSearch around the injected config loader each time.
 */
package de.lanteno.mediatool.actions.danglingmetadata;

import de.lanteno.media.components.config.CustomConfigLoader;

import javax.inject.Inject;

public class DanglingSearchFactory {
    private final CustomConfigLoader storage;

    @Inject
    public DanglingSearchFactory(CustomConfigLoader storage) {
        this.storage = storage;
    }

    /**
     * A new object per call, so window and item from one run never carry over to the next.
     */
    public DanglingSearch newSearch() {
        return new DanglingSearch(storage);
    }

}
