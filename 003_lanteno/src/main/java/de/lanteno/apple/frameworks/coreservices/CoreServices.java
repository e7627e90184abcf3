package de.lanteno.apple.frameworks.coreservices;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.ByteByReference;

import de.lanteno.apple.frameworks.corefoundation.CFAllocator;
import de.lanteno.apple.frameworks.corefoundation.CFArray;
import de.lanteno.apple.frameworks.corefoundation.CFIndex;
import de.lanteno.apple.frameworks.corefoundation.CFRunLoop;
import de.lanteno.apple.frameworks.corefoundation.CFString;

import java.util.Arrays;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public interface CoreServices extends Library {

	/**
	 * The same name is used both to load the library below and to look up the exported constants
	 * in UtiConstants and UniformTypes, so changing it affects all of them.
	 */
	String LIB_NAME = "CoreServices";

	/**
	 * Loaded when the interface is first initialised; if the framework cannot be found, JNA throws
	 * at that point and every later use of CoreServices fails.
	 */
	CoreServices INSTANCE = Native.loadLibrary(LIB_NAME, CoreServices.class);

	/**
	 * FSEventStreamCreate - Constructs a new FSEventStream
	 *
	 * @param allocator
	 *          - memory allocator for this object
	 * @param callback
	 *          - function to be called when events occur
	 * @param context
	 *          - see {@link de.lanteno.apple.frameworks.coreservices.CoreServices.FSEventStreamContext} for details
	 * @param pathsToWatch
	 *          - list of paths to watch for changes
	 * @param sinceWhen
	 *          - event id from which on changes are reported.
	 *          Specify {@link FSEventStream#EventIdSinceNow} to report changes
	 *          starting from "now".
	 * @param latency
	 *          - number of seconds to wait for events to accumulate before
	 *          the callback is invoked
	 * @param flags
	 *          - flags used to set various options or {@link FSEventStream#CreateFlagNone}
	 * @return the new FSEventStream
	 */
	FSEventStream FSEventStreamCreate(CFAllocator allocator,
	    FSEventStreamCallback callback,
	    FSEventStreamContext context,
	    CFArray pathsToWatch,
	    NativeLong sinceWhen,
	    double latency,
	    int flags);

	/**
	 * FSEventStreamStart - Start receiving events on this stream.
	 * The stream must be scheduled via {@link #FSEventStreamScheduleWithRunLoop}
	 * prior to calling this function.
	 *
	 * @param streamRef
	 *          - a valid FSEventStreamRef
	 * @return true if the stream was started successfully, false otherwise
	 * @see #FSEventStreamScheduleWithRunLoop
	 * @see #FSEventStreamStop
	 */
	boolean FSEventStreamStart(FSEventStream streamRef);

	/**
	 * FSEventStreamFlushSync - Flush all pending events.
	 *
	 * @param streamRef
	 *          - a valid FSEventStreamRef for an active FSEventStream
	 *          which has been started by a call to
	 *          {@link #FSEventStreamStart}.
	 *
	 * @see #FSEventStreamStop
	 */
	void FSEventStreamFlushSync(FSEventStream streamRef);

	/**
	 * FSEventStreamStop - Stop receiving events on this stream
	 *
	 * @param streamRef
	 *          - a valid FSEventStreamRef for an active FSEventStream
	 *          which has been started by a call to
	 *          {@link #FSEventStreamStart}.
	 *
	 * @see #FSEventStreamStart
	 */
	void FSEventStreamStop(FSEventStream streamRef);

	/**
	 * FSEventStreamInvalidate - Invalidates the stream.
	 *
	 * @param streamRef
	 *          - a valid FSEventStreamRef
	 *
	 * @see #FSEventStreamStop
	 * @see #FSEventStreamStart
	 * @see #FSEventStreamScheduleWithRunLoop
	 * @see #FSEventStreamUnscheduleFromRunLoop
	 */
	void FSEventStreamInvalidate(FSEventStream streamRef);

	/**
	 * FSEventStreamScheduleWithRunLoop - schedules a stream on a runloop and mode.
	 * Call this function before invoking {@link #FSEventStreamStart}.
	 *
	 * @param streamRef
	 *          - a valid FSEventStreamRef which has not yet been scheduled
	 * @param runLoop
	 *          - a CFRunLoop to schedule this stream with
	 * @param runLoopMode
	 *          - the run loop mode to use when delivering events
	 *
	 * @see #FSEventStreamUnscheduleFromRunLoop
	 * @see #FSEventStreamStart
	 * @see #FSEventStreamInvalidate
	 */
	void FSEventStreamScheduleWithRunLoop(FSEventStream streamRef,
	    CFRunLoop runLoop,
	    CFString runLoopMode);

	/**
	 * Pass the same run loop and mode that were used when scheduling the stream.
	 */
	void FSEventStreamUnscheduleFromRunLoop(FSEventStream streamRef, CFRunLoop runLoop, CFString runLoopMode);

	void FSEventStreamShow(FSEventStream streamRef);

	/**
	 * "Copy" in the name means the caller owns the returned CFString and must release it, as
	 * FSEventStream.toString does.
	 */
	CFString FSEventStreamCopyDescription(FSEventStream streamRef);

	/**
	 * FSEventStreamRetain - increments the refcount of an FSEventStream object.
	 *
	 * @param streamRef
	 *          - a valid FSEventStreamRef
	 */
	void FSEventStreamRetain(FSEventStream streamRef);

	/**
	 * FSEventStreamRelease - decrements the refcount of an FSEventStream object.
	 *
	 * @param streamRef
	 *          - a valid FSEventStreamRef
	 */
	void FSEventStreamRelease(FSEventStream streamRef);

	int OpenAComponent(Pointer component, Pointer instance);

	/**
	 * The native side writes into ref, so ref must have the native FSRef size. The int result is a
	 * status code, 0 on success.
	 */
	int FSPathMakeRef(Pointer p, FSRef ref, ByteByReference isDirectory);

	boolean UTTypeConformsTo(CFString inUTI, CFString inConformsToUTI);

	/**
	 * "Copy" means the caller must release the result; it can be null when the type has no tag of
	 * that class.
	 */
	CFString UTTypeCopyPreferredTagWithClass(CFString inUTI, CFString inTagClass);

	/**
	 * "Create" means the caller must release the returned identifier.
	 */
	CFString UTTypeCreatePreferredIdentifierForTag(CFString inTagClass, CFString inTag,
	    CFString inConformingToUTI);

	/**
	 * Opaque native FSRef of 80 bytes. The array length fixes the struct size, so it must not
	 * change.
	 */
	class FSRef extends Structure {

		public byte[] hidden = new byte[80];

		@Override
		protected List getFieldOrder() {
			// JNA matches these strings to field names by reflection, so they must be renamed
			// together with the fields.
			return Arrays.asList("hidden");
		}
	}

	/**
	 * JNA can free the native stub once the Java callback object is garbage collected. Keep a
	 * strong reference for as long as the stream can fire; FSEventStream.create does this.
	 */
	interface FSEventStreamCallback extends Callback {

		/**
		 * FSEventStreamCallback - callback executed as part of the RunLoop
		 *
		 * @param streamRef
		 *          - a valid FSEventStreamRef
		 * @param clientCallBackInfo
		 *          - the clientCallBackInfo pointer supplied when
		 *          this stream was created
		 * @param numEvents
		 *          - the size of all the arrays below
		 * @param eventPaths
		 *          - an array of paths in which filesystem events have occurred
		 * @param eventFlags
		 *          - an array of flag words corresponding to the paths
		 *            in the eventPaths parameter
		 * @param eventIds
		 *          - an array of the FSEvent ids for each event.
		 */
		void callback(FSEventStream streamRef, Pointer clientCallBackInfo, NativeLong numEvents, Pointer eventPaths,
		    Pointer eventFlags, Pointer eventIds);
	}

	/**
	 * Field order and types mirror the native struct layout; reordering them would misplace every
	 * field. FSEventStream.create always passes null instead.
	 */
	class FSEventStreamContext extends Structure {

		public CFIndex version;
		public Pointer info;
		/**
		 * These are native function pointers that act on info; they may be left null.
		 */
		public Pointer retain;
		public Pointer release;
		public Pointer copyDescription;

		@Override
		protected List getFieldOrder() {
			return Arrays.asList("version", "info", "retain", "release", "copyDescription");
		}
	}
}
