package de.lanteno.mixins;

/**
 * A side-effect that is invoked with each method call on the composite after the fragments ran.
 */
public abstract class Mixin<T> {

    /**
     * Proxy of the composite type that returns the result of the call or rethrows its exception.
     */
    protected T a = null;

}
