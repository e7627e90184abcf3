/*
 * Declares a JNI library holder whose class initializer passes the class to the inherited load
 * method. The annotations give the native package, the library name and the list of dependency
 * libraries. Static initializers run once per class loader, on the first use of the class.
 */
package de.lanteno.imageio;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.NativePackage;

@NativePackage(name = "de.lanteno.imageio")
@NativeLibrary(
    name = "imageio",
    dependencies = {
        "org.oiio:zlib",
        "org.oiio:Half",
        "org.oiio:Iex",
        "org.oiio:Imath",
        "org.oiio:IlmThread",
        "org.oiio:IlmImf",
        "org.oiio:libgif",
        "org.oiio:libpng16",
        "org.oiio:jpeg",
        "org.oiio:openjp2",
        "org.oiio:libraw",
        "org.oiio:tiff",
        "org.oiio:boost_atomic",
        "org.oiio:boost_system",
        "org.oiio:boost_filesystem",
        "org.oiio:boost_regex",
        "org.oiio:boost_chrono",
        "org.oiio:boost_thread",
        "org.oiio:boost_date_time",
        "org.oiio:turbojpeg",
        "org.oiio:libwebp",
        "org.oiio:libde265",
        "org.oiio:libheif",
        "org.oiio:OpenImageIO_Util",
        "org.oiio:OpenImageIO"
    })
public class ImageIoNative extends Library {
  static {
    // Runs when the class is first initialized, before any other use of the class goes ahead.
    load(ImageIoNative.class);
  }
}
