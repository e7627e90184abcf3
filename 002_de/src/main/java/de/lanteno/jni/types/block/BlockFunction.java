/*
 * Describes the callback method of a block interface as a method descriptor owned by a BlockValue.
 * Parameters are named after the owner plus their index, and String parameters are also registered
 * as inputs. The generic return type, together with the method's annotations, gets a converter,
 * and array returns also get a component converter.
 */
package de.lanteno.jni.types.block;

import de.lanteno.jni.codegen.JniMethodDescriptor;
import de.lanteno.jni.codegen.JniParameter;
import de.lanteno.jni.codegen.JniType;
import de.lanteno.jni.types.converter.Converter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

public class BlockFunction extends JniMethodDescriptor {

    private BlockValue owner;
    private final JniType returnType2;
    private final Converter returnConverter;
    private final Converter componentConverter;

    public BlockFunction(BlockValue owner, Method method, boolean overloaded) {
        super(method, overloaded);

        this.owner = owner;
        Parameter[] parameters = method.getParameters();
        Annotation[][] parameterAnnotations = method.getParameterAnnotations();

        // Names follow the owner, so an owner named cb yields cb_arg0, cb_arg1 and so on; an
        // unsupported parameter type makes the JniType constructor throw.
        for (int i = 0; i < parameters.length; i++) {
            JniType type = new JniType(parameters[i].getParameterizedType(), parameterAnnotations[i]);
            JniParameter parameter = new JniParameter(owner.getName() + "_arg" + i, type);
            addParameter(parameter);
            if (parameter.getType().isString()) {
                addInput(parameter);
            }
        }

        // Method annotations are passed along so that Labeled and Named2 on the method apply to
        // the return type.
        returnType2 = new JniType(method.getGenericReturnType(), method.getAnnotations());

        returnConverter = new Converter(this, returnType2);
        // Null for non-array returns, so callers check isArray before using it.
        componentConverter = returnType2.isArray() ? new Converter(this, returnType2.getComponentType()) : null;
    }

    public BlockValue getOwner() {
        return owner;
    }

    @Override
    public JniType getType() {
        return returnType2;
    }

    @Override
    public Converter getReturnConverter() {
        return returnConverter;
    }

    @Override
    public Converter getComponentConverter() {
        return componentConverter;
    }

}
