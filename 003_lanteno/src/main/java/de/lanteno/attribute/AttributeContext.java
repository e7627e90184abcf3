package de.lanteno.attribute;

import java.util.List;

/**
 * Each default throws UnsupportedOperationException, so an implementer overrides only what it
 * supports.
 */
@Deprecated public interface AttributeContext {

    @SuppressWarnings("unchecked")
    default <T> Attribute2<T>
    getAttribute(String name) {
        throw new UnsupportedOperationException("attribute context operations not implemented");
    }

    default <T> T
    getAttributeValue(String name) {
        throw new UnsupportedOperationException("attribute context operations not implemented");
    }

    default List<Attribute2>
    getAttributes() {
        throw new UnsupportedOperationException("attribute context operations not implemented");
    }

}
