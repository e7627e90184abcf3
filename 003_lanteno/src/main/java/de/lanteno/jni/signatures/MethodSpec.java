/*
 * Record pairing a method name with its parameter type strings; the one-argument constructor uses
 * an empty immutable list.
 */
package de.lanteno.jni.signatures;

import jakarta.annotation.Nonnull;

import java.util.List;

public record MethodSpec(@Nonnull String name, @Nonnull List<String> parameterTypes)
{
  /**
   * "<init>" is the name the JVM gives constructors.
   */
  public static final String CONSTRUCTOR_NAME = "<init>";

  public MethodSpec(@Nonnull String name)
  {
    this(name, List.of());
  }

  public @Nonnull String getName()
  {
    return name;
  }

  public @Nonnull List<String> getParameterTypes()
  {
    return parameterTypes;
  }
}
