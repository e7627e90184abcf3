/*
 * Answers yes/no questions about a reflected java.lang.reflect.Type for the code generator, each
 * as a static predicate with no shared state. Class-based checks use isAssignableFrom, so
 * subclasses match as well. The Pointer and PPointer checks accept only a parameterized type whose
 * raw type is exactly that class. The IntPointer, LongPointer and String checks require exact
 * equality.
 */
package de.lanteno.jni.codegen;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.DoublePointer;
import de.lanteno.jni.FloatPointer;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.NativeAutoLoad;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.ShortPointer;
import de.lanteno.jni.Struct;
import de.lanteno.jni.TypedPointer;
import de.lanteno.jni.objc.NSObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

class TypeChecks {
    static boolean isPrimitiveType(Type type) {
        if(!(type instanceof Class<?>)) return false;
        Class cls = (Class)type;
        return cls.isPrimitive();
    }

    /**
     * True for any of the six primitive pointer classes or a subclass of one; a parameterized type
     * such as Pointer<Integer> gives false because it is not a Class.
     */
    static boolean isPrimitivePointerType(Type type) {
        if(!(type instanceof Class<?>)) return false;
        Class cls = (Class)type;
        return BytePointer.class.isAssignableFrom(cls)  || ShortPointer.class.isAssignableFrom(cls) || IntPointer.class.isAssignableFrom(cls) || LongPointer.class.isAssignableFrom(cls) || FloatPointer.class.isAssignableFrom(cls) || DoublePointer.class.isAssignableFrom(cls);
    }

    static boolean isEnumType(Type type) {
        if(!(type instanceof Class<?>)) return false;
        Class cls = (Class)type;
        return cls.isEnum();
    }

    static boolean isTypedPointerType(Type type) {
        return type instanceof Class<?> && TypedPointer.class.isAssignableFrom((Class<?>)type);
    }

    /**
     * A raw Pointer class or a subclass of it gives false here; only a generic use such as
     * Pointer<Foo> or Pointer<?> matches.
     */
    static boolean isPointerType(Type type) {
        if(!(type instanceof ParameterizedType)) return false;
        ParameterizedType parameterized = (ParameterizedType)type;
        return Pointer.class.equals(parameterized.getRawType());
    }

    static boolean isPPointerType(Type type) {
        if(!(type instanceof ParameterizedType)) return false;
        ParameterizedType parameterized = (ParameterizedType)type;
        return PPointer.class.equals(parameterized.getRawType());
    }

    static boolean isIntPointerType(Type type) {
        return IntPointer.class.equals(type);
    }

    static boolean isLongPointerType(Type type) {
        return LongPointer.class.equals(type);
    }

    static boolean isStringType(Type type) {
        return String.class.equals(type);
    }

    static boolean isStructType(Type type) {
        if(!(type instanceof Class<?>)) return false;
        return Struct.class.isAssignableFrom((Class<?>)type);
    }

    /**
     * A struct class with no NativeAutoLoad annotation counts as by-value; with the annotation
     * present, its enabled() value decides, so enabled = false yields false.
     */
    static boolean isByValueStructType(Type type) {
        if(!isStructType(type)) return false;
        NativeAutoLoad annotation = ((Class<?>)type).getAnnotation(NativeAutoLoad.class);
        return annotation != null ? annotation.enabled() : true;
    }

    static boolean isNSObjectType(Type type) {
        if(!(type instanceof Class<?>)) return false;
        return NSObject.class.isAssignableFrom((Class<?>)type);
    }
}
