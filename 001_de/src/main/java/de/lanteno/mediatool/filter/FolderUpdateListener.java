/*
 * Records a processed folder update request as the panel's indexingState. This happens only when
 * the event's volume provider equals the browse model's library and the event type is
 * FOLDER_UPDATE_REQUEST_PROCESSED. Every other event is ignored.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.swing2.EdtEventHandler;
import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.IndexEventType;
import de.lanteno.media.components.index.IndexRequest;
import de.lanteno.media.components.index.VolumeProvider;

class FolderUpdateListener extends EdtEventHandler<IndexEvent>{
  
  final BrowsePanel owner;

  FolderUpdateListener(BrowsePanel owner) {
    this.owner = owner;
  }

  @Override
  public void handleEventOnEdt(IndexEvent event) {
    final VolumeProvider volume = event.getProvider();
    final BrowseModel browseModel = owner.getBrowseModel();
    // equals is called on the library, so getLibrary must not return null at this point.
    if (browseModel.getLibrary().equals(volume) && 
        event.getType().equals(IndexEventType.FOLDER_UPDATE_REQUEST_PROCESSED)) {

      final IndexRequest indexRequest = event.getTrigger();

      // The elapsed time is the current clock minus the request's issue time. For example, a
      // request issued at 1000 and processed at 1450 logs 450.
      BrowsePanel.LOG.debug("Indexing finished after {} ms ({}) for {} ms", 
          System.currentTimeMillis() - indexRequest.getTimeIssued(), 
          indexRequest.getFolderSummary(), indexRequest);

      // indexingState is replaced only for requests this panel issued, and only when the request
      // meets what the panel needs now.
      if (owner.equals(indexRequest.getSource())) {
        if (owner.indexingRequirements().matches(indexRequest)) {
          BrowsePanel.LOG.debug("Remembering last completed request {}", indexRequest);
          owner.indexingState = indexRequest;
        }
      }
    }
  }

}
