/*
 * Binds ImageIO's image source functions for Java. CGImageSourceCreateWithURL opens a source,
 * CGImageSourceRef holds it, and the property, type, image and thumbnail calls read from it by
 * image index. The four thumbnail option keys are fetched from native code during class
 * initialization and go into the options dictionary passed to CGImageSourceCreateThumbnailAtIndex.
 */
package de.lanteno.apple.frameworks.jni.imageio;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString;
import de.lanteno.apple.frameworks.jni.corefoundation.CFURL;
import de.lanteno.apple.frameworks.jni.coregraphics.CGImage;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.PlatformTarget;

@NativeLibrary2(name = "AppleFrameworks")
@PlatformTarget(name = "ImageIO/CGImageSource.h")
public class CGImageSource extends Library
{
  // the native library must be loaded before the constants below are resolved
  static { loadLibraries(CGImageSource.class); }

  public static final native CGImageSourceRef CGImageSourceCreateWithURL (final CFURL.CFURLRef url,
      final CFDictionary.CFDictionaryRef options);

  public static final native CFDictionary.CFDictionaryRef CGImageSourceCopyProperties (
      final CGImageSourceRef isrc, final CFDictionary.CFDictionaryRef options);

  /**
   * Index counts from 0 over the images in the source; the Java long carries the native size_t
   * type named by NativeAlias.
   */
  public static final native CFDictionary.CFDictionaryRef CGImageSourceCopyPropertiesAtIndex (
      final CGImageSourceRef isrc, final @NativeAlias(name = "size_t") long index, final CFDictionary.CFDictionaryRef options);

  /**
   * This is a Get function, so under Core Foundation rules the caller does not own the returned
   * string, unlike the results of the Create and Copy calls.
   */
  public static final native CFString.CFStringRef CGImageSourceGetType (final CGImageSourceRef isrc);

  @PlatformTarget(name = "ImageIO/CGImageSource.h")
  public static class CGImageSourceRef extends CFBase.CFTypeRef<CGImageSourceRef>
  {
    /**
     * The constructor is private, so code outside this class cannot wrap an arbitrary peer value;
     * the base class receives the raw handle together with this class.
     */
    private CGImageSourceRef (final long peer)
    {
      super(peer, CGImageSourceRef.class);
    }
  }

  public static native CGImage.CGImageRef CGImageSourceCreateThumbnailAtIndex(final CGImageSourceRef isrc,
        final @NativeAlias(name = "size_t") long index, final CFDictionary.CFDictionaryRef options);

  public static native CGImage.CGImageRef CGImageSourceCreateImageAtIndex(final CGImageSourceRef isrc,
        final @NativeAlias(name = "size_t") long index, final CFDictionary.CFDictionaryRef options);

  @NativeFunction
  private static native CFString.CFStringRef kCGImageSourceCreateThumbnailFromImageIfAbsent();
  /**
   * Java runs static initializers in textual order, so this runs after the static block above;
   * placed before that block, the native getter would run before loading.
   */
  public static final CFString.CFStringRef createThumbnailFromImageIfAbsent =
      kCGImageSourceCreateThumbnailFromImageIfAbsent();

  @NativeFunction
  private static native CFString.CFStringRef kCGImageSourceCreateThumbnailFromImageAlways();
  public static final CFString.CFStringRef createThumbnailFromImageAlways =
      kCGImageSourceCreateThumbnailFromImageAlways();
      
  @NativeFunction
  private static native CFString.CFStringRef kCGImageSourceThumbnailMaxPixelSize();
  public static final CFString.CFStringRef thumbnailMaxPixelSize =
      kCGImageSourceThumbnailMaxPixelSize();

  @NativeFunction
  private static native CFString.CFStringRef kCGImageSourceCreateThumbnailWithTransform();
  public static final CFString.CFStringRef createThumbnailWithTransform =
      kCGImageSourceCreateThumbnailWithTransform();
}
