/*
 * Shutdown callback; SwingApplication gives its platform peer one that calls onShutdown.
 */
package de.lanteno.swing2;

public interface ShutdownHook
{
  void shutdown();
}
