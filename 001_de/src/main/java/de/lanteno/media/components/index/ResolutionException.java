/*
 * Checked exception without a message; FileCopier throws it when the resolver returns no plan.
 */
package de.lanteno.media.components.index;

class ResolutionException
	extends Exception
{
}
