package de.lanteno.mediatool.actions;

/**
 * Marks an action of the "open recent" menu that opens a workspace folder again.
 */
public interface Reopenable {
}
