/*
 * Ranks validation findings; only ERROR disables the dialog's OK button.
 */
package de.lanteno.mediatool.filenaming;

public enum Severity {
	INFO, WARNING, ERROR
}
