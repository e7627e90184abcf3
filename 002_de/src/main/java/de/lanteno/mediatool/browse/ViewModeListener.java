/*
 * Receives the previous and the new view mode when a change is reported.
 */
package de.lanteno.mediatool.browse;

public interface ViewModeListener {
	void viewModeChanged(ViewMode oldMode, ViewMode newMode);
}
