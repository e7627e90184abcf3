/*
 * Mixin whose store and delete defaults throw UnsupportedOperationException until an implementing
 * class overrides them.
 */
package de.lanteno.attribute;

public interface Storable {

    default void
    store2() {
        throw new UnsupportedOperationException("store() not implemented");
    }

    default void
    delete3() {
        throw new UnsupportedOperationException("delete() not implemented");
    }

}
