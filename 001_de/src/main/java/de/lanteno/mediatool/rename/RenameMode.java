/*
 * Whether a run only renames files or creates derivatives.
 */
package de.lanteno.mediatool.rename;

public enum RenameMode {

    RENAME_ONLY,
    CREATE_DERIVATIVES

}
