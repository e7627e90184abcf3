/*
 * Kinds of navigator panel, also used as drop targets.
 */
package de.lanteno.mediatool.navigator;

public enum PanelType {
	WORKSPACE,
	ACTIVITY,
	REMOVABLE_DEVICES;
}
