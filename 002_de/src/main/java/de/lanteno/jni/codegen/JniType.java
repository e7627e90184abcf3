/*
 * Wraps a reflected Java type and derives the strings a JNI code generator needs from it: the JNI
 * C type name, the C native name, a struct prefix, a pointer suffix and a handler header. The
 * constructor classifies the type once. It records array component types recursively and the
 * target class of a Block, and it rejects any type that no predicate accepts. Most classification
 * is delegated to TypeChecks, while the two static maps supply fixed names for primitives, void,
 * Class, String and primitive arrays. Labeled and Named2 annotations passed at construction
 * override the native type name and supply a type name.
 */
package de.lanteno.jni.codegen;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Primitives;

import de.lanteno.jni.Block;
import de.lanteno.jni.Labeled;
import de.lanteno.jni.Named2;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;
import de.lanteno.jni.TypedPointer;

import java.lang.annotation.Annotation;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.HashMap;
import java.util.Map;

public class JniType {

    /**
     * JNI names for primitives, void, Class, String and the eight primitive array classes; lookups
     * miss for everything else, which jniName turns into jobject or jobjectArray.
     */
    private static Map<Class, String> jniTypeNames;

    /**
     * C names for primitives and void only, with boolean mapped to int and byte to char; wrapper
     * classes are unwrapped before lookup.
     */
    private static Map<Class, String> cNativeTypes;

    private Type type;

    /**
     * Set only for arrays and null otherwise, so the component methods require an array type.
     */
    private JniType componentType;

    private boolean array;

    private Annotation[] annotations;

    private boolean block;

    /**
     * First type argument of a Block, set only when block is true.
     */
    private Class<?> blockType;

    static {
        jniTypeNames = new HashMap<>();
        cNativeTypes = new HashMap<>();

        // primitive types
        jniTypeNames.put(boolean.class, "jboolean");
        jniTypeNames.put(byte.class, "jbyte");
        jniTypeNames.put(char.class, "jchar");
        jniTypeNames.put(short.class, "jshort");
        jniTypeNames.put(int.class, "jint");
        jniTypeNames.put(long.class, "jlong");
        jniTypeNames.put(float.class, "jfloat");
        jniTypeNames.put(double.class, "jdouble");
        jniTypeNames.put(void.class, "void");

        // object types
        jniTypeNames.put(Class.class, "jclass");
        jniTypeNames.put(String.class, "jstring");

        // array types
        jniTypeNames.put(boolean[].class, "jbooleanArray");
        jniTypeNames.put(byte[].class, "jbyteArray");
        jniTypeNames.put(char[].class, "jcharArray");
        jniTypeNames.put(short[].class, "jshortArray");
        jniTypeNames.put(int[].class, "jintArray");
        jniTypeNames.put(long[].class, "jlongArray");
        jniTypeNames.put(float[].class, "jfloatArray");
        jniTypeNames.put(double[].class, "jdoubleArray");

        // native types
        cNativeTypes.put(boolean.class, "int");
        cNativeTypes.put(byte.class, "char");
        cNativeTypes.put(char.class, "char");
        cNativeTypes.put(short.class, "short");
        cNativeTypes.put(int.class, "int");
        cNativeTypes.put(long.class, "long");
        cNativeTypes.put(float.class, "float");
        cNativeTypes.put(double.class, "double");
        cNativeTypes.put(void.class, "void");
    }

    public JniType(Type type) {
        this(type, new Annotation[0]);
    }

    public JniType(Type type, Annotation[] annotations) {
        this.type = type;
        this.annotations = annotations;
        // Array classes and generic arrays both get a component JniType built without annotations.
        // That nested constructor also validates, so an array with an unsupported component, such
        // as Object[], fails there.
        if (type instanceof Class) {
            Class clazz = (Class) type;
            if (clazz.isArray()) {
                array = true;
                componentType = new JniType(clazz.getComponentType());
            }
        } else if (type instanceof GenericArrayType) {
            array = true;
            componentType = new JniType(((GenericArrayType) type).getGenericComponentType());
        } else if (type instanceof ParameterizedType) {
            // Only a parameterized Block is flagged, and its first type argument is cast to Class,
            // so Block<T> has to name a concrete class.
            if (((ParameterizedType) type).getRawType().equals(Block.class)) {
                block = true;
                blockType = (Class) ((ParameterizedType) type).getActualTypeArguments()[0];
            }
        }

        // Throws IllegalArgumentException when no predicate matches, so every constructed JniType
        // is one of the supported kinds.
        Preconditions.checkArgument(isSupported(), "Unsupported type " + type);

    }

    public String jniName() {
        String name = jniTypeNames.get(type);
        // Types missing from the map fall back by shape: String[] gives jobjectArray, and a struct
        // class gives jobject.
        if (name == null) {
            return array ? "jobjectArray" : "jobject";
        }

        return name;
    }

    public JniType getComponentType() {
        return componentType;
    }

    public String componentJniName() {
        // Requires an array type. For String[] the component String yields jstring, and any
        // unmapped component yields jobject.
        String name = jniTypeNames.get(componentType.type);
        if (name == null) {
            return "jobject";
        }

        return name;
    }

    public String simpleName() {
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            // For a parameterized Pointer or Pointer subtype, the name comes from the pointee:
            // Pointer<Foo> gives Foo, and Pointer<?> gives Void.
            if (parameterized.getRawType() instanceof Class && Pointer.class.isAssignableFrom((Class) parameterized.getRawType())) {
                Type argument = parameterized.getActualTypeArguments()[0];
                if (argument instanceof Class) {
                    return ((Class) argument).getSimpleName();
                } else if (argument instanceof WildcardType) {
                    return "Void";
                }
            }
        }

        if (type instanceof Class) {
            return ((Class) type).getSimpleName();
        }

        // Reached only for generic arrays, because array classes take the Class branch above and
        // keep their brackets, as in int[].
        if (isArray()) {
            return componentType.simpleName();
        }

        return "!!Unsupported!!";
    }

    public String nativeName() {
        if (TypeChecks.isPointer(type) || TypeChecks.isPPointer(type) || TypeChecks.isPrimitivePointer(type)) {
            // Primitive pointer classes carry their element type on their generic superclass, so
            // this cast expects them to directly extend a parameterized type.
            ParameterizedType parameterized = TypeChecks.isPrimitivePointer(type)
                    ? (ParameterizedType) ((Class) type).getGenericSuperclass()
                    : (ParameterizedType) type;
            Type argument = parameterized.getActualTypeArguments()[0];
            if (argument instanceof Class) {
                String simpleName = ((Class) argument).getSimpleName();
                // Wrapper arguments become C names, so Pointer<Integer> and Pointer<Boolean> both
                // give int; other classes keep their simple name.
                if (Primitives.isWrapperType((Class) argument)) {
                    simpleName = cNativeTypes.get(Primitives.unwrap((Class) argument));
                }
                return simpleName;
            } else {
                // Wildcards and type variables give void, as for an untyped pointer.
                return "void";
            }
        } else if (type instanceof Class) {
            Class clazz = (Class) type;
            // Wrappers and primitives share C names, so Long and long both give long; any other
            // class, such as a struct, uses its simple name.
            String name = cNativeTypes.get(Primitives.isWrapperType(clazz) ? Primitives.unwrap(clazz) : clazz);
            if (name == null) {
                name = ((Class) type).getSimpleName();
            }
            return name;
        } else {
            return "!!Unsupported!!";
        }
    }

    public String componentNativeName() {
        // Returns null for non-primitive components, because the map holds only primitives and
        // void.
        return cNativeTypes.get(componentType.type);
    }

    public String structPrefix() {
        Type actual = type;
        // Only Pointer<T> is unwrapped. A PPointer keeps its own parameterized type, which
        // isStruct rejects, so it never gets a prefix.
        if (TypeChecks.isPointer(actual)) {
            actual = getPointedType();
        }
        // isTypedef is true for structs without Binding2 or with it enabled, so "struct " is
        // emitted only for structs whose Binding2 is disabled.
        return TypeChecks.isStruct(actual) && !TypeChecks.isTypedef(actual) ? "struct " : "";
    }

    public String pointerSuffix() {
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            if (Pointer.class.equals(parameterized.getRawType())) {
                return "*";
            } else if (PPointer.class.equals(parameterized.getRawType())) {
                return "**";
            }
        } else if (type instanceof Class) {
            // Pointer classes get a single star unless they are TypedPointer subclasses.
            if (!TypedPointer.class.isAssignableFrom((Class) type)) {
                if (Pointer.class.isAssignableFrom((Class) type)) {
                    return "*";
                }
            }
        }
        return "";
    }

    public boolean hasHandler() {
        return handlerName() != null;
    }

    public String handlerName() {
        Type actual = type;
        // Pointers and double pointers are judged by their pointee, so Pointer<Foo> with Foo a
        // struct gives Foo.h through nativeName.
        if (isPointer() || isPPointer()) {
            actual = getPointedType();
        }

        // Every primitive pointer class shares one header.
        if (TypeChecks.isPrimitivePointer(type)) {
            return "PrimitivePointer.h";
        } else if (TypeChecks.isNativeObject(type) || TypeChecks.isStruct(actual) || TypeChecks.isEnum2(actual)
                || TypeChecks.isPrimitivePointer(type)) {
            return nativeName() + ".h";
        }

        return null;
    }

    public boolean isPrimitive() {
        return TypeChecks.isPrimitive2(type);
    }

    public boolean isPrimitiveArray() {
        return array && TypeChecks.isPrimitive2(componentType.type);
    }

    public boolean isEnum() {
        return TypeChecks.isEnum2(type);
    }

    public boolean isNativeObject() {
        return TypeChecks.isNativeObject(type);
    }

    public boolean isPointer() {
        return TypeChecks.isPointer(type);
    }

    public boolean isPrimitivePointer() {
        return TypeChecks.isPrimitivePointer(type);
    }

    public boolean isPointerArray() {
        return array && TypeChecks.isPointer(componentType.type);
    }

    public boolean isPPointer() {
        return TypeChecks.isPPointer(type);
    }

    public boolean isIntPointer() {
        return TypeChecks.isIntPointer(type);
    }

    public boolean isLongPointer() {
        return TypeChecks.isLongPointer(type);
    }

    public boolean isArray() {
        return array;
    }

    public boolean isString() {
        return String.class.equals(type);
    }

    public boolean isStringArray() {
        return String[].class.equals(type);
    }

    public boolean hasTypeName() {
        // True only for String types that carry a non-empty Named2 value.
        return isString() && !"".equals(getTypeName());
    }

    public boolean isBlock() {
        return block;
    }

    public Class<?> getBlockType() {
        return blockType;
    }

    public boolean isStruct() {
        return type instanceof Class && Struct.class.isAssignableFrom((Class) type);
    }

    public boolean isTypedef() {
        return TypeChecks.isTypedef(type);
    }

    private boolean isSupported() {
        return isPrimitive() || isPrimitiveArray() || isNativeObject() || isPointer() || isPointerArray() || isPPointer() || isPrimitivePointer()
                || isStruct() || isEnum() || isString() || isStringArray() || isBlock();
    }

    private Type getPointedType() {
        // Throws IllegalArgumentException unless the type is a parameterized Pointer or PPointer,
        // so the cast below cannot fail.
        Preconditions.checkArgument(isPointer() || isPPointer());
        return ((ParameterizedType) type).getActualTypeArguments()[0];
    }

    public String getNativeType() {
        // The first Labeled annotation wins over the generated name, as in PPointer<Foo> giving
        // Foo**. Component types never see annotations, because they are built without them.
        for (Annotation annotation : annotations) {
            if (annotation instanceof Labeled) {
                return ((Labeled) annotation).value();
            }
        }

        // if we have no annotation, generate the native type name from the
        // Java type
        return nativeName() + pointerSuffix();
    }

    public String getTypeName() {
        // Returns the first Named2 value, or the empty string when there is none.
        for (Annotation annotation : annotations) {
            if (annotation instanceof Named2) {
                return ((Named2) annotation).value();
            }
        }

        return "";
    }

    @Override
    public String toString() {
        return type.toString();
    }
}
