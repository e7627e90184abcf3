/*
 * Three named Solr startup modes, with no data or behaviour attached.
 */
package de.lanteno.solr;

public enum SolrStartupMode {
	NATIVE,
	SIMPLE,
	SINGLE,
}
