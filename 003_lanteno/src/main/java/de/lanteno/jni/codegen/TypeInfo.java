/*
 * Wraps one reflected Java type, together with the annotations of its declaration site, and
 * derives the names a code generator needs: the JNI type, the C type, the pieces of a C
 * declaration and the header to include. The constructor classifies the type once: as an opaque
 * protocol, as an array with a recursively built component, or as a Block with its callback class.
 * It throws IllegalArgumentException for anything the type predicates do not accept. The other
 * methods read that state and the two static name tables, delegating most tests to TypeChecks;
 * only getHeaderName calls back into the CodeGenerator context, for the package directory.
 */
package de.lanteno.jni.codegen;

import com.google.common.base.Defaults;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Primitives;

import de.lanteno.jni.Block;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeName;
import de.lanteno.jni.NativeOpaque;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;
import de.lanteno.jni.TypedPointer;
import de.lanteno.jni.objc.NSObject;

import java.lang.annotation.Annotation;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.HashMap;
import java.util.Map;

/**
 * Type metadata helper class.
 *
 * <p><b>Type mappings</b>
 * <ol>
 * <li>Java primitives are mapped to their C counterparts</li>
 * <li>{@code boolean} and {@code Boolean} are mapped to {@code char}</li>
 * <li>Subclasses of {@code Struct} are mapped to structs in C code</li>
 * <li>{@code void *} is mapped to {@code Pointer}</li>
 * <li>{@code void **} is mapped to {@code PPointer}</li>
 * </ol>
 *
 */
public class TypeInfo {
    /**
     * Maps a Java type to its JNI C type name; any class not listed here, including boxed
     * wrappers, becomes jobject or jobjectArray in getJniType.
     */
    private static Map<Class, String> jniTypeNames = new HashMap<>();
    /**
     * Maps a Java primitive to its C type name; boolean, byte and char all map to char, and long
     * maps to int64_t. Boxed types reach this table only after unwrapping in cTypeName.
     */
    private static Map<Class, String> cTypeNames = new HashMap<>();
    static {
        // java to jni
        jniTypeNames.put(boolean.class, "jboolean");
        jniTypeNames.put(byte.class, "jbyte");
        jniTypeNames.put(char.class, "jchar");
        jniTypeNames.put(short.class, "jshort");
        jniTypeNames.put(int.class, "jint");
        jniTypeNames.put(long.class, "jlong");
        jniTypeNames.put(float.class, "jfloat");
        jniTypeNames.put(double.class, "jdouble");
        jniTypeNames.put(void.class, "void");
        jniTypeNames.put(Class.class, "jclass");
        jniTypeNames.put(String.class, "jstring");
        jniTypeNames.put(boolean[].class, "jbooleanArray");
        jniTypeNames.put(byte[].class, "jbyteArray");
        jniTypeNames.put(char[].class, "jcharArray");
        jniTypeNames.put(short[].class, "jshortArray");
        jniTypeNames.put(int[].class, "jintArray");
        jniTypeNames.put(long[].class, "jlongArray");
        jniTypeNames.put(float[].class, "jfloatArray");
        jniTypeNames.put(double[].class, "jdoubleArray");

        //java to c
        cTypeNames.put(boolean.class, "char");
        cTypeNames.put(byte.class, "char");
        cTypeNames.put(char.class, "char");
        cTypeNames.put(short.class, "short");
        cTypeNames.put(int.class, "int");
        cTypeNames.put(long.class, "int64_t");
        cTypeNames.put(float.class, "float");
        cTypeNames.put(double.class, "double");
        cTypeNames.put(void.class, "void");
    }

    private CodeGenerator context;
    private Type type;
    /**
     * TypeInfo of the array element, set only when isArray is true and null otherwise, so methods
     * that read it assume an array.
     */
    private TypeInfo component;
    private boolean isArray;
    /**
     * Annotations from the declaration site (a parameter or method), not from the type itself;
     * they feed getCDeclaration and getCustomName.
     */
    private Annotation[] annotations;
    private boolean isBlock;
    /**
     * The single type argument of Block<T>, set only when isBlock is true.
     */
    private Class<?> blockType;
    /**
     * Set when the class carries NativeOpaque; it switches the C declaration to the id<Name> form.
     */
    private boolean isProtocol;

    public TypeInfo(CodeGenerator context, Type type) {
        this(context, type, new Annotation[0]);
    }

    public TypeInfo(CodeGenerator context, Type type, Annotation[] annotations) {
        this.context = context;
        this.type = type;
        this.annotations = annotations;

        // Any NativeOpaque annotation on the class marks it; parameterized and array types are not
        // inspected for this.
        if(type instanceof Class) {
            for(Annotation annotation:((Class<?>)type).getAnnotations()) {
                if(annotation instanceof NativeOpaque) {
                    isProtocol = true;
                }
            }
        }

        if(type instanceof Class) {
            Class<?> arrayClass = (Class<?>)type;
            // For int[] this builds a component TypeInfo for int; the recursive constructor also
            // rejects an unsupported element type, so Object[] fails here.
            if(arrayClass.isArray()) {
                this.isArray = true;
                this.component = new TypeInfo(context, arrayClass.getComponentType());
            }
        }
        else if(type instanceof GenericArrayType) {
            this.isArray = true;
            this.component = new TypeInfo(context, ((GenericArrayType) type).getGenericComponentType());
        }
        else if(type instanceof ParameterizedType && ((ParameterizedType) type).getRawType().equals(Block.class)) {
            this.isBlock = true;
            // The argument is cast directly to Class, so Block<Foo> yields Foo.
            this.blockType = (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
        }

        // Must run after the array and block fields are set, because isPrimitiveArray,
        // isPointerArray, isNSObjectArray and isBlock read them.
        Preconditions.checkArgument(isSupported(), "Unsupported type " + type);
    }

    public CodeGenerator getContext() {
        return context;
    }

    /**
     * For example, int gives jint, int[] gives jintArray, String[] gives jobjectArray, and Boolean
     * gives jobject because wrappers are not in the table.
     */
    public String getJniType() {
        String jniName = jniTypeNames.get(type);
        if(jniName == null) {
            return isArray ? "jobjectArray" : "jobject";
        }
        else {
            return jniName;
        }
    }

    public TypeInfo getComponent() {
        return component;
    }

    /**
     * Reads the component's own type, so it is only meaningful on arrays; components missing from
     * the table give jobject.
     */
    public String getComponentJniType() {
        String jniName = jniTypeNames.get(component.type);
        if(jniName == null) {
            return "jobject";
        }
        else {
            return jniName;
        }
    }

    /**
     * Pointer<Foo> gives Foo and Pointer<?> gives Void, and any plain class, including int[],
     * gives its simple name. A generic array takes its component's name. Anything else, such as
     * Pointer<T> with a type variable, falls through to the marker string.
     */
    public String getSimpleTypeName() {
        if(this.type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) this.type;
            if(parameterized.getRawType() instanceof Class) {
                if (Pointer.class.isAssignableFrom((Class<?>) parameterized.getRawType())) {
                    Type typeArgument = parameterized.getActualTypeArguments()[0];
                    if (typeArgument instanceof Class) {
                        return ((Class<?>) typeArgument).getSimpleName();
                    } else if (typeArgument instanceof WildcardType) {
                        return "Void";
                    }
                }
            }
        }
        if(this.type instanceof Class<?>) {
            return  ((Class<?>) this.type).getSimpleName();
        }
        if(isArray()) {
            return component.getSimpleTypeName();
        }
        return "!!Unsupported!!";
    }

    public String getTypeName() {
        return cTypeName(type);
    }

    /**
     * Null when the component is not a Java primitive; only meaningful on arrays, since component
     * is otherwise null.
     */
    public String getComponentCType() {
        return cTypeNames.get(component.type);
    }

    /**
     * Pointer<S> is unwrapped to S first. The result is "struct " only for a Struct subclass whose
     * NativeAutoLoad has enabled = false, and empty otherwise.
     */
    public String getStructPrefix() {
        Type resolved = this.type;
        if(TypeChecks.isPointerType(resolved)) {
            resolved = getElementType();
        }
        return TypeChecks.isStructType(resolved) && !TypeChecks.isByValueStructType(resolved) ? "struct " : "";
    }

    /**
     * Used with getProtocolPrefix and getTypeName in getCDeclaration. Pointer<X> adds one star and
     * PPointer<X> two. An opaque class ends with ">" to close "id<"; that test comes first, so it
     * wins over the star rule. Other Pointer subclasses that are not TypedPointer, and NSObject
     * subclasses, take one star.
     */
    public String getPointerSuffix() {
        if (this.type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) this.type;
            if (Pointer.class.equals(parameterized.getRawType())) {
                return "*";
            }
            if (PPointer.class.equals(parameterized.getRawType())) {
                return "**";
            }
        }
        else if (this.type instanceof Class) {
            if (isProtocol) {
                return ">";
            }
            else if ((!TypedPointer.class.isAssignableFrom((Class<?>) this.type) && Pointer.class.isAssignableFrom((Class<?>) this.type)) || NSObject.class.isAssignableFrom((Class<?>) this.type)) {
                return "*";
            }
        }
        return "";
    }

    public String getProtocolPrefix() {
        return isProtocol ? "id<" : "";
    }

    public boolean hasHeader() {
        return getHeaderName() != null;
    }

    /**
     * Order matters: exactly NSObject maps to a fixed header before the subclass test below.
     * Arrays resolve to their component, then Pointer and PPointer resolve to their type argument.
     * Null means nothing to include, for example for primitives, String, or Pointer<?>, whose
     * wildcard argument matches no check.
     */
    public String getHeaderName() {
        Type resolved = this.type;
        if(NSObject.class.equals(this.type)) {
            return "NSObject.h";
        }
        if(isArray()) {
            resolved = getComponent().type;
        }
        if(TypeChecks.isPointerType(resolved) || TypeChecks.isPPointerType(resolved)) {
            resolved = firstTypeArgument(resolved);
        }
        if(TypeChecks.isPrimitivePointerType(resolved)) {
            return "PrimitivePointer.h";
        }
        // Both branches build the same path: the context's package directory followed by the C
        // type name and ".h", so a struct Foo yields that directory plus Foo.h.
        if(TypeChecks.isTypedPointerType(resolved) || TypeChecks.isNSObjectType(resolved)) {
            return context.packageDirOf(resolved) + cTypeName(resolved) + ".h";
        }
        else if(TypeChecks.isStructType(resolved) || TypeChecks.isEnumType(resolved)) {
            return context.packageDirOf(resolved) + cTypeName(resolved) + ".h";
        }
        else {
            return null;
        }
    }

    public boolean isBoolean() {
        return boolean.class.equals(type) || Boolean.class.equals(type);
    }

    public boolean isPrimitive() {
        return TypeChecks.isPrimitiveType(type);
    }

    public boolean isPrimitiveArray() {
        return isArray && TypeChecks.isPrimitiveType(component.type);
    }

    public boolean isEnum() {
        return TypeChecks.isEnumType(type);
    }

    public boolean isTypedPointer() {
        return TypeChecks.isTypedPointerType(type);
    }

    public boolean isPointer() {
        return TypeChecks.isPointerType(type);
    }

    public boolean isPrimitivePointer() {
        return TypeChecks.isPrimitivePointerType(type);
    }

    public boolean isPointerArray() {
        return isArray && TypeChecks.isPointerType(component.type);
    }

    public boolean isNSObjectArray() {
        return isArray && TypeChecks.isNSObjectType(component.type);
    }

    public boolean isPPointer() {
        return TypeChecks.isPPointerType(type);
    }

    public boolean isIntPointer() {
        return TypeChecks.isIntPointerType(type);
    }

    public boolean isLongPointer() {
        return TypeChecks.isLongPointerType(type);
    }

    public boolean isArray() {
        return isArray;
    }

    public boolean isString() {
        return TypeChecks.isStringType(type);
    }

    public boolean isStringArray() {
        return String[].class.equals(type);
    }

    /**
     * True only for a String whose declaration carries a NativeName resolving to a non-empty name.
     */
    public boolean isNamedString() {
        return isString() && !"".equals(getCustomName());
    }

    public boolean isBlock() {
        return isBlock;
    }

    public Class<?> getBlockType() {
        return blockType;
    }

    public boolean isStruct() {
        return type instanceof Class && Struct.class.isAssignableFrom((Class<?>)type);
    }

    public boolean isNSObject() {
        return type instanceof Class && NSObject.class.isAssignableFrom((Class<?>)type);
    }

    public boolean isByValueStruct() {
        return TypeChecks.isByValueStructType(type);
    }

    private Type getElementType() {
        return firstTypeArgument(type);
    }

    /**
     * Throws IllegalArgumentException unless the type is a parameterized Pointer or PPointer.
     */
    private static Type firstTypeArgument(Type type) {
        Preconditions.checkArgument(TypeChecks.isPointerType(type) || TypeChecks.isPPointerType(type));
        return (((ParameterizedType) type).getActualTypeArguments())[0];
    }

    /**
     * The first NativeAlias on the declaration replaces the computed text entirely, using name()
     * when it is non-empty and value() otherwise. Without an alias, Pointer<Integer> gives int*,
     * PPointer<Foo> gives Foo**, and an opaque class Bar gives id<Bar>.
     */
    public String getCDeclaration() {
        for(Annotation annotation:annotations) {
            if(annotation instanceof NativeAlias alias) {
                return alias.name().isEmpty() ? alias.value() : alias.name();
            }
        }

        return getProtocolPrefix() + getTypeName() + getPointerSuffix();
    }

    /**
     * Resolves the name the same way getCDeclaration does, but for NativeName; an empty string
     * means there is no custom name.
     */
    public String getCustomName() {
        for(Annotation annotation:annotations) {
            if(annotation instanceof NativeName nativeName) {
                return nativeName.name().isEmpty() ? nativeName.value() : nativeName.name();
            }
        }

        return "";
    }

    /**
     * Guava gives the zero value for primitives (0, false and so on) and null for other classes;
     * non-class types such as Pointer<Foo> also give null.
     */
    public Object getDefaultValue() {
        if(type instanceof Class<?>) {
            return Defaults.defaultValue((Class<?>) type);
        }
        return null;
    }

    /**
     * This is the single gate used by the constructor. Array variants accept only primitive,
     * Pointer or NSObject components, plus String[] by exact class.
     */
    private boolean isSupported() {
        return isPrimitive() || isPrimitiveArray() || isTypedPointer() || isPointer() || isPointerArray() || isPPointer() || isPrimitivePointer() || isStruct() || isEnum() || isString() || isStringArray() || isNSObject() || isNSObjectArray() || isBlock();
    }

    /**
     * Pointer<Long> yields int64_t through unwrapping, Pointer<Foo> yields Foo, and a wildcard or
     * other non-class argument yields void. A plain Class is unwrapped if boxed and then looked
     * up, falling back to its simple name, so Integer gives int and a struct Foo gives Foo.
     */
    public static String cTypeName(Type type) {
        if(TypeChecks.isPointerType(type) || TypeChecks.isPPointerType(type)|| TypeChecks.isPrimitivePointerType(type)) {
            // primitive pointer classes carry their element type on the generic superclass
            ParameterizedType parameterized = (TypeChecks.isPrimitivePointerType(type) ? (ParameterizedType) ((Class) type).getGenericSuperclass() : (ParameterizedType) type);

            Type typeArgument = parameterized.getActualTypeArguments()[0];
            if(typeArgument instanceof Class) {
                String simpleName = ((Class)typeArgument).getSimpleName();
                if(Primitives.isWrapperType((Class<?>) typeArgument)) {
                    simpleName = cTypeNames.get(Primitives.unwrap((Class<?>) typeArgument));
                }
                return simpleName;
            }
            else {
                return "void";
            }
        }
        else if(type instanceof Class) {
            Class<?> cls = (Class<?>)type;
            if(Primitives.isWrapperType(cls)) {
                cls = Primitives.unwrap(cls);
            }

            String cName = cTypeNames.get(cls);
            if(cName == null) {
                cName = ((Class<?>) type).getSimpleName();
            }
            return cName;
        }
        return "!!Unsupported!!";
    }

    @Override
    public String toString() {
        return type.toString();
    }
}
