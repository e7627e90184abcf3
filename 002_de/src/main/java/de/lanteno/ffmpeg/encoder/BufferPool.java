/*
 * Pools native buffers from av_mallocz, each wrapped in a RefCountedPointer that refers back to
 * this pool. acquire hands out a free or newly allocated buffer, retains it and tracks it as in
 * use. returnBuffer moves a buffer back to the free list. releaseByPointer finds an in-use buffer
 * by its native pointer and releases it. dispose frees every tracked buffer. All methods lock the
 * pool, and acquire, returnBuffer and releaseByPointer throw once dispose has run.
 */
package de.lanteno.ffmpeg.encoder;

import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.Pointer;

import java.util.LinkedList;
import java.util.Queue;

public class BufferPool {

	private final Queue<RefCountedPointer> freeBuffers = new LinkedList<>();
	private final Queue<RefCountedPointer> inUseBuffers = new LinkedList<>();

	private boolean disposed;

	public BufferPool() {
	}

	public synchronized RefCountedPointer acquire(int size) {
		if (disposed) {
			throw new IllegalStateException("buffer pool already disposed");
		}
		// A reused buffer keeps the size it was first allocated with; size only matters when a new
		// buffer is allocated.
		RefCountedPointer b = freeBuffers.poll();
		if (b == null) {
			b = new RefCountedPointer(this);
			b.pointer = AVUtilLib.av_mallocz(size);
		}
		b.retain();
		inUseBuffers.add(b);
		return b;
	}

	synchronized int freeCount() {
		return freeBuffers.size();
	}

	synchronized void returnBuffer(RefCountedPointer av_mallocz) {
		if (disposed) {
			throw new IllegalStateException("buffer pool already disposed");
		}
		freeBuffers.add(av_mallocz);
		inUseBuffers.remove(av_mallocz);
	}

	synchronized void releaseByPointer(Pointer<?> b) {
		if (disposed) {
			throw new IllegalStateException("buffer pool already disposed");
		}
		// Matches on pointer equality, so the caller must pass the exact data pointer that acquire
		// handed out.
		for (RefCountedPointer rp : inUseBuffers) {
			if (b.equals(rp.pointer)) {
				rp.release();
				return;
			}
		}

		throw new IllegalArgumentException("no buffer for data pointer " + b);
	}

	public synchronized void dispose() {
		disposed = true;
		for (RefCountedPointer rp : freeBuffers) {
			if (rp.pointer != null) {
				AVUtilLib.av_free(rp.pointer);
			}
		}
		for (RefCountedPointer rp : inUseBuffers) {
			if (rp.pointer != null) {
				AVUtilLib.av_free(rp.pointer);
			}
		}
		freeBuffers.clear();
		inUseBuffers.clear();
	}

}
