/*
 * Carries one parameter of a NativeMethod for the templates: its Java name, an optional C name,
 * its type descriptor and the reflected parameter. The constructor builds the value bindings for
 * the type, and for the pointee when the type is a pointer, once, passing this parameter to each.
 */
package de.lanteno.jni.generate;

import de.lanteno.jni.generate.typeinfo.ValueBinding;

import java.lang.reflect.Parameter;

import javax.annotation.Nonnull;

public class NativeParameter implements TypedField {

    private String name;
    /**
     * Stays null when the three-argument constructor is used.
     */
    private String cName;
    private TypeDescriptor type;
    private NativeMethod owner;
    private final ValueBinding typeInfo;
    /**
     * Stays null for non-pointer types.
     */
    private final ValueBinding pointeeInfo;
    private final Parameter reflected;

    public NativeParameter(String name, TypeDescriptor type, Parameter reflected) {
        this(name, null, type, reflected);
    }
    public NativeParameter(String name, String cName, TypeDescriptor type, Parameter reflected) {
        this.name = name;
        this.cName = cName;
        this.type = type;
        this.typeInfo = new ValueBinding(this, type);
        this.pointeeInfo = type.isPointer() ? new ValueBinding(this, type.getPointee()) : null;
        this.reflected = reflected;
    }

    /**
     * Called by NativeMethod.addParameter; a parameter placed only in the other lists keeps a null
     * owner.
     */
    void setOwner(NativeMethod owner) {
        this.owner = owner;
    }

    public NativeMethod getOwner() {
        return owner;
    }

    public String getName() {
        return this.name;
    }

    public String getCName() {
        return this.cName;
    }

    public boolean isNonNull() {
        // True only when the reflected parameter carries javax.annotation.Nonnull directly.
        return this.reflected.getAnnotation(Nonnull.class) != null;
    }

    @Override
    public TypeDescriptor getFieldType() {
        return type;
    }

    @Override
    public ValueBinding getTypeInfo() {
        return typeInfo;
    }

    @Override
    public ValueBinding getPointeeInfo() {
        return pointeeInfo;
    }

}
