/*
 * Declares a single accessor for an object's Identity.
 */
package de.lanteno.scheduling;

public interface Identifiable
{
  public Identity getIdentity();
}
