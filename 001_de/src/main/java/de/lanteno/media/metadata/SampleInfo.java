/*
 * Metadata of a sample file: checksum, string tags, description, named test configurations and an
 * enabled flag, with copyFrom to take over another instance's values.
 */
package de.lanteno.media.metadata;

import de.lanteno.attribute.Lifecycle;

import java.util.List;
import java.util.Map;

public interface SampleInfo extends Lifecycle {
	
	byte[] getMd5();
	
	Map<String,String> getConfig();
	
	String getDescription();
	
	void setDescription(String description);
	
	List<SampleTestConfig> getTests();
	
	SampleTestConfig getTest(String name);
	
	boolean isEnabled();
	
	void copyFrom(SampleInfo other);
}
