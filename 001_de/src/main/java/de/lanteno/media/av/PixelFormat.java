/*
 * Describes raw video pixel layouts. Each constant fixes its color model, whether its samples sit
 * in separate planes, its plane and component counts, its chroma subsampling shifts, a
 * bytes-per-pixel figure, its total bits per pixel and its byte order. The getters return these
 * values. planeWidth and planeHeight turn a full image width or height into the size of one plane
 * by using the subsampling shifts, and getAverageBitsPerPixel spreads the bit total back across
 * the samples. Constants built with ByteOrder.nativeOrder() take the byte order of the running
 * platform when the class is initialized.
 */
package de.lanteno.media.av;

import com.google.common.base.Preconditions;

import java.nio.ByteOrder;

public enum PixelFormat 
{
	/**
	 * The arguments follow the constructor order: color space, planar flag, plane count, component
	 * count, horizontal and vertical chroma shift, bytes per pixel, bits per pixel and byte order.
	 * Here there are three planes, and both shifts of 1 make the chroma planes half width and half
	 * height. The 12 bits per pixel are 8 for luma plus two 8-bit chroma samples shared by four
	 * pixels, 8 + 16 / 4.
	 */
	YUV420P(ColorSpace2.YCbCr,true,3,3,1,1,1,12,ByteOrder.nativeOrder()),
	YUYV422(ColorSpace2.YCbCr,false,0,3,1,0,2,16,ByteOrder.nativeOrder()),
	RGB24(ColorSpace2.RGB,false,0,3,0,0,3,24,ByteOrder.nativeOrder()),
	BGR24(ColorSpace2.RGB,false,0,3,0,0,3,24,ByteOrder.nativeOrder()),
	YUV422P(ColorSpace2.YCbCr,true,3,3,1,0,1,16,ByteOrder.nativeOrder()),
	YUV444P(ColorSpace2.YCbCr,true,3,3,0,0,1,24,ByteOrder.nativeOrder()),
	YUV410P(ColorSpace2.YCbCr,true,3,3,2,2,1,9,ByteOrder.nativeOrder()),
	YUV411P(ColorSpace2.YCbCr,true,3,3,2,0,1,12,ByteOrder.nativeOrder()),
	GRAY8(ColorSpace2.Gray,false,0,1,0,0,0,8,ByteOrder.nativeOrder()),
	UYVY422(ColorSpace2.YCbCr,false,0,3,0,0,0,16,ByteOrder.nativeOrder()),
	UYYVYY411(ColorSpace2.YCbCr,false,0,0,0,0,0,12,ByteOrder.nativeOrder()),
	BGR8(ColorSpace2.RGB,false,0,3,0,0,0,8,ByteOrder.nativeOrder()),
	BGR4(ColorSpace2.RGB,false,0,3,0,0,0,4,ByteOrder.nativeOrder()),
	BGR4_BYTE(ColorSpace2.RGB,false,0,3,0,0,0,8,ByteOrder.nativeOrder()),
	RGB8(ColorSpace2.RGB,false,0,3,0,0,0,8,ByteOrder.nativeOrder()),
	RGB4(ColorSpace2.RGB,false,0,3,0,0,0,4,ByteOrder.nativeOrder()),
	RGB4_BYTE(ColorSpace2.RGB,false,0,3,0,0,0,8,ByteOrder.nativeOrder()),
	NV12(ColorSpace2.YCbCr,true,2,3,1,1,0,12,ByteOrder.nativeOrder()),
	NV21(ColorSpace2.YCbCr,true,2,3,1,1,0,12,ByteOrder.nativeOrder()),
	ARGB(ColorSpace2.RGB,false,0,4,0,0,4,32,ByteOrder.nativeOrder()),
	RGBA(ColorSpace2.RGB,false,0,4,0,0,4,32,ByteOrder.nativeOrder()),
	ABGR(ColorSpace2.RGB,false,0,4,0,0,4,32,ByteOrder.nativeOrder()),
	BGRA(ColorSpace2.RGB,false,0,4,0,0,4,32,ByteOrder.nativeOrder()),
	RGB0(ColorSpace2.RGB,false,0,4,0,0,4,32,ByteOrder.nativeOrder()),
	YUV440P(ColorSpace2.YCbCr,true,3,3,0,1,0,16,ByteOrder.nativeOrder()),
	YUVA420P(ColorSpace2.YCbCr,true,4,4,1,1,1,20,ByteOrder.nativeOrder()),
	/**
	 * Formats with BE or LE in their name fix the byte order instead of using the platform's.
	 */
	RGB48BE(ColorSpace2.RGB,false,0,3,0,0,0,48,ByteOrder.BIG_ENDIAN),
	RGB48LE(ColorSpace2.RGB,false,0,3,0,0,0,48,ByteOrder.LITTLE_ENDIAN),
	RGB565BE(ColorSpace2.RGB,false,0,3,0,0,0,16,ByteOrder.BIG_ENDIAN),
	RGB565LE(ColorSpace2.RGB,false,0,3,0,0,0,16,ByteOrder.LITTLE_ENDIAN),
	RGB555BE(ColorSpace2.RGB,false,0,3,0,0,0,16,ByteOrder.BIG_ENDIAN),
	RGB555LE(ColorSpace2.RGB,false,0,3,0,0,0,16,ByteOrder.LITTLE_ENDIAN),
	BGR565BE(ColorSpace2.RGB,false,0,3,0,0,0,16,ByteOrder.BIG_ENDIAN),
	BGR565LE(ColorSpace2.RGB,false,0,3,0,0,0,16,ByteOrder.LITTLE_ENDIAN),
	BGR555BE(ColorSpace2.RGB,false,0,3,0,0,0,16,ByteOrder.BIG_ENDIAN),
	BGR555LE(ColorSpace2.RGB,false,0,3,0,0,0,16,ByteOrder.LITTLE_ENDIAN),
	YUV420P16LE(ColorSpace2.YCbCr,true,3,3,1,1,2,24,ByteOrder.LITTLE_ENDIAN),
	YUV420P16BE(ColorSpace2.YCbCr,true,3,3,1,1,2,24,ByteOrder.BIG_ENDIAN),
	YUV422P16LE(ColorSpace2.YCbCr,true,3,3,1,0,2,32,ByteOrder.LITTLE_ENDIAN),
	YUV422P16BE(ColorSpace2.YCbCr,true,3,3,1,0,2,32,ByteOrder.BIG_ENDIAN),
	YUV444P12LE(ColorSpace2.YCbCr,true,3,3,0,0,2,36,ByteOrder.LITTLE_ENDIAN),
	YUV444P12BE(ColorSpace2.YCbCr,true,3,3,0,0,2,36,ByteOrder.BIG_ENDIAN),
	YUV444P16LE(ColorSpace2.YCbCr,true,3,3,0,0,2,48,ByteOrder.LITTLE_ENDIAN),
	YUV444P16BE(ColorSpace2.YCbCr,true,3,3,0,0,2,48,ByteOrder.BIG_ENDIAN),
	RGB444BE(ColorSpace2.RGB,false,0,3,0,0,0,16,ByteOrder.BIG_ENDIAN),
	RGB444LE(ColorSpace2.RGB,false,0,3,0,0,0,16,ByteOrder.LITTLE_ENDIAN),
	BGR444BE(ColorSpace2.RGB,false,0,3,0,0,0,16,ByteOrder.BIG_ENDIAN),
	BGR444LE(ColorSpace2.RGB,false,0,3,0,0,0,16,ByteOrder.LITTLE_ENDIAN),
	BGR48BE(ColorSpace2.RGB,false,0,3,0,0,0,48,ByteOrder.BIG_ENDIAN),
	BGR48LE(ColorSpace2.RGB,false,0,3,0,0,0,48,ByteOrder.LITTLE_ENDIAN),
	YUV420P9BE(ColorSpace2.YCbCr,true,3,3,1,1,2,14,ByteOrder.BIG_ENDIAN),
	YUV420P9LE(ColorSpace2.YCbCr,true,3,3,1,1,2,14,ByteOrder.LITTLE_ENDIAN),
	YUV420P10BE(ColorSpace2.YCbCr,true,3,3,1,1,2,15,ByteOrder.BIG_ENDIAN),
	YUV420P10LE(ColorSpace2.YCbCr,true,3,3,1,1,2,15,ByteOrder.LITTLE_ENDIAN),
	YUV422P10BE(ColorSpace2.YCbCr,true,3,3,1,0,2,20,ByteOrder.BIG_ENDIAN),
	YUV422P12LE(ColorSpace2.YCbCr,true,3,3,1,0,2,24,ByteOrder.LITTLE_ENDIAN),
	YUV422P12BE(ColorSpace2.YCbCr,true,3,3,1,0,2,24,ByteOrder.BIG_ENDIAN),
	YUV422P10LE(ColorSpace2.YCbCr,true,3,3,1,0,2,20,ByteOrder.LITTLE_ENDIAN),
	YUV444P9BE(ColorSpace2.YCbCr,true,3,3,0,0,2,27,ByteOrder.BIG_ENDIAN),
	YUV444P9LE(ColorSpace2.YCbCr,true,3,3,0,0,2,27,ByteOrder.LITTLE_ENDIAN),
	YUV444P10BE(ColorSpace2.YCbCr,true,3,3,0,0,2,30,ByteOrder.BIG_ENDIAN),
	YUV444P10LE(ColorSpace2.YCbCr,true,3,3,0,0,2,30,ByteOrder.LITTLE_ENDIAN),
	YUV422P9BE(ColorSpace2.YCbCr,true,3,3,1,0,2,18,ByteOrder.BIG_ENDIAN),
	YUV422P9LE(ColorSpace2.YCbCr,true,3,3,1,0,2,18,ByteOrder.LITTLE_ENDIAN),
	YUVA444P10BE(ColorSpace2.YCbCr,true,4,4,0,0,2,40,ByteOrder.BIG_ENDIAN),
	YUVA444P10LE(ColorSpace2.YCbCr,true,4,4,0,0,2,40,ByteOrder.LITTLE_ENDIAN),
	YUVA444P12BE(ColorSpace2.YCbCr,true,4,4,0,0,2,48,ByteOrder.BIG_ENDIAN),
	YUVA444P12LE(ColorSpace2.YCbCr,true,4,4,0,0,2,48,ByteOrder.LITTLE_ENDIAN),
	ARGB64BE(ColorSpace2.RGB,false,0,4,0,0,0,64,ByteOrder.BIG_ENDIAN),
	RGBA64BE(ColorSpace2.RGB,false,0,4,0,0,0,64,ByteOrder.BIG_ENDIAN),
	RGBA64LE(ColorSpace2.RGB,false,0,4,0,0,0,64,ByteOrder.LITTLE_ENDIAN),
	BGRA64BE(ColorSpace2.RGB,false,0,4,0,0,0,64,ByteOrder.BIG_ENDIAN),
	BGRA64LE(ColorSpace2.RGB,false,0,4,0,0,0,64,ByteOrder.LITTLE_ENDIAN),
	GBR24P(ColorSpace2.RGB,true,3,3,0,0,0,64,ByteOrder.nativeOrder()),
	GBRP10LE(ColorSpace2.RGB,true,3,3,0,0,4,30,ByteOrder.LITTLE_ENDIAN),
	V210(ColorSpace2.YCbCr,false,0,3,0,0,0,20,ByteOrder.LITTLE_ENDIAN),
	YUVA444P16LE(ColorSpace2.YCbCr,true,4,4,0,0,2,64,ByteOrder.LITTLE_ENDIAN),
	AYUV64LE(ColorSpace2.YCbCr,false,0,4,0,0,0,64,ByteOrder.LITTLE_ENDIAN),
	AYUV64BE(ColorSpace2.YCbCr,false,0,4,0,0,0,64,ByteOrder.BIG_ENDIAN),
	P010LE(ColorSpace2.YCbCr,true,2,3,1,1,2,15,ByteOrder.LITTLE_ENDIAN),
	P010BE(ColorSpace2.YCbCr,true,2,3,1,1,2,15,ByteOrder.BIG_ENDIAN),
	GBRP12BE(ColorSpace2.RGB,true,3,3,0,0,2,36,ByteOrder.BIG_ENDIAN),
	GBRP12LE(ColorSpace2.RGB,true,3,3,0,0,2,36,ByteOrder.LITTLE_ENDIAN),
	GBRAP12BE(ColorSpace2.RGB,true,4,4,0,0,2,48,ByteOrder.BIG_ENDIAN),
	GBRAP12LE(ColorSpace2.RGB,true,4,4,0,0,2,48,ByteOrder.LITTLE_ENDIAN),
	GBRAP10BE(ColorSpace2.RGB,true,4,4,0,0,2,48,ByteOrder.BIG_ENDIAN),
	GBRAP10LE(ColorSpace2.RGB,true,4,4,0,0,2,48,ByteOrder.LITTLE_ENDIAN);
	
	private final ColorSpace2 colorSpace;
	private final boolean planar;
	private final int planeCount;
	private final int componentCount;
	/**
	 * A value of zero marks the figure as unknown, and getBytesPerPixel refuses such formats
	 * rather than return it.
	 */
	private final int bytesPerPixel;
	private final int bitsPerPixel;
	private final ByteOrder byteOrder;
	
	/**
	 * Each shift is the log2 of the chroma subsampling factor on its axis, so 1 halves and 2
	 * quarters the chroma size. Unlike the other fields these are public and not final, and the
	 * plane size and average bit methods read their current values.
	 */
	public int chromaShiftX;
	public int chromaShiftY;
	
	private PixelFormat(ColorSpace2 colorSpace, boolean planar, int planeCount, int componentCount, int chromaShiftX, int chromaShiftY, int bytesPerPixel, int bitsPerPixel,ByteOrder byteOrder) {
		this.colorSpace = colorSpace;
		this.planar = planar;
		this.componentCount = componentCount;
		this.planeCount = planeCount;
		this.chromaShiftX = chromaShiftX;
		this.chromaShiftY = chromaShiftY;
		this.bytesPerPixel = bytesPerPixel;
		this.bitsPerPixel = bitsPerPixel;
		this.byteOrder = byteOrder;
	}
	
	public ColorSpace2 getColorSpace() {
		return colorSpace;
	}
	public boolean isPlanar() {
		return planar;
	}
	
	public int getPlaneCount() {
		return planeCount;
	}
	
	/**
	 * Plane 0 keeps the full size, and planes 1 to 3 are divided by 2^chromaShiftX with rounding
	 * up. For example, YUV420P with width 1921 gives (1921 + 2 - 1) >> 1 = 961, so an odd last
	 * column still gets a chroma sample. A plane outside 0 to 3 throws IllegalArgumentException.
	 */
	public int planeWidth(int plane, int value) {
		Preconditions.checkArgument((!isPlanar() && plane == 0) || (0 <= plane && plane <= 3), "Invalid plane %s for %s", plane, this);
		if (plane == 0) {
			return value;
		}
		return ((value + (1 << chromaShiftX) - 1) >> chromaShiftX);
	}
	
	/**
	 * The same rule applies on the vertical shift, so NV12 with height 1080 gives (1080 + 1) >> 1
	 * = 540 for planes 1 to 3.
	 */
	public int planeHeight(int plane, int value) {
		Preconditions.checkArgument((!isPlanar() && plane == 0) || (0 <= plane && plane <= 3), "Invalid plane %s for %s", plane, this);
		if(plane == 0) {
			return value;
		}
		return ((value + (1 << chromaShiftY) - 1) >> chromaShiftY);
	}
	/**
	 * Throws IllegalArgumentException for formats declared with 0, such as GRAY8 or the 16-bit
	 * packed RGB variants.
	 */
	public int getBytesPerPixel() {
		Preconditions.checkArgument(bytesPerPixel != 0, "numBytePerPixel unknown for %s", this);
		return bytesPerPixel;
	}
	
	/**
	 * Unlike getBytesPerPixel, this returns the declared value without any check.
	 */
	public int getBitsPerPixel() {
		return bitsPerPixel;
	}

	public int getComponentCount() {
		return componentCount;
	}

	/**
	 * Divides the bit total of one subsampling block by the number of samples it holds, which
	 * gives the bits of a single sample for the regular formats. YUV420P gives 12*2*2 / (2 + 4) =
	 * 8, YUV422P gives 16*1*2 / (2 + 2) = 8 and RGB24 gives 24 / (2 + 1) = 8. The division is
	 * integer and truncates. YUVA420P and UYVY422 skip the formula and return 8 directly.
	 */
	public int getAverageBitsPerPixel() {
		if(this == PixelFormat.YUVA420P || this == PixelFormat.UYVY422) {
			return 8;
		}
		int h = 1 << chromaShiftY; // vertical factor
		int w = 1 << chromaShiftX; // horizontal factor
		return (bitsPerPixel*h*w)/((componentCount-1)+(h*w));
	}

	public ByteOrder getByteOrder() {
		return byteOrder;
	}
}
