/*
 * Selectable action tied to the navigator's tree selection. It is enabled only when the selected
 * path is selectable in the navigator model, and it shows as selected when that path is expanded.
 * Its state is recomputed on selection changes and on every NavigatorEvent from the event bus, and
 * invoking it passes the selected path to the model's isDrillDown.
 */
package de.lanteno.mediatool.navigator.actions;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.desktop.Value;
import de.lanteno.app.events.EventBus;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.SelectionEnabledAction;
import de.lanteno.mediatool.events.NavigatorEvent;
import de.lanteno.mediatool.navigator.NavigatorModel;

import java.awt.event.ActionEvent;

import javax.inject.Inject;
import javax.swing.tree.TreePath;

public class ToggleDrilldownAction extends SelectionEnabledAction {

	private final NavigatorModel drilldown;
	
	@Inject
	public ToggleDrilldownAction(final SwingApplication application,
								 final NavigatorModel viewmodel,
								 final EventBus eventBus) {
	
		super(Resources.getText("Navigator.Actions.ToggleDrilldown"), viewmodel.getSelectedPaths(), application);
		
		this.drilldown = viewmodel;
		
		this.setDescription(Resources.getText("Navigator.Actions.ToggleDrilldown.Description"));
		
		// Recomputes state from the inherited model's current selection on each navigator event,
		// not only on selection changes.
		eventBus.subscribe(event -> updateState(model.selection()), NavigatorEvent.class);
		updateState(viewmodel.getSelectedPaths().selection());
	}

	@Override
	public void updateEnabled(Value<TreePath> oldPath, Value<TreePath> newPath) {
		updateState(newPath);
	}

	private void updateState(Value<TreePath> path) {				
		boolean enable = false;
		boolean selected = false;
		
		// An empty selection, or a path the model does not accept, leaves the action disabled and
		// unselected.
		if (!path.isEmpty()) {
			TreePath tp = path.get();
			enable = drilldown != null && drilldown.isSelectable(tp);
		
			if (enable) {
				selected = drilldown.isExpanded(tp);
			}
		}
		setEnabled(enable);
		setSelected(selected);
	}

	@Override
	public void actionPerformed(ActionEvent e) {				

		Value<TreePath> tp = model.selection();

		if (tp.isEmpty()) {			
			return;
		}
		
		TreePath selectedPath = tp.get();		
		if (selectedPath == null) {
			return;
		}

		drilldown.isDrillDown(selectedPath);
	}

	@Override
	public void changed(Object oldValue, Object newValue) {
		updateEnabled((Value<TreePath>)oldValue, (Value<TreePath>)newValue);		
	}
}
