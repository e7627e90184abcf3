/*
 * Wraps a Solr query response and iterates its documents as IndexEntry objects through
 * SearchResultsIterator.
 */
package de.lanteno.media.components.index;

import java.util.Iterator;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocumentList;

public class SearchResults
    implements Iterable<IndexEntry>
{
	final QueryResponse response;

	public SearchResults(QueryResponse response)
	{
		this.response = response;
	}

	@Override
	public Iterator<IndexEntry> iterator()
	{
		return new SearchResultsIterator(this);
	}

	public SolrDocumentList getResults()
	{
		return response.getResults();
	}

	public int getNumHits()
	{
		// Counts only the documents in the returned result list, not the total number of matches.
		return response.getResults().size();
	}
}
