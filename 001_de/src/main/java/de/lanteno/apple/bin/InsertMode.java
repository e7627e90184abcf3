/*
 * Five plain constants with no fields or methods attached.
 */
package de.lanteno.apple.bin;

public enum InsertMode {
    REPLACEIFFOUND, REPLACEORADD, ADDIFNOTFOUND, ADD, REMOVE
}
