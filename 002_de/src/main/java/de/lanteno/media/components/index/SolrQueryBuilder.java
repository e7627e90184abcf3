/*
 * Builds a Solr query string by joining criteria with AND, and also stores a result limit.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;

public class SolrQueryBuilder {

  private int limit = Integer.MAX_VALUE;

  private List<Criterion> filters = new ArrayList<Criterion>();

  public static SolrQueryBuilder of(Criterion... filters) {
    return new SolrQueryBuilder(filters);
  }
  
  /**
   * A null varargs array is accepted and leaves the filter list empty.
   */
  private SolrQueryBuilder(Criterion... queries) {
    if (queries != null) {
      for (Criterion filter : queries) {
        filters.add(filter);
      }
    }
  }

  public SolrQueryBuilder addFilter(Criterion filter) {
    filters.add(filter);
    return this;
  }

  public int getLimit() {
    return limit;
  }

  public SolrQueryBuilder setLimit(int limit) {
    this.limit = limit;
    return this;
  }

  SolrQuery toSolrQuery() {
    return new SolrQuery(buildQueryString());

  }

  /**
   * With no criteria the string is *:*, which matches every document in Solr. Otherwise each
   * criterion's toString is joined, so criteria a and b become "a AND b". A null criterion makes
   * the Guava Joiner throw NullPointerException.
   */
  String buildQueryString() {
    final ArrayList<Object> p =
        new ArrayList<Object>(filters);

    return filters.isEmpty() ? "*:*"
                            : Joiner.on(" AND ").join(p);
  }

  @Override
  public String toString() {
    return buildQueryString();
  }

}
