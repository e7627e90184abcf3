/*
 * Abstract action whose name and enabled state subclasses recompute each time they are read. Both
 * isEnabled and getValue for NAME or "enabled" first call computeName or computeEnabled. They
 * store the result through BaseAction's setters and then return the stored value.
 */
package de.lanteno.swing;

import de.lanteno.ui.action.BaseAction;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * An {@link Action} where the name and the enabled state are determined dynamically.
 */
public abstract class DynamicAction extends BaseAction implements Action {

	public DynamicAction() {
		super();		
	}

	public DynamicAction(final String name) {
		super(name);
	}

	public DynamicAction(final String name, final Icon icon) {
		super(name, icon);
	}
	
	/**
	 * @return true if enabled
	 */
	protected abstract boolean computeEnabled();
	
	/**
	 * @return the name
	 */
	protected abstract String computeName();
	
	private void updateName() {
		final String name = this.computeName();
		// A null computed name keeps the name that was stored before.
		if (name != null) {
			setName(name);
		}
	}
	
	private void updateEnabled() {
		setEnabled(computeEnabled());
	}
	
	/**
	 * Final, so subclasses control the enabled state only through computeEnabled.
	 */
	final public boolean isEnabled() {
		updateEnabled();
		return super.isEnabled();
	}

	public Object getValue(final String key) {
		if (Action.NAME.equals(key)) {
			updateName();
		}
		else if ("enabled".equals(key)) {
			updateEnabled();
		}
		return super.getValue(key);
	}
	
}
