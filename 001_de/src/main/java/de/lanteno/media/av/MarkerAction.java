package de.lanteno.media.av;

import java.util.Map;

/**
 * One event in a buffer's history: its name and the attributes recorded with it.
 */
public class MarkerAction {

	private final String name;
	private final Map<String, String> attributes;

	public MarkerAction(String name, Map<String, String> attributes) {
		this.name = name;
		this.attributes = attributes;
	}

	@Override
	public String toString() {
		return name + " " + attributes;
	}
}
