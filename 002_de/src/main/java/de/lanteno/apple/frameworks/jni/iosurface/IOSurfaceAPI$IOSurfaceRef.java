package de.lanteno.apple.frameworks.jni.iosurface;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase$CFTypeRef;
import de.lanteno.jni.Imports;

@Imports(value = "IOSurface/IOSurfaceAPI.h")
public class IOSurfaceAPI$IOSurfaceRef extends CFBase$CFTypeRef<IOSurfaceAPI$IOSurfaceRef> {
  /**
   * The only constructor is private, so code outside this class cannot create instances with new.
   */
  private IOSurfaceAPI$IOSurfaceRef(long peer) {
    super(peer, TYPE);
  }

  private static final Class<IOSurfaceAPI$IOSurfaceRef> TYPE
      = IOSurfaceAPI$IOSurfaceRef.class;
}
