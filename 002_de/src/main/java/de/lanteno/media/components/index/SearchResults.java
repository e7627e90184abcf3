/*
 * Wraps a Solr query response with the manager and metadata store needed to turn its documents
 * into IndexEntry objects. Each iterator call starts a fresh, independent cursor.
 */
package de.lanteno.media.components.index;

import de.lanteno.media.components.metadata.MetadataStore;

import java.util.Iterator;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocumentList;

public class SearchResults implements Iterable<IndexEntry> {
  final QueryResponse response;
  final VolumeProviderService manager;
  final MetadataStore factory;
  
  public SearchResults(VolumeProviderService manager, MetadataStore factory, QueryResponse response) {
    this.manager = manager;
    this.factory = factory;
    this.response = response;
  }
  
  @Override
  public Iterator<IndexEntry> iterator() {
    return new SearchResultIterator(this);
  }
  
  public SolrDocumentList getResults() {
    return response.getResults();
  }
  
  /**
   * Counts only the documents returned in this response, read from its result list on each call.
   */
  public int getNumHits() {
    return response.getResults().size();
  }

}
