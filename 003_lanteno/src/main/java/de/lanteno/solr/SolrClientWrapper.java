package de.lanteno.solr;

import java.io.Closeable;
import java.io.IOException;

import org.apache.solr.client.solrj.SolrClient;

/**
 * A connection to one core of the embedded Solr container; closing it closes the client.
 */
public class SolrClientWrapper implements Closeable {

    private final SolrClient client;

    public SolrClientWrapper(SolrClient client) {
        this.client = client;
    }

    public SolrClient getClient() {
        return client;
    }

    @Override
    public void close() throws IOException {
        client.close();
    }
}
