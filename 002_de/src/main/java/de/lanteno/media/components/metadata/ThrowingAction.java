package de.lanteno.media.components.metadata;

import java.io.IOException;

/**
 * Work that may fail with IOException; other checked exceptions cannot be thrown.
 */
interface ThrowingAction {

	/**
	 * Runs this action, possibly throwing an exception.
	 * 
	 * @throws IOException
	 *             The exception possibly thrown when running the action.
	 */
	void execute() throws IOException;
}
