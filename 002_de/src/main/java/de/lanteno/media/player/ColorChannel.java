/*
 * Color channel identifiers: luma Y plus red, green and blue.
 */
package de.lanteno.media.player;

public enum ColorChannel {

    Y,
    R,
    G,
    B
}
