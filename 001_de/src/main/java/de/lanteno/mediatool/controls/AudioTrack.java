/*
 * Holds a name and an index; the constructor appends the index to the given name, so ("Track", 2)
 * stores "Track2".
 */
package de.lanteno.mediatool.controls;

/**
 * Simple container class.
 */
public class AudioTrack {
	private final String name;
	private final int index;


	public AudioTrack(String name, int index) {
		this.name = name+index;
		this.index = index;
	}


	public String getName() {
		return name;
	}


	@Override
	public String toString() {
		return String.format("AudioTrack<%s>", name);
	}


	public int getIndex() {
		return index;
	}
}
