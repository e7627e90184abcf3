package de.lanteno.mediatool.lutmenu;

import de.lanteno.media.components.lut.LutOption;

/**
 * The chosen camera and creative LUT; both start as LutOption.none() until they are set.
 */
public class LutSettings {

	private LutOption cameraLut = LutOption.none();
	private LutOption creativeLut = LutOption.none();

	public LutOption getCameraLut() {
		return cameraLut;
	}

	public void setCameraLut(LutOption cameraLut) {
		this.cameraLut = cameraLut;
	}

	public LutOption getCreativeLut() {
		return creativeLut;
	}

	public void setCreativeLut(LutOption creativeLut) {
		this.creativeLut = creativeLut;
	}
}
