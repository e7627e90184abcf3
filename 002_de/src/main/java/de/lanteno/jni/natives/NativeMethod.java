/*
 * Turns one native Java method into a JNI method descriptor. Each parameter becomes a
 * JniParameter, or a BlockValue for block types, and goes into the descriptor's input, output,
 * temporary or cleanup lists according to its type. Handler names found on parameters, on the
 * parameters of block functions and on the return type are registered on the owning NativeClass.
 * Converters for the return value, and for array elements when the return is an array, are built
 * once in the constructor.
 */
package de.lanteno.jni.natives;

import com.google.common.base.Preconditions;

import de.lanteno.jni.codegen.JniMethodDescriptor;
import de.lanteno.jni.codegen.JniParameter;
import de.lanteno.jni.codegen.JniType;
import de.lanteno.jni.types.block.BlockValue;
import de.lanteno.jni.types.converter.Converter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeMethod extends JniMethodDescriptor {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private NativeClass owner;

    private final JniType type;

    private final Converter valueAccessor;

    private final Converter optionalAccessor;

    public NativeMethod(NativeClass owner, Method method, boolean isOverloaded) {
        super(method, isOverloaded);
        this.owner = owner;
        Preconditions.checkArgument(Modifier.isNative(method.getModifiers()));
        Parameter[] parameters = method.getParameters();
        Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        // Numbers block parameters without reflected names as block0, block1 and so on. The
        // counter only advances on such a block, so two unnamed blocks become block0 and block1
        // even with named parameters between them.
        int blockParameterIndex = 0;
        for (int i = 0; i < parameters.length; i++) {
            Parameter p = parameters[i];
            JniType type = new JniType(p.getParameterizedType(), parameterAnnotations[i]);
            JniParameter jniParam = null;

            if (type.isBlock()) {
                // Without reflected names, getName yields argN, so non-block parameters take that
                // form while blocks use the counter.
                jniParam = new BlockValue(
                        p.isNamePresent() ? p.getName() : "block" + (blockParameterIndex++),
                        type);

                BlockValue block = ((BlockValue) jniParam);
                for (JniParameter param : block.getFunction().getParameters()) {
                    JniType paramType = param.getType();
                    if (paramType.hasHandler()) {
                        owner.addName(paramType.handlerName());
                    }
                }

                // Block parameters are also listed for cleanup, in addition to being ordinary
                // parameters.
                addCleanup(jniParam);
            } else {
                jniParam = new JniParameter(p.getName(), type);
            }

            addParameter(jniParam);

            // These checks are independent, so a type that matches several of them lands in each
            // matching list.
            if (type.isString()) {
                addInput(jniParam);
            }

            if (type.isStringArray()) {
                addOutput(jniParam);
            }

            if (type.isPrimitiveArray()) {
                addTemporary(jniParam);
            }

            if (type.hasHandler()) {
                owner.addName(type.handlerName());
            }
        }

        this.type = new JniType(method.getGenericReturnType(), method.getAnnotations());

        if (this.type.hasHandler()) {
            owner.addName(this.type.handlerName());
        }

        this.valueAccessor = new Converter(this, this.type);
        this.optionalAccessor = this.type.isArray() ? new Converter(this, this.type.getComponentType()) : null;
    }

    /**
     * Recomputes the index by scanning the owner's sorted set on every call. It throws
     * IllegalArgumentException while this method is not in that set, as during its own
     * constructor.
     */
    public int getIndex() {
        return owner.indexOfMethod(this);
    }

    public NativeClass getOwner() {
        return owner;
    }

    @Override
    public JniType getType() {
        return type;
    }

    @Override
    public Converter getReturnConverter() {
        return valueAccessor;
    }

    @Override
    public Converter getComponentConverter() {
        return optionalAccessor;
    }
}
