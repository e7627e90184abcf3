package de.lanteno.apple.frameworks.jni.dispatch;

import de.lanteno.jni.Imports;
import de.lanteno.jni.TypedPointer;

@Imports(value = "/usr/include/dispatch/dispatch.h")
public class dispatch$dispatch_queue_t extends TypedPointer<dispatch$dispatch_queue_t> {
  private dispatch$dispatch_queue_t(long peer) {
    super(peer, TYPE);
  }

  private static final Class<dispatch$dispatch_queue_t> TYPE
      = dispatch$dispatch_queue_t.class;

  /**
   * Wraps any raw peer, including 0, without checking it. This is the only public way to create an
   * instance.
   */
  public static dispatch$dispatch_queue_t ofPeer(long peer) {
    return new dispatch$dispatch_queue_t(peer);
  }
}
