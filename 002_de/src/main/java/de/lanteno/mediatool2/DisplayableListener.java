/*
 * Drives a Lifecycle owner from the AWT displayability changes of its view component. The first
 * time the component becomes displayable the owner is started, and each later time it is
 * restarted. Each time it stops being displayable after having been displayable, the owner is
 * stopped. The owner is held only through a WeakReference, so this listener does not keep it
 * alive; once it is collected, the next displayability event unregisters the listener. attach
 * builds and registers in one call.
 */
package de.lanteno.mediatool2;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisplayableListener<C extends Lifecycle, V extends Component> implements HierarchyListener {
    private final static Logger log = LoggerFactory.getLogger(DisplayableListener.class.getName());

    public static <C extends Lifecycle, V extends Component> DisplayableListener attach(C component, V view) {
        DisplayableListener<C, V> listener = new DisplayableListener<>(component, view);
        listener.register();
        return listener;
    }

    private DisplayState state = DisplayState.INIT;
    private final WeakReference<C> owner;
    private final V component;

    public DisplayableListener(C owner, V component) {
        this.owner = new WeakReference<>(owner);
        this.component = component;
    }

    public void register() {
        component.addHierarchyListener(this);
    }

    @Override
    public void hierarchyChanged(HierarchyEvent e) {

        // Hierarchy events also report parent and showing changes; only the displayability bit is
        // acted on here.
        if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) > 0) {

            C owner = this.owner.get();
            if (owner == null) {
                component.removeHierarchyListener(this);
                return;
            }

            if (component.isDisplayable()) {
                if (state == DisplayState.INIT) {
                    state = DisplayState.DISPLAYABLE;
                    log.debug("Starting component: {}", owner.getClass());
                    // start
                    owner.start();
                }

                if (state == DisplayState.HIDDEN) {
                    state = DisplayState.DISPLAYABLE;
                    log.debug("Restarting component: {}", owner.getClass());
                    owner.restart();
                }
            } else if (state == DisplayState.DISPLAYABLE) {
                state = DisplayState.HIDDEN;
                log.debug("Stopping component: {}", owner.getClass());
                owner.stop();

            }
        }
    }
}
