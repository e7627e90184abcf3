/*
 * Named, typed value belonging to an attribute context, which can be locked against change.
 */
package de.lanteno.attribute;

public interface Attribute2<T> {

    void
    setValue(T newValue);

    T
    getValue();

    T
    valueOrDefault(T def);

    boolean
    isImmutable();

    AttributeContext
    getContext();

    String
    getName();

    Class<? super T>
    getType();

}
