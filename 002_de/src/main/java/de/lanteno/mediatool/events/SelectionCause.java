/*
 * Two values tagging the origin of a navigator selection: USER_INTERACTION or RESTORE.
 */
package de.lanteno.mediatool.events;

public enum SelectionCause {
    USER_INTERACTION, RESTORE
}
