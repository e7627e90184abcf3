/*
 * Lists five insert modes; no behaviour is attached to them here.
 */
package de.lanteno.apple.fcp.library;

public enum InsertMode {
    REPLACEIFFOUND,
    REPLACEORADD,
    ADDIFNOTFOUND,
    ADD,
    REMOVE;
}
