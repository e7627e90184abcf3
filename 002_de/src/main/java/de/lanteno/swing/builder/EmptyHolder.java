/*
 * Declares an empty package-private class with no members.
 */
package de.lanteno.swing.builder;

class EmptyHolder {}
