/*
 * Reads an IntEnum enum class by reflection and keeps what code generation needs: each constant's
 * name with an optional preprocessor guard, and a binding for the enum's value() method. Other
 * code adds C includes and Java imports through addDependency and addImport. All reflection
 * happens in the constructor, so the getters only return stored state.
 */
package de.lanteno.jni.enums;

import com.google.common.base.Preconditions;

import de.lanteno.jni.AvailableOn;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.PlatformSpec;
import de.lanteno.jni.codegen.CodeGenerator;
import de.lanteno.jni.codegen.Include;
import de.lanteno.jni.codegen.MethodBinding;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

public class EnumDescriptor
{
  private Set<Include> dependencies = new LinkedHashSet<>();
  private Set<String> importNames = new LinkedHashSet<>();
  private Class enumClass;
  private List<EnumValue> values = new ArrayList<>();
  private MethodBinding valueMethod;
  private CodeGenerator library;

  @SneakyThrows
  public EnumDescriptor(CodeGenerator library, Class enumClass)
  {
    // The library must be set before the EnumValueMethod is built at the end, because that
    // constructor reads it back through getLibrary.
    this.library = library;
    Preconditions.checkNotNull(enumClass);
    Preconditions.checkArgument(IntEnum.class.isAssignableFrom(enumClass));

    // Only the presence of fromValue(int) is checked; the Method found is not kept.
    try
    {
      // Require a matching 'fromValue' factory method
      enumClass.getDeclaredMethod("fromValue", int.class);
    }
    catch (NoSuchMethodException ex)
    {
      throw new IllegalArgumentException(enumClass.getName() +" is required to have a '" +
          "fromValue(int)' method");
    }

    this.enumClass = enumClass;

    // getEnumConstants returns the constants in declaration order, so values keeps that order.
    for (Object constant : enumClass.getEnumConstants())
    {
      String name = ((Enum)constant).name();

      // getField finds the constant because enum constants are public static fields of their enum
      // class.
      Field field = enumClass.getField(name);

      String ifdef = null;

      AvailableOn availability = field.getAnnotation(AvailableOn.class);

      // AvailableOn takes precedence: if a constant carries both annotations, only the version
      // name becomes its guard, and a constant with neither gets a null ifdef.
      if (availability != null)
      {
        ifdef = availability.version().name();
      }
      else if (field.isAnnotationPresent(PlatformSpec.class))
      {
        ifdef = field.getAnnotation(PlatformSpec.class).platform().getMacro();
      }

      values.add(EnumValue.of(name, ifdef));
    }


      // A missing value() method makes getDeclaredMethod throw NoSuchMethodException, which
      // @SneakyThrows lets escape without a throws clause.
      valueMethod = new EnumValueMethod(this, enumClass.getDeclaredMethod("value"));
  }

  public CodeGenerator getLibrary()
  {
    return library;
  }

  public String getSimpleName()
  {
    return enumClass.getSimpleName();
  }

  public String getInternalName()
  {
    return enumClass.getName().replace('.', '/');
  }

  public String getName()
  {
    return enumClass.getName();
  }

  public List<EnumValue> getValues()
  {
    return values;
  }

  public MethodBinding getValueMethod()
  {
    return valueMethod;
  }

  public void addDependency(Include include)
  {
    // The LinkedHashSet keeps first-insertion order for the include lines and ignores duplicates.
    if (!dependencies.contains(include))
      dependencies.add(include);
  }

  /**
   * Get the the headers to include when including this entity in other entities
   */
  public Set<Include> getDependencies()
  {
    return dependencies;
  }

  public void addImport(String importName)
  {
    importNames.add(importName);
  }

  /**
   * Get java imports of this enumeration
   */
  public Set<String> getImports()
  {
    return importNames;
  }
}
