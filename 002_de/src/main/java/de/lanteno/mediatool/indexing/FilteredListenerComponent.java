package de.lanteno.mediatool.indexing;

import de.lanteno.mediatool.browse.Browser;
import de.lanteno.mediatool.browse.ViewItem;
import de.lanteno.swing2.Selectable;
import de.lanteno.swing.FocusedComponentAction;

import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * An action which filters its "looked up" version by checking for the focused component and an optional selection.<br/>
 * The selection check will not be executed if the focused component is a text component (like, e.g., a text field).
 */
public class FilteredListenerComponent extends FocusedComponentAction {
    /**
     * May be null. Then the selection check is skipped even when a selection is required.
     */
    private final Selectable<ViewItem> selectionSource;

    /**
     * Each constructor forwards its arguments to FocusedComponentAction and only adds the
     * selection source.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public FilteredListenerComponent(String label, boolean selectionRequired, String keyStrokeText, Selectable<ViewItem> selectionSource) {
        super(label, selectionRequired, keyStrokeText);
        this.selectionSource = selectionSource;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public FilteredListenerComponent(String label, boolean selectionRequired, Selectable<ViewItem> selectionSource) {
        super(label, selectionRequired);
        this.selectionSource = selectionSource;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public FilteredListenerComponent(String label, String actionName, boolean selectionRequired, String keyStrokeText, Selectable<ViewItem> selectionSource) {
        super(label, actionName, selectionRequired, keyStrokeText);
        this.selectionSource = selectionSource;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public FilteredListenerComponent(String label, String actionName, boolean selectionRequired, Selectable<ViewItem> selectionSource) {
        super(label, actionName, selectionRequired);
        this.selectionSource = selectionSource;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public FilteredListenerComponent(String label, Icon icon, String actionName, boolean selectionRequired, String keyStrokeText, Selectable<ViewItem> selectionSource) {
        super(label, icon, actionName, selectionRequired, keyStrokeText);
        this.selectionSource = selectionSource;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public FilteredListenerComponent(String label, Icon icon, String actionName, boolean selectionRequired, Selectable<ViewItem> selectionSource) {
        super(label, icon, actionName, selectionRequired);
        this.selectionSource = selectionSource;
    }

    /**
     * Every property change is ignored.
     */
    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
    }

    /**
     * Returns null to hide the found action unless focus is in a text component, or inside a
     * Browser that holds a selection when one is required.
     */
    @Override
    protected ActionListener findAction() {
        ActionListener actionListener = super.findAction();

        /**
         * This code checks if the lookup actually found an action. If yes, it "filters" this
         * action by "checking" conditions in the component hierarchy.
         */
        if (actionListener != null) {

            // Read only when the lookup found an action.
            JComponent c = getFocusedComponent();

            if (c instanceof JTextComponent) {
                // text components need special handling: selection is not required!
                return actionListener;
            }

            // getAncestorOfClass returns null for a null component, so having no focused component
            // also filters the action out.
            if (SwingUtilities.getAncestorOfClass(Browser.class, c) == null) {
                // filter out focused component if not contained in our browser/selection source
                return null;
            }

            // our browser must be holding a selection in order to use this action
            if (isSelectionRequired() && selectionSource != null && selectionSource.selection().isEmpty()) {
                return null;
            }
        }
        // Reached with the found listener when every check passes, or with null when the lookup
        // found nothing.
        return actionListener;
    }
}
