/*
 * Finds sound files through the given class loader under the path for a package name; for example,
 * package a.b becomes a/b/.
 */
package de.lanteno.base;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundResources {
  private static Logger LOGGER = LoggerFactory.getLogger(AppResources.class);
  private ClassLoader loader;
  private String path;

  public SoundResources(ClassLoader loader, String packageName) {
    this.loader = loader;
    path = packageName.replace('.', '/');
  }

  /**
   * Stream must be closed by caller.
   */
  public InputStream openStream2(String resourceName) {
    try {
      // Lists every match across the class path and opens the last one, so a later entry overrides
      // earlier ones. Returns null when there is no match or opening fails, and a failure is also
      // logged.
      List<URL> soundResources = Collections.list(loader.getResources(path + "/" + resourceName));
      if (soundResources.isEmpty()) {
        return null;
      } else {
        // the latest have highest priority
        return new BufferedInputStream(soundResources.get(soundResources.size() - 1).openStream());
      }
    } catch (IOException ex) {
      LOGGER.error("Failed to open sound resource: {}", resourceName, ex); //$NON-NLS-1$
    }
    return null;
  }
}
