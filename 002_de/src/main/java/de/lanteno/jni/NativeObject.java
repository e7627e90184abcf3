/*
 * Base for Java objects that stand for native memory at a fixed peer address, optionally paired
 * with a disposer Runnable. gc hands the disposer to a sun.misc.Cleaner, which runs it once the
 * object becomes phantom reachable.
 */
package de.lanteno.jni;

import sun.misc.Cleaner;

public abstract class NativeObject< T extends NativeObject< T > > {
	protected final long	peer;
	private boolean			gc;
	private Runnable		disposer;

	protected NativeObject(final long peer) {
		this(peer, null);
	}

	protected NativeObject(final long peer, final Runnable disposer) {
		this.peer = peer;
		this.disposer = disposer;
	}

	protected final void setDisposer(final Runnable disposer) {
		if (this.disposer != null) {
			throw new IllegalStateException("Disposer already set");
		}
		this.disposer = disposer;
	}

	protected final Runnable getDisposer() {
		return disposer;
	}

	public long getPeer() {
		return peer;
	}

	@SuppressWarnings("unchecked")
	public T gc() {
		if (disposer == null) {
			throw new IllegalStateException(
					"Disposer required for garbage collection");
		}
		// The gc flag keeps repeated calls from registering a second cleaner.
		if (!gc) {
			gc = true;
			Cleaner.create(this, disposer);
		}
		return (T) this;
	}

	public boolean isGarbageCollected() {
		return gc;
	}
}
