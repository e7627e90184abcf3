/*
 * Flips a FilterEntry's enabled state, then refreshes the toolbar's view options and repaints the
 * video renderer.
 */
package de.lanteno.mediatool.actions2;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ToggleAction extends AbstractAction {

    private final FilterEntry filter;

    final PlayerToolbar host;

    ToggleAction(final PlayerToolbar host, final FilterEntry filter) {
        super();
        this.host = host;
        this.filter = filter;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        filter.setEnabled(!filter.isEnabled());
        host.refreshViewOptions();
        ((Component) host.controller.getVideoRenderer()).repaint();
    }
}
