/*
 * Wraps another Action: performing it and asking whether it is enabled go straight to the
 * delegate, while the name and icon set here are the wrapper's own. Each constructor registers a
 * weak listener on the delegate whose relay re-fires the delegate's "enabled" changes from this
 * action, so components bound to the wrapper follow the delegate's enabled state. Other delegate
 * properties are not relayed.
 */
package de.lanteno.swing;

import de.lanteno.swing.listener.WeakPropertyChangeListener;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public class DelegatingAction extends AbstractAction implements Action {

    private final Action delegate;

    private final WeakPropertyChangeListener listener;

    private PropertyChangeListener enabledRelay;

    public DelegatingAction(Action delegate) {
        this.delegate = delegate;
        this.listener = createListener();
        this.delegate.addPropertyChangeListener(this.listener);
    }

    public DelegatingAction(String name, Action delegate) {
        super(name);
        this.delegate = delegate;
        this.listener = createListener();
        this.delegate.addPropertyChangeListener(this.listener);
    }

    public DelegatingAction(String name, Icon icon, Action delegate) {
        super(name, icon);
        this.delegate = delegate;
        this.listener = createListener();
        this.delegate.addPropertyChangeListener(this.listener);
    }

    private WeakPropertyChangeListener createListener() {
        // The wrapper holds the relay weakly, so this action keeps it.
        return new WeakPropertyChangeListener(enabledRelay = event -> {
            if (event.getPropertyName().equals("enabled")) {
                // Old and new values pass through unchanged; isEnabled already reads the delegate,
                // so no local copy of the flag is kept.
                firePropertyChange("enabled", event.getOldValue(), event.getNewValue());
            }
        });
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        delegate.actionPerformed(e);
    }

    @Override
    public boolean isEnabled() {
        return delegate.isEnabled();
    }

}
