/*
 * Describes one native Java method for the code templates and derives its JNI symbol, type
 * descriptors and C prototype by reflection. Subclasses fill the parameter lists through the
 * protected add methods. Only parameters added with addParameter get this method as owner and
 * appear in getCParameterList, while the aux, extra, other and side lists are only held for the
 * templates. typeDescriptor supplies the descriptor letters used by both getSignature and
 * getJniSymbol.
 */
package de.lanteno.jni.generate;

import com.google.common.base.Preconditions;

import de.lanteno.jni.ExportedName;
import de.lanteno.jni.JniBinding;
import de.lanteno.jni.NativeName;
import de.lanteno.jni.Platform;
import de.lanteno.jni.TypeAnnotated;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class NativeMethod implements TypedField {

    /**
     * JVM descriptor letters for the primitives and void; any other class falls back to an L...;
     * descriptor in typeDescriptor.
     */
    private static Map<Class, String> TYPE_DESCRIPTORS = new HashMap<>();
    /**
     * Suffixes for the JNIEnv Call<Type>Method names; classes missing from this map use Object.
     */
    private static Map<Class, String> TYPE_NAMES = new HashMap<>();

    static {
        TYPE_DESCRIPTORS.put(boolean.class, "Z");
        TYPE_DESCRIPTORS.put(byte.class, "B");
        TYPE_DESCRIPTORS.put(char.class, "C");
        TYPE_DESCRIPTORS.put(short.class, "S");
        TYPE_DESCRIPTORS.put(int.class, "I");
        TYPE_DESCRIPTORS.put(long.class, "J");
        TYPE_DESCRIPTORS.put(float.class, "F");
        TYPE_DESCRIPTORS.put(double.class, "D");
        TYPE_DESCRIPTORS.put(void.class, "V");

        TYPE_NAMES.put(boolean.class, "Boolean");
        TYPE_NAMES.put(byte.class, "Byte");
        TYPE_NAMES.put(char.class, "Char");
        TYPE_NAMES.put(short.class, "Short");
        TYPE_NAMES.put(int.class, "Int");
        TYPE_NAMES.put(long.class, "Long");
        TYPE_NAMES.put(float.class, "Float");
        TYPE_NAMES.put(double.class, "Double");
        TYPE_NAMES.put(void.class, "Void");
    }

    protected Method method;
    /**
     * When true, getJniSymbol appends the escaped argument signature, so that overloads get
     * distinct symbols.
     */
    private boolean overloaded;
    private List<NativeParameter> parameters = new ArrayList<>();
    private List<NativeParameter> auxParameters = new ArrayList<>();
    private List<NativeParameter> extraParameters = new ArrayList<>();
    private List<NativeParameter> otherParameters = new ArrayList<>();
    private List<NativeParameter> sideParameters = new ArrayList<>();
    private TypeDescriptor returnType;

    public NativeMethod(JniGenerator generator, Method method, boolean overloaded) {
        this.method = method;
        returnType = new TypeDescriptor(generator, method.getGenericReturnType(), method.getAnnotations());
        this.overloaded = overloaded;
    }

    public boolean returnsVoid() {
        return void.class.equals(this.method.getReturnType());
    }

    public boolean hasExportedName() {
        return method.isAnnotationPresent(ExportedName.class);
    }

    public boolean isStaticMethod() {
        return Modifier.isStatic(method.getModifiers());
    }

    public boolean isTypeAnnotated() {
        return method.isAnnotationPresent(TypeAnnotated.class);
    }

    public String getExportedName() {
        // Uses NativeName when it is present and otherwise the Java name; unlike getAnnotatedName,
        // it ignores ExportedName.
        NativeName nativeName = method.getAnnotation(NativeName.class);
        if (nativeName != null)
            return nativeName.value();
        else
            return method.getName();
    }

    public String getMethodName() {
        return method.getName();
    }

    // Name of the JNIEnv Call<Type>Method function matching the return type
    public String getCallMethodName() {
        // An int return gives CallIntMethod, void gives CallVoidMethod, and a String or any array
        // gives CallObjectMethod.
        StringBuilder builder = new StringBuilder();
        builder.append("Call");
        Class<?> returnType = this.method.getReturnType();
        builder.append(TYPE_NAMES.getOrDefault(returnType, "Object")).append("Method");
        return builder.toString();
    }

    public String getAnnotatedName() {
        // Throws IllegalArgumentException when ExportedName is absent; an empty annotation value
        // falls back to the Java method name.
        Preconditions.checkArgument(hasExportedName());
        String val = method.getAnnotation(ExportedName.class).value();
        return "".equals(val) ? method.getName() : val;
    }

    // JNI native function symbol; overloaded methods get the mangled argument signature appended
    public String getJniSymbol() {
        // Worked example: an overloaded foo(int, String) in a.b.My_Class gives
        // Java_a_b_My_1Class_foo__ILjava_lang_String_2, and without overloading the symbol ends at
        // _foo.
        StringBuilder builder = new StringBuilder("Java_");
        Class<?> declaringClass = method.getDeclaringClass();
        builder.append(escapeClassName(declaringClass)).append('_');
        builder.append(escapeMethodName(method));
        if (overloaded) {
            builder.append("__").append(escapeParameterTypes(method));
        }
        return builder.toString();
    }

    public String getSignature() {
        // For example, void m(int[], String) gives ([ILjava/lang/String;)V.
        StringBuilder signature = new StringBuilder("(");
        Class<?>[] parameterTypes = this.method.getParameterTypes();
        for (Class<?> parameterType : parameterTypes) {
            signature.append(typeDescriptor(parameterType));
        }
        signature.append(')');
        signature.append(typeDescriptor(this.method.getReturnType()));
        return signature.toString();
    }

    /**
     * Static methods get jclass cls and instance methods jobject obj, followed by each entry of
     * parameters in order. One parameter named count whose type's C name is jint gives (JNIEnv
     * *env, jclass cls, jint count).
     */
    public String getCParameterList() {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append("JNIEnv *env");
        if (Modifier.isStatic(this.method.getModifiers())) {
            builder.append(", jclass cls");
        } else {
            builder.append(", jobject obj");
        }
        for (NativeParameter parameter : parameters) {
            builder.append(", ").append(parameter.getFieldType().getCName()).append(" ").append(parameter.getName());
        }
        builder.append(")");
        return builder.toString();
    }

    public NativeParameter getFirstParameter() {
        // Returns null when no parameter was added.
        return parameters.size() >= 1 ? parameters.get(0) : null;
    }

    public List<NativeParameter> getParameters() {
        return parameters;
    }

    public String getDefaultReturnValue() {
        // Void yields an empty string and every primitive yields "0"; other types yield the
        // descriptor's default value as text, or NULL when it has none.
        if (returnsVoid())
            return "";
        Object value = returnType.getDefaultValue();
        if (returnType.isPrimitive())
            return "0";
        return value != null ? value.toString() : "NULL";
    }

    protected void addParameter(NativeParameter param) {
        // This also sets the parameter's owner, which the other add methods leave unset.
        this.parameters.add(param);
        param.setOwner(this);
    }

    public List<NativeParameter> getAuxParameters() {
        return auxParameters;
    }

    protected void addAuxParameter(NativeParameter param) {
        this.auxParameters.add(param);
    }

    public List<NativeParameter> getExtraParameters() {
        return extraParameters;
    }

    protected void addExtraParameter(NativeParameter param) {
        this.extraParameters.add(param);
    }

    public List<NativeParameter> getOtherParameters() {
        return otherParameters;
    }

    protected void addOtherParameter(NativeParameter param) {
        this.otherParameters.add(param);
    }

    public List<NativeParameter> getSideParameters() {
        return sideParameters;
    }

    public static boolean isNativeBindable(Method m) {
        // Only native methods qualify; a method whose JniBinding lists Platform.Any is excluded,
        // and a native method without the annotation is bindable.
        if (!Modifier.isNative(m.getModifiers()))
            return false;
        if (m.isAnnotationPresent(JniBinding.class)) {
            JniBinding bindingMarker = m.getAnnotation(JniBinding.class);
            List<Platform> value = Arrays.asList(bindingMarker.value());
            if (value.contains(Platform.Any))
                return false;
        }
        return true;
    }

    public boolean hasJniBinding() {
        if (method.isAnnotationPresent(JniBinding.class)) {
            JniBinding bindingMarker = method.getAnnotation(JniBinding.class);
            return bindingMarker.value() != Platform.Any;
        }
        return false;
    }

    public String getJniTypeName() {
        JniBinding bindingMarker = method.getAnnotation(JniBinding.class);
        return bindingMarker.value().getIfdef();
    }

    protected void addSideParameter(NativeParameter param) {
        this.sideParameters.add(param);
    }

    private String escapeClassName(Class<?> clazz) {
        // Underscores must become _1 before dots turn into underscores, or the two could not be
        // told apart; the '$' of nested classes becomes _00024.
        return clazz.getName().replace("_", "_1").replace('.', '_').replace("$", "_00024");
    }

    private String escapeMethodName(Method method) {
        return method.getName().replace("_", "_1");
    }

    private String escapeParameterTypes(Method method) {
        StringBuilder builder = new StringBuilder();
        Class<?>[] parameterTypes = method.getParameterTypes();
        for (Class<?> parameterType : parameterTypes) {
            builder.append(typeDescriptor(parameterType));
        }
        // The escapes run in the same order: existing underscores first, then ';' and '[', and
        // only after that does '/' turn into '_'.
        String signature = builder.toString().replace("_", "_1").replace(";", "_2").replace("[", "_3");
        return signature.replace('/', '_').replace("$", "_00024");
    }

    private String typeDescriptor(Class<?> type) {
        StringBuilder descriptor = new StringBuilder();
        // Each array dimension adds a '[' before the element descriptor, so String[][] gives
        // [[Ljava/lang/String; and long gives J.
        while (type.isArray()) {
            descriptor.append('[');
            type = type.getComponentType();
        }
        String typeDescriptor = TYPE_DESCRIPTORS.get(type);
        if (typeDescriptor == null) {
            descriptor.append('L');
            descriptor.append(type.getName().replace('.', '/'));
            descriptor.append(';');
        } else {
            descriptor.append(typeDescriptor);
        }
        return descriptor.toString();
    }

}
