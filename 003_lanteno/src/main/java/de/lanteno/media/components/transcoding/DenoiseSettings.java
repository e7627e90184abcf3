package de.lanteno.media.components.transcoding;

/**
 * Strengths of the 3D denoise filter: spatial and temporal, each for luma and for chroma.
 */
public class DenoiseSettings {

	private final float lumaSpatial;
	private final float chromaSpatial;
	private final float lumaTemporal;
	private final float chromaTemporal;

	/**
	 * The filter's default strengths: 4 luma spatial, 3 chroma spatial, 6 luma temporal, 4.5 chroma temporal.
	 */
	public DenoiseSettings() {
		this(4.0f, 3.0f, 6.0f, 4.5f);
	}

	public DenoiseSettings(float lumaSpatial, float chromaSpatial, float lumaTemporal, float chromaTemporal) {
		this.lumaSpatial = lumaSpatial;
		this.chromaSpatial = chromaSpatial;
		this.lumaTemporal = lumaTemporal;
		this.chromaTemporal = chromaTemporal;
	}

	public float getLumaSpatial() {
		return lumaSpatial;
	}

	public float getChromaSpatial() {
		return chromaSpatial;
	}

	public float getLumaTemporal() {
		return lumaTemporal;
	}

	public float getChromaTemporal() {
		return chromaTemporal;
	}
}
