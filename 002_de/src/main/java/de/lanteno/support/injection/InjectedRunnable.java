package de.lanteno.support.injection;

import de.lanteno.support.Application2;
import de.lanteno.support.Injector;

import javax.inject.Inject;

public abstract class InjectedRunnable implements Application2, Runnable {
    @Inject
    private Injector dependency;

    @Override
    public Injector getDependency() {
        return dependency;
    }

}
