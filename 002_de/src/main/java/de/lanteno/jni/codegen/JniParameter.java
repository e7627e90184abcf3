/*
 * Holds a named JNI parameter with its type and two Converters. One Converter covers the whole
 * value; the other covers the component type and exists only for array types, being null
 * otherwise. The owner is set by JniMethodDescriptor.addParameter, so getOwner returns null until
 * then.
 */
package de.lanteno.jni.codegen;

import de.lanteno.jni.types.converter.Converter;

public class JniParameter implements ConvertibleValue {

    private String name;
    private JniType type;
    private JniMethodDescriptor owner;
    private final Converter marshaller;
    private final Converter elementMarshaller;

    public JniParameter(JniType type) {
        // Passes an empty name for parameters that need none.
        this("", type);
    }

    public JniParameter(String name, JniType type) {
        this.name = name;
        this.type = type;
        this.marshaller = new Converter(this, type);
        this.elementMarshaller = type.isArray() ? new Converter(this, type.getComponentType()) : null;
    }

    void setOwner(JniMethodDescriptor owner) {
        this.owner = owner;
    }

    public JniMethodDescriptor getOwner() {
        return owner;
    }

    public String getName() {
        return name;
    }

    @Override
    public JniType getType() {
        return type;
    }

    @Override
    public Converter getReturnConverter() {
        return marshaller;
    }

    @Override
    public Converter getComponentConverter() {
        return elementMarshaller;
    }
}
