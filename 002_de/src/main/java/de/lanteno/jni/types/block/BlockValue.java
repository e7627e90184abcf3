/*
 * A parameter of Block type that carries a descriptor for the block's callback method.
 */
package de.lanteno.jni.types.block;

import com.google.common.base.Preconditions;

import de.lanteno.jni.codegen.JniMethodDescriptor;
import de.lanteno.jni.codegen.JniParameter;
import de.lanteno.jni.codegen.JniType;

import java.lang.reflect.Method;

public class BlockValue extends JniParameter {

    private final JniMethodDescriptor function;

    public BlockValue(String name, JniType type) {
        super(name, type);
        // Throws IllegalArgumentException for non-Block types, before a null getBlockType could be
        // dereferenced.
        Preconditions.checkArgument(type.isBlock());

        // the block interface is described by its first method
        Method method = type.getBlockType().getMethods()[0];
        function = new BlockFunction(this, method, false);
    }

    public JniMethodDescriptor getFunction() {
        return function;
    }

}
