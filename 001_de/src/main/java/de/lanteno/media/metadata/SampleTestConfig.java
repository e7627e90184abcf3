package de.lanteno.media.metadata;

import java.util.Map;

/**
 * One named test configuration of a sample, with its parameters in the order they were read.
 */
public class SampleTestConfig {

	private final String name;
	private final Map<String, String> params;

	public SampleTestConfig(String name, Map<String, String> params) {
		this.name = name;
		this.params = params;
	}

	public String getName() {
		return name;
	}

	public Map<String, String> getParams() {
		return params;
	}
}
