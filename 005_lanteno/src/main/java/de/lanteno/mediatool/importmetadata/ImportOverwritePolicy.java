package de.lanteno.mediatool.importmetadata;

/**
 * What to do with existing values
 */
public enum ImportOverwritePolicy {

    DO_NOT_OVERWRITE,

    OVERWRITE_IF_OLDER,

    /**
     * MERGE is a separate fourth constant. Ordinals follow declaration order, 0 to 3.
     */
    ALWAYS_OVERWRITE, MERGE

}
