/*
 * Binds ImageIO's image-source functions for decoding images and thumbnails from a URL. A caller
 * creates a CGImageSourceRef with CGImageSourceCreateWithURL, then reads properties or images by
 * zero-based index. Option dictionaries for these calls are built with the thumbnail keys, which
 * the second static block fetches once from native code after the library is loaded.
 */
package de.lanteno.apple.frameworks.jni.imageio;

import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary$CFDictionaryRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString$CFStringRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFURL$CFURLRef;
import de.lanteno.apple.frameworks.jni.coregraphics.CGImage$CGImageRef;
import de.lanteno.jni.Imports;
import de.lanteno.jni.Labeled;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.NativeLoader;
import de.lanteno.jni.Tagged;
import de.lanteno.apple.frameworks.jni.corefoundation.CFBase$CFTypeRef;

@NativeLibrary2(library = "libAppleFrameworks")
@Imports(value = "ImageIO/CGImageSource.h")
public class CGImageSource extends NativeLoader {

  static {
    load(CGImageSource.class);
  }

  /**
   * This follows Core Foundation's Create rule: the caller owns the returned source and must
   * release it, as with the other Create and Copy functions here, while CGImageSourceGetType
   * returns a reference the caller does not own.
   */
  public static final native CGImageSourceRef CGImageSourceCreateWithURL
      (CFURL$CFURLRef url, CFDictionary$CFDictionaryRef options);

  public static final native CFDictionary$CFDictionaryRef CGImageSourceCopyProperties
      (CGImageSourceRef source, CFDictionary$CFDictionaryRef options);

  /**
   * The index is a size_t in C and is passed as a Java long, so index 0 selects the first image in
   * a multi-image file.
   */
  public static final native CFDictionary$CFDictionaryRef CGImageSourceCopyPropertiesAtIndex
      (CGImageSourceRef source, @Labeled(value = "size_t") long index,
          CFDictionary$CFDictionaryRef options);

  public static final native CFString$CFStringRef CGImageSourceGetType
      (CGImageSourceRef source);


  /**
   * The options dictionary decides whether a thumbnail is generated from the full image, keyed by
   * thumbnailFromImageIfAbsentKey or thumbnailFromImageAlwaysKey, and thumbnailMaxPixelSizeKey
   * bounds the thumbnail's width and height in pixels.
   */
  public static native CGImage$CGImageRef CGImageSourceCreateThumbnailAtIndex
      (CGImageSourceRef source, @Labeled(value = "size_t") long index,
      CFDictionary$CFDictionaryRef options);

  public static native CGImage$CGImageRef CGImageSourceCreateImageAtIndex
      (CGImageSourceRef source, @Labeled(value = "size_t") long index,
          CFDictionary$CFDictionaryRef options);

  @Tagged
  private static native CFString$CFStringRef kCGImageSourceCreateThumbnailFromImageIfAbsent();
  @Tagged
  private static native CFString$CFStringRef kCGImageSourceCreateThumbnailFromImageAlways();
  @Tagged
  private static native CFString$CFStringRef kCGImageSourceThumbnailMaxPixelSize();
  @Tagged
  private static native CFString$CFStringRef kCGImageSourceCreateThumbnailWithTransform();

  public static final CFString$CFStringRef thumbnailFromImageIfAbsentKey;
  public static final CFString$CFStringRef thumbnailFromImageAlwaysKey;
  public static final CFString$CFStringRef thumbnailMaxPixelSizeKey;
  public static final CFString$CFStringRef thumbnailWithTransformKey;

  static {
    thumbnailFromImageIfAbsentKey = kCGImageSourceCreateThumbnailFromImageIfAbsent();
    thumbnailFromImageAlwaysKey = kCGImageSourceCreateThumbnailFromImageAlways();
    thumbnailMaxPixelSizeKey = kCGImageSourceThumbnailMaxPixelSize();
    thumbnailWithTransformKey = kCGImageSourceCreateThumbnailWithTransform();
  }

  @Imports(value = "ImageIO/CGImageSource.h")
  public static class CGImageSourceRef extends CFBase$CFTypeRef<CGImageSourceRef> {
    /**
     * The constructor is private, so Java code outside this class cannot build a source reference
     * from a raw address.
     */
    private CGImageSourceRef(long peer) {
      super(peer, TYPE);
    }

    private static final Class<CGImageSourceRef> TYPE
        = CGImageSourceRef.class;
  }
}
