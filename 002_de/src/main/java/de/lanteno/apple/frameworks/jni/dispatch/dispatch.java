/*
 * Exposes libdispatch's global concurrent queues to Java. The native library is loaded first, and
 * the four queue-priority constants are then read once from native code into public fields.
 * getGlobalQueue passes one of those values to dispatch_get_global_queue and returns the queue
 * wrapped in dispatch_queue_t.
 */
package de.lanteno.apple.frameworks.jni.dispatch;

import de.lanteno.jni.Imports;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.NativeLoader;
import de.lanteno.jni.Tagged;
import de.lanteno.jni.TypedPointer;

@NativeLibrary2(library = "libAppleFrameworks")
@Imports(value = "/usr/include/dispatch/dispatch.h")
public class dispatch extends NativeLoader {

  static {
    load(dispatch.class);
  }

  private static native dispatch_queue_t dispatch_get_global_queue
      (long identifier, long flags/* unsigned long flags */);

  /**
   * The flags argument is always 0 here because libdispatch reserves it and expects zero.
   */
  public static dispatch_queue_t getGlobalQueue(long identifier) {
    return dispatch_get_global_queue(identifier, 0);
  }

  @Tagged
  private static native long DISPATCH_QUEUE_PRIORITY_HIGH();
  @Tagged
  private static native long DISPATCH_QUEUE_PRIORITY_DEFAULT();
  @Tagged
  private static native long DISPATCH_QUEUE_PRIORITY_LOW();
  @Tagged
  private static native long DISPATCH_QUEUE_PRIORITY_BACKGROUND();

  public static final long queuePriorityHigh;
  public static final long queuePriorityDefault;
  public static final long queuePriorityLow;
  public static final long queuePriorityBackground;

  static {
    queuePriorityHigh = DISPATCH_QUEUE_PRIORITY_HIGH();
    queuePriorityDefault = DISPATCH_QUEUE_PRIORITY_DEFAULT();
    queuePriorityLow = DISPATCH_QUEUE_PRIORITY_LOW();
    queuePriorityBackground = DISPATCH_QUEUE_PRIORITY_BACKGROUND();
  }

  @Imports(value = "/usr/include/dispatch/dispatch.h")
  public static class dispatch_queue_t extends TypedPointer<dispatch_queue_t> {
    private dispatch_queue_t(long peer) {
      super(peer, TYPE);
    }

    private static final Class<dispatch_queue_t> TYPE
        = dispatch_queue_t.class;

    /**
     * This is the only way for Java code outside this class to wrap a raw native queue address,
     * because the constructor is private.
     */
    public static dispatch_queue_t ofPeer(long peer) {
      return new dispatch_queue_t(peer);
    }
  }
}
