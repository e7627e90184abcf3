/*
 * Converts filesystem endpoints to and from an endpoint element that has a type attribute and
 * optional label and uri children. Only the label setting and the URI survive a round trip; other
 * endpoint settings are not written.
 */
package de.lanteno.media.components.upload.filesystem;

import com.google.common.base.Strings;

import de.lanteno.xml.ElementCodec;
import de.lanteno.media.components.upload.EndpointBuilder;
import de.lanteno.media.components.upload.Endpoint2;
import de.lanteno.media.components.upload.EndpointSerializer;
import de.lanteno.media.components.upload.Protocol;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;

/**
 * Serializes filesystem endpoints to and from XML.
 *
 */
public class FileSystemEndpointSerializer extends ElementCodec implements EndpointSerializer {
	private final Protocol descriptor;
	
	/**
	 * Constructs an endpoint serializer.
	 * 
	 * @param descriptor the descriptor for the protocol
	 */
	public FileSystemEndpointSerializer(Protocol descriptor) {
		this.descriptor = descriptor;
	}
	
	@Override
	public Element toElement(Endpoint2 endpoint) {
		
		// endpoint
		Element e = new Element("endpoint").setAttribute("type", descriptor.getId());
		
		// label
		Map<String, Object> map = endpoint.getSettings();
		if (map != null) {
			String label = (String) map.get("label");
			// A null or empty label produces no label element.
			if (!Strings.isNullOrEmpty(label)) {
				e.addContent(new Element("label").setText(label));
			}
		}
		
		// uri
		URI uri = endpoint.getUri();
		if (uri != null) {
			Element eu = new Element("uri");
			e.addContent(eu.setText(uri.toString()));
		}
		
		return e;
	}
	
	@Override
	public Endpoint2 fromElement(Element element) {
		// If the uri child is missing, getChild returns null and this line throws
		// NullPointerException. If the text is malformed, URI.create throws
		// IllegalArgumentException.
		URI uri = URI.create(element.getChild("uri").getText());
		Map<String, Object> eopts = new HashMap<>();
		
		// label
		Element el = element.getChild("label");
		if (el != null) {
			eopts.put("label", el.getText());
		}
		
		// build endpoint
		Endpoint2 endpoint = EndpointBuilder.forProtocol(descriptor)
				.withEndpointSettings(eopts)
				.withUri(uri)
				.build();
		
		return endpoint;
	}
	
}
