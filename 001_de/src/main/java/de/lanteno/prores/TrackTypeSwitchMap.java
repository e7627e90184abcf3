/*
 * Declares an empty package-private class in de.lanteno.prores with no fields or methods.
 */
package de.lanteno.prores;

class TrackTypeSwitchMap {

}
