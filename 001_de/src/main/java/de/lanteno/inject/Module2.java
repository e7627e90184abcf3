package de.lanteno.inject;

/**
 * A unit of bindings; the container hands each module a fresh Bindings2 to fill.
 */
public interface Module2 {

    void assemble(Bindings2 bindings);
}
