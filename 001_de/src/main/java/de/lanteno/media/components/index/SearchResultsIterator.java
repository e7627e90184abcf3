/*
 * Raw ListIterator cursor over the response's SolrDocumentList that maps a document to an
 * IndexEntry on every next or previous call. It is read-only: add, set and remove all throw
 * UnsupportedOperationException.
 */
package de.lanteno.media.components.index;

import java.util.ListIterator;
import java.util.NoSuchElementException;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

class SearchResultsIterator
    implements ListIterator
{
	private SolrDocumentList results;

	private int index;
	final SearchResults searchResults;

	SearchResultsIterator(SearchResults searchResults)
	{
		this.searchResults = searchResults;
		this.results = searchResults.response.getResults();
	}

	@Override
	public boolean hasNext()
	{
		int numHits = searchResults.getNumHits();
		// Checks that the list captured at construction still has as many entries as the response
		// currently reports.
		if (results.size() != numHits)
		{
			throw new IllegalStateException("results.size() != getNumHits() (" + results.size() + " != " + numHits + ")");
		}
		return index < numHits;
	}

	public IndexEntry nextResult()
	{
		if (!hasNext())
		{
			throw new NoSuchElementException("next called with no elements left");
		}
		// Returns the element at index and then advances, while previousResult moves back first.
		// Example: after two next calls, index is 2, previousIndex is 1, and previous returns
		// element 1 again.
		return DocumentMapper.mapDocument(results.get(index++));
	}

	@Override
	public boolean hasPrevious()
	{
		return index > 0;
	}

	public IndexEntry previousResult()
	{
		if (!hasPrevious())
		{
			throw new NoSuchElementException("previous called with no elements left");
		}
		return DocumentMapper.mapDocument(results.get(--index));
	}

	@Override
	public int nextIndex()
	{
		return index;
	}

	@Override
	public int previousIndex()
	{
		return index - 1;
	}

	@Override
	public void remove()
	{
		throw new UnsupportedOperationException();
	}

	public void replaceResult(IndexEntry event)
	{
		throw new UnsupportedOperationException();
	}

	public void insertResult(IndexEntry event)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void add(Object e)
	{
		// Routes to insertResult, which always throws, so the results cannot be changed through
		// the iterator.
		insertResult((IndexEntry) e);
	}

	@Override
	public void set(Object e)
	{
		replaceResult((IndexEntry) e);
	}

	@Override
	public Object previous()
	{
		return previousResult();
	}

	@Override
	public Object next()
	{
		return nextResult();
	}
}
