package de.lanteno.mixins;

/**
 * Interface for resolving injection points.
 */
public interface ValueResolver {

    /**
     * Get the value for an injection point.
     * 
     * @param injectionPoint
     * @return Value to be injected
     */
    public Object resolve(InjectionPoint injectionPoint);
}
