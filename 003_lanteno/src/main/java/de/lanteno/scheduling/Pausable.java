/*
 * Declares queries for whether something is paused or stopped.
 */
package de.lanteno.scheduling;

public interface Pausable
{
  boolean isPaused();

  boolean isStopped();
}
