/*
 * Hands out a new ComponentBuilder on each call, so builders never share state.
 */
package de.lanteno.mediatool.folders;

public class ComponentBuilderFactory {
    
    public ComponentBuilder newBuilder() {
        return new ComponentBuilder();
    }
}
