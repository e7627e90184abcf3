/*
 * Base class for mixins, with a protected value field that starts null.
 */
package de.lanteno.inject2;

public abstract class Mixin<T> {

    protected T value = null;
}
