package de.lanteno.inject;

/**
 * Configuration interface for bindings
 */
public interface Module {

  /**
   * Called once per install, right before the binder is indexed and sealed into the container.
   */
  void configure(Binder binder);

}
