/*
 * Converts single pixels between RGB and YCbCr. Each component is an 8-bit unsigned value held in
 * a Java byte. BT.601 limited range uses integer fixed-point math and BT.709 full range uses float
 * math. Every method masks its inputs with 0xff and returns a new three-element array; clamp keeps
 * the float and inverse results within 0–255.
 */
package de.lanteno.media.av;

/**
 * Conversions between RGB and YCbCr using BT.601 and BT.709 coefficients.
 */
public class ColorConverter {
	public static final byte[] rgbToYcbcr601(byte r, byte g, byte b) {
		// Coefficients are scaled by 256, so adding 128 before the shift rounds to nearest; white
		// (255,255,255) gives (56100+128)>>8 = 219, plus 16 = 235.
		byte y = (byte) ((((66 * (r&0xff) + 129 * (g&0xff) + 25 * (b&0xff) + 128) >> 8) + 16));
		byte cb = (byte) ((((-38 * (r&0xff) - 74 * (g&0xff) + 112 * (b&0xff) + 128) >> 8) + 128));
		byte cr = (byte) ((((112 * (r&0xff) - 94 * (g&0xff) - 18 * (b&0xff) + 128) >> 8) + 128));
		return new byte[] { y, cb, cr };
	}

	public static final byte[] rgbToYcbcr709(byte r, byte g, byte b) {
		byte y = clamp((int) (0.2126f * (r&0xff) + 0.7152f * (g&0xff) + 0.0722f * (b&0xff) + 0.5));
		// The bracketed sum equals B minus Y (and R minus Y in the next line), and the division
		// scales it into ±127.5 around 128.
		byte cb = clamp((int) (128.5d + (-0.2126f * (r&0xff) - 0.7152f * (g&0xff) + 0.9278f * (b&0xff)) / 1.8556d));
		byte cr = clamp((int) (128.5d + (0.7874f * (r&0xff) - 0.7152f * (g&0xff) - 0.0722f * (b&0xff)) / 1.5748d));
		return new byte[] { y, cb, cr };
	}

	public static final byte[] yuvToRgbFull(byte y, byte cb, byte cr) {
		float coeffrv = 1.5748f;
		float coeffgu = -0.1873f;
		float coeffgv = -0.4682f;
		float coeffbu = 1.8556f;
		int yy = y&0xff;
		int r2 = (cr&0xff)-128;
		int b2 = (cb&0xff)-128;

		float r = yy+coeffrv*r2;
		float g = yy+(coeffgu*b2+coeffgv*r2);
		float b = yy+coeffbu*b2;
		return new byte[] { clamp((int) (r+0.5)), clamp((int) (g+0.5)), clamp((int) (b+0.5)) };
	}

	public static final byte[] yuvToRgb(byte y, byte cb, byte cr) {
		int c = (y&0xff) - 16;
		int d = (cb&0xff) - 128;
		int e = (cr&0xff) - 128;

		// Luma is rescaled by 298/256 after removing the 16 offset, so y=235 with neutral chroma
		// yields (298·219+128)>>8 = 255.
		byte r = clamp((298 * c + 409 * e + 128) >> 8);
		byte g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
		byte b = clamp((298 * c + 516 * d + 128) >> 8);
		return new byte[] { r, g, b };
	}

	private static byte clamp(int val) {
		// Values above 255 return -1, whose bits read back as 255 once masked with 0xff.
		return val < 0 ? 0 : (val > 255 ? -1 : (byte) val);
	}

	// Prints the BT.709 round trip for every RGB value and marks mismatches.
	public static void main(String[] args) {
		for (int r = 0; r <= 255; ++r)
			for (int g = 0; g <= 255; ++g)
				for (int b = 0; b <= 255; ++b) {
					byte[] yuv = rgbToYcbcr709((byte) r, (byte) g, (byte) b);
					System.err.println("********************");
					byte[] rgb = yuvToRgbFull(yuv[0], yuv[1], yuv[2]);
					String fmt = "[%d,%d,%d]";
					String origin = String.format(fmt, r, g, b);
					// Casting and masking with 0xff prints the stored bytes as 0–255 instead of
					// negative numbers.
					String yuvs = String.format(fmt, (int) yuv[0]&0xff, (int) yuv[1]&0xff, (int) yuv[2]&0xff);
					String rgbs = String.format(fmt, (int) rgb[0]&0xff, (int) rgb[1]&0xff, (int) rgb[2]&0xff);
					System.err.println(origin + "->" + yuvs + "->" + rgbs + (origin.equals(rgbs) ? "" : " <<<<"));
				}
	}
}
