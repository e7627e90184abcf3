/*
 * Callback that a producer feeds results through deliver and polls with isCancelled to stop its
 * work early.
 */
package de.lanteno.media.components.metadata;

public abstract class CancellableCallback<T>
{
	private boolean cancelled;

	public final void cancel()
	{
		this.cancelled = true;
	}

	public final boolean isCancelled()
	{
		return this.cancelled;
	}

	public abstract void deliver( CallbackResult<T> result );
}
