package de.lanteno.mediatool.importmetadata;

import de.lanteno.media.components.config.MediaSettings;
import de.lanteno.media.components.mediamanager.MediaService;

import javax.inject.Inject;

public class MetadataActionFactory<C extends MetadataImportModel, V extends DialogBase> {

  private final MediaService mediaService;
  private final MediaSettings mediaSettings;

  @Inject
  public MetadataActionFactory(MediaService mediaService, MediaSettings mediaSettings) {
    this.mediaService = mediaService;
    this.mediaSettings = mediaSettings;
  }

  /**
   * Each call returns a new builder carrying this factory's media service and settings. The
   * classes are passed on raw.
   */
  public MetadataActionBuilder createAction(Class modelClass, Class viewClass) {
    return new MetadataActionBuilder(this, modelClass, viewClass, mediaService, mediaSettings);
  }

}
