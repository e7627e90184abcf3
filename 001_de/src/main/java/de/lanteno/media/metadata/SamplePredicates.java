/*
 * Factory for the file predicates that test sample metadata: a named test configuration, presence
 * of config keys, or exact config values. Each call returns a new predicate.
 */
package de.lanteno.media.metadata;

import com.google.common.base.Predicate;

import de.lanteno.content.RegularFile;

import java.util.Map;

public class SamplePredicates {
	public static Predicate<RegularFile> hasTestConfig(String testName) {
		return new TestNamePredicate(testName);
	}
	
	public static Predicate<RegularFile> hasConfigKeys(String...keys) {
		return new ConfigKeysPredicate(keys);
	}
	
	public static Predicate<RegularFile> hasConfigValues(Map<String,Object> values) {
		return new ConfigValuesPredicate(values);
	}
}
