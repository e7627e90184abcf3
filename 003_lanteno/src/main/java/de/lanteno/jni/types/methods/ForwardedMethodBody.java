/*
 * Binds the callback method of a block parameter. The owning ForwardedMethod supplies the code
 * generator context and a name prefix. Each callback parameter becomes a MethodParameter, and the
 * callback's return type becomes the TypeInfo and converters this binding reports.
 */
package de.lanteno.jni.types.methods;

import de.lanteno.jni.codegen.MethodBinding;
import de.lanteno.jni.codegen.MethodParameter;
import de.lanteno.jni.codegen.TypeInfo;
import de.lanteno.jni.converters.TypeConverter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

public class ForwardedMethodBody extends MethodBinding {
    private ForwardedMethod owner;
    private final TypeInfo returnType2;
    private final TypeConverter returnConverter;
    private final TypeConverter componentConverter;

    public ForwardedMethodBody(ForwardedMethod owner, Method method, boolean isStatic) {
        super(owner.getType().getContext(), method, isStatic);
        this.owner = owner;
        Parameter[] parameters = method.getParameters();
        Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        // Parameters are named from the owner, so an owner named cb gives cb_arg0, cb_arg1 and so
        // on; String parameters are also registered as auxiliary parameters.
        for(int i=0;i<parameters.length;i++) {
            TypeInfo paramType = new TypeInfo(owner.getType().getContext(), parameters[i].getParameterizedType(), parameterAnnotations[i]);
            MethodParameter param = new MethodParameter(owner.getName() + "_arg" + i, paramType, parameters[i]);
            addParameter(param);
            if(param.getType().isString()) {
                addAuxParameter(param);
            }
        }

        // Built from the method's annotations, so a NativeAlias or NativeName on the callback
        // method applies to its return type.
        returnType2 = new TypeInfo(owner.getType().getContext(), method.getGenericReturnType(), method.getAnnotations());
        returnConverter = new TypeConverter(this, returnType2);
        // Null for non-array returns.
        componentConverter = returnType2.isArray() ? new TypeConverter(this, returnType2.getComponent()) : null;
    }

    public ForwardedMethod getOwner() {
        return owner;
    }

    /**
     * getType and getParamConverter report the callback's return type and its converter, not a
     * parameter's.
     */
    @Override
    public TypeInfo getType() {
        return returnType2;
    }

    @Override
    public TypeConverter getParamConverter() {
        return returnConverter;
    }

    @Override
    public TypeConverter getComponentConverter() {
        return componentConverter;
    }
}
