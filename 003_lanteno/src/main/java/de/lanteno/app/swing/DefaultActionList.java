/*
 * ArrayList of actions that also acts as an Action. Every Action property method forwards to an
 * inner AbstractAction, which keeps the name, enabled state and property listeners.
 */
package de.lanteno.app.swing;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class DefaultActionList
    extends ArrayList<Action>
    implements ActionList
{
    /**
     * Holds the list's own action state. Its actionPerformed is never forwarded to, so reaching it
     * raises an AssertionError.
     */
    private Action delegate = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            throw new AssertionError("Should not be called");
        }
    };


    public DefaultActionList()
    {
    }

    public DefaultActionList(String name)
    {
        // Stores the name under Action.NAME on the delegate, so getValue(NAME) returns it.
        delegate.putValue(NAME, name);
    }

    @Override
    public Object getValue(String key) {
        return delegate.getValue(key);
    }

    @Override
    public void putValue(String key, Object value) {
        delegate.putValue(key, value);
    }

    @Override
    public void setEnabled(boolean b) {
        delegate.setEnabled(b);
    }

    @Override
    public boolean isEnabled() {
        return delegate.isEnabled();
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        delegate.addPropertyChangeListener(pcl);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        delegate.removePropertyChangeListener(pcl);
    }

    /**
     * Firing the list as an action does not run its member actions.
     */
    @Override
    public void actionPerformed(ActionEvent event) {

        // the list itself performs nothing
    }
}
