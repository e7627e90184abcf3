/*
 * Names the colour gamuts that a LUT's input and target can be tagged with.
 */
package de.lanteno.media.components.lut;

public enum ColorGamut {
    BT_2020,
    BT_709,
    CANON_CINEMA_GAMUT,
    DCI_P3,
    S_GAMUT,
    S_GAMUT_3,
    S_GAMUT_3_CINE,
    V_GAMUT;
}
