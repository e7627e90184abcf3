/*
 * Holds a sample's description, digest bytes, config map and test list in memory, and stores them
 * as an XML file tied to an associated item. Call setItem before start or stop. start serialises
 * the current state through SampleXml and writes it with overwrite and atomic options. stop
 * deletes that file if it exists. Checked failures from either step are rethrown as they are,
 * without being declared.
 */
package de.lanteno.media.metadata;

import com.google.common.collect.Iterables;

import de.lanteno.content.RegularFile;
import de.lanteno.content.WriteOption;
import de.lanteno.xml.XmlDocuments;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.output.Format;

class Sidecar implements SampleInfo {
	private RegularFile item;
	private String title;
	private byte[] data;
	private final Map<String, String> attributes;
	private final List<SampleTestConfig> entries;

	Sidecar(final String title, final byte[] data,
			final Map<String, String> attributes,
			final List<SampleTestConfig> entries) {
		this.title = title;
		this.data = data;
		// The caller's map is copied into an insertion-ordered map, so later changes to it do not
		// show here; null becomes an empty map.
		this.attributes = attributes != null ? new LinkedHashMap<String, String>(
				attributes)
				: Collections.<String, String> emptyMap();
		// Unlike the map, a non-null list is kept as the same object, so the caller and this
		// instance share it.
		this.entries = entries != null ? entries : Collections
				.<SampleTestConfig> emptyList();
	}

	void setItem(RegularFile file) {
		this.item = file;
	}

	RegularFile getItem() {
		return item;
	}

	@Override
	public String getDescription() {
		return title;
	}

	@Override
	public void setDescription(String description) {
		this.title = description;
	}

	@Override
	public byte[] getMd5() {
		return this.data;
	}

	@Override
	public Map<String, String> getConfig() {
		return this.attributes;
	}

	@Override
	public List<SampleTestConfig> getTests() {
		return this.entries;
	}

	@Override
	public SampleTestConfig getTest(String name) {
		// Linear search that calls equals on the argument, so a null name throws. With repeated
		// names the first match wins, and null comes back when nothing matches.
		return Iterables.find(entries, test -> name.equals(test.getName()), null);
	}

	@Override
	public void copyFrom(final SampleInfo source) {
		this.title = source.getDescription();
		this.data = source.getMd5();
		this.attributes.clear();
		this.attributes.putAll(source.getConfig());
		this.entries.clear();
		this.entries.addAll(source.getTests());
	}

	@Override
	public void start() {
		try {
			// Fails with an IOException before any path is resolved from a null item.
			if (item == null) {
				throw new IOException("not associated with an item");
			}
			XmlDocuments.writeFile(new Document(SampleXml.toXml(this)),
					SampleMetaDataProvider.sampleInfoOf(item), "UTF-8",
					Format.getPrettyFormat(), WriteOption.OVERWRITE,
					WriteOption.ATOMIC);
		} catch (Throwable t) {
			throw sneakyRethrow(t);
		}
	}

	@Override
	public void stop() {
		try {
			if (item == null) {
				throw new IOException("not associated with an item");
			}
			RegularFile file = SampleMetaDataProvider.sampleInfoOf(item);
			if (file.exists()) {
				file.delete();
			}
		} catch (Throwable t) {
			throw sneakyRethrow(t);
		}
	}

	@Override
	public boolean isEnabled() {
		// True only when all four values are empty or null, as right after construction with null
		// for every argument.
		return attributes.isEmpty() && entries.isEmpty() && title == null
				&& data == null;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable t) throws T {
		// T is erased, so the cast never fails and the original throwable propagates; the return
		// type only lets callers write throw.
		throw (T) t;
	}
}
