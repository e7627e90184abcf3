/*
 * Checked exception carrying a failure's exception and the Solr startup mode in effect, both
 * readable through getters.
 */
package de.lanteno.mediatool;

import de.lanteno.solr.SolrStartupMode;

public class FailureException extends Exception
{
	private Exception cause;
	private SolrStartupMode details;
	
	public FailureException(Exception cause, SolrStartupMode details)
	{
		this.cause = cause;
		this.details = details;
	}
	
	public Exception getException()
	{
		return cause;
	}
	
	public SolrStartupMode getDetails()
	{
		return details;
	}
}
