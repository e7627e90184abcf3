/*
 * Deprecated attribute lookup interface whose lookup defaults throw UnsupportedOperationException,
 * so an implementing class has to override them to be usable.
 */
package de.lanteno.attribute;

import java.util.List;

@Deprecated public interface AttributeContext extends AttributeSet2 {

    @SuppressWarnings("unchecked")
    default <T> Attribute2<T>
    getAttribute(String name) {
        throw new UnsupportedOperationException("attribute context operations not implemented");
    }

    default <T> T
    getAttributeValue(String name) {
        throw new UnsupportedOperationException("attribute context operations not implemented");
    }

    @Override
    default <T> T
    getValue(String name) {
        // Routes the inherited getValue to getAttributeValue, so it also throws unless that method
        // is overridden.
        return getAttributeValue(name);
    }

    default List<Attribute2>
    getAttributes() {
        throw new UnsupportedOperationException("attribute context operations not implemented");
    }

}
