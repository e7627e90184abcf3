package de.lanteno.base;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data files shipped beside the classes of a package. Where the class loader holds several
 * resources of a name, the last one wins.
 */
public class BundleResources {
  private static final Logger LOGGER = LoggerFactory.getLogger(BundleResources.class);

  private final ClassLoader loader;
  private final String path;

  public BundleResources(ClassLoader loader, String packageName) {
    this.loader = loader;
    this.path = packageName.replace('.', '/');
  }

  /**
   * @return a new stream of the named resource, null if there is none
   */
  public InputStream openStream(String resourceName) {
    try {
      List<URL> resources = Collections.list(loader.getResources(path + "/" + resourceName));
      if (!resources.isEmpty()) {
        return new BufferedInputStream(resources.get(resources.size() - 1).openStream());
      }
    } catch (IOException ex) {
      LOGGER.error("Failed to open resource: {}", resourceName, ex); //$NON-NLS-1$
    }
    return null;
  }
}
