/*
 * Named video resolutions kept as a fixed preset list, plus factories for arbitrary sizes. Each
 * preset constant is created through register, which appends it to presets in declaration order.
 * values returns those presets as a new array, from UHD_8K down to VGA. of3, fromSize and parse3
 * build new instances that are never added to the preset list.
 */
package de.lanteno.media.av;

import java.util.ArrayList;
import java.util.List;

public class Resolution2 extends Dimension2 {

	/**
	 * Must stay declared above the constants: static fields initialise top to bottom, and register
	 * would otherwise add to a null list.
	 */
	private static final List<Resolution2> presets = new ArrayList<Resolution2>();

	private static Resolution2 register(int width, int height) {
		Resolution2 res = new Resolution2(width, height);
		presets.add(res);
		return res;
	}

	public final static Resolution2 UHD_8K = register(7680, 4320);
	public final static Resolution2 DCI_4K = register(4096, 2160);
	public final static Resolution2 UHD_4K = register(3840, 2160);
	public final static Resolution2 DCI_2K = register(2048, 1080);
	public final static Resolution2 FULL_HD = register(1920, 1080);
	public final static Resolution2 HDV_1440 = register(1440, 1080);
	public final static Resolution2 HD_720 = register(1280, 720);
	public final static Resolution2 HD_4_3 = register(960, 720);
	public final static Resolution2 PAL_720 = register(720, 576);
	public final static Resolution2 PAL_SQUARE = register(768, 576); // square pixels
	public final static Resolution2 WIDE_576 = register(1024, 576);
	public final static Resolution2 QHD = register(960, 540);
	public final static Resolution2 FWVGA = register(854, 480);
	public final static Resolution2 NTSC_480 = register(720, 480);
	public final static Resolution2 VGA = register(640, 480);

	private Resolution2(int width, int height) {
		super(width, height);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
		public boolean equals(Object obj) {
			// Anything that is not a Resolution2, including null, is rejected before the inherited
			// comparison runs.
			if (!(obj instanceof Resolution2))
				return false;
			return super.equals(obj);
		}

	@Override
	public AspectRatio getAspectRatio() {
		return AspectRatio.of4(getWidth(), getHeight());
	}

	public static Resolution2[] values() {
		// toArray builds a fresh array, so callers changing it do not alter the registered
		// presets.
		return presets.toArray(new Resolution2[0]);
	}

	public static Resolution2 of3(int width, int height) {
		return new Resolution2(width, height);
	}

	public static Resolution2 fromSize(Dimension2 dim) {
		return of3(dim.getWidth(), dim.getHeight());
	}

	/**
	 * Parsing is left to Dimension2.parse, and only its width and height are carried over into a
	 * new instance.
	 */
	public static Resolution2 parse3(String str) {
		Dimension2 d2 = Dimension2.parse(str);
		return new Resolution2(d2.getWidth(), d2.getHeight());
	}
}
