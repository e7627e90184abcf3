/*
 * Binds one native method of a library class. Each Java parameter becomes a MethodParameter, and
 * blocks, strings, string arrays and primitive arrays are also registered in extra roles. The
 * return type info and its converters are built afterwards. Along the way the needed C headers are
 * added to the owning LibraryDescriptor, so construction changes the owner. The method's index is
 * not stored but looked up in the owner's name-ordered set on each request.
 */
package de.lanteno.jni.libraries;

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

public class NativeMethod extends MethodBinding
{
  private Logger logger = LoggerFactory.getLogger(getClass());
  private LibraryDescriptor owner;
  private final TypeInfo returnType;
  private final TypeConverter returnConverter;
  private final TypeConverter pointeeConverter;

  public NativeMethod(LibraryDescriptor owner, Method method, boolean overloaded)
  {
    super(owner.getLibrary(), method, overloaded);
    this.owner = owner;
    // The native check runs only after the superclass constructor has run; a non-native method
    // then fails with IllegalArgumentException.
    Preconditions.checkArgument(Modifier.isNative(method.getModifiers()));

    Parameter[] methodParameters = method.getParameters();
    Annotation[][] genericParameterTypeAnnotations = method.getParameterAnnotations();

    // blockCount advances only when a block parameter has no reflected name, so two unnamed block
    // parameters become block0 and block1, while a named block leaves the counter unchanged.
    for (int curParam = 0, blockCount = 0; curParam < methodParameters.length; curParam++)
    {
      Parameter methodParameter = methodParameters[curParam];
      Annotation[] annotations = genericParameterTypeAnnotations[curParam];

      MethodParameter parameter;

      // Create type info for this parameter
      TypeInfo type = new TypeInfo(owner.getLibrary(), methodParameter.getParameterizedType(), annotations);

      if (type.isBlock())
      {
        parameter = new ForwardedMethod(methodParameter.isNamePresent() ? methodParameter.getName()
            : "block" + blockCount++, type, methodParameter);

        // Fetch dependencies of the just generated forwarded method
        for (MethodParameter forwardedParameter : ((ForwardedMethod)parameter).getMethodWrapper().getParameters())
        {
          TypeInfo forwardedParameterType = forwardedParameter.getType();
          // Headers needed by the block's own parameters are wrapped in a MacOS ifdef guard,
          // unlike the unguarded includes added for ordinary parameter and return types.
          if (forwardedParameterType.hasHeader())
            owner.addDependency(Include.ofGuarded(forwardedParameterType.getHeaderName(), "#ifdef", Platform.MacOS.getMacro()));
        }

        // A block is registered as an extra parameter here and is also added as a normal parameter
        // below.
        addExtraParameter(parameter);
      }
      else
      {
        // Without reflected names, Parameter.getName returns the synthesised form argN.
        parameter = new MethodParameter(methodParameter.getName(), type, methodParameter);
      }

      // Add this parameter to this method
      addParameter(parameter);

      // These checks are independent: each parameter is always in the normal list and may also go
      // into the aux, buffer or array list depending on its type.
      if (type.isString())
        addAuxParameter(parameter);

      if (type.isStringArray())
        addBufferParameter(parameter);

      if (type.isPrimitiveArray())
        addArrayParameter(parameter);

      if (type.hasHeader())
        owner.addDependency(Include.of(type.getHeaderName()));
    }

    // Parameter headers are added before the return type's header, and that order carries into the
    // owner's insertion-ordered dependency set.
    returnType = new TypeInfo(owner.getLibrary(), method.getGenericReturnType(), method.getAnnotations());

    if (returnType.hasHeader())
      owner.addDependency(Include.of(returnType.getHeaderName()));

    // Passing this as the signature matters to TypeConverter: a MethodBinding without a JNI name
    // can select the copying by-value struct converter.
    returnConverter = new TypeConverter(this, returnType);
    // A component converter exists only for array return types; for any other type it stays null.
    pointeeConverter = returnType.isArray() ? new TypeConverter(this, returnType.getComponent()) : null;
  }

  /**
   * Get the library's index of this method
   *
   * @return zero based index of this method
   */
  public int getIndex()
  {
    // Recomputed by a linear scan on every call, so the result follows the owner's jniFunctionName
    // order.
    return owner.indexOf(this);
  }

  /**
   * Get the library of this native method
   */
  public LibraryDescriptor getOwner()
  {
    return owner;
  }

  @Override
  public TypeInfo getType()
  {
    return returnType;
  }

  /**
   * Get the converter of this method's return type
   */
  @Override
  public TypeConverter getParamConverter()
  {
    return returnConverter;
  }

  /**
   * Get the converter of the component type or null, if this method's return type is not an array.
   */
  @Override
  public TypeConverter getComponentConverter()
  {
    return pointeeConverter;
  }
}
