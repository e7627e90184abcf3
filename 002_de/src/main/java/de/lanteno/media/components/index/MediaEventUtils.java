/*
 * Helpers that publish item modifications and test whether an event concerns a file.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.RegularFile;
import de.lanteno.content.FsPath;

import java.io.IOException;
import java.util.Collections;

import org.slf4j.Logger;

public class MediaEventUtils {
  /**
   * Publishes a single-file modification and logs an IOException as a warning instead of
   * propagating it.
   */
  public static void publishModification(MediaManager manager, RegularFile file, Logger logger) {
    try {
      manager.publishItemModified(Collections.singleton(file));
    } catch (IOException ex) {
      logger.warn("Error publishing modification events for " + file + ": " + ex.getMessage(), ex);
    }
  }
  
  /**
   * True only when the event's provider equals the file's adapted FileSystemProvider and one of
   * the event's paths equals the file path exactly.
   */
  public static boolean matchesEvent(VolumeProviderResourceEvent event, RegularFile file) {
    if (event.getProvider().equals(file.adaptTo(FileSystemProvider.class))) {
      for (FsPath p : event.getPaths()) {
        if (p.equals(file.getPath())) {
          return true;
        }
      }
    }
    return false;
  }
  
}
