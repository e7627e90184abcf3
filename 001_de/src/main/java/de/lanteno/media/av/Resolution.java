package de.lanteno.media.av;

/**
 * A Dimension2 size with predefined constants. The constructor is private, so instances come only from
 * the constants and the factory methods.
 */
public class Resolution extends Dimension2 
{
	public static final Resolution UHD_8K = new Resolution(7680, 4320);
	public static final Resolution DCI_4K = new Resolution(4096, 2160);
	public static final Resolution UHD_4K = new Resolution(3840, 2160);
	public static final Resolution DCI_2K = new Resolution(2048, 1080);
	public static final Resolution FULL_HD = new Resolution(1920, 1080);
	public static final Resolution HDV_1080 = new Resolution(1440, 1080);
	public static final Resolution HD_720 = new Resolution(1280, 720);
	public static final Resolution HD_960x720 = new Resolution(960, 720);
	public static final Resolution PAL_D1 = new Resolution(720,576);
	public static final Resolution PAL_SQUARE = new Resolution(768,576);
	public static final Resolution PAL_WIDE = new Resolution(1024,576);
	public static final Resolution NTSC_D1 = new Resolution(720,480);
	public static final Resolution VGA = new Resolution(640,480);
	
	private Resolution(int width, int height) {
		super(width, height);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// A plain Dimension2 of the same size is not equal to a Resolution. hashCode is inherited
		// unchanged.
		if(!(obj instanceof Resolution))
			return false;
		return super.equals(obj);
	}

	@Override
	public AspectRatio getAspectRatio()
	{
		return AspectRatio.of4(getWidth(), getHeight());
	}
	
	/**
	 * Returns a new array on every call, so callers may modify it. UHD_8K, DCI_2K, HDV_1080 and
	 * HD_960x720 are not in the list.
	 */
	public static Resolution[] commonResolutions()
	{
		return new Resolution[]{DCI_4K,UHD_4K,FULL_HD,HD_720,PAL_D1,PAL_SQUARE,PAL_WIDE,NTSC_D1,VGA};
	}
	
	/**
	 * Always creates a new instance, even when the size matches a constant, so compare with equals
	 * rather than ==.
	 */
	public static Resolution of(int width, int height) {
		return new Resolution(width,height);
	}
	public static Resolution copyOf(Dimension2 r) {
		return Resolution.of(r.getWidth(), r.getHeight());
	}
	
	/**
	 * Accepted input and error behavior are those of Dimension2.parse.
	 */
	public static Resolution parse(String r) {
		Dimension2 bmp = Dimension2.parse(r);
		return new Resolution(bmp.getWidth(), bmp.getHeight());
	}

}
