package de.lanteno.media.components.transcoding;

/**
 * Strengths of the noise added per component: Y, Cr and Cb for YUV frames, R, G and B for RGB
 * frames.
 */
public class NoiseSettings {

	private final float strengthY;
	private final float strengthCr;
	private final float strengthCb;
	private final float strengthR;
	private final float strengthG;
	private final float strengthB;

	public NoiseSettings(float strengthY, float strengthCr, float strengthCb, float strengthR, float strengthG, float strengthB) {
		this.strengthY = strengthY;
		this.strengthCr = strengthCr;
		this.strengthCb = strengthCb;
		this.strengthR = strengthR;
		this.strengthG = strengthG;
		this.strengthB = strengthB;
	}

	public float getStrengthY() {
		return strengthY;
	}

	public float getStrengthCr() {
		return strengthCr;
	}

	public float getStrengthCb() {
		return strengthCb;
	}

	public float getStrengthR() {
		return strengthR;
	}

	public float getStrengthG() {
		return strengthG;
	}

	public float getStrengthB() {
		return strengthB;
	}
}
