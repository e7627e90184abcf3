package de.lanteno.ui.action;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * Base of the program's actions: an {@link AbstractAction} with setters for the name, description
 * and selected state that the menus and buttons bound to it show.
 */
public abstract class BaseAction extends AbstractAction {

    protected BaseAction() {
        super();
    }

    protected BaseAction(String name) {
        super(name);
    }

    protected BaseAction(String name, Icon icon) {
        super(name, icon);
    }

    public String getName() {
        return (String) getValue(Action.NAME);
    }

    public void setName(String name) {
        putValue(Action.NAME, name);
    }

    public void setLabel(String label) {
        setName(label);
    }

    public void setDescription(String description) {
        putValue(Action.SHORT_DESCRIPTION, description);
    }

    public boolean isSelected() {
        return Boolean.TRUE.equals(getValue(Action.SELECTED_KEY));
    }

    public void setSelected(boolean selected) {
        putValue(Action.SELECTED_KEY, selected);
    }
}
