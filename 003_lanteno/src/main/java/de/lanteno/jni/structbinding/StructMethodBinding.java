package de.lanteno.jni.structbinding;

import com.google.common.base.Preconditions;

import de.lanteno.jni.NativeRename;
import de.lanteno.jni.NativeSymbol;
import de.lanteno.jni.codegen.Include;
import de.lanteno.jni.codegen.MethodBinding;
import de.lanteno.jni.codegen.MethodParameter;
import de.lanteno.jni.codegen.TypeInfo;
import de.lanteno.jni.converters.TypeConverter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;

/**
 * Represents bindings and the generator for a field accessor.
 */
public class StructMethodBinding extends MethodBinding {
    
    private StructBinding owner;
    private final TypeInfo returnType;
    private final TypeConverter returnBinding;
    private final TypeConverter returnElementBinding;

    public StructMethodBinding(StructBinding owner, Method method, boolean overloaded) {
        super(owner.getContext(), method, overloaded);
        this.owner = owner;
        // Only native methods can be bound. Any other method throws IllegalArgumentException.
        Preconditions.checkArgument (Modifier.isNative (method.getModifiers()));
        // Parameters of the Java native method.
        Parameter[] params = method.getParameters();
        Annotation[][] paramAnnotations = method.getParameterAnnotations();
        for (int i=0; i < params.length; i++) {
        	Parameter param = params[i];
            TypeInfo type = new TypeInfo(owner.getContext(), param.getParameterizedType(),
            		paramAnnotations[i]);
            // A setter's parameter takes the field name rather than its Java parameter name, so its
            // argument is named after the field it writes; a static function's keeps its own name,
            // as the field name is the C function it calls.
            MethodParameter p = new MethodParameter(isStatic() ? param.getName() : getFieldName(), type, param);
            addParameter(p);
            // Add additional parameters as required by the parameter's type.
            if (type.isString()) {
                // Only named strings are accepted for struct string parameters. Any other string
                // type throws IllegalArgumentException, naming the struct class and the parameter.
                Preconditions.checkArgument(p.getType().isNamedString(),
                        "Writing struct field string pointers currently unsupported: %s.%s",
                        owner.getSimpleClassName(), p.getName());
            	addAuxParameter(p);
            }
            if (type.hasHeader()) {
                owner.addImport(Include.of(type.getHeaderName()));
            }
        }
        returnType = new TypeInfo(owner.getContext(), method.getGenericReturnType(), method.getAnnotations());
        if (returnType.hasHeader()) {
	    owner.addImport (Include.of(returnType.getHeaderName()));
        }
        returnBinding = new TypeConverter(this, returnType);
        // The element converter exists only for array returns. For all other returns it is null.
        returnElementBinding = returnType.isArray() ?
	    new TypeConverter(this, returnType.getComponent()) : null;
    }
 
    public String getFieldName() {
        // A @NativeRename name replaces the Java method name. For example, a method "width"
        // renamed to "w" gives the field name "w".
        NativeRename renameAnnotation = method.getAnnotation(NativeRename.class);
    	if(renameAnnotation != null)
    		return renameAnnotation.name();
    	return method.getName();
    }

    @Override
    public String getNativeName() {
        // Precedence is the @NativeSymbol value first, then the field name, which itself falls
        // back to the method name.
        NativeSymbol symbolAnnotation = method.getAnnotation(NativeSymbol.class);
    	if(symbolAnnotation != null)
    		return symbolAnnotation.value();
    	return getFieldName();
    }
    
    /**
     * The size function: the struct's SIZEOF, which the runtime reads as the struct's size.
     */
    public boolean isSizeOf() {
        return "SIZEOF".equals(method.getName());
    }

    public StructBinding getOwner() {
	return owner;
    }
    
    @Override
    public TypeInfo getType() {
        return returnType;
    }
    
    @Override
    public TypeConverter getParamConverter() {
        return returnBinding;
    }
    
    @Override
    public TypeConverter getComponentConverter() {
        return returnElementBinding;
    }
}
