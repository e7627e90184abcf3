/*
 * Refresh callback whose flag selects whether the all-LUTs submenu is rebuilt.
 */
package de.lanteno.mediatool.lutmenu;

@FunctionalInterface
public interface FlaggedMenuUpdate {
    void update(boolean rebuildAll);
}
