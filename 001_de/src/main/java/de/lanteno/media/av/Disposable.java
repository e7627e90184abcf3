/*
 * Owner of buffer memory; MediaBuffer calls dispose when a root's retain count reaches zero.
 */
package de.lanteno.media.av;

public interface Disposable {

	public void dispose();
}
