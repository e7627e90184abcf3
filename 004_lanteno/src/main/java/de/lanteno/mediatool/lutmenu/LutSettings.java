package de.lanteno.mediatool.lutmenu;

import de.lanteno.media.components.lut.Lut;

/**
 * The chosen camera and creative LUT; both start as Lut.defaultLut() until they are set.
 */
public class LutSettings {

	private Lut cameraLut = Lut.defaultLut();
	private Lut creativeLut = Lut.defaultLut();

	public Lut getCameraLut() {
		return cameraLut;
	}

	public void setCameraLut(Lut cameraLut) {
		this.cameraLut = cameraLut;
	}

	public Lut getCreativeLut() {
		return creativeLut;
	}

	public void setCreativeLut(Lut creativeLut) {
		this.creativeLut = creativeLut;
	}
}
