/*
 * Binds Java to a native image library and its dependencies, and sets that library up once, when
 * the class is first used. The static initializer runs loadLibraries for this class first. Only
 * then does it build one JPEG encoder, which supports RGB24 and RGBA and is shared through a
 * public static field. openimageio_version is a native entry point, so it can only be reached once
 * that loading step has finished.
 */
package de.lanteno.imageio;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.NativeTypeMapping;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.VideoEncoder;
import de.lanteno.media.av.VideoEncoderBuilder;

@NativeTypeMapping(name = "de.lanteno.imageio")
@NativeLibrary2(name = "imageio",
                aliases = {
                        "org.oiio:zlib",
                        "org.oiio:Iex",
                        "org.oiio:Imath",
                        "org.oiio:IlmThread",
                        "org.oiio:deflate",
                        "org.oiio:expat",
                        "org.oiio:libexpat",
                        "org.oiio:z",
                        "org.oiio:tiff",
                        "org.oiio:openjph",
                        "org.oiio:OpenEXRCore",
                        "org.oiio:OpenEXR",
                        "org.oiio:libgif",
                        "org.oiio:libpng16",
                        "org.oiio:jpeg",
                        "org.oiio:openjp2",
                        "org.oiio:libraw",
                        "org.oiio:libraw_r",
                        "org.oiio:boost_atomic",
                        "org.oiio:boost_system",
                        "org.oiio:boost_filesystem",
                        "org.oiio:boost_regex",
                        "org.oiio:boost_chrono",
                        "org.oiio:boost_thread",
                        "org.oiio:boost_date_time",
                        "org.oiio:turbojpeg",
                        "org.oiio:libsharpyuv",
                        "org.oiio:libwebp",
                        "org.oiio:libwebpdemux",
                        "org.oiio:libde265",
                        "org.oiio:liblibde265",
                        "org.oiio:heif",
                        "org.oiio:libheif",
                        "org.oiio:yaml-cpp",
                        "org.oiio:OpenColorIO",
                        "org.oiio:OpenImageIO_Util",
                        "org.oiio:OpenImageIO",
                })
public class ImageIO extends Library {

    // Assigned exactly once, in the static initializer, so every caller sees the same encoder
    // instance.
    public static VideoEncoder sharedContext;

    static {
        // Comes before the encoder is built and before any native method can be reached, since
        // both depend on the loaded libraries.
        loadLibraries(ImageIO.class);

        sharedContext = new VideoEncoderBuilder(Codec2.JPG, "OpenImageIO", "jpeg-turbo")
                                .addPixelFormats(PixelFormat.RGB24, PixelFormat.RGBA)
                                .build();
    }

    // Returns the native library's version as a single int.
    public native static int openimageio_version();

}
