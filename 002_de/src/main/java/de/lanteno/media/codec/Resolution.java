/*
 * Width-and-height value type over Dimension2 with named presets. Because the constructor is
 * private, instances come only from the constants or from the of, fromDimensions and parse
 * factories. Equality and hashing defer to Dimension2, and equals also requires the other object
 * to be a Resolution.
 */
package de.lanteno.media.codec;

public class Resolution extends Dimension2
{
	
    public static final Resolution DCI_4K = new Resolution(4096, 2160);
    public static final Resolution UHD_4K = new Resolution(3840, 2160);
    public static final Resolution DCI_2K = new Resolution(2048, 1080);
    public static final Resolution FHD = new Resolution(1920, 1080);
    public static final Resolution ANAMORPHIC_HD = new Resolution(1440, 1080);
    public static final Resolution HD_720 = new Resolution(1280, 720);
    public static final Resolution PAL = new Resolution(720, 576);
    public static final Resolution PAL_SQUARE = new Resolution(768, 576);
    public static final Resolution PAL_WIDE = new Resolution(1024, 576);
    public static final Resolution NTSC = new Resolution(720, 480);
    public static final Resolution VGA = new Resolution(640, 480);
    
    private Resolution(int w, int h) {
    	super(w,h);
    }
    
    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        // A plain Dimension2 with the same size is never equal from this side.
        if (!(obj instanceof Resolution))
            return false;
        return super.equals(obj);
    }

    @Override
    public AspectRatio getAspectRatio()
    {
        return AspectRatio.of(getWidth(), getHeight());
    }
    
    public static Resolution[] getPresets()
    {
        // Builds a new array on each call holding nine of the constants; DCI_2K and ANAMORPHIC_HD
        // are not included.
        return new Resolution[] { DCI_4K, UHD_4K, FHD, HD_720, PAL, PAL_SQUARE, PAL_WIDE, NTSC, VGA};
    }
    
    public static Resolution of(int width, int height)
    {
        // Creates a new instance even for a preset size, so compare with equals, not ==.
        return new Resolution(width, height);
    }
    
    public static Resolution fromDimensions(Dimension2 dim)
    {
        return Resolution.of(dim.getWidth(), dim.getHeight());
    }
    
	public static Resolution parse(String string)
	{
        // The accepted text format is whatever Dimension2.parse takes.
        Dimension2 dim = Dimension2.parse(string);
        return new Resolution(dim.getWidth(), dim.getHeight());
	}
}
