/*
 * Finishes a copy: once the transfer ends, it copies metadata from the source onto the destination
 * and publishes a path event for the destination.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.IoSource;
import de.lanteno.resources.FileSource;
import de.lanteno.resources.FileTarget;
import de.lanteno.content.RegularFile;
import de.lanteno.resources.TransferListener;

import java.util.Collections;

class TransferCompletionListener extends TransferListener {
  final IoSource source;
  final RegularFile destination;
  final VolumeProviderService owner;
  
  TransferCompletionListener(VolumeProviderService owner, IoSource source, RegularFile destination) {
    this.owner = owner;
    this.source = source;
    this.destination = destination;
  }
  
  @Override
  public void transferFinished(FileSource src, FileTarget dst) {
    owner.log.debug("finished copying {} to {}", source, destination);
    try {
      owner.metadataService.copyMetadata(source, destination);
      owner.publishPathEvents(Collections.singleton(destination));
    } catch (Exception ex) {
      owner.log.error("Error finishing transfer " + source + " -> " + destination, ex);
    }
  }
}
