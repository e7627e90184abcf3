/*
 * Stores an endpoint as an endpoint element with its protocol name as type, plus label, username,
 * password and uri children, and rebuilds it through EndpointBuilder. Passwords are always written
 * encrypted and marked STANDARD; when read, a password without a marker is taken as plain text.
 * Because deserialize can return null when the factory fails, EndpointRegistry filters such
 * entries out.
 */
package de.lanteno.media.components.endpoint;

import de.lanteno.xml.ImportException;
import com.google.common.base.Strings;

import de.lanteno.xml.XmlElementCodec;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;

public class XmlEndpointSerializer extends XmlElementCodec implements
        EndpointSerializer {

    private final Protocol protocol;
    private PasswordCipher cipher;

    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String ENCRYPTION = "encryption";

    public XmlEndpointSerializer(final Protocol protocol,
            final PasswordCipher cipher) {
        this.protocol = protocol;
        this.cipher = cipher;
    }

    @Override
    public Element serialize(final Endpoint endpoint) {
        Element element = new Element(ENDPOINT_TAG).setAttribute(TYPE_ATTRIBUTE,
                protocol.getName());

        Map<String, Object> endpointOptions = endpoint.getOptions();
        // With null options only the type attribute and the uri are written.
        if (endpointOptions != null) {
            String label = (String) endpointOptions.get(LABEL_TAG);
            // The label is written only when non-empty, and getDisplayName then returns it
            // unchanged.
            if (!Strings.isNullOrEmpty(label)) {
                element.addContent(new Element(LABEL_TAG).setText(label));
            }
            String username = (String) endpointOptions.get(USERNAME);
            // Written even when the username option is absent.
            element.addContent(new Element(USERNAME).setText(username));
            String password = (String) endpointOptions.get(PASSWORD);
            String encryptedPassword = cipher.encrypt(password);
            // The STANDARD marker is what makes deserialize decrypt this text again.
            element.addContent(new Element(PASSWORD).setAttribute(ENCRYPTION,
                    PasswordEncryption.STANDARD.name()).setText(
                    encryptedPassword));
        }

        URI uri = endpoint.getUri();
        if (uri != null) {
            element.addContent(new Element(URI_TAG).setText(uri.toString()));
        }

        return element;
    }

    @Override
    public Endpoint deserialize(final Element endpointElement) throws ImportException {
        // The uri element is optional; serialize omits it when the uri is null.
        Element uriElement = endpointElement.getChild(URI_TAG);
        // URI.create throws IllegalArgumentException on malformed text; that runtime exception is
        // not an ImportException and leaves readEndpoints.
        URI uri = uriElement == null ? null : URI.create(uriElement.getText());

        // The keys match Endpoint's USERNAME, PASSWORD and LABEL constants, so getDisplayName
        // finds these values.
        Map<String, Object> endpointOptions = new HashMap<String, Object>();

        Element labelElement = endpointElement.getChild(LABEL_TAG);
        if (labelElement != null) {
            endpointOptions.put(LABEL_TAG, labelElement.getText());
        }
        Element usernameElement = endpointElement.getChild(USERNAME);
        if (usernameElement != null) {
            endpointOptions.put(USERNAME, usernameElement.getText());
        }
        Element passwordElement = endpointElement.getChild(PASSWORD);
        if (passwordElement != null) {
            String encryptionAttribute = passwordElement
                    .getAttributeValue(ENCRYPTION);
            PasswordEncryption encryption = PasswordEncryption.NONE;
            if (encryptionAttribute != null) {
                // An unknown marker name makes valueOf throw IllegalArgumentException, which is
                // not caught here.
                encryption = PasswordEncryption.valueOf(encryptionAttribute);
            }
            String password = passwordElement.getText();
            if (encryption == PasswordEncryption.STANDARD) {
                password = cipher.decrypt(password);
            }
            endpointOptions.put(PASSWORD, password);
        }

        // No factory options are given, so the builder uses an empty map; build returns null if
        // the factory rejects the URI or options.
        EndpointBuilder builder = EndpointBuilder.forProtocol(protocol)
                .withOptions(endpointOptions).withUri(uri);
        Endpoint endpoint = builder.build();

        return endpoint;
    }

}
