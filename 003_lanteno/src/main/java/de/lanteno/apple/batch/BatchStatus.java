/*
 * Batch states; the parser picks the first name the status text starts with, ignoring case.
 */
package de.lanteno.apple.batch;

public enum BatchStatus {

	WAITING, PROCESSING, SUCCESSFUL, FAILED;

}
