/*
 * Chooses, once at construction, a pair of converter names for one type signature: one for turning
 * a Java value into its C form and one for the reverse direction. The TypeInfo checks run in a
 * fixed order and the first match wins, so an earlier category hides any later one that would also
 * match. The getters only return what the constructor stored.
 */
package de.lanteno.jni.converters;

import com.google.common.base.Preconditions;

import de.lanteno.jni.codegen.MethodBinding;
import de.lanteno.jni.codegen.TypeInfo;
import de.lanteno.jni.codegen.TypeSignature;

public class TypeConverter
{
  private TypeSignature type;

  private String javaConverter;
  private String cConverter;

  public TypeConverter(TypeSignature type, TypeInfo typeInfo)
  {
    // Only the signature is checked for null; a null typeInfo fails with a NullPointerException at
    // the first isString call.
    Preconditions.checkNotNull(type);
    this.type = type;

    if (typeInfo.isString())
    {
      cConverter = "to_c_string";
      javaConverter = "to_java_string";
    }
    else if (typeInfo.isStringArray())
    {
      cConverter = "to_c_string_array";
      // String arrays share the single-string Java converter, and only the C side differs;
      // NSObject arrays below follow the same pattern.
      javaConverter = "to_java_string";
    }
    else if (typeInfo.isNSObject())
    {
      cConverter = "to_c_nsobject";
      javaConverter = "to_java_nsobject";
    }
    else if (typeInfo.isNSObjectArray())
    {
      cConverter = "to_c_nsobject_array";
      javaConverter = "to_java_nsobject";
    }
    else if(typeInfo.isTypedPointer())
    {
      cConverter = "to_c_pointer";
      javaConverter = "to_typed_java_pointer";
    }
    else if(typeInfo.isPrimitivePointer())
    {
      cConverter = "to_c_pointer";
      javaConverter = "to_java_primitive_pointer";
    }
    else if(typeInfo.isPointer() || typeInfo.isPPointer())
    {
      cConverter = "to_c_pointer";
      javaConverter = typeInfo.isPPointer() ? "to_java_ppointer" : "to_java_pointer";
    }
    else if (typeInfo.isPointerArray())
    {
      cConverter = "to_c_pointer_array";
      javaConverter = "to_java_pointer_array";
    }
    else if (typeInfo.isPrimitive())
    {
      cConverter = "to_c_primitive";
      javaConverter = "to_java_primitive";
    }
    else if (typeInfo.isPrimitiveArray())
    {
      cConverter = "to_c_primitive_array";
      javaConverter = "to_java_primitive_array";
    }
    else if (typeInfo.isEnum())
    {
      cConverter = "to_c_enum";
      javaConverter = "to_java_enum";
    }
    else if (typeInfo.isBlock())
    {
      cConverter = "to_c_block";
      javaConverter = "to_java_block";
    }
    else if (type instanceof MethodBinding
        && !((MethodBinding) type).hasJniName()
        && typeInfo.isByValueStruct())
    {
      cConverter = "to_c_struct_by_value";
      javaConverter = "to_java_struct_by_value_copy";
    }
    else if (typeInfo.isStruct())
    {
      cConverter = "to_c_struct_by_value";
      javaConverter = "to_java_struct_by_value";
    }
    else
    {
      // An unmatched type does not throw; the placeholder embeds the signature's toString, so the
      // generated text shows which type had no converter.
      cConverter = "<converter missing for " + type + ">";
      javaConverter = "<converter missing for " + type + ">";
    }
  }

  public TypeSignature getType()
  {
    return type;
  }

  public String getCConverter()
  {
    return cConverter;
  }

  public String getJavaConverter()
  {
    return javaConverter;
  }
}
