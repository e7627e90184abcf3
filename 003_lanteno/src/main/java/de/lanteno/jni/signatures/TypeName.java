/*
 * Record holding a single type name string, with no further behaviour.
 */
package de.lanteno.jni.signatures;

import jakarta.annotation.Nonnull;

public record TypeName(@Nonnull String name)
{
}
