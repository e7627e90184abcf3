/*
 * Declares an empty package-private class with no fields or methods.
 */
package de.lanteno.mediatool.browse;

class Placeholder {
}
