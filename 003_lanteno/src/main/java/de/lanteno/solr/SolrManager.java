/*
 * Runs an embedded Solr CoreContainer inside the process and hands out clients for its cores. The
 * embedded manager must have initialize2 called first: it loads the container from a solr.xml
 * file. After that, createCore registers cores by name with their own data directory, and connect
 * wraps a new embedded client for a named core. dispose shuts the container down only if
 * initialization completed.
 */
package de.lanteno.solr;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import de.lanteno.base.Disposable;
import de.lanteno.base.Version;
import de.lanteno.proxy.Delegate;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.core.CoreContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages an embedded solr core container
 */
@Delegate(targets = SolrManager.EmbeddedSolrManager.class)
public interface SolrManager {

  static Version VERSION = Version.parse("9.10.1");
  static String artifactName() {
    // For VERSION 9.10.1 this yields "solr-9.10".
    return "solr-" + VERSION.getMajor() + "." + VERSION.getMinor();
  }

  public enum ServerMode { NATIVE, SIMPLE, SINGLE }


  public void initialize2(File config);

  void createCore(String name, File config, File dir);

  SolrClientWrapper connect(String core);

  static class EmbeddedSolrManager implements Disposable, SolrManager {

    private boolean initialized;

    private org.apache.solr.core.CoreContainer container;

    private Logger logger = LoggerFactory.getLogger(SolrManager.class.getName());

    @Override
    public void initialize2(File solrXml) {
      logger.debug("initializing solr container with config {}", solrXml);
      Preconditions.checkNotNull(solrXml);
      Stopwatch stopwatch = Stopwatch.createStarted();
      // The directory holding solr.xml serves as the Solr home.
      container = CoreContainer.createAndLoad(solrXml.getParentFile().toPath(), solrXml.toPath());
      // Set only after createAndLoad returns, so a failed load leaves the manager uninitialized
      // and dispose skips shutdown.
      initialized = true;
      // Runs that take over one second are logged as warnings, faster ones at debug level.
      if (stopwatch.elapsed(TimeUnit.MILLISECONDS) > 1000) {
        logger.warn("initializing solr container took very long ({})", stopwatch);
      } else {
        logger.debug("initializing solr container took {}", stopwatch);
      }
    }

    @Override
    public void createCore(String label, File config, File dataDir) {
      logger.debug("creating solr core with config " + config + " and dataDir " + dataDir);
      Stopwatch stopwatch = Stopwatch.createStarted();
      // Throws IllegalStateException if initialize2 has not succeeded.
      checkInitialized();
      Map<String, String> properties = new HashMap<>();
      // Each core stores its index under the given directory, passed as an absolute path.
      properties.put("dataDir", dataDir.getAbsolutePath());
      container.create(label, config.toPath(), properties, false);
      if (stopwatch.elapsed(TimeUnit.MILLISECONDS) > 1000) {
        logger.warn("creating solr core took very long ({})", stopwatch);
      } else {
        logger.debug("creating core took {}", stopwatch);
      }
    }


    private SolrClient newClient(String coreName) {
      final SolrClient solrClient
              = new EmbeddedSolrServer(container, coreName);
      return solrClient;
    }

    @Override
    public SolrClientWrapper connect(String coreName) {
      // Each call builds a new client on the shared container; nothing is cached per core.
      SolrClientWrapper result = new SolrClientWrapper(newClient(coreName));
      return result;
    }

    @PreDestroy
    @Override
    public void dispose() {
      logger.debug("Disposing {}", this);
      // Without this guard, a manager that was never initialized would fail on a null container.
      if (initialized) {
        container.shutdown();
      }
    }

    private void checkInitialized() {
      Preconditions.checkState(this.initialized);
    }
  }
}
