/*
 * Declares a package-private class with no fields, constructors or methods.
 */
package de.lanteno.mediatool.naming;

class EmptyStub {
}
