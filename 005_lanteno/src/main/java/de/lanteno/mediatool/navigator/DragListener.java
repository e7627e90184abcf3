/*
 * Receives a notice when a drag enters a drop target and when it leaves.
 */
package de.lanteno.mediatool.navigator;

public interface DragListener
{
	void onEnter();
	void onExit();
}
