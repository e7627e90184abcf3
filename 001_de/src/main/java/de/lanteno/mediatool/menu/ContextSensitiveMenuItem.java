/*
 * Menu item that narrows the action found by the ActionLookupMenuItem superclass to the current
 * context. An action whose target is a text component always passes. Any other target must lie
 * inside a BrowsePanel, and if a selection is required, the given selection model must hold at
 * least one item. Property-change events are ignored.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.base.Pair;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.mediatool.filter.BrowsePanel;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.swing.ActionLookupMenuItem;

import java.awt.Container;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class ContextSensitiveMenuItem extends ActionLookupMenuItem {

    /**
     * May be null, in which case the empty-selection check is skipped even when a selection is
     * required.
     */
    private final SelectionModel<ViewItem> selectionSource;

    public ContextSensitiveMenuItem(SelectionModel<ViewItem> selectionSource, boolean selectionRequired, 
            String... keyPrefixes) {
        super(selectionRequired, keyPrefixes);
        this.selectionSource = selectionSource;
    }
    
    public ContextSensitiveMenuItem(String name, SelectionModel<ViewItem> selectionSource, 
            boolean selectionRequired, String... keyPrefixes) {
        super(name, selectionRequired, keyPrefixes);
        this.selectionSource = selectionSource;
    }
    
    public ContextSensitiveMenuItem(String name, Icon icon,
            SelectionModel<ViewItem> selectionSource, 
            boolean selectionRequired, String... keyPrefixes) {
        super(name, icon, selectionRequired, keyPrefixes);
        this.selectionSource = selectionSource;
    }

    /**
     * The empty body means property-change events that reach this item have no effect.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {}
    
    // Outside text components the action only applies within the browser,
    // and not while a required selection is empty.
    @Override
    protected Pair<String, ActionListener> resolveAction() {
        Pair<String, ActionListener> action = super.resolveAction();
        if (action != null) {
            // A null target is not a JTextComponent, and getAncestorOfClass returns null for it,
            // so it falls through to the null return below.
            JComponent c = getTargetComponent();
            if (c instanceof JTextComponent) {
                return action;
            }
            Container browser = SwingUtilities.getAncestorOfClass(
                    BrowsePanel.class, c);
            if (browser == null) {
                return null;
            } else if (isSelectionRequired() && selectionSource != null) {
                // For example, with selectionRequired set and nothing selected in the browser, the
                // item resolves no action.
                if (selectionSource.selection().isEmpty()) {
                    return null;
                }
            }
        }
        // This line returns null when the superclass found no action, and otherwise returns the
        // action once every check has passed.
        return action;
    }
}
