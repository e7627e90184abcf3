/*
 * Runs Solr in-process. initialize loads a CoreContainer from a Solr home, createCore adds cores
 * with their own data directory, getClient wraps an EmbeddedSolrServer bound to one core, and
 * dispose shuts the container down. initialize must come before createCore. If startup or core
 * creation takes over one second, it is logged as a warning.
 */
package de.lanteno.solr;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import de.lanteno.base.LifecycleService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.core.CoreContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedSolrContainer implements LifecycleService, SolrContainer {

    private boolean initialized;
    private CoreContainer container;
    private Logger logger = LoggerFactory.getLogger(SolrContainer.class.getName());

    @Override
    public void initialize(File solrHome) {
        logger.debug("initializing solr container with config {}", solrHome);
        Preconditions.checkNotNull(solrHome);

        Stopwatch stopwatch = Stopwatch.createStarted();

        // The parent of solrHome is passed as the Solr home and solrHome itself as the config
        // file. For example, /data/solr/solr.xml gives a home of /data/solr.
        this.container = CoreContainer.createAndLoad(
                solrHome.getParentFile().toPath(),
                solrHome.toPath());
        // This flag is set only after createAndLoad returns. If loading fails, createCore keeps
        // failing its state check and dispose skips shutdown.
        initialized = true;
        if (stopwatch.elapsed(TimeUnit.MILLISECONDS) > 1000) {
            logger.warn("initializing solr container took very long ({})", stopwatch);
        } else {
            logger.debug("initializing solr container took {}", stopwatch);
        }
    }

    @Override
    public void createCore(String coreName, File indexDir, File dataDir) {
        logger.debug("creating solr core with config " + indexDir + " and dataDir " + dataDir);
        Stopwatch stopwatch = Stopwatch.createStarted();
        checkInitialized();
        Map<String, String> properties = new HashMap<>();
        // The data directory goes into the core properties as an absolute path.
        properties.put("dataDir", dataDir.getAbsolutePath());
        container.create(coreName, indexDir.toPath(), properties, false);
        if (stopwatch.elapsed(TimeUnit.MILLISECONDS) > 1000) {
            logger.warn("creating solr core took very long ({})", stopwatch);
        } else {
            logger.debug("creating core took {}", stopwatch);
        }
    }

    private SolrClient createClient(String coordinator) {
        return new EmbeddedSolrServer(container,coordinator);
    }

    @Override
    public SolrClientWrapper getClient(String coreName) {
        // Each call builds a new EmbeddedSolrServer over the one shared container. Unlike
        // createCore, it does not check that initialize ran.
        return new SolrClientWrapper(createClient(coreName));
    }

    @Override
    @PreDestroy
    public void dispose() {
        logger.debug("Disposing {}", this);
        // This guard keeps dispose from touching a container that is still null when initialize
        // never completed.
        if (initialized) {
            container.shutdown();
        }
    }

    private void checkInitialized() {
        Preconditions.checkState(initialized);
    }
}
