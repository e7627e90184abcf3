/*
 * Supplies SampleInfo for a file by reading the sidecar next to it, e.g. clip.mov.sampleinfo for
 * clip.mov, parsed as UTF-8 XML by SampleXml. Without a sidecar an empty Sidecar with null
 * description and checksum is returned. Either way the result is bound to the file, and only
 * RegularFile inputs are accepted.
 */
package de.lanteno.media.metadata;

import de.lanteno.content.Adaptable;
import de.lanteno.content.RegularFile;
import de.lanteno.volume.cache.MetaDataProvider;
import de.lanteno.xml.XmlDocuments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class SampleMetaDataProvider implements MetaDataProvider {

	@Override
	public List<Class<?>> getSupportedTypes() {
		return Arrays.<Class<?>>asList(SampleInfo.class);
	}

	@Override
	@lombok.SneakyThrows
	public <T> T getMetaData(Adaptable object, Class<T> requestedType) {
		if (!(object instanceof RegularFile))
			throw new IllegalArgumentException("SampleDBMetaDataProvider only works for items");
		
		RegularFile file = (RegularFile) object;
		RegularFile infoFile = sampleInfoOf(file);
		Sidecar result = infoFile.exists()
				? SampleXml.fromXml(XmlDocuments.parseFile(infoFile, "UTF-8", false).getRootElement())
				: new Sidecar(null, null, new LinkedHashMap<String, String>(), new ArrayList<SampleTestConfig>());
		result.setItem(file);
		return (T) result;
	}
	
	static RegularFile sampleInfoOf(RegularFile item) {
		return item.getParent().resolveFile(item.getName() + ".sampleinfo");
	}
}
