/*
 * Declares an empty package-private class in de.lanteno.prores.codec with no fields or methods.
 */
package de.lanteno.prores.codec;

class DecoderSwitchMaps {

}
