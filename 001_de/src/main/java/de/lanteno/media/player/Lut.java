package de.lanteno.media.player;

import java.nio.FloatBuffer;

/**
 * A LUT loaded for the player's renderer: its type, its size (entries per axis) and its RGB float
 * triples in a direct buffer, red changing fastest, as a 3D texture takes them.
 */
public class Lut {

	private final String title;
	private final LutType type;
	private final int size;
	private final FloatBuffer data;

	public Lut(String title, LutType type, int size, FloatBuffer data) {
		this.title = title;
		this.type = type;
		this.size = size;
		this.data = data;
	}

	public String getTitle() {
		return title;
	}

	public LutType getType() {
		return type;
	}

	public int getSize() {
		return size;
	}

	public FloatBuffer getData() {
		return data.duplicate();
	}

	@Override
	public String toString() {
		return "Lut[" + (title != null ? title + ", " : "") + type + ", size " + size + "]";
	}
}
