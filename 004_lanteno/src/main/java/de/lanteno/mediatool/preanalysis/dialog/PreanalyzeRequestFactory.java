package de.lanteno.mediatool.preanalysis.dialog;

import de.lanteno.framework.actions.ActionRegistry;

import javax.inject.Inject;

public class PreanalyzeRequestFactory {

    private final ActionRegistry context;

    @Inject
    public PreanalyzeRequestFactory(final ActionRegistry context) {
        this.context = context;
    }

    /**
     * Each call builds a new request that shares this factory's ActionRegistry.
     */
    public PreanalyzeRequest newRequest() {
        return new PreanalyzeRequest(this, context);
    }
}
