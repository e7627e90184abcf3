/*
 * Describes one Java method for JNI code generation and derives the names and signatures that the
 * generated C needs. Two static tables map primitive and void classes to JNI type codes and to the
 * type words used in Call<Type>Method names. Subclasses fill the parameter, input, output,
 * temporary and cleanup lists through the protected add methods; addParameter also links each
 * parameter back to this descriptor. The mangling helpers build JNI native symbol names, and the
 * mangled parameter suffix is added only when the descriptor was created as overloaded.
 */
package de.lanteno.jni.codegen;

import com.google.common.base.Preconditions;

import de.lanteno.jni.NativeBinding;
import de.lanteno.jni.Lookup;
import de.lanteno.jni.Tagged;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class JniMethodDescriptor implements ConvertibleValue {

    /**
     * Keyed by primitive and void classes; typeDescriptor treats any class missing here as a
     * reference type.
     */
    private static Map<Class, String> typeSignatures = new HashMap<Class, String>();
    /**
     * Read only by getCallMethodName, where a missing entry becomes "Object".
     */
    private static Map<Class, String> typeNames = new HashMap<Class, String>();
    static {
        typeSignatures.put(boolean.class, "Z");
        typeSignatures.put(byte.class, "B");
        typeSignatures.put(char.class, "C");
        typeSignatures.put(short.class, "S");
        typeSignatures.put(int.class, "I");
        typeSignatures.put(long.class, "J");
        typeSignatures.put(float.class, "F");
        typeSignatures.put(double.class, "D");
        typeSignatures.put(void.class, "V");

        typeNames.put(boolean.class, "Boolean");
        typeNames.put(byte.class, "Byte");
        typeNames.put(char.class, "Char");
        typeNames.put(short.class, "Short");
        typeNames.put(int.class, "Int");
        typeNames.put(long.class, "Long");
        typeNames.put(float.class, "Float");
        typeNames.put(double.class, "Double");
        typeNames.put(void.class, "Void");
    }

    protected Method method;
    private List<JniParameter> parameters = new ArrayList<JniParameter>();
    private List<JniParameter> inputs = new ArrayList<JniParameter>();
    private List<JniParameter> outputs = new ArrayList<JniParameter>();
    private List<JniParameter> temporaries = new ArrayList<JniParameter>();
    private List<JniParameter> cleanups = new ArrayList<JniParameter>();
    /**
     * Built from the generic return type together with all annotations on the method.
     */
    private JniType returnType;
    /**
     * When true, getJniFunctionName appends "__" and the mangled parameter descriptors, so
     * overloaded natives get distinct symbols.
     */
    private boolean overloaded;

    public JniMethodDescriptor(Method method, boolean overloaded) {
        this.method = method;
        returnType = new JniType(method.getGenericReturnType(),
                method.getAnnotations());
        this.overloaded = overloaded;
    }

    public boolean isVoid() {
        return void.class.equals(method.getReturnType());
    }

    public boolean hasJniName() {
        return method.isAnnotationPresent(Tagged.class);
    }

    public boolean isCritical() {
        return method.isAnnotationPresent(NativeBinding.class);
    }

    public String getLabel() {
        // A Lookup annotation's value takes precedence over the Java method name.
        Lookup label = method.getAnnotation(Lookup.class);
        if (label != null) {
            return label.value();
        }

        return method.getName();
    }

    public String getMethodName() {
        return method.getName();
    }

    public String getCallMethodName() {
        // For example, an int return gives CallIntMethod, void gives CallVoidMethod and String
        // gives CallObjectMethod.
        StringBuilder b = new StringBuilder("Call");
        // Only primitive and void return types are in typeNames; any other is an object.
        b.append(typeNames.getOrDefault(method.getReturnType(), "Object"));
        b.append("Method");
        return b.toString();
    }

    public String getJniName() {
        // Throws IllegalArgumentException when the method has no Tagged annotation; an empty
        // Tagged value falls back to the Java method name.
        Preconditions.checkArgument(hasJniName());

        String name = method.getAnnotation(Tagged.class).value();
        return "".equals(name) ? method.getName() : name;
    }

    public String getJniFunctionName() {
        // For get_x declared in de.x.Foo the result is Java_de_x_Foo_get_1x; when overloaded, a
        // method taking (int, String) gets __ILjava_lang_String_2 appended.
        StringBuilder b = new StringBuilder("Java_");
        b.append(mangleClass(method.getDeclaringClass()));
        b.append("_");
        b.append(mangleMethod(method));

        if (overloaded) {
            b.append("__");
            b.append(mangleParameters(method));
        }

        return b.toString();
    }

    public String getJniSignature() {
        // For example, (int[], String) returning long gives ([ILjava/lang/String;)J.
        StringBuilder b = new StringBuilder("(");

        for (Class clazz : method.getParameterTypes()) {
            b.append(typeDescriptor(clazz));
        }

        b.append(")");
        b.append(typeDescriptor(method.getReturnType()));

        return b.toString();
    }

    public String getCSignature() {
        // Static methods receive jclass and instance methods receive jobject. The remaining
        // arguments come from the parameters list rather than from reflection, so the result
        // reflects whatever subclasses have added by the time of the call.
        StringBuilder b = new StringBuilder("(");
        b.append("JNIEnv *env");

        if (Modifier.isStatic(method.getModifiers())) {
            b.append(", jclass cls");
        } else {
            b.append(", jobject obj");
        }

        for (JniParameter param : parameters) {
            b.append(", ");
            b.append(param.getType().jniName());
            b.append(" ");
            b.append(param.getName());
        }

        b.append(")");

        return b.toString();
    }

    public JniParameter getFirstParameter() {
        // Returns null when no parameter has been added.
        if(parameters.size() >= 1) {
            return parameters.get(0);
        }

        return null;
    }

    public List<JniParameter> getParameters() {
        // Returns the field itself rather than a copy, so callers see and can change later
        // additions.
        return parameters;
    }

    protected void addParameter(JniParameter param) {
        parameters.add(param);
        param.setOwner(this);
    }

    public List<JniParameter> getInputs() {
        return inputs;
    }

    protected void addInput(JniParameter param) {
        inputs.add(param);
    }

    public List<JniParameter> getOutputs() {
        return outputs;
    }

    protected void addOutput(JniParameter param) {
        outputs.add(param);
    }

    public List<JniParameter> getTemporaries() {
        return temporaries;
    }

    protected void addTemporary(JniParameter param) {
        temporaries.add(param);
    }

    public List<JniParameter> getCleanups() {
        return cleanups;
    }

    protected void addCleanup(JniParameter param) {
        cleanups.add(param);
    }

    private String mangleClass(Class clazz) {
        // Underscores must be escaped before dots become underscores, or the new underscores would
        // be escaped too; for example, a_b.C$D gives a_1b_C_00024D.
        return clazz.getName().replace("_", "_1").replace('.', '_')
                .replace("$", "_00024");
    }

    private String mangleMethod(Method method) {
        return method.getName().replace("_", "_1");
    }

    private String mangleParameters(Method method) {
        StringBuilder b = new StringBuilder();

        for (Class clazz : method.getParameterTypes()) {
            b.append(typeDescriptor(clazz));
        }

        String mangled = b.toString()

                // NOTE: The order is *important*..

        .replace("_", "_1").replace(";", "_2").replace("[", "_3")

        .replace('/', '_').replace("$", "_00024");

        return mangled;
    }

    /**
     * For example, int[] gives "[I" and String gives "Ljava/lang/String;"; every array level is
     * unwrapped.
     */
    private String typeDescriptor(Class clazz) {
        // Each array level adds one '[' before the element descriptor, so long[][] gives [[J.
        StringBuilder b = new StringBuilder();

        Class type = clazz;
        while (type.isArray()) {
            b.append("[");
            type = type.getComponentType();
        }

        String signature = typeSignatures.get(type);
        // A missing entry means a reference type, written as L, the binary name with slashes and a
        // closing semicolon; a nested class keeps its $, so a.B$C gives La/B$C;.
        if (signature == null) {
            b.append("L");
            b.append(type.getName().replace('.', '/'));
            b.append(";");
        } else {
            b.append(signature);
        }

        return b.toString();
    }

}
