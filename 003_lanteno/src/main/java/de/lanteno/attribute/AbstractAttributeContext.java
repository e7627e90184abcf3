/*
 * Keeps attributes in a name-keyed map in registration order; subclasses add them with register,
 * and callers read them back by name or as a list.
 */
package de.lanteno.attribute;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Attribute context keeping its attributes by name in registration order.
 */
public abstract class AbstractAttributeContext implements AttributeContext {

    private Map<String, Attribute2<?>> attributesByName = new LinkedHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> Attribute2<T>
    getAttribute(String name) {

        // The cast is unchecked, so asking for the wrong type only fails with ClassCastException
        // where the caller uses the value.
        Attribute2<T> attribute = (Attribute2<T>)attributesByName.get(name);

        if (attribute == null) {
            throw new MissingAttributeException(name);
        }

        return attribute;

    }

    @Override @SuppressWarnings("unchecked")
    public <T> T
    getAttributeValue(String name) {

        Attribute2<T> attribute = getAttribute(name);

        return attribute.getValue();

    }

    @Override
    public List<Attribute2>
    getAttributes() {
        return new ArrayList<>(attributesByName.values());
    }

    protected void
    register(Attribute2<?> attribute) {
        // A second attribute with the same name replaces the first but keeps the first one's
        // position in the order.
        attributesByName.put(attribute.getName(), attribute);
    }

}
