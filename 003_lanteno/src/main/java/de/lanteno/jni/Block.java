/*
 * Packages a Java callback for native code as a C block, recording the single @NativeClass
 * interface the callback implements. A block starts with peer 0; copy either duplicates an
 * existing native block through copy0 or flags the copy to be moved to the heap, and release frees
 * a native block and resets its peer so later calls do nothing.
 */
package de.lanteno.jni;

import com.google.common.base.Preconditions;

import de.lanteno.base.ClassUtils;

/**
 * Wraps a callback in order to pass it over JNI as a C block.
 *
 * A block copied to the heap can be released explicitly by calling {@link #release()}.
 */
public class Block<C> {

  /**
   * Native block address; 0 means no heap copy exists, which isHeapAllocated reports.
   */
  private long peer;
  private Object callback;
  private Class<?> callbackInterface;
  private long callbackPeer;

  /**
   * Set by copy on a block that has no native address yet; release clears it.
   */
  private boolean copyToHeap;

  // Handles.
  static native int initIDs();

  private Block() {
  }

  public static <C> Block<C> block(Object callback) {
    Class<?> callbackInterface = null;
    for (Class<?> superType : ClassUtils.getAllInterfaces(callback.getClass(), null)) {
      if (superType.isAnnotationPresent(NativeClass.class)) {
        Preconditions.checkState(callbackInterface == null);
        callbackInterface = superType;
      }
    }
    Block<C> block = new Block<>();
    block.callback = callback;
    block.callbackInterface = callbackInterface;
    return block;
  }

  public static <C> Block<C> heapBlock(C callback) {
    // The fresh block has peer 0, so copy only marks the result with copyToHeap.
    return Block.<C>block(callback).copy();
  }

  public Block<C> copy() {
    Block<C> copy = new Block<>();
    copy.callback = callback;
    copy.callbackInterface = callbackInterface;
    if (isHeapAllocated()) {
      copy.peer = copy0(peer);
    } else {
      copy.copyToHeap = true;
    }
    return copy;
  }

  /**
   * Peer is zeroed after release0, so repeated calls skip the native free.
   */
  public void release() {
    copyToHeap = false;
    if (isHeapAllocated()) {
      release0(peer, callbackPeer);
      peer = 0;
    }
  }

  /**
   * Returns null so a caller can clear its field in one statement, as in block =
   * Block.safeRelease(block).
   */
  public static <B> Block<B> safeRelease(Block<B> block) {
    if (block != null) {
      block.release();
    }
    return null;
  }

  // Internal only.

  @SuppressWarnings("unused")
  private native long copy0(long peer);

  @SuppressWarnings("unused")
  private native void release0(long peer, long callbackPeer);

  // Accessors.

  public boolean isHeapAllocated() {
    return peer != 0;
  }

  public long getPeer() {
    return peer;
  }

  /**
   * For a block that was never copied natively this wraps address 0.
   */
  public Pointer<?> getPointer() {
    return new Pointer<>(peer, Void.class);
  }

}
