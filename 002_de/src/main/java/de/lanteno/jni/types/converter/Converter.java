/*
 * Chooses the pair of helper function names used to convert a value into C and back into Java,
 * based on the kind of its JniType. The first matching branch wins, so the order of the checks
 * settles overlapping cases. Types that no branch handles get placeholder names that embed the
 * owner's text.
 */
package de.lanteno.jni.types.converter;

import com.google.common.base.Preconditions;

import de.lanteno.jni.codegen.ConvertibleValue;
import de.lanteno.jni.codegen.JniMethodDescriptor;
import de.lanteno.jni.codegen.JniType;

public class Converter {

    private ConvertibleValue owner;

    private String javaConverterName;

    private String cConverterName;

    public Converter(ConvertibleValue owner, JniType type) {
        // A null owner throws NullPointerException.
        Preconditions.checkNotNull(owner);
        this.owner = owner;

        if (type.isString()) {
            cConverterName = "to_c_string";
            javaConverterName = "to_java_string";
        } else if (type.isStringArray()) {
            cConverterName = "to_c_string_array";
            javaConverterName = "to_java_string";
        } else if (type.isNativeObject()) {
            cConverterName = "to_c_pointer";
            javaConverterName = "to_typed_java_pointer";
        } else if (type.isPrimitivePointer()) {
            cConverterName = "to_c_pointer";
            javaConverterName = "to_java_primitive_pointer";
        } else if (type.isPointer() || type.isPPointer()) {
            cConverterName = "to_c_pointer";
            // Double pointers differ from single pointers only in the Java-side name.
            javaConverterName = type.isPPointer() ? "to_java_ppointer" : "to_java_pointer";
        } else if (type.isPointerArray()) {
            cConverterName = "to_c_pointer_array";
            javaConverterName = "to_java_pointer_array";
        } else if (type.isPrimitive()) {
            cConverterName = "to_c_primitive";
            javaConverterName = "to_java_primitive";
        } else if (type.isPrimitiveArray()) {
            cConverterName = "to_c_primitive_array";
            javaConverterName = "to_java_primitive_array";
        } else if (type.isEnum()) {
            cConverterName = "to_c_enum";
            javaConverterName = "to_java_enum";
        } else if (type.isBlock()) {
            cConverterName = "to_c_block";
            javaConverterName = "to_java_block";
        } else if (owner instanceof JniMethodDescriptor && !((JniMethodDescriptor) owner).hasJniName() && type.isTypedef()) {
            cConverterName = "to_c_struct_by_value";
            javaConverterName = "to_java_struct_by_value_copy";
        } else if (type.isStruct()) {
            cConverterName = "to_c_struct_by_value";
            javaConverterName = "to_java_struct_by_value";
        } else {
            // No exception is thrown here; the placeholder carries the owner's toString into the
            // generated text.
            cConverterName = "<converter missing for " + owner + ">";
            javaConverterName = "<converter missing for " + owner + ">";
        }
    }

    public ConvertibleValue getOwner() {
        return owner;
    }

    public String getCConverterName() {
        return cConverterName;
    }

    public String getJavaConverterName() {
        return javaConverterName;
    }
}
