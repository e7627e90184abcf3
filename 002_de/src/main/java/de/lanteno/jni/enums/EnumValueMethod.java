/*
 * Describes an enum's value() method as a JNI method descriptor, passing false where NativeMethod
 * and StructField pass their overload flag. The return type keeps its generic form and the
 * method's annotations. Both converters are built once here: one for the return value, and one for
 * the element type when the return is an array, which is null otherwise.
 */
package de.lanteno.jni.enums;

import de.lanteno.jni.codegen.JniMethodDescriptor;
import de.lanteno.jni.codegen.JniType;
import de.lanteno.jni.types.converter.Converter;

import java.lang.reflect.Method;

public class EnumValueMethod extends JniMethodDescriptor {

    private final EnumInfo owner;

    private final JniType type;

    private final Converter valueAccessor;

    private final Converter optionalAccessor;

    public EnumValueMethod(EnumInfo owner, Method method) {
        super(method, false);
        this.owner = owner;
        this.type = new JniType(method.getGenericReturnType(), method.getAnnotations());
        this.valueAccessor = new Converter(this, type);
        this.optionalAccessor = type.isArray() ? new Converter(this, type.getComponentType()) : null;
    }

    public EnumInfo getOwner() {
        return owner;
    }

    @Override
    public JniType getType() {
        return type;
    }

    @Override
    public Converter getReturnConverter() {
        return valueAccessor;
    }

    @Override
    public Converter getComponentConverter() {
        return optionalAccessor;
    }
}
