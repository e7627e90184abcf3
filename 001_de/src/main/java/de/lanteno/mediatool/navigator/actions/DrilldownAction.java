/*
 * A toggle action bound to the navigator's selection. It is enabled only when the first selected
 * tree path can be drilled into, and it shows as selected when that path is expanded. Performing
 * it toggles the drill-down state of that path. Its state is refreshed both by selection-model
 * changes and by every ItemSelectionEvent posted on the event bus.
 */
package de.lanteno.mediatool.navigator.actions;

import de.lanteno.support.events.EventBus;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.SelectionBoundAction;
import de.lanteno.mediatool.events.ItemSelectionEvent;
import de.lanteno.mediatool.navigator.Navigator;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.Sequence;

import java.awt.event.ActionEvent;

import javax.inject.Inject;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DrilldownAction extends SelectionBoundAction {

    private static final Logger log = LoggerFactory.getLogger(DrilldownAction.class);

    private final Navigator drilldown;

    @Inject
    public DrilldownAction(final SwingApplication services, final Navigator drilldown, EventBus eventBus) {
        super(Resources.getText("Navigator.Actions.ToggleDrilldown"), drilldown.getSelectionModel(), services);
        this.drilldown = drilldown;
        setDescription(Resources.getText("Navigator.Actions.ToggleDrilldown.Description"));
        // Re-reads the model's current selection rather than anything in the event, so any item
        // selection event triggers a recheck.
        eventBus.subscribe(e -> updateState(model.selection()), ItemSelectionEvent.class);
    }

    @Override
    public void onSelectionChanged(final Sequence _from, final Sequence _to) {
        updateState(_to);
    }
    
    /**
     * Example: an empty selection gives disabled and unselected. A first path that is a drill-down
     * but collapsed gives enabled and unselected. An expanded drill-down gives enabled and
     * selected.
     */
    private void updateState(Sequence<TreePath> cp) {
        boolean enabled = false;
        boolean b = false;
        if (!cp.isEmpty()) {
            TreePath tp = cp.first();
            enabled = drilldown.isDrillDown(tp);
            if (enabled) {
                b = drilldown.isExpanded(tp);
            }
        }
        setEnabled(enabled);
        setSelected(b);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final Sequence cp = model.selection();
        // Both guards make the action a no-op when there is no selection or its first path is
        // null.
        if (cp.isEmpty()) {
            return;
        }
        final TreePath tp = (TreePath) cp.first();
        if (tp == null) {
            return;
        }
        drilldown.toggleDrillDown(tp);
    }

    @Override
    public void changed(Object old, Object newV) {
        // Passes the generic change callback on to onSelectionChanged, casting both values to
        // Sequence.
        onSelectionChanged((Sequence) old, (Sequence) newV);
    }

}
