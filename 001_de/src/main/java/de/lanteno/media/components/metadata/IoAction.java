/*
 * A single action whose body may throw IOException, run by calling execute.
 */
package de.lanteno.media.components.metadata;

import java.io.IOException;

interface IoAction
{
	void execute() throws IOException;
}
