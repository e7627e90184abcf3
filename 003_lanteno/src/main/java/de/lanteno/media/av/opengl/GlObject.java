/*
 * Base for wrappers around one GL object name, held as an immutable handle.
 */
package de.lanteno.media.av.opengl;

import de.lanteno.base.Disposable;

abstract class GlObject implements Disposable {

	public final int handle;

	protected GlObject(int handle) {
		this.handle = handle;
	}

}
