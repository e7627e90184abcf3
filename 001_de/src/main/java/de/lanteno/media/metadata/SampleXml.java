/*
 * Converts sample metadata between a Sidecar and a JDOM sample element. The element holds optional
 * description and md5 children, one tag element per config entry with the key in its name
 * attribute, and one test-config element per test with param children. toXml and fromXml mirror
 * each other, and reading keeps document order through LinkedHashMap.
 */
package de.lanteno.media.metadata;

import com.google.common.base.Strings;

import de.lanteno.base.LineSeparators;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

class SampleXml {
	
	private static final String NAME_ATTRIBUTE = "name";
	private static final String PARAM_NAME_ATTRIBUTE = "name";
	private static final String PARAM_ELEMENT = "param";
	private static final String TEST_NAME_ATTRIBUTE = "test-name";
	private static final String TEST_CONFIG_ELEMENT = "test-config";
	private static final String MD5_ELEMENT = "md5";
	private static final String SAMPLE_ELEMENT = "sample";
	private static final String TAG_ELEMENT = "tag";
	private static final String DESCRIPTION_ELEMENT = "description";
	
	static Element toXml(Sidecar metaData) {
		Element result = new Element(SAMPLE_ELEMENT);
		
		if (metaData.getDescription() != null) {
			result.addContent(new Element(DESCRIPTION_ELEMENT).setText(metaData.getDescription()));
		}
		if (metaData.getMd5() != null) {
			// The checksum is stored as a hex string via toHex and read back with fromHex.
			result.addContent(new Element(MD5_ELEMENT).setText(LineSeparators.toHex(metaData.getMd5())));
		}
		
		// tag configs
		Map config = metaData.getConfig();
		Iterator i = config.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry) i.next();
			Element elem = new Element(TAG_ELEMENT).setAttribute(NAME_ATTRIBUTE, (String) entry.getKey());
			// A null value writes an empty tag, which fromXml turns back into null, so key-only
			// tags survive a round trip.
			if (entry.getValue() != null)
				elem.setText(((String)entry.getValue()).toString());
			result.addContent(elem);
		}
		
		// test configs
		for (SampleTestConfig conf : metaData.getTests()) {
			result.addContent(testConfigToXml(conf));
		}
		
		return result;
	}
	
	private static Element testConfigToXml(SampleTestConfig config) {
		Element result = new Element(TEST_CONFIG_ELEMENT);
		result.setAttribute(TEST_NAME_ATTRIBUTE, config.getName());
		for (Iterator i=config.getParams().keySet().iterator();i.hasNext();) {
			String key = (String) i.next();
			result.addContent(new Element(PARAM_ELEMENT)
				.setAttribute(PARAM_NAME_ATTRIBUTE, key)
				.setText(config.getParams().get(key).toString()));
		}
		return result;
	}
	
	static Sidecar fromXml(Element element) {
		String description = element.getChildText(DESCRIPTION_ELEMENT);
		// md5 stays null when the element is absent; a present but empty element is still passed
		// to fromHex.
		byte[] md5 = element.getChild(MD5_ELEMENT) != null ? LineSeparators.fromHex(element.getChildText(MD5_ELEMENT)) : null;
		
		Map configs = new LinkedHashMap<>();
		
		// tag configs
		Iterator i = ((List)element.getChildren(TAG_ELEMENT)).iterator();
		while (i.hasNext()) {
			Element elem = (Element)i.next();
			// Text is trimmed and an empty result stored as null, e.g. <tag name="hdr"/> gives hdr
			// mapped to null; a repeated name keeps the last value.
			String text = elem.getTextTrim();
			configs.put(elem.getAttributeValue(NAME_ATTRIBUTE), Strings.emptyToNull(text));
		}

		List testConfigs = new ArrayList<>();
		
		// test configs
		for (i = ((List)element.getChildren(TEST_CONFIG_ELEMENT)).iterator();i.hasNext();) {
			Element elem = (Element)i.next();
			testConfigs.add(parseTestConfig(elem));
		}
		
		return new Sidecar(description, md5, configs, testConfigs);
	}
	
	private static SampleTestConfig parseTestConfig(Element element) {
		String name = element.getAttributeValue(TEST_NAME_ATTRIBUTE);
        Map params = new LinkedHashMap();
        Iterator i = element.getChildren(PARAM_ELEMENT).iterator();
        while (i.hasNext()) {
        	Element param = (Element) i.next();
        	// Param values are trimmed, but unlike tags, empty text stays an empty string.
        	params.put(param.getAttributeValue(NAME_ATTRIBUTE), param.getTextTrim());
        }
        return new SampleTestConfig(name, params);
	}
}
