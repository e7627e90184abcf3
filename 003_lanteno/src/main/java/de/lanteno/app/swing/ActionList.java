/*
 * Action collection that is itself an Action, so a group of actions carries its own name and
 * enabled state. NO_OP_ACTION is a shared action that does nothing and stays enabled.
 */
package de.lanteno.app.swing;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public interface ActionList extends List<Action>, Action
{
    Action NO_OP_ACTION = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // no action and always on
        }
    };

    public static class DisabledAction extends AbstractAction {

        public DisabledAction() {
            setEnabled(false);
        }

        public DisabledAction(String name) {
            super(name);
            setEnabled(false);
        }

        public DisabledAction(String name, Icon icon) {
            super(name, icon);
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
        }

        /**
         * Always passes false, so no caller can enable this action.
         */
        @Override
        public void setEnabled(boolean b) {
            super.setEnabled(false);
        }
    }
}
