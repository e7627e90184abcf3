/*
 * Bidirectional cursor over the Solr result list taken at construction. It builds a new IndexEntry
 * on every next or previous call, and every method that would modify the list fails.
 */
package de.lanteno.media.components.index;

import java.util.ListIterator;
import java.util.NoSuchElementException;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

class SearchResultIterator implements ListIterator {
  final SearchResults searchResults;
  private int position;
  private SolrDocumentList results;
  
  SearchResultIterator(SearchResults searchResults) {
    this.searchResults = searchResults;
    results = searchResults.response.getResults();
  }
  
  @Override
  public boolean hasNext() {
    // Fails fast with IllegalStateException when the captured list and the response's current hit
    // count disagree, instead of reading past either.
    final int numHits = searchResults.getNumHits();
    if (results.size() != numHits) {
      throw new IllegalStateException("results.size() != getNumHits() (" +
                                      results.size() + " != " + numHits + ")");
    }
    return position < numHits;
  }
  
  public IndexEntry nextDocument() {
    if (!hasNext())
      throw new NoSuchElementException("next called with no elements left");
    // Reads at position and then advances. After two next calls position is 2, nextIndex returns 2
    // and previous returns the document at index 1.
    SolrDocument doc = results.get(position++);
    return IndexEntry.create(searchResults.manager, searchResults.factory, doc);
  }
  
  @Override
  public boolean hasPrevious() {
    return position > 0;
  }
  
  public IndexEntry previousDocument() {
    if (!hasPrevious())
      throw new NoSuchElementException("previous called with no elements left");
    // Steps back before reading, so alternating next and previous calls return the same document.
    final SolrDocument doc = results.get(--position);
    return IndexEntry.create(searchResults.manager, searchResults.factory, doc);
  }
  
  @Override
  public int nextIndex() {
    return position;
  }
  
  @Override
  public int previousIndex() {
    return position - 1;
  }
  
  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }
  
  public void replaceDocument(IndexEntry index) {
    throw new UnsupportedOperationException();
  }
  
  public void addDocument(IndexEntry index) {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public void add(Object e) {
      // Casts first, so a non-IndexEntry argument fails with ClassCastException before reaching
      // the UnsupportedOperationException.
      addDocument((IndexEntry) e);
  }
  
  @Override
  public void set(Object e) {
      replaceDocument((IndexEntry) e);
  }
  
  @Override
  public Object previous() {
    return previousDocument();
  }
  
  @Override
  public Object next() {
    return nextDocument();
  }
}
