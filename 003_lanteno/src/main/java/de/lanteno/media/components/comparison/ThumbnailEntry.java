package de.lanteno.media.components.comparison;

/**
 * One entry of a thumbnail set: the index of the picture stream to compare in the first file
 * and in the second file.
 */
public class ThumbnailEntry {

	private final int firstIndex;
	private final int secondIndex;

	public ThumbnailEntry(int firstIndex, int secondIndex) {
		this.firstIndex = firstIndex;
		this.secondIndex = secondIndex;
	}

	public int getFirstIndex() {
		return firstIndex;
	}

	public int getSecondIndex() {
		return secondIndex;
	}
}
