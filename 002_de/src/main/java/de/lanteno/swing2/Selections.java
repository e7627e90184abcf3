/*
 * Factory that wraps a single value, null included, as a one-element selection.
 */
package de.lanteno.swing2;

public class Selections {

  @SuppressWarnings({
    "unchecked",
    "rawtypes"
  })
  public static <T> Selection<T> of(T value) {
    return new SingleSelection(value);
  }
  
}
