/*
 * Base for actions on one selected media item. updateEnabled enables the action only for a
 * selection of size one. Firing casts the first selected element to MediaItemModel and passes it
 * to performOnSelection.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.desktop.Selection;
import de.lanteno.app.desktop.SelectionContext;
import de.lanteno.mediatool.actions.SelectionEnabledAction;

import java.awt.event.ActionEvent;

abstract class SelectionAction extends SelectionEnabledAction {

    SelectionAction(String name, SelectionContext context, SwingApplication application) {
        super(name, context, application);
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // A first element that is not a MediaItemModel throws ClassCastException.
        performOnSelection((MediaItemModel) context.selection().first());
    }

    protected abstract void performOnSelection(MediaItemModel mediaItemModel);

    @Override
    public void updateEnabled(Selection oldSelection, Selection newSelection) {
        setEnabled(newSelection != null && newSelection.size() == 1);
    }

    @Override
    public void changed(Object oldValue, Object newValue) {
        // Both values are cast to Selection, so other value types throw.
        updateEnabled((Selection) oldValue, (Selection) newValue);
    }
}
