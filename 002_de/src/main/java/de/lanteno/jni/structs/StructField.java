/*
 * Describes one native accessor method of a struct type as a JNI method descriptor. Each parameter
 * takes the field's lookup name rather than the Java parameter name. String parameters become
 * inputs, and they are allowed only when their type has a type name. The return type's handler
 * name, if any, is registered on the owning StructInfo, and the converters for the return value
 * and array element are built once.
 */
package de.lanteno.jni.structs;

import com.google.common.base.Preconditions;

import de.lanteno.jni.Lookup;
import de.lanteno.jni.codegen.JniMethodDescriptor;
import de.lanteno.jni.codegen.JniParameter;
import de.lanteno.jni.codegen.JniType;
import de.lanteno.jni.types.converter.Converter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

public class StructField extends JniMethodDescriptor {

    private StructInfo owner;

    private final JniType type;

    private final Converter valueAccessor;

    private final Converter optionalAccessor;

    public StructField(StructInfo owner, Method method, boolean isOverloaded) {
        super(method, isOverloaded);
        this.owner = owner;
        Preconditions.checkArgument(Modifier.isNative(method.getModifiers()));
        Type[] gpt = method.getGenericParameterTypes();
        Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        for (int i = 0; i < gpt.length; i++) {
            // Every parameter gets the same lookup name, e.g. a setter annotated @Lookup("x_pos")
            // yields a parameter named x_pos.
            JniParameter jnip = new JniParameter(getLookupName(), new JniType(gpt[i], parameterAnnotations[i]));
            addParameter(jnip);

            if (jnip.getType().isString()) {
                // A string parameter whose type lacks a type name throws IllegalArgumentException
                // with the struct and field filled into the %s placeholders, e.g. Point.x_pos.
                Preconditions.checkArgument(
                        jnip.getType().hasTypeName(),
                        "Writing struct field string pointers currently unsupported: %s.%s",
                        new Object[]{ owner.getDisplayName(), jnip.getName() });
                addInput(jnip);
            }
        }

        type = new JniType(method.getGenericReturnType(), method.getAnnotations());

        if (type.hasHandler()) {
            owner.addName(type.handlerName());
        }

        valueAccessor = new Converter(this, type);
        optionalAccessor = type.isArray() ? new Converter(this, type.getComponentType()) : null;
    }

    public String getLookupName() {
        Lookup jniName = method.getAnnotation(Lookup.class);
        if (jniName != null) {
            return jniName.value();
        }
        return method.getName();
    }

    public StructInfo getOwner() {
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
