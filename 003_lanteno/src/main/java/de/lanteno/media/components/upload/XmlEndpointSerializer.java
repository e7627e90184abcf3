/*
 * Writes an Endpoint2 as an endpoint XML element and reads it back. toElement stores the protocol
 * id as type, an optional label, the username, the password encrypted through the PasswordCipher
 * with encryption set to STANDARD, and the URI. fromElement reverses this into a settings map and
 * builds the endpoint through EndpointBuilder with the same protocol.
 */
package de.lanteno.media.components.upload;

import com.google.common.base.Strings;

import de.lanteno.xml.ElementCodec;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;

public class XmlEndpointSerializer extends ElementCodec implements EndpointSerializer {

	/**
	 * Tells fromElement whether the password text must go through the cipher; a missing attribute
	 * means NONE.
	 */
	public enum PasswordEncryption {
		NONE,
		STANDARD
	}

	private final Protocol protocol;
	private PasswordCipher cipher;
	
	private static final String USERNAME_ELEMENT = "username";
	private static final String PASSWORD_ELEMENT = "password";
	private static final String ENCRYPTION_ATTRIBUTE = "encryption";

	public XmlEndpointSerializer(Protocol protocol, PasswordCipher cipher) {
		this.protocol = protocol;
		this.cipher = cipher;
	}

	@Override
	public Element toElement(Endpoint2 endpoint) {
		// Only the protocol id is written as type; EndpointRegistry looks this value up in its
		// protocol map when loading.
		Element result = new Element(ENDPOINT_ELEMENT).setAttribute(TYPE_ATTRIBUTE, protocol.getId());
		Map<String, Object> options = endpoint.getSettings();
		// With null settings only the type attribute and uri are written.
		if (options != null) {
			String label = (String) options.get(Endpoint2.LABEL_KEY);
			if (!Strings.isNullOrEmpty(label)) {
				result.addContent(new Element(LABEL_ELEMENT).setText(label));
			}

			String username = (String) options.get(Endpoint2.USERNAME_KEY);
			result.addContent(new Element(USERNAME_ELEMENT).setText(username));
			String password = (String) options.get(Endpoint2.PASSWORD_KEY);
			// Every written password is encrypted and marked STANDARD, even for endpoints read
			// with NONE.
			String encryptedPassword = cipher.encrypt(password);
			result.addContent(
					new Element(PASSWORD_ELEMENT)
							.setAttribute(ENCRYPTION_ATTRIBUTE, PasswordEncryption.STANDARD.name())
							.setText(encryptedPassword));
		}
		URI uri = endpoint.getUri();
		if (uri != null) {
			result.addContent(new Element(URI_ELEMENT).setText(uri.toString()));
		}
		return result;
	}

	@Override
	public Endpoint2 fromElement(Element element) {
		// The uri child is optional; toElement leaves it out when the uri is null.
		Element uriElement = element.getChild(URI_ELEMENT);
		// URI.create throws IllegalArgumentException on malformed uri text.
		URI uri = uriElement == null ? null : URI.create(uriElement.getText());
		Map<String, Object> options = new HashMap<>();

		Element label = element.getChild(LABEL_ELEMENT);
		if (label != null) {
			options.put(Endpoint2.LABEL_KEY, label.getText());
		}

		Element username = element.getChild(USERNAME_ELEMENT);
		if(username != null) {
			options.put(Endpoint2.USERNAME_KEY, username.getText());
		}

		Element password = element.getChild(PASSWORD_ELEMENT);
		if(password != null) {
			String encryption = password.getAttributeValue(ENCRYPTION_ATTRIBUTE);
			PasswordEncryption passwordEncryption = PasswordEncryption.NONE;
			if(encryption != null) {
				// An unknown attribute value makes valueOf throw IllegalArgumentException.
				passwordEncryption = PasswordEncryption.valueOf(encryption);
			}
			String textValue = password.getText();
			if(passwordEncryption == PasswordEncryption.STANDARD) {
				textValue = cipher.decrypt(textValue);
			}
			options.put(Endpoint2.PASSWORD_KEY, textValue);
		}

		// build returns null when the factory rejects the settings, so callers must expect null.
		return EndpointBuilder.forProtocol(protocol)
				.withEndpointSettings(options)
				.withUri(uri)
				.build();
	}
}
