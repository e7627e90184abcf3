/*
 * Static predicates that classify reflected types for JniType. The class-based checks return false
 * for any ParameterizedType or GenericArrayType. isPointer and isPPointer match only a
 * ParameterizedType whose raw type is exactly Pointer or PPointer, so a raw Pointer class or a
 * Pointer subclass never matches them.
 */
package de.lanteno.jni.codegen;

import de.lanteno.jni.Binding2;
import de.lanteno.jni.DoublePointer;
import de.lanteno.jni.FloatPointer;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.ShortPointer;
import de.lanteno.jni.Struct;
import de.lanteno.jni.TypedPointer;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

class TypeChecks {

    static boolean isPrimitive2(Type type) {
        if (!(type instanceof Class)) {
            return false;
        }
        // Class.isPrimitive is also true for void, so void return types count as primitive.
        return ((Class) type).isPrimitive();
    }

    static boolean isPrimitivePointer(Type type) {
        if (!(type instanceof Class)) {
            return false;
        }
        Class clazz = (Class) type;
        // Subclasses match too, unlike isIntPointer and isLongPointer, which require the exact
        // class.
        return ShortPointer.class.isAssignableFrom(clazz) || IntPointer.class.isAssignableFrom(clazz) || LongPointer.class.isAssignableFrom(clazz)
                || FloatPointer.class.isAssignableFrom(clazz) || DoublePointer.class.isAssignableFrom(clazz);
    }

    static boolean isEnum2(Type type) {
        if (!(type instanceof Class)) {
            return false;
        }
        return ((Class) type).isEnum();
    }

    static boolean isNativeObject(Type type) {
        // Matches TypedPointer and every subclass of it.
        return type instanceof Class && TypedPointer.class.isAssignableFrom((Class) type);
    }

    static boolean isPointer(Type type) {
        if (!(type instanceof ParameterizedType)) {
            return false;
        }
        ParameterizedType parameterized = (ParameterizedType) type;
        return Pointer.class.equals(parameterized.getRawType());
    }

    static boolean isPPointer(Type type) {
        if (!(type instanceof ParameterizedType)) {
            return false;
        }
        ParameterizedType parameterized = (ParameterizedType) type;
        return PPointer.class.equals(parameterized.getRawType());
    }

    static boolean isIntPointer(Type type) {
        return IntPointer.class.equals(type);
    }

    static boolean isLongPointer(Type type) {
        return LongPointer.class.equals(type);
    }

    static boolean isString(Type type) {
        return String.class.equals(type);
    }

    static boolean isStruct(Type type) {
        if (!(type instanceof Class)) {
            return false;
        }

        return Struct.class.isAssignableFrom((Class) type);
    }

    static boolean isTypedef(Type type) {
        if (!isStruct(type)) {
            return false;
        }

        // structs without the annotation count as typedefs
        Binding2 binding = (Binding2) ((Class) type).getAnnotation(Binding2.class);
        // When the annotation is present, its enabled flag decides; enabled false makes the struct
        // a non-typedef, which JniType prints with a struct prefix.
        return binding != null ? binding.enabled() : true;
    }

}
