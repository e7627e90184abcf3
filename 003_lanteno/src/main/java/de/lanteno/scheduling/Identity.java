/*
 * Wraps a string as an identity, set once at construction.
 */
package de.lanteno.scheduling;

public class Identity
{
  private String value;

  public Identity(String value)
  {
    this.value = value;
  }

  public String getValue()
  {
    return this.value;
  }
}
