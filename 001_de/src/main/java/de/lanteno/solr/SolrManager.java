/*
 * Contract for starting a Solr container, creating cores and opening clients to them.
 */
package de.lanteno.solr;

import de.lanteno.base.Version;
import de.lanteno.mixins.binding.DefaultImplementation;

import java.io.File;

import org.apache.solr.client.solrj.SolrClient;

@DefaultImplementation(value = EmbeddedSolrContainer.class)
public interface SolrManager {

	Version version = Version.parse("7.2.0");

	void initialize(File containerConfig);

	void createCore(String coreName, File config, File dataDir);

	SolrClient newClient(String coreName);

	/**
	 * Uses major and minor only: version 7.2.0 gives "solr-7.2".
	 */
	static String versionString() {
		return "solr-" + version.getMajor() + "." + version.getMinor();
	}

}
