package de.lanteno.mediatool.navigator;

/**
 * Kind of place within navigator.
 */
public enum PlaceKind
{
	/**
	 * NavigatorDropHandler reports the place kind itself as the drop target.
	 */
	WORKSPACE, 
	REMOVABLE_DEVICES;
}
