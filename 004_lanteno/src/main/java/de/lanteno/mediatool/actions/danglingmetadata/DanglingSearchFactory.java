package de.lanteno.mediatool.actions.danglingmetadata;

import de.lanteno.media.components.context.ComponentBuilder;

import javax.inject.Inject;

public class DanglingSearchFactory {
    private final ComponentBuilder storage;

    @Inject
    public DanglingSearchFactory(ComponentBuilder storage) {
        this.storage = storage;
    }

    /**
     * Each call returns a fresh builder, so the window and item from an earlier search never carry
     * over.
     */
    public DanglingSearch newSearch() {
        var search = new DanglingSearch(storage);
        return search;
    }

}
