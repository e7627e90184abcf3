/*
 * Abstract Runnable base that exposes a field-injected Container2 through getInjector; the field
 * is null until an injector fills it.
 */
package de.lanteno.support.injection;

import de.lanteno.app.Aggressiveness;
import de.lanteno.inject.Container2;

import javax.inject.Inject;

public abstract class InjectedRunnable implements Aggressiveness, Runnable {
    @Inject
    private Container2 dependency;

    @Override
    public Container2 getInjector() {
        return dependency;
    }

}
