/*
 * Callbacks for a drag entering or leaving a drop area.
 */
package de.lanteno.mediatool.navigator;

public interface DragListener {

	void onEnter();
	void onExit();

}
