/*
 * Contract for a Solr host: initialize it with a home, create cores, and obtain per-core clients.
 * EmbeddedSolrContainer is declared as the default implementation.
 */
package de.lanteno.solr;

import de.lanteno.base.Version;
import de.lanteno.mixins.binding.DefaultImplementation;

import java.io.File;

@DefaultImplementation(value = EmbeddedSolrContainer.class)
public interface SolrContainer {

    Version version = Version.parse("9.8.1");

    void initialize(File solrHome);

    void createCore(String coreName, File indexDir, File dataDir);

    SolrClientWrapper getClient(String coreName);

    static String getSolrVersion(){
        // Only the major and minor parts form the name, so the patch level is dropped, e.g.
        // solr-9.8 for 9.8.1.
        return "solr-" + version.getMajor() + "." + version.getMinor();
    }
}
