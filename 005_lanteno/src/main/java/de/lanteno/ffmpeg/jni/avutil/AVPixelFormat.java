package de.lanteno.ffmpeg.jni.avutil;

import com.google.common.base.Preconditions;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.media.av.PixelFormat;

/**
 * Pixel format. Notes:
 * <br>
 * <b>PAL8</b><br>
 * When the pixel format is palettized RGB32 (AV_PIX_FMT_PAL8), the palettized image data is stored
 * in AVFrame.data[0]. The palette is transported in AVFrame.data[1], is 1024 bytes long
 * (256 4-byte entries) and is formatted the same as in AV_PIX_FMT_RGB32 (i.e., it is
 * also endian-specific). Note also that the individual RGB32 palette components stored in AVFrame.data[1]
 * should be in the range 0..255. This is important as many custom PAL8 video codecs that were
 * designed to run on the IBM VGA graphics adapter use 6-bit palette components.
 */
@Include(value = "libavutil/pixfmt.h")
public enum AVPixelFormat implements IntEnum<AVPixelFormat> {
    /**
     * toPixelFormat maps this to null instead of looking up a PixelFormat.
     */
    AV_PIX_FMT_NONE,
    
    /**
     * planar YUV 4:2:0, 12bits, (1 Cr & Cb sample per 2x2 Y samples)
     */
    AV_PIX_FMT_YUV420P,

    /**
     * packed YUV 4:2:2, 16bits, Y0 Cb Y1 Cr
     */
    AV_PIX_FMT_YUYV422,

    /**
     * packed RGB 8:8:8, 24bits, RGBRGB...
     */
    AV_PIX_FMT_RGB24,
    
    /**
     * packed RGB 8:8:8, 24bits, BGRBGR...
     */
    AV_PIX_FMT_BGR24,
    
    /**
     * planar YUV 4:2:2, 16bits, (1 Cr & Cb sample per 2x1 Y samples)
     */
    AV_PIX_FMT_YUV422P,
    
    /**
     * planar YUV 4:4:4, 24bits, (1 Cr & Cb sample per 1x1 Y samples)
     */
    AV_PIX_FMT_YUV444P,
    
    /**
     * planar YUV 4:1:0,  9bits, (1 Cr & Cb sample per 4x4 Y samples)
     */
    AV_PIX_FMT_YUV410P,
    
    /**
     * planar YUV 4:1:1, 12bits, (1 Cr & Cb sample per 4x1 Y samples)
     */
    AV_PIX_FMT_YUV411P,
    
    /**
     * Y, 8 bits
     */
    AV_PIX_FMT_GRAY8,
    
    /**
     * Y, 1 bit, 0 is white side
     */
    AV_PIX_FMT_MONOWHITE,
    
    /**
     * Y, 1 bit, 0 is black side
     */
    AV_PIX_FMT_MONOBLACK,
    
    /**
     * 8 bits with AV_PIX_FMT_RGB32 rasterized palette
     */
    AV_PIX_FMT_PAL8,
    
    /**
     * planar YUV, full range [Deprecated]
     */
    AV_PIX_FMT_YUVJ420P,
    
    /**
     * planar YUV, full range [Deprecated]
     */
    AV_PIX_FMT_YUVJ422P,
    
    /**
     * planar YUV, full range [Deprecated]
     */
    AV_PIX_FMT_YUVJ444P,
    
    /**
     * packed YUV 4:2:2, 16bits, U0 Y0 V0 Y1
     */
    AV_PIX_FMT_UYVY422,
    
    /**
     * packed YUV 4:1:1, 12bits, U0 Y0 Y1 V0 Y2 Y3
     */
    AV_PIX_FMT_UYYVYY411,
    
    /**
     * packed RGB 3:3:2,  8bits, (msb)2B 3G 3R(lsb)
     */
    AV_PIX_FMT_BGR8,
    
    /**
     * packed RGB 1:2:1 bitstream,  4bits, (msb)1B 2G 1R(lsb), a byte contains two pixels, the first pixel in the byte is the one composed by the 4 msb bits
     */
    AV_PIX_FMT_BGR4,
    
    /**
     * packed RGB 1:2:1,  8bits, (msb)1B 2G 1R(lsb)
     */
    AV_PIX_FMT_BGR4_BYTE,
    
    /**
     * packed RGB 3:3:2,  8bits, (msb)2R 3G 3B(lsb)
     */
    AV_PIX_FMT_RGB8,
    
    /**
     * packed RGB 1:2:1 bitstream,  4bits, (msb)1R 2G 1B(lsb), a byte contains two pixels, the first pixel in the byte is the one composed by the 4 msb bits
     */
    AV_PIX_FMT_RGB4,
    
    /**
     * packed RGB 1:2:1,  8bits, (msb)1R 2G 1B(lsb)
     */
    AV_PIX_FMT_RGB4_BYTE,

    /**
     * planar YUV 4:2:0, 12bits, 1 plane for Y and 1 plane for the UV components, which are interleaved (first byte U and the following byte V)
     */
    AV_PIX_FMT_NV12,

    /**
     * as above, but U and V bytes are swapped
     */
    AV_PIX_FMT_NV21,

    /**
     * packed ARGB 8:8:8:8, 32bits, ARGBARGB...
     */
    AV_PIX_FMT_ARGB,

    /**
     * packed RGBA 8:8:8:8, 32bits, RGBARGBA...
     */
    AV_PIX_FMT_RGBA,

    /**
     * packed ABGR 8:8:8:8, 32bits, ABGRABGR...
     */
    AV_PIX_FMT_ABGR,

    /**
     * packed BGRA 8:8:8:8, 32bits, BGRABGRA...
     */
    AV_PIX_FMT_BGRA,

    /**
     * Y        , 16bits, big-endian
     */
    AV_PIX_FMT_GRAY16BE,

    /**
     * Y        , 16bits, little-endian
     */
    AV_PIX_FMT_GRAY16LE,

    /**
     * planar YUV 4:4:0 (1 Cr & Cb sample per 1x2 Y samples)
     */
    AV_PIX_FMT_YUV440P,

    /**
     * planar YUV 4:4:0 full scale (JPEG), deprecated in favor of AV_PIX_FMT_YUV440P and setting color_range
     */
    AV_PIX_FMT_YUVJ440P,

    /**
     * planar YUV 4:2:0, 20bits, (1 Cr & Cb sample per 2x2 Y & A samples)
     */
    AV_PIX_FMT_YUVA420P,

    /**
     * packed RGB 16:16:16, 48bits, 16R, 16G, 16B, big-endian
     */
    AV_PIX_FMT_RGB48BE,

    /**
     * packed RGB 16:16:16, 48bits, 16R, 16G, 16B, little-endian
     */
    AV_PIX_FMT_RGB48LE,

    /**
     * packed RGB 5:6:5, 16bits, (msb)   5R 6G 5B(lsb), big-endian
     */
    AV_PIX_FMT_RGB565BE,

    /**
     * packed RGB 5:6:5, 16bits, (msb)   5R 6G 5B(lsb), little-endian
     */
    AV_PIX_FMT_RGB565LE,

    /**
     * packed RGB 5:5:5, 16bits, (msb)1X 5R 5G 5B(lsb), big-endian, X=unused/undefined
     */
    AV_PIX_FMT_RGB555BE,

    /**
     * packed RGB 5:5:5, 16bits, (msb)1X 5R 5G 5B(lsb), little-endian, X=unused/undefined
     */
    AV_PIX_FMT_RGB555LE,

    /**
     * packed BGR 5:6:5, 16bits, (msb)   5B 6G 5R(lsb), big-endian
     */
    AV_PIX_FMT_BGR565BE,

    /**
     * packed BGR 5:6:5, 16bits, (msb)   5B 6G 5R(lsb), little-endian
     */
    AV_PIX_FMT_BGR565LE,

    /**
     * packed BGR 5:5:5, 16bits, (msb)1X 5B 5G 5R(lsb), big-endian, X=unused/undefined
     */
    AV_PIX_FMT_BGR555BE,

    /**
     * packed BGR 5:5:5, 16bits, (msb)1X 5B 5G 5R(lsb), little-endian, X=unused/undefined
     */
    AV_PIX_FMT_BGR555LE,

    /**
     * HW acceleration through VA API, data[3] contains a VASurfaceID
     */
    AV_PIX_FMT_VAAPI,

    /**
     * planar YUV 4:2:0, 24bits, (1 Cr & Cb sample per 2x2 Y samples), little-endian
     */
    AV_PIX_FMT_YUV420P16LE,

    /**
     * planar YUV 4:2:0, 24bits, (1 Cr & Cb sample per 2x2 Y samples), big-endian
     */
    AV_PIX_FMT_YUV420P16BE,

    /**
     * planar YUV 4:2:2, 32bits, (1 Cr & Cb sample per 2x1 Y samples), little-endian
     */
    AV_PIX_FMT_YUV422P16LE,

    /**
     * planar YUV 4:2:2, 32bits, (1 Cr & Cb sample per 2x1 Y samples), big-endian
     */
    AV_PIX_FMT_YUV422P16BE,

    /**
     * planar YUV 4:4:4, 48bits, (1 Cr & Cb sample per 1x1 Y samples), little-endian
     */
    AV_PIX_FMT_YUV444P16LE,

    /**
     * planar YUV 4:4:4, 48bits, (1 Cr & Cb sample per 1x1 Y samples), big-endian
     */
    AV_PIX_FMT_YUV444P16BE,

    /**
     * HW decoding through DXVA2, Picture.data[3] contains a LPDIRECT3DSURFACE9 pointer
     */
    AV_PIX_FMT_DXVA2_VLD,

    /**
     * packed RGB 4:4:4, 16bits, (msb)4X 4R 4G 4B(lsb), little-endian, X=unused/undefined
     */
    AV_PIX_FMT_RGB444LE,

    /**
     * packed RGB 4:4:4, 16bits, (msb)4X 4R 4G 4B(lsb), big-endian, X=unused/undefined
     */
    AV_PIX_FMT_RGB444BE,

    /**
     * packed BGR 4:4:4, 16bits, (msb)4X 4B 4G 4R(lsb), little-endian, X=unused/undefined
     */
    AV_PIX_FMT_BGR444LE,

    /**
     * packed BGR 4:4:4, 16bits, (msb)4X 4B 4G 4R(lsb), big-endian, X=unused/undefined
     */
    AV_PIX_FMT_BGR444BE,

    /**
     * 8bit gray, 8bit alpha
     */
    AV_PIX_FMT_YA8,

    /**
     * 8bit gray, 8bit alpha
     */
    AV_PIX_FMT_Y400A,

    /**
     * 8bit gray, 8bit alpha
     */
    AV_PIX_FMT_GRAY8A,

    /**
     * packed RGB 16:16:16, 48bits, 16B, 16G, 16R, big-endian
     */
    AV_PIX_FMT_BGR48BE,

    /**
     * packed RGB 16:16:16, 48bits, 16B, 16G, 16R, little-endian
     */
    AV_PIX_FMT_BGR48LE,

    /**
     * planar YUV 4:2:0, 13.5bits, (1 Cr & Cb sample per 2x2 Y samples)
     */
    AV_PIX_FMT_YUV420P9BE,
    /**
     * planar YUV 4:2:0, 13.5bits, (1 Cr & Cb sample per 2x2 Y samples)
     */
    AV_PIX_FMT_YUV420P9LE,
    /**
     * planar YUV 4:2:0, 15bits, (1 Cr & Cb sample per 2x2 Y samples)
     */
    AV_PIX_FMT_YUV420P10BE,
    /**
     * planar YUV 4:2:0, 15bits, (1 Cr & Cb sample per 2x2 Y samples)
     */
    AV_PIX_FMT_YUV420P10LE,
    /**
     * planar YUV 4:2:2, 20bits, (1 Cr & Cb sample per 2x1 Y samples)
     */
    AV_PIX_FMT_YUV422P10BE,
    /**
     * planar YUV 4:2:2, 20bits, (1 Cr & Cb sample per 2x1 Y samples)
     */
    AV_PIX_FMT_YUV422P10LE,
    /**
     * planar YUV 4:4:4, 27bits, (1 Cr & Cb sample per 1x1 Y samples)
     */
    AV_PIX_FMT_YUV444P9BE,
    /**
     * planar YUV 4:4:4, 27bits, (1 Cr & Cb sample per 1x1 Y samples)
     */
    AV_PIX_FMT_YUV444P9LE,
    /**
     * planar YUV 4:4:4, 30bits, (1 Cr & Cb sample per 1x1 Y samples)
     */
    AV_PIX_FMT_YUV444P10BE,
    /**
     * planar YUV 4:4:4, 30bits, (1 Cr & Cb sample per 1x1 Y samples)
     */
    AV_PIX_FMT_YUV444P10LE,
    /**
     * planar YUV 4:2:2, 18bits, (1 Cr & Cb sample per 2x1 Y samples)
     */
    AV_PIX_FMT_YUV422P9BE,
    /**
     * planar YUV 4:2:2, 18bits, (1 Cr & Cb sample per 2x1 Y samples)
     */
    AV_PIX_FMT_YUV422P9LE,
    /**
     * planar GBR 4:4:4 24bits
     */
    AV_PIX_FMT_GBRP,
    /**
     * planar GBR 4:4:4 24bits
     */
    AV_PIX_FMT_GBR24P,
    /**
     * planar GBR 4:4:4 27bits
     */
    AV_PIX_FMT_GBRP9BE,
    /**
     * planar GBR 4:4:4 27bits
     */
    AV_PIX_FMT_GBRP9LE,
    /**
     * planar GBR 4:4:4 30bits
     */
    AV_PIX_FMT_GBRP10BE,
    /**
     * planar GBR 4:4:4 30bits
     */
    AV_PIX_FMT_GBRP10LE,
    /**
     * planar GBR 4:4:4 48bits
     */
    AV_PIX_FMT_GBRP16BE,
    /**
     * planar GBR 4:4:4 48bits
     */
    AV_PIX_FMT_GBRP16LE,
    /**
     * planar YUV 4:2:2 24bits, (1 Cr & Cb sample per 2x1 Y & A samples)
     */
    AV_PIX_FMT_YUVA422P,
    /**
     * planar YUV 4:4:4 32bits, (1 Cr & Cb sample per 1x1 Y & A samples)
     */
    AV_PIX_FMT_YUVA444P,
    /**
     * planar YUV 4:2:0 22.5bits, (1 Cr & Cb sample per 2x2 Y & A samples)
     */
    AV_PIX_FMT_YUVA420P9BE,
    /**
     * planar YUV 4:2:0 22.5bits, (1 Cr & Cb sample per 2x2 Y & A samples)
     */
    AV_PIX_FMT_YUVA420P9LE,
    /**
     * planar YUV 4:2:2 27bits, (1 Cr & Cb sample per 2x1 Y & A samples)
     */
    AV_PIX_FMT_YUVA422P9BE,
    /**
     * planar YUV 4:2:2 27bits, (1 Cr & Cb sample per 2x1 Y & A samples)
     */
    AV_PIX_FMT_YUVA422P9LE,
    /**
     * planar YUV 4:4:4 36bits, (1 Cr & Cb sample per 1x1 Y & A samples)
     */
    AV_PIX_FMT_YUVA444P9BE,
    /**
     * planar YUV 4:4:4 36bits, (1 Cr & Cb sample per 1x1 Y & A samples)
     */
    AV_PIX_FMT_YUVA444P9LE,
    /**
     * planar YUV 4:2:0 25bits, (1 Cr & Cb sample per 2x2 Y & A samples, big-endian)
     */
    AV_PIX_FMT_YUVA420P10BE,
    /**
     * planar YUV 4:2:0 25bits, (1 Cr & Cb sample per 2x2 Y & A samples, little-endian)
     */
    AV_PIX_FMT_YUVA420P10LE,
    /**
     * planar YUV 4:2:2 30bits, (1 Cr & Cb sample per 2x1 Y & A samples, big-endian)
     */
    AV_PIX_FMT_YUVA422P10BE,
    /**
     * planar YUV 4:2:2 30bits, (1 Cr & Cb sample per 2x1 Y & A samples, little-endian)
     */
    AV_PIX_FMT_YUVA422P10LE,
    /**
     * planar YUV 4:4:4 40bits, (1 Cr & Cb sample per 1x1 Y & A samples, big-endian)
     */
    AV_PIX_FMT_YUVA444P10BE,
    /**
     * planar YUV 4:4:4 40bits, (1 Cr & Cb sample per 1x1 Y & A samples, little-endian)
     */
    AV_PIX_FMT_YUVA444P10LE,
    /**
     * planar YUV 4:2:0 40bits, (1 Cr & Cb sample per 2x2 Y & A samples, big-endian)
     */
    AV_PIX_FMT_YUVA420P16BE,
    /**
     * planar YUV 4:2:0 40bits, (1 Cr & Cb sample per 2x2 Y & A samples, little-endian)
     */
    AV_PIX_FMT_YUVA420P16LE,
    /**
     * planar YUV 4:2:2 48bits, (1 Cr & Cb sample per 2x1 Y & A samples, big-endian)
     */
    AV_PIX_FMT_YUVA422P16BE,
    /**
     * planar YUV 4:2:2 48bits, (1 Cr & Cb sample per 2x1 Y & A samples, little-endian)
     */
    AV_PIX_FMT_YUVA422P16LE,
    /**
     * planar YUV 4:4:4 64bits, (1 Cr & Cb sample per 1x1 Y & A samples, big-endian)
     */
    AV_PIX_FMT_YUVA444P16BE,
    /**
     * planar YUV 4:4:4 64bits, (1 Cr & Cb sample per 1x1 Y & A samples, little-endian)
     */
    AV_PIX_FMT_YUVA444P16LE,

    /**
     * HW acceleration through VDPAU, Picture.data[3] contains a VdpVideoSurface
     */
    AV_PIX_FMT_VDPAU,
    /**
     * packed XYZ 4:4:4, 12 bits per component, little-endian
     */
    AV_PIX_FMT_XYZ12LE,
    /**
     * packed XYZ 4:4:4, 12 bits per component, big-endian
     */
    AV_PIX_FMT_XYZ12BE,
    /**
     * interleaved chroma YUV 4:2:2, 16bits, 1 plane for Y and 1 plane for the UV components, which are interleaved (first byte U and the following byte V)
     */
    AV_PIX_FMT_NV16,
    /**
     * interleaved chroma YUV 4:2:2, 20bits, 1 plane for Y and 1 plane for the UV components, which are interleaved (first byte U and the following byte V), little-endian
     */
    AV_PIX_FMT_NV20LE,
    /**
     * interleaved chroma YUV 4:2:2, 20bits, 1 plane for Y and 1 plane for the UV components, which are interleaved (first byte U and the following byte V), big-endian
     */
    AV_PIX_FMT_NV20BE,
    /**
     * packed RGBA 16:16:16:16, 64bits, 16R, 16G, 16B, 16A, big-endian
     */
    AV_PIX_FMT_RGBA64BE,
    /**
     * packed RGBA 16:16:16:16, 64bits, 16R, 16G, 16B, 16A, little-endian
     */
    AV_PIX_FMT_RGBA64LE,
    /**
     * packed RGBA 16:16:16:16, 64bits, 16B, 16G, 16R, 16A, big-endian
     */
    AV_PIX_FMT_BGRA64BE,
    /**
     * packed RGBA 16:16:16:16, 64bits, 16B, 16G, 16R, 16A, little-endian
     */
    AV_PIX_FMT_BGRA64LE,
    /**
     * packed YUV 4:2:2, 16bits, Y0 Cr Y1 Cb
     */
    AV_PIX_FMT_YVYU422,

    /**
     * 16 bits gray, 16 bits alpha (big-endian)
     */
    AV_PIX_FMT_YA16BE,
    
    /**
     * 16 bits gray, 16 bits alpha (little-endian)
     */
    AV_PIX_FMT_YA16LE,
    
    /**
     * planar GBRA 4:4:4:4 32bits
     */
    AV_PIX_FMT_GBRAP,
    /**
     * planar GBRA 4:4:4:4 64bits, big-endian
     */
    AV_PIX_FMT_GBRAP16BE,
    /**
     * planar GBRA 4:4:4:4 64bits, little-endian
     */
    AV_PIX_FMT_GBRAP16LE,
    /**
     * HW acceleration through QSV, data[3] contains a pointer to the mfxFrameSurface1 structure.
     */
    AV_PIX_FMT_QSV,
    /**
     * HW acceleration though MMAL, data[3] contains a pointer to the MMAL_BUFFER_HEADER_T structure.
     */
    AV_PIX_FMT_MMAL,
    /**
     * HW decoding through Direct3D11 via old API, Picture.data[3] contains a ID3D11VideoDecoderOutputView pointer
     */
    AV_PIX_FMT_D3D11VA_VLD,
    /**
     * HW acceleration through CUDA. data[i] contain CUdeviceptr pointers exactly as for system memory frames.
     */
    AV_PIX_FMT_CUDA,
    
    /**
     * packed RGB 8:8:8, 32bits, XRGB...   X=unused/undefined
     */
    AV_PIX_FMT_0RGB,
    
    /**
     * packed RGB 8:8:8, 32bits, RGBX...   X=unused/undefined
     */
    AV_PIX_FMT_RGB0,
    
    /**
     * packed BGR 8:8:8, 32bits, XBGR...   X=unused/undefined
     */
    AV_PIX_FMT_0BGR,
    
    /**
     * packed BGR 8:8:8, 32bits, BGRX...   X=unused/undefined
     */
    AV_PIX_FMT_BGR0,
    
    /**
     * planar YUV 4:2:0,18bits, (1 Cr & Cb sample per 2x2 Y samples), big-endian
     */
    AV_PIX_FMT_YUV420P12BE,
    
    /**
     * planar YUV 4:2:0,18bits, (1 Cr & Cb sample per 2x2 Y samples), little-endian
     */
    AV_PIX_FMT_YUV420P12LE,
    
    /**
     * planar YUV 4:2:0,21bits, (1 Cr & Cb sample per 2x2 Y samples), big-endian
     */
    AV_PIX_FMT_YUV420P14BE,
    
    /**
     * planar YUV 4:2:0,21bits, (1 Cr & Cb sample per 2x2 Y samples), little-endian
     */
    AV_PIX_FMT_YUV420P14LE,
    
    /**
     * planar YUV 4:2:2,24bits, (1 Cr & Cb sample per 2x1 Y samples), big-endian
     */
    AV_PIX_FMT_YUV422P12BE,
    
    /**
     * planar YUV 4:2:2,24bits, (1 Cr & Cb sample per 2x1 Y samples), little-endian
     */
    AV_PIX_FMT_YUV422P12LE,
    
    /**
     * planar YUV 4:2:2,28bits, (1 Cr & Cb sample per 2x1 Y samples), big-endian
     */
    AV_PIX_FMT_YUV422P14BE,
    
    /**
     * planar YUV 4:2:2,28bits, (1 Cr & Cb sample per 2x1 Y samples), little-endian
     */
    AV_PIX_FMT_YUV422P14LE,
    
    /**
     * planar YUV 4:4:4,36bits, (1 Cr & Cb sample per 1x1 Y samples), big-endian
     */
    AV_PIX_FMT_YUV444P12BE,
    
    /**
     * planar YUV 4:4:4,36bits, (1 Cr & Cb sample per 1x1 Y samples), little-endian
     */
    AV_PIX_FMT_YUV444P12LE,
    
    /**
     * planar YUV 4:4:4,42bits, (1 Cr & Cb sample per 1x1 Y samples), big-endian
     */
    AV_PIX_FMT_YUV444P14BE,
    
    /**
     * planar YUV 4:4:4,42bits, (1 Cr & Cb sample per 1x1 Y samples), little-endian
     */
    AV_PIX_FMT_YUV444P14LE,
    
    /**
     * planar GBR 4:4:4 36bits
     */
    AV_PIX_FMT_GBRP12BE,
    
    /**
     * planar GBR 4:4:4 36bits
     */
    AV_PIX_FMT_GBRP12LE,
    
    /**
     * planar GBR 4:4:4 42bits
     */
    AV_PIX_FMT_GBRP14BE,
    
    /**
     * planar GBR 4:4:4 42bits
     */
    AV_PIX_FMT_GBRP14LE,
    
    /**
     * planar YUV 4:1:1, 12bits (1 Cr & Cb sample per 4x1 Y samples) full scale (JPEG), deprecated in favor of AV_PIX_FMT_YUV411P and setting color_range
     */
    AV_PIX_FMT_YUVJ411P,

    /**
     * bayer, BGBG..(odd line), GRGR..(even line), 8-bit samples
     */
    AV_PIX_FMT_BAYER_BGGR8, 

    /**
     * bayer, RGRG..(odd line), GBGB..(even line), 8-bit samples
     */
    AV_PIX_FMT_BAYER_RGGB8, 

    /**
     * bayer, GBGB..(odd line), RGRG..(even line), 8-bit samples
     */
    AV_PIX_FMT_BAYER_GBRG8, 

    /**
     * bayer, GRGR..(odd line), BGBG..(even line), 8-bit samples
     */
    AV_PIX_FMT_BAYER_GRBG8,

    /**
     * bayer, BGBG..(odd line), GRGR..(even line), 16-bit samples, little-endian
     */
    AV_PIX_FMT_BAYER_BGGR16LE,

    /**
     * bayer, BGBG..(odd line), GRGR..(even line), 16-bit samples, big-endian
     */
    AV_PIX_FMT_BAYER_BGGR16BE,

    /**
     * bayer, RGRG..(odd line), GBGB..(even line), 16-bit samples, little-endian
     */
    AV_PIX_FMT_BAYER_RGGB16LE,

    /**
     * bayer, RGRG..(odd line), GBGB..(even line), 16-bit samples, big-endian
     */
    AV_PIX_FMT_BAYER_RGGB16BE,

    /**
     * bayer, GBGB..(odd line), RGRG..(even line), 16-bit samples, little-endian
     */
    AV_PIX_FMT_BAYER_GBRG16LE,

    /**
     * bayer, GBGB..(odd line), RGRG..(even line), 16-bit samples, big-endian
     */
    AV_PIX_FMT_BAYER_GBRG16BE,

    /**
     * bayer, GRGR..(odd line), BGBG..(even line), 16-bit samples, little-endian
     */
    AV_PIX_FMT_BAYER_GRBG16LE,

    /**
     * bayer, GRGR..(odd line), BGBG..(even line), 16-bit samples, big-endian
     */
    AV_PIX_FMT_BAYER_GRBG16BE,

    /**
     * planar YUV 4:4:0,20bits, (1 Cr & Cb sample per 1x2 Y samples), little-endian
     */
    AV_PIX_FMT_YUV440P10LE,
    
    /**
     * planar YUV 4:4:0,20bits, (1 Cr & Cb sample per 1x2 Y samples), big-endian
     */
    AV_PIX_FMT_YUV440P10BE,
    
    /**
     * planar YUV 4:4:0,24bits, (1 Cr & Cb sample per 1x2 Y samples), little-endian
     */
    AV_PIX_FMT_YUV440P12LE,
    
    /**
     * planar YUV 4:4:0,24bits, (1 Cr & Cb sample per 1x2 Y samples), big-endian
     */
    AV_PIX_FMT_YUV440P12BE,
    
    /**
     * packed AYUV 4:4:4,64bits (1 Cr & Cb sample per 1x1 Y & A samples), little-endian
     */
    AV_PIX_FMT_AYUV64LE,
    
    /**
     * packed AYUV 4:4:4,64bits (1 Cr & Cb sample per 1x1 Y & A samples), big-endian
     */
    AV_PIX_FMT_AYUV64BE,

    /**
     * hardware decoding through Videotoolbox
     */
    AV_PIX_FMT_VIDEOTOOLBOX,

    /**
     * like NV12, with 10bpc data, 16-bit little-endian
     */
    AV_PIX_FMT_P010LE,

    /**
     * like NV12, with 10bpc data, 16-bit big-endian
     */
    AV_PIX_FMT_P010BE,

    /**
     * planar GBR 4:4:4:4 48bpp
     */
    AV_PIX_FMT_GBRAP12BE,
    
    /**
     * planar GBR 4:4:4:4 48bpp
     */
    AV_PIX_FMT_GBRAP12LE,
    
    /**
     * planar GBR 4:4:4:4 40bpp
     */
    AV_PIX_FMT_GBRAP10BE,

    /**
     * planar GBR 4:4:4:4 40bpp
     */
    AV_PIX_FMT_GBRAP10LE,

    /**
     * hardware decoding through MediaCodec
     */
    AV_PIX_FMT_MEDIACODEC,

    /**
     * Y       , 12bpp, big-endian
     */
    AV_PIX_FMT_GRAY12BE,
    
    /**
     * Y       , 12bpp, little-endian
     */
    AV_PIX_FMT_GRAY12LE,
    
    /**
     * Y       , 10bpp, big-endian
     */
    AV_PIX_FMT_GRAY10BE,
    
    /**
     * Y       , 10bpp, little-endian
     */
    AV_PIX_FMT_GRAY10LE,

    /**
     * like NV12, with 16bpc data, 16-bit little-endian
     */
    AV_PIX_FMT_P016LE,
    
    /**
     * like NV12, with 16bpc data, 16-bit big-endian
     */
    AV_PIX_FMT_P016BE,

    /**
     * HW surfaces for Direct3D11.
     *<p>
     * This is preferred over the legacy AV_PIX_FMT_D3D11VA_VLD. The new D3D11
     * hwaccel API and filtering support AV_PIX_FMT_D3D11 only.
     *</p>
     *<p>
     * data[0] contains a ID3D11Texture2D pointer, and data[1] contains the texture array index of the frame as intptr_t if the ID3D11Texture2D is an array texture (or always 0 if it's a normal texture).
     *</p>
     */
    AV_PIX_FMT_D3D11,


    /**
     * Y       , 9bpp, big-endian
     */
    AV_PIX_FMT_GRAY9BE,
    
    /**
     * Y       , 9bpp, little-endian
     */
    AV_PIX_FMT_GRAY9LE,

    /**
     * IEEE-754 single precision planar GBR 4:4:4,     96bpp, big-endian
     */
    AV_PIX_FMT_GBRPF32BE,

    /**
     * IEEE-754 single precision planar GBR 4:4:4,     96bpp, little-endian
     */
    AV_PIX_FMT_GBRPF32LE,

    /**
     * IEEE-754 single precision planar GBRA 4:4:4:4, 128bpp, big-endian
     */
    AV_PIX_FMT_GBRAPF32BE,

    /**
     * IEEE-754 single precision planar GBRA 4:4:4:4, 128bpp, little-endian
     */
    AV_PIX_FMT_GBRAPF32LE,

    /**
     * DRM-managed buffers exposed through PRIME buffer sharing.
     *<p>
     * data[0] points to an AVDRMFrameDescriptor.
     *</p>
     */
    AV_PIX_FMT_DRM_PRIME,

    /**
     *  Hardware surfaces for OpenCL.
     *<p>
     * data[i] contain 2D image objects (typed in C as cl_mem, used in OpenCL as image2d_t) for each plane of the surface.
     *</p>
     */
    AV_PIX_FMT_OPENCL,

    /**
     * Y       , 14bpp, big-endian
     */
    AV_PIX_FMT_GRAY14BE,

    /**
     * Y       , 14bpp, little-endian
     */
    AV_PIX_FMT_GRAY14LE,

    /**
     * IEEE-754 single precision Y, 32bpp, big-endian
     */
    AV_PIX_FMT_GRAYF32BE,

    /**
     * IEEE-754 single precision Y, 32bpp, little-endian
     */
    AV_PIX_FMT_GRAYF32LE,

    /**
     * planar YUV 4:2:2,24bits, (1 Cr & Cb sample per 2x1 Y & A samples), big-endian
     */
    AV_PIX_FMT_YUVA422P12BE,

    /**
     * planar YUV 4:2:2,24bits, (1 Cr & Cb sample per 2x1 Y & A samples), little-endian
     */
    AV_PIX_FMT_YUVA422P12LE,

    /**
     * planar YUV 4:4:4,36bits, (1 Cr & Cb sample per 1x1 Y & A samples), big-endian
     */
    AV_PIX_FMT_YUVA444P12BE,

    /**
     * planar YUV 4:4:4,36bits, (1 Cr & Cb sample per 1x1 Y & A samples), little-endian
     */
    AV_PIX_FMT_YUVA444P12LE,

    /**
     * interleaved chroma YUV 4:4:4, 24bits, 1 plane for Y and 1 plane for the UV components, which are interleaved (first byte U and the following byte V)
     */
    AV_PIX_FMT_NV24,
    
    /**
     * as above, but U and V bytes are swapped
     */
    AV_PIX_FMT_NV42,

    /**
     * Vulkan hardware images.
     *<p>
     * data[0] points to an AVVkFrame
     *</p>
     */
    AV_PIX_FMT_VULKAN,

    /**
     * packed YUV 4:2:2 like YUYV422, 20bpp, data in the high bits, big-endian
     */
    AV_PIX_FMT_Y210BE,

    /**
     * packed YUV 4:2:2 like YUYV422, 20bpp, data in the high bits, little-endian
     */
    AV_PIX_FMT_Y210LE,

    /**
     * packed RGB 10:10:10, 30bpp, (msb)2X 10R 10G 10B(lsb), little-endian, X=unused/undefined
     */
    AV_PIX_FMT_X2RGB10LE,

    /**
     * packed RGB 10:10:10, 30bpp, (msb)2X 10R 10G 10B(lsb), big-endian, X=unused/undefined
     */
    AV_PIX_FMT_X2RGB10BE,

    /**
     * packed BGR 10:10:10, 30bpp, (msb)2X 10B 10G 10R(lsb), little-endian, X=unused/undefined
     */
    AV_PIX_FMT_X2BGR10LE,

    /**
     * packed BGR 10:10:10, 30bpp, (msb)2X 10B 10G 10R(lsb), big-endian, X=unused/undefined
     */
    AV_PIX_FMT_X2BGR10BE,

    /**
     * interleaved chroma YUV 4:2:2, 20bpp, data in the high bits, big-endian
     */
    AV_PIX_FMT_P210BE,

    /**
     * interleaved chroma YUV 4:2:2, 20bpp, data in the high bits, little-endian
     */
    AV_PIX_FMT_P210LE,

    /**
     * interleaved chroma YUV 4:4:4, 30bpp, data in the high bits, big-endian
     */
    AV_PIX_FMT_P410BE,

    /**
     * interleaved chroma YUV 4:4:4, 30bpp, data in the high bits, little-endian
     */
    AV_PIX_FMT_P410LE,

    /**
     * interleaved chroma YUV 4:2:2, 32bpp, big-endian
     */
    AV_PIX_FMT_P216BE,

    /**
     * interleaved chroma YUV 4:2:2, 32bpp, little-endian
     */
    AV_PIX_FMT_P216LE,

    /**
     * interleaved chroma YUV 4:4:4, 48bpp, big-endian
     */
    AV_PIX_FMT_P416BE,

    /**
     * interleaved chroma YUV 4:4:4, 48bpp, little-endian
     */
    AV_PIX_FMT_P416LE,

    /**
     * packed VUYA 4:4:4, 32bpp, VUYAVUYA...
     */
    AV_PIX_FMT_VUYA,

    /**
     * IEEE-754 half precision packed RGBA 16:16:16:16,    64bpp, big-endian
     */
    AV_PIX_FMT_RGBAF16BE,

    /**
     * IEEE-754 half precision packed RGBA 16:16:16:16,    64bpp, little-endian
     */
    AV_PIX_FMT_RGBAF16LE,
    
    /**
     * packed VUYX 4:4:4, 32bpp, Variant of VUYA where alpha channel is left undefined
     */
    AV_PIX_FMT_VUYX,

    /**
     * like NV12, with 12bpc data, 16-bit little-endian
     */
    AV_PIX_FMT_P012LE,

    /**
     * like NV12, with 12bpc data, 16-bit big-endian
     */
    AV_PIX_FMT_P012BE,

    /**
     * packed YUV 4:2:2 like YUYV422, 24bpp, data in the high bits, big-endian
     */
    AV_PIX_FMT_Y212BE,

    /**
     * packed YUV 4:2:2 like YUYV422, 24bpp, data in the high bits, little-endian
     */
    AV_PIX_FMT_Y212LE,

    /**
     * packed XVYU 4:4:4, 32bpp, (msb)2X 10V 10Y 10U(lsb), big-endian, X=unused/undefined
     */
    AV_PIX_FMT_XV30BE,

    /**
     * packed XVYU 4:4:4, 32bpp, (msb)2X 10V 10Y 10U(lsb), little-endian, X=unused/undefined
     */
    AV_PIX_FMT_XV30LE,

    /**
     * packed XVYU 4:4:4, 48bpp, data in the high bits, big-endian
     */
    AV_PIX_FMT_XV36BE,

    /**
     * packed XVYU 4:4:4, 48bpp, data in the high bits, little-endian
     */
    AV_PIX_FMT_XV36LE,

    /**
     * IEEE-754 single precision packed RGB 32:32:32,      96bpp, big-endian
     */
    AV_PIX_FMT_RGBF32BE,

    /**
     * IEEE-754 single precision packed RGB 32:32:32,      96bpp, little-endian
     */
    AV_PIX_FMT_RGBF32LE,

    /**
     * IEEE-754 single precision packed RGBA 32:32:32:32, 128bpp, big-endian
     */
    AV_PIX_FMT_RGBAF32BE,

    /**
     * IEEE-754 single precision packed RGBA 32:32:32:32, 128bpp, little-endian
     */
    AV_PIX_FMT_RGBAF32LE,

    /**
     * interleaved chroma YUV 4:2:2, 24bpp, data in the high bits, big-endian
     */
    AV_PIX_FMT_P212BE,

    /**
     * interleaved chroma YUV 4:2:2, 24bpp, data in the high bits, little-endian
     */
    AV_PIX_FMT_P212LE,

    /**
     * interleaved chroma YUV 4:4:4, 36bpp, data in the high bits, big-endian
     */
    AV_PIX_FMT_P412BE,

    /**
     * interleaved chroma YUV 4:4:4, 36bpp, data in the high bits, little-endian
     */
    AV_PIX_FMT_P412LE,

    /**
     * planar GBRA 4:4:4:4 56bpp, big-endian
     */
    AV_PIX_FMT_GBRAP14BE,

    /**
     * planar GBRA 4:4:4:4 56bpp, little-endian
     */
    AV_PIX_FMT_GBRAP14LE,

    /**
     * Hardware surfaces for Direct3D 12.
     *<p>
     * data[0] contains a ID3D12Resource pointer, and data[1] contains the texture array index of the frame as intptr_t if
     * the ID3D12Resource is an array texture (or always 0 if it's a normal texture).
     *</p>
     */
    AV_PIX_FMT_D3D12,

    /**
     * In FFmpeg this is the number of formats, not a format. toPixelFormat on it works only if
     * PixelFormat has a constant named NB.
     */
    AV_PIX_FMT_NB;

    /**
     * The number comes from the native side, so it need not equal ordinal(). In FFmpeg's header
     * Y400A and GRAY8A share YA8's number and GBR24P shares GBRP's. Store and compare this value,
     * never the ordinal.
     */
    @Override
    public native int value();
    
    /**
     * Because several constants can share one native number, such a number matches more than one
     * constant here. JNI.enumFromValue decides which one is returned.
     */
    public static AVPixelFormat fromValue(int id) {
        return JNI.enumFromValue(id, values());
    }
    
    /**
     * The mapping is by name only: a PixelFormat named X resolves to AV_PIX_FMT_X. For example, a
     * PixelFormat named NV12 gives AV_PIX_FMT_NV12. A null argument throws NullPointerException
     * when name() is called.
     */
    public static AVPixelFormat fromPixelFormat(PixelFormat pixelFormat) {
        for (AVPixelFormat fmt : values()) {
            // The five deprecated full-range constants are never returned. A PixelFormat whose
            // name matches one of them ends in the exception below.
            if (fmt.isDeprecatedFullRange())
                continue;
            
            // Names are unique within an enum, so at most one constant matches. Renaming a
            // constant in either enum breaks the pair without any compile error.
            if (fmt.name().equals("AV_PIX_FMT_" + pixelFormat.name()))
                return fmt;
        }
        
        // Reached when no name matches, or when the only match is a deprecated full-range
        // constant.
        throw new IllegalArgumentException("Unsupported pixel format " + pixelFormat);
    }
    
    /**
     * This is the inverse of fromPixelFormat and relies on the same name rule.
     */
    public PixelFormat toPixelFormat() {
        // AV_PIX_FMT_NONE has no PixelFormat. Callers get null here and must handle it.
        if (this == AV_PIX_FMT_NONE)
            return null;
        
        // Callers holding such a constant can convert it with toMPEGRange() first. The full-range
        // meaning is then lost from the format and has to be carried separately, for example in
        // the frame's color_range.
        if (isDeprecatedFullRange())
            throw new IllegalArgumentException("Cannot convert deprecated full range pixel format: " + this);
        
        // "AV_PIX_FMT_".length() is 11, so AV_PIX_FMT_GRAY16LE becomes "GRAY16LE". valueOf throws
        // IllegalArgumentException when PixelFormat has no constant of that name; this includes
        // any constant added here without a counterpart there.
        return PixelFormat.valueOf(name().substring("AV_PIX_FMT_".length()));
    }
    
    /**
     * The set of five formats must stay identical to the cases in toMPEGRange. A constant listed
     * only here passes that method's check and then throws at its end.
     */
    public boolean isDeprecatedFullRange() {
        // There is no default branch: every constant not listed falls out of the switch and
        // returns false.
        switch (this) {
            case AV_PIX_FMT_YUVJ420P:
            case AV_PIX_FMT_YUVJ422P:
            case AV_PIX_FMT_YUVJ444P:
            case AV_PIX_FMT_YUVJ440P:
            case AV_PIX_FMT_YUVJ411P:
                return true;
        }
        
        return false;
    }
    
    /**
     * Maps a deprecated full-range constant to the one with the same layout and the "J" dropped;
     * for example, AV_PIX_FMT_YUVJ420P gives AV_PIX_FMT_YUV420P.
     */
    public AVPixelFormat toMPEGRange() {
        // For any other constant this throws IllegalStateException, not IllegalArgumentException.
        Preconditions.checkState(isDeprecatedFullRange());
        
        switch (this) {
            case AV_PIX_FMT_YUVJ420P:
                return AV_PIX_FMT_YUV420P;
            case AV_PIX_FMT_YUVJ422P:
                return AV_PIX_FMT_YUV422P;
            case AV_PIX_FMT_YUVJ444P:
                return AV_PIX_FMT_YUV444P;
            case AV_PIX_FMT_YUVJ440P:
                return AV_PIX_FMT_YUV440P;
            case AV_PIX_FMT_YUVJ411P:
                return AV_PIX_FMT_YUV411P;
        }
        
        // Reached only if isDeprecatedFullRange accepts a constant that the switch above does not
        // list.
        throw new IllegalArgumentException("Not a full range pixel format");
    }
}
