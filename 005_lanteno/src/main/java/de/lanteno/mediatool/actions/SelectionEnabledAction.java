/*
 * Base for actions whose enabled state follows a selection model: enabled when the current
 * selection is non-null and non-empty. Both constructors store the model and application, then
 * register this action as a change listener and apply the current selection at once.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.desktop.Selection;
import de.lanteno.app.desktop.SelectionModel;
import de.lanteno.base.BoundListener;
import de.lanteno.base.ChangeListener;
import de.lanteno.ui.action.BaseAction;

public abstract class SelectionEnabledAction<T> extends BaseAction
	implements ChangeListener {

	public final SelectionModel<T> model;
	public final SwingApplication injector;

	public SelectionEnabledAction(SelectionModel<T> model, SwingApplication injector) {
		this.model = model;
		this.injector = injector;
		initialize();
	}

	public SelectionEnabledAction(String actionName, SelectionModel<T> model, SwingApplication injector) {
		super(actionName);
		this.model = model;
		this.injector = injector;
		initialize();
	}

	private void initialize() {
		model.addListener(new BoundListener<>(this, model::selectionOf));
		// The initial sync gives the action the right state before any change event arrives; there
		// is no previous selection, hence null.
		updateEnabled(null, model.selection());
	}

	public void updateEnabled(Selection<T> oldValue, Selection<T> newValue) {
		// Subclasses can override this to apply a different enabling rule.
		setEnabled(newValue != null && !newValue.isEmpty());
	}

	@Override
	public void changed(Object oldValue, Object newValue) {
		// The values are cast unchecked, so the listener must deliver Selection objects.
		updateEnabled((Selection<T>) oldValue, (Selection<T>) newValue);
	}
}
