/*
 * Wraps a native FSEvents stream handle so Java code can watch file-system paths. create builds
 * the stream with the default allocator and pins the Java callback in a field. The usual sequence
 * is schedule or scheduleWithMain, then start, and later stop, invalidate and release; each of
 * these forwards this handle to the matching CoreServices call. toString asks the native side for
 * a description, while toString(int) only decodes an event flags word locally.
 */
package de.lanteno.apple.frameworks.coreservices;

import com.sun.jna.NativeLong;
import com.sun.jna.PointerType;

import de.lanteno.apple.frameworks.corefoundation.CFAllocator;
import de.lanteno.apple.frameworks.corefoundation.CFArray;
import de.lanteno.apple.frameworks.corefoundation.CFRunLoop;
import de.lanteno.apple.frameworks.corefoundation.CFString;

public class FSEventStream extends PointerType {
	/**
	 * Passed as sinceWhen to ask only for events after the stream is created; -1 sets every bit of
	 * the native long.
	 */
	public static final NativeLong EventIdSinceNow = new NativeLong(-1);

	/**
	 * Creation options for create's flags argument; each is a separate bit, so they combine with
	 * |, e.g. CreateFlagNoDefer | CreateFlagFileEvents is 18.
	 */
	public static final int CreateFlagNone = 0;
	public static final int CreateFlagUseCFTypes = 1;
	public static final int CreateFlagNoDefer = 2;
	public static final int CreateFlagWatchRoot = 4;
	public static final int CreateFlagIgnoreSelf = 8;
	public static final int CreateFlagFileEvents = 16;

	/**
	 * Per-event flag bits as delivered to the callback and decoded by toString(int); like the
	 * creation flags, each is its own power of two.
	 */
	public static final int EventFlagNone = 0;
	public static final int EventFlagMustScanSubDirs = 1;
	public static final int EventFlagUserDropped = 2;
	public static final int EventFlagKernelDropped = 4;
	public static final int EventFlagEventIdsWrapped = 8;
	public static final int EventFlagHistoryDone = 16;
	public static final int EventFlagRootChanged = 32;
	public static final int EventFlagMount = 64;
	public static final int EventFlagUnmount = 128;
	public static final int EventFlagItemCreated = 256;
	public static final int FlagItemRemoved = 512;
	public static final int FlagItemInodeMetaMod = 1024;
	public static final int FlagItemRenamed = 2048;
	public static final int FlagItemModified = 4096;
	public static final int FlagItemFinderInfoMod = 8192;
	public static final int FlagItemChangeOwner = 16384;

	/**
	 * JNA frees the native stub of a callback once its Java object is garbage collected, so this
	 * strong reference must last as long as the stream can fire.
	 */
	private CoreServices.FSEventStreamCallback callback;

	/**
	 * A non-null context is rejected before anything native happens, so the native call always
	 * gets a null context; any state the callback needs has to live in the callback object itself.
	 */
	public static FSEventStream create(CoreServices.FSEventStreamCallback callback, Object context, CFArray paths, NativeLong sinceWhen, 
			double latency, int flags) {
		if (context != null) {
			throw new UnsupportedOperationException("not yet implemented");
		}
		FSEventStream stream = CoreServices.INSTANCE.FSEventStreamCreate(CFAllocator.DEFAULT, callback, null, paths, sinceWhen, latency, flags);
		// keep the callback referenced as long as the stream exists
		stream.callback = callback;
		return stream;
	}

	/**
	 * Events are delivered on the calling thread's run loop in its default mode, so that thread
	 * has to run its loop for the callback to fire.
	 */
	public void schedule() {
		CoreServices.INSTANCE.FSEventStreamScheduleWithRunLoop(this, CFRunLoop.getCurrent(), CFRunLoop.DEFAULT_RUN_MODE.get());
	}

	public void scheduleWithMain() {
		CoreServices.INSTANCE.FSEventStreamScheduleWithRunLoop(this, CFRunLoop.getMain(), CFRunLoop.DEFAULT_RUN_MODE.get());
	}
	
	public boolean start() {
		return CoreServices.INSTANCE.FSEventStreamStart(this);
	}

	public void debug() {
		CoreServices.INSTANCE.FSEventStreamShow(this);
	}

	public void stop() {
		CoreServices.INSTANCE.FSEventStreamStop(this);
	}

	/**
	 * Blocks until pending events have been handed to the callback.
	 */
	public void flush() {
		CoreServices.INSTANCE.FSEventStreamFlushSync(this);
	}

	public void invalidate() {
		CoreServices.INSTANCE.FSEventStreamInvalidate(this);
	}

	public void release() {
		CoreServices.INSTANCE.FSEventStreamRelease(this);
	}

	/**
	 * Each retain needs a matching release to balance the CoreFoundation reference count.
	 */
	public void retain() {
		CoreServices.INSTANCE.FSEventStreamRetain(this);
	}

	@Override
	public String toString() {
		// The description is a copied CFString owned here, so it is released in finally even when
		// reading it throws.
		CFString descriptionString = CoreServices.INSTANCE.FSEventStreamCopyDescription(this);
		try {
			return descriptionString.get();
		} finally {
			descriptionString.release();
		}
	}

	/**
	 * Appends one tag per set bit in a fixed order that is not numeric; for example, 272 gives
	 * "[EventFlags: (272) <EventFlagHistoryDone><EventFlagItemCreated>]". Bits above
	 * FlagItemChangeOwner get no tag and show only in the number.
	 */
	public String toString(int flags) {
		StringBuilder builder = new StringBuilder("[EventFlags: (" + flags + ") ");
		if ((flags & EventFlagEventIdsWrapped) == EventFlagEventIdsWrapped) {
			builder.append("<EventFlagEventIdsWrapped>");
		}
		if ((flags & EventFlagHistoryDone) == EventFlagHistoryDone) {
			builder.append("<EventFlagHistoryDone>");
		}
		if ((flags & EventFlagKernelDropped) == EventFlagKernelDropped) {
			builder.append("<EventFlagKernelDropped>");
		}
		if ((flags & EventFlagMount) == EventFlagMount) {
			builder.append("<EventFlagMount>");
		}
		if ((flags & EventFlagMustScanSubDirs) == EventFlagMustScanSubDirs) {
			builder.append("<EventFlagMustScanSubDirs>");
		}
		// Exact comparison, so this tag appears only when no bit at all is set.
		if (flags == EventFlagNone) {
			builder.append("<EventFlagNone>");
		}
		if ((flags & EventFlagRootChanged) == EventFlagRootChanged) {
			builder.append("<EventFlagRootChanged>");
		}
		if ((flags & EventFlagUnmount) == EventFlagUnmount) {
			builder.append("<EventFlagUnmount>");
		}
		if ((flags & EventFlagUserDropped) == EventFlagUserDropped) {
			builder.append("<EventFlagUserDropped>");
		}
		if ((flags & EventFlagItemCreated) == EventFlagItemCreated) {
			builder.append("<EventFlagItemCreated>");
		}
		if ((flags & FlagItemRemoved) == FlagItemRemoved) {
			builder.append("<FlagItemRemoved>");
		}
		if ((flags & FlagItemInodeMetaMod) == FlagItemInodeMetaMod) {
			builder.append("<FlagItemInodeMetaMod>");
		}
		if ((flags & FlagItemRenamed) == FlagItemRenamed) {
			builder.append("<FlagItemRenamed>");
		}
		if ((flags & FlagItemModified) == FlagItemModified) {
			builder.append("<FlagItemModified>");
		}
		if ((flags & FlagItemFinderInfoMod) == FlagItemFinderInfoMod) {
			builder.append("<FlagItemFinderInfoMod>");
		}
		if ((flags & FlagItemChangeOwner) == FlagItemChangeOwner) {
			builder.append("<FlagItemChangeOwner>");
		}
		builder.append("]");
		return builder.toString();
	}
}
