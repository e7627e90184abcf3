/*
 * Base for bindings whose activity follows a Swing component's displayability. init starts at once
 * if the component is already displayable, then listens for hierarchy changes, starting when the
 * component becomes displayable and stopping when it stops being so. The bound flag keeps onBind
 * and onUnbind strictly alternating.
 */
package de.lanteno.swing;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JComponent;

public abstract class ComponentBinding implements Lifecycle, HierarchyListener {

    private final JComponent component;
    private boolean bound = false;

    protected ComponentBinding(JComponent component) {
        this.component = component;
    }

    /**
     * Subclasses call this at the end of their constructors, since it may run onBind immediately.
     */
    protected void init() {
        if (this.component.isDisplayable()) {
            start();
        }
        this.component.addHierarchyListener(this);
    }

    @Override
    public final void start() {
        if (this.bound) {
            return;
        }
        this.bound = true;
        onBind();
    }

    @Override
    public final void stop() {
        if (!this.bound) {
            return;
        }
        this.bound = false;
        onUnbind();
    }

    @Override
    public void dispose() {
        // The listener is removed first so that a later hierarchy event cannot restart the
        // binding.
        this.component.removeHierarchyListener(this);
        stop();
    }

    protected abstract void onBind();

    protected abstract void onUnbind();

    @Override
    public void hierarchyChanged(HierarchyEvent e) {
        if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) > 0) {
            if (this.component.isDisplayable()) {
                start();
            } else {
                stop();
            }
        }
    }

}
