/*
 * Subclasses build an instance from a reflected native method and fill its parameter lists through
 * the protected add methods, while the public getters and name helpers are what the templates
 * read. The JNI function name, signature and C parameter list are all derived from the Method
 * itself. The return type is wrapped in a TypeInfo at construction and used by defaultReturnValue.
 * Annotations on the method switch the exported, JNI and constant names, and isBindable decides
 * from the modifiers and @NativeExport whether a method is bound at all.
 */
package de.lanteno.jni.codegen;

import static com.google.common.base.Preconditions.checkArgument;

import de.lanteno.jni.NativeConstant;
import de.lanteno.jni.NativeExport;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.NativeRename;
import de.lanteno.jni.NativeOnly;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes a native Java method and derives its JNI function name, JNI signature
 * and C parameter list. Static methods receive a jclass, instance methods a jobject
 * as their second parameter.
 */
public abstract class MethodBinding implements GuardedElement, TypeSignature {

    /**
     * JNI type codes for the primitives and void, used by typeSignature; any other class is
     * written in the L...; form.
     */
    private static Map<Class, String> primitiveSignatures = new HashMap<>();
    /**
     * Name parts for the JNIEnv Call<Type>Method functions; return types missing from the map use
     * Object.
     */
    private static Map<Class, String> primitiveNames = new HashMap<>();

    static {
        primitiveSignatures.put(boolean.class, "Z");
        primitiveSignatures.put(byte.class, "B");
        primitiveSignatures.put(char.class, "C");
        primitiveSignatures.put(short.class, "S");
        primitiveSignatures.put(int.class, "I");
        primitiveSignatures.put(long.class, "J");
        primitiveSignatures.put(float.class, "F");
        primitiveSignatures.put(double.class, "D");
        primitiveSignatures.put(void.class, "V");

        primitiveNames.put(boolean.class, "Boolean");
        primitiveNames.put(byte.class, "Byte");
        primitiveNames.put(char.class, "Char");
        primitiveNames.put(short.class, "Short");
        primitiveNames.put(int.class, "Int");
        primitiveNames.put(long.class, "Long");
        primitiveNames.put(float.class, "Float");
        primitiveNames.put(double.class, "Double");
        primitiveNames.put(void.class, "Void");
    }

    protected Method method;
    /**
     * When true, jniFunctionName appends the encoded argument types, so that same-named native
     * methods get distinct C names.
     */
    private boolean overloaded;

    /**
     * Only this list feeds jniParameterList and firstParameter; the aux, buffer, array and extra
     * lists are only stored here and exposed through their getters.
     */
    private List<MethodParameter> parameters = new ArrayList<>();
    private List<MethodParameter> auxParameters = new ArrayList<>();
    private List<MethodParameter> bufferParameters = new ArrayList<>();
    private List<MethodParameter> arrayParameters = new ArrayList<>();
    private List<MethodParameter> extraParameters = new ArrayList<>();

    private TypeInfo returnType;

    public MethodBinding(CodeGenerator generator, Method method, boolean overloaded) {
        this.method = method;
        // The return type is read in generic form, together with the method's annotations.
        this.returnType = new TypeInfo(generator, method.getGenericReturnType(), method.getAnnotations());
        this.overloaded = overloaded;
    }

    public boolean returnsVoid() {
        return Void.TYPE.equals(this.method.getReturnType());
    }

    public boolean hasJniName() {
        return this.method.isAnnotationPresent(NativeFunction.class);
    }

    public boolean isStatic() {
        return Modifier.isStatic(this.method.getModifiers());
    }

    public boolean isHidden() {
        return this.method.isAnnotationPresent(NativeOnly.class);
    }

    public String exportedName() {
        NativeRename js = this.method.getAnnotation(NativeRename.class);
        if (js != null) {
            return js.name();
        }
        return this.method.getName();
    }

    /**
     * A @NativeConstant, or a @NativeFunction without parameters: the bindings mark C macros and
     * globals so (e.g. AVCodecLib.AV_CODEC_CAP_DELAY, AVUtilLib's AVERROR(EAGAIN)), while their
     * real functions without parameters (av_frame_alloc) carry no @NativeFunction.
     */
    public boolean isConstant() {
        // && binds tighter than ||, so a @NativeFunction counts as a constant only with zero
        // parameters, while @NativeConstant counts at any number of parameters.
        return this.method.isAnnotationPresent(NativeConstant.class)
                || hasJniName() && this.method.getParameterCount() == 0;
    }

    /**
     * The C name the method stands for: its exported name (a struct accessor answers its field).
     */
    public String getNativeName() {
        return exportedName();
    }

    /**
     * What a constant returns: its @NativeConstant value or @NativeFunction name where one is
     * given, else its native name.
     */
    public String getConstantValue() {
        NativeConstant constant = this.method.getAnnotation(NativeConstant.class);
        if (constant != null && !constant.value().isEmpty()) {
            return constant.value();
        }
        NativeFunction function = this.method.getAnnotation(NativeFunction.class);
        return function != null && !function.name().isEmpty() ? function.name() : getNativeName();
    }

    public String javaName() {
        return this.method.getName();
    }

    /**
     * An int return gives CallIntMethod and void gives CallVoidMethod, while a String or array
     * return gives CallObjectMethod.
     */
    public String callMethodName() {
        StringBuilder sb = new StringBuilder();
        sb.append("Call");
        sb.append(primitiveNames.getOrDefault(this.method.getReturnType(), "Object"));
        sb.append("Method");
        return sb.toString();
    }

    public String jniName() {
        // Throws IllegalArgumentException unless @NativeFunction is present; an empty name falls
        // back to the Java method name.
        checkArgument(hasJniName());
        String name = this.method.getAnnotation(NativeFunction.class).name();
        return "".equals(name) ? this.method.getName() : name;
    }

    /**
     * For method get_x in class de.foo.My_Lib this gives Java_de_foo_My_1Lib_get_1x; an overloaded
     * get_x(int, String) appends __ILjava_lang_String_2.
     */
    public String jniFunctionName() {
        StringBuilder sb = new StringBuilder();
        sb.append("Java_").append(encodeClassName(this.method.getDeclaringClass())).append("_")
                .append(escapeMethodName(this.method));
        // Overloaded methods need the long JNI name with encoded argument types.
        if (overloaded) {
            sb.append("__").append(encodeSignatureArgs(this.method));
        }
        return sb.toString();
    }

    /**
     * For parameters (int, String[]) and a long return this gives (I[Ljava/lang/String;)J.
     */
    public String jniSignature() {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (Class<?> pt : this.method.getParameterTypes()) {
            sb.append(typeSignature(pt));
        }
        sb.append(")");
        sb.append(typeSignature(this.method.getReturnType()));
        return sb.toString();
    }

    /**
     * JNIEnv and either jclass or jobject always come first, followed by each regular parameter's
     * JNI type and name in the order the parameters were added.
     */
    public String jniParameterList() {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append("JNIEnv *env");
        if (Modifier.isStatic(this.method.getModifiers())) {
            sb.append(", jclass cls");
        } else {
            sb.append(", jobject obj");
        }
        for (MethodParameter p : this.parameters) {
            sb.append(", ");
            sb.append(p.getType().getJniType());
            sb.append(" ");
            sb.append(p.getName());
        }
        sb.append(")");
        return sb.toString();
    }

    public MethodParameter firstParameter() {
        if (this.parameters.size() >= 1) {
            return this.parameters.get(0);
        }
        return null;
    }

    public List<MethodParameter> getParameters() {
        return this.parameters;
    }

    /**
     * void gives an empty string and a boolean gives 0 whatever its default; otherwise the
     * TypeInfo default is printed, or NULL when there is none.
     */
    public String defaultReturnValue() {
        if (returnsVoid()) {
            return "";
        }
        Object defVal = returnType.getDefaultValue();
        if (returnType.isBoolean()) {
            return "0";
        }
        return defVal != null ? defVal.toString() : "NULL";
    }

    protected void addParameter(MethodParameter p) {
        // Only regular parameters get the back link to this binding; the other add methods leave
        // it unset.
        this.parameters.add(p);
        p.setMethod(this);
    }

    public List<MethodParameter> getAuxParameters() {
        return this.auxParameters;
    }

    protected void addAuxParameter(MethodParameter p) {
        this.auxParameters.add(p);
    }

    public List<MethodParameter> getBufferParameters() {
        return this.bufferParameters;
    }

    protected void addBufferParameter(MethodParameter p) {
        this.bufferParameters.add(p);
    }

    public List<MethodParameter> getArrayParameters() {
        return this.arrayParameters;
    }

    protected void addArrayParameter(MethodParameter p) {
        this.arrayParameters.add(p);
    }

    public List<MethodParameter> getExtraParameters() {
        return this.extraParameters;
    }

    public static boolean isBindable(Method method) {
        if (!Modifier.isNative(method.getModifiers())) {
            return false;
        }
        if (method.isAnnotationPresent(NativeExport.class)) {
            return false;
        }
        return true;
    }

    @Override
    public AnnotatedElement getElement() {
        return method;
    }

    protected void addExtraParameter(MethodParameter p) {
        this.extraParameters.add(p);
    }

    private String encodeClassName(Class<?> clazz) {
        // Underscores are escaped before dots become underscores, because in the other order the
        // package separators would be escaped too; $ of nested classes becomes _00024 as the JNI
        // naming standard requires.
        return clazz.getName().replace("_", "_1").replace('.', '_').replace("$", "_00024");
    }

    private String escapeMethodName(Method method) {
        return method.getName().replace("_", "_1");
    }

    private String encodeSignatureArgs(Method method) {
        StringBuilder sb = new StringBuilder();
        for (Class<?> pt : method.getParameterTypes()) {
            sb.append(typeSignature(pt));
        }
        // _ is escaped first so that the underscores produced from ;, [ and / are not escaped
        // again; for example, ILjava/lang/String; becomes ILjava_lang_String_2.
        return sb.toString().replace("_", "_1").replace(";", "_2").replace("[", "_3").replace('/', '_')
                .replace("$", "_00024");
    }

    /**
     * Handles every array level. int[] gives "[I", and a.B$C gives "La/B$C;" with the binary name
     * kept.
     */
    private String typeSignature(Class type) {
        StringBuilder sb = new StringBuilder();
        while (type.isArray()) {
            sb.append("[");
            type = type.getComponentType();
        }
        String primitiveName = primitiveSignatures.get(type);
        if (primitiveName == null) {
            sb.append("L");
            sb.append(type.getName().replace('.', '/'));
            sb.append(";");
        } else {
            sb.append(primitiveName);
        }
        return sb.toString();
    }

}
