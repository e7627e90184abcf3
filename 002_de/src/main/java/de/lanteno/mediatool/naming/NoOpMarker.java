/*
 * Declares an empty package-private class without fields or methods.
 */
package de.lanteno.mediatool.naming;

class NoOpMarker {
}
