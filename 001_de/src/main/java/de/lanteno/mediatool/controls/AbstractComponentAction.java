/*
 * Base for actions that act on one AWT component, which is set from outside. The action counts as
 * enabled exactly while a component is held: isEnabled ignores AbstractAction's own enabled flag,
 * so setEnabled does not change the result.
 */
package de.lanteno.mediatool.controls;

import java.awt.Component;

import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractComponentAction extends AbstractAction implements ComponentAwareAction {
    protected Logger log = LoggerFactory.getLogger(ControlActionFactory.class);

    protected Component component;

    @Override
    public void setComponent(Component component) {
        this.component = component;
    }

    @Override
    public Component getComponent() {
        return component;
    }

    @Override
    public boolean isEnabled() {
        return component != null;
    }
}
