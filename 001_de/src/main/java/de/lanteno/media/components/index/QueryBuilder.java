/*
 * Collects Criterion clauses and renders them as a query string joined with AND, or as a match-all
 * query when no clause was added. The limit is only stored for callers; it never enters the query
 * string.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;

public class QueryBuilder {

	/**
	 * Integer.MAX_VALUE means no limit unless setLimit is called.
	 */
	private int limit = Integer.MAX_VALUE;
	private List<Criterion> clauses = new ArrayList<Criterion>();
	
	public static QueryBuilder create(Criterion... clause) {
		return new QueryBuilder(clause);
	}

	/**
	 * A null varargs array leaves the clause list empty, which renders as the match-all query.
	 */
	private QueryBuilder(Criterion... clause) {
		if (clause != null) {
			for (Criterion part : clause) {
				clauses.add(part);
			}
		}
	}

	public QueryBuilder add(Criterion clause) {
		clauses.add(clause);
		return this;
	}

	public int getLimit() {
		return limit;
	}

	public QueryBuilder setLimit(int limit) {
		this.limit = limit;
		return this;
	}

	SolrQuery toSolrQuery() {
		return new SolrQuery(toQueryString());
	}
	
	/**
	 * Each clause is rendered through its toString: two clauses a and b give "a AND b".
	 */
	String toQueryString() {

		List<Criterion> tmp = new ArrayList<Criterion>(clauses);

		return clauses.isEmpty() ? "*:*" : Joiner.on(" AND ").join(tmp);
	}

	public String toString() {
		return toQueryString();
	}

}
