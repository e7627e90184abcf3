/*
 * Binds the launched class under SwingApplication, Launchable or Aggressiveness, checked in the
 * same order AppLauncher uses, each as a lazy singleton created at its first lookup. It also binds
 * Container2 to the launching container itself.
 */
package de.lanteno.inject;

import com.google.common.base.Suppliers;

import de.lanteno.app.Aggressiveness;
import de.lanteno.inject.launch.Launchable;
import de.lanteno.swing2.SwingApplication;

class ContainerModule implements Module2 {

    final boolean isApp;
    final Class appClass;
    final boolean isRunnable;
    final Container2 container;

    ContainerModule(boolean isApp, Class appClass, boolean isRunnable, Container2 container) {
        this.isApp = isApp;
        this.appClass = appClass;
        this.isRunnable = isRunnable;
        this.container = container;
    }

    @Override
    public void assemble(Bindings2 b) {
        if (isApp) {
            b.bind(SwingApplication.class, appClass).asSingleton();
        }
        else if (isRunnable) {
            b.bind(Launchable.class, appClass).asSingleton();
        }
        else {
            b.bind(Aggressiveness.class, appClass).asSingleton();
        }

        // Supplier-backed, so the existing container is returned rather than constructed.
        b.bind(Container2.class, Suppliers.ofInstance(container)).asSingleton();
    }
}
