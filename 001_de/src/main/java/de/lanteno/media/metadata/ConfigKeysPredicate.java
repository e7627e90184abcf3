/*
 * Guava predicate that accepts a file when its SampleInfo has a non-empty config containing every
 * given key. Files without metadata or with an empty config are rejected, even when no keys are
 * given, and any exception is rethrown as PredicateEvaluationException.
 */
package de.lanteno.media.metadata;

import com.google.common.base.Predicate;

import de.lanteno.content.RegularFile;

class ConfigKeysPredicate implements Predicate<RegularFile> {
	final String[] keys;
	
	ConfigKeysPredicate(String[] keys) {
		this.keys = keys;
	}
	
	public boolean matches(RegularFile path) {
		try {
			SampleInfo metaData = path.adaptTo(SampleInfo.class);
			if (metaData == null || metaData.getConfig().isEmpty())
				return false;
			for (String expectedKey : keys) {
				if (!metaData.getConfig().keySet().contains(expectedKey))
					return false;
			}
			return true;
		} catch (Exception e) {
			throw new PredicateEvaluationException("error evaluating test config predicate", e);
		}
	}

	@Override
	public boolean apply(RegularFile item) {
		return matches(item);
	}
}
