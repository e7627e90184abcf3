/*
 * Runs Solr in-process. initialize loads a core container from a configuration file, createCore
 * adds cores to it, and newClient returns clients that talk to that container directly rather than
 * over the network. dispose shuts the container down. initialize must run before createCore, which
 * checks for it.
 */
package de.lanteno.solr;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import de.lanteno.base.Disposable;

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

public class EmbeddedSolrContainer implements Disposable, SolrManager {

	private boolean initialized;
	private CoreContainer container;
	private Logger log = LoggerFactory.getLogger(SolrManager.class.getName());

	@Override
	public void initialize(File containerConfig) {
		log.debug("initializing solr container with config {}", containerConfig);
		Preconditions.checkNotNull(containerConfig);

		Stopwatch stopwatch = Stopwatch.createStarted();
		// The directory holding the configuration file serves as the Solr home.
		container = CoreContainer.createAndLoad(
				containerConfig.getParentFile().toPath(),
				containerConfig.toPath());
		initialized = true;

		// Anything over one second is logged as a warning, otherwise at debug level.
		if (stopwatch.elapsed(TimeUnit.MILLISECONDS) > 1000)
			log.warn("initializing solr container took very long ({})", stopwatch);
		else log.debug("initializing solr container took {}", stopwatch);
	}

	@Override
	public void createCore(String coreName, File config, File dataDir) {
		log.debug("creating solr core with config " + config + " and dataDir " + dataDir);
		Stopwatch stopwatch = Stopwatch.createStarted();
		assertInitialized();

		Map<String, String> parameters = new HashMap<>();
		parameters.put("dataDir", dataDir.getAbsolutePath());
		container.create(coreName, config.toPath(), parameters, false);
		if (stopwatch.elapsed(TimeUnit.MILLISECONDS) > 1000)
			log.warn("creating solr core took very long ({})", stopwatch);
		else log.debug("creating core took {}", stopwatch);
	}

	@Override
	public SolrClient newClient(String coreName) {
		return new EmbeddedSolrServer(container, coreName);
	}

	@PreDestroy
	@Override
	public void dispose() {
		log.debug("Disposing {}", this);
		// Shuts down only if initialize ran, so disposing an unused instance does nothing.
		if (initialized) container.shutdown();
	}

	private void assertInitialized() {
		Preconditions.checkState(initialized);
	}

}
