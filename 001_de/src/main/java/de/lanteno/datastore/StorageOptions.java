/*
 * Immutable holder for one enabled flag, false unless the one-argument constructor sets it.
 */
package de.lanteno.datastore;

public class StorageOptions
{
  private final boolean enabled;

  public StorageOptions(boolean enabled)
  {
    this.enabled = enabled;
  }

  public StorageOptions()
  {
    this.enabled = false;
  }

  public boolean isEnabled()
  {
    return enabled;
  }
}
