/*
 * Two modes for a rename run; RenameSettings picks RENAME_ONLY for a BATCH_RENAME context and
 * CREATE_DERIVATIVES otherwise.
 */
package de.lanteno.mediatool.naming;

public enum RenameMode {
    RENAME_ONLY, CREATE_DERIVATIVES
}
