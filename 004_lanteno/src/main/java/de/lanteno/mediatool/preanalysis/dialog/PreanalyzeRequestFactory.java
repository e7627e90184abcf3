package de.lanteno.mediatool.preanalysis.dialog;

import de.lanteno.swing2.SwingApplication;

import javax.inject.Inject;

public class PreanalyzeRequestFactory {

    private final SwingApplication context;

    @Inject
    public PreanalyzeRequestFactory(final SwingApplication context) {
        this.context = context;
    }

    /**
     * Each call builds a new request that shares this factory's SwingApplication.
     */
    public PreanalyzeRequest newRequest() {
        return new PreanalyzeRequest(this, context);
    }
}
