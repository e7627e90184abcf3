/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package de.lanteno.mediatool.naming;

class RenameMarker {}
