package de.lanteno.jni.enums;

import de.lanteno.jni.codegen.MethodBinding;
import de.lanteno.jni.codegen.TypeInfo;
import de.lanteno.jni.converters.TypeConverter;

import java.lang.reflect.Method;

/**
 * Binding for an enum's value() method. It is always treated as not overloaded.
 */
public class EnumValueMethod extends MethodBinding
{
  private final EnumDescriptor owner;
  private final TypeInfo returnType;
  private final TypeConverter returnConverter;
  private final TypeConverter pointeeConverter;


  public EnumValueMethod(EnumDescriptor owner, Method method)
  {
    super(owner.getLibrary(), method, false);
    this.owner = owner;
    returnType = new TypeInfo(owner.getLibrary(), method.getGenericReturnType(), method.getAnnotations());
    // Passing this binding lets TypeConverter apply its MethodBinding-specific by-value struct
    // branch.
    returnConverter = new TypeConverter(this, returnType);
    // This stays null unless the return type is an array.
    pointeeConverter = returnType.isArray() ? new TypeConverter(this, returnType.getComponent()) : null;
  }

  public EnumDescriptor getEnumDescriptor()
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
