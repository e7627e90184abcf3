/*
 * Factory that creates a new MemoryMonitorComponent on each createModel call, each one built
 * around the same injected MediaMetadataCache.
 */
package de.lanteno.mediatool.debug;

import de.lanteno.media.components.metadata.MediaMetadataCache;

import javax.inject.Inject;

/**
 * Creates {@link MemoryMonitorComponent} instances.
 */
public class ModelProvider {
  private final MediaMetadataCache service;

  @Inject
  public ModelProvider(MediaMetadataCache service) {
    this.service = service;
  }
  
  public MemoryMonitorComponent createModel() {
    return new MemoryMonitorComponent(service);
  }
}
