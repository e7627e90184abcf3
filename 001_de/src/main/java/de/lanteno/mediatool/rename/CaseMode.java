/*
 * Case conversion that RenameSettings applies after text replacement; KEEP changes nothing.
 */
package de.lanteno.mediatool.rename;

public enum CaseMode {

    KEEP,
    LOWER,
    UPPER

}
