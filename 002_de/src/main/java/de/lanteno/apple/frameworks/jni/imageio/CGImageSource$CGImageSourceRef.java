package de.lanteno.apple.frameworks.jni.imageio;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase$CFTypeRef;
import de.lanteno.jni.Imports;

@Imports(value = "ImageIO/CGImageSource.h")
public class CGImageSource$CGImageSourceRef extends CFBase$CFTypeRef<CGImageSource$CGImageSourceRef> {
  /**
   * The only constructor is private, so code outside this class cannot create instances with new.
   */
  private CGImageSource$CGImageSourceRef(long peer) {
    super(peer, TYPE);
  }

  private static final Class<CGImageSource$CGImageSourceRef> TYPE
      = CGImageSource$CGImageSourceRef.class;
}
