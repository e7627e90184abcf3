/*
 * Swing action that can be bound to the component it acts on and report that component.
 */
package de.lanteno.mediatool.controls;

import java.awt.Component;

import javax.swing.Action;

public interface ComponentAwareAction extends Action {
    public void setComponent(Component component);

    public Component getComponent();
}
