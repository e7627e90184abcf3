/*
 * Creates ImportActionBuilders that all share the one injected index control and config loader.
 * Each create call passes the factory itself plus the given model and view classes to a new
 * builder.
 */
package de.lanteno.mediatool.importmetadata;

import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;

import javax.inject.Inject;

public class ImportActionFactory<C extends ImportMetadataModel, V extends ImportMetadataDialog> {

  private final IndexControl mediaService;
  private final CustomConfigLoader mediaSettings;

  @Inject
  public ImportActionFactory(IndexControl mediaService, CustomConfigLoader mediaSettings) {
    this.mediaService = mediaService;
    this.mediaSettings = mediaSettings;
  }

  public ImportActionBuilder create(Class modelClass, Class viewClass) {
    return new ImportActionBuilder(this, modelClass, viewClass, mediaService, mediaSettings);
  }

}
