/*
 * Holds what ConfigLoader parsed from a custom config: category elements by name and the override
 * and default param maps.
 */
package de.lanteno.media.components.config;

import java.util.Map;

import org.jdom2.Element;

public class ConfigSections {

	private Map<String, Element> elements;

	private Map<String, Object> overrides;
	private Map<String, Object> defaults;

	public Element getElement(String key) {
		// Needs setElements to have run first, which parseSections always does before returning.
		return elements.get(key);
	}

	public Map<String, Object> getOverrides() {
		return overrides;
	}

	public Map<String, Object> getDefaults() {
		return defaults;
	}

	public void setElements(Map<String, Element> elements) {
		this.elements = elements;
	}

	public void setOverrides(Map<String, Object> overrides) {
		this.overrides = overrides;
	}

	public void setDefaults(Map<String, Object> defaults) {
		this.defaults = defaults;
	}

}
