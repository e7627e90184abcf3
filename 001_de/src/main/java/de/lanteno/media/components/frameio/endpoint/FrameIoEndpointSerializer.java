/*
 * Converts frame.io endpoints to and from a JDOM "endpoint" element that carries the protocol
 * name, an optional label child and an optional token child. The token holds the "password"
 * option. It is encrypted with the cipher on write, and decrypted on read when its encryption
 * attribute says STANDARD. Deserialization rebuilds the endpoint through EndpointBuilder from the
 * recovered options.
 */
package de.lanteno.media.components.frameio.endpoint;

import com.google.common.base.Strings;

import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.EndpointBuilder;
import de.lanteno.media.components.endpoint.EndpointSerializer;
import de.lanteno.media.components.endpoint.PasswordCipher;
import de.lanteno.media.components.endpoint.PasswordEncryption;
import de.lanteno.media.components.endpoint.Protocol;
import de.lanteno.xml.XmlElementCodec;

import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;

public class FrameIoEndpointSerializer extends XmlElementCodec implements EndpointSerializer {
	
	private static final String TOKEN_ELEMENT = "token";
	private static final String ENCRYPTION_ATTRIBUTE = "encryption";

	private final Protocol provider;
	private final PasswordCipher encryptor;

	public FrameIoEndpointSerializer(Protocol provider, PasswordCipher encryptor) {
		this.provider = provider;
		this.encryptor = encryptor;
	}


	@Override
	public Element serialize(Endpoint endpoint) {
		Element output = new Element("endpoint").setAttribute("type", provider.getName());
		
		Map<String, Object> properties = endpoint.getOptions();
		// A null map, or empty label and password values, yield an element with only the type
		// attribute.
		if(properties != null) {
			String label = (String)properties.get("label");
			if(!Strings.isNullOrEmpty(label)) {
				output.addContent(new Element("label").setText(label));
			}
			String token = (String)properties.get("password");
			if(!Strings.isNullOrEmpty(token)) {
				// Tagging the token STANDARD is what makes deserialize decrypt it.
				String encrypted = encryptor.encrypt(token);
				output.addContent(new Element(TOKEN_ELEMENT).setAttribute(ENCRYPTION_ATTRIBUTE, PasswordEncryption.STANDARD.name()).setText(encrypted));
			}
		}

		return output;
	}

	@Override
	public Endpoint deserialize(Element element) {
		Map<String, Object> properties = new HashMap<String, Object>();
		
		Element eLabel = element.getChild("label");
		if(eLabel != null) {
			properties.put("label", eLabel.getText());
		}
		
		Element eToken = element.getChild(TOKEN_ELEMENT);
		if(eToken != null) {
			String encryption = eToken.getAttributeValue(ENCRYPTION_ATTRIBUTE);
			// A missing attribute means NONE, so the token text is used as is. An unknown name
			// makes valueOf throw IllegalArgumentException.
			PasswordEncryption type = PasswordEncryption.NONE;
			if(encryption != null) {
				type = PasswordEncryption.valueOf(encryption);
			}
			
			String text = eToken.getText();
			
			if(type == PasswordEncryption.STANDARD) {
				text = encryptor.decrypt(text);
			}
			// An empty token element still stores a password, taken from its empty text.
			properties.put("password", text);
		}
		
		// The type attribute is not read back; the protocol always comes from this serializer's
		// provider.
		return EndpointBuilder.forProtocol(provider).withOptions(properties).build();
	}

}
