/*
 * Names the transfer curves that a LUT's input and target can be tagged with.
 */
package de.lanteno.media.components.lut;

public enum TransferCurve {
    BT_709,
    HLG,
    LOG_C,
    CANON_LOG,
    CANON_LOG_2,
    CANON_LOG_3,
    V_LOG,
    S_LOG_2,
    S_LOG_3
}
