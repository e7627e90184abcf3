package de.lanteno.inject;

/**
 * An application started by the {@link Launcher}
 */
public interface Application {

  /**
   * Get the container
   *
   * @return the container
   */
  Container getContainer();

}
