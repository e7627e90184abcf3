package de.lanteno.solr;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;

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

    /**
     * Runs a query string and returns at most {@code rows} documents, each as a field-to-value map.
     */
    public List<Map<String, Object>> query(String query, int rows) throws ContainerException {
        try {
            return new ArrayList<>(client.query(new SolrQuery(query).setRows(rows)).getResults());
        } catch (SolrServerException | IOException e) {
            throw new ContainerException("Query failed: " + query, e);
        }
    }

    @Override
    public void close() throws IOException {
        client.close();
    }
}
