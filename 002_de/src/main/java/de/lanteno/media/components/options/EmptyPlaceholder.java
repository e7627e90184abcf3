/*
 * Declares an empty package-private class with no members.
 */
package de.lanteno.media.components.options;

class EmptyPlaceholder {
}
