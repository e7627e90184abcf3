/*
 * Describes each pixel format with a fixed table: whether it is YUV, the plane count (0 for
 * packed), the component count, the horizontal and vertical chroma shifts, bytes and average bits
 * per pixel, and the byte order. getPlaneWidth and getPlaneHeight apply the chroma shifts to every
 * plane after the first. getBitsPerSample derives the per-sample depth from the average bits per
 * pixel and the subsampling. A table value of 0 marks a property as unknown, and getBytesPerPixel
 * rejects it with IllegalArgumentException.
 */
package de.lanteno.media.codec;

import com.google.common.base.Preconditions;

import java.nio.ByteOrder;

/**
 * Pixel formats with their plane layout, chroma subsampling, bit depth and byte order.
 */
public enum PixelFormat {
	//yuv, planes, comps, sx, sy, bpp, depth, bo
	YUV420P(true, 3, 3, 1, 1, 1, 12, ByteOrder.nativeOrder()),
	/**
	 * Packed layout has plane count 0, but the shifts still feed getBitsPerSample, which gives
	 * 16*2/(2+2)=8.
	 */
	YUYV422(true, 0, 3, 1, 0, 2, 16, ByteOrder.nativeOrder()),
	RGB24(false, 0, 3, 0, 0, 3, 24, ByteOrder.nativeOrder()),
	BGR24(false, 0, 3, 0, 0, 3, 24, ByteOrder.nativeOrder()),
	YUV422P(true, 3, 3, 1, 0, 1, 16, ByteOrder.nativeOrder()),
	YUV444P(true, 3, 3, 0, 0, 1, 24, ByteOrder.nativeOrder()),
	/**
	 * bitsPerPixel is an average over a block: with both shifts at 2, one luma byte per pixel plus
	 * two chroma bytes per 16 pixels gives 8+1=9.
	 */
	YUV410P(true, 3, 3, 2, 2, 1, 9, ByteOrder.nativeOrder()),
	YUV411P(true, 3, 3, 2, 0, 1, 12, ByteOrder.nativeOrder()), 
	GRAY8(false, 0, 1, 0, 0, 0, 8, ByteOrder.nativeOrder()),
	MONOWHITE(false, 0, 1, 0, 0, 0, 1, ByteOrder.nativeOrder()), 
	MONOBLACK(false, 0, 1, 0, 0, 0, 1, ByteOrder.nativeOrder()), 
	PAL8(false, 0, 1, 0, 0, 0, 8, ByteOrder.nativeOrder()),
	UYVY422(false, 0, 3, 0, 0, 0, 16, ByteOrder.nativeOrder()),
	UYYVYY411(false, 0, 0, 0, 0, 0, 12, ByteOrder.nativeOrder()), 
	BGR8(false, 0, 3, 0, 0, 0, 8, ByteOrder.nativeOrder()),
	BGR4(false, 0, 3, 0, 0, 0, 4, ByteOrder.nativeOrder()),
	BGR4_BYTE(false, 0, 3, 0, 0, 0, 8, ByteOrder.nativeOrder()), 
	RGB8(false, 0, 3, 0, 0, 0, 8, ByteOrder.nativeOrder()),
	RGB4(false, 0, 3, 0, 0, 0, 4, ByteOrder.nativeOrder()),
	RGB4_BYTE(false, 0, 3, 0, 0, 0, 8, ByteOrder.nativeOrder()),
	/**
	 * Two planes with 4:2:0 shifts. bytesPerPixel is 0, so getBytesPerPixel throws for this row
	 * and for every other row with 0 in that column.
	 */
	NV12(true, 2, 3, 1, 1, 0, 12, ByteOrder.nativeOrder()),
	NV21(true, 2, 3, 1, 1, 0, 12, ByteOrder.nativeOrder()),
	ARGB(false, 0, 4, 0, 0, 4, 32, ByteOrder.nativeOrder()),
	RGBA(false, 0, 4, 0, 0, 4, 32, ByteOrder.nativeOrder()),
	ABGR(false, 0, 4, 0, 0, 4, 32, ByteOrder.nativeOrder()),
	BGRA(false, 0, 4, 0, 0, 4, 32, ByteOrder.nativeOrder()),
	RGB0(false, 0, 4, 0, 0, 4, 32, ByteOrder.nativeOrder()),
	/**
	 * Each BE/LE pair of rows differs only in its byte order.
	 */
	GRAY16BE(false, 0, 1, 0, 0, 0, 16, ByteOrder.BIG_ENDIAN),
	GRAY16LE(false, 0, 1, 0, 0, 0, 16, ByteOrder.LITTLE_ENDIAN),
	YUV440P(true, 3, 3, 0, 1, 0, 16, ByteOrder.nativeOrder()),
	YUVA420P(true, 4, 4, 1, 1, 1, 20, ByteOrder.nativeOrder()), 
	RGB48BE(false, 0, 3, 0, 0, 0, 48, ByteOrder.BIG_ENDIAN),
	RGB48LE(false, 0, 3, 0, 0, 0, 48, ByteOrder.LITTLE_ENDIAN),
	RGB565BE(false, 0, 3, 0, 0, 0, 16, ByteOrder.BIG_ENDIAN),
	RGB565LE(false, 0, 3, 0, 0, 0, 16, ByteOrder.LITTLE_ENDIAN),
	RGB555BE(false, 0, 3, 0, 0, 0, 16, ByteOrder.BIG_ENDIAN),
	RGB555LE(false, 0, 3, 0, 0, 0, 16, ByteOrder.LITTLE_ENDIAN),
	BGR565BE(false, 0, 3, 0, 0, 0, 16, ByteOrder.BIG_ENDIAN),
	BGR565LE(false, 0, 3, 0, 0, 0, 16, ByteOrder.LITTLE_ENDIAN),
	BGR555BE(false, 0, 3, 0, 0, 0, 16, ByteOrder.BIG_ENDIAN),
	BGR555LE(false, 0, 3, 0, 0, 0, 16, ByteOrder.LITTLE_ENDIAN),	
	YUV420P16LE(true, 3, 3, 1, 1, 2, 24, ByteOrder.LITTLE_ENDIAN),
	YUV420P16BE(true, 3, 3, 1, 1, 2, 24, ByteOrder.BIG_ENDIAN),
	YUV422P16LE(true, 3, 3, 1, 0, 2, 32, ByteOrder.LITTLE_ENDIAN),
	YUV422P16BE(true, 3, 3, 1, 0, 2, 32, ByteOrder.BIG_ENDIAN),
	YUV444P16LE(true, 3, 3, 0, 0, 2, 48, ByteOrder.LITTLE_ENDIAN),
	YUV444P16BE(true, 3, 3, 0, 0, 2, 48, ByteOrder.BIG_ENDIAN),
	RGB444BE(false, 0, 3, 0, 0, 0, 16, ByteOrder.BIG_ENDIAN),
	RGB444LE(false, 0, 3, 0, 0, 0, 16, ByteOrder.LITTLE_ENDIAN),
	BGR444BE(false, 0, 3, 0, 0, 0, 16, ByteOrder.BIG_ENDIAN),
	BGR444LE(false, 0, 3, 0, 0, 0, 16, ByteOrder.LITTLE_ENDIAN),
	Y400A(false, 0, 2, 0, 0, 0, 16, ByteOrder.nativeOrder()),
	BGR48BE(false, 0, 3, 0, 0, 0, 48, ByteOrder.BIG_ENDIAN),
	BGR48LE(false, 0, 3, 0, 0, 0, 48, ByteOrder.LITTLE_ENDIAN),
	/**
	 * 9 bits of luma plus 2*9/4 bits of chroma per pixel, rounded up to 14. getBitsPerSample still
	 * recovers 14*4/6=9.
	 */
	YUV420P9BE(true, 3, 3, 1, 1, 2, 14, ByteOrder.BIG_ENDIAN),
	YUV420P9LE(true, 3, 3, 1, 1, 2, 14, ByteOrder.LITTLE_ENDIAN),	
	YUV420P10BE(true, 3, 3, 1, 1, 2, 15, ByteOrder.BIG_ENDIAN),
	YUV420P10LE(true, 3, 3, 1, 1, 2, 15, ByteOrder.LITTLE_ENDIAN),
	YUV422P10BE(true, 3, 3, 1, 0, 2, 20, ByteOrder.BIG_ENDIAN),
	YUV422P10LE(true, 3, 3, 1, 0, 2, 20, ByteOrder.LITTLE_ENDIAN),
	YUV444P9BE(true, 3, 3, 0, 0, 2, 27, ByteOrder.BIG_ENDIAN),
	YUV444P9LE(true, 3, 3, 0, 0, 2, 27, ByteOrder.LITTLE_ENDIAN),
	YUV444P10BE(true, 3, 3, 0, 0, 2, 30, ByteOrder.BIG_ENDIAN),
	YUV444P10LE(true, 3, 3, 0, 0, 2, 30, ByteOrder.LITTLE_ENDIAN),
	YUV422P9BE(true, 3, 3, 1, 0, 2, 18, ByteOrder.BIG_ENDIAN),
	YUV422P9LE(true, 3, 3, 1, 0, 2, 18, ByteOrder.LITTLE_ENDIAN),
	YUVA444P10BE(true, 4, 4, 0, 0, 2, 40, ByteOrder.BIG_ENDIAN),
	YUVA444P10LE(true, 4, 4, 0, 0, 2, 40, ByteOrder.LITTLE_ENDIAN),
	RGBA64BE(false, 0, 4, 0, 0, 0, 64, ByteOrder.BIG_ENDIAN),
	RGBA64LE(false, 0, 4, 0, 0, 0, 64, ByteOrder.LITTLE_ENDIAN),
	BGRA64BE(false, 0, 4, 0, 0, 0, 64, ByteOrder.BIG_ENDIAN),
	BGRA64LE(false, 0, 4, 0, 0, 0, 64, ByteOrder.LITTLE_ENDIAN),
	GBR24P(true, 3, 3, 0, 0, 0, 64, ByteOrder.nativeOrder()),
	GBRP10LE(true, 3, 3, 0, 0, 4, 30, ByteOrder.LITTLE_ENDIAN),
	V210(false, 0, 3, 0, 0, 0, 20, ByteOrder.LITTLE_ENDIAN),
	YUVA444P16LE(true, 4, 4, 0, 0, 2, 64, ByteOrder.LITTLE_ENDIAN),
	AYUV64LE(false, 0, 4, 0, 0, 0, 64, ByteOrder.LITTLE_ENDIAN),
	AYUV64BE(false, 0, 4, 0, 0, 0, 64, ByteOrder.BIG_ENDIAN),
	Y416(false, 0, 4, 0, 0, 0, 64, ByteOrder.LITTLE_ENDIAN);
	
	private boolean yuv;
	private int planes;
	private int components;
	private int bytesPerPixel;
	private int bitsPerPixel;
	private ByteOrder byteOrder;
	/**
	 * uses a horizontal YUV subsampling scheme by 1<<chromaShiftX
	 * 4:4:4 chromaShift=0x0, 4:2:2 chromaShift=0x1, 4:2:0 chromaShift=0x1, 4:1:1
	 * chromaShift=0x2
	 */
	public int chromaShiftX;

	/**
	 * uses a vertical YUV subsampling scheme by 1<<chromaShiftY
	 */
	public int chromaShiftY;
	
	private PixelFormat(boolean yuv, int planes, int components, int chromaShiftX, int chromaShiftY, int bytesPerPixel, int bitsPerPixel, ByteOrder byteOrder) {
		this.yuv = yuv;
		this.components = components;
		this.planes = planes;
		this.chromaShiftX = chromaShiftX;
		this.chromaShiftY = chromaShiftY;
		this.bytesPerPixel = bytesPerPixel;
		this.bitsPerPixel = bitsPerPixel;
		this.byteOrder = byteOrder;
	}

	public boolean isYuv() {
		return yuv;
	}
	
	/**
	 * @return number of planes, 0 for packed formats
	 */
	public int getPlanes() {
		return planes;
	}
	
	/**
	 * Plane 0 keeps the full width; other planes are divided by 1<<chromaShiftX, rounding up. For
	 * example, width 1921 with shift 1 gives (1921+1)>>1 = 961. The check accepts planes 0 to 3
	 * for every format and throws IllegalArgumentException otherwise.
	 */
	public int getPlaneWidth(int plane, int width) {
		Preconditions.checkArgument(
				(!isYuv() && plane == 0) || 0 <= plane && plane <= 3, 
				"Invalid plane %s for %s", plane, this);
		if (plane == 0) {
			return width;
		}
		return (width + (1 << chromaShiftX) - 1) >> chromaShiftX;
	}
	
	/**
	 * Same rule applied vertically with chromaShiftY. For rows with a vertical shift of 0, such as
	 * the 4:2:2 ones, every plane keeps the full height.
	 */
	public int getPlaneHeight(int plane, int height) {
		Preconditions.checkArgument(
				(!isYuv() && plane == 0) || 0 <= plane && plane <= 3, 
				"Invalid plane %s for %s", plane, this);
		if (plane == 0) {
			return height;
		}
		return (height + (1 << chromaShiftY) - 1) >> chromaShiftY;
	}
	/**
	 * @return bytes per pixel
	 * @throws IllegalArgumentException if the value is unknown for this format
	 */
	public int getBytesPerPixel() {
		// Rows with 0 in the bytesPerPixel column, such as NV12 and GRAY8, make this throw instead
		// of returning 0.
		Preconditions.checkArgument(bytesPerPixel != 0, "numBytePerPixel unknown for %s", this);
		return bytesPerPixel;
	}
	
	/**
	 * Average bits over all components, for example 12 for YUV420P. Unlike getBytesPerPixel, it
	 * returns the table value for every row.
	 */
	public int getBitsPerPixel()
	{
		return bitsPerPixel;
	}
	/**
	 * @return number of color components, 0 if unknown
	 */
	public int getComponents() {
		return components;
	}
	
	/**
	 * A block of divX*divY pixels holds that many samples of the first component plus one sample
	 * of each remaining component. The depth is therefore block bits over block samples, with
	 * integer division: YUV420P gives 12*4/(2+4)=8, YUV420P16LE gives 24*4/6=16, and GRAY8 gives
	 * 8*1/1=8.
	 */
	public int getBitsPerSample() {
		//YUVA420P and UYVY422 are fixed at 8 bits per sample
		if (this == YUVA420P || this == UYVY422) {
			// The formula would give 20*4/(3+4)=11 for YUVA420P and 16*1/(2+1)=5 for UYVY422, so
			// the fixed answer is returned before it runs.
			return 8;
		}
		
		int divY = 1 << chromaShiftY;
		int divX = 1 << chromaShiftX;
		return  bitsPerPixel * divY *
			divX / (components - 1 + divY * divX);
		
	}
	
	/**
	 * ByteOrder.nativeOrder() captured at class load, except in rows whose name ends in BE or LE
	 * and in V210 and Y416.
	 */
	public ByteOrder getByteOrder() {
		return byteOrder;
	}
};
