/*
 * Checkbox-style action that switches one FilterEntry on or off and repaints the video renderer so
 * the change shows. Its name and description come from the filter's string form, and its selected
 * state is re-read from the filter whenever the filter or the controller is set.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mediatool.Resources;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Action;

public class FilterToggleAction extends AbstractPlayerAction implements FilterToggleBinding {
    private FilterEntry filter;

    public FilterToggleAction() {
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Reads the state Swing stored under SELECTED_KEY for the toggle control.
        filter.setEnabled((Boolean) getValue(Action.SELECTED_KEY));
        Component renderer = (Component) player.getVideoRenderer();
        renderer.repaint();
    }

    @Override
    public void updateSelected() {
        // Skipped until both a controller and a filter are present, so setController and setFilter
        // may be called in either order.
        if (player != null)
            if (filter != null)
                putValue(Action.SELECTED_KEY, filter.isEnabled());
    }

    @Override
    public void setController(PlayerController controller) {
        super.setController(controller);
        updateSelected();
    }

    @Override
    public void setFilter(FilterEntry filter) {
        this.filter = filter;
        putValue(NAME, Resources.getString("Player.Actions.Filters." + filter.toString()));
        putValue(SHORT_DESCRIPTION, Resources.getString(
                "Player.Actions.Filters." + filter.toString() + ".Description"));

        updateSelected();
    }
}
