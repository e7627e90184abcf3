/*
 * Models a method parameter whose type is a Block and builds, once at construction, the binding
 * for the callback that the block's class declares.
 */
package de.lanteno.jni.types.methods;

import com.google.common.base.Preconditions;

import de.lanteno.jni.codegen.MethodBinding;
import de.lanteno.jni.codegen.MethodParameter;
import de.lanteno.jni.codegen.TypeInfo;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

public class ForwardedMethod extends MethodParameter {
    private final MethodBinding bridge;

    public ForwardedMethod(String unnnamedName, TypeInfo returnType, Parameter unnamedParameter) {
        this(unnnamedName, null, returnType, unnamedParameter);
    }

    public ForwardedMethod(String unnnamedName, String alias, TypeInfo returnType, Parameter unnamedParameter) {
        super(unnnamedName, alias, returnType, unnamedParameter);
        // Runs only after the superclass constructor; a non-Block type throws
        // IllegalArgumentException.
        Preconditions.checkArgument(returnType.isBlock());

        Class<?> blockType = returnType.getBlockType();
        // Takes the first entry of getMethods(), whose order reflection does not fix, so the
        // choice is determinate only when the block class exposes one public method.
        Method method = blockType.getMethods()[0];
        this.bridge = new ForwardedMethodBody(this, method, false);
    }

    public MethodBinding getMethodWrapper() {
        return bridge;
    }
}
