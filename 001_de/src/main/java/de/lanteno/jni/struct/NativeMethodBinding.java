/*
 * Binds one native method of a struct class for code generation. The constructor walks the
 * parameters and turns each into a NativeParameter whose TypeDescriptor comes from its generic
 * type and annotations. It registers string-pointer parameters as auxiliary ones and pushes every
 * ifdef value it meets into the owning StructBinding's targets. It then builds the return
 * TypeDescriptor plus ValueBindings for the return value and, if present, its element type. Names
 * come from annotations: @NativeName overrides the Java name, and @NativeAlias overrides that for
 * the bound name.
 */
package de.lanteno.jni.struct;

import com.google.common.base.Preconditions;

import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeName;
import de.lanteno.jni.generate.IfdefGuard;
import de.lanteno.jni.generate.NativeMethod;
import de.lanteno.jni.generate.NativeParameter;
import de.lanteno.jni.generate.TypeDescriptor;
import de.lanteno.jni.generator.binding.ValueBinding;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;

public class NativeMethodBinding extends NativeMethod
{

    private StructBinding owner;
    private final TypeDescriptor returnType2;
    private final ValueBinding returnBinding;
    private final ValueBinding elementBinding;

    public NativeMethodBinding(StructBinding owner, Method method, boolean overloaded)
    {
        super(owner.getContext(), method, overloaded);
        this.owner = owner;
        // Runs after the superclass constructor; a non-native method fails here with
        // IllegalArgumentException.
        Preconditions.checkArgument(Modifier.isNative(method.getModifiers()));

        // process parameters
        Parameter[] params = method.getParameters();
        // Parameter annotations are indexed in step with params, so annos[i] belongs to params[i].
        Annotation[][] annos = method.getParameterAnnotations();
        for (int i = 0; i < params.length; i++)
        {
            Parameter param = params[i];
            TypeDescriptor paramType = new TypeDescriptor(owner.getContext(), param.getParameterizedType(), annos[i]);
            NativeParameter nativeParam = new NativeParameter(getNativeName(), paramType, param);
            addParameter(nativeParam);
            if(paramType.isStringPointer()) {
                // String pointers must be read-only; otherwise this throws, naming the field as in
                // Point.label.
                Preconditions.checkArgument(
                        nativeParam.getFieldType().isReadOnly(),
                        "Writing struct field string pointers currently unsupported: %s.%s",
                        owner.getShortName(),
                        nativeParam.getName()
                );
                addAuxParameter(nativeParam);
            }
            if(paramType.hasIfdefValue()) {
                owner.addTarget(IfdefGuard.ofValue(paramType.getIfdefValue()));
            }
        }

        // process return type
        returnType2 = new TypeDescriptor(owner.getContext(), method.getGenericReturnType(), method.getAnnotations());
        if(returnType2.hasIfdefValue()) {
            owner.addTarget(IfdefGuard.ofValue(returnType2.getIfdefValue()));
        }

        returnBinding = new ValueBinding(this, returnType2);
        // Null when the return type has no element type.
        elementBinding = returnType2.hasElementType() ? new ValueBinding(this, returnType2.getElementType()) : null;

    }

    public String getNativeName()
    {
        NativeName nativeName = method.getAnnotation(NativeName.class);
        if (nativeName != null)
        {
            return nativeName.value();
        }
        else
        {
            return method.getName();
        }
    }

    public String getBoundName()
    {
        NativeAlias nativeAlias = method.getAnnotation(NativeAlias.class);
        if (nativeAlias != null)
        {
            return nativeAlias.value();
        }
        else
        {
            return getNativeName();
        }
    }

    public StructBinding getOwner()
    {
        return owner;
    }

    @Override
    public TypeDescriptor getReturnType()
    {
        return returnType2;
    }

    @Override
    public ValueBinding getReturnBinding() {
        return returnBinding;
    }

    @Override
    public ValueBinding getElementBinding()
    {
        return elementBinding;
    }
}
