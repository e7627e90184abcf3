package de.lanteno.ui.action;

import de.lanteno.swing.async.LocalizedString;
import de.lanteno.swing.async.MnemonicLabel;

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

    /**
     * Gives the action the label of a text with an '&' mnemonic marker (e.g. "&Delete") and that
     * mnemonic; returns the action.
     */
    public static <T extends Action> T withMnemonic(T action, String text) {
        MnemonicLabel label = LocalizedString.parse(text);
        action.putValue(Action.NAME, label.text);
        if (label.mnemonicIndex >= 0) {
            action.putValue(Action.MNEMONIC_KEY, label.mnemonic);
            action.putValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY, label.mnemonicIndex);
        }
        return action;
    }

    /** Gives the action another label; returns the action. */
    public static <T extends Action> T withText(T action, String text) {
        action.putValue(Action.NAME, text);
        return action;
    }
}
