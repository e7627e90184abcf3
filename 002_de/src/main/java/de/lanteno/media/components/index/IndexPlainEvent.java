/*
 * Event that carries only its provider, with no type or payload.
 */
package de.lanteno.media.components.index;

public class IndexPlainEvent extends ProviderHolder {
  IndexPlainEvent(VolumeProvider pProvider) {
    super(pProvider);
  }
}
