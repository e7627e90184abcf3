/*
 * Checked exception adding nothing to Exception, with only the default constructor.
 */
package de.lanteno.media.components.upload;

public class ProtocolException extends Exception {

}
