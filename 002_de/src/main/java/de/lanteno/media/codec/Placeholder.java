package de.lanteno.media.codec;

/**
 * Declares an empty package-private class with no members.
 */
class Placeholder {
}
