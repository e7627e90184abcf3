/*
 * Builds each attribute as a SimpleAttribute from the given name, value, immutability flag, type
 * and context.
 */
package de.lanteno.attribute;

/**
 * Static factory methods for creating attributes
 */
public class Attributes2 {

    public static <T> Attribute2<T>
    create(String name, T value, boolean immutable, Class<? super T> type, AttributeContext context) {
        return new SimpleAttribute<>(name, value, immutable, type, context);
    }

}
