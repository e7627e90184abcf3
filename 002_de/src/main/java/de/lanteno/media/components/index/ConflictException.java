/*
 * Thrown by FileTransfer when a name clash has no resolving task.
 */
package de.lanteno.media.components.index;

class ConflictException extends Exception {

}
