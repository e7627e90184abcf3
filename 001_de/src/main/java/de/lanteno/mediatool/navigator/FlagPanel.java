/*
 * Toggle listener whose visibility can be switched on and off.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.mediatool.filter.ToggleListener;

public interface FlagPanel extends ToggleListener {
	void setVisible(boolean b);
}
