package de.lanteno.apple.frameworks.coreservices;

import com.sun.jna.NativeLong;
import com.sun.jna.PointerType;

import de.lanteno.apple.frameworks.corefoundation.CFAllocator;
import de.lanteno.apple.frameworks.corefoundation.CFArray;
import de.lanteno.apple.frameworks.corefoundation.CFRunLoop;
import de.lanteno.apple.frameworks.corefoundation.CFString;

/**
 * Wraps the native FSEventStreamRef so JNA can pass and return it directly.
 */
@SuppressWarnings("UnusedDeclaration")
public class FSEventStream extends PointerType {

	/*
	 * Value for sinceWhen to report changes from "right now".
	 */
	public static final NativeLong EventIdSinceNow = new NativeLong(-1);

	/*
	 * Create Flags - options passed to create
	 */
	public static final int CreateFlagNone = 0x00000000;

	/**
	 * Makes eventPaths a CFArray of CFStrings instead of a C array of C strings.
	 */
	public static final int CreateFlagUseCFTypes = 0x00000001;

	/**
	 * Delivers the first event after a quiet period at once rather than waiting out the latency.
	 */
	public static final int CreateFlagNoDefer = 0x00000002;

	/**
	 * Also reports changes to the watched path itself, using EventFlagRootChanged.
	 */
	public static final int CreateFlagWatchRoot = 0x00000004;

	/**
	 * Suppresses events caused by this process.
	 */
	public static final int CreateFlagIgnoreSelf = 0x00000008;

	/**
	 * Enables per-file events and the item flags below.
	 */
	public static final int CreateFlagFileEvents = 0x00000010;

	/*
	 * Event Flags - passed per event to the callback
	 */
	public static final int EventFlagNone = 0x00000000;

	/**
	 * Events were coalesced, so the directory must be rescanned recursively. This can arrive
	 * together with UserDropped or KernelDropped.
	 */
	public static final int EventFlagMustScanSubDirs = 0x00000001;

	public static final int EventFlagUserDropped = 0x00000002;

	public static final int EventFlagKernelDropped = 0x00000004;

	/**
	 * Ids wrapped around, so comparing ids no longer gives event order.
	 */
	public static final int EventFlagEventIdsWrapped = 0x00000008;

	/**
	 * Marks the end of replayed history when sinceWhen is in the past; it is not itself a change.
	 */
	public static final int EventFlagHistoryDone = 0x00000010;

	/*
	 * Event indicating that the watched path has been changed
	 */
	public static final int EventFlagRootChanged = 0x00000020;

	/*
	 * Event flag indicating that a volume was mounted
	 */
	public static final int EventFlagMount = 0x00000040;

	/*
	 * Event flag indicating that a volume was unmounted
	 */
	public static final int EventFlagUnmount = 0x00000080;

	/*
	 * File and Directory Specific Event Flags, set when
	 * {@link #CreateFlagFileEvents} is passed to {@link FSEventStream#create}.
	 */

	/*
	 * A file was created
	 */
	public static final int EventFlagItemCreated = 0x00000100;

	/*
	 * A file or directory was removed
	 */
	public static final int FlagItemRemoved = 0x00000200;

	/*
	 * A file or directory had its metadata changed
	 */
	public static final int FlagItemInodeMetaMod = 0x00000400;

	/*
	 * A file or directory was renamed
	 */
	public static final int FlagItemRenamed = 0x00000800;

	/*
	 * The contents of a file were changed
	 */
	public static final int FlagItemModified = 0x00001000;

	/**
	 * A file's FinderInfo was changed
	 */
	public static final int FlagItemFinderInfoMod = 0x00002000;

	/**
	 * The owner changed
	 */
	public static final int FlagItemChangeOwner = 0x00004000;

	/**
	 * Creates an new FSEventStream
	 *
	 * @param callback - the callback which receives the events
	 * @param info - FSEventStreamContext info (not supported yet, must be null)
	 * @param paths - the paths to watch
	 * @param sinceWhen - event id from which on changes are reported
	 * @param latency - number of seconds FSEvents delays sending events
	 * @param flags - options
	 * @see CoreServices#FSEventStreamCreate
	 */
	public static FSEventStream create(CoreServices.FSEventStreamCallback callback, Object info, CFArray paths,
	    NativeLong sinceWhen, double latency, int flags) {
		// The context is always passed as null, so clientCallBackInfo in the callback is always
		// null.
		if(info != null) {
			throw new UnsupportedOperationException("not yet implemented");
		}
		FSEventStream eventStream = CoreServices.INSTANCE.FSEventStreamCreate(
				CFAllocator.DEFAULT, callback, null, paths, sinceWhen, latency, flags);
		// keeps the callback reachable while the stream exists
		eventStream.callback = callback;
		return eventStream;
	}

	/**
	 * Must stay set until the stream has been invalidated and released; otherwise the native side
	 * may call a collected callback.
	 */
	private CoreServices.FSEventStreamCallback callback;

	/**
	 * Schedules the stream with the current thread's run loop in the default mode
	 */
	public void schedule() {
		// Must run before start(). Events are delivered only while the calling thread runs its run
		// loop in the default mode.
		CoreServices.INSTANCE.FSEventStreamScheduleWithRunLoop(this, CFRunLoop.getCurrent(),
				CFRunLoop.DEFAULT_RUN_MODE.getValue());
	}

	/**
	 * Schedules the stream with the main run loop in the default mode
	 */
	public void scheduleWithMain() {
		// Events are delivered only while the main run loop is running.
		CoreServices.INSTANCE.FSEventStreamScheduleWithRunLoop(this, CFRunLoop.getMain(),
				CFRunLoop.DEFAULT_RUN_MODE.getValue());
	}

	/**
	 * Returns false if the stream could not be started; schedule first.
	 */
	public boolean start() {
		return CoreServices.INSTANCE.FSEventStreamStart(this);
	}

	public void debug() {
		CoreServices.INSTANCE.FSEventStreamShow(this);
	}

	/**
	 * Teardown order is stop, invalidate, then release.
	 */
	public void stop() {
		CoreServices.INSTANCE.FSEventStreamStop(this);
	}

	/**
	 * Blocks until pending events, including those held back by the latency, have been delivered.
	 */
	public void flush() {
		CoreServices.INSTANCE.FSEventStreamFlushSync(this);
	}

	/**
	 * Removes the stream from every run loop it was scheduled on; do this before the final
	 * release.
	 */
	public void invalidate() {
		CoreServices.INSTANCE.FSEventStreamInvalidate(this);
	}

	/**
	 * Once the last reference is released, this object must not be used again.
	 */
	public void release() {
		CoreServices.INSTANCE.FSEventStreamRelease(this);
	}

	public void retain() {
		CoreServices.INSTANCE.FSEventStreamRetain(this);
	}

	@Override
	public String toString() {
		CFString cfString = CoreServices.INSTANCE.FSEventStreamCopyDescription(this);
		try {
			// The finally block releases the copied string even if the conversion throws.
			return cfString.get();
		} finally {
			cfString.release();
		}
	}

	/**
	 * Uses only the argument, not the stream. Names appear in the fixed order below, not in bit
	 * order. For example, 0x110 gives "[EventFlags: (272)
	 * <EventFlagHistoryDone><EventFlagItemCreated>]". Unknown bits show only in the decimal
	 * number.
	 */
	public String toString(int eventFlags) {
		StringBuilder flags = new StringBuilder("[EventFlags: (" + eventFlags + ") ");

		if ((eventFlags & EventFlagEventIdsWrapped) == EventFlagEventIdsWrapped) flags.append("<EventFlagEventIdsWrapped>");
		if ((eventFlags & EventFlagHistoryDone) == EventFlagHistoryDone) flags.append("<EventFlagHistoryDone>");
		if ((eventFlags & EventFlagKernelDropped) == EventFlagKernelDropped) flags.append("<EventFlagKernelDropped>");
		if ((eventFlags & EventFlagMount) == EventFlagMount) flags.append("<EventFlagMount>");
		if ((eventFlags & EventFlagMustScanSubDirs) == EventFlagMustScanSubDirs) flags.append("<EventFlagMustScanSubDirs>");
		// An exact comparison, because a mask test against 0 would always match.
		if (eventFlags == EventFlagNone) flags.append("<EventFlagNone>");
		if ((eventFlags & EventFlagRootChanged) == EventFlagRootChanged) flags.append("<EventFlagRootChanged>");
		if ((eventFlags & EventFlagUnmount) == EventFlagUnmount) flags.append("<EventFlagUnmount>");
		if ((eventFlags & EventFlagUserDropped) == EventFlagUserDropped) flags.append("<EventFlagUserDropped>");
		if ((eventFlags & EventFlagItemCreated) == EventFlagItemCreated) flags.append("<EventFlagItemCreated>");
		if ((eventFlags & FlagItemRemoved) == FlagItemRemoved) flags.append("<FlagItemRemoved>");
		if ((eventFlags & FlagItemInodeMetaMod) == FlagItemInodeMetaMod) flags.append("<FlagItemInodeMetaMod>");
		if ((eventFlags & FlagItemRenamed) == FlagItemRenamed) flags.append("<FlagItemRenamed>");
		if ((eventFlags & FlagItemModified) == FlagItemModified) flags.append("<FlagItemModified>");
		if ((eventFlags & FlagItemFinderInfoMod) == FlagItemFinderInfoMod) flags.append("<FlagItemFinderInfoMod>");
		if ((eventFlags & FlagItemChangeOwner) == FlagItemChangeOwner) flags.append("<FlagItemChangeOwner>");

		flags.append("]");
		return flags.toString();
	}
}
