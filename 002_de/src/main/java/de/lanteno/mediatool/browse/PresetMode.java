/*
 * Three plain constants, ANY, PRESET and CUSTOM, with no behaviour of their own.
 */
package de.lanteno.mediatool.browse;

enum PresetMode {
    ANY, PRESET, CUSTOM
}
