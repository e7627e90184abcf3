/*
 * Factory for a selection holding exactly one given instance.
 */
package de.lanteno.swing2;

public class Selections
{
  public static <T> Sequence<T> single( T instance )
  {
    return new SingleElementSelection<>( instance );
  }
}
