package de.lanteno.media.components.transcoding;

/**
 * The area kept by cropping: its size and the position of its top left corner in the source.
 */
public class CropSettings {

	private final int width;
	private final int height;
	private final int x;
	private final int y;

	public CropSettings(int width, int height, int x, int y) {
		this.width = width;
		this.height = height;
		this.x = x;
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
