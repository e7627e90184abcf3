/*
 * Toggles one ExtensionFilter on the bound component and repaints the component. The action's
 * SELECTED_KEY mirrors the filter's active flag. Both setters resync it, so the component and the
 * filter may be set in either order.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.player.TrackList;
import de.lanteno.mediatool.Resources;

import java.awt.Component;
import java.awt.event.ActionEvent;

public class FilterActionImpl extends AbstractComponentAction implements FilterAction {
    private ExtensionFilter filter;

    @Override
    public void actionPerformed(ActionEvent e) {
        // Reads the Boolean that the toggle control stored under SELECTED_KEY. A null value there
        // fails the unboxing cast.
        filter.setActive((boolean) getValue(SELECTED_KEY));

        component.repaint();
    }

    @Override
    public void refreshSelectedState() {
        if (this.component != null && this.filter != null) {
            putValue(SELECTED_KEY, filter.isActive());
        }
    }

    @Override
    public void setComponent(Component component) {
        super.setComponent(component);

        refreshSelectedState();
    }

    @Override
    public ExtensionFilter getFilter() {
        return filter;
    }

    @Override
    public void setFilter(ExtensionFilter filter) {
        this.filter = filter;

        // Filters whose extension class is a TrackList are labelled with their own text. All other
        // filters look up localized names and descriptions under
        // GLComponent.Actions.Filters.<filter>.
        if (TrackList.class.isAssignableFrom(filter.getExtensionClass())) {
            putValue(NAME, filter.toString());
            putValue(SHORT_DESCRIPTION, "Apply " + filter.toString());
        } else {
            putValue(NAME, Resources.getText("GLComponent.Actions.Filters." + filter.toString()));
            putValue(SHORT_DESCRIPTION, Resources.getText("GLComponent.Actions.Filters." + filter.toString() + ".Description"));
        }

        refreshSelectedState();
    }
}
