package de.lanteno.media.components.metadata;

/**
 * Supplies a value on demand, without declaring checked exceptions.
 */
interface Retriever<T> {

    /**
     * Retrieves this retriever's value.
     *
     * @return The retrieved value.
     */
    T retrieve();
    
}
