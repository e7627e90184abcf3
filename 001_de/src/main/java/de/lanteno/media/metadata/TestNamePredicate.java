/*
 * Guava predicate accepting a file whose SampleInfo has a test configuration with the given name.
 * Missing metadata gives false, and any exception becomes PredicateEvaluationException.
 */
package de.lanteno.media.metadata;

import com.google.common.base.Predicate;

import de.lanteno.content.RegularFile;

class TestNamePredicate implements Predicate<RegularFile> {
	final String testName;
	
	TestNamePredicate(String testName) {
		this.testName = testName;
	}
	
	public boolean matches(RegularFile path) {
		try {
			SampleInfo md = path.adaptTo(SampleInfo.class);
			return md != null && md.getTest(testName) != null;
		} catch (Exception e) {
			throw new PredicateEvaluationException("error evaluating test config predicate", e);
		}
	}

	@Override
	public boolean apply(RegularFile item) {
		return matches(item);
	}
}
