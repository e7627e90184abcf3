/*
 * Receives raw output chunks; only the first size bytes of the array hold data.
 */
package de.lanteno.process;

public interface OutputBytesHandler {

	void handle(byte[] bytes, int size);

}
