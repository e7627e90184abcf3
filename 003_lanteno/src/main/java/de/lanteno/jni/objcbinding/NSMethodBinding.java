/*
 * Builds the code-generation model for one native method of a class bound through
 * `NSObjectBinding`. The constructor walks the Java parameters in order and turns each into a
 * `TypeInfo`. Block-typed parameters become `ForwardedMethod` wrappers, and other parameters
 * become plain `MethodParameter`s. Strings, string arrays and primitive arrays also get auxiliary,
 * buffer or array parameters. Any header a parameter or the return type needs is pushed into the
 * owner's import set. Converters for the return value, and for its elements when it is an array,
 * are built once and exposed through the getter overrides.
 */
package de.lanteno.jni.objcbinding;

import com.google.common.base.Preconditions;

import de.lanteno.jni.Platform;
import de.lanteno.jni.codegen.Include;
import de.lanteno.jni.codegen.MethodBinding;
import de.lanteno.jni.codegen.MethodParameter;
import de.lanteno.jni.codegen.TypeInfo;
import de.lanteno.jni.converters.TypeConverter;
import de.lanteno.jni.types.methods.ForwardedMethod;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents bindings and the generator for a bound method.
 */
public class NSMethodBinding extends MethodBinding {
    
    private Logger logger = LoggerFactory.getLogger(getClass());
    
    private NSObjectBinding owner;
    private final TypeInfo returnType;
    private final TypeConverter returnBinding;
    private final TypeConverter returnElementBinding;

    public NSMethodBinding(NSObjectBinding owner, Method method, boolean overloaded) {
        super(owner.getContext(), method, overloaded);
        this.owner = owner;
        // Only native methods are accepted; anything else fails here with
        // `IllegalArgumentException`.
        Preconditions.checkArgument (Modifier.isNative (method.getModifiers()));
        // Parameters of the Java native method.
        Parameter[] params = method.getParameters();
        Annotation[][] paramAnnotations = method.getParameterAnnotations();
        // Native parameter names are encoded in the method name, separated by underscores.
        String[] parameterNames = method.getName().split("_");
        // Counter for naming blocks whose parameter names are not available.
        int n = 0;
        // The method name must split into at least as many parts as there are parameters, or
        // indexing `parameterNames` fails. For example, `initWithFrame_style` yields
        // `initWithFrame` for parameter 0 and `style` for parameter 1.
        for (int i=0; i < params.length; i++) {
	    Parameter param = params[i];
	    TypeInfo type = new TypeInfo(owner.getContext(), param.getParameterizedType(),
					 paramAnnotations[i]);
	    MethodParameter p;
	    if (type.isBlock()) {
		// When reflection has no name for a block parameter, it is named `block0`, `block1`, and
		// so on, counting only such unnamed blocks.
		ForwardedMethod m = new ForwardedMethod
		    (param.isNamePresent() ?
		     param.getName() : "block" + n++,
		     parameterNames[i], type, param);
		p = m; 
		// Imports
		for (MethodParameter wmparam: m.getMethodWrapper().getParameters()) {
		    TypeInfo mptype = wmparam.getType();
		    if (mptype.hasHeader()) {
			// Headers needed by the block wrapper's own parameters are imported inside an `#ifdef`
			// on the MacOS macro.
			owner.addImport(Include.ofGuarded(mptype.getHeaderName(),
							  "#ifdef", Platform.MacOS.getMacro()));
		    }
		}
		addExtraParameter(m);
	    } else {
		p = new MethodParameter
		    (param.getName(), parameterNames[i], type, param);
	    }
	    addParameter(p);
            // Add additional parameters as required by the parameter's type.
	    if (type.isString()) {
		addAuxParameter(p);
	    }
	    if (type.isStringArray()) {
		addBufferParameter(p);
	    }
	    if (type.isPrimitiveArray()) {
		addArrayParameter(p);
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
        // This is null unless the return type is an array, so `getComponentConverter` callers must
        // handle null.
        returnElementBinding = returnType.isArray() ?
	    new TypeConverter(this, returnType.getComponent()) : null;
    }
 
    /**
     * The index is the position in the owner's method set, which is ordered by JNI function name.
     * It throws if this binding has not been added there yet, which includes any call made during
     * this constructor.
     */
    public int getIndex() {
	return owner.methodIndex(this);
    }

    public NSObjectBinding getOwner() {
	return owner;
    }
    
    @Override
    public TypeInfo getType() {
        return returnType;
    }
    
    /**
     * This returns the converter for the return type, not for any parameter.
     */
    @Override
    public TypeConverter getParamConverter() {
        return returnBinding;
    }
    
    @Override
    public TypeConverter getComponentConverter() {
        return returnElementBinding;
    }
}
