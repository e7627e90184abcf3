/*
 * Supplies values for a controller's URI mapping; the default supplies none.
 */
package de.lanteno.hateoas;

public interface LinkArguments {

    default Object[] getArguments() {
        return new Object[]{};
    }

}
