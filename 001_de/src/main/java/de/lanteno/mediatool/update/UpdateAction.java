/*
 * The user's choice in the update dialog: install now or skip this version.
 */
package de.lanteno.mediatool.update;

public enum UpdateAction {
	INSTALL,
	SKIP_VERSION;
}
