/*
 * Converts single pixels between RGB and YUV with two pairs of formulas: integer fixed-point
 * BT.601 to and from studio range, and floating-point BT.709 to and from full range. Each method
 * takes and returns unsigned values held in Java bytes, masks them with 0xff before the
 * arithmetic, and goes through clampToByte wherever a result can leave 0..255.
 */
package de.lanteno.media.codec;

public class ColorConverter {
	
	//rgb full range to yuv studio range
	public static final byte[] rgbToYuvStudio(byte red, byte green, byte blue)
	{
		// Shift binds looser than addition, so each sum gets +128 and then >>8 to round the 1/256
		// scale. White gives Y=(220*255+128)>>8+16=235, and chroma stays within 16..240, so no
		// clamp is used.
		return new byte[]
				{
				// sd BT.601
				(byte) ((66 * (red&0xff) + 129 * (green&0xff) + 25 * (blue&0xff) + 128 >> 8) + 16),
				(byte) ((-38 * (red&0xff) - 74 * (green&0xff) + 112 * (blue&0xff) + 128 >> 8) + 128),
				(byte) ((112 * (red&0xff) - 94 * (green&0xff) - 18 * (blue&0xff) + 128 >> 8) + 128)
		};
	}

	/**
	 * BT.709 Color Coefficients
	 * @param red
	 * @param green
	 * @param blue
	 * @return yuv full range
	 */
	public static final byte[] rgbToYuv709(byte red, byte green, byte blue)
	{
		byte y = clampToByte((int) (0.2126f * (red&0xff) + 0.7152f * (green&0xff) + 0.0722f * (blue&0xff) + 0.5));
		// Pure blue gives about 127.5+128.5=256 here, which clampToByte cuts to 255.
		byte u = clampToByte((int) ((-0.2126f * (red&0xff) - 0.7152f * (green&0xff) + 0.9278f * (blue&0xff)) / 1.8556 + 128.5));
		byte v = clampToByte((int) ((0.7874f * (red&0xff) - 0.7152f * (green&0xff) - 0.0722f * (blue&0xff)) / 1.5748 + 128.5));
		return new byte[]{y, u, v};
	}
	
	/**
	 * BT.709 yuv full range to rgb
	 * @param y
	 * @param u
	 * @param v
	 * @return rgb full range
	 */
	public static final byte[] yuvToRgbFull(byte y, byte u, byte v)
	{
		float[] Kf = {1.5748f,-0.1873f,-0.4682f,1.8556f};
		float r = (y&0xff) + Kf[0] * ((v&0xff)-0x80);
		float g = (y&0xff) + (Kf[1] * ((u&0xff)-0x80) + Kf[2] * ((v&0xff)-0x80));
		float b = (y&0xff) + Kf[3] * ((u&0xff)-0x80);
		return new byte[]{clampToByte((int) (r + 0.5)), clampToByte((int) (g + 0.5)), clampToByte((int) (b + 0.5))};
	}
	
	public static final byte[] yuvToRgbStudio(byte y, byte u, byte v)
	{
	    //sd
	    int c = (y&0xff) - 16;
	    int d = (u&0xff) - 128;
	    int e = (v&0xff) - 128;
	    
	    // For Y=235 and neutral chroma, (298*219+128)>>8 = 255, so studio white maps to full
	    // white.
	    byte r = clampToByte((298 * c + 409 * e + 128) >> 8);
	    byte g = clampToByte((298 * c - 100 * d - 208 * e + 128) >> 8);
	    byte b = clampToByte((298 * c + 516 * d + 128) >> 8);
	    
	    return new byte[]{r, g, b};
	}
	
    /**
     * Saturates before narrowing, so 256 becomes 255 instead of wrapping to 0.
     */
    private static byte clampToByte(int color) {
        if (color < 0) {
            return 0;
        }
        if (color > 255) {
            return (byte) 255;
        }
        return (byte) color;
    }
    
    public static void main(String[] args) {
    	for(int r = 0; r <= 255; r++) {
	    	for(int g = 0; g <= 255; g++) {
		    	for(int b = 0; b <= 255; b++) {
		    		byte[] yuv = rgbToYuv709((byte)r, (byte)g, (byte)b);
			    	System.err.println("********************");
			    	byte[] bgr = yuvToRgbFull(yuv[0], yuv[1], yuv[2]);
			    	String s1 = String.format("[%d,%d,%d]", r,g,b);
			    	String s2 = String.format("[%d,%d,%d]", yuv[0]&0xff,yuv[1]&0xff,yuv[2]&0xff);
			    	String s3 = String.format("[%d,%d,%d]", bgr[0]&0xff,bgr[1]&0xff,bgr[2]&0xff);
			    	System.err.println(s1 + "->" + s2 + "->" + s3 + (s1.equals(s3) ? "" : " <<<<"));
		    	}
	    	}
    	}
    }
}
