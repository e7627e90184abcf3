package de.lanteno.mixins;

/**
 * A fragment provides implementations for methods of a composite interface. The fragments of a composite are
 * chained: the field {@code a} of each fragment refers to the next fragment, that of the last one to the object
 * taken from the arguments of the invocation.
 */
public abstract class Fragment<T> {

    /**
     * ProxyInterceptor sets this to the next fragment when it builds the chain. On the last
     * fragment it is set to the target before every call.
     */
    protected T a;
}
