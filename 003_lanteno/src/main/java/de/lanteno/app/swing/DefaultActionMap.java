/*
 * Insertion-ordered map from names to actions that also acts as an Action, forwarding name,
 * enabled state and property listeners to an inner AbstractAction. addUnnamed generates the key
 * for actions added without one.
 */
package de.lanteno.app.swing;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class DefaultActionMap
    extends LinkedHashMap<String, Action>
    implements ActionMap
{
    /**
     * Delegate for the map's own Action state. Its actionPerformed is never called through this
     * class.
     */
    private Action delegate = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            throw new AssertionError("Should not be called");
        }
    };

    public DefaultActionMap()
    {
    }

    public DefaultActionMap(String name)
    {
        delegate.putValue(NAME, name);
    }

    @Override
    public String addUnnamed(Action action)
    {
        // The key is NoName followed by the size before insertion: a map holding 2 entries stores
        // the action as NoName2.
        String actionName = "NoName" + this.size();
        super.put(actionName, action);
        return actionName;
    }

    @Override
    public String addNoOpAction()
    {
        // Adds the shared NO_OP_ACTION under a generated key and returns that key.
        return addUnnamed(ActionList.NO_OP_ACTION);
    }

    @Override
    public void actionPerformed(ActionEvent event) {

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
    public boolean isEnabled() {
        return delegate.isEnabled();
    }

    @Override
    public void setEnabled(boolean b) {
        delegate.setEnabled(b);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        delegate.addPropertyChangeListener(pcl);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        delegate.removePropertyChangeListener(pcl);
    }
}
