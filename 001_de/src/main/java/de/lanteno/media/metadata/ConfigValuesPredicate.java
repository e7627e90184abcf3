/*
 * Guava predicate that accepts a file when every expected entry equals the value under the same
 * key in its SampleInfo config. Missing metadata or an empty config gives false, and exceptions
 * are rethrown as PredicateEvaluationException.
 */
package de.lanteno.media.metadata;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;

import de.lanteno.content.RegularFile;

import java.util.Iterator;
import java.util.Map;

class ConfigValuesPredicate implements Predicate<RegularFile> {
	final Map expected;
	
	ConfigValuesPredicate(Map expected) {
		this.expected = expected;
	}
	
	public boolean matches(RegularFile path) {
		try {
			SampleInfo metaData = path.adaptTo(SampleInfo.class);
			if (metaData == null || metaData.getConfig().isEmpty())
				return false;
			
			for (Iterator i=expected.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				// Objects.equal treats two nulls as equal, so an expected null also matches a key
				// absent from the config, e.g. {hdr=null} matches {codec=h264}.
				if (!Objects.equal(entry.getValue(), metaData.getConfig().get(entry.getKey())))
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
