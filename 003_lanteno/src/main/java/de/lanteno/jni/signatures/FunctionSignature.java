/*
 * Immutable record holding a required name, optional lists of method specs and callback type
 * names, and six optional Boolean flags, flagD through flagI. The shorter constructors fill every
 * omitted flag with null, so null rather than false marks an unset flag.
 */
package de.lanteno.jni.signatures;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;

public record FunctionSignature(@Nonnull String name, @Nullable List<MethodSpec> parameters,
                                @Nullable List<TypeName> callbacks, @Nullable Boolean flagD,
                                @Nullable Boolean flagE, @Nullable Boolean flagF, @Nullable Boolean flagG,
                                @Nullable Boolean flagH, @Nullable Boolean flagI)
{
  public FunctionSignature(@Nonnull String name, @Nullable List<MethodSpec> parameters,
                           @Nullable List<TypeName> callbacks)
  {
    this(name, parameters, callbacks, null, null, null, null, null, null);
  }

  public FunctionSignature(@Nonnull String name, @Nullable List<MethodSpec> parameters,
                           @Nullable List<TypeName> callbacks, @Nullable Boolean flagD)
  {
    // Only flagD is taken from the caller; flagE through flagI stay null.
    this(name, parameters, callbacks, flagD, null, null, null, null, null);
  }
}
