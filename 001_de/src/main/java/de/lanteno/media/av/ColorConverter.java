package de.lanteno.media.av;

/**
 * 
 *     RGB -> YCbCr
 *     
 *     T.601:
 *     Y = 0.299*R + 0.587*G + 0.114*B
 *     Cb = -0.1687*R - 0.3313*G + 0.5*B + 128
 *     Cr = 0.5*R - 0.4187*G - 0.0813*B + 128
 *     
 *     T.709:
 *     Y = 0.2126*R + 0.7152*G + 0.0722*B
 *     Cb = (-0.2126*R - 0.7152*G + 0.9278*B) / 1.8556 + 128
 *     Cr = (0.7874*R - 0.7152*G - 0.0722*B) / 1.5748 + 128
 *     
 *     YCbCr -> RGB
 *     
 *     T.601:
 *     R = Y + 1.4022*(Cr - 128)
 *     G = Y - 0.3456*(Cb - 128) - 0.7145*(Cr - 128)
 *     B = Y + 1.771*(Cb - 128)
 *     
 *     T.601 (limited):
 *     R = 1.164 * (Y - 16) + 1.596 * (Cr - 128)
 *     G = 1.164 * (Y - 16) - 0.813 * (Cb - 128) - 0.391 * (Cr - 128)
 *     B = 1.164 * (Y - 16) + 2.018 * (Cb - 128)
 *     
 *     T.709:
 *     R = Y + 1.5748*(Cr - 128)
 *     G = Y - 0.1873*(Cb - 128) - 0.4682*(Cr - 128)
 *     B = Y + 1.8556*(Cb - 128)
 * 
 */
public class ColorConverter 
{
	/**
	 * T.601 limited-range conversion in 8.8 fixed point. The coefficients are scaled by 256, and
	 * the added 128 rounds before >> 8. For any input, Y stays in 16..235 and Cb/Cr in 16..240, so
	 * no clamping is needed. White gives Y = 16 + 219 = 235 and Cb = 128.
	 */
	public static final byte[] rgbToYuvLimited(byte red, byte green, byte blue)
	{
		// The & 0xff reads each byte as unsigned 0..255. The cast back stores 128..255 as negative
		// bytes, so callers mask again.
		byte y = (byte) (16 + ( (66 * (red & 0xff) + 129 * (green & 0xff) + 25 * (blue & 0xff) + 128) >> 8));
		byte cb = (byte) (128 + ((-38 * (red & 0xff) - 74 * (green & 0xff) + 112 * (blue & 0xff) + 128) >> 8));
		byte cr = (byte) (128 + ((112 * (red & 0xff) - 94 * (green & 0xff) - 18 * (blue & 0xff) + 128) >> 8));
		return new byte[] { y, cb, cr };
	}
	public static final byte[] rgbToYuv709(byte red, byte green, byte blue)
	{
		//Y' = 0.2126R' + 0.7152G' + 0.0722B'
		//PBPB' = -0.2126R' - 0.7152G' + 0.9278B'
		//PRPR' = 0.7874R' - 0.7152G' - 0.0722B'
		byte y   = clampToByte((int) ( 0.2126F * (red & 0xff) + 0.7152F * (green & 0xff) + 0.0722F * (blue & 0xff)        + 0.5  ));
		// 128.5 is the 128 offset plus 0.5, so the int cast rounds to nearest for non-negative
		// values; clampToByte handles the rest.
		byte cb = clampToByte((int) ((-0.2126F * (red & 0xff) - 0.7152F * (green & 0xff) + 0.9278F * (blue & 0xff)) / 1.8556 + 128.5));
		byte cr = clampToByte((int) (( 0.7874F * (red & 0xff) - 0.7152F * (green & 0xff) - 0.0722F * (blue & 0xff)) / 1.5748 + 128.5));
		return new byte[] {y,cb,cr};
	}	
	
	public static final byte[] yuvToRgbFull(byte y, byte cb, byte cr)
	{
		// These are the inverse T.709 coefficients from the table above, in the order Cr->R,
		// Cb->G, Cr->G, Cb->B. This is full range, so Y is used without the 16 offset.
		float[] cm= {1.5748f, -0.1873f, -0.4682f, 1.8556f};
		float red = (y & 0xff) + cm[0] * ((cr & 0xff)-128);
	    float green = (y & 0xff) + (cm[1] * ((cb & 0xff)-128) + cm[2] *((cr & 0xff)-128));
	    float blue = (y & 0xff) + cm[3] *((cb & 0xff)-128);
	    return new byte[] { clampToByte((int)(red + 0.5)), clampToByte((int)(green + 0.5)), clampToByte((int)(blue + 0.5)) };
	}

	public static final byte[] yuvToRgbLimited( byte y, byte cb, byte cr )
	{
		int c = (y & 0xff) - 16;
		int d = (cb & 0xff) - 128;
		int e = (cr & 0xff) - 128;
	
	    // Each coefficient is the limited-range factor times 256, e.g. 298 ≈ 1.164 * 256 and 409 ≈
	    // 1.596 * 256. Black (Y=16, Cb=Cr=128) gives (0 + 128) >> 8 = 0.
	    byte r = clampToByte( (( 298 * c           + 409 * e    + 128) >> 8) );
	    byte g = clampToByte( (( 298 * c - 100 * d - 208 * e    + 128) >> 8) );
	    byte b = clampToByte( (( 298 * c + 516 * d              + 128) >> 8) );
	    return new byte[]{r,g,b};
	}
	
	/**
	 * Saturates to 0..255 and returns the result as a byte, so 255 comes back as -1 when read as
	 * signed.
	 */
	private static byte clampToByte(int c)
	{
		if(c < 0)
			return 0;
		if(c > 255)
			return (byte)0xff;
		return (byte)c;
	}

	/**
	 * Sends all 256^3 (about 16.7 million) colors through T.709 and back, printing each to
	 * standard error. Triples that do not return unchanged are marked with <<<<. args is not read.
	 */
	public static void checkRoundTrip(String[] args) 
	{
		for(int red=0; red <=0xff; red++) 
		{
			for(int green=0; green <=0xff; green++) 
			{
				for(int blue=0; blue <=0xff; blue++) 
				{
					byte[] yuv = rgbToYuv709((byte)red, (byte)green, (byte)blue);
					System.err.println("********************");
					byte[] btRgb2 = yuvToRgbFull( yuv[0], yuv[1], yuv[2]);
					String s = "[%d,%d,%d]";
					String rgb = String.format(s, red, green, blue);
					String yuv2 = String.format(s, yuv[0] & 0xff, yuv[1] & 0xff, yuv[2] & 0xff);
					String rgb2 = String.format(s, btRgb2[0] & 0xff, btRgb2[1] & 0xff, btRgb2[2] & 0xff);
					System.err.println(rgb+ "->" + yuv2 + "->" + rgb2 + (rgb.equals(rgb2)?"":" <<<<"));
				}
			}
		}
	}
}
