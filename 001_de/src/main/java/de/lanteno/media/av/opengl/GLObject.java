/*
 * Stores one GL object name; the shown subclasses delete it in dispose.
 */
package de.lanteno.media.av.opengl;

import de.lanteno.base.Disposable;

abstract class GLObject implements Disposable {
	public final int handle;

	protected GLObject(int handle) {
		this.handle = handle;
	}
}
