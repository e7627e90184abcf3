package de.lanteno.inject2;

/**
 * 
 * Mechanism for the resolution of injections.
 * 
 * @see ProxyBuilder
 * 
 */
public interface Resolver {
    /**
     * Resolves the injection described by the given injection site.
     * 
     * @param injectionSite
     *            the injection site
     * @return the object for the injection
     */
    Object resolve(InjectionSite injectionSite);
}
